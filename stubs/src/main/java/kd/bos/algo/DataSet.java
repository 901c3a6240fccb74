// Stand-in for the Kingdee platform's DataSet: an in-memory table of rows; every operation returns a new DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {

    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();
    private int cursor;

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

    /** A fresh iterator over all rows (iterating does not consume the data set). */
    @Override
    public Iterator<Row> iterator() {
        return new ArrayList<>(rows).iterator();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(meta.getFieldNames(), values());
    }

    /** Adds a column `alias` computed from `expression` (e.g. "rate", "amount*exchrate"). */
    public DataSet addField(String expression, String alias) {
        Expr expr = Expr.parse(expression);
        String[] names = meta.getFieldNames();
        String[] newNames = Arrays.copyOf(names, names.length + 1);
        newNames[names.length] = alias;
        List<Object[]> out = new ArrayList<>();
        for (Row row : rows) {
            Object[] v = Arrays.copyOf(row.values(), names.length + 1);
            v[names.length] = eval(expr, row);
            out.add(v);
        }
        return new DataSet(newNames, out);
    }

    /** A data set whose column `field` is replaced by the value of `expression`. */
    public DataSet updateField(String field, String expression) {
        Expr expr = Expr.parse(expression);
        int index = index(field);
        List<Object[]> out = new ArrayList<>();
        for (Row row : rows) {
            Object[] v = row.values().clone();
            v[index] = eval(expr, row);
            out.add(v);
        }
        return new DataSet(meta.getFieldNames(), out);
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
                out.add(row.values().clone());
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

    List<Object[]> values() {
        List<Object[]> list = new ArrayList<>();
        for (Row row : rows) {
            list.add(row.values().clone());
        }
        return list;
    }

    int index(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("No field '" + field + "' in " + meta);
        }
        return i;
    }

    static Object eval(Expr expr, final Row row) {
        return expr.eval(name -> row.get(name));
    }

    static boolean sameValues(Object[] a, Object[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!(a[i] == null ? b[i] == null : b[i] != null && QFilter.same(a[i], b[i]))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return meta + " " + rows;
    }
}
