// Stand-in for the Kingdee platform's operation services: entry-row operations, save and status operations on the store.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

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
        switch (key) {
            case "save":
                if (!view.isList()) {
                    save(view, model, result);
                }
                break;
            case "submit":
                setStatus(view, model, "B", result);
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

    /** Saves the form's data to the store (the store keeps a copy; ids are given to the bill and its rows). */
    private static void save(StubView view, StubModel model, OperationResult result) {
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

    /**
     * Copies the source's values into the target's same-named fields (not id and seq); each same-named entry gets one
     * new row per source row, copied the same way.
     */
    static void copyFields(DynamicObject source, DynamicObject target) {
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
                        copyFields(sourceRow, rows.addNew());
                    }
                }
            } else if (!(value instanceof DynamicObjectCollection)) {
                target.set(name, value);
            }
        }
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
