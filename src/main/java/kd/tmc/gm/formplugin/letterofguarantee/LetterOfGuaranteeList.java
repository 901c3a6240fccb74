/*
 * Runs the list page for letter-of-guarantee bills. It limits the visible rows and the
 * organization pickers to organizations the current user is authorized for, checks each list
 * operation against the selection and bill state, and opens follow-up forms after an operation
 * succeeds. setFilter and the two picker hooks all use the same authorized-organization lookup,
 * but with different entity keys. beforeDoOperation runs before each operation and can cancel it,
 * and afterDoOperation then opens the fee bill, the apply form or a modal date picker. When the
 * date picker closes, closedCallBack uses the operation name as the action id, invokes the
 * matching claim or cancel operation with the chosen date and refreshes the list.
 */
package kd.tmc.gm.formplugin.letterofguarantee;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * @Description 列表插件
 */
public class LetterOfGuaranteeList extends AbstractTmcBillBaseList {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The base setup runs first, so the selected entity set below is the value that stays.
        super.preOpenForm(e);
        ListShowParameter fsp = (ListShowParameter) e.getFormShowParameter();
        // The selected entity is only set when a show parameter is present; it becomes the bill
        // form id taken from that same parameter.
        if (EmptyUtil.isNoEmpty(fsp)) {
            fsp.setSelectedEntity(fsp.getBillFormId());
        }
    }

    /**
     * Only the two applicant-organization pickers in the filter container are narrowed; every
     * other field's picker passes through unchanged.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if ("applyorg.name".equals(fieldName) || "applyreissueorg.name".equals(fieldName)) {
            applyOrgF7Evt(args);
        }
    }


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // Only the reissue-applicant column gets the extra row filter, keyed by the apply bill
        // entity, so its values match what applyOrgF7Evt offers in the picker.
        if ("applyreissueorg.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQFilters();
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_letterofguaapply", "47150e89000000ac");
            qFilters.add(new QFilter("id", "in", comIdList));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Each common filter column is cast to CommonFilterColumn; the organization column loses
        // its default value, so the list does not open preset to one organization.
        for (FilterColumn filterColumn : filterColumnList) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            if ("org.name".equals(commonFilter.getFieldName())) {
                commonFilter.setDefaultValue(null);
            }
        }
    }

	@Override
    public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
        // A row is shown when either branch matches: it is an audited reissue whose applicant
        // organization is authorized, or its issuing organization is authorized. For example, a
        // reissue issued by an unauthorized organization and applied for by an authorized one
        // appears only after audit.
        List<QFilter> qFilters = e.getQFilters();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Authorization is looked up against the letter-of-guarantee entity here, not against the
        // apply entity used by the picker filters.
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_letterofguarantee", "47150e89000000ac");
        QFilter applyQFilter = new QFilter("isreissue", "=", "1").and("applyorg", "in", comIdList).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter issueQFilter = new QFilter("org", "in", comIdList);
        qFilters.add(applyQFilter.or(issueQFilter));
    }

    /**
     * Shared by both applicant pickers; it adds a filter that keeps only organization ids returned
     * for the apply bill entity.
     */
    private void applyOrgF7Evt(BeforeFilterF7SelectEvent f7Evt) {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_letterofguaapply", "47150e89000000ac");
        f7Evt.getQfilters().add(new QFilter("id", "in", comIdList));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        // The permission check comes first and applies only to operations that need selected data
        // and are not in the exempt set; when it fails, the tip is shown, the operation is
        // cancelled and the per-operation switch is skipped.
        if (!LetterOfGuaranteeHelper.NOTNEED_PERMISSIONOP.contains(op.getOperateKey()) && op.needSelectData() &&
                !LetterOfGuaranteeHelper.checkPermisionForIsreissue(getSelectedIdList(), getView().getFormShowParameter().getAppId())) {
            getView().showTipNotification(ResManager.loadKDString("包含银行转开无操作权限的数据,请重新选择。", "LetterOfGuaranteeList_11", "tmc-gm-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            switch (op.getOperateKey()) {
                case "setclaimdate":
                case "setcanceldate":
                case "change":
                    // These operations work on one selected record, and the follow-up forms opened
                    // in afterDoOperation read that id, so a missing selection cancels the
                    // operation.
                    Long selected = getSelectedId();
                    if (selected == null) {
                        args.setCancel(true);
                    }
                    break;
                case "suretyconfigm":
                    // Cancels the deposit when no single record is selected or its statuses don't
                    // allow it.
                    if (!checkCanSuretyConfirm()) {
                        args.setCancel(true);
                        return;
                    }
                    break;
                case "genreceiveletter": {
                    Long selectedId = getSelectedId();
                    if (selectedId == null) {
                        args.setCancel(true);
                        return;
                    }
                    // 执行接函，回写当前视图标识。
                    op.getOption().setVariableValue("genreceiveletter", this.getView().getModel().getDataEntityType().getName());
                    break;
                }
            }
        }
    }

	/**
	 * Returns true only when the selected record is audited and its business status is registered
	 * or changing. With no selection it returns false without a tip; an audited but cancelled
	 * record shows the tip and returns false.
	 */
	private boolean checkCanSuretyConfirm() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        // Loads only the two status fields needed for the check.
        DynamicObject letterOfGuarantee = loadLetterOfGuarantee(id);
        if (BillStatusEnum.AUDIT.getValue().equals(letterOfGuarantee.getString("billstatus"))
                && (BizStatusEnum.REGISTERED.getValue().equals(letterOfGuarantee.getString("bizstatus")) || BizStatusEnum.CHANGING.getValue().equals(letterOfGuarantee.getString("bizstatus")))) {
            return true;
        }
        getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核&业务状态为已登记或改函中，才可存入保证金。", "LetterOfGuaranteeList_12", "tmc-gm-formplugin", new Object[0]));
        return false;
    }

    private DynamicObject loadLetterOfGuarantee(Long id) {
        // Only bizstatus and billstatus are loaded, so callers must not read any other field from
        // the result.
        return TmcDataServiceHelper.loadSingle(id, "gm_letterofguarantee", "bizstatus,billstatus");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to this callback id re-runs submit, with afterconfirm set to "1" in
        // the operation options.
        if ("confirm_gcontract_amount".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("afterconfirm", "1");
            getView().invokeOperation("submit", option);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String opKey = e.getOperateKey();
        OperationResult opr = e.getOperationResult();
        // A null or failed result leaves the page unchanged; every follow-up action needs a
        // successful operation.
        if (opr != null && opr.isSuccess()) {
            switch(opKey) {
                case "inputfee":
                    toFeeForm();
                    break;
                case "setclaimdate":
                    // Only the date picker opens here, with callback id setclaimdate; the claim
                    // itself runs in closedCallBack once a date comes back.
                    openDateForm(ResManager.loadKDString("开函登记-索赔", "LetterOfGuaranteeList_4", "tmc-gm-formplugin", new Object[0]), ResManager.loadKDString("索赔日期", "LetterOfGuaranteeList_8", "tmc-gm-formplugin", new Object[0]), "setclaimdate");
                    break;
                case "setcanceldate":
                    openDateForm(ResManager.loadKDString("开函登记-注销", "LetterOfGuaranteeList_10", "tmc-gm-formplugin", new Object[0]), ResManager.loadKDString("注销日期", "LetterOfGuaranteeList_9", "tmc-gm-formplugin", new Object[0]), "setcanceldate");
                    break;
                case "unclaim":
                case "uncancel":
                    // Reloads the list so the reverted records show their new state.
                    getView().updateView("billlistap");
                    break;
                case "change":
                    // 变更操作直接打开保函申请单，带过来函证单据标识。
                    openApplyForm();
                    break;
            }
        }
    }

	/**
	 * Opens the apply bill in edit status in a new main tab, passing the selected letter's id and
	 * a change flag as custom parameters for the apply form to read.
	 */
	private void openApplyForm() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("gm_letterofguaapply");

        // 函证单据标识
        showParameter.setCustomParam("letterOfGuaId", getSelectedId());
        showParameter.setCustomParam("change", Boolean.TRUE);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setBillStatus(BillOperationStatus.EDIT);
        getView().showForm(showParameter);
    }

    private void openDateForm(String title, String dateName, String callBackName) {
        // The callback name becomes the action id in closedCallBack, so it must match one of the
        // cases there.
        CloseCallBack callBack = new CloseCallBack(this, callBackName);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setFormId("gm_date_f7");
        showParameter.setCaption(title);
        showParameter.setCloseCallBack(callBack);
        // The selected record's start date is passed as startdate along with the date label.
        DynamicObject record = getSelectedRecord();
        showParameter.setCustomParam("dateName", dateName);
        showParameter.setCustomParam("startdate", record.getDate("startdate"));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Action ids other than the two date callbacks only get the base handling. Closing the
        // picker with empty return data invokes nothing.
        switch (event.getActionId()) {
            case "setclaimdate":
                DynamicObject data = (DynamicObject)event.getReturnData();
                if (EmptyUtil.isNoEmpty(data)) {
                    Date date = (Date) data.get("date");
                    OperateOption op = OperateOption.create();
                    // The chosen date is passed as text in year-month-day form under the variable
                    // date for the claim operation.
                    op.setVariableValue("date", DateUtils.formatString(date, "yyyy-MM-dd"));
                    getView().invokeOperation("claim", op);
                    // Refreshes the list after invoking the operation so the new business state
                    // shows.
                    getView().updateView("billlistap");
                }
                break;
            case "setcanceldate":
                DynamicObject returnData = (DynamicObject)event.getReturnData();
                if (EmptyUtil.isNoEmpty(returnData)) {
                    Date date = (Date) returnData.get("date");
                    OperateOption op = OperateOption.create();
                    // Same flow as the claim branch, but runs the cancel operation with the chosen
                    // date.
                    op.setVariableValue("date", DateUtils.formatString(date, "yyyy-MM-dd"));
                    getView().invokeOperation("cancel", op);
                    getView().updateView("billlistap");
                }
                break;
        }
    }

    /**
     * Queries only startdate for the single selected id.
     */
    private DynamicObject getSelectedRecord() {
        Long id = getSelectedId();
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("gm_letterofguarantee", "startdate", filter.toArray());
    }

    private void toFeeForm() {
        // Checks every selected record before building any fee entry; a single failed check shows
        // a tip and stops without opening the form.
        List<Long> ids = getSelectedIdList();
        QFilter gQFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection lgs = QueryServiceHelper.query("gm_letterofguarantee", "id, billno, applyorg," +
                "billstatus, bizstatus", gQFilter.toArray());

        // 单据状态需要为已审核，不能选择被注销的函证单据
        if (lgs.stream().anyMatch(o -> !BillStatusEnum.AUDIT.getValue().equals(o.getString("billstatus"))
                || BizStatusEnum.CANCELLED.getValue().equals(o.getString("bizstatus")))) {
            getView().showTipNotification(ResManager.loadKDString("请选择单据状态都为审核且非注销的保函记录。",
                    "LetterOfGuaranteeList_2", "tmc-gm-formplugin", new Object[0]));
            return;
        }

        // Counts distinct applicant organizations: two rows both with organization 100 pass, while
        // rows with 100 and 200 are rejected.
        if (lgs.stream().map(o -> o.getLong("applyorg")).distinct().count() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择保函申请人相同的记录。", "LetterOfGuaranteeList_3", "tmc-gm-formplugin", new Object[0]));
            return;
        }

        // One entry is built per selected record, carrying the product type, source bill number
        // and source id; the list is passed as initentry with biztype gm.
        Map<String, Object> feeEntryMap = new HashMap(16);
        List<Map<String, Object>> entrys = new ArrayList(lgs.size());
        for(DynamicObject lg : lgs) {
            Map<String, Object> entry = new HashMap(16);
            entry.put("producttype", ProductTypeEnum.GM_LETTEROFGUARANTEE.getId());
            entry.put("srcbillno", lg.getString("billno"));
            entry.put("srcbillid", lg.getLong("id"));
            entrys.add(entry);
        }

        feeEntryMap.put("initentry", entrys);
        feeEntryMap.put("biztype", "gm");
        BillShowParameter fp = new BillShowParameter();
        fp.setFormId("gm_feebill");
        fp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fp.setBillStatus(BillOperationStatus.ADDNEW);
        fp.setCustomParams(feeEntryMap);
        // Because every record shares one applicant organization at this point, the first record's
        // organization is passed, as a string, as the preselected organization.
        fp.setCustomParam("SELECT_ORG_ID", String.valueOf(lgs.get(0).getLong("applyorg")));
        this.getView().showForm(fp);
    }
}
