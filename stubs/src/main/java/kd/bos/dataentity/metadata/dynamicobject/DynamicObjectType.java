// Stand-in for the Kingdee platform's DynamicObjectType: the named, ordered properties of a data entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private boolean open;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** A schemaless type: its objects accept any property on set. */
    public static DynamicObjectType open(String name) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.open = true;
        return t;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }
}
