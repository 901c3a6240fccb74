package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;
import kd.tmc.gm.formplugin.TestData;

/** The jobs of AbstractGuaranteeEdit, on the guarantee contract form (GuaranteeContractEdit). */
public class AbstractGuaranteeEditTest {
    private static final String FORM = "gm_guaranteecontract";
    private DynamicObject cny;
    private DynamicObject orgB;
    private DynamicObject org;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        orgB = TestData.save("bos_org", "name", "分公司B");
        org = TestData.org("总部", cny);
        bill = Host.newBill(FORM);
    }

    private DynamicObject contract(Object... pairs) {
        List<Object> all = new ArrayList<>(Arrays.asList("org", org, "currency", cny, "amount", new BigDecimal("1000")));
        all.addAll(Arrays.asList(pairs));
        return TestData.save(FORM, all.toArray());
    }

    private StubView open(DynamicObject contract) {
        bill = Host.openBill(FORM, contract.getPkValue());
        return bill;
    }

    private Object v(String key, int row) {
        return bill.getModel().getValue(key, row);
    }

    private List<Object> vals(int row, String... keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            values.add(v(key, row));
        }
        return values;
    }

    private static void amt(String expected, Object actual) {
        assertEquals(expected, ((BigDecimal) actual).stripTrailingZeros().toPlainString());
    }

    private String tab(String key) {
        return ((Tab) bill.getControl(key)).getCurrentTab();
    }

    private DynamicObject pledgeBill(String billNo, String attribute, Object... pairs) {
        List<Object> all = new ArrayList<>(Arrays.asList("billno", billNo, "attribute", attribute, "currencyid", cny.getPkValue(),
                "billstatus", "C", "pledgestatus", "pledged", "usablerange", "org", "realrightpersonid", orgB.getPkValue(),
                "org", org, "pledgevalue", new BigDecimal("500"), "totalpledgevalue", new BigDecimal("800")));
        all.addAll(Arrays.asList(pairs));
        return TestData.save("gm_pledgebill", all.toArray());
    }

    private List<Object> admitted(String entity, ListShowParameter picker) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    @Test
    public void guaranteeWaysShowTheirTabsAndEnsureRowsTakeTheFirstGuarantor() {
        DynamicObject c = contract("guaranteeway", ",ensure,pledge,");
        TestData.row(c, "entry_guaranteeorg", "a_guaranteetype", "tmcorg", "a_guaranteeorg", orgB.getPkValue(), "a_guaranteeorgtext", "分公司B");
        TestData.row(c, "ensureentity");
        TestData.row(c, "ensureentity", "e_type", "partner", "e_ensure", 77L, "e_ensuretext", "伙伴");
        open(c);
        assertEquals(Arrays.asList("tmcorg", orgB.getPkValue(), "分公司B"), vals(0, "e_type", "e_ensure", "e_ensuretext"));
        assertEquals(Arrays.asList("partner", 77L, "伙伴"), vals(1, "e_type", "e_ensure", "e_ensuretext"));
        assertTrue(bill.isVisible("tabensure") && bill.isVisible("tabpledge") && bill.isVisible("advconap"));
        assertFalse(bill.isVisible("tabensureamt") || bill.isVisible("tabmortgage"));
        assertEquals("tabensure", tab("tabap"));
        bill.type("guaranteeway", ",ensuamt,mortgage,");
        assertFalse(bill.isVisible("tabensure") || bill.isVisible("tabpledge"));
        assertTrue(bill.isVisible("tabensureamt") && bill.isVisible("tabmortgage"));
        assertEquals("tabensureamt", tab("tabap"));
    }

    @Test
    public void counterGuaranteeWaysShowTheirTabsAndEnsureRowsTakeTheFirstGuaranteed() {
        DynamicObject c = contract("isneedreg", true, "countorguaway", ",ensure,");
        TestData.row(c, "entry_guaranteedorg", "b_reguaranteetype", "org", "b_guaranteedorg", org.getPkValue(), "b_guaranteedorgtext", "总部");
        TestData.row(c, "censureentity");
        TestData.row(c, "censureentity", "ce_type", "tmcbank", "ce_ensure", 88L, "ce_ensuretext", "银行");
        open(c);
        assertEquals(Arrays.asList("tmcorg", org.getPkValue(), "总部"), vals(0, "ce_type", "ce_ensure", "ce_ensuretext"));
        assertEquals(Arrays.asList("tmcbank", 88L, "银行"), vals(1, "ce_type", "ce_ensure", "ce_ensuretext"));
        assertTrue(bill.isVisible("tabcensure") && bill.isVisible("advconap2") && bill.isVisible("advcontoolbarap3"));
        assertFalse(bill.isVisible("tabcmortgage") || bill.isVisible("tabcpledge"));
        assertEquals("tabcensure", tab("tabap2"));
        bill.type("countorguaway", ",mortgage,pledge,");
        assertFalse(bill.isVisible("tabcensure"));
        assertTrue(bill.isVisible("tabcmortgage") && bill.isVisible("tabcpledge"));
        assertEquals("tabcmortgage", tab("tabap2"));
    }

    @Test
    public void pledgeValuesAreReadOnOpening() {
        DynamicObject p = pledgeBill("DY-1", "mortgage");
        DynamicObject c = contract();
        TestData.row(c, "morentity", "m_pleg", p);
        TestData.row(c, "cpletgageentity", "cp_pleg", p);
        open(c);
        amt("500", v("m_pledgevalue", 0));
        amt("800", v("m_totalpledgevalue", 0));
        amt("500", v("cp_pledgevalue", 0));
        amt("800", v("cp_totalpledgevalue", 0));
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    public void counterWayIsMustInputWhileRegistrationIsNeeded() {
        bill.type("isneedreg", true);
        assertTrue(bill.isMustInput("countorguaway"));
        bill.type("countorguaway", ",ensure,");
        assertTrue(bill.isVisible("advconap2"));
        bill.type("isneedreg", false);
        assertFalse(bill.isMustInput("countorguaway"));
        assertNull(bill.getModel().getValue("countorguaway"));
        assertFalse(bill.isVisible("advconap2") || bill.isVisible("tabcensure"));
    }

    @Test
    public void crossGuaranteeOffersOrgTypesOnlyAndEmptiesTheParties() {
        assertEquals(Arrays.asList("org", "tmcorg", "tmcbank", "tmcnotbank", "partner"), bill.comboItems("a_guaranteetype"));
        bill.addRow("entry_guaranteeorg");
        bill.addRow("entry_guaranteedorg");
        bill.type("iscrossguarantee", true);
        assertEquals(Arrays.asList("org", "tmcorg"), bill.comboItems("a_guaranteetype"));
        assertEquals(0, bill.getModel().getEntryRowCount("entry_guaranteeorg"));
        assertEquals(0, bill.getModel().getEntryRowCount("entry_guaranteedorg"));
    }

    @Test
    public void guarantorDutyAmountsFollowTheContractsDebts() {
        DynamicObject c = contract("iscrossguarantee", true);
        TestData.row(c, "entry_guaranteeorg", "a_guaranteetype", "tmcorg", "a_guaranteeorg", orgB.getPkValue(), "a_gratio", new BigDecimal("60"));
        TestData.row(c, "entry_guaranteeorg", "a_guaranteetype", "org", "a_guaranteeorg", org.getPkValue(), "a_gratio", new BigDecimal("40"));
        TestData.save("gm_guaranteeuse", "gcontract", c.getPkValue(), "billstatus", "C", "gsrcbilltype", "gm_letterofguarantee",
                "gdebtbalance", new BigDecimal("500"), "gdebtcurrency", cny.getPkValue());
        open(c);
        amt("300", v("a_gdutyamount", 0));
        amt("0", v("a_gdutyamount", 1));
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    public void toolbarButtonsWorkOnTheEntryOfTheCurrentTab() {
        bill.type("guaranteeway", ",mortgage,");
        bill.clickItem("addentry");
        bill.clickItem("copyentry");
        bill.clickItem("delentry");
        bill.type("isneedreg", true);
        bill.type("countorguaway", ",pledge,");
        bill.clickItem("addcentry");
        assertEquals(Arrays.asList("mortgagenewentry", "mortgagecopyentryrow", "mortgagedeleteentry", "cpledgenewentry"), bill.getOperations());
        assertEquals(1, bill.getModel().getEntryRowCount("morentity"));
        assertEquals(1, bill.getModel().getEntryRowCount("cpletgageentity"));
    }

    @Test
    public void newContractTakesTheOrgsBaseCurrency() {
        assertEquals(cny.getPkValue(), ((DynamicObject) bill.getModel().getValue("currency")).getPkValue());
    }

    @Test
    public void newEnsureRowTakesTheFirstGuarantor() {
        bill.addRow("entry_guaranteeorg");
        bill.type("a_guaranteetype", "org", 0);
        bill.type("guaranteeway", ",ensure,");
        bill.clickItem("addentry");
        assertEquals(Arrays.asList("tmcorg", org.getPkValue(), "总部"), vals(0, "e_type", "e_ensure", "e_ensuretext"));
    }

    @Test
    public void newPartyRowsTakeFullRatioOrTheRemainder() {
        DynamicObject c = contract();
        TestData.row(c, "entry_guaranteedorg", "b_reguaranteetype", "partner", "b_gratio", new BigDecimal("70"), "b_gamount", new BigDecimal("700"));
        open(c).addRow("entry_guaranteeorg");
        amt("100", v("a_gratio", 0));
        amt("1000", v("a_gamount", 0));
        bill.addRow("entry_guaranteedorg");
        amt("30", v("b_gratio", 1));
        amt("300", v("b_gamount", 1));
        TestData.row(c, "entry_guaranteedorg", "b_gratio", new BigDecimal("50"), "b_gamount", new BigDecimal("500"));
        open(c).addRow("entry_guaranteedorg");
        assertEquals("被担保比例之和不允许大于100%。", bill.lastMessage());
        amt("0", v("b_gratio", 2));
        amt("0", v("b_gamount", 2));
        bill = Host.newBill(FORM);
        bill.type("amount", "500");
        bill.type("iscrossguarantee", true);
        bill.addRow("entry_guaranteeorg");
        assertEquals(1, bill.getModel().getEntryRowCount("entry_guaranteedorg"));
        amt("500", v("b_gamount", 0));
    }

    @Test
    public void deletingAGuarantorUnderCrossGuaranteeDeletesItsGuaranteedRow() {
        DynamicObject c = contract("iscrossguarantee", true);
        TestData.row(c, "entry_guaranteeorg", "a_guaranteeorg", org.getPkValue());
        TestData.row(c, "entry_guaranteeorg", "a_guaranteeorg", orgB.getPkValue());
        TestData.row(c, "entry_guaranteedorg", "b_guaranteedorg", org.getPkValue());
        TestData.row(c, "entry_guaranteedorg", "b_guaranteedorg", orgB.getPkValue());
        open(c).deleteRows("entry_guaranteeorg", 0);
        assertEquals(1, bill.getModel().getEntryRowCount("entry_guaranteedorg"));
        assertEquals(orgB.getPkValue(), v("b_guaranteedorg", 0));
    }

    @Test
    public void partyTypesAndPartiesStayInStep() {
        bill.type("iscrossguarantee", true);
        bill.addRow("entry_guaranteeorg");
        bill.type("a_guaranteetype", "org", 0);
        String[] parties = {"a_guaranteeorg", "a_guaranteeorgtext", "b_reguaranteetype", "b_guaranteedorg", "b_guaranteedorgtext"};
        assertEquals(Arrays.asList(org.getPkValue(), "总部", "org", org.getPkValue(), "总部"), vals(0, parties));
        bill.type("a_guaranteetype", "tmcorg", 0);
        assertEquals(Arrays.asList(0L, "", "tmcorg", 0L, ""), vals(0, parties));
        bill.click("a_guaranteeorgtext", 0);
        bill.lastChild().close(Host.rows("bos_org", orgB.getPkValue()));
        assertEquals(Arrays.asList(orgB.getPkValue(), "分公司B"), vals(0, "b_guaranteedorg", "b_guaranteedorgtext"));
        bill.type("b_reguaranteetype", "org", 0);
        assertEquals(Arrays.asList(org.getPkValue(), "总部"), vals(0, "b_guaranteedorg", "b_guaranteedorgtext"));
        bill.getModel().setValue("creditor", 9L);
        bill.type("creditortype", "tmcbank");
        assertEquals(0L, bill.getModel().getValue("creditor"));
    }

    @Test
    public void guarantorRatioAndAmountFollowEachOtherAndTheHeaderAmount() {
        bill.addRow("entry_guaranteeorg");
        bill.type("a_gamount", "100", 0);
        assertEquals("请先填写“担保合约金额”。", bill.lastMessage());
        bill.addRow("ensureentity");
        bill.type("amount", "1000");
        amt("1000", v("a_gamount", 0));
        bill.type("a_gratio", "30", 0);
        amt("300", v("a_gamount", 0));
        bill.type("a_gamount", "1200", 0);
        assertEquals("担保金额不允许大于担保合约金额。", bill.lastMessage());
        amt("300", v("a_gamount", 0));
        bill.type("a_gamount", "250", 0);
        amt("25", v("a_gratio", 0));
        bill.type("e_ensurerate", "20", 0);
        amt("200", v("e_amount", 0));
        bill.type("e_amount", "1500", 0);
        amt("1000", v("e_amount", 0));
        amt("100", v("e_ensurerate", 0));
        bill.type("amount", "2000");
        amt("2000", v("e_amount", 0));
        amt("500", v("a_gamount", 0));
    }

    @Test
    public void guaranteedRatiosAndAmountsStayWithinTheContract() {
        bill.type("amount", "1000");
        bill.addRow("entry_guaranteedorg");
        bill.addRow("entry_guaranteedorg");
        bill.type("b_gratio", "70", 0);
        amt("700", v("b_gamount", 0));
        amt("30", v("b_gratio", 1));
        amt("300", v("b_gamount", 1));
        bill.type("b_gratio", "120", 0);
        assertEquals("被担保比例之和不允许大于100%。", bill.lastMessage());
        amt("70", v("b_gratio", 0));
        amt("700", v("b_gamount", 0));
        bill.type("b_gamount", "1100", 0);
        assertEquals("被担保金额不允许大于担保合约金额。", bill.lastMessage());
        amt("700", v("b_gamount", 0));
        bill.type("b_gamount", "400", 0);
        amt("40", v("b_gratio", 0));
        amt("600", v("b_gamount", 1));
        bill.type("guarantee", TestData.save("gm_guaranteevarieties", "name", "保证").getPkValue());
        amt("0", v("b_gratio", 0));
        amt("0", v("b_gratio", 1));
    }

    @Test
    public void currencyChangeClearsThePledges() {
        DynamicObject c = contract();
        TestData.row(c, "morentity", "m_pleg", pledgeBill("DY-1", "mortgage"));
        open(c).type("currency", TestData.currency("USD").getPkValue());
        assertNull(v("m_pleg", 0));
        amt("0", v("m_pledgevalue", 0));
        amt("0", v("m_amount", 0));
    }

    @Test
    public void pledgePickersOfferUsableBillsOfTheParties() {
        DynamicObject own = pledgeBill("DY-1", "mortgage");
        DynamicObject shared = pledgeBill("DY-2", "mortgage", "usablerange", "share", "realrightpersonid", 0L);
        pledgeBill("DY-3", "pledge");
        pledgeBill("DY-4", "mortgage", "pledgestatus", "cancelpledge");
        pledgeBill("DY-5", "mortgage", "realrightpersonid", 5L);
        DynamicObject taken = pledgeBill("DY-6", "mortgage");
        DynamicObject c = contract();
        TestData.row(c, "cmorentity", "cm_pleg", taken);
        open(c).addRow("morentity");
        assertNull(bill.f7("m_pleg", 0));
        bill.addRow("entry_guaranteeorg");
        bill.getModel().setValue("a_guaranteeorg", orgB.getPkValue(), 0);
        assertEquals(Arrays.asList(own.getPkValue(), shared.getPkValue()), admitted("gm_pledgebill", bill.f7("m_pleg", 0)));
        assertNull(bill.f7("cm_pleg", 0));
        bill.getModel().setValue("currency", null);
        assertNull(bill.f7("m_pleg", 0));
        assertEquals("请填写“currency”。", bill.lastMessage());
    }

    @Test
    public void pickedPledgesFillRowsFromTheCurrentOne() {
        DynamicObject p1 = pledgeBill("DY-1", "pledge");
        DynamicObject p2 = pledgeBill("DY-2", "pledge", "pledgevalue", new BigDecimal("300"));
        DynamicObject c = contract();
        TestData.row(c, "entry_guaranteeorg", "a_guaranteeorg", orgB.getPkValue());
        TestData.row(c, "pletgageentity");
        open(c).f7("p_pleg", 0);
        bill.pick("p_pleg", p1.getPkValue(), p2.getPkValue());
        assertEquals(2, bill.getModel().getEntryRowCount("pletgageentity"));
        assertEquals(p2.getPkValue(), ((DynamicObject) v("p_pleg", 1)).getPkValue());
        amt("500", v("p_amount", 0));
        amt("300", v("p_pledgevalue", 1));
        amt("800", v("p_totalpledgevalue", 1));
    }

    @Test
    public void quotaPickersNeedTheirPartyAndFilterByIt() {
        assertNull(bill.f7("a_guaranteequota", 0));
        assertEquals("担保人分录信息不能为空。", bill.lastMessage());
        bill.addRow("entry_guaranteeorg");
        assertNull(bill.f7("a_guaranteequota", 0));
        assertEquals("担保人类型不能为空。", bill.lastMessage());
        bill.type("a_guaranteetype", "tmcorg", 0);
        assertNull(bill.f7("a_guaranteequota", 0));
        assertEquals("担保人不能为空。", bill.lastMessage());
        bill.getModel().setValue("a_guaranteeorg", orgB.getPkValue(), 0);
        assertNull(bill.f7("a_guaranteequota", 0));
        assertEquals("预计担保开始日期不能为空。", bill.lastMessage());
        bill.type("begindate", TestData.date("2026-03-01"));
        ListShowParameter picker = bill.f7("a_guaranteequota", 0);
        assertEquals(GuaranteeQuotaHelper.getGuaranteeQuotaFilter(orgB.getPkValue(), TestData.date("2026-03-01")).toString(),
                picker.getListFilterParameter().getQFilters().get(0).toString());
        assertEquals("a_guaranteequota", picker.getCloseCallBack().getActionId());
        assertNull(bill.f7("b_guaranteequota", 0));
        assertEquals("被担保人分录信息不能为空。", bill.lastMessage());
        bill.addRow("entry_guaranteedorg");
        bill.type("b_reguaranteetype", "other", 0);
        picker = bill.f7("b_guaranteequota", 0);
        assertEquals(GuaranteeQuotaHelper.getGuaranteedQuotaFilter("other", 0L, TestData.date("2026-03-01")).toString(),
                picker.getListFilterParameter().getQFilters().get(0).toString());
    }

    @Test
    public void pickedQuotaMustCoverTheAmount() {
        DynamicObject small = TestData.save("gm_guaranteequota", "availablequota", new BigDecimal("500"));
        DynamicObject large = TestData.save("gm_guaranteequota", "availablequota", new BigDecimal("2000"));
        DynamicObject c = contract("begindate", TestData.date("2026-03-01"));
        TestData.row(c, "entry_guaranteeorg", "a_guaranteetype", "tmcorg", "a_guaranteeorg", orgB.getPkValue(), "a_gamount", new BigDecimal("1000"));
        open(c).f7("a_guaranteequota", 0);
        bill.pick("a_guaranteequota", small.getPkValue());
        assertEquals("担保额度金额不足，请重新选择。", bill.lastMessage());
        assertNull(v("a_guaranteequota", 0));
        bill.f7("a_guaranteequota", 0);
        bill.pick("a_guaranteequota", large.getPkValue());
        assertEquals(large.getPkValue(), ((DynamicObject) v("a_guaranteequota", 0)).getPkValue());
    }

    @Test
    public void onlyOneOwnOrgRowPerPartyEntry() {
        bill.addRow("entry_guaranteeorg");
        bill.addRow("entry_guaranteeorg");
        bill.type("a_guaranteetype", "org", 0);
        assertFalse(bill.type("a_guaranteetype", "org", 1));
        assertEquals("担保人分录信息只能选择一个本组织。", bill.lastMessage());
        assertNull(v("a_guaranteetype", 1));
        bill.addRow("entry_guaranteedorg");
        bill.addRow("entry_guaranteedorg");
        bill.type("b_reguaranteetype", "org", 1);
        assertFalse(bill.type("b_reguaranteetype", "org", 0));
        assertEquals("被担保人分录信息只能选择一个本组织。", bill.lastMessage());
    }

    @Test
    public void pledgeLinkOpensThePledgeBillForViewing() {
        DynamicObject p = pledgeBill("DY-1", "mortgage");
        DynamicObject c = contract();
        TestData.row(c, "morentity", "m_pleg", p);
        open(c).hyperlink("m_pleg", 0);
        FormShowParameter shown = bill.lastChild().getFormShowParameter();
        assertEquals("gm_pledgebill", shown.getFormId());
        assertEquals(p.getPkValue(), ((BillShowParameter) shown).getPkId());
        assertEquals(BillOperationStatus.VIEW, ((BillShowParameter) shown).getBillStatus());
        assertEquals("true", shown.getCustomParams().get("fromchange"));
    }
}
