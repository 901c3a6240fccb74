// Stand-in for the Kingdee platform's chart control: keeps its series, axes and style; nothing is rendered.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class Chart extends Control {
    private LocaleString name;
    private final Map<Position, String> margins = new HashMap<>();
    private final Map<String, Object> legendProps = new HashMap<>();
    private boolean showLegend;
    private boolean legendVertical;
    private boolean showTooltip = true;
    private boolean bound;
    protected final List<Series> series = new ArrayList<>();

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setMargin(Position position, String margin) {
        margins.put(position, margin);
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setLegendPropValue(String key, Object value) {
        legendProps.put(key, value);
    }

    public void setLegendVertical(boolean legendVertical) {
        this.legendVertical = legendVertical;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        legendProps.put("x", x);
        legendProps.put("y", y);
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void clearData() {
        series.clear();
        bound = false;
    }

    /**
     * Only records that binding happened. The platform chart sends its series to the page at this
     * point.
     */
    public void bindData(Object args) {
        bound = true;
    }

    public boolean isBound() {
        return bound;
    }

    public List<Series> getSeries() {
        return series;
    }
}
