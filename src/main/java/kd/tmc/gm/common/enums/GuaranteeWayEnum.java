/*
 * Guarantee and counter-guarantee ways, each pairing a stored value with a localized name resolved
 * on demand by getName.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保方式 / 反担保方式（多选下拉，值形如 ",ensure,pledge,"）
 */
public enum GuaranteeWayEnum {
    ENSURE("ensure", new MultiLangEnumBridge("保证", "GuaranteeWayEnum_0", "tmc-gm-formplugin")),
    ENSUAMT("ensuamt", new MultiLangEnumBridge("保证金", "GuaranteeWayEnum_1", "tmc-gm-formplugin")),
    MORTGAGE("mortgage", new MultiLangEnumBridge("抵押", "GuaranteeWayEnum_2", "tmc-gm-formplugin")),
    PLEDGE("pledge", new MultiLangEnumBridge("质押", "GuaranteeWayEnum_3", "tmc-gm-formplugin")),
    OTHER("other", new MultiLangEnumBridge("其他", "GuaranteeWayEnum_4", "tmc-gm-formplugin")),
    NONE("none", new MultiLangEnumBridge("无", "GuaranteeWayEnum_5", "tmc-gm-formplugin"));

    private final String value;
    private final MultiLangEnumBridge name;

    GuaranteeWayEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Expects one bare value such as "pledge". A whole comma-wrapped multi-select string like
     * ",ensure,pledge," equals no constant and gives null, so callers must split it first.
     */
    public static String getName(String value) {
        for (GuaranteeWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way.name.loadKDString();
            }
        }
        return null;
    }
}
