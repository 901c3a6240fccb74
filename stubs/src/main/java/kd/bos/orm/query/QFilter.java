// Stand-in for the Kingdee platform's QFilter: a query condition, evaluated in memory against DynamicObjects.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** and/or applied in place, folded from the left: ((this op1 f1) op2 f2) ... */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when every filter passes (null filters are skipped). */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        boolean result = testLeaf(obj);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            if ("and".equals(nest[0])) {
                result = result && f.test(obj);
            } else {
                result = result || f.test(obj);
            }
        }
        return result;
    }

    private boolean testLeaf(DynamicObject obj) {
        if (property.matches("\\d+")) {
            // a constant condition such as 1 = 1
            return compare(Long.valueOf(property));
        }
        return testPath(obj, property);
    }

    /** Walks the path; a collection on the way matches when any row matches. */
    private boolean testPath(Object current, String path) {
        if (current instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) current).isEmpty()) {
                // as the outer join of the database: one row of nulls
                return compare(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) current) {
                if (testPath(row, path)) {
                    return true;
                }
            }
            return false;
        }
        if (!(current instanceof DynamicObject)) {
            return compare(current != null && "id".equals(path) ? current : null);
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.values().containsKey(path)) {
            return compareValue(obj.values().get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return compareValue(obj.get(path));
        }
        return testPath(obj.get(path.substring(0, dot)), path.substring(dot + 1));
    }

    private boolean compareValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            boolean empty = ((DynamicObjectCollection) v).isEmpty();
            if ("is null".equals(cp)) {
                return empty;
            }
            if ("is not null".equals(cp)) {
                return !empty;
            }
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (compare(row)) {
                    return true;
                }
            }
            return false;
        }
        return compare(v);
    }

    private boolean compare(Object v) {
        v = plain(v);
        switch (cp) {
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "in":
                return in(v);
            case "not in":
                return v != null && !in(v);
            case "like":
                return v != null && value != null && like(v.toString(), value.toString());
            case "=":
                return same(v, value);
            case "!=":
                return v != null && !same(v, value);
            case ">":
                return v != null && value != null && compareValues(v, value) > 0;
            case ">=":
                return v != null && value != null && compareValues(v, value) >= 0;
            case "<":
                return v != null && value != null && compareValues(v, value) < 0;
            case "<=":
                return v != null && value != null && compareValues(v, value) <= 0;
            default:
                throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (same(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /**
     * Only % is treated as a wildcard. A _ in the pattern is quoted and matches itself, unlike SQL
     * LIKE, where it matches any single character.
     */
    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        String[] parts = pattern.split("%", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** DynamicObject -> its pk, LocaleString -> text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    /** Lenient equality: numbers by value (Long, Integer, BigDecimal, numeric String), booleans vs "1"/"0", dates by time. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null && b == null || "".equals(a) || "".equals(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x != null && x.equals(y);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Lenient ordering used by the filter and by the stand-in's data sets. */
    public static int compareValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(bool(a)), Boolean.TRUE.equals(bool(b)));
        }
        return a.toString().compareTo(b.toString());
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** The value of a number or a numeric text, else null. */
    private static BigDecimal number(Object v) {
        if (v instanceof Number || v instanceof String && ((String) v).trim().matches("[-+]?\\d+(\\.\\d+)?")) {
            return DynamicProperty.toDecimal(v);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ').append(value);
        }
        for (Object[] nest : nests) {
            sb.insert(0, '(').append(") ").append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
