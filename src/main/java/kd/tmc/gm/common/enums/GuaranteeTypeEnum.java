package kd.tmc.gm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 担保人/被担保人/债权人等的主体类型，formid 为该类型主体的 F7 列表标识（其他类型无 F7）。
 */
public enum GuaranteeTypeEnum {
    ORG("org", "bos_org"),
    TMCORG("tmcorg", "bos_org"),
    TMCBANK("tmcbank", "bd_finorginfo"),
    TMCNOTBANK("tmcnotbank", "bd_finorginfo"),
    PARTNER("partner", "bd_bizpartner"),
    OTHER("other", null);

    private final String value;
    private final String formid;

    GuaranteeTypeEnum(String value, String formid) {
        this.value = value;
        this.formid = formid;
    }

    public String getValue() {
        return value;
    }

    public String getFormid() {
        return formid;
    }

    public static String getFormId(String value) {
        for (GuaranteeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.formid;
            }
        }
        return null;
    }

    public static String getName(String value) {
        if (ORG.value.equals(value)) {
            return ResManager.loadKDString("本组织", "GuaranteeTypeEnum_0", "tmc-gm-formplugin", new Object[0]);
        }
        if (TMCORG.value.equals(value)) {
            return ResManager.loadKDString("资金组织", "GuaranteeTypeEnum_1", "tmc-gm-formplugin", new Object[0]);
        }
        if (TMCBANK.value.equals(value)) {
            return ResManager.loadKDString("银行", "GuaranteeTypeEnum_2", "tmc-gm-formplugin", new Object[0]);
        }
        if (TMCNOTBANK.value.equals(value)) {
            return ResManager.loadKDString("非银行金融机构", "GuaranteeTypeEnum_3", "tmc-gm-formplugin", new Object[0]);
        }
        if (PARTNER.value.equals(value)) {
            return ResManager.loadKDString("合作伙伴", "GuaranteeTypeEnum_4", "tmc-gm-formplugin", new Object[0]);
        }
        if (OTHER.value.equals(value)) {
            return ResManager.loadKDString("其他", "GuaranteeTypeEnum_5", "tmc-gm-formplugin", new Object[0]);
        }
        return null;
    }
}
