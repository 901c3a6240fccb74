/*
 * Customises the guarantee contract list. The org filter is widened to include bills where the
 * user's orgs act as guarantor or guaranteed party. Close, unclose and change operations get extra
 * handling. Closing takes two passes: beforeDoOperation checks the audited guarantee-use debts
 * and, if any balance remains, cancels the close and asks the user to confirm. If the user
 * confirms, confirmCallBack sets the "passClose" page-cache flag and re-invokes the close, which
 * the next beforeDoOperation lets through and then clears. Clicking a bill number checks the
 * user's permitted orgs, which are cached in the page cache under "org", and may open the bill
 * read-only in a new tab.
 */
package kd.tmc.gm.formplugin.contract;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * <p>担保合同列表插件</p>
 *
 */
public class GuaranteeContractList extends AbstractTmcBillBaseList {

    // 查询需要的字段
    private static final String[] gcProps = {"gsrcbilltype", "gsrcbillid", "gdebtcurrency", "gdebtbalance", "gexchrate", "gdebtenddate"};

    /**
     * The result is the original main-org condition OR'd with two entry conditions that reuse the
     * same org set: a guarantee-org row of the TMCORG guarantee type, or a guaranteed-org row of
     * the TMCORG re-guarantee type. A bill is listed if any one of the three matches.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // With no main-org filter there is no org set to reuse, so the list keeps its default
        // filtering.
        if (mainOrgQFilter == null) {
            return;
        }
        //相互担保
        QFilter guaranteeOrgFilter = new QFilter("entry_guaranteeorg.a_guaranteetype", "=", GuaranteeTypeEnum.TMCORG.getValue())
                .and(new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", mainOrgQFilter.getValue()));
        QFilter reGuaranteeOrgFilter = new QFilter("entry_guaranteedorg.b_reguaranteetype", "=", GuaranteeTypeEnum.TMCORG.getValue())
                .and(new QFilter("entry_guaranteedorg.b_guaranteedorg", "in", mainOrgQFilter.getValue()));
        QFilter orgFilter = mainOrgQFilter.or(guaranteeOrgFilter).or(reGuaranteeOrgFilter);
        e.setMainOrgQFilter(orgFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opr = args.getOperationResult();
        // Only successful operations are handled; a failed or absent result leaves the view as it
        // is.
        if (opr != null && opr.isSuccess()) {
            switch (operateKey) {
                case "billclose":
                case "billunclose":
                    // After closing or reopening, the grid is reloaded so the changed status shows
                    // without a manual refresh.
                    BillList billList = this.getControl("billlistap");
                    billList.refreshData();
                    break;
                case "change":
                    openApplyForm();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            // Clears the default value of the org-name common filter, so the list opens with no
            // org preselected.
            if ("org.name".equals(commonFilter.getFieldName())) {
                commonFilter.setDefaultValue(null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("change".equals(operateKey)) {
            Long selected = getSelectedId();
            // "change" acts on one selected bill; with none, the operation is cancelled before it
            // runs.
            if (selected == null) {
                args.setCancel(true);
            }
        } else if ("billclose".equals(operateKey)) {
            Long selected = getSelectedId();
            if (selected == null) {
                args.setCancel(true);
                return;
            }
            // A false result means some debt balance is still open. A first attempt shows a Yes/No
            // prompt with callback id "closeConfig" and cancels. An attempt re-invoked after Yes
            // carries the "passClose" flag and proceeds.
            if (!this.checkCanClose(selected)) {
                if (!this.getPageCache().getAll().containsKey("passClose")) {
                    this.getView().showConfirm(ResManager.loadKDString("关联的融资业务未结清，确认是否手工关闭担保单？", "GuaranteeContractList_1", "tmc-gm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("closeConfig", this));
                    args.setCancel(true);
                }
            }
            // The flag is removed on every close attempt that reaches this point, so one
            // confirmation covers only the single re-invoked close and is not reused by a later
            // click.
            this.getPageCache().remove("passClose");
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentRow = billList.getCurrentSelectedRowInfo();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Reduces the selection to the clicked row, so later actions affect only that bill.
            selectedRows.clear();
            selectedRows.add(currentRow);
            QFilter qFilter = new QFilter("id", "=", billList.getFocusRowPkId());
            // Reads the clicked contract's own org together with its guarantee-org and
            // guaranteed-org entry values; each returned row is checked below.
            DynamicObjectCollection guaConBillCol = QueryServiceHelper.query("gm_guaranteecontract", "org,entry_guaranteeorg.a_guaranteeorg,entry_guaranteedorg.b_guaranteedorg", qFilter.toArray());
            List<Long> permissionOrgIds = getPermissionOrgIds();
            for (DynamicObject guaConBill : guaConBillCol) {
                // Default hyperlink handling is kept in three cases: permissions are unrestricted
                // (null list), the user holds the bill's own org, or neither entry org is
                // permitted. In every other case the user reaches the bill only as guarantor or
                // guaranteed party, so the default is cancelled and the bill opens read-only.
                // Example: permitted [10], bill org 20, guarantee org 10 leads to showBill.
                if (permissionOrgIds == null || permissionOrgIds.contains(guaConBill.getLong("org")) || !permissionOrgIds.contains(guaConBill.getLong("entry_guaranteeorg.a_guaranteeorg")) && !permissionOrgIds.contains(guaConBill.getLong("entry_guaranteedorg.b_guaranteedorg"))) {
                } else {
                    args.setCancel(true);
                    this.showBill(billList.getFocusRowPkId());
                    return;
                }
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the close confirmation is handled; on No nothing more happens and the close stays
        // cancelled.
        if (StringUtils.equals("closeConfig", evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("passClose", "true");
                this.getView().invokeOperation("billclose");
            }
        }
    }

    /**
     * 校验担保是否可结清
     *
     * @param billId 担保合同单据pkId
     * @return boolean
     */
    private boolean checkCanClose(Long billId) {

        // Only audited guarantee-use records of this contract count. If there are none, nothing is
        // outstanding and the bill may close.
        QFilter gQF = new QFilter("gcontract.id", "=", billId);
        gQF.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection gcUseBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", gcProps), gQF.toArray());
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return true;
        }

        // Expired use records are dropped before any balance is checked.
        DynamicObject[] gcUseBillArr = GuaranteeUseHelper.removeExpireData(gcUseBills.toArray(new DynamicObject[gcUseBills.size()]));
        DynamicObject gContractCcy = this.getContractBill(billId);
        Long gContractCcyId = (Long) gContractCcy.getDynamicObject("currency").getPkValue();

        for (DynamicObject gcBIll : gcUseBillArr) {
            // Records that come from credit limits are skipped, so only debt balances can block
            // closing.
            if (!"cfm_creditlimit".equals(gcBIll.get("gsrcbilltype"))) {
                BigDecimal debtBalance = gcBIll.getBigDecimal("gdebtbalance");
                Long debtBillCcy = gcBIll.getLong("gdebtcurrency");
                // A nonzero balance in another currency is multiplied by the record's exchange
                // rate. For example, 100 at rate 7.1 gives 710, which is still nonzero, so the
                // close is blocked.
                if (!gContractCcyId.equals(debtBillCcy) && debtBalance.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal gExchRate = gcBIll.getBigDecimal("gexchrate");
                    debtBalance = debtBalance.multiply(gExchRate);
                }
                // 校验担保使用里担保债务余额是否全为0
                if (BigDecimal.ZERO.compareTo(debtBalance) != 0) {
                    // Returns at the first nonzero balance, so a single open debt is enough to
                    // block closing.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 加载担保合同单据
     *
     * @param billId 合同单据pkId
     * @return 担保合同单据
     */
    private DynamicObject getContractBill(Long billId) {
        // Loads only the currency field, which checkCanClose uses as the contract's base currency.
        return TmcDataServiceHelper.loadSingle(billId, "gm_guaranteecontract", "currency");
    }

    /**
     * 打开担保申请单
     */
    private void openApplyForm() {
        // Opens the guarantee application form in edit mode in a new main tab, passing the
        // selected contract id as "guaContractId" and "change" set to true as custom parameters.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("gm_guaranteeapply");
        showParameter.setCustomParam("guaContractId", getSelectedId());
        showParameter.setCustomParam("change", Boolean.TRUE);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setBillStatus(BillOperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the user's permitted org ids for the guarantee contract entity and caches them in
     * the page cache as a dash-joined string, so later clicks skip the lookup. For example, [101,
     * 102] is stored as "101-102" and parsed back to the same list.
     */
    private List<Long> getPermissionOrgIds() {
        Map<String, String> pageCache = this.getPageCache().getAll();
        String orgIds = pageCache.get("org");
        if (EmptyUtil.isNoEmpty(orgIds)) {
            return Arrays.stream(orgIds.split("-")).map(Long::parseLong).collect(Collectors.toList());
        } else {
            RequestContext req = RequestContext.get();
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgIds = TmcOrgDataHelper.getCacheUserPermission(req.getCurrUserId(), appId, "gm_guaranteecontract", "47150e89000000ac");
            // A null result is returned without caching, so the lookup runs again on the next
            // click, and the caller treats null as unrestricted.
            if (authOrgIds == null) {
                return null;
            } else {
                this.getPageCache().put("org", authOrgIds.stream().map(String::valueOf).collect(Collectors.joining("-")));
                return authOrgIds;
            }
        }
    }

    /**
     * Opens the contract in view status in a new main tab, with the has-right flag set to false on
     * the show parameter.
     */
    private void showBill(Object id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(id);
        parameter.setFormId("gm_guaranteecontract");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setHasRight(false);
        this.getView().showForm(parameter);
    }

}
