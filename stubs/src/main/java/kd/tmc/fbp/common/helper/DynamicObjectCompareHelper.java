// Stand-in for the treasury framework's DynamicObjectCompareHelper: comparing two bills field by field.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectCompareHelper {

    // property name -> value (basedata stay objects), entries left out (every caller passes skipEntries = true)
    public static Map<String, Object> dynamicObj2Map(DynamicObject obj, boolean skipEntries) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null) {
            return map;
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                map.put(property.getName(), value);
            }
        }
        return map;
    }

    // keys in both maps whose values differ -> [left value, right value]
    public static Map<String, List<Object>> entriesDiffering(Map<String, Object> left, Map<String, Object> right) {
        Map<String, List<Object>> diffs = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : left.entrySet()) {
            String key = entry.getKey();
            if (right.containsKey(key) && !same(entry.getValue(), right.get(key))) {
                diffs.put(key, Arrays.asList(entry.getValue(), right.get(key)));
            }
        }
        return diffs;
    }

    // basedata by id, decimals by value, null like ""
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a == null || b == null) {
            return Objects.equals(a == null ? "" : a, b == null ? "" : b);
        }
        return a.equals(b);
    }
}
