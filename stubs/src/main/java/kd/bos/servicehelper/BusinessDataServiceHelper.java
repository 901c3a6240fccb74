// Stand-in for the Kingdee platform's BusinessDataServiceHelper: loads whole objects from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** The select lists are accepted but whole objects are returned (a superset of what was asked). */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    /** A fresh copy of the stored object, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.get(entity, pk);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return Queries.objects(entity, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }
}
