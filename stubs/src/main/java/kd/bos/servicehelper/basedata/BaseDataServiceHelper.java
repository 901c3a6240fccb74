// Stand-in for the Kingdee platform's BaseDataServiceHelper: no base-data control is configured, so every row passes.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** The org's base-data filter: here "1 = 1", which every row passes. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("1", "=", 1);
    }
}
