// Stand-in for the Kingdee platform's chart Position: where a margin or axis sits.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
