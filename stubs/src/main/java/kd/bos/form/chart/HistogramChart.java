// Stand-in for the Kingdee platform's HistogramChart: axes and bar series kept for reading; nothing is rendered.
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    private Axis xAxis;
    private Axis yAxis;

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name, type);
        return yAxis;
    }

    public Axis getXAxis() {
        return xAxis;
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
