// Stand-in helper for the Kingdee platform's query services: selects, filters and orders stored objects in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

final class Queries {

    private Queries() {
    }

    /** Whole stored objects (fresh copies) that pass the filters, ordered. */
    static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (QFilter.testAll(filters, obj)) {
                list.add(obj);
            }
        }
        sort(list, null, orderBy);
        return top >= 0 && list.size() > top ? new ArrayList<>(list.subList(0, top)) : list;
    }

    /**
     * Query rows keyed by the select text (or alias); a bare basedata gives its id; selecting entry fields gives
     * one row per entry row (the filters then test that row).
     */
    static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Expr> items = new ArrayList<>();
        for (String item : Expr.splitList(selectFields)) {
            items.add(Expr.parse(item));
        }
        List<DynamicObject> views = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType rowType = DynamicObjectType.open(entity);
        for (DynamicObject obj : Store.all(entity)) {
            for (DynamicObject view : expand(obj, entries(obj, items))) {
                if (!QFilter.testAll(filters, view)) {
                    continue;
                }
                final DynamicObject v = view;
                DynamicObject row = new DynamicObject(rowType);
                for (Expr item : items) {
                    row.values().put(item.getName(), item.eval(path -> resolve(v, path)));
                }
                views.add(view);
                rows.add(row);
            }
        }
        sort(rows, views, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    static DataSet dataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        for (String item : Expr.splitList(selectFields)) {
            names.add(Expr.parse(item).getName());
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : query(entity, selectFields, filters, orderBy, top)) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.values().get(names.get(i));
            }
            values.add(v);
        }
        return new DataSet(names.toArray(new String[0]), values);
    }

    /** The entries (collection properties) that the select items read, in order. */
    private static List<String> entries(DynamicObject obj, List<Expr> items) {
        List<String> entries = new ArrayList<>();
        for (Expr item : items) {
            for (String path : item.getIdentifiers()) {
                int dot = path.indexOf('.');
                String head = dot < 0 ? path : path.substring(0, dot);
                if (!entries.contains(head) && obj.values().get(head) instanceof DynamicObjectCollection) {
                    entries.add(head);
                }
            }
        }
        return entries;
    }

    /** One view per combination of entry rows: the object with each expanded entry holding just that row. */
    private static List<DynamicObject> expand(DynamicObject obj, List<String> entries) {
        List<DynamicObject> views = new ArrayList<>();
        views.add(obj);
        for (String entry : entries) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject view : views) {
                DynamicObjectCollection rows = (DynamicObjectCollection) view.values().get(entry);
                if (rows.isEmpty()) {
                    next.add(view);
                    continue;
                }
                for (DynamicObject row : rows) {
                    DynamicObject copy = new DynamicObject(view.getDataEntityType());
                    copy.values().putAll(view.values());
                    DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
                    one.add(row);
                    copy.values().put(entry, one);
                    next.add(copy);
                }
            }
            views = next;
        }
        return views;
    }

    /** The value of a path: through basedata objects and (single-row) entries; objects give their id. */
    static Object resolve(Object current, String path) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            current = rows.isEmpty() ? null : rows.get(0);
        }
        if (!(current instanceof DynamicObject)) {
            return current != null && "id".equals(path) ? current : null;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.values().containsKey(path)) {
            return plain(obj.values().get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return plain(obj.get(path));
        }
        return resolve(obj.get(path.substring(0, dot)), path.substring(dot + 1));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            return rows.isEmpty() ? null : rows.get(0).getPkValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    /** Sorts by "a, b desc, ..."; a key is read from the row when it has it, else from the view (when given). */
    private static void sort(List<DynamicObject> rows, List<DynamicObject> views, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        final List<String[]> keys = new ArrayList<>();
        for (String part : Expr.splitList(orderBy)) {
            String[] t = part.trim().split("\\s+");
            keys.add(new String[] {t[0], t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? "desc" : "asc"});
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            order.add(i);
        }
        final List<DynamicObject> r = new ArrayList<>(rows);
        final List<DynamicObject> v = views;
        Collections.sort(order, (a, b) -> {
            for (String[] key : keys) {
                int c = QFilter.compareValues(sortValue(r.get(a), v == null ? null : v.get(a), key[0]),
                        sortValue(r.get(b), v == null ? null : v.get(b), key[0]));
                if (c != 0) {
                    return "desc".equals(key[1]) ? -c : c;
                }
            }
            return 0;
        });
        List<DynamicObject> sortedViews = v == null ? null : new ArrayList<DynamicObject>();
        rows.clear();
        for (int i : order) {
            rows.add(r.get(i));
            if (sortedViews != null) {
                sortedViews.add(v.get(i));
            }
        }
        if (v != null) {
            v.clear();
            v.addAll(sortedViews);
        }
    }

    private static Object sortValue(DynamicObject row, DynamicObject view, String key) {
        if (row.values().containsKey(key) || view == null) {
            return resolve(row, key);
        }
        return resolve(view, key);
    }
}
