package kd.tmc.gm.formplugin.debt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;
import kd.tmc.gm.formplugin.contract.GuaranteeContractListTest;

public class DebtRegisterDynamicPluginTest {
    private static final String ENTRY = "debtregisterdetails";
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject other;
    private DynamicObject org;
    private DynamicObject contract;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        RequestContext.get().setUserName("张三");
        TestData.save("bos_user", "id", 1L, "name", "张三");
        cny = TestData.currency("CNY");
        usd = TestData.currency("USD");
        other = TestData.org("华南公司", cny);
        org = TestData.org("华东公司", cny);
        contract = contract("C1", org, cny);
        TestData.rate(usd, cny, "7.1");
    }

    /** A contract of the org as guarantor for its own org (type org) and bank 700, with a creditor. */
    public static DynamicObject contract(String billNo, DynamicObject org, DynamicObject ccy) {
        DynamicObject c = GuaranteeContractListTest.contract(billNo, org, ccy, "tmcorg", org.getPkValue(), "org", org.getPkValue());
        c.set("creditortext", "甲银行");
        TestData.row(c, "entry_guaranteedorg", "b_reguaranteetype", "tmcbank", "b_guaranteedorg", 700L);
        return c;
    }

    public static StubView open(String operateType, Long debtRegisterId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gm_debt_register_dynamic");
        p.setCustomParam("operateType", operateType);
        p.setCustomParam("debtRegisterId", debtRegisterId);
        return Host.open(p);
    }

    /** A new occupy row on the contract: 1000 at 50%. */
    private int occupyRow(StubView form) {
        int row = form.addRow(ENTRY);
        form.type("gmbillno", contract.getPkValue(), row);
        form.type("currency", cny.getPkValue(), row);
        form.type("amount", "1000", row);
        form.type("guaranteerate", "50", row);
        return row;
    }

    private DynamicObject occupied() {
        return TestData.save("gm_debt_register", "org", other, "registerpeople", "李四", "gmbillno", contract, "changetype", "occupy",
                "occupyamount", new BigDecimal("500"), "billstatus", "C");
    }

    /** The release row that the release set-up writes (its own org change empties the grid first, G2 §6.9). */
    private static void releaseRow(StubView form, DynamicObject src, String left) {
        IDataModel m = form.getModel();
        m.beginInit();
        int row = m.createNewEntryRow(ENTRY);
        m.setValue("rootid", src.getPkValue(), row);
        m.setValue("changetype", "release", row);
        m.setValue("leftreleaseamount", new BigDecimal(left), row);
        m.endInit();
    }

    private static List<DynamicObject> stored() {
        return Store.all("gm_debt_register");
    }

    @Test
    public void occupyFormStartsOnTheCurrentOrgAndUser() {
        StubView form = open("NEW", null);
        assertEquals(org.getPkValue(), ((DynamicObject) form.getModel().getValue("org")).getPkValue());
        assertEquals("张三", form.getModel().getValue("registerpeople"));
        assertFalse(((String) form.getModel().getValue("groupid")).isEmpty());
        assertFalse(form.isVisible("releaseamount") || form.isVisible("leftreleaseamount"));
        assertTrue(form.isVisible("occupyamount"));
    }

    @Test
    public void releaseFormTakesTheOccupationAndLocksItsRow() {
        DynamicObject src = occupied();
        StubView form = open("RELEASE", (Long) src.getPkValue());
        assertEquals(other.getPkValue(), ((DynamicObject) form.getModel().getValue("org")).getPkValue());
        assertEquals("李四", form.getModel().getValue("registerpeople"));
        assertFalse(form.isVisible("occupyamount") || form.isVisible("advcontoolbarap"));
        assertFalse(form.isEnabled("amount", 0) || form.isEnabled("leftreleaseamount", 0) || form.isEnabled("org", 0));
        assertTrue(form.isEnabled("releaseamount", 0));
        assertEquals(0, form.getModel().getEntryRowCount(ENTRY)); // the org change emptied the grid (G2 §6.9)
    }

    @Test
    public void toolbarStartsWithSaveAndSubmitOnly() {
        StubView form = open("NEW", null);
        assertFalse(form.isVisible("unsubmit") || form.isVisible("audit") || form.isVisible("unaudit") || !form.isVisible("submit"));
    }

    @Test
    public void newRowIsALockedOccupation() {
        StubView form = open("NEW", null);
        int row = form.addRow(ENTRY);
        form.addRow(ENTRY);
        assertEquals("occupy", form.getModel().getValue("changetype", row));
        assertNotEquals(form.getModel().getValue("bindid", row), form.getModel().getValue("bindid", row + 1));
        assertNotEquals(form.getModel().getValue("uniquecode", row), form.getModel().getValue("uniquecode", row + 1));
        assertFalse(form.isEnabled("changetype", row));
    }

    @Test
    public void orgPickerOffersAuthorisedOrgs() {
        ListShowParameter picker = open("NEW", null).f7("org");
        QFilter filter = picker.getListFilterParameter().getQFilters().get(0);
        assertEquals(Arrays.asList(other.getPkValue(), org.getPkValue()), filter.getValue());
    }

    @Test
    public void contractPickerNeedsAnOrgAndOffersItsGuarantees() {
        contract("C2", other, cny);
        StubView form = open("NEW", null);
        form.getModel().setValue("org", null);
        form.addRow(ENTRY);
        assertNull(form.f7("gmbillno", 0));
        assertEquals("“登记组织”不能为空", form.lastMessage());
        form.type("org", org.getPkValue());
        form.addRow(ENTRY);
        form.f7("gmbillno", 0);
        assertEquals(1, form.lastChild().listData().size());
        assertEquals("C1", form.lastChild().listData().get(0).getString("billno"));
    }

    @Test
    public void pickedContractFillsTheRow() {
        StubView form = open("NEW", null);
        int row = form.addRow(ENTRY);
        form.getModel().setValue("guaranteedorgtext", "旧", row);
        form.f7("gmbillno", row);
        form.pick("gmbillno", contract.getPkValue());
        IDataModel m = form.getModel();
        assertEquals(Arrays.asList(contract.getPkValue(), "tmcorg", 0L, "", "甲银行"), Arrays.asList(((DynamicObject) m.getValue("gmbillno", row)).getPkValue(),
                m.getValue("reguaranteetype", row), m.getValue("guaranteedorg", row), m.getValue("guaranteedorgtext", row), m.getValue("creditortext", row)));
    }

    @Test
    public void fieldChangesFollowEachOther() {
        StubView form = open("NEW", null);
        IDataModel m = form.getModel();
        int row = form.addRow(ENTRY);
        int next = form.addRow(ENTRY);
        form.type("currency", cny.getPkValue(), row);
        form.type("gmbillno", contract.getPkValue(), row);
        assertEquals("tmcorg", m.getValue("reguaranteetype", row));
        assertEquals("甲银行", m.getValue("creditortext", next));
        assertEquals("1", TestData.plain(m.getValue("convertrate", row)));
        assertFalse(form.isEnabled("convertrate", row));
        form.type("currency", usd.getPkValue(), row);
        assertEquals(new BigDecimal("7.1"), m.getValue("convertrate", row));
        assertTrue(form.isEnabled("convertrate", row));
        form.type("amount", "1000", row);
        form.type("guaranteerate", "50", row);
        assertEquals("500", TestData.plain(m.getValue("occupyamount", row)));
        m.setValue("guaranteedorgtext", "乙公司", row);
        form.type("reguaranteetype", "tmcbank", row);
        assertEquals("", m.getValue("guaranteedorgtext", row));
        form.type("org", other.getPkValue());
        assertEquals(0, m.getEntryRowCount(ENTRY));
    }

    @Test
    public void saveAndSubmitAreChecked() {
        StubView form = open("NEW", null);
        form.clickItem("save");
        assertEquals("请先录入分录数据。", form.lastMessage());
        occupyRow(form);
        form.getModel().setDataChanged(false);
        form.clickItem("save");
        assertEquals("数据没有发生变化，不需要保存。", form.lastMessage());
        StubView release = open("RELEASE", (Long) occupied().getPkValue());
        releaseRow(release, stored().get(0), "300");
        release.clickItem("submit");
        assertEquals("请填写“释放担保金额”。", release.lastMessage());
        release.type("releaseamount", "301", 0);
        release.clickItem("submit");
        assertEquals("本次释放金额必须小于等于剩余可释放金额。", release.lastMessage());
        assertEquals(1, stored().size());
    }

    @Test
    public void saveStoresOneRegisterPerRow() {
        StubView form = open("NEW", null);
        occupyRow(form);
        form.clickItem("save");
        DynamicObject reg = stored().get(0);
        assertEquals(Arrays.asList("A", "occupy", form.getModel().getValue("groupid"), "张三", 1L), Arrays.asList(reg.get("billstatus"),
                reg.get("changetype"), reg.get("groupid"), reg.get("registerpeople"), reg.getDynamicObject("creator").getPkValue()));
        assertEquals("500", TestData.plain(reg.getBigDecimal("occupyamount")));
        form.type("amount", "2000", 0);
        form.clickItem("save");
        assertEquals(1, stored().size());
        assertEquals("1000", TestData.plain(stored().get(0).getBigDecimal("occupyamount")));
    }

    @Test
    public void submitLocksTheForm() {
        StubView form = open("NEW", null);
        occupyRow(form);
        form.clickItem("submit");
        assertEquals("B", stored().get(0).get("billstatus"));
        assertFalse(form.isVisible("submit") || form.isVisible("save") || form.isVisible("advcontoolbarap"));
        assertTrue(form.isVisible("unsubmit") && form.isVisible("audit"));
        assertFalse(form.isEnabled("dataflex"));
    }

    @Test
    public void auditUnauditAndUnsubmitMoveTheStatus() {
        StubView form = open("NEW", null);
        occupyRow(form);
        form.clickItem("submit");
        form.clickItem("audit");
        assertEquals("C", stored().get(0).get("billstatus"));
        assertTrue(form.isVisible("unaudit") && !form.isVisible("audit") && !form.isVisible("unsubmit"));
        form.clickItem("unaudit");
        assertEquals("A", stored().get(0).get("billstatus"));
        assertTrue(form.isVisible("save") && form.isVisible("submit") && !form.isVisible("unaudit") && form.isEnabled("dataflex"));
        form.clickItem("submit");
        form.clickItem("unsubmit");
        assertEquals("A", stored().get(0).get("billstatus"));
        assertTrue(form.isVisible("advcontoolbarap") && !form.isVisible("unsubmit") && !form.isVisible("audit") && form.isEnabled("dataflex"));
    }

    @Test
    public void rowsRemovedFromTheGridAreDeleted() {
        StubView form = open("NEW", null);
        occupyRow(form);
        occupyRow(form);
        form.clickItem("save");
        assertEquals(2, stored().size());
        Object kept = form.getModel().getValue("uniquecode", 1);
        form.deleteRows(ENTRY, 0);
        form.clickItem("save");
        assertEquals(1, stored().size());
        assertEquals(kept, stored().get(0).get("uniquecode"));
    }

    @Test
    public void releaseSaveRefreshesTheRemainingAmount() {
        DynamicObject src = occupied();
        TestData.save("gm_debt_register", "changetype", "release", "rootid", src.getPkValue(), "releaseamount", new BigDecimal("100"));
        StubView form = open("RELEASE", (Long) src.getPkValue());
        releaseRow(form, src, "400");
        form.type("releaseamount", "150", 0);
        form.clickItem("save");
        assertEquals("250", TestData.plain(form.getModel().getValue("leftreleaseamount", 0)));
        assertEquals(3, stored().size());
    }
}
