// Stand-in for the Kingdee platform's BarSeries: the bars' values, nothing is rendered.
package kd.bos.form.chart;

public class BarSeries extends Series {
    private String barWidth;
    private Number[] data = new Number[0];

    public BarSeries(String name) {
        super(name);
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
    }
}
