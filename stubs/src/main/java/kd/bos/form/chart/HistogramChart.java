// Stand-in for the Kingdee platform's HistogramChart: axes and bar series kept for reading; nothing is rendered.
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    private Axis yAxis;

    public Axis createXAxis(String name, AxisType type) {
        return new Axis();
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis();
        return yAxis;
    }

    public Axis getYAxis() {
        return yAxis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries barSeries = new BarSeries(name);
        series.add(barSeries);
        return barSeries;
    }
}
