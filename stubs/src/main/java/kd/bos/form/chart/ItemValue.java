// Stand-in for the Kingdee platform's chart ItemValue: one named value of a pie.
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final Object value;

    public ItemValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
