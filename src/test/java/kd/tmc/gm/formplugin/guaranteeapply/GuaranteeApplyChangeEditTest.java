/*
 * Checks the guarantee application form when it is used to change an existing guarantee contract.
 * setUp builds audited, running contract HT-001 with guarantor B, guaranteed parties B and C, one
 * ensure row and one audited use of 300 whose debtor is C, then opens a new application. Tests
 * reach a change three ways: opening a stored change, opening with the change custom parameters,
 * or picking a contract from the picker. They then check the copied fields, captions, required
 * fields, field locks and the messages raised by edits and deletions.
 */
package kd.tmc.gm.formplugin.guaranteeapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeApplyChangeEditTest {
    private static final String FORM = "gm_guaranteeapply";
    private DynamicObject org;
    private Object orgBId;
    private Object orgCId;
    private DynamicObject contract;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        // Saved bare, so only their ids are kept for comparison.
        orgBId = TestData.save("bos_org", "name", "分公司B").getPkValue();
        orgCId = TestData.save("bos_org", "name", "分公司C").getPkValue();
        org = TestData.org("总部", TestData.currency("CNY"));
        contract = contract("HT-001", "C", "doing", orgBId);
        TestData.row(contract, "entry_guaranteedorg", "b_reguaranteetype", "tmcorg", "b_guaranteedorg", orgBId);
        TestData.row(contract, "entry_guaranteedorg", "b_reguaranteetype", "tmcorg", "b_guaranteedorg", orgCId, "b_guaranteedorgtext", "分公司C");
        TestData.row(contract, "ensureentity", "e_type", "tmcorg", "e_ensure", orgBId);
        // This use gives the duty amount of 300 and ties party C to a debt.
        TestData.save("gm_guaranteeuse", "gcontract", contract.getPkValue(), "gdebtorg", orgCId, "billstatus", "C", "gdebtbalance", 300);
        bill = Host.newBill(FORM);
    }

    /**
     * Every contract made here belongs to the head-office org and has amount 1000 and the ensure
     * and mortgage guarantee ways.
     */
    private DynamicObject contract(String billNo, String billStatus, String bizStatus, Object guarantor) {
        DynamicObject c = TestData.save("gm_guaranteecontract", "billno", billNo, "billstatus", billStatus, "bizstatus", bizStatus,
                "org", org, "amount", 1000, "guaranteeway", ",ensure,mortgage,");
        TestData.row(c, "entry_guaranteeorg", "a_guaranteetype", "tmcorg", "a_guaranteeorg", guarantor);
        return c;
    }

    private Object v(String key) {
        return bill.getModel().getValue(key);
    }

    private List<String> captions() {
        // Order: description, amount, begin date, end date.
        return Arrays.asList(bill.caption("description"), bill.caption("amount"), bill.caption("begindate"), bill.caption("enddate"));
    }

    /**
     * Reassigns bill, so later checks read the newly opened form.
     */
    private StubView openAsChange() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(FORM);
        p.getCustomParams().put("change", Boolean.TRUE);
        p.getCustomParams().put("guaContractId", contract.getPkValue());
        return bill = Host.open(p);
    }

    private void assertFilledFromTheContract() {
        assertEquals(Arrays.asList("HT-001", contract.getPkValue(), org.getPkValue(), ",ensure,mortgage,"), Arrays.asList(v("guacontracttext"),
                ((DynamicObject) v("guacontract")).getPkValue(), ((DynamicObject) v("org")).getPkValue(), v("guaranteeway")));
        assertEquals("300", TestData.plain(v("dutyamount")));
        // Row 1 of the copied guaranteed parties is org C.
        assertEquals(orgCId, bill.getModel().getValue("b_guaranteedorg", 1));
        assertEquals(orgBId, bill.getModel().getValue("e_ensure", 0));
        assertTrue(bill.isEnabled("b_guaranteedorgtext", 0));
        // Row 0 stays editable, while row 1 is locked because party C has a debt.
        assertFalse(bill.isEnabled("b_guaranteedorgtext", 1) || bill.isEnabled("b_reguaranteetype", 1) || bill.isEnabled("b_guaranteequota", 1));
    }

    @Test
    public void storedChangeShowsItsContractNumberAndLocksTypeAndContract() {
        DynamicObject apply = TestData.save(FORM, "applytype", "change", "guacontract", contract);
        bill = Host.openBill(FORM, apply.getPkValue());
        assertEquals("HT-001", v("guacontracttext"));
        assertFalse(bill.isEnabled("applytype") || bill.isEnabled("guacontracttext"));
    }

    @Test
    public void openedFromTheContractListAsAChangeOfIt() {
        openAsChange();
        assertEquals("change", v("applytype"));
        assertFalse(bill.isEnabled("applytype") || bill.isEnabled("guacontracttext"));
        assertFilledFromTheContract();
    }

    @Test
    public void captionsAndMustInputFollowTheApplicationType() {
        // Typing the type switches captions to their change wording and makes the contract fields
        // required.
        bill.type("applytype", "change");
        assertEquals(Arrays.asList("限制性条款说明", "担保合约金额", "担保开始日期", "担保结束日期"), captions());
        assertTrue(bill.isMustInput("guacontract") && bill.isMustInput("guacontracttext"));
        // Switching a change back to add must empty the contract fields and both copied entries.
        openAsChange().type("applytype", "add");
        assertEquals(Arrays.asList("备注", "担保申请金额", "预计担保开始日期", "预计担保结束日期"), captions());
        assertFalse(bill.isMustInput("guacontract") || bill.isMustInput("guacontracttext"));
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(v("guacontract"), v("guacontracttext"), v("org"), v("guaranteeway")));
        assertEquals(0, bill.getModel().getEntryRowCount("entry_guaranteedorg") + bill.getModel().getEntryRowCount("ensureentity"));
    }

    @Test
    public void contractPickerOffersRunningAuditedContractsOfAllowedOrgsAndFillsBack() {
        // HT-002 is unaudited and HT-003 closed, so neither is offered.
        contract("HT-002", "A", "doing", orgBId);
        contract("HT-003", "C", "closed", orgBId);
        // Its guarantor id 99 is not a stored org, yet it is offered because the contract's org is
        // head office.
        Object own = contract("HT-004", "C", "doing", 99L).getPkValue();
        // Stored without org or guarantor, so it is left out.
        TestData.save("gm_guaranteecontract", "billno", "HT-005", "billstatus", "C", "bizstatus", "doing");
        bill.click("guacontracttext");
        List<Object> admitted = new ArrayList<>();
        for (DynamicObject r : bill.lastChild().listData()) {
            admitted.add(r.getPkValue());
        }
        assertEquals(Arrays.asList(contract.getPkValue(), own), admitted);
        // Closing the picker with HT-001's row fills the form as the change parameters do.
        bill.lastChild().close(Host.rows("gm_guaranteecontract", contract.getPkValue()));
        assertFilledFromTheContract();
    }

    @Test
    public void guaranteedPartyWithDebtsCannotBeDeleted() {
        openAsChange();
        // Row 1 is party C, which has a debt, so the deletion is refused.
        assertFalse(bill.deleteRows("entry_guaranteedorg", 1));
        assertEquals("被担保人分公司C已发生债务关联，不允许删除。", bill.lastMessage());
        assertTrue(bill.deleteRows("entry_guaranteedorg", 0));
    }

    @Test
    public void changedAmountMayNotFallBelowTheDutyAmount() {
        bill.type("applytype", "change");
        // Without a contract picked, the amount check asks for one first.
        bill.type("amount", "100");
        assertEquals("请选择担保合同", bill.lastMessage());
        // 200 is below the duty amount of 300.
        openAsChange().type("amount", "200");
        assertEquals("不能小于担保责任金额", bill.lastMessage());
        // Counting messages proves that the valid 500 raises no new one.
        int shown = bill.getMessages().size();
        bill.type("amount", "500");
        assertEquals(shown, bill.getMessages().size());
    }

    @Test
    public void originalGuaranteeWaysMayNotBeDropped() {
        // Dropping mortgage removes an original way.
        openAsChange().type("guaranteeway", ",ensure,");
        assertEquals("原始的担保方式不能去掉", bill.lastMessage());
        int shown = bill.getMessages().size();
        // Adding pledge keeps both originals, so no message follows.
        bill.type("guaranteeway", ",ensure,mortgage,pledge,");
        assertEquals(shown, bill.getMessages().size());
    }

    @Test
    public void storedAddApplicationKeepsItsEntries() {
        // An add application's own stored entries must load, unlike the cleared entries of a
        // change switched to add.
        DynamicObject apply = TestData.save(FORM, "applytype", "add");
        TestData.row(apply, "ensureentity", "e_type", "partner");
        TestData.row(apply, "morentity");
        bill = Host.openBill(FORM, apply.getPkValue());
        assertEquals(2, bill.getModel().getEntryRowCount("ensureentity") + bill.getModel().getEntryRowCount("morentity"));
    }

    @Test
    public void submittedChangeListsWhatItChanges() {
        // With the contract description empty, the application's description counts as changed.
        contract.set("description", null);
        Store.save("gm_guaranteecontract", contract);
        DynamicObject apply = TestData.save(FORM, "billstatus", "B", "applytype", "change", "guacontract", contract, "org", org,
                "amount", 1500, "guaranteeway", ",ensure,mortgage,pledge,", "description", "新增说明");
        TestData.row(apply, "entry_guaranteeorg", "a_guaranteetype", "tmcorg", "a_guaranteeorg", orgBId);
        bill = Host.openBill(FORM, apply.getPkValue());
        // Amounts print with four decimals; the other changed fields and the guarantee entry are
        // named without values.
        assertEquals("以下字段有修改：\namount 从 1000.0000 修改为 1500.0000\nguaranteeway有修改\ndescription有修改\n担保信息有修改", bill.lastMessage());
    }
}
