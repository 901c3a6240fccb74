/*
 * Provides a base form plugin that pairs each text field with a type combo field and a record id
 * field, as listed by getFieldMap. Clicking a text field opens a list picker chosen from the
 * current type, and typing into it is rejected unless the type is the free-entry value. A picker's
 * close callback writes the picked id and name back into the pair. Extra picks on the two
 * guarantee org fields become new entry rows. Changing a type field clears its text and id, and
 * guaranteePropChange keeps the guarantee way multi-select combo consistent with the "none"
 * option.
 */
package kd.tmc.gm.formplugin.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeWayEnum;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractBaseF7Plugin extends AbstractBasePlugIn {

    /**
     * Maps each text field key to a pair whose left element is the key of its type combo field and
     * whose right element is the key of the field holding the picked record id; every lookup in
     * this class goes through this map.
     */
    protected abstract Map<String, Pair<String, String>> getFieldMap();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners are registered only on the text field keys, so click() fires for them; a
        // null or empty map registers nothing.
        Map<String, Pair<String, String>> fieldMap = getFieldMap();
        if (fieldMap != null && fieldMap.size() > 0) {
            Set<String> fields = fieldMap.keySet().stream().collect(Collectors.toSet());
            this.addClickListeners(fields.toArray(new String[0]));
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        // Typed input on a mapped text field is allowed only when its type equals
        // getTypeOtherValue(); an empty type also fails the equals test, so typing is blocked
        // until a free-entry type is chosen.
        if (getFieldMap().containsKey(key) && EmptyUtil.isNoEmpty(e.getValue())) {
            String typePropDisplayName = getTypeDisplayName(key);
            String baseType = getBaseType(key);
            if (!getTypeOtherValue().equals(baseType)) {
                e.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s非其他类型，不能直接输入，请通过点击选择。", "AbstractBaseF7Plugin_1", "tmc-gm-formplugin", new Object[0]), typePropDisplayName));
                // After cancelling, the field on the current "entryentity" row is redrawn from the
                // model so the rejected text disappears from the screen.
                int entryIdx = getModel().getEntryCurrentRowIndex("entryentity");
                this.getView().updateView(key, 0, entryIdx);
            }
        }
    }

    /**
     * Reads the display name of the paired type combo so messages can name the field the user must
     * set.
     */
    private String getTypeDisplayName(String key) {
        String typeField = getFieldMap().get(key).getLeft();
        ComboEdit control = this.getControl(typeField);
        LocaleString typeDisplayName = control.getProperty().getDisplayName();
        return typeDisplayName.toString();
    }

    /**
     * Type value under which the text field takes free input and no picker opens; subclasses may
     * return another value.
     */
    protected String getTypeOtherValue() {
        return "other";
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        String key = srcControl.getKey();
        if (this.getFieldMap().containsKey(key)) {
            String baseType = this.getBaseType(key);
            // With no type chosen, the user is told to pick one first and no picker opens.
            if (EmptyUtil.isEmpty(baseType)) {
                String typeField = this.getFieldMap().get(key).getLeft();
                ComboEdit control = this.getControl(typeField);
                LocaleString fieldName = control.getProperty().getDisplayName();
                getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%s。", "AbstractBaseF7Plugin_0", "tmc-gm-formplugin", new Object[0]), fieldName));
                return;
            }
            // For the free-entry type nothing opens and the user types the text directly.
            if (!this.getTypeOtherValue().equals(baseType)) {
                this.showF7(key);
            }
        }
    }

    /**
     * 字段联动：类型切换、值切换
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A skipped event leaves both the type clearing and the id reset below undone.
        if (skipHandleTypeChangeOnThisPlugin(e)) {
            return;
        }
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // A type change makes the old pick meaningless, so the paired text is set to "" and the id
        // to 0 on the row of the first change.
        if (getTypeField().contains(key)) {
            String textField = getKeyFromType(key);
            String idField = getFieldMap().get(textField).getRight();
            this.getModel().setValue(textField, "", changeSet[0].getRowIndex());
            this.getModel().setValue(idField, 0L, changeSet[0].getRowIndex());
        }
        // When a text field is emptied its id is reset to 0, so the id never points at a record
        // whose name is gone.
        if (getFieldMap().containsKey(key)) {
            Object newValue = changeSet[0].getNewValue();
            if (EmptyUtil.isEmpty(newValue)) {
                this.getModel().setValue(getFieldMap().get(key).getRight(), 0L, changeSet[0].getRowIndex());
            }
        }
    }

    /**
     * 是否跳过当前子类插件的类型切换联动
     */
    protected boolean skipHandleTypeChangeOnThisPlugin(PropertyChangedArgs e) {
        // Returns true only when a type field changes to the ORG value, so for that switch this
        // class keeps the current text and id.
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (getTypeField().contains(key)) {
            Object newValue = changeSet[0].getNewValue();
            if (newValue != null && GuaranteeTypeEnum.ORG.getValue().equals(newValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ORG and TMCORG pickers get the "orgFuncId" custom parameter; other types add none.
     */
    protected void addCustomParam(String type, ListShowParameter lsp) {
        if (GuaranteeTypeEnum.ORG.getValue().equals(type) || GuaranteeTypeEnum.TMCORG.getValue().equals(type)) {
            lsp.setCustomParam("orgFuncId", "08");
        }
    }

    private void showF7(String textField) {
        String baseType = this.getBaseType(textField);
        String f7FormId = this.getF7FormId(baseType);
        // Types without a form id open nothing, so clicking does nothing.
        if (f7FormId == null) {
            return;
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(f7FormId, false, 3, true);
        // Multi-select is offered only on the guarantor and guaranteed org text fields, and not
        // when their type is ORG.
        if (!GuaranteeTypeEnum.ORG.getValue().equals(baseType) && ("a_guaranteeorgtext".equals(textField) || "b_guaranteedorgtext".equals(textField))) {
            lsp.setMultiSelect(true);
        }
        this.addCustomFilter(textField, lsp);
        this.addCustomParam(baseType, lsp);
        // The callback's action id is the text field key, which closedCallBack uses to find the
        // field pair again.
        CloseCallBack closeCallBack = new CloseCallBack(this, textField);
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String type = e.getActionId();
        if (getFieldMap().containsKey(type)) {
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) e.getReturnData();
            // Return data is null when the picker closes without a selection, and nothing changes
            // then.
            if (selectedRowCol == null) {
                return;
            }
            // The first selected row fills the current row: the id is set without change events,
            // then the text is set normally; because the text is non-empty, propertyChanged does
            // not reset the id.
            Long selectPk = (Long) (selectedRowCol.get(0).getPrimaryKeyValue());
            String name = selectedRowCol.get(0).getName();
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), getFieldMap().get(type).getRight(), selectPk);
            getModel().setValue(type, name);
            // 担保、被担保新增多选处理
            if (Arrays.asList("a_guaranteeorgtext", "b_guaranteedorgtext").contains(type)) {
                // 清空担保额度，不触发数据变更联动
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "a_guaranteeorgtext".equals(type) ? "a_guaranteequota" : "b_guaranteequota", null);
                // The current type combo value is passed on so rows added for the extra picks
                // carry the same type.
                dealNewSelectEntryRow(selectedRowCol, type, (String) getModel().getValue(getFieldMap().get(type).getLeft()));
            }
        }
    }

    private void dealNewSelectEntryRow(ListSelectedRowCollection selectedRowCol, String type, String orgType) {
        // With one or no selected rows the current row already holds the pick, so no rows are
        // added.
        if (selectedRowCol.size() <= 1) {
            return;
        }
        // The bill amount becomes the default amount of every added row.
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        boolean isCrossGuarantee = (boolean) getModel().getValue("iscrossguarantee");
        // 担保方：保留已有分录，追加第一行以外的选中数据
        if ("a_guaranteeorgtext".equals(type)) {
            // The whole guarantor entry is rebuilt: the five fields of each existing row are
            // copied first, then a row with ratio 100 and the full amount is appended for each
            // selection after the first, since selection 0 went into the current row.
            List<Map<String, Object>> guaEntryDataList = new ArrayList<>(selectedRowCol.size());
            DynamicObjectCollection guaranteeCollection = getModel().getEntryEntity("entry_guaranteeorg");
            for (DynamicObject guaranteeEntry : guaranteeCollection) {
                Map<String, Object> entry = new HashMap<>(16);
                entry.put("a_guaranteetype", guaranteeEntry.get("a_guaranteetype"));
                entry.put("a_guaranteeorg", guaranteeEntry.get("a_guaranteeorg"));
                entry.put("a_guaranteeorgtext", guaranteeEntry.get("a_guaranteeorgtext"));
                entry.put("a_gratio", guaranteeEntry.get("a_gratio"));
                entry.put("a_gamount", guaranteeEntry.get("a_gamount"));
                guaEntryDataList.add(entry);
            }
            for (int i = 1; i < selectedRowCol.size(); i++) {
                Map<String, Object> entry = new HashMap<>(16);
                entry.put("a_guaranteetype", orgType);
                entry.put("a_guaranteeorg", selectedRowCol.get(i).getPrimaryKeyValue());
                entry.put("a_guaranteeorgtext", selectedRowCol.get(i).getName());
                entry.put("a_gratio", Constants.ONE_HUNDRED);
                entry.put("a_gamount", amount);
                guaEntryDataList.add(entry);
            }
            // The batch fill runs inside the model's init mode, and the grid is refreshed
            // afterwards so the new rows show.
            getModel().beginInit();
            TmcViewInputHelper.batchFillEntity("entry_guaranteeorg", (AbstractFormDataModel) getModel(), guaEntryDataList);
            getModel().endInit();
            getView().updateView("entry_guaranteeorg");
            // For a cross guarantee the same extra orgs are also added to the guaranteed entry,
            // each at ratio 100 and the full amount.
            if (isCrossGuarantee) {
                dealReGuaEntryRow(selectedRowCol, orgType, amount, Boolean.FALSE);
            }
        }
        // 被担保方：更新被担保方分录数据
        else if ("b_guaranteedorgtext".equals(type)) {
            dealReGuaEntryRow(selectedRowCol, orgType, amount, Boolean.TRUE);
        }
    }

    /**
     * Rebuilds the guaranteed entry with the same copy-then-append scheme; with isCal true each
     * added row takes only what is left of 100 percent and of the amount.
     */
    private void dealReGuaEntryRow(ListSelectedRowCollection selectedRowCol, String orgType, BigDecimal amount, boolean isCal) {
        List<Map<String, Object>> reGuaEntryDataList = new ArrayList<>(selectedRowCol.size());
        DynamicObjectCollection guaranteedCollection = getModel().getEntryEntity("entry_guaranteedorg");
        // Running totals over existing rows and added rows, kept only when isCal is true.
        BigDecimal sumRatio = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (DynamicObject guaranteedEntry : guaranteedCollection) {
            Map<String, Object> entry = new HashMap<>(16);
            entry.put("b_reguaranteetype", guaranteedEntry.get("b_reguaranteetype"));
            entry.put("b_guaranteedorg", guaranteedEntry.get("b_guaranteedorg"));
            entry.put("b_guaranteedorgtext", guaranteedEntry.get("b_guaranteedorgtext"));
            entry.put("b_gratio", guaranteedEntry.get("b_gratio"));
            entry.put("b_gamount", guaranteedEntry.get("b_gamount"));
            reGuaEntryDataList.add(entry);
            if (isCal) {
                sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
                sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
            }
        }
        for (int i = 1; i < selectedRowCol.size(); i++) {
            Map<String, Object> entry = new HashMap<>(16);
            entry.put("b_reguaranteetype", orgType);
            entry.put("b_guaranteedorg", selectedRowCol.get(i).getPrimaryKeyValue());
            entry.put("b_guaranteedorgtext", selectedRowCol.get(i).getName());
            entry.put("b_gratio", Constants.ONE_HUNDRED);
            entry.put("b_gamount", amount);
            reGuaEntryDataList.add(entry);
            if (isCal) {
                // Example with amount 1000 and an existing row at 60 and 600: the first added row
                // gets 40 and 400; the totals reach 100, which is not above 100, so the next row
                // gets 100-100 = 0 and 1000-1000 = 0. If the existing ratios sum to 120, every
                // added row gets zero.
                if (sumRatio.compareTo(Constants.ONE_HUNDRED) > 0) {
                    entry.put("b_gratio", Constants.ZERO);
                    entry.put("b_gamount", Constants.ZERO);
                } else {
                    entry.put("b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio));
                    entry.put("b_gamount", amount.subtract(sumAmount));
                }
                // The added row's share is counted so each later row only gets the remainder.
                sumRatio = sumRatio.add((BigDecimal) entry.get("b_gratio"));
                sumAmount = sumAmount.add((BigDecimal) entry.get("b_gamount"));
            }
        }
        getModel().beginInit();
        TmcViewInputHelper.batchFillEntity("entry_guaranteedorg", (AbstractFormDataModel) getModel(), reGuaEntryDataList);
        getModel().endInit();
        getView().updateView("entry_guaranteedorg");
    }

    protected void addCustomFilter(String textField, ListShowParameter lsp) {
        String type = getBaseType(textField);
        List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();
        // Org pickers hide ids already in their entry, so the same org cannot be picked twice for
        // one side.
        if ("a_guaranteeorgtext".equals(textField)) {
            // 过滤分录已选中的担保方
            Set<Long> filterIds = new HashSet<>(16);
            DynamicObjectCollection guaCollection = getModel().getEntryEntity("entry_guaranteeorg");
            filterIds.addAll(guaCollection.stream().map(entry -> entry.getLong("a_guaranteeorg")).collect(Collectors.toList()));
            lspQFilter.add(new QFilter("id", "not in", filterIds));
        } else if ("b_guaranteedorgtext".equals(textField)) {
            // 过滤分录已选中的被担保方
            Set<Long> filterIds = new HashSet<>(16);
            DynamicObjectCollection reGuaCollection = getModel().getEntryEntity("entry_guaranteedorg");
            filterIds.addAll(reGuaCollection.stream().map(entry -> entry.getLong("b_guaranteedorg")).collect(Collectors.toList()));
            lspQFilter.add(new QFilter("id", "not in", filterIds));
        }
        // Bank types list only enabled institutions whose institution type is bank; the non-bank
        // type lists enabled ones of any other type.
        if (GuaranteeTypeEnum.TMCBANK.getValue().equals(type)) {
            //只能选择可用的银行
            lspQFilter.add(new QFilter("finorgtype.type", "=", FinOrgTypeEnum.BANK.getValue()).and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())));
        } else if (GuaranteeTypeEnum.TMCNOTBANK.getValue().equals(type)) {
            //只能选择可用的非银行金融机构
            lspQFilter.add(new QFilter("finorgtype.type", "!=", FinOrgTypeEnum.BANK.getValue()).and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())));
        } else if (OppUnitTypeEnum.CUSTOMER.getValue().equals(type) || OppUnitTypeEnum.SUPPLIER.getValue().equals(type)) {
            // Customer and supplier lists show enabled records, narrowed by the platform's base
            // data filter for the bill's main org when the bill has a main org with a value.
            lspQFilter.add(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));
            String mainOrg = getModel().getDataEntityType().getMainOrg();
            if (EmptyUtil.isNoEmpty(mainOrg)) {
                DynamicObject org = (DynamicObject) getModel().getValue(mainOrg);
                if (EmptyUtil.isNoEmpty(org)) {
                    lspQFilter.add(BaseDataServiceHelper.getBaseDataFilter(type, org.getLong("id")));
                }
            }
        }
        // Subclass hook; any non-null filter is added after the built-in ones.
        QFilter customFilter = this.getCustomFilter(textField, type);
        if (customFilter != null) {
            lspQFilter.add(customFilter);
        }
    }

    protected QFilter getCustomFilter(String textField, String type) {
        return null;
    }

    /**
     * Returns the type value itself when it equals an OppUnitTypeEnum value, so that value serves
     * as the list form id; any other type gives null and no picker opens unless a subclass
     * overrides this.
     */
    protected String getF7FormId(String type) {
        for (OppUnitTypeEnum value : OppUnitTypeEnum.values()) {
            if (value.getValue().equals(type)) {
                return value.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the current value of the type combo paired with the given text field; the text field
     * must be a map key.
     */
    private String getBaseType(String textField) {
        String typeField = getFieldMap().get(textField).getLeft();
        return (String) this.getModel().getValue(typeField);
    }

    /**
     * Collects the type field keys of all pairs, giving an empty set when the map is null.
     */
    private Set<String> getTypeField() {
        Map<String, Pair<String, String>> fieldMap = getFieldMap();
        if (fieldMap == null) {
            return Collections.EMPTY_SET;
        }
        return fieldMap
                .entrySet()
                .stream()
                .map(field -> field.getValue().getLeft())
                .collect(Collectors.toSet());
    }

    /**
     * Reverse lookup from a type field key to its text field key; if several text fields share one
     * type field, the one returned depends on map iteration order.
     */
    private String getKeyFromType(String type) {
        Map<String, Pair<String, String>> fieldMap = getFieldMap();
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


    /*
     * <li>申请担保方式共5种：保证，保证金，抵押，质押，其他，后增加无，选择无情况则其他项不可选中，并且清空其他的值，当其他不选中情况，无可用</li>
     */
    public void guaranteePropChange(PropertyChangedArgs e) {
        // The multi-select value is a comma-delimited string of way values, and only the first
        // change of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        ComboEdit guarantee = this.getControl("guaranteeway");
        List<ComboItem> data = new ArrayList<>(8);
        // 旧值非全选、新值为全选且含"无"时，只保留5种方式；其余情况按是否含"无"重置下拉项
        if (
                (oldValue != null && checkWay((String) oldValue))
                        || newValue == null
                        || !checkWay((String) newValue)
                        || !((String) newValue).contains(GuaranteeWayEnum.NONE.getValue())) {
            // Picking "none" leaves it as the only item and the only value, set without firing
            // another property change.
            if (newValue != null && ((String) newValue).contains(GuaranteeWayEnum.NONE.getValue())) {
                data.add(new ComboItem(new LocaleString(GuaranteeWayEnum.getName(GuaranteeWayEnum.NONE.getValue())), GuaranteeWayEnum.NONE.getValue()));
                guarantee.setComboItems(data);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteeway", GuaranteeWayEnum.NONE.getValue());
            } else {
                //不影响数据
                data.add(new ComboItem(new LocaleString(GuaranteeWayEnum.getName(GuaranteeWayEnum.ENSURE.getValue())), GuaranteeWayEnum.ENSURE.getValue()));
                data.add(new ComboItem(new LocaleString(GuaranteeWayEnum.getName(GuaranteeWayEnum.ENSUAMT.getValue())), GuaranteeWayEnum.ENSUAMT.getValue()));
                data.add(new ComboItem(new LocaleString(GuaranteeWayEnum.getName(GuaranteeWayEnum.MORTGAGE.getValue())), GuaranteeWayEnum.MORTGAGE.getValue()));
                data.add(new ComboItem(new LocaleString(GuaranteeWayEnum.getName(GuaranteeWayEnum.PLEDGE.getValue())), GuaranteeWayEnum.PLEDGE.getValue()));
                data.add(new ComboItem(new LocaleString(GuaranteeWayEnum.getName(GuaranteeWayEnum.OTHER.getValue())), GuaranteeWayEnum.OTHER.getValue()));
                data.add(new ComboItem(new LocaleString(GuaranteeWayEnum.getName(GuaranteeWayEnum.NONE.getValue())), GuaranteeWayEnum.NONE.getValue()));
                guarantee.setComboItems(data);
            }
        } else {
            // On select-all, "none" is dropped and the value is set to the five real ways in the
            // combo's delimited form.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteeway", ",ensure,ensuamt,mortgage,pledge,other,");
        }
    }

    // 判断当前是否包含除"无"以外的全部5种情况
    private boolean checkWay(String val) {
        // Plain substring checks on the delimited value; val must not be null.
        return val.contains(GuaranteeWayEnum.ENSURE.getValue())
                && val.contains(GuaranteeWayEnum.ENSUAMT.getValue())
                && val.contains(GuaranteeWayEnum.MORTGAGE.getValue())
                && val.contains(GuaranteeWayEnum.PLEDGE.getValue())
                && val.contains(GuaranteeWayEnum.OTHER.getValue());
    }

}
