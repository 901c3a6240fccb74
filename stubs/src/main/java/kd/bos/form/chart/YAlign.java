// Stand-in for the Kingdee platform's chart YAlign: vertical legend alignment.
package kd.bos.form.chart;

public enum YAlign {
    top
}
