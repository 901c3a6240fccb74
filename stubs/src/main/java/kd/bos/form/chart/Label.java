// Stand-in for the Kingdee platform's chart Label: a data holder, nothing is rendered.
package kd.bos.form.chart;

public class Label {
    private boolean show = true;

    public void setShow(boolean show) {
        this.show = show;
    }
}
