// Stand-in for the Kingdee platform's SetFilterEvent: the filters of a list (or of a filter column) being built.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final String fieldName;
    private final List<QFilter> qFilters;
    private QFilter mainOrgQFilter;

    public SetFilterEvent(String fieldName, List<QFilter> qFilters, QFilter mainOrgQFilter) {
        this.fieldName = fieldName;
        this.qFilters = qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }
}
