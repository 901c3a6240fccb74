// Stand-in for the Kingdee platform's DynamicProperty: a typed field of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** fieldType: text, long, int, decimal, date, boolean, combo, mulcombo, basedata, entry. */
public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String fieldType;

    public DynamicProperty(String name, String fieldType) {
        this.name = name;
        this.fieldType = fieldType;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * In this stub the caption is always the property name; the platform's property instead
     * carries a separate display name taken from its metadata.
     */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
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
        if (value == null) {
            // a text set to null reads back null; it starts at "" only on a new object
            return "text".equals(fieldType) ? null : getDefaultValue();
        }
        switch (fieldType) {
            case "text":
            case "combo":
            case "mulcombo":
                return value.toString();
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
}
