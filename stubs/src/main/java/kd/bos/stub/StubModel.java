// Stand-in for the Kingdee platform's form data model: a form's values over one DynamicObject, firing model events.
package kd.bos.stub;

import static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.toLong;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.RowDataEntity;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Keeps a form's values on one DynamicObject and sends each key either to the header or to an
 * entry row, using the entry that Meta gives for the key. setValue converts the value by the
 * field's Meta type, sets dataChanged, and calls propertyChanged on the view's plug-ins unless the
 * value is unchanged or beginInit calls still outnumber endInit calls. Adding rows fires
 * afterAddRow under the same init rule, while deleting rows always fires afterDeleteRow. The
 * focused row of each entry is kept in a map that setData empties.
 */
public class StubModel extends AbstractFormDataModel {
    private final StubView view;
    private final String entityId;
    private final Meta meta;
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public StubModel(StubView view, String entityId, Meta meta, DynamicObject data) {
        this.view = view;
        this.entityId = entityId;
        this.meta = meta;
        this.data = data;
    }

    void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    String entryOf(String key) {
        return meta == null ? null : meta.entryOf(key);
    }

    String typeOf(String key) {
        return meta == null ? null : meta.typeOf(key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry != null) {
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row).get(key);
    }

    /** Entries here have no sub-entries: the parent row is ignored. */
    @Override
    public Object getValue(String key, int row, int parentRow) {
        return getValue(key, row);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        // The parent row is dropped here, so a sub-entry row cannot be targeted; the platform's
        // four-argument setValue exists to set a value in the sub-entry row under a given parent
        // row.
        setValue(key, value, row);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** Sets a value (converted to the field's type) and fires propertyChanged to every plug-in unless initialising. */
    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = data;
        int rowIndex = 0;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            rowIndex = row < 0 ? getEntryCurrentRowIndex(entry) : row;
            if (rowIndex < 0 || rowIndex >= rows.size()) {
                return;
            }
            target = rows.get(rowIndex);
        }
        Object oldValue = target.get(key);
        target.set(key, convert(typeOf(key), value));
        Object newValue = target.get(key);
        dataChanged = true;
        if (initDepth > 0 || same(oldValue, newValue)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(fieldProp(key),
                new ChangeData[] {new ChangeData(rowIndex, oldValue, newValue)});
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.propertyChanged(args);
        }
    }

    static Object convert(String type, Object value) {
        if (type == null) {
            return value;
        }
        switch (type) {
            case "decimal":
                if (value == null || "".equals(value)) {
                    return BigDecimal.ZERO;
                }
                // a decimal field holds at least two decimal places
                BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                return d.scale() < 2 ? d.setScale(2) : d;
            case "long":
                return toLong(value);
            case "int":
                return value == null || "".equals(value) ? 0 : (int) Long.parseLong(value.toString());
            case "text":
            case "combo":
            case "mulcombo":
                return value == null ? null : value.toString();
            case "date":
                return value instanceof String ? parseDate((String) value) : value;
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
            case "basedata":
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : id;
            default:
                return value;
        }
    }

    // a date as the user types it
    private static Date parseDate(String text) {
        try {
            return text.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pa = ((DynamicObject) a).getPkValue();
            return pa != null && String.valueOf(pa).equals(String.valueOf(((DynamicObject) b).getPkValue()));
        }
        return a.equals(b);
    }

    /** The key, caption and value type of a field or entry. */
    FieldProp fieldProp(String key) {
        IDataEntityProperty p = getProperty(key);
        LocaleString name = p != null && p.getDisplayName() != null ? p.getDisplayName() : new LocaleString(key);
        return new FieldProp(key, name, javaType(typeOf(key)));
    }

    private static Class<?> javaType(String type) {
        if (type == null) {
            return Object.class;
        }
        switch (type) {
            case "decimal":
                return BigDecimal.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "boolean":
                return boolean.class;
            case "date":
                return Date.class;
            case "basedata":
                return DynamicObject.class;
            default:
                return String.class;
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return new MainEntityType(entityId, data.getDataEntityType());
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        DynamicObjectType type = entry == null ? data.getDataEntityType() : getEntryEntity(entry).getDynamicObjectType();
        return type == null ? null : type.getProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    /** The focused row of an entry: 0 until a row is focused, never past the last row. */
    @Override
    public int getEntryCurrentRowIndex(String entry) {
        if (meta != null && !meta.getEntries().contains(entry)) {
            // the form has no such entry: no row has the focus (the platform does not fail either)
            return 0;
        }
        Integer row = currentRows.get(entry);
        if (row == null) {
            return 0;
        }
        int count = getEntryRowCount(entry);
        return row >= count ? Math.max(count - 1, 0) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        return batchCreateNewEntryRow(entry, count, null);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter vs) {
        return batchCreateNewEntryRow(entry, vs.getCount(), vs);
    }

    private int[] batchCreateNewEntryRow(String entry, int count, TableValueSetter vs) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            if (vs != null) {
                for (Map.Entry<String, Object> e : vs.getRow(i).entrySet()) {
                    row.set(e.getKey(), convert(typeOf(e.getKey()), e.getValue()));
                }
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        dataChanged = true;
        if (count > 0 && initDepth == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(fieldProp(entry), added);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.afterAddRow(args);
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        dataChanged = true;
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(fieldProp(entry), rowIndexes);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterDeleteRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
        dataChanged = true;
    }

    /** Removes entry rows whose fields are all empty. */
    @Override
    public void forceClearNoDataRow() {
        if (meta == null) {
            return;
        }
        for (String entry : meta.getEntries()) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (isEmptyRow(rows.get(i))) {
                    rows.remove(i);
                }
            }
        }
    }

    private boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            Object v = row.get(name);
            if (v == null || "".equals(v) || Boolean.FALSE.equals(v)
                    || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0)
                    || (v instanceof Long && (Long) v == 0L) || (v instanceof Integer && (Integer) v == 0)) {
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
