// Stand-in for the Kingdee platform's ListSelectedRow: one row selected in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String billNo;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, String billNo, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getName() {
        return name;
    }
}
