/*
 * Kinds of change to a debt registration, occupy or release, each exposing its stored string
 * through getValue.
 */
package kd.tmc.gm.common.enums;

/**
 * 债务登记变动类型
 */
public enum DebtChangeTypeEnum {
    // 占用
    DEBT_OCCUPY("occupy"),
    // 释放
    DEBT_RELEASE("release");

    private final String value;

    DebtChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
