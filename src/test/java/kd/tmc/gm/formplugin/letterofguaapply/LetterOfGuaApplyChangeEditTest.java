package kd.tmc.gm.formplugin.letterofguaapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

/**
 * Checks the letter-of-guarantee application form when it changes an existing letter. It covers
 * opening from the letter list, picking the original letter, what the pick copies in, switching
 * back to a new-letter application, and the contract-balance confirmation on submit. setUp saves
 * one audited, registered letter LG-001 of 1000 CNY that carries a beneficiary row, a
 * guarantee-contract row and a gm_guaranteeuse record whose gsrcbillid is the letter. Each test
 * starts from that state after TestData.reset.
 */
public class LetterOfGuaApplyChangeEditTest {
    private DynamicObject org;
    private DynamicObject contract;
    private DynamicObject letter;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        DynamicObject cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        contract = TestData.save("gm_guaranteecontract");
        letter = TestData.save("gm_letterofguarantee", "billno", "LG-001", "billstatus", "C", "bizstatus", "registered",
                "org", org, "applyorg", org, "currency", cny, "amount", 1000, "expiredate", TestData.date("2027-01-01"),
                "creditlimit", TestData.save("cfm_creditlimit", "number", "CL-1"));
        TestData.row(letter, "entryentity", "e_beneficiarytype", "other", "e_textbeneficiary", "丙公司");
        TestData.row(letter, "entry_gcontract", "gcontract", contract);
        TestData.save("gm_guaranteeuse", "gsrcbillid", letter.getPkValue(), "gcontract", contract);
    }

    /**
     * Runs the list's change operation on LG-001 and returns the application view that the
     * operation opens as the list's last child.
     */
    private StubView changeFromList() {
        StubView list = Host.openList("gm_letterofguarantee");
        list.select(letter.getPkValue());
        list.operate("change");
        return list.lastChild();
    }

    /**
     * Clicking the letter-number field opens a picker. Closing that picker with the letter's row
     * as its return data is what fills the new application.
     */
    private StubView pickedIntoANewApplication() {
        StubView apply = Host.newBill("gm_letterofguaapply");
        apply.click("letterofguaranteeno");
        apply.lastChild().close(Host.rows("gm_letterofguarantee", letter.getPkValue()));
        return apply;
    }

    /**
     * Base-data values are reduced to their primary key so they can be compared with assertEquals;
     * other values are returned as they are.
     */
    private static Object value(StubView view, String key) {
        Object v = view.getModel().getValue(key, 0);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Test
    public void changeFromTheLetterListOpensLinkedAndLocked() {
        StubView apply = changeFromList();
        assertEquals("change", value(apply, "biztype"));
        assertEquals(letter.getPkValue(), value(apply, "letterofguarantee"));
        assertFalse(apply.isEnabled("biztype") || apply.isEnabled("letterofguarantee") || apply.isEnabled("letterofguaranteeno"));
        assertFalse(apply.isVisible("newentry") || apply.isVisible("deleteentry"));
    }

    @Test
    public void originalLetterIsPickedAmongTheOrgsRegisteredAuditedLetters() {
        StubView apply = Host.newBill("gm_letterofguaapply");
        // With the org cleared, the click stops at a prompt instead of opening the picker.
        apply.type("org", null);
        apply.click("letterofguaranteeno");
        assertEquals("请选择资金组织。", apply.lastMessage());
        apply.type("org", org.getPkValue());
        // Neither of these two letters may be offered: the first is unaudited (status B) and the
        // second belongs to another org.
        TestData.save("gm_letterofguarantee", "billstatus", "B", "bizstatus", "registered", "org", org);
        TestData.save("gm_letterofguarantee", "billstatus", "C", "bizstatus", "registered", "org", TestData.save("bos_org", "name", "华南公司"));
        apply.click("letterofguaranteeno");
        assertEquals(Arrays.asList(letter.getPkValue()),
                apply.lastChild().listData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Closing the picker with null is a cancel and must leave the application unlinked.
        apply.lastChild().close(null);
        assertNull(value(apply, "letterofguarantee"));
    }

    @Test
    public void pickedLetterFillsTheApplicationWithItsBeneficiariesAndGuaranteeUse() {
        StubView apply = pickedIntoANewApplication();
        assertEquals("LG-001", value(apply, "letterofguaranteeno"));
        // TestData.plain is used so the amount compares as "1000" whatever scale the model holds.
        assertEquals("1000", TestData.plain(value(apply, "amount")));
        assertEquals("丙公司", value(apply, "e_textbeneficiary"));
        assertEquals(contract.getPkValue(), value(apply, "gcontract"));
        assertTrue(apply.isVisible("advconap_gcuse"));
        // Re-opening the picker and cancelling must keep the guarantee-contract row taken from the
        // first pick.
        apply.click("letterofguaranteeno");
        apply.lastChild().close(null);
        assertEquals(contract.getPkValue(), value(apply, "gcontract"));
    }

    @Test
    public void switchingToOpenDropsTheLetterAndTheChangeRules() {
        StubView apply = changeFromList();
        assertEquals("申请原因", apply.caption("description"));
        // In a change, the letter number, fee payment method and description are all mandatory,
        // and the description is captioned as the reason for the application.
        assertTrue(apply.isMustInput("letterofguaranteeno") && apply.isMustInput("feepaymentmethod") && apply.isMustInput("description"));
        // Switching the business type to open unlinks the letter, empties the beneficiary rows,
        // relaxes the mandatory fields and shows the row buttons again.
        apply.type("biztype", "open");
        assertEquals("备注", apply.caption("description"));
        assertNull(value(apply, "letterofguarantee"));
        assertEquals(0, apply.getModel().getEntryRowCount("entryentity"));
        assertFalse(apply.isMustInput("letterofguaranteeno") || apply.isMustInput("description"));
        assertTrue(apply.isVisible("newentry") && apply.isVisible("deleteentry"));
    }

    @Test
    public void clearingTheLetterNumberClearsWhatCameFromTheLetter() {
        StubView apply = pickedIntoANewApplication();
        // Typing an empty number works like unlinking: the link, the expiry date and the
        // beneficiary rows copied from the letter are all cleared.
        apply.type("letterofguaranteeno", "");
        assertNull(value(apply, "letterofguarantee"));
        assertNull(value(apply, "expiredate"));
        assertEquals(0, apply.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void submittedChangeListsTheFieldsChangedFromTheLetter() {
        StubView apply = changeFromList();
        // Only the amount is edited, from 1000 to 1200, so the change summary lists that field
        // alone, with both values shown at four decimals.
        apply.type("amount", 1200);
        apply.operate("submit");
        // The summary is read from the bill reopened after submit, not from the view that did the
        // submit.
        assertEquals("以下字段有修改：\namount 从 1000.0000 修改为 1200.0000\n",
                Host.openBill("gm_letterofguaapply", apply.getModel().getDataEntity().getPkValue()).lastMessage());
    }

    @Test
    public void savedChangeShowsTheLetterNumberAndKeepsTheLetterLocked() {
        // A saved status-A change application linked to the letter: on open, the letter number is
        // filled from the link without marking the model as changed, and no message is raised.
        StubView apply = Host.openBill("gm_letterofguaapply", TestData.save("gm_letterofguaapply", "billstatus", "A",
                "biztype", "change", "org", org, "letterofguarantee", letter).getPkValue());
        assertEquals("LG-001", value(apply, "letterofguaranteeno"));
        assertFalse(apply.isEnabled("biztype") || apply.isEnabled("letterofguaranteeno"));
        assertFalse(apply.getModel().getDataChanged());
        assertNull(apply.lastMessage());
    }

    /** Guarantee contract GC-1 of 1,000,000 that already bears 800,000. */
    public static DynamicObject contractBearing800000() {
        // The contract amount of 1,000,000 minus the audited use balance of 800,000 leaves 200,000
        // available.
        DynamicObject gc = TestData.save("gm_guaranteecontract", "billno", "GC-1", "amount", 1000000);
        TestData.save("gm_guaranteeuse", "gcontract", gc, "billstatus", "C", "gdebtbalance", 800000);
        return gc;
    }

    @Test
    public void submitAsksBeforeUsingMoreOfAContractThanIsLeft() {
        DynamicObject gc = contractBearing800000();
        StubView[] applies = new StubView[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject saved = TestData.save("gm_letterofguaapply", "billstatus", "A", "org", org);
            // The first application asks for 100,000, which fits into the 200,000 left. The second
            // asks for 300,000, which does not, with exchange rate 1 so the amounts compare
            // unchanged.
            TestData.row(saved, "entry_gcontract", "gcontract", gc, "gamount", 100000 + 200000 * i, "gexchrate", 1);
            applies[i] = Host.openBill("gm_letterofguaapply", saved.getPkValue());
            applies[i].operate("submit");
        }
        // Only the second submit is held back at status A, waiting on the confirmation.
        assertEquals(Arrays.asList("B", "A"), Arrays.asList(value(applies[0], "billstatus"), value(applies[1], "billstatus")));
        assertEquals("担保合同GC-1可用金额不足，是否继续提交？", applies[1].lastMessage());
        // Answering No keeps the bill unsubmitted; submitting again and answering Yes goes through
        // despite the shortfall.
        applies[1].answer(MessageBoxResult.No);
        assertEquals("A", value(applies[1], "billstatus"));
        applies[1].operate("submit");
        applies[1].answer(MessageBoxResult.Yes);
        assertEquals("B", value(applies[1], "billstatus"));
        // the applications' list raises no confirm that nothing there answers
        DynamicObject listed = TestData.save("gm_letterofguaapply", "billstatus", "A", "org", org);
        // The listed application also asks for 300,000, so only the absence of a confirmation step
        // on the list lets it reach status B.
        TestData.row(listed, "entry_gcontract", "gcontract", gc, "gamount", 300000, "gexchrate", 1);
        StubView list = Host.openList("gm_letterofguaapply");
        list.select(listed.getPkValue());
        list.operate("submit");
        assertEquals("B", Store.get("gm_letterofguaapply", listed.getPkValue()).get("billstatus"));
    }
}
