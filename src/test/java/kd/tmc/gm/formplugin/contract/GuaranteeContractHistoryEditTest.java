/*
 * Checks the change-history tab of a guarantee contract. setUp stores one history record with
 * application id 55 and number GA-1. Its serialized snapshot differs from the contract in amount
 * (800 instead of 1000), guaranteed org (901) and guarantor org (902). The tab lists each record;
 * its version link opens the snapshot read-only and compares it with the current bill, and its
 * application link opens that change application.
 */
package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeContractHistoryEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private DynamicObject contract;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        contract = GuaranteeContractListTest.contract("C1", org, cny, "tmcorg", org.getPkValue(), "tmcorg", org.getPkValue());
        DynamicObject version = Store.get("gm_guaranteecontract", contract.getPkValue());
        version.set("amount", new BigDecimal("800"));
        version.getDynamicObjectCollection("entry_guaranteedorg").get(0).set("b_guaranteedorg", 901L);
        version.getDynamicObjectCollection("entry_guaranteeorg").get(0).set("a_guaranteeorg", 902L);
        TestData.save("fbp_billchangehistory", "billid", contract.getPkValue(), "version", "1.0", "applyid", 55L,
                "applybillno", "GA-1", "billinfo", SerializationUtils.serializeToBase64(version));
        bill = Host.openBill("gm_guaranteecontract", contract.getPkValue());
    }

    @Test
    public void versionListShowsEachRecordedVersion() {
        // One history record gives one modifyinfo row, with the snapshot's amount, org and
        // currency in its z_ fields.
        assertEquals(1, bill.getModel().getEntryRowCount("modifyinfo"));
        assertEquals("1.0", bill.getModel().getValue("h_version", 0));
        assertEquals("GA-1", bill.getModel().getValue("h_applybillno", 0));
        assertEquals("800", TestData.plain(bill.getModel().getValue("z_amount", 0)));
        assertEquals(org.getPkValue(), ((DynamicObject) bill.getModel().getValue("z_org", 0)).getPkValue());
        assertEquals(cny.getPkValue(), ((DynamicObject) bill.getModel().getValue("z_currency", 0)).getPkValue());
        assertTrue(bill.isVisible("tabmodify"));
    }

    @Test
    public void versionLinkOpensTheVersionReadOnly() {
        bill.hyperlink("h_version", 0);
        StubView version = bill.lastChild();
        assertEquals("担保变更历史版本", version.caption(null));
        assertEquals(OperationStatus.VIEW, version.getStatus());
        assertEquals("800", TestData.plain(version.getModel().getValue("amount")));
        // Each toolbar button and the history tab must be hidden in the version view; the key is
        // passed as the failure message so a failure names the control.
        for (String button : new String[] {"bar_new", "bar_save", "bar_submit", "bar_submitandnew", "bar_del", "bar_audit", "bar_print", "tabmodify"}) {
            assertFalse(version.isVisible(button), button);
        }
    }

    @Test
    public void applyNumberLinkOpensTheChangeApplication() {
        bill.hyperlink("h_applybillno", 0);
        BillShowParameter p = (BillShowParameter) bill.lastChild().getFormShowParameter();
        assertEquals("gm_guaranteeapply", p.getFormId());
        // The link opens the application by the record's applyid 55, not by its number GA-1.
        assertEquals(55L, p.getPkId());
    }

    @Test
    public void versionShowsOnlyTheKeyedEntries() {
        bill.hyperlink("h_version", 0);
        StubView version = bill.lastChild();
        // Guaranteed rows are taken from the snapshot, so 901 shows.
        assertEquals(901L, version.getModel().getValue("b_guaranteedorg", 0));
        assertEquals(org.getPkValue(), version.getModel().getValue("a_guaranteeorg", 0)); // guarantor rows: no key, current rows stay
    }

    @Test
    public void versionIsComparedWithTheCurrentBill() {
        bill.hyperlink("h_version", 0);
        // Only amount and the guaranteed entry are reported; the guarantor change to 902 is not,
        // matching the guarantor entry that keeps the current rows.
        assertEquals("与当前版本相比有修改：amount、entry_guaranteedorg", bill.lastChild().lastMessage());
    }
}
