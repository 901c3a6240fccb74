/*
 * Sources a pledge type can draw on, each with its stored value, source bill form and caption. It
 * offers no lookup by value, and its caption is returned as an unloaded bridge.
 */
package kd.tmc.gm.common.enums;

/**
 * 押品类型的来源：value 对应 gm_pledgetype.source，formId 为来源单据的 F7 列表标识。
 */
public enum PledgeSourceEnum {
    FIXED_ASSETS("fixedassets", "fa_card_real",
            new MultiLangEnumBridge("固定资产", "PledgeSourceEnum_0", "tmc-gm-formplugin")),
    DEPOSIT_MANAGEMENT("deposit", "cim_deposit",
            new MultiLangEnumBridge("存款管理", "PledgeSourceEnum_1", "tmc-gm-formplugin")),
    INVESTMENT_FINANCE("finance", "cim_finsubscribe",
            new MultiLangEnumBridge("投资理财", "PledgeSourceEnum_2", "tmc-gm-formplugin"));

    private final String value;
    private final String formId;
    private final MultiLangEnumBridge caption;

    PledgeSourceEnum(String value, String formId, MultiLangEnumBridge caption) {
        this.value = value;
        this.formId = formId;
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Returns the bridge, not text. Call loadKDString on it to get the localized caption.
     */
    public MultiLangEnumBridge getName() {
        return caption;
    }
}
