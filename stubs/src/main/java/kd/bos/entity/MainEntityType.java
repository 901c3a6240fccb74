// Stand-in for the Kingdee platform's MainEntityType: the entity type of a form's model.
package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType {
    private final String name;
    private final DynamicObjectType type;

    public MainEntityType(String name, DynamicObjectType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return type.getProperties();
    }

    /** The main organisation field: "org" when the entity has one. */
    public String getMainOrg() {
        return type.getProperty("org") != null ? "org" : null;
    }
}
