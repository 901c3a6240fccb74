/*
 * Checks the change-history tab of the guarantee quota bill, which lists stored
 * fbp_billchangehistory records, and the read-only view opened from one of them. history()
 * snapshots the stored quota with a changed total and first guaranteed party. It serialises the
 * snapshot to Base64 and saves it as a version with change-apply id 55. setUp saves the quota with
 * its currency before taking the 1.0 snapshot and only then opens the bill, so the tab loads that
 * version on open.
 */
package kd.tmc.gm.formplugin.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeQuotaHistoryVersionEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private DynamicObject quota;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        quota = GuaranteeQuotaEditTest.quota("C", org);
        quota.set("currency", cny);
        // Saved before history() runs, because history() reads the quota back from the store.
        Store.save("gm_guaranteequota", quota);
        history("1.0", "600", 905L);
        bill = Host.openBill("gm_guaranteequota", quota.getPkValue());
    }

    /**
     * Builds a version snapshot from the stored quota: totalamount becomes total and the first
     * guaranteed-party row points at org id guaranteed, so a version differs from the current bill
     * in exactly those two fields.
     */
    private void history(String version, String total, long guaranteed) {
        DynamicObject old = Store.get("gm_guaranteequota", quota.getPkValue());
        old.set("totalamount", new BigDecimal(total));
        old.getDynamicObjectCollection("entry_guaranteedorg").get(0).set("q_guaranteedorg", guaranteed);
        TestData.save("fbp_billchangehistory", "billid", quota.getPkValue(), "version", version, "applyid", 55L,
                "billinfo", SerializationUtils.serializeToBase64(old));
    }

    @Test
    public void versionTabListsEachChangeWithTheQuotaAsItWas() {
        assertTrue(bill.isVisible("tabpage_history"));
        assertEquals("1.0", bill.getModel().getValue("h_version", 0));
        // Number, org, currency and end date come from the snapshot as taken; only the total of
        // 600 reflects the change history() made.
        assertEquals("Q-1", bill.getModel().getValue("a_number", 0));
        assertEquals("600", TestData.plain(bill.getModel().getValue("a_totalamount", 0)));
        assertEquals(org.getPkValue(), ((DynamicObject) bill.getModel().getValue("a_org", 0)).getPkValue());
        assertEquals(cny.getPkValue(), ((DynamicObject) bill.getModel().getValue("a_currency", 0)).getPkValue());
        assertEquals(TestData.date("2026-12-31"), bill.getModel().getValue("a_enddate", 0));
        bill.hyperlink("h_applybillno", 0);
        // The apply bill-number link opens the bill whose id is the record's applyid, 55.
        assertEquals(55L, ((BillShowParameter) bill.lastChild().getFormShowParameter()).getPkId());
    }

    @Test
    public void versionOpensReadOnlyWithItsGuaranteedPartiesAndItsDifferences() {
        bill.hyperlink("h_version", 0);
        StubView version = bill.lastChild();
        assertEquals("担保额度", version.caption(null));
        assertEquals("600", TestData.plain(version.getModel().getValue("totalamount")));
        assertEquals(905L, version.getModel().getValue("q_guaranteedorg", 0));
        for (String button : new String[] {"bar_new", "bar_delete", "bar_save", "bar_saveandnew", "bar_modify", "bar_submit",
                "bar_audit", "bar_disable", "bar_print", "tabpage_history"}) {
            assertFalse(version.isVisible(button), button);
        }
        // The message names the two fields history() altered, totalamount and the
        // entry_guaranteedorg entry.
        assertEquals("与当前版本相比有修改：totalamount、entry_guaranteedorg", version.lastMessage());
    }

    @Test
    public void updateReloadsTheTab() {
        // The 2.0 record is stored before the update operation, so the reload that update triggers
        // finds two versions.
        history("2.0", "1200", 901L);
        bill.getModel().setValue("totalamount", new BigDecimal("1200"));
        bill.operate("update");
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals("2.0", bill.getModel().getValue("h_version", 1));
    }
}
