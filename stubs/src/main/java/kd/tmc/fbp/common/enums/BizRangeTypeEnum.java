// Stand-in for the treasury framework's BizRangeTypeEnum: the business range of an entity mapping.
package kd.tmc.fbp.common.enums;

public enum BizRangeTypeEnum {
    CHANGE("change");

    private final String value;

    BizRangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
