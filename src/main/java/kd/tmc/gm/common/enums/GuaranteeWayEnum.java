package kd.tmc.gm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 担保方式 / 反担保方式（多选下拉，值形如 ",ensure,pledge,"）
 */
public enum GuaranteeWayEnum {
    // 保证
    ENSURE("ensure"),
    // 保证金
    ENSUAMT("ensuamt"),
    // 抵押
    MORTGAGE("mortgage"),
    // 质押
    PLEDGE("pledge"),
    // 其他
    OTHER("other"),
    // 无
    NONE("none");

    private final String value;

    GuaranteeWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static String getName(String value) {
        if (ENSURE.value.equals(value)) {
            return ResManager.loadKDString("保证", "GuaranteeWayEnum_0", "tmc-gm-formplugin", new Object[0]);
        }
        if (ENSUAMT.value.equals(value)) {
            return ResManager.loadKDString("保证金", "GuaranteeWayEnum_1", "tmc-gm-formplugin", new Object[0]);
        }
        if (MORTGAGE.value.equals(value)) {
            return ResManager.loadKDString("抵押", "GuaranteeWayEnum_2", "tmc-gm-formplugin", new Object[0]);
        }
        if (PLEDGE.value.equals(value)) {
            return ResManager.loadKDString("质押", "GuaranteeWayEnum_3", "tmc-gm-formplugin", new Object[0]);
        }
        if (OTHER.value.equals(value)) {
            return ResManager.loadKDString("其他", "GuaranteeWayEnum_4", "tmc-gm-formplugin", new Object[0]);
        }
        if (NONE.value.equals(value)) {
            return ResManager.loadKDString("无", "GuaranteeWayEnum_5", "tmc-gm-formplugin", new Object[0]);
        }
        return null;
    }
}
