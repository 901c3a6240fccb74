// Stand-in for the Kingdee platform's ChartType.
package kd.bos.form.chart;

public enum ChartType {
    pie
}
