/*
 * Tests the guarantee quota form. It covers the default currency, the enabled state set by status,
 * history view or change mode, the guarantor-only control scope, the available amounts derived
 * from the total and the row limits, input checks, copy, and the change-mode update. setUp opens a
 * new quota for which the org's base currency is CNY. open instead saves a fresh quota on each
 * call and passes one custom flag. Input checks go through bill.type, which returns false for a
 * refused value and leaves a message.
 */
package kd.tmc.gm.formplugin.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeQuotaEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private StubView bill;
    private IDataModel model;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        bill = Host.newBill("gm_guaranteequota");
        model = bill.getModel();
    }

    /** Total 1000, 200 used, 100 pre-occupied. */
    static DynamicObject quota(String status, DynamicObject org) {
        // 700 available is 1000 − 200 − 100. The single guaranteed-org row limits org 901 to 800.
        DynamicObject q = TestData.save("gm_guaranteequota", "number", "Q-1", "status", status, "enable", "1", "org", org,
                "begindate", TestData.date("2026-01-01"), "enddate", TestData.date("2026-12-31"), "totalamount", new BigDecimal("1000"),
                "usedquota", new BigDecimal("200"), "advancequota", new BigDecimal("100"), "availablequota", new BigDecimal("700"));
        TestData.row(q, "entry_guaranteedorg", "q_reguaranteetype", "tmcorg", "q_guaranteedorg", 901L, "q_limitamount", new BigDecimal("800"));
        return q;
    }

    /**
     * Saves a new quota with the given status on every call and opens it in edit status, with the
     * named custom parameter set to "true".
     */
    private StubView open(String status, String param) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("gm_guaranteequota");
        p.setPkId(quota(status, org).getPkValue());
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam(param, "true");
        return Host.open(p);
    }

    private static void assertDisabled(StubView view, String... keys) {
        for (String key : keys) {
            assertFalse(view.isEnabled(key), key);
        }
    }

    /**
     * Typing the value into the given row must be refused with exactly this message.
     */
    private void refused(String key, String value, int row, String message) {
        assertFalse(bill.type(key, value, row));
        assertEquals(message, bill.lastMessage());
    }

    private String plain(String key, int row) {
        return TestData.plain(model.getValue(key, row));
    }

    @Test
    public void currencyDefaultsToTheOrgsBaseCurrency() {
        // The new bill's currency comes from the org saved in setUp, whose base currency is CNY.
        assertEquals(cny.getPkValue(), ((DynamicObject) model.getValue("currency")).getPkValue());
    }

    @Test
    public void editableFieldsFollowStatusHistoryAndChange() {
        // A new bill has base info enabled. An audited quota disables it, the history view also
        // locks its key fields, and a status-A quota stays editable.
        assertTrue(bill.isEnabled("fs_baseinfo"));
        assertDisabled(open("C", null), "fs_baseinfo", "gdadvconap", "attachmentpanelap");
        assertDisabled(open("C", "openHistoryId"), "ctrllimit", "org", "reguaranteetype", "guaranteedorgtext", "quotaproperty", "currency", "gdadvconap");
        assertTrue(open("A", null).isEnabled("fs_baseinfo"));
    }

    @Test
    public void guarantorOnlyScopeHidesAndClearsTheGuaranteedParties() {
        // The limit is required until ctrllimit is set to guaranteeorg. That hides the
        // guaranteed-party panel, drops the required marks, and deletes the added row. Clearing
        // ctrllimit brings back the panel and the required name.
        assertTrue(bill.isMustInput("q_limitamount"));
        bill.addRow("entry_guaranteedorg");
        bill.type("ctrllimit", "guaranteeorg");
        assertFalse(bill.isVisible("gdadvconap"));
        assertFalse(bill.isMustInput("q_reguaranteetype") || bill.isMustInput("q_guaranteedorgtext") || bill.isMustInput("q_limitamount"));
        assertEquals(0, model.getEntryRowCount("entry_guaranteedorg"));
        bill.type("ctrllimit", null);
        assertTrue(bill.isVisible("gdadvconap"));
        assertTrue(bill.isMustInput("q_guaranteedorgtext"));
    }

    @Test
    public void newGuaranteedRowTakesTheTotal() {
        // A new row takes the total of 1000 as both its limit and its available amount.
        bill.type("totalamount", "1000");
        bill.addRow("entry_guaranteedorg");
        assertEquals(Arrays.asList("1000", "1000"), Arrays.asList(plain("q_limitamount", 0), plain("q_availablequota", 0)));
    }

    @Test
    public void totalSetsTheAvailableAmountAndCapsTheRowLimits() {
        // Used 200 and pre-occupied 100 leave 1000 − 200 − 100 = 700 available. Row limits of 1500
        // and 0 both end at the total of 1000, while 300 is kept.
        model.setValue("usedquota", "200");
        model.setValue("advancequota", "100");
        for (String limit : new String[] {"1500", "300", "0"}) {
            model.setValue("q_limitamount", limit, bill.addRow("entry_guaranteedorg"));
        }
        bill.type("totalamount", "1000");
        assertEquals("700", TestData.plain(model.getValue("availablequota")));
        for (int row = 0; row < 3; row++) {
            assertEquals(row == 1 ? "300" : "1000", plain("q_limitamount", row));
            assertEquals(row == 1 ? "300" : "1000", plain("q_availablequota", row));
        }
    }

    @Test
    public void rowLimitSetsThatRowsAvailableAmount() {
        bill.addRow("entry_guaranteedorg");
        bill.addRow("entry_guaranteedorg");
        model.setValue("q_usedquota", "100", 1);
        model.setValue("q_advancequota", "50", 1);
        // Row 0 is current while row 1 changes, so the result must come from the changed row: 600
        // − 100 − 50 = 450.
        model.setEntryCurrentRowIndex("entry_guaranteedorg", 0);
        model.setValue("q_limitamount", "600", 1);
        assertEquals("450", plain("q_availablequota", 1));
    }

    @Test
    public void beginDateClearsTheEndDate() {
        // Typing a begin date clears any end date already set.
        model.setValue("enddate", "2026-12-31");
        bill.type("begindate", "2026-02-01");
        assertNull(model.getValue("enddate"));
    }

    @Test
    public void inputsAreChecked() {
        bill.addRow("entry_guaranteedorg");
        bill.addRow("entry_guaranteedorg");
        model.setValue("q_usedquota", "300", 1);
        // The checks run in order. A row limit before any total is refused. An empty total is
        // refused, and so is 150 against 200 used. An empty limit and 1200 above the 1000 total
        // are both refused. 250 passes on row 0 but is short on row 1, where 300 is used. An end
        // date equal to the begin date is refused, and the next day passes.
        refused("q_limitamount", "100", 0, "请先输入“总额度”。");
        refused("totalamount", "", 0, "“总额度”不能为空。");
        model.setValue("usedquota", "200");
        refused("totalamount", "150", 0, "担保额度不足，请重新确认。");
        bill.type("totalamount", "1000");
        refused("q_limitamount", "", 0, "“限定额度”不能为空。");
        refused("q_limitamount", "1200", 0, "限定额度不能大于总额度，请重新确认。");
        assertTrue(bill.type("q_limitamount", "250", 0));
        refused("q_limitamount", "250", 1, "限定额度不足，请重新确认。");
        bill.type("begindate", "2026-03-01");
        refused("enddate", "2026-03-01", 0, "可选择大于生效日期的日期。");
        assertTrue(bill.type("enddate", "2026-03-02"));
    }

    @Test
    public void copyDropsTheUseDetailAndFreesTheTotal() {
        StubView copy = open("C", null);
        // After copy the use rows are gone, and available returns to the full total of 1000.
        copy.addRow("entry");
        copy.operate("copy");
        assertEquals(0, copy.getModel().getEntryRowCount("entry"));
        assertEquals("1000", TestData.plain(copy.getModel().getValue("availablequota")));
    }

    @Test
    public void changeModeShowsTheUpdateButton() {
        // Change mode shows bar_update and keeps base info editable, but hides the audit and
        // disable buttons.
        StubView change = open("C", "fromchange");
        assertTrue(change.isVisible("bar_update") && change.isEnabled("fs_baseinfo"));
        assertFalse(change.isVisible("bar_audit") || change.isVisible("bar_disable"));
    }

    @Test
    public void changeSaveNeedsAValidChange() {
        StubView change = open("C", "fromchange");
        // Update with no edits is refused, then an end date before the begin date, then a total of
        // 150 under 200 used; none of these records an operation. A valid end date with a total of
        // 1200 runs update and clears the model's changed flag.
        change.operate("update");
        assertEquals("数据没有发生变化，不需要保存。", change.lastMessage());
        change.getModel().setValue("enddate", "2025-12-31");
        change.operate("update");
        assertEquals("可选择大于生效日期的日期。", change.lastMessage());
        change.getModel().setValue("enddate", "2027-12-31");
        change.getModel().setValue("totalamount", "150");
        change.operate("update");
        assertEquals("担保额度不足，请重新确认。", change.lastMessage());
        assertTrue(change.getOperations().isEmpty());
        change.getModel().setValue("totalamount", "1200");
        change.operate("update");
        assertEquals("[update]", change.getOperations().toString());
        assertFalse(change.getModel().getDataChanged());
    }
}
