// Stand-in for the Kingdee platform's DynamicProperty: a typed field of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** fieldType: text, long, int, decimal, date, boolean, combo, mulcombo, basedata, entry, or null (untyped). */
public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String fieldType;
    private final String arg;
    private LocaleString displayName;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String fieldType, String arg) {
        this.name = name;
        this.fieldType = fieldType;
        this.arg = arg;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getFieldType() {
        return fieldType;
    }

    /** The line's argument: the referenced entity of a basedata field, the items of a combo. */
    public String getArg() {
        return arg;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        if (fieldType == null) {
            return Object.class;
        }
        switch (fieldType) {
            case "text":
            case "combo":
            case "mulcombo":
                return String.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "boolean":
                return boolean.class;
            default:
                return Object.class;
        }
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
        if (fieldType == null) {
            return null;
        }
        switch (fieldType) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value set on this property to the property's type (leniently). */
    public Object convert(Object value) {
        if (fieldType == null) {
            return value;
        }
        if (value == null) {
            return getDefaultValue();
        }
        switch (fieldType) {
            case "text":
            case "combo":
            case "mulcombo":
                return value instanceof String ? value : String.valueOf(value);
            case "long":
                return toLong(value);
            case "int":
                return (int) toLong(value);
            case "decimal":
                return toDecimal(value);
            case "boolean":
                return toBoolean(value);
            default:
                return value;
        }
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return name;
    }
}
