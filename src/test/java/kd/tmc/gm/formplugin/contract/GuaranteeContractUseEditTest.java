/*
 * Checks how the guarantee contract edit form builds its debt list and duty amount from stored
 * guarantee uses, and how its hyperlinks open linked bills. setUp clears the TestData store and
 * saves one contract in a CNY org. Each test stores source bills and uses through use(), then
 * opens the saved contract with open(). Model values are read through value(), which reduces a
 * DynamicObject to its primary key and a BigDecimal to a plain string, so several values compare
 * as one list.
 */
package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static java.util.Arrays.asList;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeContractUseEditTest {
    /**
     * Far-future end date, so a debt using it has not expired.
     */
    private static final Date LATER = TestData.date("2099-12-31");
    private DynamicObject cny;
    private DynamicObject contract;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        contract = TestData.save("gm_guaranteecontract", "org", TestData.org("华东公司", cny), "currency", cny);
    }

    /** Rate 7: used for a foreign debt currency only. */
    private void use(String type, long srcId, String ratio, DynamicObject ccy, String balance, Date end, String status) {
        // Every use belongs to the shared contract and carries the same source amount and
        // counterparty, so only the arguments vary between rows.
        TestData.save("gm_guaranteeuse", "gcontract", contract, "billstatus", status, "gsrcbilltype", type, "gsrcbillid", srcId,
                "gratio", new BigDecimal(ratio), "gdebtcurrency", ccy.getPkValue(), "gdebtbalance", new BigDecimal(balance),
                "gexchrate", new BigDecimal("7"), "gdebtenddate", end, "gsrcbillbizamount", BigDecimal.TEN, "gcparty", "甲银行");
    }

    private void open() {
        bill = Host.openBill("gm_guaranteecontract", contract.getPkValue());
    }

    private Object value(String key, int row) {
        Object v = bill.getModel().getValue(key, row);
        // Primary keys and plain number strings make expected lists simple to write, for example
        // "75" rather than a scaled BigDecimal.
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof BigDecimal ? TestData.plain(v) : v;
    }

    /**
     * Seven uses are stored but the grid holds four rows; use 17 is the only one left in status A.
     */
    @Test
    public void debtListAndDutyAmountComeFromAuditedUses() {
        DynamicObject usd = TestData.currency("USD");
        TestData.save("lc_lettercredit", "id", 11L, "balance", BigDecimal.TEN);
        TestData.save("cfm_loanbill", "id", 12L, "notrepayamount", BigDecimal.TEN, "renewalexpiredate", LATER);
        TestData.save("cfm_loanbill", "id", 13L, "notrepayamount", BigDecimal.TEN, "drawtype", "closeout");
        TestData.save("cfm_creditlimit", "id", 14L, "currency", usd, "avaramt", BigDecimal.TEN);
        use("lc_lettercredit", 11L, "50", cny, "9", LATER, "C");
        use("cfm_loanbill_b_l", 12L, "100", usd, "9", TestData.date("2098-01-01"), "C");
        use("cfm_loanbill", 13L, "100", cny, "8", LATER, "C");
        use("gm_letterofguarantee", 15L, "0", cny, "0", LATER, "C");
        use("gm_letterofguarantee", 16L, "100", cny, "5", TestData.date("2000-01-01"), "C");
        use("gm_letterofguarantee", 17L, "100", cny, "7", LATER, "A");
        use("cfm_creditlimit", 14L, "100", usd, "1", LATER, "C");
        open();
        // 75 is the sum of the four row balances checked below, 5 + 70 + 0 + 0; opening the bill
        // must also leave the data-changed flag false.
        assertEquals(asList("75", 4, false),
                asList(value("dutyamount", 0), bill.getModel().getEntryRowCount("guaranteedebt_entry"), bill.getModel().getDataChanged()));
        // Each entry is "gstatus gdebtbalance" for one row. The expected 5 and 70 match the source
        // amounts 10 × 50% and 10 × 100% × rate 7.
        String[] statusAndBalance = {"A 5", "A 70", "B 0", "C 0"};
        for (int i = 0; i < 4; i++) {
            assertEquals(statusAndBalance[i], value("gstatus", i) + " " + value("gdebtbalance", i));
        }
        // Row 1 shows LATER rather than the stored 2098 date, which matches loan 12's
        // renewalexpiredate; the limit currency and available amount match limit 14.
        assertEquals(asList(LATER, "甲银行", "10", usd.getPkValue(), "10"), asList(value("gdebtenddate", 1), value("gcparty", 0),
                value("gdebtamount", 0), value("creditlimitcurrency", 0), value("creditlimitavaamt", 0)));
    }

    @Test
    public void creditLimitLinkOpensTheLimitWhileItExists() {
        TestData.save("cfm_creditlimit", "id", 14L, "currency", cny);
        use("cfm_creditlimit", 14L, "100", cny, "1", LATER, "C");
        open();
        bill.hyperlink("creditlimitno", 0);
        assertEquals("cfm_creditlimit", bill.lastChild().getFormShowParameter().getFormId());
        // Once the limit is removed, the second click finds nothing to open.
        Store.delete("cfm_creditlimit", 14L);
        bill.hyperlink("creditlimitno", 0);
        assertEquals("数据已不存在，请检查！", bill.lastMessage());
        // Still one child form, so the failed click opened nothing.
        assertEquals(1, bill.getChildren().size());
    }

    @Test
    public void debtLinkOpensTheSourceBillByItsEntity() {
        TestData.save("cfm_loanbill", "id", 12L);
        // The "_e_l" source type must resolve to the cfm_loanbill entity; source id 19 has no
        // stored bill.
        use("cfm_loanbill_e_l", 12L, "100", cny, "1", LATER, "C");
        use("cfm_loanbill_e_l", 19L, "100", cny, "1", LATER, "C");
        open();
        bill.hyperlink("gsrcbillno", 0);
        BillShowParameter p = (BillShowParameter) bill.lastChild().getFormShowParameter();
        assertEquals(asList("cfm_loanbill", 12L), asList(p.getFormId(), p.getPkId()));
        bill.hyperlink("gsrcbillno", 1);
        assertEquals("数据已不存在，请检查！", bill.lastMessage());
        assertEquals(1, bill.getChildren().size());
    }
}
