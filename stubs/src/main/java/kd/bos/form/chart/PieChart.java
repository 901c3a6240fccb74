// Stand-in for the Kingdee platform's PieChart: pie series kept for reading; nothing is rendered.
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieSeries createSeries(String name) {
        PieSeries pieSeries = new PieSeries(name);
        series.add(pieSeries);
        return pieSeries;
    }
}
