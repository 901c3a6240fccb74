// Stand-in for the Kingdee platform's JoinDataSet: a left join of two in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField.trim(), rightField.trim()});
        return this;
    }

    /** The result columns; each name is taken from the left data set when it has it, else from the right. */
    public JoinDataSet select(String[] fields) {
        return select(fields, null);
    }

    /** The result columns: these of the left data set, then these of the right. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<String> names = new ArrayList<>();
        List<int[]> sources = new ArrayList<>(); // {side 0/1, index}
        for (String f : leftFields) {
            String n = f.trim();
            boolean fromLeft = rightFields != null || left.getRowMeta().getFieldIndex(n) >= 0;
            sources.add(new int[] {fromLeft ? 0 : 1, (fromLeft ? left : right).getRowMeta().index(n)});
            names.add(n);
        }
        if (rightFields != null) {
            for (String f : rightFields) {
                String n = f.trim();
                sources.add(new int[] {1, right.getRowMeta().index(n)});
                names.add(n);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Row l : left.rows()) {
            List<Row> matches = new ArrayList<>();
            for (Row r : right.rows()) {
                if (matches(l, r)) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (Row r : matches) {
                Object[] v = new Object[sources.size()];
                for (int i = 0; i < v.length; i++) {
                    int[] s = sources.get(i);
                    v[i] = s[0] == 0 ? l.get(s[1]) : (r == null ? null : r.get(s[1]));
                }
                out.add(v);
            }
        }
        return new DataSet(names.toArray(new String[0]), out);
    }

    private boolean matches(Row l, Row r) {
        for (String[] pair : on) {
            Object a = l.get(pair[0]);
            Object b = r.get(pair[1]);
            if (a == null || b == null || !QFilter.same(a, b)) {
                return false;
            }
        }
        return true;
    }
}
