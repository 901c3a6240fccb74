/*
 * Backs the guarantee quota bill form. It derives available quota from the total, used and advance
 * quotas, and keeps each guaranteed-party row's limit no higher than the total. Edits are checked
 * in beforeFieldPostBack before they reach the model, and propertyChanged then recomputes the
 * dependent fields from values that passed. The control-limit type, the opening parameters and the
 * bill status decide which panels are visible, required or editable. The "update" operation goes
 * ahead only when the model is dirty and updateValidate finds nothing. afterDoOperation clears the
 * dirty flag after a successful update, submit, unsubmit, audit or unaudit, so the next update
 * check sees only new edits.
 */
package kd.tmc.gm.formplugin.quota;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.CtrlLimitEnum;
import kd.tmc.gm.common.helper.GuaranteeHelper;

/**
 * @Description: 担保额度
 */
public class GuaranteeQuotaEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 设置使用明细的超链接点击事件
        EntryGrid entryGrid = this.getView().getControl("entry");
        // Both the usage-detail hyperlink and hyperLinkClick rely on this registration; without it
        // clicks on "entry" cells are not delivered to this plugin.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置默认币种
        DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isNoEmpty(orgDyn)) {
            // The default currency comes from the org already on the new bill; with no org the
            // currency is left as the model default.
            Long baseCurrencyID = GuaranteeHelper.getCurrencyByOrg(orgDyn.getLong("id"));
            this.getModel().setValue("currency", baseCurrencyID);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 字段可编辑状态
        this.checkIsFromChange();

        // 控制类型
        this.initCtrlLimit();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        String entryName = e.getEntryProp().getName();

        // 新增被担保方，设置默认的限定额度
        if ("entry_guaranteedorg".equals(entryName)) {
            BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
            // The new row's limit starts at the bill total. That is the largest value
            // beforeFieldPostBack would accept for q_limitamount, so the row begins valid.
            this.getModel().setValue("q_limitamount", totalAmount, e.getRowDataEntities()[0].getRowIndex());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String property = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();

        // 相关的表体字段变化回写
        switch (property) {
            // 总额度
            case "totalamount":
                // 已占用额度 预占用额度
                BigDecimal usedQuota = (BigDecimal) this.getModel().getValue("usedquota");
                BigDecimal advanceQuota = (BigDecimal) this.getModel().getValue("advancequota");
                // availablequota = total − used − advance. For example, total 1000, used 300 and
                // advance 200 give 500. The helper writes it without raising another property
                // change.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "availablequota", ((BigDecimal) newValue).subtract(usedQuota).subtract(advanceQuota));

                // 被担保方 限定额度
                DynamicObjectCollection guaranteedOrgEntryList = this.getModel().getEntryEntity("entry_guaranteedorg");
                // Rows with an empty limit, or a limit above the new total, are pulled down to the
                // total. With the total lowered to 800, a row at 900 becomes 800 and a row at 500
                // stays. Plain setValue is used here instead of the no-event helper, so the
                // q_limitamount case below can recompute the row's available quota.
                for (int i = 0; i < guaranteedOrgEntryList.size(); i++) {
                    BigDecimal qLimitAmount = guaranteedOrgEntryList.get(i).getBigDecimal("q_limitamount");
                    if (EmptyUtil.isEmpty(qLimitAmount) || qLimitAmount.compareTo((BigDecimal) newValue) > 0) {
                        this.getModel().setValue("q_limitamount", newValue, i);
                    }
                }
                break;

            // 限定额度
            case "q_limitamount":
                // 已占用额度 预占用额度
                BigDecimal qUsedQuota = (BigDecimal) this.getModel().getValue("q_usedquota", e.getChangeSet()[0].getRowIndex());
                BigDecimal qAdvanceQuota = (BigDecimal) this.getModel().getValue("q_advancequota", e.getChangeSet()[0].getRowIndex());
                // Row-level counterpart of the header calculation: q_availablequota = limit − row
                // used − row advance, written to the row that changed.
                this.getModel().setValue("q_availablequota", ((BigDecimal) newValue).subtract(qUsedQuota).subtract(qAdvanceQuota), e.getChangeSet()[0].getRowIndex());
                break;

            case "begindate":
                // 到期日期需要重新选择，避免出现到期日期小于生效日期。
                this.getModel().setValue("enddate", null);
                break;

            case "ctrllimit":
                this.initCtrlLimit();
                break;

            default:
                break;
        }
    }

    /**
     * 控制限制范围进行的相关的字段初始化设置
     */
    private void initCtrlLimit() {
        String ctrlLimit = (String) this.getModel().getValue("ctrllimit");
        // Under GUARANTEE_ORG control the guaranteed-party panel is hidden, its three fields stop
        // being required and its rows are all deleted. Otherwise the panel is shown and the fields
        // become required again. Called on bind and on every ctrllimit change.
        if (CtrlLimitEnum.GUARANTEE_ORG.getValue().equals(ctrlLimit)) {
            this.getView().setVisible(false, "gdadvconap");

            // 设置必录状态
            TmcViewInputHelper.registerMustInput(this.getView(), false, "q_reguaranteetype", "q_guaranteedorgtext", "q_limitamount");

            // 清空被担保方
            this.getModel().deleteEntryData("entry_guaranteedorg");
        } else {
            this.getView().setVisible(true, "gdadvconap");

            // 设置必录状态
            TmcViewInputHelper.registerMustInput(this.getView(), true, "q_reguaranteetype", "q_guaranteedorgtext", "q_limitamount");
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before the edited value is posted to the model. Each rejection cancels the post,
        // shows a tip and refreshes the field, so the screen shows the model's previous value
        // again.
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int rowIdx = e.getRowIndex();
        Object value = e.getValue();

        switch (key) {

            case "totalamount":
                // 不能为空
                if (EmptyUtil.isEmpty(value)) {
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("“总额度”不能为空。", "GuaranteeQuotaEdit_4", "tmc-gm-formplugin", new Object[0]));
                    this.getView().updateView("totalamount");
                    return;
                }

                // 不能小于已占用额度
                BigDecimal usedQuota = (BigDecimal) this.getModel().getValue("usedquota");
                // The raw posted value is parsed through toString into a BigDecimal. A total equal
                // to usedquota is accepted; only totals strictly below it are refused.
                if (new BigDecimal(value.toString()).compareTo(usedQuota) < 0) {
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("担保额度不足，请重新确认。", "GuaranteeQuotaEdit_2", "tmc-gm-formplugin", new Object[0]));
                    this.getView().updateView("totalamount");
                }
                break;

            case "q_limitamount":
                // 限定额度不能为空
                if (EmptyUtil.isEmpty(value)) {
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("“限定额度”不能为空。", "GuaranteeQuotaEdit_5", "tmc-gm-formplugin", new Object[0]));
                    this.getView().updateView("q_limitamount", rowIdx);
                    return;
                }

                BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
                // A limit cannot be checked against the total until a total exists, so an empty
                // total blocks every limit edit.
                if (EmptyUtil.isEmpty(totalAmount)) {
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("请先输入“总额度”。", "GuaranteeQuotaEdit_6", "tmc-gm-formplugin", new Object[0]));
                    this.getView().updateView("q_limitamount", rowIdx);
                    return;
                }

                // 不能大于总额度，不能小于已占用额度
                BigDecimal qUsedQuota = (BigDecimal) this.getModel().getValue("q_usedquota", rowIdx);
                // The accepted range is from the row's q_usedquota up to the total, both ends
                // included. With total 1000 and row used 200, 1200 and 150 are refused and 600 is
                // accepted.
                if (new BigDecimal(value.toString()).compareTo(totalAmount) > 0) {
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("限定额度不能大于总额度，请重新确认。", "GuaranteeQuotaEdit_7", "tmc-gm-formplugin", new Object[0]));
                    this.getView().updateView("q_limitamount", rowIdx);
                } else if (new BigDecimal(value.toString()).compareTo(qUsedQuota) < 0) {
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("限定额度不足，请重新确认。", "GuaranteeQuotaEdit_8", "tmc-gm-formplugin", new Object[0]));
                    this.getView().updateView("q_limitamount", rowIdx);
                }
                break;

            case "enddate":
                if (EmptyUtil.isNoEmpty(value)) {
                    Date beginDate = (Date) this.getModel().getValue("begindate");
                    // The posted value is parsed as yyyy-MM-dd. The end date must be strictly
                    // after the begin date, so a date equal to it is refused. An empty end date is
                    // allowed.
                    if (DateUtils.stringToDate(String.valueOf(value), "yyyy-MM-dd").compareTo(beginDate) <= 0) {
                        e.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("可选择大于生效日期的日期。", "GuaranteeQuotaEdit_1", "tmc-gm-formplugin", new Object[0]));
                        this.getView().updateView("enddate");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * A copied bill keeps none of the source's usage rows, so its whole total is shown as
     * available.
     */
    @Override
    public void afterCopyData(EventObject e) {
        // 清空使用明细
        this.getModel().deleteEntryData("entry");
        // 设置可用额度为总额度
        this.getModel().setValue("availablequota", this.getModel().getValue("totalamount"));
    }

    /**
     * 额度使用明细点击，打开来源单据
     *
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        // gmbilltype holds the form id of the source bill and gmbillid its primary key; the bill
        // opens read-only in a new main tab.
        String billEntity = (String) this.getModel().getValue("gmbilltype", rowIndex);

        BillShowParameter param = new BillShowParameter();
        param.setFormId(billEntity);
        param.setPkId(this.getModel().getValue("gmbillid", rowIndex));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // Only an edit opened with the "fromchange" parameter swaps the toolbar, showing update
        // and hiding audit and disable.
        if (OperationStatus.EDIT == status) {
            Map<String, Object> paraMap = showParameter.getCustomParams();
            if (paraMap.containsKey("fromchange")) {
                getView().setVisible(Boolean.TRUE, "bar_update");
                getView().setVisible(Boolean.FALSE, "bar_audit", "bar_disable");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case "update":
                // The operation proceeds only when the model is dirty and updateValidate returns
                // false. An unchanged model, or any failed check, falls through to cancel it.
                if (this.isDataChanged()) {
                    if (!updateValidate()) {
                        break;
                    }
                }
                args.setCancel(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        List<String> operateList = Arrays.asList("update", "submit", "unsubmit", "audit", "unaudit");
        // Refreshing and clearing the dirty flag after success makes isDataChanged judge the next
        // update only by edits made afterwards.
        if (operateList.contains(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().updateView();
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Returns true when a check fails, after showing its tip, and false when every check passes.
     * It repeats the end-date and total-versus-used rules from beforeFieldPostBack against the
     * model values at update time.
     */
    private boolean updateValidate() {
        Date beginDate = (Date) this.getModel().getValue("begindate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (endDate != null) {
            if (endDate.compareTo(beginDate) <= 0) {
                getView().showTipNotification(ResManager.loadKDString("可选择大于生效日期的日期。", "GuaranteeQuotaEdit_1", "tmc-gm-formplugin", new Object[0]));
                return true;
            }
        }

        // 总额度不能小于已占用额度
        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
        BigDecimal usedQuota = (BigDecimal) this.getModel().getValue("usedquota");
        if (totalAmount.compareTo(usedQuota) < 0) {
            getView().showTipNotification(ResManager.loadKDString("担保额度不足，请重新确认。", "GuaranteeQuotaEdit_2", "tmc-gm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 校验数据是否改变
     *
     * @return
     */
    private boolean isDataChanged() {
        boolean dataChanged = this.getModel().getDataChanged();
        if (!dataChanged) {
            this.getView().showTipNotification(ResManager.loadKDString("数据没有发生变化，不需要保存。", "GuaranteeQuotaEdit_3", "tmc-gm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 非变更打开时，根据历史追溯或单据状态设置字段可编辑状态
     */
    private void checkIsFromChange() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only applies when not opened for a change. A history view disables the listed fields.
        // Otherwise the base info, guaranteed-party panel and attachments are editable only while
        // the status equals the SAVE value.
        if (!customParams.containsKey("fromchange")) {
            if (customParams.containsKey("openHistoryId")) {
                this.getView().setEnable(Boolean.FALSE, "ctrllimit", "org", "reguaranteetype", "guaranteedorgtext", "quotaproperty", "currency", "gdadvconap");
            } else {
                String status = (String) this.getModel().getValue("status");
                this.getView().setEnable(BillStatusEnum.SAVE.getValue().equals(status), "fs_baseinfo", "gdadvconap", "attachmentpanelap");
            }
        }
    }

}
