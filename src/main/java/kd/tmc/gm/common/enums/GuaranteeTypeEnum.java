/*
 * Party types for guarantors, guaranteed parties and creditors. Each constant ties a stored value
 * to the F7 list form used to pick such a party and to a localized name. The static lookups take a
 * raw stored value and resolve it with a linear scan over values(), giving null when no constant
 * matches.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保人/被担保人/债权人等的主体类型，formid 为该类型主体的 F7 列表标识（其他类型无 F7）。
 */
public enum GuaranteeTypeEnum {
    ORG("org", "bos_org", new MultiLangEnumBridge("本组织", "GuaranteeTypeEnum_0", "tmc-gm-formplugin")),
    TMCORG("tmcorg", "bos_org", new MultiLangEnumBridge("资金组织", "GuaranteeTypeEnum_1", "tmc-gm-formplugin")),
    TMCBANK("tmcbank", "bd_finorginfo", new MultiLangEnumBridge("银行", "GuaranteeTypeEnum_2", "tmc-gm-formplugin")),
    TMCNOTBANK("tmcnotbank", "bd_finorginfo",
            new MultiLangEnumBridge("非银行金融机构", "GuaranteeTypeEnum_3", "tmc-gm-formplugin")),
    PARTNER("partner", "bd_bizpartner", new MultiLangEnumBridge("合作伙伴", "GuaranteeTypeEnum_4", "tmc-gm-formplugin")),
    /**
     * Has no F7 form, so getFormId gives null for this type, just as it does for an unknown value.
     */
    OTHER("other", null, new MultiLangEnumBridge("其他", "GuaranteeTypeEnum_5", "tmc-gm-formplugin"));

    private final String value;
    private final String formid;
    private final MultiLangEnumBridge name;

    GuaranteeTypeEnum(String value, String formid, MultiLangEnumBridge name) {
        this.value = value;
        this.formid = formid;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getFormid() {
        return formid;
    }

    public static String getFormId(String value) {
        GuaranteeTypeEnum type = of(value);
        return type == null ? null : type.formid;
    }

    public static String getName(String value) {
        GuaranteeTypeEnum type = of(value);
        // The localized name is loaded on each call. An unknown or null value returns null before
        // any resource lookup.
        return type == null ? null : type.name.loadKDString();
    }

    private static GuaranteeTypeEnum of(String value) {
        for (GuaranteeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
