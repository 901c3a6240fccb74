// Stand-in for the Kingdee platform's form host: opens forms from their show parameters and runs the plug-in lifecycle.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public final class Host {
    /** The entity whose stored rows are the organisations the current user may see (all of them). */
    private static final String ORG_ENTITY = "bos_org";
    private static final String F7_LIST = "bos_listf7";

    private Host() {
    }

    /** Opens a form as the user would from the menu. */
    public static StubView open(FormShowParameter param) {
        return open(param, null);
    }

    /** A new bill of this form. */
    public static StubView newBill(String formId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return open(p);
    }

    /** A stored bill of this form, for editing. */
    public static StubView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        p.setBillStatus(BillOperationStatus.EDIT);
        return open(p);
    }

    /** The list of this form's bills. */
    public static StubView openList(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        return open(p);
    }

    /** Rows as a list returns them when the user picks these ids (bill number and name filled from the store). */
    public static ListSelectedRowCollection rows(String entity, Object... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            DynamicObject o = entity == null ? null : Store.get(entity, id);
            String billNo = o != null && o.containsProperty("billno") ? o.getString("billno") : null;
            String name = o != null && o.containsProperty("name") ? o.getString("name") : null;
            rows.add(new ListSelectedRow(id, billNo, name));
        }
        return rows;
    }

    /**
     * Reads the form's metadata, creates its plug-ins (list plug-ins for a list), then runs preOpenForm,
     * registerListener, afterCreateNewData (new) or the list's set-up, beforeBindData, afterBindData.
     */
    static StubView open(FormShowParameter param, StubView parent) {
        boolean list = param instanceof ListShowParameter;
        String entityId = param.getFormId();
        if (list && ((ListShowParameter) param).getBillFormId() != null) {
            entityId = ((ListShowParameter) param).getBillFormId();
        }
        Meta meta = Meta.of(entityId);
        if (meta != null) {
            entityId = meta.getEntityId();
        }
        StubView view = new StubView(param, entityId, meta, list, parent);
        if (parent != null) {
            parent.addChild(view);
        }
        if (meta != null) {
            for (String className : list ? meta.getListPlugins() : meta.getPlugins()) {
                view.getPlugins().add(newPlugin(className, view));
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.preOpenForm(pre);
        }

        Object pk = !list && param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject stored = pk == null ? null : Store.get(entityId, pk);
        DynamicObject data = stored != null ? stored : Store.newObject(entityId);
        if (stored == null && !list && meta != null) {
            newBill(meta, data);
        }
        StubModel model = new StubModel(view, entityId, meta, data);
        view.setModel(model);
        if (list) {
            view.setStatus(OperationStatus.VIEW);
        } else if (stored == null) {
            view.setStatus(param.getStatus());
        } else {
            boolean viewOnly = param.getStatus() == OperationStatus.VIEW
                    || ((BillShowParameter) param).getBillStatus() == BillOperationStatus.VIEW;
            view.setStatus(viewOnly ? OperationStatus.VIEW : OperationStatus.EDIT);
        }

        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.registerListener(e);
        }
        if (list) {
            setUpList(view, (ListShowParameter) param, model);
        } else if (stored == null) {
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.afterCreateNewData(e);
            }
        }
        model.setDataChanged(false);
        bindData(view);
        return view;
    }

    /** beforeBindData, then afterBindData, to every plug-in of the form. */
    static void bindData(StubView view) {
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterBindData(e);
        }
    }

    /**
     * The user imports a bill from a file, given as a schemaless object holding the file's columns (texts, no ids;
     * entries as row collections): a new bill of the form takes them converted to its fields' types (base data by
     * number or name) without events, the form's plug-ins get afterImportData, then the bill is saved.
     */
    public static StubView importBill(String formId, DynamicObject file) {
        StubView view = newBill(formId);
        StubModel model = (StubModel) view.getModel();
        Operations.copyFields(file, model.getDataEntity(), view.getMeta());
        ImportDataEventArgs e = new ImportDataEventArgs(view);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterImportData(e);
        }
        Operations.save(view, model, new OperationResult());
        return view;
    }

    /** What a new bill starts with: the user's current org as its main org, status A, the metadata's default entry rows. */
    private static void newBill(Meta meta, DynamicObject data) {
        if ("basedata".equals(meta.typeOf("org")) && meta.entryOf("org") == null && data.get("org") == null) {
            data.set("org", RequestContext.get().getOrgId());
        }
        Operations.setStatusField(data, "A", false);
        for (String entry : meta.getEntries()) {
            String rows = "entry".equals(meta.typeOf(entry)) ? meta.argOf(entry) : null;
            for (int i = rows == null ? 0 : Integer.parseInt(rows); i > 0; i--) {
                data.getDynamicObjectCollection(entry).addNew();
            }
        }
    }

    private static AbstractFormPlugin newPlugin(String className, StubView view) {
        try {
            AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            p.setView(view);
            return p;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create plug-in " + className, ex);
        }
    }

    /**
     * A list's set-up: filter panel (org.name defaults to the current org on a main list) -> filterContainerInit,
     * setFilter with the main-org filter (every stored org), beforeCreateListDataProvider, then the first read.
     */
    private static void setUpList(StubView view, ListShowParameter param, StubModel model) {
        boolean picker = F7_LIST.equals(param.getFormId());
        boolean hasOrg = model.getDataEntity().getDataEntityType().getProperty("org") != null;
        List<FilterColumn> columns = new ArrayList<>();
        if (hasOrg && !picker) {
            long orgId = RequestContext.get().getOrgId();
            columns.add(new CommonFilterColumn("org.name", orgId == 0L ? null : orgId));
        }
        List<AbstractListPlugin> listPlugins = view.listPlugins();
        FilterContainerInitArgs init = new FilterContainerInitArgs(columns);
        for (AbstractListPlugin p : listPlugins) {
            p.filterContainerInit(init);
        }

        List<QFilter> filters = new ArrayList<>(param.getListFilterParameter().getQFilters());
        if (param.getListFilterParameter().getFilter() != null) {
            filters.add(param.getListFilterParameter().getFilter());
        }
        for (FilterColumn c : columns) {
            if (c.getDefaultValue() != null) {
                String field = c.getFieldName().endsWith(".name")
                        ? c.getFieldName().substring(0, c.getFieldName().length() - 5) : c.getFieldName();
                filters.add(new QFilter(field, "=", c.getDefaultValue()));
            }
        }
        QFilter mainOrg = null;
        if (hasOrg && !picker) {
            // Unlike the platform, no permission check is made: every stored org goes into the
            // main-org filter, not only those the user may see.
            List<Object> orgIds = new ArrayList<>();
            for (DynamicObject org : Store.all(ORG_ENTITY)) {
                orgIds.add(org.getPkValue());
            }
            mainOrg = orgIds.isEmpty() ? null : new QFilter("org", "in", orgIds);
        }
        SetFilterEvent se = new SetFilterEvent(null, filters, mainOrg);
        for (AbstractListPlugin p : listPlugins) {
            p.setFilter(se);
        }
        List<QFilter> all = new ArrayList<>(se.getQFilters());
        if (se.getMainOrgQFilter() != null) {
            all.add(se.getMainOrgQFilter());
        }
        view.setListState(columns, all);

        BillList billList = view.getControl(StubView.BILL_LIST);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(billList);
        for (AbstractListPlugin p : listPlugins) {
            p.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(view.getEntityId());
        provider.setQFilters(all);
        billList.setProvider(provider);
        billList.refreshData();
    }
}
