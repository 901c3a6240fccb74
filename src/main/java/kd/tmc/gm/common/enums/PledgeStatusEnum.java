/*
 * Pledge status. The single constant CACELPLEDGE carries the stored value for a cancelled pledge.
 */
package kd.tmc.gm.common.enums;

/**
 * 押品状态
 */
public enum PledgeStatusEnum {
    // 已注销
    CACELPLEDGE("cancelpledge");

    private final String value;

    PledgeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
