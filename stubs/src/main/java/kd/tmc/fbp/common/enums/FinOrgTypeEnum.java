// Stand-in for the treasury framework's FinOrgTypeEnum: the type of a financial institution (finorgtype.type).
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    BANK("bank");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
