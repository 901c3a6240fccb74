/*
 * Drives the gm_guaranteecontract bill form through Host as a user would: typing values, clicking
 * items and closing pickers. It then checks the resulting model values, tab visibility, must-input
 * flags, picker filters and messages. setUp empties the store, makes 总部 with CNY the current org
 * and stores 分公司B as a second org. Contracts and pledge bills are stored with defaults each test
 * can override. They are then opened through open, which replaces the bill field that v, vals,
 * amt, rowCount and refusal read.
 */
package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;
import kd.tmc.gm.formplugin.TestData;

public class AbstractGuaranteeEditTest {
    private static final String FORM = "gm_guaranteecontract";
    private DynamicObject cny;
    private Object orgBId;
    private DynamicObject org;
    /**
     * The form under test; open replaces it, so assertions after an open read the reopened bill,
     * not the new one from setUp.
     */
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        // 分公司B is saved with a plain save before TestData.org, because TestData.org makes the org
        // it creates current; this leaves 总部 current.
        orgBId = TestData.save("bos_org", "name", "分公司B").getPkValue();
        org = TestData.org("总部", cny);
        bill = Host.newBill(FORM);
    }

    /**
     * Defaults are written first and the caller's pairs after, so a key given in both takes the
     * caller's value: pledgeBill("pledge", "pledgevalue", 300) stores 300, not 500.
     */
    private static DynamicObject save(String entity, Object[] pairs, Object... defaults) {
        return TestData.save(entity, Stream.concat(Arrays.stream(defaults), Arrays.stream(pairs)).toArray());
    }

    private DynamicObject contract(Object... pairs) {
        return save(FORM, pairs, "org", org, "currency", cny, "amount", 1000);
    }

    /**
     * Defaults describe a pledged bill usable by org, whose real-right person is 分公司B, worth 500
     * of a total 800; tests override single keys to make bills the pickers leave out.
     */
    private DynamicObject pledgeBill(String attribute, Object... pairs) {
        return save("gm_pledgebill", pairs, "billno", "DY-1", "attribute", attribute, "currencyid", cny.getPkValue(), "billstatus", "C",
                "pledgestatus", "pledged", "usablerange", "org", "realrightpersonid", orgBId, "org", org,
                "pledgevalue", 500, "totalpledgevalue", 800);
    }

    /**
     * The same stored pledge bill goes into both morentity and cpletgageentity so tests can check
     * that both entries read it; returns its primary key.
     */
    private Object openWithMortgage() {
        DynamicObject p = pledgeBill("mortgage");
        DynamicObject c = contract();
        TestData.row(c, "morentity", "m_pleg", p);
        TestData.row(c, "cpletgageentity", "cp_pleg", p);
        open(c);
        return p.getPkValue();
    }

    private StubView open(DynamicObject contract) {
        return bill = Host.openBill(FORM, contract.getPkValue());
    }

    private Object v(String key, int row) {
        return bill.getModel().getValue(key, row);
    }

    private List<Object> vals(int row, String... keys) {
        return Arrays.stream(keys).map(key -> v(key, row)).collect(Collectors.toList());
    }

    /**
     * Compares through TestData.plain so a stored 500.0000 matches "500".
     */
    private void amt(String expected, String key, int row) {
        assertEquals(expected, TestData.plain(v(key, row)));
    }

    private int rowCount(String entry) {
        return bill.getModel().getEntryRowCount(entry);
    }

    /**
     * A refused picker makes f7 return null; the message it leaves is returned for the caller to
     * check.
     */
    private String refusal(String key) {
        assertNull(bill.f7(key, 0));
        return bill.lastMessage();
    }

    /**
     * The empty second ensure row is filled from guarantor row 0 (type, id, text), while row 0
     * keeps its own tmcbank values. guaranteeway is a comma-wrapped multi-select string; retyping
     * it swaps which tabs show.
     */
    @Test
    public void guaranteeWaysShowTheirTabsAndEnsureRowsTakeTheFirstGuarantor() {
        DynamicObject c = contract("guaranteeway", ",ensure,pledge,");
        TestData.row(c, "entry_guaranteeorg", "a_guaranteetype", "tmcorg", "a_guaranteeorg", orgBId, "a_guaranteeorgtext", "分公司B");
        TestData.row(c, "ensureentity", "e_type", "tmcbank", "e_ensure", 77L, "e_ensuretext", "银行");
        TestData.row(c, "ensureentity");
        open(c);
        assertEquals(Arrays.asList("tmcbank", 77L, "银行"), vals(0, "e_type", "e_ensure", "e_ensuretext"));
        assertEquals(Arrays.asList("tmcorg", orgBId, "分公司B"), vals(1, "e_type", "e_ensure", "e_ensuretext"));
        assertTrue(bill.isVisible("tabensure") && bill.isVisible("tabpledge") && bill.isVisible("advconap"));
        bill.type("guaranteeway", ",ensuamt,mortgage,");
        assertFalse(bill.isVisible("tabensure") || bill.isVisible("tabpledge"));
        assertTrue(bill.isVisible("tabensureamt") && bill.isVisible("tabmortgage"));
    }

    /**
     * Same as above for the counter-guarantee, but filled from guaranteed row 0; its type org
     * arrives in ce_type as tmcorg.
     */
    @Test
    public void counterGuaranteeWaysShowTheirTabsAndEnsureRowsTakeTheFirstGuaranteed() {
        DynamicObject c = contract("isneedreg", true, "countorguaway", ",ensure,");
        TestData.row(c, "entry_guaranteedorg", "b_reguaranteetype", "org", "b_guaranteedorg", org.getPkValue(), "b_guaranteedorgtext", "总部");
        TestData.row(c, "censureentity", "ce_type", "tmcbank", "ce_ensure", 88L, "ce_ensuretext", "银行");
        TestData.row(c, "censureentity");
        open(c);
        assertEquals(Arrays.asList("tmcbank", 88L, "银行"), vals(0, "ce_type", "ce_ensure", "ce_ensuretext"));
        assertEquals(Arrays.asList("tmcorg", org.getPkValue(), "总部"), vals(1, "ce_type", "ce_ensure", "ce_ensuretext"));
        assertTrue(bill.isVisible("tabcensure") && bill.isVisible("advconap2"));
        bill.type("countorguaway", ",mortgage,pledge,");
        assertTrue(bill.isVisible("tabcmortgage") && bill.isVisible("tabcpledge"));
    }

    /**
     * 500 and 800 come from the pledge bill into both entries, and getDataChanged stays false, so
     * filling them on opening does not mark the bill edited.
     */
    @Test
    public void pledgeValuesAreReadOnOpening() {
        openWithMortgage();
        amt("500", "m_pledgevalue", 0);
        amt("800", "m_totalpledgevalue", 0);
        amt("500", "cp_pledgevalue", 0);
        amt("800", "cp_totalpledgevalue", 0);
        assertFalse(bill.getModel().getDataChanged());
    }

    /**
     * Switching registration off also clears the chosen counter-guarantee way and hides its
     * panels, not only the must-input flag.
     */
    @Test
    public void counterWayIsMustInputWhileRegistrationIsNeeded() {
        bill.type("isneedreg", true);
        assertTrue(bill.isMustInput("countorguaway"));
        bill.type("countorguaway", ",ensure,");
        bill.type("isneedreg", false);
        assertFalse(bill.isMustInput("countorguaway"));
        assertNull(v("countorguaway", 0));
        assertFalse(bill.isVisible("advconap2") || bill.isVisible("tabcensure"));
    }

    /**
     * Turning cross guarantee on narrows guarantor types from five to org and tmcorg and deletes
     * every row of both party entries.
     */
    @Test
    public void crossGuaranteeOffersOrgTypesOnlyAndEmptiesTheParties() {
        assertEquals(Arrays.asList("org", "tmcorg", "tmcbank", "tmcnotbank", "partner"), bill.comboItems("a_guaranteetype"));
        bill.addRow("entry_guaranteeorg");
        bill.addRow("entry_guaranteedorg");
        bill.type("iscrossguarantee", true);
        assertEquals(Arrays.asList("org", "tmcorg"), bill.comboItems("a_guaranteetype"));
        assertEquals(0, rowCount("entry_guaranteeorg") + rowCount("entry_guaranteedorg"));
    }

    /**
     * The one audited use has a debt balance of 500 and no source type. Guarantor row 0 at 60%
     * shows 500 × 60% = 300, and the row whose guarantor is the contract's own org shows 0.
     * Neither amount marks the bill changed.
     */
    @Test
    public void guarantorDutyAmountsFollowTheContractsDebts() {
        DynamicObject c = contract("iscrossguarantee", true);
        TestData.row(c, "entry_guaranteeorg", "a_gratio", 60);
        TestData.row(c, "entry_guaranteeorg", "a_guaranteeorg", org.getPkValue(), "a_gratio", 40);
        TestData.save("gm_guaranteeuse", "gcontract", c, "billstatus", "C", "gdebtbalance", 500);
        open(c);
        amt("300", "a_gdutyamount", 0);
        amt("0", "a_gdutyamount", 1);
        assertFalse(bill.getModel().getDataChanged());
    }

    /**
     * Generic toolbar items become operations of the entry behind the visible tab. addentry,
     * copyentry and delentry run mortgage operations, and addcentry runs the counter-mortgage one.
     */
    @Test
    public void toolbarButtonsWorkOnTheEntryOfTheCurrentTab() {
        bill.type("guaranteeway", ",mortgage,pledge,");
        bill.clickItem("addentry");
        bill.clickItem("copyentry");
        bill.clickItem("delentry");
        bill.type("countorguaway", ",mortgage,pledge,");
        bill.clickItem("addcentry");
        assertEquals(Arrays.asList("mortgagenewentry", "mortgagecopyentryrow", "mortgagedeleteentry", "cmortgagenewentry"), bill.getOperations());
    }

    @Test
    public void newContractTakesTheOrgsBaseCurrency() {
        assertEquals(cny.getPkValue(), ((DynamicObject) v("currency", 0)).getPkValue());
    }

    /**
     * Guarantor type org makes the party the current org 总部, and the new ensure row takes it with
     * type tmcorg.
     */
    @Test
    public void newEnsureRowTakesTheFirstGuarantor() {
        bill.addRow("entry_guaranteeorg");
        bill.type("a_guaranteetype", "org", 0);
        bill.type("guaranteeway", ",ensure,");
        bill.clickItem("addentry");
        assertEquals(Arrays.asList("tmcorg", org.getPkValue(), "总部"), vals(0, "e_type", "e_ensure", "e_ensuretext"));
    }

    /**
     * A first guarantor row gets 100% and the whole 1000; a guaranteed row gets the remainder, 100
     * − 70 = 30%, i.e. 300. The stored rows 70 and 50 already exceed 100, so a new row is refused
     * with the sum message and left at 0. Under cross guarantee, one new guarantor adds one
     * guaranteed row.
     */
    @Test
    public void newPartyRowsTakeFullRatioOrTheRemainder() {
        DynamicObject c = contract();
        TestData.row(c, "entry_guaranteedorg", "b_gratio", 70, "b_gamount", 700);
        open(c).addRow("entry_guaranteeorg");
        amt("100", "a_gratio", 0);
        amt("1000", "a_gamount", 0);
        bill.addRow("entry_guaranteedorg");
        amt("30", "b_gratio", 1);
        amt("300", "b_gamount", 1);
        TestData.row(c, "entry_guaranteedorg", "b_gratio", 50);
        open(c).addRow("entry_guaranteedorg");
        assertEquals("被担保比例之和不允许大于100%。", bill.lastMessage());
        amt("0", "b_gratio", 2);
        bill.type("iscrossguarantee", true);
        bill.addRow("entry_guaranteeorg");
        assertEquals(1, rowCount("entry_guaranteedorg"));
    }

    /**
     * Picking two guarantors keeps the typed row 0 at 40% (400 of 1000) and adds a row at 100% and
     * 1000. Picked guaranteed rows instead take the remainder: 100 − 30 = 70, then 0.
     */
    @Test
    public void multiPickedPartiesKeepTheTypedRow() {
        bill.type("amount", "1000");
        bill.addRow("entry_guaranteeorg");
        bill.type("a_guaranteetype", "tmcbank", 0);
        bill.type("a_gratio", "40", 0);
        bill.click("a_guaranteeorgtext", 0);
        bill.lastChild().close(Host.rows("bd_finorginfo", TestData.save("bd_finorginfo").getPkValue(), 2L));
        assertEquals(Arrays.asList("40", "400", "100", "1000"), Stream.of(0, 1).flatMap(row -> Stream.of(
                TestData.plain(v("a_gratio", row)), TestData.plain(v("a_gamount", row)))).collect(Collectors.toList()));
        DynamicObject c = contract();
        TestData.row(c, "entry_guaranteedorg", "b_reguaranteetype", "tmcorg", "b_gratio", 30, "b_gamount", 300);
        open(c).click("b_guaranteedorgtext", 0);
        bill.lastChild().close(Host.rows("bos_org", orgBId, 2L, 3L));
        assertEquals(Arrays.asList("30", "70", "0"), Stream.of(0, 1, 2).map(row -> TestData.plain(v("b_gratio", row))).collect(Collectors.toList()));
    }

    /**
     * Under cross guarantee the two entries pair by index: deleting guarantor 0 removes guaranteed
     * 0, and the former row 1 with 分公司B moves up.
     */
    @Test
    public void deletingAGuarantorUnderCrossGuaranteeDeletesItsGuaranteedRow() {
        bill.type("iscrossguarantee", true);
        bill.addRow("entry_guaranteeorg");
        bill.addRow("entry_guaranteeorg");
        bill.getModel().setValue("b_guaranteedorg", orgBId, 1);
        bill.deleteRows("entry_guaranteeorg", 0);
        assertEquals(1, rowCount("entry_guaranteedorg"));
        assertEquals(orgBId, v("b_guaranteedorg", 0));
    }

    /**
     * The guarantor type and party are copied into the paired guaranteed row. tmcorg clears both
     * parties to 0 and empty text, and a picked guarantor fills the guaranteed party. Changing
     * creditortype clears creditor the same way.
     */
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
        bill.lastChild().close(Host.rows("bos_org", orgBId));
        assertEquals(Arrays.asList(orgBId, "分公司B"), vals(0, "b_guaranteedorg", "b_guaranteedorgtext"));
        bill.type("b_reguaranteetype", "org", 0);
        assertEquals(Arrays.asList(org.getPkValue(), "总部"), vals(0, "b_guaranteedorg", "b_guaranteedorgtext"));
        bill.getModel().setValue("creditor", 9L);
        bill.type("creditortype", "org");
        assertEquals(0L, v("creditor", 0));
    }

    /**
     * Amounts need the header amount first. A ratio gives an amount (30% of 1000 = 300) and an
     * amount gives a ratio (250 of 1000 = 25%). Too large an amount is refused on guarantor rows
     * but cut to 1000 on ensure rows. Raising the header to 2000 recomputes from ratios: 25% gives
     * 500, and the ensure row at 1000 of 1000 gives 2000.
     */
    @Test
    public void guarantorRatioAndAmountFollowEachOtherAndTheHeaderAmount() {
        bill.addRow("entry_guaranteeorg");
        bill.type("a_gamount", "100", 0);
        assertEquals("请先填写“担保合约金额”。", bill.lastMessage());
        bill.addRow("ensureentity");
        bill.type("amount", "1000");
        bill.type("a_gratio", "30", 0);
        amt("300", "a_gamount", 0);
        bill.type("a_gamount", "1200", 0);
        assertEquals("担保金额不允许大于担保合约金额。", bill.lastMessage());
        amt("300", "a_gamount", 0);
        bill.type("a_gamount", "250", 0);
        bill.type("e_ensurerate", "20", 0);
        amt("200", "e_amount", 0);
        bill.type("e_amount", "250", 0);
        amt("25", "e_ensurerate", 0);
        bill.type("e_amount", "1500", 0);
        amt("1000", "e_amount", 0);
        bill.type("amount", "2000");
        amt("2000", "e_amount", 0);
        amt("500", "a_gamount", 0);
    }

    /**
     * With two guaranteed rows, the other row takes the remainder: 70 leaves 30 and 300, and 400
     * of 1000 (40%) leaves 600. Ratio 120 and amount 1100 are refused, keeping 70 and 700. Picking
     * a guarantee variety resets row 0's ratio to 0.
     */
    @Test
    public void guaranteedRatiosAndAmountsStayWithinTheContract() {
        bill.type("amount", "1000");
        bill.addRow("entry_guaranteedorg");
        bill.addRow("entry_guaranteedorg");
        bill.type("b_gratio", "70", 0);
        amt("700", "b_gamount", 0);
        amt("30", "b_gratio", 1);
        amt("300", "b_gamount", 1);
        bill.type("b_gratio", "120", 0);
        assertEquals("被担保比例之和不允许大于100%。", bill.lastMessage());
        amt("70", "b_gratio", 0);
        amt("700", "b_gamount", 0);
        bill.type("b_gamount", "1100", 0);
        assertEquals("被担保金额不允许大于担保合约金额。", bill.lastMessage());
        bill.type("b_gamount", "400", 0);
        amt("40", "b_gratio", 0);
        amt("600", "b_gamount", 1);
        bill.type("guarantee", TestData.save("gm_guaranteevarieties"));
        amt("0", "b_gratio", 0);
    }

    /**
     * Changing the currency empties the chosen pledge bill and zeroes its value.
     */
    @Test
    public void currencyChangeClearsThePledges() {
        openWithMortgage();
        bill.type("currency", TestData.currency("USD"));
        assertNull(v("m_pleg", 0));
        amt("0", "m_pledgevalue", 0);
    }

    /**
     * Listed are the mortgage bill of guarantor 分公司B and the shared one with no real-right person.
     * Not listed: the pledge-type bill, the cancelled one, the one owned by 5, and DY-6, already
     * in cmorentity. The counter-mortgage picker is refused, and so is the mortgage picker without
     * a currency.
     */
    @Test
    public void pledgePickersOfferUsableBillsOfTheParties() {
        Object own = pledgeBill("mortgage").getPkValue();
        Object shared = pledgeBill("mortgage", "usablerange", "share", "realrightpersonid", 0L).getPkValue();
        pledgeBill("pledge");
        pledgeBill("mortgage", "pledgestatus", "cancelpledge");
        pledgeBill("mortgage", "realrightpersonid", 5L);
        DynamicObject c = contract();
        TestData.row(c, "cmorentity", "cm_pleg", pledgeBill("mortgage", "billno", "DY-6"));
        TestData.row(c, "entry_guaranteeorg", "a_guaranteeorg", orgBId);
        open(c).addRow("morentity");
        bill.f7("m_pleg", 0);
        assertEquals(Arrays.asList(own, shared),
                bill.lastChild().listData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        refusal("cm_pleg");
        bill.getModel().setValue("currency", null);
        refusal("m_pleg");
    }

    /**
     * Picking two bills from row 0 fills row 0 with the first and adds row 1 for the second, each
     * carrying its own pledge value.
     */
    @Test
    public void pickedPledgesFillRowsFromTheCurrentOne() {
        Object p1 = pledgeBill("pledge").getPkValue();
        Object p2 = pledgeBill("pledge", "pledgevalue", 300).getPkValue();
        DynamicObject c = contract();
        TestData.row(c, "entry_guaranteeorg", "a_guaranteeorg", orgBId);
        TestData.row(c, "pletgageentity");
        open(c).f7("p_pleg", 0);
        bill.pick("p_pleg", p1, p2);
        amt("500", "p_amount", 0);
        amt("300", "p_pledgevalue", 1);
    }

    /**
     * Each precondition is checked in turn, and the message names the first missing one. Once all
     * are set, the list filter equals GuaranteeQuotaHelper's for the guarantor and begin date; the
     * guaranteed picker with type other passes party 0.
     */
    @Test
    public void quotaPickersNeedTheirPartyAndFilterByIt() {
        assertEquals("担保人分录信息不能为空。", refusal("a_guaranteequota"));
        bill.addRow("entry_guaranteeorg");
        assertEquals("担保人类型不能为空。", refusal("a_guaranteequota"));
        bill.type("a_guaranteetype", "tmcorg", 0);
        assertEquals("担保人不能为空。", refusal("a_guaranteequota"));
        bill.getModel().setValue("a_guaranteeorg", orgBId, 0);
        assertEquals("预计担保开始日期不能为空。", refusal("a_guaranteequota"));
        Date begin = TestData.date("2026-03-01");
        bill.type("begindate", begin);
        assertEquals(GuaranteeQuotaHelper.getGuaranteeQuotaFilter(orgBId, begin).toString(),
                bill.f7("a_guaranteequota", 0).getListFilterParameter().getQFilters().get(0).toString());
        assertEquals("被担保人分录信息不能为空。", refusal("b_guaranteequota"));
        bill.addRow("entry_guaranteedorg");
        bill.type("b_reguaranteetype", "other", 0);
        assertEquals(GuaranteeQuotaHelper.getGuaranteedQuotaFilter("other", 0L, begin).toString(),
                bill.f7("b_guaranteequota", 0).getListFilterParameter().getQFilters().get(0).toString());
    }

    /**
     * Available quota of 500 against a guarantor amount of 1000 is refused and the field cleared.
     * At an amount of 500 the same quota is accepted, so an equal amount suffices.
     */
    @Test
    public void pickedQuotaMustCoverTheAmount() {
        Object quota = TestData.save("gm_guaranteequota", "availablequota", 500).getPkValue();
        DynamicObject c = contract("begindate", TestData.date("2026-03-01"));
        TestData.row(c, "entry_guaranteeorg", "a_guaranteetype", "tmcorg", "a_guaranteeorg", orgBId, "a_gamount", 1000);
        open(c).f7("a_guaranteequota", 0);
        bill.pick("a_guaranteequota", quota);
        assertEquals("担保额度金额不足，请重新选择。", bill.lastMessage());
        assertNull(v("a_guaranteequota", 0));
        bill.type("a_gamount", "500", 0);
        bill.f7("a_guaranteequota", 0);
        bill.pick("a_guaranteequota", quota);
        assertEquals(quota, ((DynamicObject) v("a_guaranteequota", 0)).getPkValue());
    }

    /**
     * A second own-org row fails in either entry, whichever row was set first.
     */
    @Test
    public void onlyOneOwnOrgRowPerPartyEntry() {
        bill.addRow("entry_guaranteeorg");
        bill.addRow("entry_guaranteeorg");
        bill.type("a_guaranteetype", "org", 0);
        assertFalse(bill.type("a_guaranteetype", "org", 1));
        assertEquals("担保人分录信息只能选择一个本组织。", bill.lastMessage());
        bill.addRow("entry_guaranteedorg");
        bill.addRow("entry_guaranteedorg");
        bill.type("b_reguaranteetype", "org", 1);
        assertFalse(bill.type("b_reguaranteetype", "org", 0));
        assertEquals("被担保人分录信息只能选择一个本组织。", bill.lastMessage());
    }

    /**
     * The link opens gm_pledgebill in view mode with the custom parameter fromchange set to
     * "true".
     */
    @Test
    public void pledgeLinkOpensThePledgeBillForViewing() {
        Object p = openWithMortgage();
        bill.hyperlink("m_pleg", 0);
        BillShowParameter shown = (BillShowParameter) bill.lastChild().getFormShowParameter();
        assertEquals(Arrays.asList("gm_pledgebill", p, BillOperationStatus.VIEW, "true"),
                Arrays.asList(shown.getFormId(), shown.getPkId(), shown.getBillStatus(), shown.getCustomParams().get("fromchange")));
    }
}
