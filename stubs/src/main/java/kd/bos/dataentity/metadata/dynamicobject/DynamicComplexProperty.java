// Stand-in for the Kingdee platform's DynamicComplexProperty: a basedata field holding the referenced DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {

    private final String baseEntityId;

    public DynamicComplexProperty(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    /** The entity (form id) the field refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
