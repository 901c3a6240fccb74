// Stand-in for the Kingdee platform's GroupbyDataSet: groups a DataSet's rows and sums columns.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    /** Sums the column (null values are skipped; a group of nulls sums to null). */
    public GroupbyDataSet sum(String field) {
        sumFields.add(field.trim());
        return this;
    }

    /** One row per group, in the order the groups first appear: the group columns, then the sums. */
    public DataSet finish() {
        int[] keys = new int[groupFields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = source.getRowMeta().index(groupFields[i]);
        }
        int[] sums = new int[sumFields.size()];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = source.getRowMeta().index(sumFields.get(i));
        }
        List<Object[]> groups = new ArrayList<>();
        for (Row row : source.rows()) {
            Object[] key = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                key[i] = row.get(keys[i]);
            }
            Object[] group = null;
            for (Object[] g : groups) {
                if (DataSet.sameValues(key, Arrays.copyOf(g, keys.length))) {
                    group = g;
                    break;
                }
            }
            if (group == null) {
                group = Arrays.copyOf(key, keys.length + sums.length);
                groups.add(group);
            }
            for (int i = 0; i < sums.length; i++) {
                Object v = row.get(sums[i]);
                if (v != null) {
                    Object acc = group[keys.length + i];
                    BigDecimal d = DynamicProperty.toDecimal(v);
                    group[keys.length + i] = acc == null ? d : ((BigDecimal) acc).add(d);
                }
            }
        }
        String[] names = new String[keys.length + sums.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = groupFields[i].trim();
        }
        for (int i = 0; i < sums.length; i++) {
            names[keys.length + i] = sumFields.get(i);
        }
        return new DataSet(names, groups);
    }
}
