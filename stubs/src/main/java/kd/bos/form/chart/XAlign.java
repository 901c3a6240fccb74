// Stand-in for the Kingdee platform's chart XAlign: horizontal legend alignment.
package kd.bos.form.chart;

public enum XAlign {
    right
}
