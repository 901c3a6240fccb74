// Stand-in glue: the in-memory store that plays the database (entity -> id -> DynamicObject).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;

/**
 * Saved objects are kept as copies; get/all return fresh copies whose basedata values are the referenced objects
 * as they are stored now (so edits after a read reach the store only through save).
 */
public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();

    private Store() {
    }

    /** A new object: typed from the form's metadata when there is one (empty values), schemaless otherwise. */
    public static DynamicObject newObject(String entity) {
        Meta meta = Meta.of(entity);
        DynamicObject obj = new DynamicObject(meta != null ? meta.getType() : DynamicObjectType.open(entity));
        if (meta == null) {
            obj.set("id", 0L);
        }
        return obj;
    }

    /** Stores obj under entity; gives it (and its entry rows) ids from DB.genLongId when 0; returns obj. */
    public static synchronized DynamicObject save(String entity, DynamicObject obj) {
        long id = DynamicProperty.toLong(obj.getPkValue());
        if (id == 0L) {
            id = DB.genLongId(entity);
        }
        obj.set("id", id);
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (DynamicProperty.toLong(row.getPkValue()) == 0L) {
                        row.set("id", DB.genLongId(entity));
                    }
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
        DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, copy(obj, new HashMap<String, DynamicObject>(), false));
        return obj;
    }

    /** A fresh copy of the stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject stored = stored(entity, pk);
        return stored == null ? null : copy(stored, new HashMap<String, DynamicObject>(), true);
    }

    /** Fresh copies of every stored object of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Long, DynamicObject> table = DATA.get(entity);
        if (table != null) {
            Map<String, DynamicObject> memo = new HashMap<>();
            for (DynamicObject stored : table.values()) {
                list.add(copy(stored, memo, true));
            }
        }
        return list;
    }

    public static synchronized void delete(String entity, Object pk) {
        Map<Long, DynamicObject> table = DATA.get(entity);
        if (table != null) {
            table.remove(DynamicProperty.toLong(pk));
        }
    }

    /** The entities that have stored objects. */
    public static synchronized Set<String> entities() {
        return new LinkedHashSet<>(DATA.keySet());
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    private static DynamicObject stored(String entity, Object pk) {
        Map<Long, DynamicObject> table = DATA.get(entity);
        return table == null ? null : table.get(DynamicProperty.toLong(pk));
    }

    /** Deep copy; entry rows are copied, referenced objects too (when refresh, the stored version of each). */
    private static DynamicObject copy(DynamicObject src, Map<String, DynamicObject> memo, boolean refresh) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        fill(src, dst, memo, refresh);
        return dst;
    }

    private static void fill(DynamicObject src, DynamicObject dst, Map<String, DynamicObject> memo, boolean refresh) {
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    copied.add(copy(row, memo, refresh));
                }
                v = copied;
            } else if (v instanceof DynamicObject) {
                v = reference((DynamicObject) v, memo, refresh);
            }
            dst.values().put(e.getKey(), v);
        }
    }

    private static DynamicObject reference(DynamicObject ref, Map<String, DynamicObject> memo, boolean refresh) {
        String entity = ref.getDataEntityType().getName();
        Object pk = ref.getPkValue();
        boolean keyed = DynamicProperty.toLong(pk) != 0L;
        String memoKey = entity + "#" + DynamicProperty.toLong(pk);
        if (keyed && memo.containsKey(memoKey)) {
            return memo.get(memoKey);
        }
        DynamicObject stored = stored(entity, pk);
        if (stored != null && !refresh) {
            // kept as a reference when saving: every read takes the stored version
            return ref;
        }
        DynamicObject source = stored != null ? stored : ref;
        DynamicObject dst = new DynamicObject(source.getDataEntityType());
        if (keyed) {
            memo.put(memoKey, dst);
        }
        fill(source, dst, memo, refresh);
        return dst;
    }
}
