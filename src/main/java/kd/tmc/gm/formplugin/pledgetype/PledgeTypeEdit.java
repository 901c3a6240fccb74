/*
 * Disables number, source, attribute and assetcategory on the gm_pledgetype form for an existing
 * record that other data already references.
 */
package kd.tmc.gm.formplugin.pledgetype;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class PledgeTypeEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // New records skip the reference check and stay fully editable.
        if (!OperationStatus.ADDNEW.name().equals(operationStatus.name())) {
            boolean isRef = BaseDataRefrenceHelper.isRefrenced("gm_pledgetype", this.getModel().getValue("id"));
            this.getView().setEnable(!isRef, "number", "source", "attribute", "assetcategory");
        }
    }
}
