/*
 * Application types of a guarantee contract, add or change, with static checks that test a raw
 * stored value against each.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保合同申请类型
 */
public enum GuaContractApplTypeEnum {
    // 新增
    ADD("add"),
    // 变更
    CHANGE("change");

    private final String value;

    GuaContractApplTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAddApply(String value) {
        // Comparing from the constant's side gives false for a null argument instead of throwing.
        return ADD.value.equals(value);
    }

    public static boolean isChangeApply(String value) {
        return CHANGE.value.equals(value);
    }
}
