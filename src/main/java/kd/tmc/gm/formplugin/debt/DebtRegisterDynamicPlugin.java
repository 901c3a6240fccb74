/*
 * Runs a dynamic form that registers guarantee debt: each row of the debtregisterdetails entry
 * becomes one gm_debt_register record. A row is either an occupation, when the form opens with
 * operateType NEW, or a release of an earlier occupation, when it opens with operateType RELEASE
 * and a debtRegisterId. Field events keep each row's guarantee type, creditor, exchange rate and
 * occupied amount in step with its contract, currency, amount and rate, and F7 lookups offer only
 * organizations the user is authorized for. Save and submit copy the rows into records matched by
 * each row's random uniquecode, then delete stored records of the same groupid whose bindid has
 * left the entry. Audit, unaudit and unsubmit act on the records found through those uniquecodes,
 * and toolbar buttons are shown or hidden after each step to follow the record status.
 */
package kd.tmc.gm.formplugin.debt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.DebtChangeTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.helper.BaseDebtRegisterHelper;

/**
 * Acts as a form plugin and as the F7 listener for the org and gmbillno fields. It keeps no state
 * of its own between events: groupid, bindid, uniquecode and rootid live in the data model and
 * link the entry rows to the stored records.
 */
public class DebtRegisterDynamicPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(DebtRegisterDynamicPlugin.class);

    /**
     * Operation keys passed to the operation service; the same strings serve as toolbar item keys
     * when buttons are shown or hidden.
     */
    public static final String SAVE = "save";

    public static final String DELETE = "delete";

    public static final String SUBMIT = "submit";

    public static final String UN_SUBMIT = "unsubmit";

    public static final String AUDIT = "audit";

    public static final String UN_AUDIT = "unaudit";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener so that beforeF7Select can narrow the org list
        // and the contract list.
        BasedataEdit gmOrg = this.getView().getControl("org");
        gmOrg.addBeforeF7SelectListener(this);
        BasedataEdit gmBillNo = this.getView().getControl("gmbillno");
        gmBillNo.addBeforeF7SelectListener(this);
        // Without this registration, neither beforeItemClick nor itemClick would receive the
        // toolbarap clicks that drive validation and saving.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 根据新增进入
        if (Objects.equals("NEW", formShowParameter.getCustomParam("operateType"))) {
            this.initDebtRegister();
            // 根据释放进入
        } else if (Objects.equals("RELEASE", formShowParameter.getCustomParam("operateType"))) {
            this.releaseDebtRegister();
        }
        // A new form has nothing saved yet, so unsubmit, audit and unaudit start hidden whichever
        // way the form was opened.
        this.getView().setVisible(false, UN_SUBMIT, AUDIT, UN_AUDIT);
    }

    /**
     * 隐藏字段
     */
    private void hideFields(String[] fields) {
        // The field keys are passed to TmcViewInputHelper with false, which registers them as
        // hidden.
        TmcViewInputHelper.registerVisibleStatus(this.getView(), fields, false);
    }

    /**
     * 释放初始化
     */
    private void releaseDebtRegister() {
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller must pass debtRegisterId as a Long, because the cast here fails on any other
        // type. The id names the occupation record that this release points back to.
        Long debtRegisterId = (Long) formShowParameter.getCustomParam("debtRegisterId");
        DynamicObject dynamicObject = BaseDebtRegisterHelper.loadSingleDebtRegisterById(debtRegisterId);

        // The release row is filled into whichever entry row is current when the form is created.
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("debtregisterdetails");
        // 设置分录行的值
        this.setEntryRow(dynamicObject, entryCurrentRowIndex);
        // 设置样式
        this.setStyle(entryCurrentRowIndex);
    }

    /**
     * 设置分录的一行
     */
    private void setEntryRow(DynamicObject dynamicObject, int rowIndex) {
        // Copies the stored occupation into one entry row and turns it into a release row. rootid
        // takes the occupation's primary key, so calLeftReleaseAmount can later sum every release
        // of that occupation, while bindid is copied unchanged from the occupation.
        IDataModel model = this.getView().getModel();
        // 定位到当前分录行
        model.setEntryCurrentRowIndex("debtregisterdetails", rowIndex);
        model.setValue("bindid", dynamicObject.get("bindid"));
        model.setValue("rootid", dynamicObject.getPkValue());
        // org is set without a property-change event because propertyChanged clears the whole
        // entry whenever org changes, which would wipe the row being filled.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "org", dynamicObject.get("org"));
        model.setValue("registerpeople", dynamicObject.get("registerpeople"));
        model.setValue("gmbillno", dynamicObject.getDynamicObject("gmbillno"), rowIndex);
        model.setValue("changetype", DebtChangeTypeEnum.DEBT_RELEASE.getValue(), rowIndex);
        model.setValue("reguaranteetype", dynamicObject.get("reguaranteetype"), rowIndex);
        model.setValue("guaranteedorg", dynamicObject.get("guaranteedorg"), rowIndex);
        model.setValue("guaranteedorgtext", dynamicObject.get("guaranteedorgtext"), rowIndex);
        model.setValue("creditortext", dynamicObject.get("creditortext"), rowIndex);
        model.setValue("begindate", dynamicObject.get("begindate"), rowIndex);
        model.setValue("enddate", dynamicObject.get("enddate"), rowIndex);
        model.setValue("businesscode", dynamicObject.get("businesscode"), rowIndex);
        model.setValue("currency", dynamicObject.getDynamicObject("currency"), rowIndex);
        model.setValue("convertrate", dynamicObject.get("convertrate"), rowIndex);
        model.setValue("amount", dynamicObject.get("amount"), rowIndex);
        model.setValue("guaranteerate", dynamicObject.get("guaranteerate"), rowIndex);
        // The amount still free to release is computed live from the database and not copied from
        // the record.
        model.setValue("leftreleaseamount", this.calLeftReleaseAmount(dynamicObject.getPkValue()), rowIndex);
        model.setValue("remark", dynamicObject.get("remark"), rowIndex);
        model.setValue("isfinance", dynamicObject.get("isfinance"), rowIndex);
        // A fresh uniquecode makes the release its own record when it is saved, separate from the
        // occupation it was copied from.
        model.setValue("uniquecode", UUID.randomUUID().toString(), rowIndex);
    }

    /**
     * Returns the occupied amount minus the sum of every saved release whose rootid is this id.
     * For example, occupyamount 1000 with saved releases of 300 and 200 gives 500; with no
     * releases the full 1000 is returned.
     */
    private BigDecimal calLeftReleaseAmount(Object id) {
        DynamicObject occupyDebtBill =
            TmcDataServiceHelper.loadSingle(id, "gm_debt_register", "occupyamount");
        BigDecimal occupyAmount = occupyDebtBill.getBigDecimal("occupyamount");
        QFilter debtFilter =
            new QFilter("changetype", "=", DebtChangeTypeEnum.DEBT_RELEASE.getValue())
                .and(new QFilter("rootid", "=", id.toString()));
        DynamicObjectCollection releaseDebtBills = QueryServiceHelper.query("gm_debt_register", "releaseamount", new QFilter[] {debtFilter});
        if (EmptyUtil.isEmpty(releaseDebtBills)) {
            return occupyAmount;
        }
        BigDecimal releaseAmountTotal = BigDecimal.ZERO;
        for (DynamicObject debtBill : releaseDebtBills) {
            releaseAmountTotal = releaseAmountTotal.add(debtBill.getBigDecimal("releaseamount"));
        }
        return occupyAmount.subtract(releaseAmountTotal);
    }

    /**
     * 释放时-设置样式
     */
    private void setStyle(int rowIndex) {
        // 字段样式：字段灰色
        this.lockField(Arrays.asList("org", "registerpeople", "gmbillno", "changetype", "reguaranteetype",
            "guaranteedorgtext", "creditortext", "businesscode", "begindate", "enddate", "businesscode", "currency",
            "convertrate", "amount", "guaranteerate", "leftreleaseamount", "remark", "isfinance"), rowIndex);
        // 隐藏占用金额
        this.hideFields(new String[] {"occupyamount"});
        // 隐藏分录编辑界面工具栏
        this.getView().setVisible(false, new String[] {"advcontoolbarap"});
    }

    /**
     * 单元格锁定
     */
    private void lockField(List<String> lockFields, int rowIndex) {
        // Keys that have no control on the view are skipped, not failed on.
        IFormView view = this.getView();
        for (String lockField : lockFields) {
            FieldEdit lockFieldEdit = view.getControl(lockField);
            if (Objects.nonNull(lockFieldEdit)) {
                // 第二个参数false锁定
                lockFieldEdit.setEnable("", false, rowIndex);
            }
        }
    }

    /**
     * 占用初始化
     */
    private void initDebtRegister() {
        // 默认当前组织
        DynamicObject currentOrg = TmcOrgDataHelper.getCurrentOrg();
        // Header defaults: the current organization, the logged-in user's name, and one random
        // groupid shared by every record saved from this form.
        this.getModel().setValue("org", currentOrg);
        this.getModel().setValue("registerpeople", RequestContext.get().getUserName());
        this.getModel().setValue("groupid", UUID.randomUUID().toString());
        DynamicObjectCollection entryEntity =
            this.getModel().getEntryEntity("debtregisterdetails");
        // One long id is fetched from the t_gm_debtregister sequence for each existing row, so the
        // rows start with distinct bindids. execDelete later uses these bindids to tell which
        // stored records still belong to the entry.
        long[] bindIds = DB.genLongIds("t_gm_debtregister", entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // 设置改变类型-默认占用
            dynamicObject.set("changetype", DebtChangeTypeEnum.DEBT_OCCUPY.getValue());
            // 设置绑定id
            dynamicObject.set("bindid", bindIds[i]);
            // 设置uniquecode
            dynamicObject.set("uniquecode", UUID.randomUUID().toString());
        }
        // Release fields have no meaning when registering an occupation, so they are hidden.
        this.hideFields(new String[] {"releaseamount", "leftreleaseamount"});
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // A row added while the form is in RELEASE mode gets none of these defaults.
        Object customParam = formShowParameter.getCustomParam("operateType");
        // 占用业务类型时，增行设置改变类型锁定并设置uniquecode
        if (Objects.equals(customParam, "NEW")) {
            int rowIndex = e.getInsertRow();
            FieldEdit changeTypeField = view.getControl("changetype");
            model.setValue("changetype", DebtChangeTypeEnum.DEBT_OCCUPY.getValue(), rowIndex);
            // Each added row draws its own bindid from the same sequence used in initDebtRegister,
            // and its change type is locked so the row can only be an occupation.
            model.setValue("bindid", DB.genLongId("t_gm_debtregister"), rowIndex);
            changeTypeField.setEnable("", false, e.getInsertRow());
            model.setValue("uniquecode", UUID.randomUUID().toString(), rowIndex);
        }
    }

    /**
     * f7界面查询事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The source control's key decides which lookup is being opened. F7 events from any other
        // field fall through to default and are left unchanged.
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "org":
                orgF7Evt(evt);
                break;
            case "gmbillno":
                this.gmContractF7Evt(evt);
                break;
            default:
                break;
        }
    }

    private void gmContractF7Evt(BeforeF7SelectEvent evt) {
        // 登记组织
        Object org = this.getModel().getValue("org");
        // The contract list is filtered by the registering organization, so the lookup is
        // cancelled with a tip until org is filled.
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager
                .loadKDString("“登记组织”不能为空", "DebtRegisterDynamicPlugin_0", "tmc-gm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListFilterParameter listFilterParameter =
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Only contracts whose guarantor entry includes the selected organization are offered.
        qFilters.add(new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", ((DynamicObject)org).getPkValue()));
        String appId = this.getView().getFormShowParameter().getAppId();
        // Also keeps only contracts owned by an organization the user is authorized for in this
        // app. The authorized ids come from the same call that orgF7Evt uses.
        List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
            "gm_debt_register", "47150e89000000ac");
        qFilters.add(new QFilter("org.id", "in", orgIdList));
        // 设置关闭后的回调业务标识
        evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "gmbillno"));
    }

    public void orgF7Evt(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Builds the organization list from the ids the current user is authorized for on
        // gm_debt_register in the current app, under the permission item passed as the last
        // argument.
        List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
            "gm_debt_register", "47150e89000000ac");
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIdList));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        // Only the gmbillno lookup is handled. Only the first selected row is used, even when
        // several rows are selected.
        if ("gmbillno".equals(key)) {
            // 根据选中的担保合同带出当前行信息
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
            if (EmptyUtil.isNoEmpty(selectedRows) && selectedRows.size() > 0) {

                ListSelectedRow listSelectedRow = selectedRows.get(0);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                // 担保合同
                DynamicObject contract =
                    QueryServiceHelper.queryOne("gm_guaranteecontract",
                        "billno,entry_guaranteedorg,entry_guaranteedorg.b_reguaranteetype,"
                            + "entry_guaranteedorg.b_guaranteedorg,entry_guaranteedorg.b_guaranteedorgtext,"
                            + "creditortext,currency",
                        new QFilter("id", "=", primaryKeyValue).toArray());
                // 担保合同编号
                this.setCardEntryValue("gmbillno", primaryKeyValue);
                // 合同的担保类型
                String reGuaranteeType = contract
                    .getString(String.join(".", "entry_guaranteedorg", "b_reguaranteetype"));
                // 担保类型
                this.setCardEntryValue("reguaranteetype",
                    GuaranteeTypeEnum.ORG.getValue().equals(reGuaranteeType) ? GuaranteeTypeEnum.TMCORG.getValue()
                        : reGuaranteeType);
                // 被担保企业-清空
                this.setCardEntryValue("guaranteedorg", 0L);
                // 被担保企业
                this.setCardEntryValue("guaranteedorgtext", "");
                // 债权人
                this.setCardEntryValue("creditortext", contract.getString("creditortext"));

            }
        }
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so the row index and new value describe
        // the first changed row.
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "org":
                // Changing the registering organization removes every entry row, because the
                // contracts on those rows were filtered by the old organization.
                this.getModel().deleteEntryData("debtregisterdetails");
                break;
            case "gmbillno":
                // 清空担保类型
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reguaranteetype", "", rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorg", 0L, rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorgtext", "", rowIdx);
                if (EmptyUtil.isNoEmpty(newValue)) {
                    // 担保合同编号改变后,改变分录中的担保类型，债权人信息
                    DynamicObject gmContract = (DynamicObject)newValue;
                    // The guarantee type comes from the first row of the contract's
                    // entry_guaranteedorg collection, with ORG mapped to TMCORG as in
                    // closedCallBack.
                    String reGuaranteeType = gmContract.getDynamicObjectCollection("entry_guaranteedorg").get(0)
                        .getString("b_reguaranteetype");

                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reguaranteetype",
                        GuaranteeTypeEnum.ORG.getValue().equals(reGuaranteeType) ? GuaranteeTypeEnum.TMCORG.getValue()
                            : reGuaranteeType,
                        rowIdx);
                    // 债权人
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditortext",
                        gmContract.getString("creditortext"), rowIdx);
                    int rowCount = this.getModel().getEntryRowCount("debtregisterdetails");
                    // 遍历合同编号为空的行
                    for (int i = rowIdx; i < rowCount; i++) {
                        if (EmptyUtil.isEmpty(this.getModel().getValue("gmbillno", i))) {
                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditortext",
                                gmContract.getString("creditortext"), i);
                        }
                    }
                }
            // The gmbillno case has no break, so after a contract change control continues here
            // and the rate is worked out again for that row.
            case "currency":
                DynamicObject contract = (DynamicObject)this.getModel().getValue("gmbillno", rowIdx);
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency", rowIdx);
                // Exchange rates are looked up for the current organization at today's date, and
                // not for the org field on the form.
                Long currentOrgId = TmcOrgDataHelper.getCurrentOrg().getLong("id");
                // 根据主担保合同带出币种和币种汇率
                if (EmptyUtil.isNoEmpty(contract) && EmptyUtil.isNoEmpty(currency)) {
                    // 币种和主合同币种一致
                    if (Long.valueOf(currency.getLong("id"))
                        .equals(contract.getDynamicObject("currency").getLong("id"))) {
                        this.setCardEntryValue("convertrate", BigDecimal.ONE);
                        this.setCardEnable(false, "convertrate");
                    } else {
                        Long currencyId = currency.getLong("id");
                        Long baseCurrencyId = contract.getDynamicObject("currency").getLong("id");
                        BigDecimal exchangeRate = TmcBusinessBaseHelper.getExchangeRate(currencyId, baseCurrencyId,
                            currentOrgId, DateUtils.getCurrentDate());
                        this.setCardEntryValue("convertrate", exchangeRate);
                        this.setCardEnable(true, "convertrate");
                    }
                    int rowCount = this.getModel().getEntryRowCount("debtregisterdetails");
                    // 遍历合同编号和币种都不为空的行
                    for (int i = rowIdx; i < rowCount; i++) {
                        DynamicObject curContract = (DynamicObject)this.getModel().getValue("gmbillno", i);
                        DynamicObject curCurrency = (DynamicObject)this.getModel().getValue("currency", i);
                        if (EmptyUtil.isNoEmpty(curContract) && EmptyUtil.isNoEmpty(curCurrency)) {
                            // 币种和主合同币种一致
                            if (Long.valueOf(curCurrency.getLong("id"))
                                .equals(curContract.getDynamicObject("currency").getLong("id"))) {
                                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "convertrate", BigDecimal.ONE, i);
                                this.getView().setEnable(false, i, "convertrate");
                            } else {
                                Long currencyId = curCurrency.getLong("id");
                                Long baseCurrencyId = curContract.getDynamicObject("currency").getLong("id");
                                BigDecimal exchangeRate = TmcBusinessBaseHelper.getExchangeRate(currencyId,
                                    baseCurrencyId, currentOrgId, DateUtils.getCurrentDate());
                                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "convertrate", exchangeRate, i);
                                this.getView().setEnable(true, i, "convertrate");
                            }
                        }
                    }
                }
                break;
            case "amount":
            case "guaranteerate":
                // 保证金额 保证比率 进行占用金额计算
                BigDecimal amount = (BigDecimal)this.getCardEntryValue("amount");
                BigDecimal guaranteeRate = (BigDecimal)this.getCardEntryValue("guaranteerate");
                // 业务金额 * 保证比率
                if (EmptyUtil.isNoEmpty(amount) && EmptyUtil.isNoEmpty(guaranteeRate)) {
                    // occupyamount is amount × (guaranteerate ÷ Constants.ONE_HUNDRED). For
                    // example, amount 200000 and a rate of 50 entered as a percent give 100000. If
                    // either value is empty, nothing is written.
                    this.setCardEntryValue("occupyamount",
                        amount.multiply(guaranteeRate.divide(Constants.ONE_HUNDRED)));
                }
                break;
            // 清空被担保企业
            case "reguaranteetype":
                // A new guarantee type can make the chosen guaranteed company invalid, so both the
                // reference and its text are cleared.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorg", 0L, rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteedorgtext", "", rowIdx);
                break;
            default:
                break;
        }
    }

    /**
     * 获取分录字段值
     */
    private Object getCardEntryValue(String propName) {
        // Every card helper below works on the entry row that is current in the model, not on a
        // row passed in by the caller.
        Integer rowIndex = getModel().getEntryCurrentRowIndex("debtregisterdetails");
        return this.getModel().getValue(propName, rowIndex, 0);
    }

    /**
     * 动态设置值
     */
    private void setCardEntryValue(String propName, Object value) {
        Integer rowIndex = getModel().getEntryCurrentRowIndex("debtregisterdetails");
        // Writes through setValWithoutPropChgEvt so that helper-driven updates do not fire
        // propertyChanged again.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, value, rowIndex, 0);

    }

    /**
     * 动态设置可编辑性
     */
    private void setCardEnable(Boolean value, String... propName) {
        // Locks or unlocks the given fields on the current entry row only.
        Integer parentRowIndex = getModel().getEntryCurrentRowIndex("debtregisterdetails");
        this.getView().setEnable(value, parentRowIndex, propName);
    }

    /**
     * 点击前事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // These checks run only for save and submit. Cancelling the event stops itemClick from
        // running for that click.
        if (Objects.equals(itemKey, SAVE) || Objects.equals(itemKey, SUBMIT)) {

            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("debtregisterdetails");
            // 判断保存、提交的分录是否为空
            if (dynamicObjectCollection.isEmpty()) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请先录入分录数据。", "DebtRegisterDynamicPlugin_1", "tmc-gm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 释放保存，校验释放金额不能等于空
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            if (Objects.equals("RELEASE", formShowParameter.getCustomParam("operateType"))
                    && EmptyUtil.isEmpty((dynamicObjectCollection.get(0)).getBigDecimal("releaseamount"))) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请填写“释放担保金额”。", "DebtRegisterDynamicPlugin_2", "tmc-gm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 点击保存，判断分录有没变化，没变化不需要保存
            if (!this.isDataChanged(itemKey) || this.updateValidate(itemKey)) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        if (Objects.equals(itemKey, SUBMIT)) {
            DynamicObjectCollection dynamicObjectCollection =
                model.getEntryEntity("debtregisterdetails");
            // Each entry row is turned into a record at the same index in the array, which
            // fillDynamicObjectArr then fills.
            DynamicObject[] dynamicObjectArr = new DynamicObject[dynamicObjectCollection.size()];
            this.fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);
            this.execOperate(SUBMIT, dynamicObjectArr);
            // 删除已从分录中移除的行
            this.execDelete(dynamicObjectCollection);
            // After submit the form becomes read-only: save, submit, unaudit, the entry toolbar
            // and the dataflex panel are disabled, and only unsubmit and audit stay visible.
            this.getView().setVisible(false, SUBMIT, SAVE, UN_AUDIT, "advcontoolbarap");
            this.getView().setVisible(true, UN_SUBMIT, AUDIT);
            this.getView().setEnable(false, "dataflex");
            // Recomputes the remaining release amount so that it includes the release just stored.
            this.refreshLeftReleaseAmount();
        } else if (Objects.equals(itemKey, SAVE)) {
            DynamicObjectCollection dynamicObjectCollection =
                model.getEntryEntity("debtregisterdetails");
            DynamicObject[] dynamicObjectArr = new DynamicObject[dynamicObjectCollection.size()];
            this.fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);
            // 保存
            this.execOperate(SAVE, dynamicObjectArr);
            this.execDelete(dynamicObjectCollection);
            this.refreshLeftReleaseAmount();
        } else if (Objects.equals(itemKey, AUDIT)) {
            // Audit, unaudit and unsubmit take no array; the overload below finds the stored
            // records through each row's uniquecode.
            this.execOperate(AUDIT);
            this.getView().setVisible(true, UN_AUDIT);
            this.getView().setVisible(false, AUDIT, UN_SUBMIT);
        } else if (Objects.equals(itemKey, UN_AUDIT)) {
            this.execOperate(UN_AUDIT);
            // Unaudit and unsubmit make the form editable again, bringing back save, submit, the
            // entry toolbar and the dataflex panel.
            this.getView().setVisible(true, SAVE, SUBMIT, "advcontoolbarap");
            this.getView().setVisible(false, UN_AUDIT);
            this.getView().setEnable(true, "dataflex");
        } else if (Objects.equals(itemKey, UN_SUBMIT)) {
            this.execOperate(UN_SUBMIT);
            this.getView().setVisible(true, SAVE, SUBMIT, "advcontoolbarap");
            this.getView().setVisible(false, UN_SUBMIT, AUDIT);
            this.getView().setEnable(true, "dataflex");
        }
    }

    /**
     * Returns true, after showing an error, when the release amount cannot be saved. The stored
     * record is found from the first row's uniquecode. On first save the entered amount is
     * compared directly with leftreleaseamount. Once a record is stored, leftreleaseamount already
     * subtracts the stored release, so that stored amount is taken off first. For example, with
     * 300 stored, 500 left and 700 entered, 700 − 300 = 400 passes.
     */
    private boolean updateValidate(String itemKey) {
        // 根据首行uniquecode查找已保存的数据
        String uniqueCode = (String)this.getModel().getValue("uniquecode", 0);
        // 获取数据库对应的数据
        DynamicObject debtRegisterDb = BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode(uniqueCode);
        BigDecimal releaseAmount = (BigDecimal)this.getCardEntryValue("releaseamount");
        BigDecimal leftReleaseAmount = (BigDecimal)this.getCardEntryValue("leftreleaseamount");
        // 本次释放金额 > 剩余可释放金额 进行提示，无法保存
        // 数据库找不到对应数据,初次保存
        if (EmptyUtil.isNoEmpty(releaseAmount)
                && ((EmptyUtil.isEmpty(debtRegisterDb) && releaseAmount.compareTo(leftReleaseAmount) > 0)
                // 保存、提交已有数据时，扣除已保存的释放金额后再校验
                || ((Objects.equals(itemKey, SAVE) || Objects.equals(itemKey, SUBMIT)) && EmptyUtil.isNoEmpty(debtRegisterDb)
                && releaseAmount.subtract(debtRegisterDb.getBigDecimal("releaseamount")).compareTo(leftReleaseAmount) > 0))) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                "本次释放金额必须小于等于剩余可释放金额。", "DebtRegisterDynamicPlugin_3", "tmc-gm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Returns false, after a tip, only for a save with no unsaved model changes. Submit always
     * returns true, so an unchanged form can still be submitted.
     */
    private boolean isDataChanged(String itemKey) {
        // 点击保存，判断分录有没变化，没变化不需要保存
        if (Objects.equals(itemKey, SAVE) && !(this.getModel().getDataChanged())) {
            this.getView().showTipNotification(ResManager.loadKDString("数据没有发生变化，不需要保存。",
                "DebtRegisterDynamicPlugin_4", "tmc-gm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void refreshLeftReleaseAmount() {
        // 占用则不需要更新
        if (Objects.equals(this.getCardEntryValue("changetype"), DebtChangeTypeEnum.DEBT_OCCUPY.getValue())) {
            return;
        }
        // rootid points to the occupation being released, so the amount is worked out again from
        // every release saved against it.
        this.setCardEntryValue("leftreleaseamount", this.calLeftReleaseAmount(this.getCardEntryValue("rootid")));
    }

    /**
     * 提交保存，填充实体对象集合
     */
    private void fillDynamicObjectArr(DynamicObject[] dynamicObjectArr,
        DynamicObjectCollection dynamicObjectCollection) {
        // The caller must size the array to the entry's row count; slot i receives the record for
        // row i.
        IDataModel model = this.getModel();
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            // 根据引入行的uniquecode判断是否已经保存过
            DynamicObject loadByUniqueCode =
                BaseDebtRegisterHelper.loadDebtRegisterByUniqueCode(dynamicObjectCollection.get(i).getString("uniquecode"));
            // 如果没有就创建新实体,否则利用老id覆盖值
            DynamicObject debtRegister = loadByUniqueCode == null
                ? BusinessDataServiceHelper.newDynamicObject("gm_debt_register") : loadByUniqueCode;
            // creator and createtime are set only when the record is new, so updates keep their
            // original values.
            if (loadByUniqueCode == null) {
                debtRegister.set("creator", RequestContext.get().getCurrUserId());
                debtRegister.set("createtime", new Date());
            }
            debtRegister.set("bindid", dynamicObject.get("bindid"));
            debtRegister.set("rootid", dynamicObject.get("rootid"));
            // Every save or submit resets the status to SAVE; the submit operation that follows
            // moves it on.
            debtRegister.set("billstatus", BillStatusEnum.SAVE.getValue());
            // Header values such as org, groupid, registerdate, registerpeople and description are
            // copied into every row's record.
            debtRegister.set("org", model.getValue("org"));
            debtRegister.set("groupid", model.getValue("groupid"));
            debtRegister.set("uniquecode", dynamicObject.get("uniquecode"));
            // 登记日期
            debtRegister.set("registerdate", model.getValue("registerdate"));
            // 登记经办人
            debtRegister.set("registerpeople", model.getValue("registerpeople"));
            // 申请说明
            debtRegister.set("description", model.getValue("description"));
            // 担保合同编号
            debtRegister.set("gmbillno", dynamicObject.get("gmbillno"));
            // 改变类型
            debtRegister.set("changetype", dynamicObject.get("changetype"));
            // 担保类型
            debtRegister.set("reguaranteetype", dynamicObject.get("reguaranteetype"));
            // 被担保企业
            debtRegister.set("guaranteedorg", dynamicObject.get("guaranteedorg"));
            // 被担保企业
            debtRegister.set("guaranteedorgtext", dynamicObject.get("guaranteedorgtext"));
            // 债权人
            debtRegister.set("creditortext", dynamicObject.get("creditortext"));
            // 担保期限起
            debtRegister.set("begindate", dynamicObject.get("begindate"));
            // 担保期限止
            debtRegister.set("enddate", dynamicObject.get("enddate"));
            // 业务凭证编号
            debtRegister.set("businesscode", dynamicObject.get("businesscode"));
            // 币种
            debtRegister.set("currency", dynamicObject.get("currency"));
            // 汇率
            debtRegister.set("convertrate", dynamicObject.get("convertrate"));
            // 被保证的主债权本金
            debtRegister.set("amount", dynamicObject.get("amount"));
            // 保证比率(%)
            debtRegister.set("guaranteerate", dynamicObject.get("guaranteerate"));
            // Only one amount is copied, chosen by the row's change type: occupyamount for
            // occupation rows and releaseamount for all other rows.
            if (DebtChangeTypeEnum.DEBT_OCCUPY.getValue().equals(dynamicObject.getString("changetype"))) {
                // 占用金额
                debtRegister.set("occupyamount", dynamicObject.get("occupyamount"));
            } else {
                // 释放金额
                debtRegister.set("releaseamount", dynamicObject.get("releaseamount"));
            }
            // 备注
            debtRegister.set("remark", dynamicObject.get("remark"));
            // 是否融资性或带有融资目的的担保
            debtRegister.set("isfinance", dynamicObject.get("isfinance"));

            // 加入数组
            dynamicObjectArr[i] = debtRegister;
        }
    }

    /**
     * 统一保存、提交操作
     *
     * @param operationKey 执行的操作
     */
    private void execOperate(String operationKey, DynamicObject[] dynamicObjectArr) {
        // Records whose primary key is 0 have not been stored yet; they are split from stored
        // records and the operation runs on each group separately with the same options.
        List<DynamicObject> saveDynamicObjectArr =new ArrayList<>();
        List<DynamicObject> updateDynamicObjectArr=new ArrayList<>();
        for (int i = 0; i < dynamicObjectArr.length; i++) {
            // 新保存的行
            if ((Long) dynamicObjectArr[i].getPkValue() == 0) {
                saveDynamicObjectArr.add(dynamicObjectArr[i]);
                // 更新保存的行
            } else {
                updateDynamicObjectArr.add(dynamicObjectArr[i]);
            }
        }
        try {
            TmcOperateServiceHelper.execOperate(operationKey, "gm_debt_register", saveDynamicObjectArr.toArray(new DynamicObject[0]), getOperateOption());
            TmcOperateServiceHelper.execOperate(operationKey, "gm_debt_register", updateDynamicObjectArr.toArray(new DynamicObject[0]), getOperateOption());
        } catch (Exception e) {
            logger.error(operationKey + "异常", e);
            throw e;
        }
    }

    /**
     * Builds the primary key list by looking up each entry row's stored record through its
     * uniquecode, so every row must have been saved before audit, unaudit or unsubmit.
     */
    private void execOperate(String operationKey) {
        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getEntryEntity("debtregisterdetails");
        Object[] bindIds = new Object[dynamicObjectCollection.size()];
        for (int i = 0; i < bindIds.length; i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            // 根据uniquecode获取已保存数据的id
            DynamicObject loadById = BaseDebtRegisterHelper.loadSingleDebtRegisterByUniqueCode(dynamicObject.getString("uniquecode"));
            bindIds[i] = loadById.getPkValue();
        }
        TmcOperateServiceHelper.execOperate(operationKey, "gm_debt_register", bindIds, this.getOperateOption());
    }

    /**
     * 获取操作参数
     *
     */
    private OperateOption getOperateOption() {
        // A new option is built on each call, with the strictvalidation and isDynamicBillOp
        // variables both set to the string "true".
        OperateOption option = OperateOption.create();
        option.setVariableValue("strictvalidation", String.valueOf(true));
        option.setVariableValue("isDynamicBillOp", String.valueOf(true));
        return option;
    }

    /**
     * 删除数据库中同组但已不在当前分录中的登记数据(释放时不处理)
     */
    private void execDelete(DynamicObjectCollection dynamicObjectCollection) {
        if (dynamicObjectCollection == null) {
            return;
        }
        // A release is recognised by the first row's change type alone, and then nothing is
        // deleted.
        if (Objects.equals((dynamicObjectCollection.get(0)).getString("changetype"),
            DebtChangeTypeEnum.DEBT_RELEASE.getValue())) {
            return;
        }
        String groupId = (String)this.getModel().getValue("groupid");
        // 根据组id获取数据库中的所有数据
        DynamicObject[] dynamicObjects = BaseDebtRegisterHelper.loadDebtRegisterByGroupId(groupId);
        // 当前提交分录带有的标识
        Set<Object> currentSubmitBindIdSet =
            dynamicObjectCollection.stream().map(d -> d.get("bindid")).collect(Collectors.toSet());
        // 排除当前分录中仍存在的数据
        Set<DynamicObject> fromDbDynamicObjectSet = Arrays.stream(dynamicObjects).collect(Collectors.toSet());
        fromDbDynamicObjectSet
            .removeIf(r -> currentSubmitBindIdSet.contains(r.get("bindid")));
        // 删除已从分录中移除的数据
        if (!fromDbDynamicObjectSet.isEmpty()) {
            // The primary keys of the removed rows are made distinct and deleted in a single
            // operation, with the same options as save and submit.
            TmcOperateServiceHelper.execOperate("delete", "gm_debt_register",
                fromDbDynamicObjectSet.stream().map(f -> f.getPkValue()).distinct().toArray(),
                this.getOperateOption());
        }
    }
}
