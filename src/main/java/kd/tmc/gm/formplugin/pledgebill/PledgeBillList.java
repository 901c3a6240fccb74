/*
 * Handles the toolbar operations of the pledge-bill list shown in the "billlistap" control. Before
 * "cancel", a helper checks the selected bills; any message it returns becomes a Yes/No
 * confirmation, the operation is cancelled, and a Yes answer runs cancel again through a service
 * call with needCheck set to "false". Before "change", exactly one audited bill must be selected.
 * After operations, the list refreshes on a successful cancel or uncancel, the usage or
 * value-update form opens for a single selected bill, or the change form opens. Closing the usage
 * or update form refreshes the list through closedCallBack.
 */
package kd.tmc.gm.formplugin.pledgebill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.gm.common.bean.BillIdAndBillNo;
import kd.tmc.gm.common.helper.PledgeBillHelper;

public class PledgeBillList extends AbstractTmcBillBaseList {

    /**
     * Shows a tip and returns null when no row or more than one row is selected. Otherwise it
     * returns the one row's primary key. Callers stop on null.
     */
    private Long getSelectDataById() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "PledgeBillList_0",
                    "tmc-gm-formplugin", new Object[0]));
            return null;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理！", "PledgeBillList_1",
                    "tmc-gm-formplugin", new Object[0]));
            return null;
        }
        // The cast assumes the list's primary key values are Long.
        return (Long) selectedRows.get(0).getPrimaryKeyValue();
    }

    /**
     * When nothing is selected, a tip is shown and an empty set is returned. Otherwise there is
     * one bean per selected row, pairing the row's id with its bill number.
     */
    private Set<BillIdAndBillNo> getSelectDataByIds() {
        Set<BillIdAndBillNo> billNoAndIds = new HashSet<>();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "PledgeBillList_0",
                    "tmc-gm-formplugin", new Object[0]));
            return billNoAndIds;
        }
        for (ListSelectedRow selectedRow : selectedRows) {
            Long id = (Long) selectedRow.getPrimaryKeyValue();
            String billNo = selectedRow.getBillNo();
            billNoAndIds.add(new BillIdAndBillNo(id, billNo));
        }
        return billNoAndIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key read from the event source picks the check to run. Other keys pass
        // through unchanged.
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "cancel":
                Set<BillIdAndBillNo> billNoAndIdBeans = getSelectDataByIds();
                String checkStr = PledgeBillHelper.checkGcByPledgeBill(billNoAndIdBeans);
                // A non-empty message means the user must confirm. The current cancel is stopped,
                // and confirmCallBack re-issues it under the callback id "confirm_back_tblcancel".
                if (EmptyUtil.isNoEmpty(checkStr)) {
                    this.getView().showConfirm(checkStr, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("confirm_back_tblcancel", this));
                    args.setCancel(true);
                }
                break;
            case "change":
                // changeValidator returns true when the change must be blocked, so true cancels
                // the operation.
                if (changeValidator()) {
                    args.setCancel(true);
                }
                break;
        }

    }

    /**
     * Returns true to block: when the selection is empty, when more than one row is selected, or
     * when the bill is not audited. Each case shows its own tip first. It returns false only for
     * one audited bill.
     */
    private boolean changeValidator() {
        List<Long> selectedIdList = getSelectedIdList();
        if (EmptyUtil.isEmpty(selectedIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "PledgeBillList_0",
                    "tmc-gm-formplugin", new Object[0]));
            return true;
        }
        if (selectedIdList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理！", "PledgeBillList_1",
                    "tmc-gm-formplugin", new Object[0]));
            return true;
        }
        Long selectedId = selectedIdList.get(0);
        String selectFields = "id,billstatus";
        // Only id and billstatus are loaded, since the status is the only value checked.
        DynamicObject pledgeBillDyn = TmcDataServiceHelper.loadSingle(selectedId, "gm_pledgebill",selectFields);
        String status = pledgeBillDyn.getString("billstatus");
        // The constant's value is compared against the status, so a null status also counts as not
        // audited and blocks the change.
        if (!BillStatusEnum.AUDIT.getValue().equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核才允许变更。", "PledgeBillList_2",
                    "tmc-gm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        switch (op.getOperateKey()) {
            case "cancel":
            case "uncancel":
                // Refreshing only on success leaves the list unchanged when the operation fails.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "searchuse":
                Long id = getSelectDataById();
                if (EmptyUtil.isEmpty(id)) {
                    return;
                }
                showSearchUseForm(id);
                break;
            case "updatevalue":
                // id is declared in the "searchuse" case. Switch cases share one scope, so the
                // same variable is reassigned here.
                id = getSelectDataById();
                if (EmptyUtil.isEmpty(id)) {
                    return;
                }
                showUpdateValueForm(id);
                break;
            case "change":
                // No result check happens here. Selection and audit status were already enforced
                // by changeValidator before the operation ran.
                showPledgeBill();
                break;
        }
    }

    /**
     * Opens gm_pledgebill_change in a new main tab, in edit status, for the selected bill id. The
     * custom parameter fromchange is set to "true" for the opened form.
     */
    private void showPledgeBill() {
        Long selectedId = getSelectedId();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gm_pledgebill_change");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(selectedId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getCustomParams().put("fromchange", "true");
        this.getView().showForm(parameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirm_back_tblcancel".equals(callBackId)) {
            // Only a Yes answer cancels. Any other result leaves the bills as they are.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("needCheck", "false");
                BillList billList = this.getView().getControl("billlistap");
                // The rows selected at the moment of confirmation are cancelled through the
                // service helper, with the needCheck option attached. The list is then refreshed
                // by hand.
                TmcOperateServiceHelper.execOperate("cancel", "gm_pledgebill",
                        billList.getSelectedRows().getPrimaryKeyValues(), operateOption);
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void showSearchUseForm(Long id) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gm_pledge_use");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill id travels to the usage form as the custom parameter "id". Closing the form
        // leads to a refresh through the "confirm_back_tblsearchuse" callback.
        showParameter.getCustomParams().put("id", id);
        showParameter.setCloseCallBack(new CloseCallBack(this, "confirm_back_tblsearchuse"));
        this.getView().showForm(showParameter);
    }

    private void showUpdateValueForm(Long id) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gm_pledge_update");
        // The update form opens as a modal dialog.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        QFilter filter = new QFilter("id", "=", id);
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("id").add("currentappraisedvalue").add("totalpledgevalue").add("currencyid");
        // Only the four fields passed on to the form are loaded, filtered by the bill id.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle("gm_pledgebill", stringJoiner.toString(), filter.toArray());
        showParameter.getCustomParams().put("currentappraisedvalue", dynamicObject.get("currentappraisedvalue"));
        showParameter.getCustomParams().put("totalpledgevalue", dynamicObject.get("totalpledgevalue"));
        showParameter.getCustomParams().put("id", id);
        // Only the currency's primary key is passed, not the currency object.
        showParameter.getCustomParams().put("currencyid", dynamicObject.getDynamicObject("currencyid").getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, "confirm_back_tblupdatevalue"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Closing any form registered under one of these callback ids reloads the list, so it
        // shows values changed in that form.
        switch (actionId) {
            case "confirm_back_tblupdatevalue":
            case "confirm_back_tblcancel":
            case "confirm_back_tblsearchuse":
                this.getView().invokeOperation("refresh");
                break;
        }
    }
}
