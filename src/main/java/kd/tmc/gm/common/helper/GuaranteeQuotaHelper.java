/*
 * Builds query filters for the guarantee quotas a guarantor or a guaranteed party may use on a
 * given date, and computes the remaining quota of a guaranteed-party row. Both filter builders
 * start from the same validity filter and then add their party conditions.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * 担保额度（gm_guaranteequota）
 */
public class GuaranteeQuotaHelper {

    /**
     * 担保人可用的额度：担保人自己的、已审核、可用、在有效期内
     */
    public static QFilter getGuaranteeQuotaFilter(Object guaranteeOrgId, Date beginDate) {
        QFilter filter = validFilter(beginDate);
        filter.and(new QFilter("org", "=", guaranteeOrgId));
        return filter;
    }

    /**
     * 被担保人可用的额度：被担保方分录含该类型（本组织与资金组织视为同类）及该被担保人，已审核、可用、在有效期内
     */
    public static QFilter getGuaranteedQuotaFilter(String reGuaranteeType, Object guaranteedOrgId, Date beginDate) {
        // Example: "tmcorg" widens to ["org", "tmcorg"], so a quota listing the party under either
        // type matches. "partner" stays a one-element list.
        List<String> types = Collections.singletonList(reGuaranteeType);
        if (GuaranteeTypeEnum.ORG.getValue().equals(reGuaranteeType)
                || GuaranteeTypeEnum.TMCORG.getValue().equals(reGuaranteeType)) {
            types = Arrays.asList(GuaranteeTypeEnum.ORG.getValue(), GuaranteeTypeEnum.TMCORG.getValue());
        }
        QFilter filter = validFilter(beginDate);
        filter.and(new QFilter("entry_guaranteedorg.q_reguaranteetype", "in", types));
        // When no guaranteed party is given, only the type condition applies, so quotas for any
        // party of that type match.
        if (EmptyUtil.isNoEmpty(guaranteedOrgId)) {
            filter.and(new QFilter("entry_guaranteedorg.q_guaranteedorg", "=", guaranteedOrgId));
        }
        return filter;
    }

    /**
     * 被担保方分录行的可用额度 = 额度 - 已用 - 预占
     */
    public static BigDecimal getAvailableQuota(DynamicObject guaranteedOrgRow) {
        // Null amounts count as zero. For example, limit 100, used 30 and advance null give 70.
        // The result goes negative when used plus advance exceeds the limit.
        return ObjectUtils.defaultIfNull(guaranteedOrgRow.getBigDecimal("q_limitamount"), BigDecimal.ZERO)
                .subtract(ObjectUtils.defaultIfNull(guaranteedOrgRow.getBigDecimal("q_usedquota"), BigDecimal.ZERO))
                .subtract(ObjectUtils.defaultIfNull(guaranteedOrgRow.getBigDecimal("q_advancequota"), BigDecimal.ZERO));
    }

    /**
     * Each call builds a new filter because and() adds conditions to the receiver. A shared
     * instance would keep gathering conditions across calls.
     */
    private static QFilter validFilter(Date date) {
        QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue());
        filter.and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));
        // Both date bounds are inclusive, so a quota that ends on the given date still qualifies.
        filter.and(new QFilter("begindate", "<=", date));
        filter.and(new QFilter("enddate", ">=", date));
        return filter;
    }
}
