// Stand-in for the treasury framework's GuaranteeUseHelper: guarantee-contract use records (gm_guaranteeuse) of bills.
package kd.tmc.fbp.common.helper;

import static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.toLong;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * A use record (gm_guaranteeuse) says that a bill uses a guarantee contract: gcontract (the contract),
 * gsrcbilltype / gsrcbillid / gsrcbillno (the using bill's entity, id, number), gratio (percent of the bill's amount
 * guaranteed), gamount (the guaranteed amount), gexchrate (bill currency -> contract currency), gcomment,
 * gdebtorg, gdebtcurrency, gsrcbillbizamount (the bill's amount), gdebtbalance (the guaranteed debt still owed),
 * gdebtstartdate, gdebtenddate, billstatus (the bill's status). A bill lists its uses in entry entry_gcontract
 * {gcontract, gratio, gamount, gcontractamount, gcontractcurrency, gexchrate, gcomment}.
 */
public class GuaranteeUseHelper {

    private static final String USE = "gm_guaranteeuse";
    private static final String ENTRY = "entry_gcontract";
    private static final String CONTRACT = "gm_guaranteecontract";

    // the rows whose debt has not ended before today (rows without an end date stay)
    public static DynamicObject[] removeExpireData(DynamicObject[] uses) {
        Date today = DateUtils.getCurrentDate();
        List<DynamicObject> live = new ArrayList<>(uses.length);
        for (DynamicObject use : uses) {
            Date end = use.getDate("gdebtenddate");
            if (end == null || !end.before(today)) {
                live.add(use);
            }
        }
        return live.toArray(new DynamicObject[0]);
    }

    // rebuilds the bill's entry_gcontract from its stored use records
    public static void genContractUseInfo(DynamicObject bill) {
        if (bill == null) {
            return;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        rows.clear();
        QFilter filter = new QFilter("gsrcbillid", "=", bill.getPkValue());
        for (DynamicObject use : QueryServiceHelper.query(USE, "id,gcontract,gratio,gamount,gexchrate,gcomment", filter.toArray())) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(use.get("gcontract"), CONTRACT);
            DynamicObject row = rows.addNew();
            row.set("gcontract", contract);
            row.set("gratio", use.get("gratio"));
            row.set("gamount", use.get("gamount"));
            row.set("gexchrate", use.get("gexchrate"));
            row.set("gcomment", use.get("gcomment"));
            if (contract != null) {
                row.set("gcontractamount", contract.get("amount"));
                row.set("gcontractcurrency", contract.get("currency.id"));
            }
        }
    }

    // replaces the stored use records of each bill by one per entry_gcontract row with a contract (the String[]: unused)
    public static void saveGuaranteeUse(DynamicObject[] bills, String[] props) {
        for (DynamicObject bill : bills) {
            Object billId = bill.getPkValue();
            for (DynamicObject old : QueryServiceHelper.query(USE, "id", new QFilter("gsrcbillid", "=", billId).toArray())) {
                Store.delete(USE, old.getPkValue());
            }
            BigDecimal amount = nvl(bill.getBigDecimal("amount"));
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                DynamicObject contract = row.getDynamicObject("gcontract");
                if (contract == null) {
                    continue;
                }
                BigDecimal ratio = nvl(row.getBigDecimal("gratio"));
                BigDecimal gAmount = row.getBigDecimal("gamount");
                if (gAmount == null || gAmount.signum() == 0) {
                    gAmount = amount.multiply(ratio).divide(Constants.ONE_HUNDRED);
                }
                DynamicObject use = Store.newObject(USE);
                use.set("gcontract", contract);
                use.set("gsrcbilltype", bill.getDataEntityType().getName());
                use.set("gsrcbillid", toLong(billId));
                use.set("gsrcbillno", bill.get("billno"));
                use.set("gratio", ratio);
                use.set("gamount", gAmount);
                BigDecimal exchRate = row.getBigDecimal("gexchrate");
                use.set("gexchrate", exchRate == null ? BigDecimal.ONE : exchRate);
                use.set("gcomment", row.get("gcomment"));
                use.set("gdebtorg", bill.get("org"));
                use.set("gdebtcurrency", bill.get("currency"));
                use.set("gsrcbillbizamount", amount);
                use.set("gdebtbalance", gAmount);
                use.set("gdebtstartdate", bill.get("startdate"));
                use.set("gdebtenddate", bill.get("expiredate"));
                use.set("billstatus", bill.get("billstatus"));
                Store.save(USE, use);
            }
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
