// Stand-in for the Kingdee platform's BillList: the grid of a list form, its rows and selection.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListDataProvider;

public class BillList extends Control {
    private ListDataProvider provider;
    private DynamicObjectCollection data = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public void setProvider(ListDataProvider provider) {
        this.provider = provider;
    }

    /** Reads the rows again through the data provider. */
    public void refreshData() {
        if (provider != null) {
            data = provider.getData(0, Integer.MAX_VALUE);
        }
    }

    public DynamicObjectCollection getData() {
        return data;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentRow) {
        this.currentRow = currentRow;
    }

    public Object getFocusRowPkId() {
        return currentRow == null ? null : currentRow.getPrimaryKeyValue();
    }
}
