// Stand-in for the treasury framework's AbstractTmcBillBaseList: a bill list plug-in that knows the selected bills.
package kd.tmc.fbp.formplugin.list;

import static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.toLong;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    private static final String BILL_LIST = "billlistap";

    // the ids of the selected rows, each once, in selection order
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : this.<BillList>getControl(BILL_LIST).getSelectedRows()) {
            Long id = toLong(row.getPrimaryKeyValue());
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    // the one selected bill's id; with none or several selected: a tip and null
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "AbstractTmcBillBaseList_0", "tmc-gm-formplugin", new Object[0]));
            return null;
        }
        if (ids.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "AbstractTmcBillBaseList_1", "tmc-gm-formplugin", new Object[0]));
            return null;
        }
        return ids.get(0);
    }
}
