// Stand-in for the Kingdee platform's DynamicComplexProperty: a basedata field holding the referenced DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {

    public DynamicComplexProperty(String name, String baseEntity) {
        super(name, "basedata", baseEntity);
    }

    /** The entity (form id) the field refers to. */
    public String getBaseEntityId() {
        return getArg();
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
