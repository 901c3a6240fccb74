// Stand-in for the Kingdee platform's BaseDataRefrenceHelper: finds stored objects that refer to a base-data object.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class BaseDataRefrenceHelper {

    private BaseDataRefrenceHelper() {
    }

    /** True when any stored object of any entity refers to (entity, pk) through a basedata value. */
    public static boolean isRefrenced(String entity, Object pk) {
        if (pk == null) {
            return false;
        }
        for (String other : Store.entities()) {
            for (DynamicObject obj : Store.all(other)) {
                if (other.equals(entity) && QFilter.same(obj.getPkValue(), pk)) {
                    continue;
                }
                if (refers(obj, entity, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entity, Object pk) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refers(row, entity, pk)) {
                        return true;
                    }
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (entity.equals(ref.getDataEntityType().getName()) && QFilter.same(ref.getPkValue(), pk)) {
                    return true;
                }
            }
        }
        return false;
    }
}
