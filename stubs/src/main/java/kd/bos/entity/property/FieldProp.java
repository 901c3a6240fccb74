// Stand-in for the Kingdee platform's field/entry properties: the key, caption and value type of a field or entry.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class FieldProp {
    private final String name;
    private final LocaleString displayName;
    private final Class<?> propertyType;

    public FieldProp(String name, LocaleString displayName, Class<?> propertyType) {
        this.name = name;
        this.displayName = displayName;
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }
}
