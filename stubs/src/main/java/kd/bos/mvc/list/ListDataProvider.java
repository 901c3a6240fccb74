// Stand-in for the Kingdee platform's ListDataProvider: reads a list's rows from the store under its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** Rows start..start+size of the list: the stored bills (fresh copies) that pass the filters. */
    public DynamicObjectCollection getData(int start, int size) {
        DynamicObjectCollection ids = QueryServiceHelper.query(entityId, "id", qFilters.toArray(new QFilter[0]));
        Set<Object> seen = new LinkedHashSet<>();
        for (DynamicObject row : ids) {
            seen.add(row.get("id"));
        }
        DynamicObjectCollection out = new DynamicObjectCollection();
        int i = 0;
        for (Object id : seen) {
            if (i >= start && out.size() < size) {
                DynamicObject stored = Store.get(entityId, id);
                if (stored != null) {
                    out.add(stored);
                }
            }
            i++;
        }
        return out;
    }
}
