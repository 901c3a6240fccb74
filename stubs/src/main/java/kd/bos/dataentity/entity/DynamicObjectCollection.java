// Stand-in for the Kingdee platform's DynamicObjectCollection: the rows of an entry (or a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType rowType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent, Collection<DynamicObject> rows) {
        this(rowType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public Object getParent() {
        return parent;
    }

    /** A new row of the row type, appended. */
    public DynamicObject addNew() {
        if (rowType == null) {
            rowType = DynamicObjectType.open("");
        }
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row, size());
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row, index);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    private void adopt(DynamicObject row, int index) {
        if (row == null || parent == null) {
            return;
        }
        row.setParent(parent);
        if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
            row.set("seq", index + 1);
        }
    }
}
