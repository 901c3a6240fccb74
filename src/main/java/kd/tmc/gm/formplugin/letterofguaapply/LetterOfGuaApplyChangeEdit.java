/*
 * Form plugin for a guarantee-letter application whose business type can be "change an existing
 * letter" or "open a new letter". A change links the application to a registered, audited letter
 * of guarantee and copies that letter's header fields and beneficiary rows into the model without
 * marking data changed. The link comes from the "letterOfGuaId" custom parameter on create, or
 * from the F7 list opened by clicking letterofguaranteeno and handled in closedCallBack. Clearing
 * the number, or switching to the open type, removes the link and every copied value. On bind, a
 * submitted change bill is compared with the reloaded letter, and a tip lists the fields that
 * differ.
 */
package kd.tmc.gm.formplugin.letterofguaapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.BizRangeTypeEnum;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.entitymap.EntityMapFactory;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.common.enums.LetterOfGuaApplyBizTypeEnum;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

public class LetterOfGuaApplyChangeEdit extends LetterOfGuaApplyGuaUseEntryPlugin {

    /**
     * Header fields emptied when the letter link is removed. It matches FILLBACKFIELDS minus
     * "org", so the funding organization survives, and the F7 list needs that organization.
     */
    private final List<String> CLEARFIELDS = Arrays.asList(
    		"guaranteevariety", "guaranteetype", "applyorg", "beneficiarytype", "beneficiary",
    		"textbeneficiary", "currency", "contractno", "contractamount", "finorginfo", "guaranteeway", "creditlimit",
            "guaranteepurpose", "amount", "startdate", "expiredate", "guaranteeterm", "comprehfeerate", "estimatedtotalfee", "feepaymentmethod",
    		"isrevokableinadv", "hasunfrozenfund", "unfrozenfundbank", "isreissue", "applyreissueorg", "localreissuebank", "issuebankfeerate", "reissuebankfeerate");

    /**
     * Header fields copied under the same key from the letter into the application. The same list
     * limits which differences tipUpdatedFields reports.
     */
    private final List<String> FILLBACKFIELDS = Arrays.asList(
    		"org", "guaranteevariety", "guaranteetype", "applyorg", "beneficiarytype", "beneficiary",
    		"textbeneficiary", "currency", "contractno", "contractamount", "finorginfo", "guaranteeway", "creditlimit",
    		"guaranteepurpose", "amount", "startdate", "expiredate", "guaranteeterm", "comprehfeerate", "estimatedtotalfee", "feepaymentmethod",
    		"isrevokableinadv",	"hasunfrozenfund", "unfrozenfundbank", "isreissue", "applyreissueorg", "localreissuebank", "issuebankfeerate", "reissuebankfeerate");

    /**
     * Beneficiary entry fields, loaded from the letter as "entryentity.<field>" and written into
     * the application's entryentity rows under the same names.
     */
    private final List<String> BENEFICIARYFIELDS = Arrays.asList(
    		"e_beneficiarytype", "e_beneficiary", "e_textbeneficiary");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // letterofguarantee.id
        Object letterOfGuaId = formShowParameter.getCustomParam("letterOfGuaId");
        Object change = formShowParameter.getCustomParam("change");
        // Only when the caller passes change=true and a non-empty letter id; otherwise the new
        // bill keeps the defaults set by the superclass.
        if (change != null && (Boolean) change && !EmptyUtil.isEmpty(letterOfGuaId)) {
            this.getModel().setValue("biztype", LetterOfGuaApplyBizTypeEnum.CHANGE.getValue());
            this.getView().setEnable(Boolean.FALSE, "letterofguaranteeno");
            // Type and link are locked, and the add and delete row buttons are hidden, so the
            // copied beneficiary rows can only be edited, not added or removed.
            TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"biztype", "letterofguarantee"});
            TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"newentry", "deleteentry"}, Boolean.FALSE);
            fillBackLetterOfGuaranteeData(letterOfGuaId);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("letterofguaranteeno");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "biztype":
                bizTypeChgEvt();
                break;
            case "letterofguaranteeno":
                String letterOfGuaranteeNo = (String) this.getModel().getValue("letterofguaranteeno");
                // An emptied number clears the hidden reference, the copied header fields and the
                // beneficiary rows. The clears raise no further property-changed events, so they
                // do not cascade through this handler.
                if (EmptyUtil.isEmpty(letterOfGuaranteeNo)) {
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"letterofguarantee"});
                    TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), CLEARFIELDS.toArray(new String[0]));
                    clearBeneficiaryEntryData();
                }
                break;
        }
    }

    private void clearBeneficiaryEntryData() {
        this.getModel().deleteEntryData("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("letterofguaranteeno".equals(key)) {
            letterOfGuaranteeF7Evt();
        }
    }

    /**
     * Runs before the controls are bound: it first sets the guarantee-contract panel's visibility,
     * then shows the change tip if one applies.
     */
    public void beforeBindData(EventObject e) {
        setShowGContract();
        tipUpdatedFields();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadLetterOfGuaranteeNo();
        bizTypeChgEvt();
        controlLetterOfGuarantee();
        // The bind-time refills and clears above would otherwise count as user edits and raise an
        // unsaved-changes prompt.
        this.getModel().setDataChanged(false);
    }

    // 编辑变更单时锁定业务类型和保函编号
    private void controlLetterOfGuarantee() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Type and number are locked only when an existing bill is opened for editing; a new
        // change bill is locked in afterCreateNewData instead.
        if (OperationStatus.EDIT == status && isChangeLetterOfGua()) {
            getView().setEnable(Boolean.FALSE, new String[]{"biztype", "letterofguaranteeno"});
        }
    }

    // 当前单据如果已提交，提示与原保函相比修改过的字段，让用户手动修改。
    private void tipUpdatedFields() {
        String billStatus = (String) this.getModel().getValue("billstatus");
        // 当前单据如果未提交，则不提示。
        if (BillStatusEnum.SUBMIT.getValue().equals(billStatus) && isChangeLetterOfGua()) {
            StringBuilder sb = new StringBuilder();

            DynamicObject letterOfGuaNo = (DynamicObject) this.getModel().getValue("letterofguarantee");
            // The full letter is reloaded as the comparison baseline and passed through
            // GuaranteeUseHelper.genContractUseInfo before it is converted to a map.
            DynamicObject letterOfGua = TmcDataServiceHelper.loadSingle(letterOfGuaNo.getPkValue(), "gm_letterofguarantee");
            GuaranteeUseHelper.genContractUseInfo(letterOfGua);

            DataEntityPropertyCollection propertys = this.getModel().getDataEntityType().getProperties();
            boolean isChangedEntrys = false;
            boolean isChanged = false;

            DynamicObject dataEntity = this.getModel().getDataEntity();
            Map<String, Object> newDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(dataEntity, true);
            Map<String, Object> oldDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(letterOfGua, true);
            // Because the letter map is passed first, each differing field maps to a list where
            // index 0 is the letter's value and index 1 is the form's value.
            Map<String, List<Object>> diffs = DynamicObjectCompareHelper.entriesDiffering(oldDataEntity, newDataEntity);

            for (IDataEntityProperty property : propertys) {
                String name = property.getName();
                LocaleString displayName = property.getDisplayName();
                // The guarantee contract entry is compared row by row on gcontract and reported as
                // one summary line, never field by field.
                if ("entry_gcontract".equals(name)) {
                    if(LetterOfGuaranteeHelper.isChangePropForEntryGrid(letterOfGua, dataEntity, "entry_gcontract", "gcontract"))
                        isChangedEntrys = true;
                    continue;
                }
                // Fields outside FILLBACKFIELDS, such as extension-mapped fields, are never
                // reported even if they differ.
                if (diffs.containsKey(name) && FILLBACKFIELDS.contains(name)) {
                    List<Object> objects = diffs.get(name);
                    Object oldVal = objects.get(0);
                    Object newVal = objects.get(1);
                    Control control = this.getControl(name);
                    isChanged = true;
                    // beneficiary 不在此逐项提示修改信息。
                    if ("beneficiary".equals(name)) {
                        continue;
                    }
                    // A value that appears or disappears, a reference object, a combo value or a
                    // Boolean is reported only as "modified", because printing the raw value would
                    // not be readable.
                    if ((oldVal == null && newVal != null) || (oldVal != null && newVal == null)
                            || oldVal instanceof DynamicObject || newVal instanceof DynamicObject
                            || control instanceof ComboEdit || (oldVal != null && oldVal.getClass() == Boolean.class)) {
                        sb.append(displayName).append(ResManager.loadKDString("有修改", "LetterOfGuaApplyChangeEdit_9",
                                "tmc-gm-formplugin", new Object[0])).append('\n');
                        continue;
                    }
                    // 数值字段统一保留4位小数后再显示。
                    if (control instanceof DecimalEdit) {
                        oldVal = oldVal == null ? BigDecimal.ZERO : (BigDecimal) oldVal;
                        oldVal = ((BigDecimal) oldVal).setScale(4, RoundingMode.HALF_UP);
                        newVal = newVal == null ? BigDecimal.ZERO : (BigDecimal) newVal;
                        newVal = ((BigDecimal) newVal).setScale(4, RoundingMode.HALF_UP);
                    }

                    sb.append(displayName).append(' ')
                            .append(ResManager.loadKDString("从", "LetterOfGuaApplyChangeEdit_4",
                                    "tmc-gm-formplugin", new Object[0])).append(' ')
                            .append(oldVal).append(' ')
                            .append(ResManager.loadKDString("修改为", "LetterOfGuaApplyChangeEdit_5",
                                    "tmc-gm-formplugin", new Object[0]))
                            .append(' ').append(newVal).append('\n');
                }
            }

            // The result is the header, then the per-field lines, then the contract summary last,
            // which has no trailing newline.
            StringBuilder stringBuilder = new StringBuilder();
            if(isChanged) {
                stringBuilder.append(ResManager.loadKDString("以下字段有修改：", "LetterOfGuaApplyChangeEdit_6", "tmc-gm-formplugin", new Object[0]));
                stringBuilder.append('\n');
                stringBuilder.append(sb);
            }
            if (isChangedEntrys) {
                stringBuilder.append(ResManager.loadKDString("担保信息有修改", "LetterOfGuaApplyChangeEdit_7", "tmc-gm-formplugin", new Object[0]));
            }

            // If nothing differs, no tip is shown.
            if(isChanged || isChangedEntrys) {
                this.getView().showTipNotification(stringBuilder.toString());
            }
        }
    }

    private boolean isChangeLetterOfGua() {
        return LetterOfGuaApplyBizTypeEnum.isChangeLetter((String) this.getModel().getValue("biztype"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id matches the CloseCallBack registered in letterOfGuaranteeF7Evt.
        if ("gm_letterofguarantee".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                // 清空担保合同使用记录分录
                this.getModel().deleteEntryData("entry_gcontract");
                ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used.
                ListSelectedRow listSelectedRow = data.get(0);
                fillBackLetterOfGuaranteeData(listSelectedRow.getPrimaryKeyValue());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirm_gcontract_amount".equals(callBackId)) {
            // Only a Yes answer re-invokes submit. The retry carries the variable afterconfirm=1,
            // which separates it from the first submit.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("afterconfirm", "1");
                this.getView().invokeOperation("submit", option);
            }
        }
    }

    /**
     * The change type relabels the description as the application reason, makes the number, fee
     * payment method and description required, and hides the add and delete row buttons. The open
     * type relabels it as a remark, clears any linked letter and its copied values, drops those
     * requirements and shows the buttons. Other types are left untouched. This also runs on every
     * bind.
     */
    private void bizTypeChgEvt() {
        String bizType = (String) this.getModel().getValue("biztype");
        if (LetterOfGuaApplyBizTypeEnum.isChangeLetter(bizType)){
            FieldEdit desc = this.getControl("description");
            desc.setCaption(new LocaleString(ResManager.loadKDString("申请原因", "LetterOfGuaApplyChangeEdit_2", "tmc-gm-formplugin", new Object[0])));
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"letterofguaranteeno", "feepaymentmethod", "description"});
            TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"newentry", "deleteentry"}, Boolean.FALSE);
        } else if(LetterOfGuaApplyBizTypeEnum.isOpenLetter(bizType)) {
            FieldEdit desc = this.getControl("description");
            desc.setCaption(new LocaleString(ResManager.loadKDString("备注", "LetterOfGuaApplyChangeEdit_1", "tmc-gm-formplugin", new Object[0])));
            DynamicObject letterOfGuarantee = (DynamicObject) this.getModel().getValue("letterofguarantee");
            if (!EmptyUtil.isEmpty(letterOfGuarantee)) {// 已关联原保函时清空带出的值
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"letterofguaranteeno", "letterofguarantee"});
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), this.CLEARFIELDS.toArray(new String[0]));
                clearBeneficiaryEntryData();
            }
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"letterofguaranteeno", "feepaymentmethod", "description"});
            TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"newentry", "deleteentry"}, Boolean.TRUE);
        }
    }

    private void setShowGContract() {
        getView().setVisible(showGContract(), "advconap_gcuse");
    }

    private void loadLetterOfGuaranteeNo() {
        // The number field is rebuilt on each bind from the referenced letter's billno, without
        // dirtying the model. Nothing is set when there is no reference.
        DynamicObject letterOfGuarantee = (DynamicObject) this.getModel().getValue("letterofguarantee");
        if (letterOfGuarantee != null) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "letterofguaranteeno", letterOfGuarantee.get("billno"));
        }
    }

    private void letterOfGuaranteeF7Evt() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // A funding organization must be chosen first, because it filters the list below.
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择资金组织。", "LetterOfGuaApplyChangeEdit_0", "tmc-gm-formplugin", new Object[0]));
            return;
        }
        // The list offers only letters of the same organization whose business status is
        // registered and whose bill status is audited.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("gm_letterofguarantee_f7", false, 0,true);
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("org", "=", org.getPkValue()));
        qFilters.add(new QFilter("bizstatus", "=", BizStatusEnum.REGISTERED.getValue()));
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        showParameter.setCloseCallBack(new CloseCallBack(this, "gm_letterofguarantee"));
        this.getView().showForm(showParameter);
    }

    private void fillBackLetterOfGuaranteeData(Object primaryKeyValue) {
        //处理受益人相关字段
        List<String> sList = new ArrayList<>(BENEFICIARYFIELDS.size());
        for (String field : BENEFICIARYFIELDS) {
            sList.add(String.join(".", "entryentity", field));
        }
        //取得保函上对应的字段名称
        List<String> extFields = EntityMapFactory.getDealService(BizRangeTypeEnum.CHANGE.getValue()).getExtSelectorProp("gm_letterofguaapply", "gm_letterofguarantee", BizRangeTypeEnum.CHANGE.getValue(), false);
        extFields.addAll(FILLBACKFIELDS);
        //取得保函上和DO对应的字段
        DynamicObject letterOfGuarantee = TmcDataServiceHelper.loadSingle(primaryKeyValue, "gm_letterofguarantee",
                "billno," + String.join(",", extFields) + "," + String.join(",", sList));
        // The visible number and the hidden reference are set first. The header copy, the
        // beneficiary rows and the extension mapping follow, all without raising data-changed.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "letterofguaranteeno", letterOfGuarantee.get("billno"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "letterofguarantee", letterOfGuarantee.getPkValue());
        this.fillBackLetterOfGuaranteeData(letterOfGuarantee, FILLBACKFIELDS);
        this.fillBackBeneficiaryData(letterOfGuarantee.getDynamicObjectCollection("entryentity"), BENEFICIARYFIELDS);
        //实际业务下扩展数据填充
        EntityMapFactory.getDealService(BizRangeTypeEnum.CHANGE.getValue()).execute(new DynamicObject[]{letterOfGuarantee}, this.getModel(), BizRangeTypeEnum.CHANGE.getValue());
        // Contract usage is loaded only when the panel is shown; otherwise the panel is just
        // hidden.
        if (showGContract()) {
            this.getView().setVisible(Boolean.TRUE, "advconap_gcuse");
            this.loadGContract();
        } else {
            this.getView().setVisible(Boolean.FALSE, "advconap_gcuse");
        }
    }

    /**
     * Each source row becomes one map keyed by the given field names, and the maps are
     * batch-filled into entryentity. An empty source entry yields an empty list.
     */
    private void fillBackBeneficiaryData(DynamicObjectCollection beneficiaryEntry, List<String> fillBackFields) {
        List<Map<String, Object>> gcEntryList = new ArrayList<>(beneficiaryEntry.size());
        for (DynamicObject beneficiary : beneficiaryEntry) {
            Map<String, Object> gcEntry = new HashMap<>(16);
            for (String fillBackFiled : fillBackFields) {
                gcEntry.put(fillBackFiled, beneficiary.get(fillBackFiled));
            }
            gcEntryList.add(gcEntry);
        }
        TmcViewInputHelper.batchFillEntity("entryentity", (AbstractFormDataModel) this.getModel(), gcEntryList);
    }


    /**
     * Each field is copied under an identical key, so both entities must name the field the same
     * way.
     */
    private void fillBackLetterOfGuaranteeData(DynamicObject letterOfGuarantee, List<String> fillBackFields) {
        for (String fillBackFiled : fillBackFields) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), fillBackFiled, letterOfGuarantee.get(fillBackFiled));
        }
    }

}
