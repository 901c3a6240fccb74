// Stand-in for the treasury framework's ProductTypeEnum: treasury products, mapping a bill form id to its entity.
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    GM_LETTEROFGUARANTEE("gm_letterofguarantee", "gm_letterofguarantee"),
    CFM_LOANBILL_B_L("cfm_loanbill_b_l", "cfm_loanbill"),
    CFM_LOANBILL_E_L("cfm_loanbill_e_l", "cfm_loanbill"),
    CIM_INVEST_LOANBILL("cim_invest_loanbill", "cfm_loanbill");

    private final String formId;
    private final String entity;

    ProductTypeEnum(String formId, String entity) {
        this.formId = formId;
        this.entity = entity;
    }

    // the product's id is its form id
    public String getId() {
        return formId;
    }

    public String getEntity() {
        return entity;
    }

    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum value : values()) {
            if (value.formId.equals(formId)) {
                return value;
            }
        }
        return null;
    }
}
