// Stand-in for the Kingdee platform's chart Axis: a data holder, nothing is rendered.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private List<String> categorys = new ArrayList<>();
    private Position position;
    private final Map<String, Object> props = new HashMap<>();

    public List<String> getCategorys() {
        return categorys;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }
}
