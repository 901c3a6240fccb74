// Stand-in for the Kingdee platform's operation services: entry-row operations, draws, save and status operations on the store.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;

final class Operations {
    private static final List<String> ENTRY_OPS = Arrays.asList("newentry", "insertentry", "deleteentry", "copyentryrow");
    private static final List<String> NO_SELECT_OPS = Arrays.asList("new", "addnew", "refresh", "close", "exit");

    private Operations() {
    }

    static boolean isNoSelectOp(String key) {
        return NO_SELECT_OPS.contains(key);
    }

    /** The entry-row operation kind of an operation key (metadata line `opkey newentry entry`), or null. */
    private static String entryKind(Meta meta, String key) {
        String kind = meta == null ? null : meta.typeOf(key);
        return kind != null && ENTRY_OPS.contains(kind) ? kind : null;
    }

    /** The entry an entry-row operation works on: the metadata line's argument. */
    static String entryOf(StubView view, String key) {
        return entryKind(view.getMeta(), key) == null ? null : view.getMeta().argOf(key);
    }

    static void perform(StubView view, FormOperate op, String entry, OperationResult result) {
        String key = op.getOperateKey();
        StubModel model = (StubModel) view.getModel();
        if (entry != null) {
            entryOperation(view, model, entryKind(view.getMeta(), key), entry, result);
            return;
        }
        if (view.getMeta() != null && "draw".equals(view.getMeta().typeOf(key))) {
            draw(view, view.getMeta().argOf(key).split("\\s+"));
            return;
        }
        switch (key) {
            case "save":
                if (!view.isList()) {
                    save(view, model, result);
                }
                break;
            case "submit":
                if (!refusedForContractAmount(view, model, op.getOption(), result)) {
                    setStatus(view, model, "B", result);
                }
                break;
            case "audit":
                setStatus(view, model, "C", result);
                break;
            case "unsubmit":
            case "unaudit":
                setStatus(view, model, "A", result);
                break;
            case "delete":
                delete(view, model, result);
                break;
            case "refresh":
                refresh(view, model);
                break;
            case "copy":
                if (!view.isList()) {
                    copy(view, model);
                }
                break;
            default:
                break;
        }
    }

    private static void entryOperation(StubView view, StubModel model, String kind, String entry, OperationResult result) {
        int current = model.getEntryCurrentRowIndex(entry);
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        switch (kind) {
            case "newentry":
            case "insertentry":
                view.addRow(entry);
                break;
            case "deleteentry":
                if (current >= rows.size() || !view.deleteRows(entry, current)) {
                    result.setSuccess(false);
                }
                break;
            default:
                if (current >= rows.size()) {
                    result.setSuccess(false);
                    break;
                }
                DynamicObject src = rows.get(current);
                copyFields(src, rows.get(view.addRow(entry)));
                break;
        }
    }

    /** Sets the bill's status field (billstatus, else status) when it has one; with onlyWhenEmpty, only when it is empty. */
    static void setStatusField(DynamicObject obj, String status, boolean onlyWhenEmpty) {
        String field = obj.containsProperty("billstatus") ? "billstatus" : obj.containsProperty("status") ? "status" : null;
        if (field != null && (!onlyWhenEmpty || obj.get(field) == null || "".equals(obj.get(field)))) {
            obj.set(field, status);
        }
    }

    /**
     * A draw (metadata line `opkey draw <sourceFormId> <linkField>`): a picker of the source form's audited bills; the
     * picked bill's same-named fields go onto the open bill (which keeps its number and status), its id into the link
     * field, and the form's data is bound again.
     */
    private static void draw(StubView view, String[] sourceAndLink) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(sourceAndLink[0], false, 0, true);
        lsp.getListFilterParameter().getQFilters().add(new QFilter("billstatus", "=", "C"));
        lsp.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
                if (rows == null || rows.isEmpty()) {
                    return;
                }
                DynamicObject data = view.getModel().getDataEntity();
                Map<String, Object> own = new HashMap<>();
                for (String key : Arrays.asList("billno", "billstatus")) {
                    if (data.containsProperty(key)) {
                        own.put(key, data.get(key));
                    }
                }
                copyFields(Store.get(sourceAndLink[0], rows.get(0).getPrimaryKeyValue()), data);
                own.forEach(data::set);
                data.set(sourceAndLink[1], rows.get(0).getPrimaryKeyValue());
                view.getModel().setDataChanged(true);
                Host.bindData(view);
            }
        }, sourceAndLink[1]));
        view.showForm(lsp);
    }

    /**
     * The platform's check on submitting a letter application, or letters from their list (the two views whose
     * plug-ins answer it), unless the option afterconfirm is 1: a row of entry_gcontract whose use of its contract
     * (gamount x gexchrate) plus what the contract already bears exceeds the contract's amount stops the submit with a
     * Yes/No confirm confirm_gcontract_amount naming the contract.
     */
    private static boolean refusedForContractAmount(StubView view, StubModel model, OperateOption option, OperationResult result) {
        boolean answered = (view.isList() ? "gm_letterofguarantee" : "gm_letterofguaapply").equals(view.getEntityId());
        if (!answered || "1".equals(option.getVariableValue("afterconfirm"))) {
            return false;
        }
        List<DynamicObject> bills = view.isList() ? selected(view, result) : Collections.singletonList(model.getDataEntity());
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry_gcontract")) {
                DynamicObject contract = row.getDynamicObject("gcontract");
                if (contract != null && row.getBigDecimal("gamount").multiply(row.getBigDecimal("gexchrate"))
                        .add(GuaranteeContractHelper.getContractDutyAmt(contract.getLong("id"))).compareTo(contract.getBigDecimal("amount")) > 0) {
                    view.showConfirm(String.format("担保合同%s可用金额不足，是否继续提交？", contract.getString("billno")),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_gcontract_amount", null));
                    result.setSuccess(false);
                    return true;
                }
            }
        }
        return false;
    }

    /** Saves the form's data to the store (the store keeps a copy; ids are given to the bill and its rows). */
    static void save(StubView view, StubModel model, OperationResult result) {
        // This only stores the data. The platform's save operation also runs its validators and
        // operation plug-ins, which this stub skips.
        DynamicObject data = model.getDataEntity();
        setStatusField(data, "A", true);
        Store.save(view.getEntityId(), data);
        model.setDataChanged(false);
        if (view.getStatus() == OperationStatus.ADDNEW) {
            view.setStatus(OperationStatus.EDIT);
        }
        result.getSuccessPkIds().add(data.getPkValue());
    }

    private static void setStatus(StubView view, StubModel model, String status, OperationResult result) {
        if (!view.isList()) {
            setStatusField(model.getDataEntity(), status, false);
            save(view, model, result);
            return;
        }
        for (DynamicObject obj : selected(view, result)) {
            setStatusField(obj, status, false);
            Store.save(view.getEntityId(), obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
    }

    private static void delete(StubView view, StubModel model, OperationResult result) {
        if (!view.isList()) {
            Object pk = model.getDataEntity().getPkValue();
            if (pk != null && Store.get(view.getEntityId(), pk) != null) {
                Store.delete(view.getEntityId(), pk);
                result.getSuccessPkIds().add(pk);
            }
            return;
        }
        for (DynamicObject obj : selected(view, result)) {
            Store.delete(view.getEntityId(), obj.getPkValue());
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        view.<BillList>getControl(StubView.BILL_LIST).getSelectedRows().clear();
    }

    /** Copy: the form turns into a new saved-status bill holding the data without ids, then afterCopyData to the bill plug-ins. */
    private static void copy(StubView view, StubModel model) {
        DynamicObject copy = Store.newObject(view.getEntityId());
        copyFields(model.getDataEntity(), copy);
        setStatusField(copy, "A", false);
        model.setData(copy);
        view.setStatus(OperationStatus.ADDNEW);
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) p).afterCopyData(e);
            }
        }
    }

    static void copyFields(DynamicObject source, DynamicObject target) {
        copyFields(source, target, null);
    }

    /**
     * Copies the source's values into the target's same-named fields (not id and seq); each same-named entry gets one
     * new row per source row, copied the same way. With the form's metadata (an imported file), texts are converted as
     * typed values are, and a base-data text is the stored object of that number, else of that name, else empty.
     */
    static void copyFields(DynamicObject source, DynamicObject target, Meta importMeta) {
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name) || !source.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (p instanceof DynamicCollectionProperty) {
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                        copyFields(sourceRow, rows.addNew(), importMeta);
                    }
                }
            } else if (!(value instanceof DynamicObjectCollection)) {
                target.set(name, importMeta == null ? value : importedValue(importMeta, p, value));
            }
        }
    }

    private static Object importedValue(Meta meta, IDataEntityProperty p, Object value) {
        if (!(p instanceof DynamicComplexProperty) || !(value instanceof String)) {
            return StubModel.convert(meta.typeOf(p.getName()), value);
        }
        List<DynamicObject> stored = Store.all(((DynamicComplexProperty) p).getBaseEntityId());
        for (String key : Arrays.asList("number", "name")) {
            for (DynamicObject obj : stored) {
                if (obj.containsProperty(key) && value.equals(obj.getString(key))) {
                    return obj;
                }
            }
        }
        return null;
    }

    private static void refresh(StubView view, StubModel model) {
        if (view.isList()) {
            view.<BillList>getControl(StubView.BILL_LIST).refreshData();
            return;
        }
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : Store.get(view.getEntityId(), pk);
        if (stored != null) {
            model.setData(stored);
            model.setDataChanged(false);
        }
    }

    /** The stored objects of the list's selected rows; fails the result when nothing is selected. */
    private static List<DynamicObject> selected(StubView view, OperationResult result) {
        List<DynamicObject> objs = new ArrayList<>();
        for (ListSelectedRow row : view.<BillList>getControl(StubView.BILL_LIST).getSelectedRows()) {
            DynamicObject obj = Store.get(view.getEntityId(), row.getPrimaryKeyValue());
            if (obj != null) {
                objs.add(obj);
            }
        }
        if (objs.isEmpty()) {
            result.setSuccess(false);
        }
        return objs;
    }
}
