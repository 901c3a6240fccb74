// Stand-in for the treasury framework's CreditLimitServiceHelper: the credit-limit use record of a bill.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Credit-limit use records live in entity cfm_credituse: creditlimit (the credit limit), srcbilltype (the using bill's
 * entity), srcbillid (its id), creditratio (the share of the bill's amount that uses the limit, in percent).
 */
public class CreditLimitServiceHelper {

    private static final String ENTITY = "cfm_credituse";

    // the bill's credit use record, or null
    public static DynamicObject getCreditUseBill(Long srcBillId, String srcEntity) {
        QFilter filter = new QFilter("srcbillid", "=", srcBillId).and("srcbilltype", "=", srcEntity);
        DynamicObject[] uses = BusinessDataServiceHelper.load(ENTITY, "id,creditlimit,srcbilltype,srcbillid,creditratio",
                new QFilter[]{filter}, null);
        return uses.length == 0 ? null : uses[0];
    }
}
