/*
 * Checks the pickers behind the party name fields of the guarantee contract, quota and application
 * bills: creditor, guarantor rows, guaranteed rows and collateral rows. setUp saves two branch
 * orgs before the own org, two enabled banks, one disabled bank and one finance company, and the
 * expected id lists follow that save order. A field's party type decides whether a name may be
 * typed in, which list form opens, which parties it leaves out, and what a type change does to a
 * party already picked. Parties picked together are written back one entry row each, and each new
 * row gets the ratio and amount still left.
 */
package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuarnateeContractF7EditTest {
    private DynamicObject org;
    private DynamicObject orgB;
    private DynamicObject orgC;
    private DynamicObject bank;
    private DynamicObject bank2;
    private DynamicObject finance;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        orgB = TestData.save("bos_org", "name", "分公司B");
        orgC = TestData.save("bos_org", "name", "分公司C");
        org = TestData.org("总部", TestData.currency("CNY"));
        DynamicObject bankType = TestData.save("bd_finorgtype", "type", "bank");
        bank = TestData.save("bd_finorginfo", "name", "工商银行", "finorgtype", bankType, "enable", "1");
        bank2 = TestData.save("bd_finorginfo", "name", "建设银行", "finorgtype", bankType, "enable", "1");
        TestData.save("bd_finorginfo", "name", "停用银行", "finorgtype", bankType, "enable", "0");
        finance = TestData.save("bd_finorginfo", "name", "财务公司", "finorgtype", TestData.save("bd_finorgtype", "type", "finance"), "enable", "1");
        bill = Host.newBill("gm_guaranteecontract");
    }

    /**
     * Clicks the name field at the given row and returns the primary keys of the rows the opened
     * picker lists; -1 is passed for header fields.
     */
    private List<Object> shown(String textKey, int row) {
        bill.click(textKey, row);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : bill.lastChild().listData()) {
            ids.add(r.getPkValue());
        }
        return ids;
    }

    private ListShowParameter picker() {
        // Reads the most recently opened child, so call it only right after a click that opened a
        // picker.
        return (ListShowParameter) bill.lastChild().getFormShowParameter();
    }

    @Test
    public void typedPartyIsRefusedUnlessTheTypeIsOther() {
        bill.type("creditortype", "tmcbank");
        assertFalse(bill.type("creditortext", "某银行"));
        // The message carries the raw field key creditortype.
        assertEquals("creditortype非其他类型，不能直接输入，请通过点击选择。", bill.lastMessage());
        bill.type("creditortype", "other");
        assertTrue(bill.type("creditortext", "某银行"));
        assertEquals("某银行", bill.getModel().getValue("creditortext"));
    }

    @Test
    public void clickOpensThePickerOfTheChosenType() {
        bill.click("creditortext");
        assertEquals("请先选择creditortype。", bill.lastMessage());
        bill.type("creditortype", "other");
        bill.click("creditortext");
        // Type other has no list to pick from, so the click opens nothing.
        assertTrue(bill.getChildren().isEmpty());
        bill.type("creditortype", "tmcbank");
        bill.click("creditortext");
        assertEquals("bd_finorginfo", picker().getBillFormId());
        assertFalse(picker().isMultiSelect());
        bill.addRow("entry_guaranteeorg");
        bill.type("a_guaranteetype", "tmcorg", 0);
        bill.click("a_guaranteeorgtext", 0);
        assertEquals("bos_org", picker().getBillFormId());
        // Guarantor rows allow several picks, unlike the single-select creditor picker above.
        assertTrue(picker().isMultiSelect());
        assertEquals("08", picker().getCustomParam("orgFuncId"));
        bill.addRow("entry_guaranteedorg");
        bill.type("b_reguaranteetype", "partner", 0);
        bill.click("b_guaranteedorgtext", 0);
        assertEquals("bd_bizpartner", picker().getBillFormId());
    }

    @Test
    public void pickersLeaveOutChosenOwnAndUnfitParties() {
        bill.addRow("entry_guaranteeorg");
        bill.addRow("entry_guaranteeorg");
        bill.type("a_guaranteetype", "tmcorg", 0);
        bill.getModel().setValue("a_guaranteeorg", orgB.getPkValue(), 0);
        bill.type("a_guaranteetype", "tmcorg", 1);
        // Row 1 leaves out orgB, already on row 0, and also the own org, which the creditor list
        // below does include.
        assertEquals(Arrays.asList(orgC.getPkValue()), shown("a_guaranteeorgtext", 1));
        bill.type("creditortype", "tmcorg");
        // The creditor list in turn drops orgB because it is already a guarantor.
        assertEquals(Arrays.asList(orgC.getPkValue(), org.getPkValue()), shown("creditortext", -1));
        bill.type("creditortype", "tmcbank");
        // Only enabled bank-type institutions are listed; the disabled bank and the finance
        // company are not.
        assertEquals(Arrays.asList(bank.getPkValue(), bank2.getPkValue()), shown("creditortext", -1));
        bill.type("creditortype", "tmcnotbank");
        assertEquals(Arrays.asList(finance.getPkValue()), shown("creditortext", -1));
        bill.addRow("ensureentity");
        bill.addRow("ensureentity");
        bill.type("e_type", "tmcbank", 0);
        bill.getModel().setValue("e_ensure", bank.getPkValue(), 0);
        bill.type("e_type", "tmcbank", 1);
        // Collateral rows leave out the bank already on row 0, as guarantor rows do with orgs.
        assertEquals(Arrays.asList(bank2.getPkValue()), shown("e_ensuretext", 1));
    }

    @Test
    public void pickedPartiesAreWrittenBackOneRowEach() {
        bill.type("amount", "1000");
        bill.addRow("entry_guaranteeorg");
        bill.type("a_guaranteetype", "tmcorg", 0);
        bill.click("a_guaranteeorgtext", 0);
        bill.lastChild().close(Host.rows("bos_org", orgB.getPkValue(), orgC.getPkValue()));
        // Picking two orgs on one row puts orgC on an added row 1; with no ratio used yet, that
        // row takes the remaining 100 percent, and 1000 x 100% = 1000.
        assertEquals(Arrays.asList("tmcorg", orgC.getPkValue(), "分公司C", "100", "1000"), row(1,
                "a_guaranteetype", "a_guaranteeorg", "a_guaranteeorgtext", "a_gratio", "a_gamount"));
        DynamicObject p1 = TestData.save("bd_bizpartner", "name", "伙伴一");
        DynamicObject p2 = TestData.save("bd_bizpartner", "name", "伙伴二");
        DynamicObject c = TestData.save("gm_guaranteecontract", "org", org, "amount", 1000);
        TestData.row(c, "entry_guaranteedorg", "b_reguaranteetype", "partner", "b_gratio", 60, "b_gamount", 600);
        bill = Host.openBill("gm_guaranteecontract", c.getPkValue());
        bill.click("b_guaranteedorgtext", 0);
        bill.lastChild().close(Host.rows("bd_bizpartner", p1.getPkValue(), p2.getPkValue()));
        // The first row already holds 60 percent and 600, so the added row for p2 gets 100 - 60 =
        // 40 percent and 1000 x 40% = 400.
        assertEquals(Arrays.asList("partner", p2.getPkValue(), "伙伴二", "40", "400"), row(1,
                "b_reguaranteetype", "b_guaranteedorg", "b_guaranteedorgtext", "b_gratio", "b_gamount"));
    }

    private List<Object> row(int index, String... keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            Object v = bill.getModel().getValue(key, index);
            // Decimals go through TestData.plain so they compare equal to strings such as "100".
            values.add(v instanceof BigDecimal ? TestData.plain(v) : v);
        }
        return values;
    }

    @Test
    public void quotaPartyIsPickedOnTheQuotaForm() {
        bill = Host.newBill("gm_guaranteequota");
        bill.addRow("entry_guaranteedorg");
        bill.type("q_reguaranteetype", "tmcorg", 0);
        // The quota picker lists all three orgs, the own org included.
        assertEquals(Arrays.asList(orgB.getPkValue(), orgC.getPkValue(), org.getPkValue()), shown("q_guaranteedorgtext", 0));
        bill.lastChild().close(Host.rows("bos_org", orgB.getPkValue()));
        assertEquals(Arrays.asList(orgB.getPkValue(), "分公司B"), row(0, "q_guaranteedorg", "q_guaranteedorgtext"));
    }

    @Test
    public void typeChangeClearsThePartyExceptForOwnOrg() {
        bill = Host.newBill("gm_guaranteeapply");
        bill.type("creditortype", "tmcbank");
        bill.click("creditortext");
        bill.lastChild().close(Host.rows("bd_finorginfo", bank.getPkValue()));
        bill.type("creditortype", "org");
        // Switching from tmcbank to org keeps the picked bank and its name.
        assertEquals(Arrays.asList(bank.getPkValue(), "工商银行"), row(0, "creditor", "creditortext"));
        bill.type("creditortype", "tmcnotbank");
        // Switching to tmcnotbank clears the id to 0L and the name to an empty string.
        assertEquals(Arrays.asList(0L, ""), row(0, "creditor", "creditortext"));
        bill.type("creditortype", "other");
        bill.type("creditortext", "某银行");
        bill.getModel().setValue("creditor", 5L);
        bill.type("creditortext", "");
        // With type other, emptying the typed name also resets the id.
        assertEquals(0L, bill.getModel().getValue("creditor"));
    }
}
