// Stand-in for the Kingdee platform's BeforeDeleteRowEventArgs: the user is about to delete entry rows.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.FieldProp;

public class BeforeDeleteRowEventArgs extends AfterDeleteRowEventArgs {
    private boolean cancel;

    public BeforeDeleteRowEventArgs(FieldProp entryProp, int[] rowIndexs) {
        super(entryProp, rowIndexs);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
