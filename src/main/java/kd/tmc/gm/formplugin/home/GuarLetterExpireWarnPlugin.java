/*
 * Supplies the expiry warning base class with the letter-of-guarantee entity, its expiry date
 * field, the fields to query and the column list. It also supplies a filter that keeps only
 * audited letters that are neither cancelled nor claimed and that belong to an org the current
 * user may access in this app.
 */
package kd.tmc.gm.formplugin.home;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.gm.common.enums.BizStatusEnum;

public class GuarLetterExpireWarnPlugin extends AbstractExpireWarnPlugin {
    private static final String SELECT_FIELD = "org,billno,finorginfo,amount,startdate,expiredate,textbeneficiary,currency,id";
    /**
     * The same list as the selected fields, in the same order.
     */
    private static final String COLUMN_NAME = "org,billno,finorginfo,amount,startdate,expiredate,textbeneficiary,currency,id";
    public static final String ENTITY_NAME = "gm_letterofguarantee";

    @Override
    public String getExpireDateFieldName() {
        return "expiredate";
    }

    @Override
    public String getSelectedField() {
        return SELECT_FIELD;
    }

    @Override
    public String getColumnName() {
        return COLUMN_NAME;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public QFilter getCustomFilter() {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("bizstatus", "not in", Arrays.asList(BizStatusEnum.CANCELLED.getValue(), BizStatusEnum.CLAIMED.getValue())));
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),appId, ENTITY_NAME, "47150e89000000ac");
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // Reissued letters also qualify when they are audited and their applying org is
        // authorized, even if their own org is not.
        QFilter reissueFilter = new QFilter("isreissue", "=", "1")
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("applyorg", "in", orgIds);
        filter.and(orgFilter.or(reissueFilter));
        return filter;
    }
}
