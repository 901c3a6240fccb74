// Stand-in for the Kingdee platform's chart AxisType.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
