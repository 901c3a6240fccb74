/*
 * Drives the dynamic debt register form through its occupy and release modes. setUp clears the
 * store, signs in as a stored user with id 1, creates two orgs and contract C1, and opens the form
 * in NEW mode. Helpers fill a grid row, open the release form on a stored occupation, and print a
 * status-plus-toolbar summary. Tests then type, pick and click on the StubView and check the
 * model, the messages and the stored gm_debt_register records. The static contract() and open()
 * helpers can also be called from other classes.
 */
package kd.tmc.gm.formplugin.debt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static java.util.Arrays.asList;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;
import kd.tmc.gm.formplugin.contract.GuaranteeContractListTest;

public class DebtRegisterDynamicPluginTest {
    /**
     * Key of the grid that holds one register per row.
     */
    private static final String ENTRY = "debtregisterdetails";
    private DynamicObject cny;
    private DynamicObject other;
    private DynamicObject org;
    private DynamicObject contract;
    private StubView form;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        // Together with the bos_user saved next, lets a saved register's creator resolve to id 1.
        RequestContext.get().setUserName("张三");
        TestData.save("bos_user", "id", 1L, "name", "张三");
        cny = TestData.currency("CNY");
        // Created before org, so the org picker filter lists it first.
        other = TestData.org("华南公司", cny);
        org = TestData.org("华东公司", cny);
        contract = contract("C1", org, cny);
        form = open("NEW", null);
    }

    public static DynamicObject contract(String billNo, DynamicObject org, DynamicObject ccy) {
        DynamicObject c = GuaranteeContractListTest.contract(billNo, org, ccy, "tmcorg", org.getPkValue(), "org", org.getPkValue());
        c.set("creditortext", "甲银行");
        TestData.row(c, "entry_guaranteedorg", "b_reguaranteetype", "tmcbank", "b_guaranteedorg", 700L);
        return c;
    }

    /**
     * A null debtRegisterId opens an empty form; RELEASE with an id loads that occupation.
     */
    public static StubView open(String operateType, Long debtRegisterId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gm_debt_register_dynamic");
        p.setCustomParam("operateType", operateType);
        p.setCustomParam("debtRegisterId", debtRegisterId);
        return Host.open(p);
    }

    /** Fills the last row of the grid. */
    private void occupyRow() {
        // Targets the last row, so after addRow a second call fills the new row; 1000 at 50% gives
        // an occupied amount of 500.
        int row = form.getModel().getEntryRowCount(ENTRY) - 1;
        form.type("gmbillno", contract.getPkValue(), row);
        form.type("amount", "1000", row);
        form.type("guaranteerate", "50", row);
    }

    /** An audited occupation of 5000 of which 1000 is released; the release form opened on it. */
    private DynamicObject release(DynamicObject of) {
        // 5000 occupied minus the 1000 already released leaves 4000 to release.
        DynamicObject src = TestData.save("gm_debt_register", "org", of, "registerpeople", "李四", "billstatus", "C",
                "changetype", "occupy", "occupyamount", new BigDecimal("5000"));
        // The earlier release points to the source through rootid.
        TestData.save("gm_debt_register", "changetype", "release", "rootid", src.getPkValue(), "releaseamount", new BigDecimal("1000"));
        form = open("RELEASE", (Long) src.getPkValue());
        assertEquals(asList(1, src.getPkValue(), "4000"), asList(form.getModel().getEntryRowCount(ENTRY), value("rootid", 0), value("leftreleaseamount", 0)));
        return src;
    }

    private static List<DynamicObject> stored() {
        return Store.all("gm_debt_register");
    }

    private Object value(String key, int row) {
        Object v = form.getModel().getValue(key, row);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof BigDecimal ? TestData.plain(v) : v;
    }

    /** First register's status, shown bar items, grid lock. */
    private String state() {
        // Example: after submit this gives "B:unsubmit audit locked". The prefix appears only once
        // a register is stored, and " locked" is added when the dataflex container is disabled.
        return (stored().isEmpty() ? "" : stored().get(0).get("billstatus") + ":") + Stream.of("save", "submit", "unsubmit", "audit", "unaudit",
                "advcontoolbarap").filter(form::isVisible).collect(Collectors.joining(" ")) + (form.isEnabled("dataflex") ? "" : " locked");
    }

    @Test
    public void occupyFormStartsOnTheCurrentOrgAndUser() {
        // The new form must also get a non-empty groupid.
        assertEquals(asList(org.getPkValue(), "张三", false), asList(value("org", 0), value("registerpeople", 0), ((String) value("groupid", 0)).isEmpty()));
        assertFalse(form.isVisible("releaseamount") || form.isVisible("leftreleaseamount"));
    }

    @Test
    public void releaseFormTakesTheOccupationAndLocksItsRow() {
        release(other);
        assertEquals(asList(other.getPkValue(), "李四"), asList(value("org", 0), value("registerpeople", 0)));
        assertFalse(form.isVisible("occupyamount") || form.isVisible("advcontoolbarap"));
        assertFalse(form.isEnabled("amount", 0) || form.isEnabled("org", 0));
    }

    @Test
    public void toolbarStartsWithSaveAndSubmitOnly() {
        // Nothing is stored yet, so there is no status prefix.
        assertEquals("save submit advcontoolbarap", state());
    }

    @Test
    public void newRowIsALockedOccupation() {
        form.addRow(ENTRY);
        // The added row is an occupation as well, and its change type cannot be edited; bindid and
        // uniquecode must differ from row to row.
        assertEquals(asList("occupy", "occupy", false), asList(value("changetype", 0), value("changetype", 1), form.isEnabled("changetype", 1)));
        assertNotEquals(value("bindid", 0), value("bindid", 1));
        assertNotEquals(value("uniquecode", 0), value("uniquecode", 1));
    }

    @Test
    public void orgPickerOffersAuthorisedOrgs() {
        // The first filter's value is the list of authorised org ids.
        assertEquals(asList(other.getPkValue(), org.getPkValue()), form.f7("org").getListFilterParameter().getQFilters().get(0).getValue());
    }

    @Test
    public void contractPickerNeedsAnOrgAndOffersItsGuarantees() {
        // C2 belongs to the other org, so the picker lists only C1.
        contract("C2", other, cny);
        form.f7("gmbillno", 0);
        assertEquals(1, form.lastChild().listData().size());
        assertEquals("C1", form.lastChild().listData().get(0).getString("billno"));
        // With the org cleared, the picker does not open and a required-field message is shown.
        form.type("org", null);
        assertNull(form.f7("gmbillno", 0));
        assertEquals("“登记组织”不能为空", form.lastMessage());
    }

    @Test
    public void pickedContractFillsTheRow() {
        // Stale text that picking a contract must clear.
        form.getModel().setValue("guaranteedorgtext", "旧", 0);
        form.f7("gmbillno", 0);
        form.pick("gmbillno", contract.getPkValue());
        assertEquals(asList(contract.getPkValue(), "tmcorg", 0L, "", "甲银行"), asList(value("gmbillno", 0),
                value("reguaranteetype", 0), value("guaranteedorg", 0), value("guaranteedorgtext", 0), value("creditortext", 0)));
    }

    @Test
    public void fieldChangesFollowEachOther() {
        DynamicObject usd = TestData.currency("USD");
        TestData.rate(usd, cny, "7.1");
        form.addRow(ENTRY);
        form.type("currency", cny.getPkValue(), 0);
        form.type("gmbillno", contract.getPkValue(), 0);
        // The row currency equals the CNY org currency, so the rate is 1 and locked; the added row
        // 1 shows the creditor text too.
        assertEquals(asList("tmcorg", "甲银行", "1", false),
                asList(value("reguaranteetype", 0), value("creditortext", 1), value("convertrate", 0), form.isEnabled("convertrate", 0)));
        form.type("currency", usd.getPkValue(), 0);
        // A foreign currency takes the stored 7.1 rate and unlocks the field.
        assertEquals(asList("7.1", true), asList(value("convertrate", 0), form.isEnabled("convertrate", 0)));
        form.type("amount", "1000", 0);
        form.type("guaranteerate", "50", 0);
        // 1000 × 50% = 500.
        assertEquals("500", value("occupyamount", 0));
        form.getModel().setValue("guaranteedorgtext", "乙公司", 0);
        // Changing the reguarantee type clears the typed guaranteed party text.
        form.type("reguaranteetype", "tmcbank", 0);
        assertEquals("", value("guaranteedorgtext", 0));
        // Switching the org removes every grid row.
        form.type("org", other.getPkValue());
        assertEquals(0, form.getModel().getEntryRowCount(ENTRY));
    }

    @Test
    public void saveAndSubmitAreChecked() {
        // An unchanged form is rejected first; with the only row deleted, the save is rejected for
        // having no entries.
        form.clickItem("save");
        assertEquals("数据没有发生变化，不需要保存。", form.lastMessage());
        form.deleteRows(ENTRY, 0);
        form.clickItem("save");
        assertEquals("请先录入分录数据。", form.lastMessage());
        release(org);
        form.clickItem("submit");
        assertEquals("请填写“释放担保金额”。", form.lastMessage());
        // 4001 is over the 4000 left, so submit is refused.
        form.type("releaseamount", "4001", 0);
        form.clickItem("submit");
        assertEquals("本次释放金额必须小于等于剩余可释放金额。", form.lastMessage());
        // Only the two records made by release() exist, so none of the rejected actions stored
        // anything.
        assertEquals(2, stored().size());
    }

    @Test
    public void saveStoresOneRegisterPerRow() {
        occupyRow();
        form.clickItem("save");
        DynamicObject reg = stored().get(0);
        // Creator id 1 is the user saved in setUp, and the stored groupid equals the form's.
        assertEquals(asList("A", "occupy", value("groupid", 0), 1L, "500"), asList(reg.get("billstatus"), reg.get("changetype"),
                reg.get("groupid"), reg.getDynamicObject("creator").getPkValue(), TestData.plain(reg.get("occupyamount"))));
        // A second save updates the same record to 2000 × 50% = 1000 instead of adding one.
        form.type("amount", "2000", 0);
        form.clickItem("save");
        assertEquals(asList(1, "1000"), asList(stored().size(), TestData.plain(stored().get(0).get("occupyamount"))));
    }

    @Test
    public void submitAuditUnauditAndUnsubmitMoveTheStatus() {
        occupyRow();
        form.clickItem("submit");
        assertEquals("B:unsubmit audit locked", state());
        form.clickItem("audit");
        assertEquals("C:unaudit locked", state());
        form.clickItem("unaudit");
        assertEquals("A:save submit advcontoolbarap", state());
        form.clickItem("submit");
        // Unsubmit returns to the same state as unaudit.
        form.clickItem("unsubmit");
        assertEquals("A:save submit advcontoolbarap", state());
    }

    @Test
    public void rowsRemovedFromTheGridAreDeleted() {
        occupyRow();
        form.addRow(ENTRY);
        occupyRow();
        form.clickItem("save");
        // After the save, row 1's register is the one that must survive the deletion of row 0.
        Object kept = value("uniquecode", 1);
        form.deleteRows(ENTRY, 0);
        form.clickItem("save");
        assertEquals(1, stored().size());
        assertEquals(kept, stored().get(0).get("uniquecode"));
    }

    @Test
    public void releaseSaveRefreshesTheRemainingAmount() {
        release(org);
        form.type("releaseamount", "300", 0);
        form.clickItem("save");
        // 4000 − 300 = 3700 once the new release is saved.
        assertEquals("3700", value("leftreleaseamount", 0));
        form.type("releaseamount", "4001", 0);
        form.clickItem("submit");
        assertEquals("本次释放金额必须小于等于剩余可释放金额。", form.lastMessage());
        // Index 2 is the release just saved; after the refused submit it stays in status A.
        assertEquals("A", stored().get(2).get("billstatus"));
    }
}
