// Stand-in for the Kingdee platform's DataSet: an in-memory table of rows; every operation returns a new DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {

    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();

    /** A data set of the given columns; each row holds the values in column order. */
    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        for (Object[] values : rows) {
            this.rows.add(new Row(meta, Arrays.copyOf(values, fieldNames.length)));
        }
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** An iterator over all rows (iterating does not consume the data set). */
    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public DataSet copy() {
        List<Object[]> values = new ArrayList<>();
        for (Row row : rows) {
            values.add(row.values());
        }
        return new DataSet(meta.getFieldNames(), values);
    }

    /** Adds a column `alias` computed from `expression` (e.g. "rate", "amount*exchrate"). */
    public DataSet addField(String expression, String alias) {
        String[] names = meta.getFieldNames();
        String[] newNames = Arrays.copyOf(names, names.length + 1);
        newNames[names.length] = alias;
        return withColumn(newNames, names.length, expression);
    }

    /** A data set whose column `field` is replaced by the value of `expression`. */
    public DataSet updateField(String field, String expression) {
        return withColumn(meta.getFieldNames(), meta.index(field), expression);
    }

    /** Drops repeated rows (all values equal). */
    public DataSet distinct() {
        List<Object[]> out = new ArrayList<>();
        for (Row row : rows) {
            boolean seen = false;
            for (Object[] o : out) {
                if (sameValues(o, row.values())) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                out.add(row.values());
            }
        }
        return new DataSet(meta.getFieldNames(), out);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    List<Row> rows() {
        return rows;
    }

    static boolean sameValues(Object[] a, Object[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!(a[i] == null ? b[i] == null : b[i] != null && QFilter.same(a[i], b[i]))) {
                return false;
            }
        }
        return true;
    }

    /** The rows under `names`, column `index` set to the value of `expression`. */
    private DataSet withColumn(String[] names, int index, String expression) {
        Expr expr = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Row row : rows) {
            Object[] v = Arrays.copyOf(row.values(), names.length);
            v[index] = expr.eval(row::get);
            out.add(v);
        }
        return new DataSet(names, out);
    }
}
