// Stand-in for the Kingdee platform's PieSeries: the pie's named values, nothing is rendered.
package kd.bos.form.chart;

public class PieSeries extends Series {
    private String radius;
    private String[] center;
    private ItemValue[] data = new ItemValue[0];

    public PieSeries(String name) {
        super(name);
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setCenter(String x, String y) {
        this.center = new String[]{x, y};
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }
}
