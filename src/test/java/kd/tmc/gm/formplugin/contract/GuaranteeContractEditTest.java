/*
 * Checks how the guarantee contract form handles a linked guarantee application and imported party
 * rows. A stored or drawn application fills the applybillno field and disables the cross-guarantee
 * fields, while typing a number by hand disables only some of them. Import looks up each
 * guarantor's id by name in the list that its type points to.
 */
package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeContractEditTest {
    private DynamicObject org;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        org = TestData.org("总部", TestData.currency("CNY"));
        bill = Host.newBill("gm_guaranteecontract");
    }

    @Test
    public void linkedApplicationShowsItsNumberAndLocksThePartyEntries() {
        DynamicObject apply = TestData.save("gm_guaranteeapply", "billno", "SQ-001");
        DynamicObject c = TestData.save("gm_guaranteecontract", "org", org, "applybill", apply);
        // A new bill with no application keeps all three controls editable, the baseline for the
        // locked state after opening.
        assertTrue(bill.isEnabled("iscrossguarantee") && bill.isEnabled("gadvconap") && bill.isEnabled("gdadvconap"));
        bill = Host.openBill("gm_guaranteecontract", c.getPkValue());
        assertEquals("SQ-001", bill.getModel().getValue("applybillno"));
        assertFalse(bill.isEnabled("iscrossguarantee") || bill.isEnabled("gadvconap") || bill.isEnabled("gdadvconap"));
        // Filling applybillno while loading does not mark the model as changed.
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    public void clickingTheApplicationNumberDrawsFromAnAuditedApplication() {
        DynamicObject usd = TestData.currency("USD");
        TestData.save("gm_guaranteeapply", "billno", "SQ-001", "billstatus", "C");
        TestData.save("gm_guaranteeapply", "billno", "SQ-003", "billstatus", "A");
        DynamicObject sq2 = TestData.save("gm_guaranteeapply", "billno", "SQ-002", "billstatus", "C", "amount", 500, "currency", usd,
                "guaranteeway", ",ensure,");
        TestData.row(sq2, "entry_guaranteeorg", "a_guaranteetype", "tmcbank", "a_guaranteeorg", 7L);
        TestData.row(sq2, "ensureentity", "e_type", "tmcbank", "e_ensure", 7L);
        bill.click("applybillno");
        // Only the two applications in status C are offered; SQ-003 in status A is not.
        assertEquals(2, bill.lastChild().listData().size());
        bill.lastChild().close(Host.rows("gm_guaranteeapply", sq2.getPkValue()));
        IDataModel m = bill.getModel();
        // Drawing copies amount, currency, guarantee way and both entries from SQ-002, while
        // billstatus on the contract is A, not the source's C.
        assertEquals(Arrays.asList("500", usd.getPkValue(), ",ensure,", 7L, 7L, "SQ-002", "A"), Arrays.asList(TestData.plain(m.getValue("amount")),
                ((DynamicObject) m.getValue("currency")).getPkValue(), m.getValue("guaranteeway"), m.getValue("a_guaranteeorg", 0),
                m.getValue("e_ensure", 0), m.getValue("applybillno"), m.getValue("billstatus")));
        assertFalse(bill.isEnabled("iscrossguarantee") || bill.isEnabled("gadvconap"));
    }

    @Test
    public void applicationNumberLocksCrossGuarantee() {
        bill.type("applybillno", "SQ-001");
        assertFalse(bill.isEnabled("iscrossguarantee") || bill.isEnabled("gadvconap"));
        // Typing a number leaves gdadvconap editable, whereas opening a contract with a stored
        // application disables it too.
        assertTrue(bill.isEnabled("gdadvconap"));
        bill.type("applybillno", "");
        // Clearing the number enables both again.
        assertTrue(bill.isEnabled("iscrossguarantee") && bill.isEnabled("gadvconap"));
    }

    @Test
    public void importedPartiesGetTheirIdsByName() {
        DynamicObject branch = TestData.save("bos_org", "name", "分公司B", "enable", "1");
        DynamicObject bank = TestData.save("bd_finorginfo", "name", "工商银行", "enable", "1");
        TestData.save("bd_finorginfo", "name", "建设银行", "enable", "0");
        DynamicObject file = Store.newObject("file");
        String[][] parties = {{"tmcorg", "分公司B"}, {"tmcbank", "工商银行"}, {"tmcnotbank", "建设银行"}, {"other", "工商银行"}};
        for (String[] party : parties) {
            DynamicObject row = file.getDynamicObjectCollection("entry_guaranteeorg").addNew();
            row.set("a_guaranteetype", party[0]);
            row.set("a_guaranteeorgtext", party[1]);
        }
        file.set("begindate", "2026-02-01");
        Object pk = Host.importBill("gm_guaranteecontract", file).getModel().getDataEntity().getPkValue();
        // The enabled branch resolves under tmcorg and the enabled bank under tmcbank. The
        // disabled bank under tmcnotbank stays 0L, and so does the name under other, though it
        // matches an enabled bank.
        assertEquals(Arrays.asList(branch.getPkValue(), bank.getPkValue(), 0L, 0L), Store.get("gm_guaranteecontract", pk)
                .getDynamicObjectCollection("entry_guaranteeorg").stream().map(row -> row.get("a_guaranteeorg")).collect(Collectors.toList()));
        // The begin date imported as text is stored as a date value.
        assertEquals(TestData.date("2026-02-01"), Store.get("gm_guaranteecontract", pk).get("begindate"));
    }
}
