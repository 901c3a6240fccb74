// Stand-in for the Kingdee platform's AfterDeleteRowEventArgs: rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.FieldProp;

public class AfterDeleteRowEventArgs {
    private final FieldProp entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(FieldProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public FieldProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
