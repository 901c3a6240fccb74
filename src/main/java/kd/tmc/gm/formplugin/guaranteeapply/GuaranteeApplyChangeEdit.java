/*
 * Supports a guarantee application bill that is either a new application or a change to an
 * existing guarantee contract, selected by the applytype field. When the bill binds, the contract
 * number is shown in a clickable text field, and for a submitted change bill the header fields and
 * entries that now differ from the contract are reported. Choosing a contract, either through the
 * list picker or through the "change" and "guaContractId" custom parameters on a new bill, reloads
 * header fields and entries from the contract. It then locks guaranteed-party rows that already
 * have usage records in gm_guaranteeuse. Switching to a new application clears that contract data
 * again. FILLBACKFILEDS is the one field list shared by filling back, clearing and change
 * reporting.
 */
package kd.tmc.gm.formplugin.guaranteeapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.BizRangeTypeEnum;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.entitymap.EntityMapFactory;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * Form plugin for the guarantee application form; all logic runs in the platform's form event
 * callbacks on the current model and view.
 */
public class GuaranteeApplyChangeEdit extends AbstractBillPlugIn {

    /**该集合里的字段需要回填合同数据*/
    private final List<String> FILLBACKFILEDS = Arrays.asList("org", "guarantee", "creditortype", "creditor", "creditortext", "amount", "currency",
            "guaranteeamount", "begindate", "enddate", "guaranteeway", "guaranteelimit", "isneedreg", "countorguaway", "isexceedstock",
            "description","iscrossguarantee");

    /**
     * The contract text field gets a click listener so it acts as the contract picker; click
     * routes it to guaContractF7Evt.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("guacontracttext");
    }

    /**
     * The contract number is copied into the text field through setValWithoutDataChanged, so
     * showing it does not make the bill count as edited. The change tip then runs on every bind.
     */
    @Override
    public void beforeBindData(EventObject e) {
        loadGuaContractText();
        // 提示修改过的字段
        tipUpdatedFields();
    }

    /**
     * Captions depend on the stored apply type, so they are reapplied once the data is bound. The
     * contract lock is applied afterwards.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        applyTypeChgEvt();
        controlGuaContract();
    }

    /**
     * 控制担保合同
     */
    private void controlGuaContract() {
        // Only an edited change bill is locked here, so its apply type and linked contract cannot
        // be swapped after saving. New change bills are locked in afterCreateNewData instead.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.EDIT == status && isChangeGuaContract()) {
            this.getView().setEnable(Boolean.FALSE, "applytype", "guacontracttext");
        }
    }

    /**
     * 加载担保合同文本
     */
    private void loadGuaContractText() {
        // Nothing is written when no contract is linked, which leaves the text field as bound.
        DynamicObject guaContract = (DynamicObject) getModel().getValue("guacontract");
        if(guaContract != null) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "guacontracttext", guaContract.get("billno"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A change bill is opened with two custom parameters: "change" set to true and
        // "guaContractId" holding the contract key. Without both of them the new bill keeps its
        // default apply type and no contract data.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object guaContractId = formShowParameter.getCustomParam("guaContractId");
        Object change = formShowParameter.getCustomParam("change");
        if(change != null && ((Boolean) change)) {
            // 合同变更必须要有担保合同id
            if(EmptyUtil.isEmpty(guaContractId)) {
                return;
            }
            // 手动执行一次申请类型切换事件
            applyTypeChgEvt();
            // 设置申请类型为变更
            this.getModel().setValue("applytype", GuaContractApplTypeEnum.CHANGE.getValue());
            // The text field is disabled right away on this view, and both fields are also
            // registered with the helper's disable status. Fill-back then has to come before the
            // row locking, because the guaranteed-party rows only exist after the contract entries
            // have been copied in.
            this.getView().setEnable(Boolean.FALSE, "guacontracttext");
            // 锁定申请类型和担保合同字段
            TmcViewInputHelper.registerDisableStatus(this.getView(), "applytype", "guacontracttext");
            // 回填担保合同数据
            fillBackData(guaContractId);
            // 控制被担保人
            controlGuaranteedEntry(guaContractId);
        }
    }

    /** 
     * 对于已经有使用额度记录的被担保人行，不允许修改字段
     * 
     * @param guaContractId
     */
    private void controlGuaranteedEntry(Object guaContractId) {
        // 被担保方
        DynamicObjectCollection guaranteedOrgEntry = this.getModel().getEntryEntity("entry_guaranteedorg");
        // With no guaranteed-party rows there is nothing to lock, and the usage query is skipped.
        if(EmptyUtil.isEmpty(guaranteedOrgEntry)) {
            return;
        }

        // One query covers all rows. It selects the debtor ids of usage records that belong to
        // this contract and to any guaranteed party on the bill.
        Set<Long> guaranteedIdSet = guaranteedOrgEntry.stream().map(v -> v.getLong("b_guaranteedorg")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("gcontract", "=", guaContractId);
        qFilter.and(new QFilter("gdebtorg", "in", guaranteedIdSet));
        DynamicObjectCollection debtOrgCol = QueryServiceHelper.query("gm_guaranteeuse", "gdebtorg", new QFilter[] {qFilter});
        Set<Long> debtOrgIdSet = debtOrgCol.stream().map(v -> v.getLong("gdebtorg")).collect(Collectors.toSet());

        // Rows are matched by position. If the rows hold orgs 101, 102 and 103 and only 102 has
        // usage, then row index 1 has its re-guarantee type, party text and quota disabled, and
        // the other rows stay editable.
        for (int rowIdx = 0; rowIdx < guaranteedOrgEntry.size(); rowIdx++) {
            if (debtOrgIdSet.contains(guaranteedOrgEntry.get(rowIdx).getLong("b_guaranteedorg"))) {
                this.getView().setEnable(Boolean.FALSE, rowIdx, "b_reguaranteetype", "b_guaranteedorgtext", "b_guaranteequota");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only applytype, amount and guaranteeway react to edits. Any other field falls through to
        // default and does nothing.
        String key = e.getProperty().getName();
        switch(key) {
            case "applytype":
                applyTypeChgEvt();
                break;

            case "amount":
                amountChgEvt();
                break;

            case "guaranteeway":
                guaranteeWayChgEvt();
                break;

            default:
                break;
        }
    }

    /**
     * 担保方式改变事件
     */
    private void guaranteeWayChgEvt() {
        // The check runs only on change applications, because there the contract's original
        // guarantee ways must be kept.
        String applyType = (String)getModel().getValue("applytype");
        if(GuaContractApplTypeEnum.isChangeApply(applyType)) {
            String guaranteeWay = (String) getModel().getValue("guaranteeway");
            DynamicObject guaContract = (DynamicObject) getModel().getValue("guacontract");
            if(guaContract != null) {
                String oldGuaranteeWay = guaContract.getString("guaranteeway");
                // The contract value is a comma-separated list, and each part must appear within
                // the new value, tested with String.contains. For example, old "1,3" with new
                // "1,2,3" passes, while new "1,2" fails because "3" is missing. An empty new value
                // always fails.
                String[] oldGuaranteeWays = oldGuaranteeWay.split(",");
                boolean tip = false;
                for (String split : oldGuaranteeWays) {
                    if(EmptyUtil.isEmpty(guaranteeWay) || !guaranteeWay.contains(split)) {
                        tip = true;
                        break;
                    }
                }
                if(tip) {
                    // A failure only shows an error tip on the field; the entered value is left as
                    // it is.
                    TmcViewInputHelper.showErrTip(this.getView(), "guaranteeway",
                            ResManager.loadKDString("原始的担保方式不能去掉","GuaranteeApplyChangeEdit_0", "tmc-gm-formplugin", new Object[0]));
                    return;
                }
                TmcViewInputHelper.hideErrTip(this.getView(), "guaranteeway");
                return;
            }

            // Reached only when no contract is linked, so nothing can be compared.
            this.getView().showTipNotification(ResManager.loadKDString("请选择担保合同","GuaranteeApplyChangeEdit_1", "tmc-gm-formplugin", new Object[0]));

        }
    }

    /**
     * 金额改变事件
     */
    private void amountChgEvt() {
        // On a change application the amount is checked against the contract's duty amount
        // excluding credit limit, and dutyamount is refreshed from the contract on the same pass.
        String applyType = (String)getModel().getValue("applytype");
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        BigDecimal dutyAmount = (BigDecimal) getModel().getValue("dutyamount");
        if(GuaContractApplTypeEnum.isChangeApply(applyType)) {
            DynamicObject guaContract = (DynamicObject) getModel().getValue("guacontract");
            if(guaContract == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择担保合同","GuaranteeApplyChangeEdit_1", "tmc-gm-formplugin", new Object[0]));
                return;
            }
            // 获取担保合同的担保责任金额（不含授信额度）
            BigDecimal dutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit((Long) guaContract.getPkValue());
            // dutyamount is written only when it differs from the freshly computed figure, so an
            // unchanged value is not set again.
            if(dutyAmount.compareTo(dutyAmt) != 0) {
                getModel().setValue("dutyamount", dutyAmt);
            }
            // The amount may equal the duty amount but not go below it. With a duty amount of 500,
            // entering 400 shows the error tip, while 500 or 600 clears it.
            if(amount.compareTo(dutyAmt) < 0) {
                // 变更的金额不能小于担保责任金额
                TmcViewInputHelper.showErrTip(this.getView(), "amount",
                        ResManager.loadKDString("不能小于担保责任金额","GuaranteeApplyChangeEdit_2", "tmc-gm-formplugin", new Object[0]));
            } else {
                TmcViewInputHelper.hideErrTip(this.getView(), "amount");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the contract text field is handled here; other clicks just reach the base class.
        String key = ((Control) evt.getSource()).getKey();
        if("guacontracttext".equals(key)) {
            guaContractF7Evt();
        }
    }

    /**
     * 弹出担保合同F7
     */
    private void guaContractF7Evt() {
        // The picker lists gm_guaranteecontract records in the DOING business status and the AUDIT
        // bill status. Its close callback carries the action id "gm_guaranteecontract", which
        // closedCallBack matches.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("gm_guaranteecontract", false, 0, true);
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("bizstatus", "=", GuaConBizStatusEnum.DOING.getValue()));
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        String appId = this.getView().getFormShowParameter().getAppId();
        // The org ids the current user is authorized for in this app on guarantee contracts are
        // fetched through the helper, using the permission item id as given. A contract qualifies
        // when any of its guarantor, guaranteed party or contract org is in that list.
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                appId, "gm_guaranteecontract", "47150e89000000ac");
        // 以下三个条件满足一个即可
        // 担保人
        qFilters.add(new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", comIdList)
                // 被担保人
                .or("entry_guaranteedorg.b_guaranteedorg", "in", comIdList)
                // 合同组织
                .or("org", "in", comIdList));
        showParameter.setCloseCallBack(new CloseCallBack(this,"gm_guaranteecontract"));
        this.getView().showForm(showParameter);
    }

    /**
     * 应用类型切换事件
     */
    private void applyTypeChgEvt() {
        // Change applications relabel four fields and make the contract mandatory. New
        // applications get the other labels and also drop any contract data already filled back.
        // Any other apply type changes nothing.
        String applyType = (String)getModel().getValue("applytype");
        if(GuaContractApplTypeEnum.isChangeApply(applyType)) {
            // 变更申请：切换字段标题，担保合同必录
            FieldEdit desc = this.getControl("description");
            desc.setCaption(new LocaleString(ResManager.loadKDString("限制性条款说明","GuaranteeApplyChangeEdit_3", "tmc-gm-formplugin", new Object[0])));
            FieldEdit amount = this.getControl("amount");
            amount.setCaption(new LocaleString(ResManager.loadKDString("担保合约金额","GuaranteeApplyChangeEdit_4", "tmc-gm-formplugin", new Object[0])));
            FieldEdit beginDate = this.getControl("begindate");
            beginDate.setCaption(new LocaleString(ResManager.loadKDString("担保开始日期","GuaranteeApplyChangeEdit_5", "tmc-gm-formplugin", new Object[0])));
            FieldEdit endDate = this.getControl("enddate");
            endDate.setCaption(new LocaleString(ResManager.loadKDString("担保结束日期","GuaranteeApplyChangeEdit_6", "tmc-gm-formplugin", new Object[0])));
            TmcViewInputHelper.registerMustInput(this.getView(), true, "guacontract", "guacontracttext");
        } else if(GuaContractApplTypeEnum.isAddApply(applyType)) {
            // 新增申请：切换字段标题，担保合同非必录
            FieldEdit desc = this.getControl("description");
            desc.setCaption(new LocaleString(ResManager.loadKDString("备注","GuaranteeApplyChangeEdit_7", "tmc-gm-formplugin", new Object[0])));
            FieldEdit amount = this.getControl("amount");
            amount.setCaption(new LocaleString(ResManager.loadKDString("担保申请金额","GuaranteeApplyChangeEdit_8", "tmc-gm-formplugin", new Object[0])));
            FieldEdit beginDate = this.getControl("begindate");
            beginDate.setCaption(new LocaleString(ResManager.loadKDString("预计担保开始日期","GuaranteeApplyChangeEdit_9", "tmc-gm-formplugin", new Object[0])));
            FieldEdit endDate = this.getControl("enddate");
            endDate.setCaption(new LocaleString(ResManager.loadKDString("预计担保结束日期","GuaranteeApplyChangeEdit_10", "tmc-gm-formplugin", new Object[0])));
            // 若在合同变更切换为新增时，清空变更字段对应的值等
            DynamicObject guaContract = (DynamicObject) getModel().getValue("guacontract");
            // The clearing is batched between beginInit and endInit, and setDataChanged(false)
            // follows, so a bill that was just switched to a new application is not reported as
            // modified.
            AbstractFormDataModel model = (AbstractFormDataModel)getModel();
            model.beginInit();
            // Clearing happens only when a contract was linked, so switching an empty bill to a
            // new application only relabels fields.
            if(!EmptyUtil.isEmpty(guaContract)) {
                getModel().setValue("guacontract", null);
                getModel().setValue("guacontracttext", null);
                // 清理被担保信息，担保信息
                clearFields(FILLBACKFILEDS);
                // 清理被担保人信息，担保人信息
                model.deleteEntryData("entry_guaranteeorg");
                model.deleteEntryData("entry_guaranteedorg");
                // 清理其他实体有可能被担保合同覆盖的信息
                model.deleteEntryData("ensureentity");
                model.deleteEntryData("ensureamtentity");
                model.deleteEntryData("morentity");
                model.deleteEntryData("pletgageentity");
            }
            model.endInit();
            model.setDataChanged(false);
            // The new-application branch also removes the mandatory mark from description, besides
            // the two contract fields.
            TmcViewInputHelper.registerMustInput(this.getView(), false, "guacontract", "guacontracttext", "description");
        }
    }

    /**
     * 清理指定的字段
     * @param clearFields
     */
    private void clearFields(List<String> clearFields) {
        // Each field is reset according to the property type of its control. A primitive boolean
        // field gets false, because it holds no null, and every other field gets null.
        for (String clearFiled : clearFields) {
            FieldEdit control = this.getControl(clearFiled);
            Class<?> propertyType = control.getProperty().getPropertyType();
            if(propertyType == boolean.class) {
                // 清理布尔
                getModel().setValue(clearFiled, false);
            } else {
                getModel().setValue(clearFiled, null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the contract picker's callback is handled. A cancelled picker returns no
        // ListSelectedRowCollection, so instanceof is false and the bill is untouched.
        String actionId = closedCallBackEvent.getActionId();
        if("gm_guaranteecontract".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
                // The picker is opened for a single selection, so only the first selected row is
                // used. Fill-back runs before the row locking, because the locking reads the newly
                // copied guaranteed-party rows.
                ListSelectedRow listSelectedRow = data.get(0);
                fillBackData(listSelectedRow.getPrimaryKeyValue());
                // 控制被担保人行
                controlGuaranteedEntry(listSelectedRow.getPrimaryKeyValue());
            }
        }
    }

    /**
     * 获取合同数据，回填到担保变更申请上
     * @param primaryKeyValue
     */
    private void fillBackData(Object primaryKeyValue) {
        // 获取担保合同上的数据
        DynamicObject guaranteeContract = TmcDataServiceHelper.loadSingle(primaryKeyValue, "gm_guaranteecontract");

        // Both the display text and the reference are set, so the contract number shows and the
        // link is stored.
        getModel().setValue("guacontracttext", guaranteeContract.get("billno"));
        getModel().setValue("guacontract", guaranteeContract.getPkValue());
        // 将头上的数据做默认回填
        fillBackHeadData(guaranteeContract,FILLBACKFILEDS);
        // 回填分录数据
        fillBackEntryData(guaranteeContract, "entry_guaranteeorg","entry_guaranteedorg", "ensureentity", "ensureamtentity",
                "morentity", "pletgageentity","censureentity", "cmorentity", "cpletgageentity");
        // 特殊处理映射执行逻辑
        EntityMapFactory.getDealService(BizRangeTypeEnum.CHANGE.getValue())
                .execute(new DynamicObject[]{guaranteeContract}, getModel(),BizRangeTypeEnum.CHANGE.getValue());
    }

    /**
     * 将合同数据中分录信息回填到变更单据中，由于变更单据中存在一些额外字段，需要映射下字段
     * @param guaranteeContract
     * @param entryNames
     */
    private void fillBackEntryData(DynamicObject guaranteeContract, String... entryNames) {
        // 获取担保合同选择器屏蔽字段
        List<String> extFields = EntityMapFactory.getDealService(BizRangeTypeEnum.CHANGE.getValue()).getExtSelectorProp(
                "gm_guaranteeapply", "gm_guaranteecontract", BizRangeTypeEnum.CHANGE.getValue(), false);
        // The excluded selector properties for the CHANGE range are read once for all entries.
        // Each entry is then rebuilt inside one beginInit/endInit batch.
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.beginInit();
        for (String entryName : entryNames) {
            // Existing rows are deleted even when the contract's entry is empty, so an entry the
            // contract lacks ends up empty on the bill.
            model.deleteEntryData(entryName);
            // 取合同上的数据
            DynamicObjectCollection entry = guaranteeContract.getDynamicObjectCollection(entryName);
            if(!EmptyUtil.isEmpty(entry)) {
                TableValueSetter vs = new TableValueSetter();
                // 1.获取数据进行同名字段赋值
                DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
                List<String> list = new ArrayList<>(16);
                // 获取模型上的字段
                DataEntityPropertyCollection modelProperties = model.getEntryEntity(entryName).getDynamicObjectType().getProperties();
                // A column is copied only when the contract entry and the bill entry both have a
                // property of that name, it is not id, and it is not excluded. For example, if the
                // contract has id, a_guaranteeorg and a_extra while the bill has only
                // a_guaranteeorg, just a_guaranteeorg is copied. New rows then get their own ids.
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    boolean flag = modelProperties.stream().filter(p -> name.equals(p.getName())).count() > 0;
                    if(!"id".equals(name) && flag && noContains(extFields, name)) {
                        vs.addField(name);
                        list.add(name);
                    }
                }
                for (DynamicObject dynamicObject : entry) {
                    List<Object> addRow = new ArrayList<>(16);
                    // Values are added in the same order as list, so each row lines up with the
                    // fields registered by addField.
                    for (String key : list) {
                        if(!"id".equals(key)) {
                            addRow.add(dynamicObject.get(key));
                        }
                    }
                    vs.addRow(addRow.toArray());
                }
                model.batchCreateNewEntryRow(entryName, vs);
            }
        }
        model.endInit();
        // The grids are refreshed after endInit so they show the rebuilt rows. The data-changed
        // flag is then cleared so the fill-back does not count as a user edit.
        for (String entryName : entryNames) {
            getView().updateView(entryName);
        }
        model.setDataChanged(false);
    }

    private boolean noContains(List<String> extFields, String name) {
        // Empty entries are skipped. For any other entry only the last dot-separated segment
        // counts, and a name is excluded when it contains that segment anywhere. For example,
        // "entry.a_rate" becomes "a_rate", which excludes both "a_rate" and "a_rateamt".
        for (String extField : extFields) {
            if(StringUtils.isEmpty(extField)) {
                continue;
            }
            String[] extFieldArray = extField.split("\\.");
            extField = extFieldArray[extFieldArray.length - 1];
            if(name.indexOf(extField) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 填充头的数据
     * @param guaranteeContract
     * @param fillBackFields
     */
    private void fillBackHeadData(DynamicObject guaranteeContract, List<String> fillBackFields) {
        // Header fields are copied by the same name from the contract without marking the bill as
        // changed. dutyamount is then computed from the contract's key rather than copied.
        for (String fillBackField : fillBackFields) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), fillBackField, guaranteeContract.get(fillBackField));
        }
        // 担保责任金额（不含授信额度）
        BigDecimal contractDutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit((Long) guaranteeContract.getPkValue());
        getModel().setValue("dutyamount", contractDutyAmt);
    }

    /**
     * 是否为合同变更
     * @return
     */
    private boolean isChangeGuaContract() {
        // The answer follows the current applytype value, so it changes as soon as the apply type
        // is edited.
        return GuaContractApplTypeEnum.isChangeApply((String) this.getModel().getValue("applytype"));
    }

    /**
     * 合同变更申请单提交时提示修改的字段
     */
    private void tipUpdatedFields() {
        // Runs only for a submitted change bill. The contract is reloaded from the database, and
        // both objects are turned into maps. entriesDiffering receives the old and new maps in
        // that order, so each entry in diffs lists the contract value first and the bill value
        // second.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (BillStatusEnum.SUBMIT.getValue().equals(billStatus) && isChangeGuaContract()) {
            StringBuilder sb = new StringBuilder();
            DynamicObject guaContractF7 = (DynamicObject)this.getModel().getValue("guacontract");
            DynamicObject guaContract =  TmcDataServiceHelper.loadSingle(guaContractF7.getPkValue(), "gm_guaranteecontract");
            DataEntityPropertyCollection propertys = this.getModel().getDataEntityType().getProperties();
            boolean isChangedEntrys = false;
            boolean isChanged = false;
            DynamicObject dataEntity = getModel().getDataEntity();
            Map<String, Object> newDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(dataEntity,true);
            Map<String, Object> oldDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(guaContract,true);
            Map<String, List<Object>> diffs = DynamicObjectCompareHelper.entriesDiffering(oldDataEntity, newDataEntity);
            for (IDataEntityProperty property : propertys) {
                String name = property.getName();
                LocaleString displayName = property.getDisplayName();// 获取字段名
                // Each entry property triggers the same whole-contract entry check, which compares
                // the listed base properties. So the result is a single "entries changed" flag,
                // not a per-entry detail.
                if(GuaranteeContractHelper.CONTRACT_ENTRY_NAMES.contains(name)) {
                    // 判断分录或分录基础属性是否有变化
                    String[] entryBasePropArry = {"a_guaranteeorg", "b_guaranteedorg", "e_ensure", "a_ensure", "m_pleg", "p_pleg"};
                    if(LetterOfGuaranteeHelper.isChangePropForEntryGrid(guaContract, dataEntity, GuaranteeContractHelper.CONTRACT_ENTRY_NAMES, Arrays.asList(entryBasePropArry))) {
                        isChangedEntrys = true;
                    }
                } else {
                    // 抛除以上字段，其他为担保协议基本信息
                    if(diffs.containsKey(name) && FILLBACKFILEDS.contains(name)) {
                        List<Object> objects = diffs.get(name);
                        Object oldVal = objects.get(0);
                        Object newVal = objects.get(1);
                        Control control = this.getControl(name);
                        isChanged = true;
                        if("beneficiary".equals(name)) { // 受益人
                            continue;
                        }
                        // References, combo fields, booleans and fields with a null contract value
                        // are reported only as "changed", because their raw values would not read
                        // well.
                        if(oldVal == null || oldVal instanceof DynamicObject || newVal instanceof DynamicObject || control instanceof ComboEdit
                                || oldVal.getClass() == Boolean.class) {
                            sb.append(displayName).append(ResManager.loadKDString("有修改",
                                    "LetterOfGuaApplyChangeEdit_9", "tmc-gm-formplugin", new Object[0])).append('\n');
                        } else {
                            // Decimals are rounded to 4 places with HALF_UP before printing, and
                            // an empty new value prints as zero. For example, 1234.56785 changed
                            // to empty reads as "from 1234.5679 to 0.0000".
                            if (control instanceof DecimalEdit) {
                                BigDecimal oldV = (BigDecimal) oldVal;
                                oldVal = oldV.setScale(4, RoundingMode.HALF_UP);
                                BigDecimal newV = (newVal == null)?BigDecimal.ZERO:(BigDecimal) newVal;
                                newVal = newV.setScale(4, RoundingMode.HALF_UP);
                            }

                            sb.append(displayName).append(' ').append(ResManager.loadKDString("从",
                                    "LetterOfGuaApplyChangeEdit_4", "tmc-gm-formplugin", new Object[0])).append(' ')
                                    .append(oldVal).append(' ')
                                    .append(ResManager.loadKDString("修改为",
                                            "LetterOfGuaApplyChangeEdit_5", "tmc-gm-formplugin", new Object[0])).append(' ')
                                    .append(newVal).append('\n');
                        }
                    }
                }
            }
            // The message lists the changed header fields first, followed by a single line noting
            // changed guarantee entries. It is shown only if at least one of the two flags is set.
            StringBuilder stringBuilder = new StringBuilder();
            if(isChanged) {
                stringBuilder.append(ResManager.loadKDString("以下字段有修改：",
                        "LetterOfGuaApplyChangeEdit_6", "tmc-gm-formplugin", new Object[0]));
                stringBuilder.append('\n');
                stringBuilder.append(sb);
            }
            if(isChangedEntrys) {
                stringBuilder.append(ResManager.loadKDString("担保信息有修改",
                        "LetterOfGuaApplyChangeEdit_7", "tmc-gm-formplugin", new Object[0]));
            }
            if(isChanged || isChangedEntrys) {
                this.getView().showTipNotification(stringBuilder.toString());
            }
        }
    }

    /**
     *  删除担保分录行校验：担保合同变更业务申请单编辑界面中被担保人删除行时，增加校验
     *  规则：如果删除的被担保人已和担保合同关联使用额度数据，对应行不可删除
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Returns at once if an earlier handler has already cancelled the delete.
        if (e.isCancel()) {
            return;
        }

        // 被担保方 分录校验
        if ("entry_guaranteedorg".equals(e.getEntryProp().getName())
                && GuaContractApplTypeEnum.isChangeApply((String) this.getModel().getValue("applytype"))) {
            // 合同信息
            DynamicObject guaContractDo = (DynamicObject) this.getModel().getValue("guacontract");
            // 被担保方
            DynamicObjectCollection guaranteedOrgEntry = this.getModel().getEntryEntity("entry_guaranteedorg");
            Set<Long> guaranteedIdSet = guaranteedOrgEntry.stream().map(v -> v.getLong("b_guaranteedorg")).collect(Collectors.toSet());
            // No contract or no guaranteed parties means there is no usage to protect, and the
            // query is skipped.
            if(EmptyUtil.isEmpty(guaContractDo) || guaranteedIdSet.isEmpty()) {
                return;
            }

            QFilter qFilter = new QFilter("gcontract", "=", guaContractDo.getPkValue());
            qFilter.and(new QFilter("gdebtorg", "in", guaranteedIdSet));
            DynamicObjectCollection debtOrgCol = QueryServiceHelper.query("gm_guaranteeuse", "gdebtorg", new QFilter[] {qFilter});
            Set<Long> debtOrgIdSet = debtOrgCol.stream().map(v -> v.getLong("gdebtorg")).collect(Collectors.toSet());
            // The usage set is built from all guaranteed parties on the bill, and each row being
            // deleted is checked against it. The first match cancels the whole delete and names
            // that row's party. So deleting rows 0 and 2, where only row 2 has usage, also keeps
            // row 0.
            for (int rowIndex : e.getRowIndexs()) {
                if (debtOrgIdSet.contains(this.getModel().getValue("b_guaranteedorg", rowIndex))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("被担保人%s已发生债务关联，不允许删除。", "LetterOfGuaApplyChangeEdit_8",
                                    "tmc-gm-formplugin", new Object[] {this.getModel().getValue("b_guaranteedorgtext", rowIndex)}));

                    e.setCancel(true);
                    return;
                }
            }

        } 
    }
}
