/*
 * Checks the receive-letter bill's field behaviour in a new bill: F7 picker set-up, the org-driven
 * currency default, the link between start date, term and expiry date, and the import path. setUp
 * stores one org with CNY as its currency before opening the bill, so the new bill's currency
 * starts as CNY. Terms are written as years, months and days, such as "1y2m" or "3m5d".
 */
package kd.tmc.gm.formplugin.receiveletter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.tmc.gm.formplugin.TestData;

public class ReceiveLetterEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        bill = Host.newBill("gm_receiveletter");
    }

    @Test
    public void guaranteeVarietyPickerTakesTheFieldCaption() {
        ListShowParameter picker = bill.f7("guaranteevariety");
        assertEquals("guaranteevariety", picker.getCaption());
        assertEquals(2, picker.getF7Style());
    }

    @Test
    public void applyOrgPickerShowsAuthorisedOrgsOnly() {
        DynamicObject other = TestData.org("华南公司", cny);
        ListShowParameter picker = bill.f7("applyorg");
        QFilter filter = picker.getListFilterParameter().getQFilters().get(0);
        assertEquals("id", filter.getProperty());
        // The filter is on id with the ids of both orgs in creation order, so an org created
        // inside the test is offered too.
        assertEquals(Arrays.asList(org.getLong("id"), other.getLong("id")), filter.getValue());
    }

    @Test
    public void currencyDefaultsToTheOrgsBaseCurrency() {
        assertEquals(cny.getPkValue(), ((DynamicObject) bill.getModel().getValue("currency")).getPkValue());
        DynamicObject usd = TestData.currency("USD");
        DynamicObject hk = TestData.org("香港公司", usd);
        bill.type("org", hk.getPkValue());
        assertEquals(usd.getPkValue(), ((DynamicObject) bill.getModel().getValue("currency")).getPkValue());
    }

    @Test
    public void startDateTermAndExpireDateFollowEachOther() {
        // Typing a start date while the term is empty leaves an expiry date already entered
        // unchanged.
        bill.type("expiredate", "2026-12-31");
        bill.type("startdate", "2026-01-01");
        assertEquals(TestData.date("2026-12-31"), bill.getModel().getValue("expiredate"));
        bill.type("startdate", "2026-01-10");
        // 2026-01-10 plus one year and two months gives 2027-03-10.
        bill.type("guaranteeterm", "1y2m");
        assertEquals(TestData.date("2027-03-10"), bill.getModel().getValue("expiredate"));
        // Going the other way, 2026-01-10 to 2026-04-15 is three months (to 04-10) and five days,
        // so the term becomes "3m5d".
        bill.type("expiredate", "2026-04-15");
        assertEquals("3m5d", bill.getModel().getValue("guaranteeterm"));
        // Clearing the start date clears both values derived from it.
        bill.type("startdate", null);
        assertNull(bill.getModel().getValue("guaranteeterm"));
        assertNull(bill.getModel().getValue("expiredate"));
    }

    @Test
    public void datesOutOfOrderAreRefused() {
        bill.type("startdate", "2026-05-01");
        // type returns false when the change is refused, and the refused value is not kept, so
        // expiry stays empty.
        assertFalse(bill.type("expiredate", "2026-04-30"));
        assertEquals("开函到期日不能早于开函起始日。", bill.lastMessage());
        assertNull(bill.getModel().getValue("expiredate"));
        assertTrue(bill.type("expiredate", "2026-06-30"));
        // The check also runs from the start-date side, and the earlier start date 2026-05-01 is
        // kept.
        assertFalse(bill.type("startdate", "2026-07-01"));
        assertEquals("开函起始日不能晚于开函到期日。", bill.lastMessage());
        assertEquals(TestData.date("2026-05-01"), bill.getModel().getValue("startdate"));
    }

    @Test
    public void importFillsTheTermFromTheDates() {
        cny.set("name", "人民币");
        Store.save("bd_currency", cny);
        // Each file row holds start, expiry, currency text and the expected term; the currency is
        // given once by code and once by name, and both must resolve to the same record.
        String[][] files = {{"2026-01-10", "2027-04-28", "CNY", "1y3m18d"}, {"2026-03-01", "2026-08-31", "人民币", "5m30d"}};
        for (String[] texts : files) {
            DynamicObject file = Store.newObject("file");
            file.set("startdate", texts[0]);
            file.set("expiredate", texts[1]);
            // The imported "6m" is overridden by a term computed from the dates, e.g. 2026-03-01
            // to 2026-08-31 is five months to 08-01 plus 30 days, "5m30d".
            file.set("guaranteeterm", "6m");
            file.set("currency", texts[2]);
            DynamicObject stored = Store.get("gm_receiveletter", Host.importBill("gm_receiveletter", file).getModel().getDataEntity().getPkValue());
            assertEquals(Arrays.asList(texts[3], "人民币"), Arrays.asList(stored.get("guaranteeterm"), stored.getString("currency.name")));
        }
    }
}
