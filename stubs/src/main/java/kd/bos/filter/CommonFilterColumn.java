// Stand-in for the Kingdee platform's CommonFilterColumn: a column of a list's common filter panel.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName, Object defaultValue) {
        super(fieldName, defaultValue);
    }
}
