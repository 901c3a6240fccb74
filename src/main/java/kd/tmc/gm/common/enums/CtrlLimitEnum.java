/*
 * Scope of guarantee quota control: one constant whose getValue gives the stored string.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保额度控制范围
 */
public enum CtrlLimitEnum {
    // 仅控制担保人
    GUARANTEE_ORG("guaranteeorg");

    private final String value;

    CtrlLimitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
