// Stand-in for the Kingdee platform's AfterAddRowEventArgs: rows were added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.FieldProp;

public class AfterAddRowEventArgs {
    private final FieldProp entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(FieldProp entryProp, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public FieldProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public int getInsertRow() {
        return rowDataEntities.length == 0 ? -1 : rowDataEntities[0].getRowIndex();
    }
}
