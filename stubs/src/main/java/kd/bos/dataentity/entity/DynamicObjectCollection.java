// Stand-in for the Kingdee platform's DynamicObjectCollection: the rows of an entry (or a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** A new row of the row type, appended. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    /** Appends the row; a row with a seq property still 0 gets its position. */
    @Override
    public boolean add(DynamicObject row) {
        if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
            row.set("seq", size() + 1);
        }
        return super.add(row);
    }
}
