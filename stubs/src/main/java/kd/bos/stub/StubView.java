// Stand-in for the Kingdee platform's form view: an open form, the user's actions on it, and what the user sees.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class StubView implements IFormView {
    /** The key of a list form's grid, as on the platform. */
    public static final String BILL_LIST = "billlistap";

    private final FormShowParameter param;
    private final String entityId;
    private final Meta meta;
    private final boolean list;
    private final StubView parent;
    private StubModel model;
    private OperationStatus status;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<StubView> children = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, OperateOption> operationOptions = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<String, Object[]> openF7s = new HashMap<>();
    private List<FilterColumn> filterColumns = new ArrayList<>();
    private List<QFilter> listFilters = new ArrayList<>();
    private boolean closed;

    StubView(FormShowParameter param, String entityId, Meta meta, boolean list, StubView parent) {
        this.param = param;
        this.entityId = entityId;
        this.meta = meta;
        this.list = list;
        this.parent = parent;
    }

    void setModel(StubModel model) {
        this.model = model;
    }

    void setListState(List<FilterColumn> filterColumns, List<QFilter> listFilters) {
        this.filterColumns = filterColumns;
        this.listFilters = listFilters;
    }

    Meta getMeta() {
        return meta;
    }

    public boolean isList() {
        return list;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control newControl(String key) {
        if (BILL_LIST.equals(key) && list) {
            return new BillList();
        }
        if (meta != null && meta.getEntries().contains(key)) {
            return new EntryGrid();
        }
        String kind = meta == null ? null : meta.typeOf(key);
        if (kind == null) {
            return new FieldEdit();
        }
        switch (kind) {
            case "basedata":
                return new BasedataEdit();
            case "combo":
            case "mulcombo":
                ComboEdit combo = new ComboEdit();
                String items = meta.argOf(key);
                if (items != null) {
                    for (String v : items.split(",")) {
                        combo.getComboItems().add(new ComboItem(new LocaleString(v), v));
                    }
                }
                return combo;
            case "date":
                return new DateEdit();
            case "decimal":
                return new DecimalEdit();
            case "text":
            case "long":
            case "int":
            case "boolean":
                return new FieldEdit();
            case "tab":
                Tab tab = new Tab();
                tab.activeTab(meta.argOf(key));
                return tab;
            case "billlist":
                return new BillList();
            case "piechart":
                return new PieChart();
            case "histogramchart":
                return new HistogramChart();
            default:
                return new Control();
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return new LinkedHashMap<>(pageCache);
            }
        };
    }

    public String getEntityId() {
        return entityId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(new Message("tip", message, null));
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(new Message("error", message, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        messages.add(new Message("confirm", message, listener));
    }

    /** Raises a confirm as the platform's own checks do (the user answers it with answer). */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** beforeDoOperation to every plug-in, the operation itself (Operations), then afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option == null ? OperateOption.create() : option,
                list && !Operations.isNoSelectOp(operateKey));
        String entry = Operations.entryOf(this, operateKey);
        if (entry != null) {
            op.getParameter().put("entryId", entry);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        Operations.perform(this, op, entry, result);
        if (result.isSuccess()) {
            operations.add(operateKey);
            operationOptions.put(operateKey, op.getOption());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.open(parameter, this);
    }

    @Override
    public void updateView() {
    }

    /** Refreshing a list's grid reads its rows again; other controls have nothing to redraw here. */
    @Override
    public void updateView(String key) {
        if (list && BILL_LIST.equals(key)) {
            this.<BillList>getControl(BILL_LIST).refreshData();
        }
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    // ---------------------------------------------------------------- the user's actions

    /** The user types a value into a header field: beforeFieldPostBack, then the model takes it. False when a plug-in refused it. */
    public boolean type(String key, Object value) {
        return type(key, value, 0);
    }

    /** The user types a value into a field of an entry row (or of the header, row ignored). */
    public boolean type(String key, Object value, int row) {
        String entry = focus(key, row);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), key, value, row);
        for (AbstractFormPlugin p : plugins) {
            p.beforeFieldPostBack(e);
        }
        if (e.isCancel()) {
            return false;
        }
        model.setValue(key, value, entry == null ? -1 : row);
        return true;
    }

    /** The user clicks a control (button, label, field) registered with addClickListeners. */
    public void click(String key) {
        click(key, -1);
    }

    /** The user clicks a field of an entry row (the row gets the focus first). */
    public void click(String key, int row) {
        if (row >= 0) {
            focus(key, row);
        }
        Control c = getControl(key);
        EventObject evt = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(evt);
        }
    }

    /** The user clicks a toolbar item: every toolbar's item listeners, each listener once. */
    public void clickItem(String itemKey) {
        List<ItemClickListener> all = new ArrayList<>();
        Object source = this;
        for (Control c : new ArrayList<>(controls.values())) {
            for (ItemClickListener l : c.getItemClickListeners()) {
                if (!all.contains(l)) {
                    source = all.isEmpty() ? c : source;
                    all.add(l);
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey);
        for (ItemClickListener l : all) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(source, itemKey);
        for (ItemClickListener l : all) {
            l.itemClick(evt);
        }
    }

    /** The user runs an operation (a toolbar button bound to it). */
    public OperationResult operate(String operateKey) {
        return invokeOperation(operateKey);
    }

    /** The user opens the F7 picker of a header base-data field. */
    public ListShowParameter f7(String key) {
        return f7(key, 0);
    }

    /**
     * The user opens the F7 picker of a base-data field: beforeF7Select to the field's listeners; unless cancelled
     * the picker list opens as a child (its filters readable) and the parameter is returned; null when cancelled.
     */
    public ListShowParameter f7(String key, int row) {
        focus(key, row);
        Control c = getControl(key);
        String entity = meta == null ? null : meta.argOf(key);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, false, 0, true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, fieldProp(key), row, lsp);
        if (c instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            openF7s.remove(key);
            return null;
        }
        openF7s.put(key, new Object[] {row, Host.open(lsp, this)});
        return lsp;
    }

    /**
     * The user picks rows in the F7 opened by f7(key[, row]): the picker closes; with a CloseCallBack set by a
     * plug-in, its closedCallBack gets the ListSelectedRowCollection; otherwise the first id goes into the field.
     */
    public void pick(String key, Object... ids) {
        Object[] f7 = openF7s.remove(key);
        if (f7 == null) {
            throw new IllegalStateException("no F7 open on " + key + ": call f7 first");
        }
        int row = (Integer) f7[0];
        StubView picker = (StubView) f7[1];
        ListShowParameter lsp = (ListShowParameter) picker.getFormShowParameter();
        picker.close(Host.rows(lsp.getBillFormId(), ids));
        if (lsp.getCloseCallBack() == null && ids.length > 0) {
            model.setValue(key, ids[0], model.entryOf(key) == null ? -1 : row);
        }
    }

    /**
     * The user clicks a link: on a list, a cell of the list's row (billListHyperLinkClick; unless cancelled the bill
     * opens for viewing); on a bill, a field of an entry row (hyperLinkClick to the entry grid's listeners).
     */
    public void hyperlink(String key, int row) {
        if (list) {
            BillList bl = getControl(BILL_LIST);
            DynamicObject r = bl.getData().get(row);
            bl.setCurrentSelectedRowInfo(Host.rows(entityId, r.getPkValue()).get(0));
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(bl, key, row));
            for (AbstractListPlugin p : listPlugins()) {
                p.billListHyperLinkClick(args);
            }
            if (!args.isCancel()) {
                BillShowParameter bsp = new BillShowParameter();
                bsp.setFormId(entityId);
                bsp.setPkId(r.getPkValue());
                bsp.setStatus(OperationStatus.VIEW);
                bsp.setBillStatus(BillOperationStatus.VIEW);
                showForm(bsp);
            }
            return;
        }
        String entry = focus(key, row);
        Control grid = getControl(entry == null ? key : entry);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(grid, key, row);
        if (grid instanceof EntryGrid) {
            for (HyperLinkClickListener l : new ArrayList<>(((EntryGrid) grid).getHyperLinkListeners())) {
                l.hyperLinkClick(evt);
            }
        }
    }

    /** A field of an entry row: that row gets the focus. Returns the field's entry, or null for a header field. */
    private String focus(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        return entry;
    }

    /** The user adds a row to an entry (afterAddRow from the model); the new row gets the focus. */
    public int addRow(String entry) {
        int row = model.createNewEntryRow(entry);
        model.setEntryCurrentRowIndex(entry, row);
        return row;
    }

    /** The user deletes entry rows: beforeDeleteRow to every plug-in, then the model deletes them (afterDeleteRow). */
    public boolean deleteRows(String entry, int... rows) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(fieldProp(entry), rows);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDeleteRow(e);
        }
        if (e.isCancel()) {
            return false;
        }
        model.deleteEntryRows(entry, rows);
        return true;
    }

    /** The user answers the last open confirm: confirmCallBack of the plug-in named in its ConfirmCallBackListener. */
    public void answer(MessageBoxResult result) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if ("confirm".equals(m.getKind()) && !m.isAnswered()) {
                m.setAnswered(true);
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, m.getCallBackId(), result);
                IFormPlugin target = m.getListener() == null ? null : m.getListener().getPlugin();
                if (target != null) {
                    target.confirmCallBack(e);
                } else {
                    for (AbstractFormPlugin p : plugins) {
                        p.confirmCallBack(e);
                    }
                }
                return;
            }
        }
        throw new IllegalStateException("no open confirm");
    }

    /** The form closes with return data: the parent's closedCallBack under the CloseCallBack's action id. */
    public void close(Object data) {
        if (closed) {
            return;
        }
        closed = true;
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null && cb.getPlugin() != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), data));
        }
    }

    /** The user selects rows of a list by id (the first gets the focus). */
    public void select(Object... ids) {
        BillList bl = getControl(BILL_LIST);
        ListSelectedRowCollection rows = Host.rows(entityId, ids);
        bl.getSelectedRows().clear();
        bl.getSelectedRows().addAll(rows);
        bl.setCurrentSelectedRowInfo(rows.isEmpty() ? null : rows.get(0));
    }

    /** The user opens the F7 of a list filter column: filterContainerBeforeF7Select and filterColumnSetFilter; their filters. */
    public List<QFilter> filterF7(String fieldName) {
        List<QFilter> filters = new ArrayList<>();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName, filters);
        SetFilterEvent se = new SetFilterEvent(fieldName, filters, null);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerBeforeF7Select(e);
            p.filterColumnSetFilter(se);
        }
        return filters;
    }

    // ---------------------------------------------------------------- what the user sees

    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /** The text of the last message, or null. */
    public String lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getText();
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    /** Enabled state of a field in an entry row (row setting first, then the field's). */
    public boolean isEnabled(String key, int row) {
        Boolean b = enable.get(key + "#" + row);
        return b != null ? b : isEnabled(key);
    }

    public boolean isMustInput(String key) {
        Control c = getControl(key);
        return c instanceof FieldEdit && ((FieldEdit) c).isMustInput();
    }

    /** A field's caption set by a plug-in, or the form's caption when key is null; null when never set. */
    public String caption(String key) {
        if (key == null) {
            return param.getCaption();
        }
        Control c = getControl(key);
        LocaleString s = c instanceof FieldEdit ? ((FieldEdit) c).getCaption() : null;
        return s == null ? null : s.toString();
    }

    /** The values offered by a combo field. */
    public List<String> comboItems(String key) {
        List<String> values = new ArrayList<>();
        Control c = getControl(key);
        if (c instanceof ComboEdit) {
            for (ComboItem item : ((ComboEdit) c).getComboItems()) {
                values.add(item.getValue());
            }
        }
        return values;
    }

    public List<StubView> getChildren() {
        return Collections.unmodifiableList(children);
    }

    void addChild(StubView child) {
        children.add(child);
    }

    /** The last form opened from this one, or null. */
    public StubView lastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /** The operations that ran successfully, in order. */
    public List<String> getOperations() {
        return Collections.unmodifiableList(operations);
    }

    /** The option (variables) that the last successful run of the operation was given, or null. */
    public OperateOption getOperationOption(String operateKey) {
        return operationOptions.get(operateKey);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The plug-ins that take the list hooks. */
    List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) p);
            }
        }
        return listPlugins;
    }

    /** The plug-in of this class (or a subclass), or null. */
    public <T> T plugin(Class<T> type) {
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    /** A list's filter-panel columns after filterContainerInit. */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** All filters the list's rows are read under (setFilter's, the filter panel's, the main-org filter). */
    public List<QFilter> getListFilters() {
        return listFilters;
    }

    /** The list's rows as the data provider gives them now. */
    public DynamicObjectCollection listData() {
        BillList bl = getControl(BILL_LIST);
        bl.refreshData();
        return bl.getData();
    }

    public FieldProp fieldProp(String key) {
        return model.fieldProp(key);
    }

}
