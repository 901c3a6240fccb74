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
            Date end = use.containsProperty("gdebtenddate") ? use.getDate("gdebtenddate") : null;
            if (end == null || !end.before(today)) {
                live.add(use);
            }
        }
        return live.toArray(new DynamicObject[0]);
    }

    // rebuilds the bill's entry_gcontract from its stored use records
    public static void genContractUseInfo(DynamicObject bill) {
        if (bill == null || !bill.containsProperty(ENTRY)) {
            return;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        rows.clear();
        QFilter filter = new QFilter("gsrcbillid", "=", bill.getPkValue());
        for (DynamicObject use : QueryServiceHelper.query(USE, "id,gcontract,gratio,gamount,gexchrate,gcomment", filter.toArray())) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(use.get("gcontract"), CONTRACT);
            DynamicObject row = rows.addNew();
            put(row, "gcontract", contract);
            put(row, "gratio", use.get("gratio"));
            put(row, "gamount", use.get("gamount"));
            put(row, "gexchrate", use.get("gexchrate"));
            put(row, "gcomment", use.get("gcomment"));
            if (contract != null) {
                put(row, "gcontractamount", contract.get("amount"));
                put(row, "gcontractcurrency", contract.get("currency.id"));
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
            if (!bill.containsProperty(ENTRY)) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                Object contract = row.get("gcontract");
                if (!(contract instanceof DynamicObject)) {
                    contract = BusinessDataServiceHelper.loadSingle(contract, CONTRACT);
                }
                if (contract == null) {
                    continue;
                }
                BigDecimal ratio = nvl(row.getBigDecimal("gratio"));
                BigDecimal amount = nvl(value(bill, "amount"));
                BigDecimal gAmount = row.getBigDecimal("gamount");
                if (gAmount == null || gAmount.signum() == 0) {
                    gAmount = amount.multiply(ratio).divide(Constants.ONE_HUNDRED);
                }
                DynamicObject use = Store.newObject(USE);
                use.set("gcontract", contract);
                use.set("gsrcbilltype", bill.getDataEntityType().getName());
                use.set("gsrcbillid", toLong(billId));
                use.set("gsrcbillno", field(bill, "billno"));
                use.set("gratio", ratio);
                use.set("gamount", gAmount);
                use.set("gexchrate", row.getBigDecimal("gexchrate") == null ? BigDecimal.ONE : row.getBigDecimal("gexchrate"));
                use.set("gcomment", row.get("gcomment"));
                use.set("gdebtorg", field(bill, "org"));
                use.set("gdebtcurrency", field(bill, "currency"));
                use.set("gsrcbillbizamount", amount);
                use.set("gdebtbalance", gAmount);
                use.set("gdebtstartdate", field(bill, "startdate"));
                use.set("gdebtenddate", field(bill, "expiredate"));
                use.set("billstatus", field(bill, "billstatus"));
                Store.save(USE, use);
            }
        }
    }

    private static void put(DynamicObject row, String name, Object value) {
        if (row.containsProperty(name)) {
            row.set(name, value);
        }
    }

    private static Object field(DynamicObject obj, String name) {
        return obj.containsProperty(name) ? obj.get(name) : null;
    }

    private static BigDecimal value(DynamicObject obj, String name) {
        return obj.containsProperty(name) ? obj.getBigDecimal(name) : null;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
