/*
 * Shared guarantee utility that reduces the base-currency record from TmcBusinessBaseHelper to its
 * primary key.
 */
package kd.tmc.gm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;

/**
 * 担保通用
 */
public class GuaranteeHelper {

    /**
     * 组织的本位币 id，无则 null
     */
    public static Long getCurrencyByOrg(long orgId) {
        DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
        // The cast assumes the currency's key is a Long.
        return currency == null ? null : (Long) currency.getPkValue();
    }
}
