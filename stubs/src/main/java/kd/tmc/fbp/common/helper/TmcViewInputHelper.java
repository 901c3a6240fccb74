// Stand-in for the treasury framework's TmcViewInputHelper: setting values quietly and the fields' visible/enabled/must-input state.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    private static final String ERR_TIP_PREFIX = "fbp_errtip_";

    // set a header value (or the current row's) without propertyChanged, then refresh the field
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setQuietly(view, model, key, () -> model.setValue(key, value));
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        setQuietly(view, model, key, () -> model.setValue(key, value, row));
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row, int parentRow) {
        setQuietly(view, model, key, () -> model.setValue(key, value, row, parentRow));
    }

    // set each key to null without propertyChanged
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    // set a value (propertyChanged still fires) leaving the model's changed flag as it was
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    // replace the entry's rows by one row per map (key = field, value = the field's value or basedata id)
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        model.deleteEntryData(entryKey);
        if (rows.isEmpty()) {
            return;
        }
        Set<String> fields = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            fields.addAll(row.keySet());
        }
        TableValueSetter vs = new TableValueSetter();
        for (String field : fields) {
            vs.addField(field);
        }
        for (Map<String, Object> row : rows) {
            List<Object> values = new ArrayList<>(fields.size());
            for (String field : fields) {
                values.add(row.get(field));
            }
            vs.addRow(values.toArray());
        }
        model.batchCreateNewEntryRow(entryKey, vs);
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    public static void registerDisableStatus(IFormView view, String... keys) {
        view.setEnable(Boolean.FALSE, keys);
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            view.<FieldEdit>getControl(key).setMustInput(mustInput);
        }
    }

    // true when every key has a value; otherwise tips the first empty field's name and returns false (flag: unused, callers pass false)
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                view.showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0",
                        "tmc-gm-formplugin", new Object[0]), model.getProperty(key).getDisplayName()));
                return false;
            }
        }
        return true;
    }

    // a field's error tip: shown as a tip and kept in the page cache until hidden
    public static void showErrTip(IFormView view, String key, String message) {
        view.getPageCache().put(ERR_TIP_PREFIX + key, message);
        view.showTipNotification(message);
    }

    public static void hideErrTip(IFormView view, String key) {
        view.getPageCache().remove(ERR_TIP_PREFIX + key);
    }

    private static void setQuietly(IFormView view, IDataModel model, String key, Runnable setValue) {
        model.beginInit();
        setValue.run();
        model.endInit();
        view.updateView(key);
    }
}
