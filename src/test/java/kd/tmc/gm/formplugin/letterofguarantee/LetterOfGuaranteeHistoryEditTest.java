/*
 * Checks the version tab of a letter of guarantee and the version detail it opens. setUp saves
 * LG-001 with amount 1200 and a change-history record for version 1. That record links to an
 * application LGA-001 and holds a Base64-serialized copy of the letter whose amount is 1000. The
 * tests then open the letter and compare it with that stored version.
 */
package kd.tmc.gm.formplugin.letterofguarantee;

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

public class LetterOfGuaranteeHistoryEditTest {
    private DynamicObject letter;
    private Object applyId;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        DynamicObject cny = TestData.currency("CNY");
        DynamicObject org = TestData.org("华东公司", cny);
        letter = TestData.save("gm_letterofguarantee", "billno", "LG-001", "org", org, "currency", cny, "amount", 1200);
        DynamicObject version = Store.get("gm_letterofguarantee", letter.getPkValue());
        // Only the serialized version is meant to carry 1000; the saved letter keeps 1200, so the
        // amount differs between the two.
        version.set("amount", 1000);
        applyId = TestData.save("gm_letterofguaapply", "billno", "LGA-001").getPkValue();
        TestData.save("fbp_billchangehistory", "billid", letter.getPkValue(), "version", "1", "reason", "调整金额",
                "applyid", applyId, "applybillno", "LGA-001", "billinfo", SerializationUtils.serializeToBase64(version));
    }

    @Test
    public void versionTabListsTheVersionsAndOpensThemAndTheirApplications() {
        StubView bill = Host.openBill("gm_letterofguarantee", letter.getPkValue());
        assertTrue(bill.isVisible("tabmodify"));
        // The history grid shows the version number and the application number, and the a_amount
        // column holds the amount from the stored version.
        assertEquals("1", bill.getModel().getValue("h_version", 0));
        assertEquals("LGA-001", bill.getModel().getValue("h_applybillno", 0));
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) bill.getModel().getValue("a_amount", 0)));
        bill.hyperlink("h_version", 0);
        StubView version = bill.lastChild();
        assertEquals("改函版本明细", version.caption(null));
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) version.getModel().getValue("amount")));
        // The version detail is read-only: save, modify and the version tab itself are hidden.
        assertFalse(version.isVisible("bar_save") || version.isVisible("bar_modify") || version.isVisible("tabmodify"));
        // Comparing the stored version with the current letter reports amount as the changed
        // field.
        assertEquals("与当前版本相比有修改：amount", version.lastMessage());
        bill.hyperlink("h_applybillno", 0);
        assertEquals("gm_letterofguaapply", bill.lastChild().getEntityId());
        // The application-number hyperlink opens the application bill by the applyid recorded in
        // the history.
        assertEquals(applyId, ((BillShowParameter) bill.lastChild().getFormShowParameter()).getPkId());
    }

    @Test
    public void currentBillComparedWithAVersionIncludesItsGuaranteeUse() {
        DynamicObject contract = TestData.save("gm_guaranteecontract", "billno", "GC-1", "amount", 5000);
        // A guarantee use saved for the letter after the version means the current side now has a
        // guarantee-contract row that the version lacks.
        TestData.save("gm_guaranteeuse", "gsrcbillid", letter.getPkValue(), "gcontract", contract, "gratio", 100);
        StubView bill = Host.openBill("gm_letterofguarantee", letter.getPkValue());
        bill.hyperlink("h_version", 0);
        // The comparison takes the letter's guarantee use into account, so entry_gcontract is
        // reported next to amount.
        assertEquals("与当前版本相比有修改：amount、entry_gcontract", bill.lastChild().lastMessage());
    }
}
