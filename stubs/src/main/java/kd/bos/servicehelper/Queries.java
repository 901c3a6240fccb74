// Stand-in helper for the Kingdee platform's query services: selects, filters and orders stored objects in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

final class Queries {

    private Queries() {
    }

    /** Whole stored objects (fresh copies) that pass the filters, ordered. */
    static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject[]> found = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (QFilter.testAll(filters, obj)) {
                found.add(new DynamicObject[] {obj, obj});
            }
        }
        return first(found, orderBy, top, new ArrayList<DynamicObject>());
    }

    /**
     * Query rows keyed by the select text (or alias); a bare basedata gives its id; selecting entry fields gives
     * one row per entry row (the filters then test that row).
     */
    static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Expr> items = items(selectFields);
        List<DynamicObject[]> found = new ArrayList<>();
        DynamicObjectType rowType = DynamicObjectType.open(entity);
        for (DynamicObject obj : Store.all(entity)) {
            for (DynamicObject view : expand(obj, entries(obj, items))) {
                if (QFilter.testAll(filters, view)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (Expr item : items) {
                        row.values().put(item.getName(), item.eval(path -> resolve(view, path)));
                    }
                    found.add(new DynamicObject[] {row, view});
                }
            }
        }
        return first(found, orderBy, top, new DynamicObjectCollection(rowType));
    }

    static DataSet dataSet(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        for (Expr item : items(selectFields)) {
            names.add(item.getName());
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : query(entity, selectFields, filters, orderBy, -1)) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.values().get(names.get(i));
            }
            values.add(v);
        }
        return new DataSet(names.toArray(new String[0]), values);
    }

    private static List<Expr> items(String selectFields) {
        List<Expr> items = new ArrayList<>();
        for (String item : split(selectFields)) {
            items.add(Expr.parse(item));
        }
        return items;
    }

    /** The trimmed, non-empty items of a comma-separated list (null: none). */
    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        for (String item : list == null ? new String[0] : list.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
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
                    DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType());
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
    private static Object resolve(Object current, String path) {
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
        return QFilter.plain(v);
    }

    /**
     * The first `top` (all when top < 0) of the {row, view} pairs sorted by "a, b desc, ...", into `out`; a key is
     * read from the row when it has it, else from the view that the row was selected from.
     */
    private static <C extends List<DynamicObject>> C first(List<DynamicObject[]> found, String orderBy, int top, C out) {
        final List<String[]> keys = new ArrayList<>();
        for (String part : split(orderBy)) {
            String[] t = part.split("\\s+");
            keys.add(new String[] {t[0], t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? "desc" : "asc"});
        }
        found.sort((a, b) -> {
            for (String[] key : keys) {
                int c = QFilter.compareValues(sortValue(a, key[0]), sortValue(b, key[0]));
                if (c != 0) {
                    return "desc".equals(key[1]) ? -c : c;
                }
            }
            return 0;
        });
        for (DynamicObject[] pair : found) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(pair[0]);
        }
        return out;
    }

    private static Object sortValue(DynamicObject[] pair, String key) {
        return resolve(pair[0].values().containsKey(key) ? pair[0] : pair[1], key);
    }
}
