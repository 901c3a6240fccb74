/*
 * Who may use a pledge: the own organization, named organizations it is shared with, or everyone.
 * Each option has its stored string.
 */
package kd.tmc.gm.common.enums;

/**
 * 押品可用范围
 */
public enum UseRangeEnum {
    // 本组织
    ORG("org"),
    // 指定组织共享
    SPECIFY_SHARE("specifyshare"),
    // 全部共享
    SHARE("share");

    private final String value;

    UseRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
