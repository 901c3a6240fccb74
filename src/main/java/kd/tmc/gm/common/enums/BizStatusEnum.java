/*
 * Business states of a letter of guarantee or received letter, each carrying the string value it
 * is stored as.
 */
package kd.tmc.gm.common.enums;

/**
 * 保函/收函业务状态
 */
public enum BizStatusEnum {
    // 已登记
    REGISTERED("registered"),
    // 改函中
    CHANGING("changing"),
    // 已索赔
    CLAIMED("claimed"),
    // 已注销
    CANCELLED("cancelled");

    private final String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
