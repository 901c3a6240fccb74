/*
 * Makes a text field on the pledge bill work either as free text or as a list lookup, depending on
 * the "source" string of the pledge type chosen in a paired basedata field. getFieldMap links each
 * text field to its type field (left) and to the field that holds the picked record's id (right),
 * and every other method reads its pairings from it. Clicking the text field checks that a
 * real-right holder and a known source are set, then opens that source's list form with filters on
 * status, holder organization and authorized bank organizations. The close callback writes the
 * picked id, number, name and, for deposits and finance subscriptions, amounts and dates back into
 * the model. Typing a value is refused while the type has a known source, and changing the type
 * clears both the text and the id.
 */
package kd.tmc.gm.formplugin.pledgebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.PledgeSourceEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据质押类型的来源实现动态F7显示
 */
public class PledgeBillNoF7Edit extends AbstractBasePlugIn {

    // 存储动态显示F7的控件，key-文本字段，left-类型字段，right-关联ID字段
    private Map<String, Pair<String, String>> getFieldMap() {
        // A new map is built on every call, so no state is shared through it; it holds a single
        // pairing, hence the initial capacity of 1.
        Map<String, Pair<String, String>> fieldMap =  new HashMap<>(1);
        fieldMap.put("pledgetextno", Pair.of("pledgetypeid", "pledgeno"));
        return fieldMap;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Map<String, Pair<String, String>> fieldMap = this.getFieldMap();
        if (fieldMap != null && fieldMap.size() > 0) {
            // Only the text fields (the map keys) get click listeners; the type and id fields keep
            // their normal behavior.
            Set<String> fields = fieldMap.keySet().stream().collect(Collectors.toSet());
            // 添加点击事件
            this.addClickListeners(fields.toArray(new String[0]));
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if (this.getFieldMap().containsKey(key)) {
            // Only a non-empty typed value is checked, so clearing the field always posts back,
            // and propertyChanged then resets the linked id to 0.
            if (!EmptyUtil.isNoEmpty(e.getValue())) {
                return;
            }
            // The display name is null when the type field is empty or its source matches no
            // PledgeSourceEnum value.
            String typePropDisplayName = getTypeDisplayName(key);
            String typePropValue = this.getBaseType(key);
            // With a known source the typed text is cancelled and updateView(key) redraws the
            // field from the model, so the rejected text disappears; with an empty or unmatched
            // source the text is kept as free input.
            if (this.isNotOtherTypeValue(typePropValue)) {
                e.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s非空来源，不能直接输入，请通过点击选择。", "PledgeBillNoF7Edit_2", "tmc-gm-formplugin", new Object[0]), typePropDisplayName));
                this.getView().updateView(key);
            }
        }
    }

    /**
     * Reads the type field paired with key and returns the localized name of the PledgeSourceEnum
     * constant whose value equals the type's "source" string, or null when nothing matches.
     */
    private String getTypeDisplayName(String key) {
        String typeField = this.getFieldMap().get(key).getLeft();
        DynamicObject pledgeType = (DynamicObject) this.getModel().getValue(typeField);
        if (EmptyUtil.isEmpty(pledgeType)) {
            return null;
        }
        for (PledgeSourceEnum pledgeSource : PledgeSourceEnum.values()) {
            if (pledgeSource.getValue().equals(pledgeType.getString("source"))) {
                return pledgeSource.getName().loadKDString();
            }
        }
        return null;
    }

    /**
     * True only when baseType equals the value of some PledgeSourceEnum constant; null or an
     * unmatched string gives false, which beforeFieldPostBack and click both treat as free-text
     * mode.
     */
    protected boolean isNotOtherTypeValue(String baseType) {
        for (PledgeSourceEnum pledgeSource : PledgeSourceEnum.values()) {
            if (pledgeSource.getValue().equals(baseType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        String key = srcControl.getKey();
        if (this.getFieldMap().containsKey(key)) {
            // 物权人
            Long realRightPersonId = (Long) this.getModel().getValue("realrightpersonid");
            // The holder is checked before anything else because addCustomFilter uses it as the
            // org.id filter for every source.
            if (EmptyUtil.isEmpty(realRightPersonId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物权人。", "PledgeBillNoF7Edit_0", "tmc-gm-formplugin", new Object[0]));
                return;
            }
            // 基础类型
            String baseType = this.getBaseType(key);
            // This branch covers both an unset type field (getBaseType returns null) and a type
            // whose source is empty; either way the user is told to type the value instead.
            if (EmptyUtil.isEmpty(baseType)) {
                // 基础字段类型名称
                String typeField = this.getFieldMap().get(key).getLeft();
                BasedataEdit pledgeTypeEdit = this.getControl(typeField);
                LocaleString fieldName = pledgeTypeEdit.getProperty().getDisplayName();
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s空来源，不能通过点击选择，请直接输入。", "PledgeBillNoF7Edit_1", "tmc-gm-formplugin", new Object[0]), fieldName));
                return;
            }

            // A non-empty source that matches no enum value falls through here with neither a
            // lookup nor a message.
            if(isNotOtherTypeValue(baseType)) {
                this.showF7(key);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // A type change clears the text and sets the id to 0, so a record picked under the
        // previous type is not kept with the new one.
        if (this.getTypeField().contains(key)) {
            // 如果是类型字段发生变化，则名称清空
            String textField = this.getKeyFromType(key);
            // textField is not null here, because key was found among the left values of the same
            // map that getKeyFromType searches.
            String idField = this.getFieldMap().get(textField).getRight();
            this.getModel().setValue(textField, "");
            this.getModel().setValue(idField, 0l);
        }
        if (this.getFieldMap().containsKey(key)) {
            // Only the first change entry is read.
            Object newValue = changeSet[0].getNewValue();
            // Clearing the text sets the linked id to 0, so the id never points at a record whose
            // number is no longer shown.
            if (EmptyUtil.isEmpty(newValue)) {
                // 文本字段被清空时，把关联值设置为0
                this.getModel().setValue(this.getFieldMap().get(key).getRight(), 0l);
            }
        }
    }

    /**
     * Resolves the list form from the type's source, adds the filters, and registers this plugin
     * as the close callback; an unmatched source opens nothing.
     */
    private void showF7(String textField) {
        // 基础类型
        String baseType = this.getBaseType(textField);
        String f7FormId = this.getF7FormId(baseType);
        if (f7FormId == null) {
            return;
        }
        // 显示F7
        ListShowParameter lsp = ShowFormHelper.createShowListForm(f7FormId, false, 3, true);
        // 自定义过滤参数
        this.addCustomFilter(textField, lsp);
        // The callback action id is the text field key, which closedCallBack uses to find the id
        // field and source for the returned row.
        CloseCallBack closeCallBack = new CloseCallBack(this, textField);
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }

    /**
     * 增加过滤条件
     */
    protected void addCustomFilter(String textField, ListShowParameter lsp) {
        // Appends source-specific conditions in place to the list's QFilter list; a source
        // matching none of the three branches adds no filters.
        String source = this.getBaseType(textField);
        // 物权人
        Long realRightPersonId = (Long) this.getModel().getValue("realrightpersonid");
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        // Fixed assets must be audited and belong to the organization chosen as real-right holder.
        if (PledgeSourceEnum.FIXED_ASSETS.getValue().equals(source)) {
            // 审核状态
            qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            // 所属组织
            qFilters.add(new QFilter("org.id", "=", realRightPersonId));
        } else if (PledgeSourceEnum.DEPOSIT_MANAGEMENT.getValue().equals(source)) {
            // 投资类型
            qFilters.add(new QFilter("investvarieties.investtype", "in", InvestTypeEnum.getFixedGroup()));
            // 审核状态
            qFilters.add(new QFilter("billstatus","=",BillStatusEnum.AUDIT.getValue()));
            // 业务状态
            qFilters.add(new QFilter("bizstatus","in", Arrays.asList("subscribe_done","subscribe_part")));
            // This not-audited condition first selects release records still in progress; each
            // one's sourcebillid names a deposit that is then left out of the list.
            QFilter queryQFilter = new QFilter("billstatus","!=",BillStatusEnum.AUDIT.getValue());
            List<Long> paramIds = new ArrayList<>();
            DynamicObjectCollection releaseIds = QueryServiceHelper.query("cim_release", "sourcebillid", queryQFilter.toArray());
            if(EmptyUtil.isNoEmpty(releaseIds)){
                for (DynamicObject releaseIdDo : releaseIds) {
                    paramIds.add(releaseIdDo.getLong("sourcebillid"));
                }
            }
            // 公共存单开出且未审核的存单不能被选择关联
            queryQFilter.and(new QFilter("isredepositgenerate","=",Boolean.TRUE));
            // Deposits picked by this second query (the not-audited condition plus
            // isredepositgenerate true) also have their ids added to the exclusion list.
            DynamicObjectCollection depositIds = QueryServiceHelper.query("cim_deposit", "id", queryQFilter.toArray());
            if(EmptyUtil.isNoEmpty(depositIds)){
                for (DynamicObject depositIdDo : depositIds) {
                    paramIds.add(depositIdDo.getLong("id"));
                }
            }
            // Excludes every deposit collected by both queries above, in a single condition.
            qFilters.add(new QFilter("id","not in",paramIds));
            // 所属组织
            qFilters.add(new QFilter("org.id", "=", realRightPersonId));
            // 所属组织从有权银行类组织中获取
            String appId = this.getView().getFormShowParameter().getAppId();
            // The holder organization must also be among the bank-type organizations the current
            // user is authorized for in this app and entity; with the equality filter above, only
            // records of the holder pass, and only when the holder is in that list.
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),appId, "cim_deposit", "47150e89000000ac");
            qFilters.add(new QFilter("org.id", "in", orgIdList));
        } else if (PledgeSourceEnum.INVESTMENT_FINANCE.getValue().equals(source)) {
            // 审核状态
            qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            // 业务状态
            qFilters.add(new QFilter("finservicestatus", "in", Arrays.asList("subscribe_done","subscribe_part")));
            // Same pattern as deposits: redemptions not yet audited name, through sourcebillid,
            // finance subscriptions that are left out of the list.
            QFilter queryQFilter = new QFilter("billstatus","!=",BillStatusEnum.AUDIT.getValue());
            List<Long> paramIds = new ArrayList<>();
            DynamicObjectCollection redeemIds = QueryServiceHelper.query("cim_redeem", "sourcebillid", queryQFilter.toArray());
            if(EmptyUtil.isNoEmpty(redeemIds)){
                for (DynamicObject redeemIdDo : redeemIds) {
                    paramIds.add(redeemIdDo.getLong("sourcebillid"));
                }
            }
            qFilters.add(new QFilter("id","not in",paramIds));
            // 所属组织
            qFilters.add(new QFilter("org.id", "=", realRightPersonId));
            // 所属组织从有权银行类组织中获取
            String appId = this.getView().getFormShowParameter().getAppId();
            // Authorization is checked against cim_finsubscribe here instead of cim_deposit.
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),appId, "cim_finsubscribe", "47150e89000000ac");
            qFilters.add(new QFilter("org.id", "in", orgIdList));
        }
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String type = e.getActionId();
        // The action id equals the text field key set in showF7, so callbacks from other forms are
        // ignored.
        if (this.getFieldMap().containsKey(type)) {
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) e.getReturnData();
            // A null result means the list closed without a selection; the model is left
            // unchanged.
            if (selectedRowCol == null) {
                return;
            }
            // Only the first selected row is used.
            Long selectPk = (Long) selectedRowCol.get(0).getPrimaryKeyValue();
            // The id is stored in the right-hand field through TmcViewInputHelper, and the number
            // shown in the text field is read back from the source entity by that id.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), this.getFieldMap().get(type).getRight(), selectPk);
            // 基础类型
            String source = this.getBaseType(type);
            if (PledgeSourceEnum.FIXED_ASSETS.getValue().equals(source)) {
                QFilter qFilter = new QFilter("id", "=", selectPk);
                DynamicObject cardRealBaseDo = QueryServiceHelper.queryOne(PledgeSourceEnum.FIXED_ASSETS.getFormId(), "number,assetname", qFilter.toArray());
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), type, cardRealBaseDo.getString("number"));
                this.getModel().setValue("pledgename", cardRealBaseDo.get("assetname"));
                // For fixed assets the two values stay open for manual entry, unlike the deposit
                // and finance branches, which fill and lock them.
                this.getView().setEnable(true, new String[]{"originalvalue", "initialappraisedvalue"});
            } else if (PledgeSourceEnum.DEPOSIT_MANAGEMENT.getValue().equals(source)) {
                QFilter qFilter = new QFilter("id", "=", selectPk);
                // Values are taken from the deposit's surplus amount and its interest and expiry
                // dates.
                DynamicObject depositDo = QueryServiceHelper.queryOne(PledgeSourceEnum.DEPOSIT_MANAGEMENT.getFormId(), "number,investvarieties.name,surplusamount,intdate,expiredate", qFilter.toArray());
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), type, depositDo.getString("number"));
                this.getModel().setValue("pledgename", depositDo.get("investvarieties.name"));
                // 原币质押金额、初始评估价值设置
                this.getModel().setValue("originalvalue", depositDo.get("surplusamount"));
                this.getModel().setValue("initialappraisedvalue", depositDo.get("surplusamount"));
                // 起始日、到期日带入
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "begindate", depositDo.get("intdate"));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"enddate", depositDo.get("expiredate"));
                // 设置为不可手工录入
                TmcViewInputHelper.registerDisableStatus(getView(), new String[]{"originalvalue", "initialappraisedvalue"});
            } else if(PledgeSourceEnum.INVESTMENT_FINANCE.getValue().equals(source)) {
                QFilter qFilter = new QFilter("id", "=", selectPk);
                DynamicObject finSubscribeDo = QueryServiceHelper.queryOne(PledgeSourceEnum.INVESTMENT_FINANCE.getFormId(),
                        "number,investvarieties.name,redeemway,surplusamount,surpluscopies,iopv,intdate,expiredate", qFilter.toArray());
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), type, finSubscribeDo.getString("number"));
                this.getModel().setValue("pledgename", finSubscribeDo.get("investvarieties.name"));
                // 原币质押金额、初始评估价值设置（根据赎回方式）
                if("amount_redeem".equals(finSubscribeDo.getString("redeemway"))){
                    this.getModel().setValue("originalvalue", finSubscribeDo.get("surplusamount"));
                    this.getModel().setValue("initialappraisedvalue", finSubscribeDo.get("surplusamount"));
                }else{
                    // For example, 1000 remaining copies at an iopv of 1.05 give 1050 for both the
                    // original and the initial appraised value.
                    this.getModel().setValue("originalvalue", finSubscribeDo.getBigDecimal("surpluscopies").multiply(finSubscribeDo.getBigDecimal("iopv")));
                    this.getModel().setValue("initialappraisedvalue", finSubscribeDo.getBigDecimal("surpluscopies").multiply(finSubscribeDo.getBigDecimal("iopv")));
                }
                // 起始日、到期日带入
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "begindate", finSubscribeDo.get("intdate"));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),"enddate", finSubscribeDo.get("expiredate"));
                // 设置为不可手工录入
                TmcViewInputHelper.registerDisableStatus(getView(), new String[]{"originalvalue", "initialappraisedvalue"});
            }
        }
    }

    /**
     * 根据基础类型获取F7动态表单
     * @return 动态表单ID
     */
    protected String getF7FormId(String type) {
        // Maps a source value to its list form id; null for an unmatched type, in which case
        // showF7 opens nothing.
        for (PledgeSourceEnum value : PledgeSourceEnum.values()) {
            if (value.getValue().equals(type)) {
                return value.getFormId();
            }
        }
        return null;
    }

    /**
     * 获取基础类型
     */
    private String getBaseType(String textField) {
        // 基础字段值
        String typeField = this.getFieldMap().get(textField).getLeft();
        // 基础类型
        DynamicObject pledgeType = (DynamicObject) this.getModel().getValue(typeField);
        // Null when no pledge type is chosen; callers treat null like an empty source.
        if (EmptyUtil.isEmpty(pledgeType)) {
            return null;
        }
        return pledgeType.getString("source");
    }

    /**
     * 获取类型字段
     */
    private Set<String> getTypeField() {
        // Collects the type-field names (left values) so propertyChanged can tell a type change
        // from other field changes.
        Map<String, Pair<String, String>> fieldMap = this.getFieldMap();
        if (fieldMap == null) {
            return Collections.EMPTY_SET;
        }
        return fieldMap.entrySet()
                .stream()
                .map(o -> o.getValue().getLeft())
                .collect(Collectors.toSet());
    }

    /**
     * 根据类型字段获取编辑文本字段
     */
    private String getKeyFromType(String type) {
        // Reverse lookup from a type field to its text field; returns the first match, or null for
        // an empty or unknown type.
        Map<String, Pair<String, String>> fieldMap = this.getFieldMap();
        if (EmptyUtil.isEmpty(type) || fieldMap == null) {
            return null;
        }
        for (Map.Entry<String, Pair<String, String>> field : fieldMap.entrySet()) {
            if (type.equals(field.getValue().getLeft())) {
                return field.getKey();
            }
        }
        return null;
    }
}
