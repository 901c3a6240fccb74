/*
 * Source bill types of a quota use record. Each value doubles as the entity identifier of that
 * bill form.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保额度使用记录的来源单据类型（值即单据标识）
 */
public enum GmSourceBillTypeEnum {
    // 担保合同
    GUARANTEE_CONTRACT("gm_guaranteecontract");

    private final String value;

    GmSourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
