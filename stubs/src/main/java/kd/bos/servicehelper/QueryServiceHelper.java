// Stand-in for the Kingdee platform's QueryServiceHelper: queries the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Queries.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Queries.query(entity, selectFields, filters, orderBy, -1);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Queries.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        // The algoKey argument is ignored in this stub, while the platform uses it to identify the
        // query it runs.
        return Queries.dataSet(entity, selectFields, filters, orderBy);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Queries.objects(entity, filters, null, 1).isEmpty();
    }

    /** The ids of the objects that pass the filters (top < 0: all). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : Queries.objects(entity, filters, orderBy, top)) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }
}
