/*
 * Business status of a guarantee contract: one constant with its stored string value.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保合同业务状态
 */
public enum GuaConBizStatusEnum {
    // 执行中
    DOING("doing");

    private final String value;

    GuaConBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
