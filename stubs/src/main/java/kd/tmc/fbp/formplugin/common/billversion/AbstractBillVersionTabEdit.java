// Stand-in for the treasury framework's AbstractBillVersionTabEdit: a bill's change-history tab, and the view of one past version.
package kd.tmc.fbp.formplugin.common.billversion;

import static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.toLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The history tab lists the bill's change-history records (BillChangeHistoryHelper.ENTITY, billid = this bill) in the
 * modify entry, one row each, columns from getShowFieldProp(): "h_x" is field x of the history record, "p_x" (any
 * one-word prefix) is field x of the bill as it was in that version; a ".id" suffix reads a base data's id into the
 * column named without it. Clicking the version opens this form on the bill with custom parameter openHistoryId: that
 * view shows the version (header, and the entries of getEntryNameAndEntryKey() whose rows have their key field),
 * read-only, without the hidden buttons, and tips what differs from the current bill (getBizBillInfo()).
 * Clicking the apply number opens the change application (getApplyBillEntity(), id h_applyid).
 */
public abstract class AbstractBillVersionTabEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    private static final String OPEN_HISTORY_ID = "openHistoryId";

    private static final List<String> NOT_COMPARED = Arrays.asList("id", "modifier", "modifytime");

    // the history record's own fields among the columns
    protected List<String> hisHeadFields = Arrays.asList("h_id", "h_reason", "h_version", "h_applyid", "h_applycreate",
            "h_applybillno", "h_creator", "h_createtime");

    protected abstract String getApplyBillEntity();

    // entry name -> the field that identifies its rows
    protected abstract Map<String, String> getEntryNameAndEntryKey();

    protected abstract String getModifyTabName();

    protected abstract String getModifyEntryName();

    protected abstract List<String> getShowFieldProp();

    protected abstract String getClickVersion();

    protected abstract String getClickApplyNo();

    protected abstract List<String> getHiddenButton();

    protected abstract LocaleString getFormTitle();

    // the current bill, serialized to Base64
    protected abstract String getBizBillInfo();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.getView().<EntryGrid>getControl(getModifyEntryName()).addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object historyId = this.getView().getFormShowParameter().getCustomParam(OPEN_HISTORY_ID);
        if (historyId != null) {
            showHistoryVersion(historyId);
        } else {
            initModifyInfo();
        }
    }

    // (re)fills the history tab from the stored change-history records; the tab shows only when there are some
    protected void initModifyInfo() {
        IDataModel model = this.getModel();
        String entry = getModifyEntryName();
        TableValueSetter vs = new TableValueSetter();
        LinkedHashMap<String, String> maps = new LinkedHashMap<>();
        for (String field : getShowFieldProp()) {
            vs.addField(columnOf(field));
            maps.put(sourceOf(field), field);
        }
        DynamicObject[] historys = loadHistorys(model.getValue("id"));
        dealVsEntryInfo(historys, vs, maps);
        boolean changed = model.getDataChanged();
        model.beginInit();
        model.deleteEntryData(entry);
        if (vs.getCount() > 0) {
            ((AbstractFormDataModel) model).batchCreateNewEntryRow(entry, vs);
        }
        model.endInit();
        model.setDataChanged(changed);
        this.getView().updateView(entry);
        this.getView().setVisible(historys.length > 0, getModifyTabName());
    }

    /**
     * One vs row per history record, values in the order of maps (source field -> column's show field):
     * history-record fields for hisHeadFields, else the version's bill fields.
     */
    protected void dealVsEntryInfo(DynamicObject[] historys, TableValueSetter vs, LinkedHashMap<String, String> maps) {
        for (DynamicObject history : historys) {
            DynamicObject bill = BillChangeHistoryHelper.deserializeBillInfo(history);
            List<Object> row = new ArrayList<>(maps.size());
            for (Map.Entry<String, String> map : maps.entrySet()) {
                if (hisHeadFields.contains(map.getValue())) {
                    row.add(history.get(map.getKey()));
                } else {
                    row.add(valueOf(bill, map.getKey()));
                }
            }
            vs.addRow(row.toArray());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String field = evt.getFieldName();
        int row = evt.getRowIndex();
        if (field.equals(getClickVersion())) {
            Object historyId = this.getModel().getValue(columnOf("h_id"), row);
            if (EmptyUtil.isNoEmpty(historyId)) {
                BillShowParameter parameter = viewParameter(this.getView().getFormShowParameter().getFormId(),
                        this.getModel().getValue("id"));
                parameter.setCustomParam(OPEN_HISTORY_ID, historyId);
                parameter.setCaption(getFormTitle().toString());
                this.getView().showForm(parameter);
            }
        } else if (field.equals(getClickApplyNo())) {
            Object applyId = this.getModel().getValue(columnOf("h_applyid"), row);
            if (EmptyUtil.isNoEmpty(applyId)) {
                this.getView().showForm(viewParameter(getApplyBillEntity(), applyId));
            }
        }
    }

    // the bill opened read-only in a new tab
    private static BillShowParameter viewParameter(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        return parameter;
    }

    // this view shows the version stored in the history record, read-only
    private void showHistoryVersion(Object historyId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle(historyId, BillChangeHistoryHelper.ENTITY, "id,billinfo");
        DynamicObject version = history == null ? null : BillChangeHistoryHelper.deserializeBillInfo(history);
        if (version == null) {
            return;
        }
        IDataModel model = this.getModel();
        Map<String, String> entryKeys = getEntryNameAndEntryKey();
        model.beginInit();
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || !version.containsProperty(name)) {
                continue;
            }
            Object value = version.get(name);
            if (value instanceof DynamicObjectCollection) {
                if (entryKeys.containsKey(name)) {
                    copyEntry(model, name, entryKeys.get(name), (DynamicObjectCollection) value);
                }
            } else if (!(property instanceof DynamicCollectionProperty)) {
                model.setValue(name, value);
            }
        }
        model.endInit();
        model.setDataChanged(false);
        this.getView().updateView();
        this.getView().setVisible(Boolean.FALSE, getHiddenButton().toArray(new String[0]));
        this.getView().setVisible(Boolean.FALSE, getModifyTabName());
        this.getView().setStatus(OperationStatus.VIEW);
        tipDifferences(version);
    }

    private void copyEntry(IDataModel model, String entry, String keyField, DynamicObjectCollection rows) {
        model.deleteEntryData(entry);
        for (DynamicObject source : rows) {
            if (source.containsProperty(keyField) && EmptyUtil.isEmpty(source.get(keyField))) {
                continue;
            }
            int row = model.createNewEntryRow(entry);
            for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
                Object value = source.get(property.getName());
                if (!"id".equals(property.getName()) && !"seq".equals(property.getName())
                        && !(value instanceof DynamicObjectCollection)) {
                    model.setValue(property.getName(), value, row);
                }
            }
        }
    }

    // a tip naming the header fields and the entries (by their rows' keys) in which the version differs from the current bill
    private void tipDifferences(DynamicObject version) {
        String current = getBizBillInfo();
        DynamicObject bill = current == null ? null : SerializationUtils.<DynamicObject>deSerializeFromBase64(current);
        if (bill == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        Map<String, List<Object>> diffs = DynamicObjectCompareHelper.entriesDiffering(
                DynamicObjectCompareHelper.dynamicObj2Map(version, true), DynamicObjectCompareHelper.dynamicObj2Map(bill, true));
        for (Map.Entry<String, String> entry : getEntryNameAndEntryKey().entrySet()) {
            if (version.containsProperty(entry.getKey()) && bill.containsProperty(entry.getKey())
                    && !keysOf(version, entry.getKey(), entry.getValue()).equals(keysOf(bill, entry.getKey(), entry.getValue()))) {
                diffs.put(entry.getKey(), Collections.emptyList());
            }
        }
        for (IDataEntityProperty property : this.getModel().getDataEntityType().getProperties()) {
            if (diffs.containsKey(property.getName()) && !NOT_COMPARED.contains(property.getName())) {
                names.add(property.getDisplayName().toString());
            }
        }
        if (!names.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("与当前版本相比有修改：%s",
                    "AbstractBillVersionTabEdit_0", "tmc-gm-formplugin", new Object[0]), String.join("、", names)));
        }
    }

    private static Set<Object> keysOf(DynamicObject bill, String entry, String keyField) {
        Set<Object> keys = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            if (row.containsProperty(keyField)) {
                Object key = row.get(keyField);
                keys.add(key instanceof DynamicObject ? ((DynamicObject) key).getPkValue() : key);
            }
        }
        keys.remove(null);
        return keys;
    }

    private static DynamicObject[] loadHistorys(Object billId) {
        if (EmptyUtil.isEmpty(billId)) {
            return new DynamicObject[0];
        }
        DynamicObject[] historys = BusinessDataServiceHelper.load(BillChangeHistoryHelper.ENTITY,
                "id,billid,version,reason,applyid,applybillno,applycreate,creator,createtime,billinfo",
                new QFilter[]{new QFilter("billid", "=", toLong(billId))}, null);
        Arrays.sort(historys, (a, b) -> Long.compare(toLong(a.getPkValue()), toLong(b.getPkValue())));
        return historys;
    }

    // "a_currency.id" -> column "a_currency"
    private static String columnOf(String showField) {
        return showField.endsWith(".id") ? showField.substring(0, showField.length() - 3) : showField;
    }

    // "h_version" -> "version" (of the history record); "a_currency.id" -> "currency.id" (of the version's bill)
    private static String sourceOf(String showField) {
        int underscore = showField.indexOf('_');
        return underscore < 0 ? showField : showField.substring(underscore + 1);
    }

    private static Object valueOf(DynamicObject bill, String path) {
        if (bill == null) {
            return null;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        return bill.containsProperty(head) ? bill.get(path) : null;
    }
}
