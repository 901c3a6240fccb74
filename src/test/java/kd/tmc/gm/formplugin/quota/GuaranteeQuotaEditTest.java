package kd.tmc.gm.formplugin.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeQuotaEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        bill = Host.newBill("gm_guaranteequota");
    }

    /** A stored quota of 1000 in this status with 200 used and 100 pre-occupied, and one guaranteed party row. */
    static DynamicObject quota(String status, DynamicObject org) {
        DynamicObject q = TestData.save("gm_guaranteequota", "number", "Q-1", "status", status, "enable", "1", "org", org,
                "begindate", TestData.date("2026-01-01"), "enddate", TestData.date("2026-12-31"), "totalamount", new BigDecimal("1000"),
                "usedquota", new BigDecimal("200"), "advancequota", new BigDecimal("100"), "availablequota", new BigDecimal("700"));
        TestData.row(q, "entry_guaranteedorg", "q_reguaranteetype", "tmcorg", "q_guaranteedorg", 901L, "q_limitamount", new BigDecimal("800"));
        return q;
    }

    private static StubView open(Object pk, String param) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("gm_guaranteequota");
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        if (param != null) {
            p.setCustomParam(param, "true");
        }
        return Host.open(p);
    }

    private Object v(String key) {
        return bill.getModel().getValue(key);
    }

    private String plain(String key, int row) {
        return TestData.plain(bill.getModel().getValue(key, row));
    }

    @Test
    public void currencyDefaultsToTheOrgsBaseCurrency() {
        assertEquals(org.getPkValue(), ((DynamicObject) v("org")).getPkValue());
        assertEquals(cny.getPkValue(), ((DynamicObject) v("currency")).getPkValue());
    }

    @Test
    public void editableFieldsFollowStatusHistoryAndChange() {
        Object pk = quota("C", org).getPkValue();
        StubView audited = Host.openBill("gm_guaranteequota", pk);
        assertFalse(audited.isEnabled("fs_baseinfo") || audited.isEnabled("gdadvconap") || audited.isEnabled("attachmentpanelap"));
        StubView history = open(pk, "openHistoryId");
        for (String key : new String[] {"ctrllimit", "org", "reguaranteetype", "guaranteedorgtext", "quotaproperty", "currency", "gdadvconap"}) {
            assertFalse(history.isEnabled(key), key);
        }
        assertTrue(open(pk, "fromchange").isEnabled("fs_baseinfo"));
        assertTrue(Host.openBill("gm_guaranteequota", quota("A", org).getPkValue()).isEnabled("fs_baseinfo"));
    }

    @Test
    public void guarantorOnlyScopeHidesAndClearsTheGuaranteedParties() {
        assertTrue(bill.isMustInput("q_limitamount"));
        bill.addRow("entry_guaranteedorg");
        bill.type("ctrllimit", "guaranteeorg");
        assertFalse(bill.isVisible("gdadvconap"));
        assertFalse(bill.isMustInput("q_reguaranteetype") || bill.isMustInput("q_guaranteedorgtext") || bill.isMustInput("q_limitamount"));
        assertEquals(0, bill.getModel().getEntryRowCount("entry_guaranteedorg"));
        bill.type("ctrllimit", null);
        assertTrue(bill.isVisible("gdadvconap"));
        assertTrue(bill.isMustInput("q_guaranteedorgtext"));
    }

    @Test
    public void newGuaranteedRowTakesTheTotal() {
        bill.type("totalamount", "1000");
        bill.addRow("entry_guaranteedorg");
        assertEquals("1000", plain("q_limitamount", 0));
    }

    @Test
    public void totalSetsTheAvailableAmountAndCapsTheRowLimits() {
        bill.getModel().setValue("usedquota", new BigDecimal("200"));
        bill.getModel().setValue("advancequota", new BigDecimal("100"));
        for (String limit : new String[] {"1500", "300", "0"}) {
            bill.getModel().setValue("q_limitamount", new BigDecimal(limit), bill.addRow("entry_guaranteedorg"));
        }
        bill.type("totalamount", "1000");
        assertEquals("700", TestData.plain(v("availablequota")));
        assertEquals(Arrays.asList("1000", "300", "1000"), Arrays.asList(plain("q_limitamount", 0), plain("q_limitamount", 1), plain("q_limitamount", 2)));
    }

    @Test
    public void rowLimitSetsThatRowsAvailableAmount() {
        bill.type("totalamount", "1000");
        bill.addRow("entry_guaranteedorg");
        bill.addRow("entry_guaranteedorg");
        bill.getModel().setValue("q_usedquota", new BigDecimal("100"), 1);
        bill.getModel().setValue("q_advancequota", new BigDecimal("50"), 1);
        bill.getModel().setEntryCurrentRowIndex("entry_guaranteedorg", 0);
        bill.getModel().setValue("q_limitamount", new BigDecimal("600"), 1);
        assertEquals("450", plain("q_availablequota", 1));
        bill.type("q_limitamount", "400", 0);
        assertEquals("400", plain("q_availablequota", 0));
    }

    @Test
    public void beginDateClearsTheEndDate() {
        bill.getModel().setValue("enddate", TestData.date("2026-12-31"));
        bill.type("begindate", "2026-02-01");
        assertNull(v("enddate"));
    }

    @Test
    public void inputsAreChecked() {
        bill.addRow("entry_guaranteedorg");
        bill.addRow("entry_guaranteedorg");
        bill.getModel().setValue("q_usedquota", new BigDecimal("300"), 1);
        assertFalse(bill.type("q_limitamount", "100", 0));
        assertEquals("请先输入“总额度”。", bill.lastMessage());
        assertFalse(bill.type("totalamount", ""));
        assertEquals("“总额度”不能为空。", bill.lastMessage());
        bill.getModel().setValue("usedquota", new BigDecimal("200"));
        assertFalse(bill.type("totalamount", "150"));
        assertEquals("担保额度不足，请重新确认。", bill.lastMessage());
        assertTrue(bill.type("totalamount", "1000"));
        assertFalse(bill.type("q_limitamount", "", 0));
        assertEquals("“限定额度”不能为空。", bill.lastMessage());
        assertFalse(bill.type("q_limitamount", "1200", 0));
        assertEquals("限定额度不能大于总额度，请重新确认。", bill.lastMessage());
        assertTrue(bill.type("q_limitamount", "250", 0));
        assertFalse(bill.type("q_limitamount", "250", 1));
        assertEquals("限定额度不足，请重新确认。", bill.lastMessage());
        bill.type("begindate", "2026-03-01");
        assertFalse(bill.type("enddate", "2026-03-01"));
        assertEquals("可选择大于生效日期的日期。", bill.lastMessage());
        assertTrue(bill.type("enddate", "2026-03-02"));
    }

    @Test
    public void copyDropsTheUseDetailAndFreesTheTotal() {
        StubView copy = Host.openBill("gm_guaranteequota", quota("C", org).getPkValue());
        copy.getModel().getEntryEntity("entry").addNew().set("gmbillno", "C-1");
        copy.operate("copy");
        assertEquals(0, copy.getModel().getEntryRowCount("entry"));
        assertEquals("1000", TestData.plain(copy.getModel().getValue("availablequota")));
        assertEquals(1, copy.getModel().getEntryRowCount("entry_guaranteedorg"));
    }

    @Test
    public void changeModeShowsTheUpdateButton() {
        StubView change = open(quota("C", org).getPkValue(), "fromchange");
        assertTrue(change.isVisible("bar_update"));
        assertFalse(change.isVisible("bar_audit") || change.isVisible("bar_disable"));
    }

    @Test
    public void changeSaveNeedsAValidChange() {
        StubView change = open(quota("C", org).getPkValue(), "fromchange");
        change.operate("update");
        assertEquals("数据没有发生变化，不需要保存。", change.lastMessage());
        change.getModel().setValue("enddate", TestData.date("2025-12-31"));
        change.operate("update");
        assertEquals("可选择大于生效日期的日期。", change.lastMessage());
        change.getModel().setValue("enddate", TestData.date("2027-12-31"));
        change.getModel().setValue("totalamount", new BigDecimal("150"));
        change.operate("update");
        assertEquals("担保额度不足，请重新确认。", change.lastMessage());
        assertTrue(change.getOperations().isEmpty());
        change.getModel().setValue("totalamount", new BigDecimal("1200"));
        change.operate("update");
        assertEquals(Collections.singletonList("update"), change.getOperations());
    }

    @Test
    public void successfulOperationsLeaveTheFormUnchanged() {
        StubView change = open(quota("C", org).getPkValue(), "fromchange");
        change.getModel().setValue("totalamount", new BigDecimal("1200"));
        change.operate("update");
        assertFalse(change.getModel().getDataChanged());
    }
}
