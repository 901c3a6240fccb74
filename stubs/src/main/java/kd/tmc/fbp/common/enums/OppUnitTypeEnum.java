// Stand-in for the treasury framework's OppUnitTypeEnum: counterparty kinds, valued by their base-data form id.
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {
    CUSTOMER("bd_customer"),
    SUPPLIER("bd_supplier");

    private final String value;

    OppUnitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
