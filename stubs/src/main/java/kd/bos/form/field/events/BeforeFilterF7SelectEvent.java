// Stand-in for the Kingdee platform's BeforeFilterF7SelectEvent: an F7 of a list filter column is about to open.
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(String fieldName, List<QFilter> qfilters) {
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
