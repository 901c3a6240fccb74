// Stand-in for the Kingdee platform's DynamicObject: an in-memory data entity (typed by metadata, or schemaless).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), p instanceof DynamicCollectionProperty
                    ? new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType())
                    : ((DynamicProperty) p).getDefaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** The live name -> value map (used by the stand-in's store and query engine). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /** Exact property first (query rows have keys like "entry.x"), else follows dots through basedata objects. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if (!containsProperty(head)) {
                return unknown(name);
            }
            Object v = values.get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v != null && !(v instanceof DynamicObjectCollection) && "id".equals(rest)) {
                return v;
            }
            return null;
        }
        return unknown(name);
    }

    /** An unknown property: null on a schemaless object, an error on a typed one. */
    private Object unknown(String name) {
        if (type.isOpen()) {
            return null;
        }
        throw new IllegalArgumentException("No property '" + name + "' in entity " + type.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            unknown(name);
            values.put(name, value);
        } else if (p instanceof DynamicComplexProperty) {
            values.put(name, resolveBasedata(((DynamicComplexProperty) p).getBaseEntityId(), value));
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType());
            if (value instanceof Iterable) {
                for (Object row : (Iterable<?>) value) {
                    rows.add((DynamicObject) row);
                }
            }
            values.put(name, rows);
        } else {
            values.put(name, ((DynamicProperty) p).convert(value));
        }
    }

    private static Object resolveBasedata(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = DynamicProperty.toLong(value);
        return id == 0L ? null : Store.get(entity, id);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return DynamicProperty.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) DynamicProperty.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicProperty.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && type.isOpen() && name.indexOf('.') < 0) {
            DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.open(name));
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Object v = e.getValue();
            sb.append(e.getKey()).append('=');
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                sb.append(d.getDataEntityType().getName()).append('#').append(d.getPkValue());
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}
