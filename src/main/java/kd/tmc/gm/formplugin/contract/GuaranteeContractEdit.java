/*
 * Links the guarantee contract form to its application bill and fills guarantor ids after an
 * import. After data binding, the linked apply bill's number is copied into applybillno. While a
 * bill is linked, the cross-guarantee and advance-condition fields are locked. Clicking that
 * number runs the drawapply operation. After an import, the organisation names typed into the
 * guarantor and guaranteed entries are looked up to fill their id fields.
 */
package kd.tmc.gm.formplugin.contract;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.formplugin.common.AbstractGuaranteeEdit;

public class GuaranteeContractEdit extends AbstractGuaranteeEdit
        implements BeforeF7SelectListener, HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would not receive events from the applybillno
        // control.
        this.addClickListeners("applybillno");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.handleApplyBillNo();
    }

    private void handleApplyBillNo() {
        DynamicObject applyBill = (DynamicObject) getModel().getValue("applybill");
        if (EmptyUtil.isNoEmpty(applyBill)) {
            // Set with the helper that skips the data-changed event, since the value only mirrors
            // the linked bill's number.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "applybillno", applyBill.getString("billno"));
            this.getView().setEnable(false, "iscrossguarantee", "gadvconap", "gdadvconap");
        } else {
            // Both branches set all three fields, so each bind resets their state from the current
            // applybill.
            this.getView().setEnable(true, "iscrossguarantee", "gadvconap", "gdadvconap");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "applybillno": {
                this.getView().invokeOperation("drawapply");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "applybillno": {
                Object applyBillNo = this.getModel().getValue("applybillno");
                // Enables the two fields only when applybillno is empty. gdadvconap keeps the
                // state afterBindData gave it.
                this.getView().setEnable(EmptyUtil.isEmpty(applyBillNo), "iscrossguarantee", "gadvconap");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        setEntryGuaranteeOrgId("entry_guaranteeorg", "a_guaranteetype", "a_guaranteeorgtext", "a_guaranteeorg");
        setEntryGuaranteeOrgId("entry_guaranteedorg", "b_reguaranteetype", "b_guaranteedorgtext", "b_guaranteedorg");
    }

    /**
     * For each row, a non-empty type maps to a list form, and that form is searched for an enabled
     * record whose name equals the row's text. The first key returned is written to the id field.
     * Rows are left unchanged when the type is empty, the type has no form, or nothing matches.
     */
    private void setEntryGuaranteeOrgId(String entryProp, String type, String orgText, String orgId) {
        DynamicObjectCollection gEntry = this.getModel().getEntryEntity(entryProp);
        if (EmptyUtil.isEmpty(gEntry)) {
            return;
        }
        for (DynamicObject row : gEntry) {
            String gType = row.getString(type);
            if (EmptyUtil.isEmpty(gType)) {
                continue;
            }
            String formId = GuaranteeTypeEnum.getFormId(gType);
            if (EmptyUtil.isEmpty(formId)) {
                continue;
            }
            QFilter qFilter = new QFilter("name", "=", row.getString(orgText));
            qFilter.and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys(formId, new QFilter[] {qFilter}, "", -1);
            if (EmptyUtil.isEmpty(idList)) {
                continue;
            }
            row.set(orgId, idList.get(0));
        }
    }
}
