// Stand-in for the Kingdee platform's chart Series: a named data holder, nothing is rendered.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Series {
    private final String name;
    private ChartType type;
    private Label label;
    private int animationDuration;
    private final Map<String, Object> props = new HashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }
}
