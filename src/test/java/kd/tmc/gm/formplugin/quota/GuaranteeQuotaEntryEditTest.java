/*
 * Checks what the guarantee quota bill shows when it is opened over stored quota-use records: the
 * use-detail grid "entry", the guaranteed-party rows, and the source-bill hyperlink. setUp builds
 * one quota and one contract. The contract gets a guarantee-use record carrying a 250 debt
 * balance. setUp then stores four quota-use records through use(), two of which belong to the same
 * contract bill. Each test opens the bill fresh through Host.openBill after TestData.reset, so it
 * sees only what setUp stored.
 */
package kd.tmc.gm.formplugin.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeQuotaEntryEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private DynamicObject quota;
    private DynamicObject contract;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        quota = GuaranteeQuotaEditTest.quota("C", org);
        contract = TestData.save("gm_guaranteecontract", "billno", "C-1", "billstatus", "C", "bizstatus", "doing", "org", org, "currency", cny);
        // The guarantee-use record ties the contract to a debt balance of 250, which the first
        // grid row is expected to show as gmdutyamount.
        TestData.save("gm_guaranteeuse", "gcontract", contract, "billstatus", "C", "gsrcbilltype", "cfm_loanbill",
                "gsrcbillid", 7L, "gdebtcurrency", cny.getPkValue(), "gdebtbalance", new BigDecimal("250"));
        // Two records for C-1 give 100 and 50 of actual quota for org 901 under different org
        // types, and they are expected to merge into one grid row totalling 150.
        use("C-1", "gm_guaranteecontract", contract.getPkValue(), "tmcorg", 901L, "100", "0");
        use("C-1", "gm_guaranteecontract", contract.getPkValue(), "org", 901L, "50", "0");
        // The two apply records hold only pre-occupied (advance) quota: 80 for org 901 and 30 for
        // org 902.
        use("GA-1", "gm_guaranteeapply", 66L, "tmcorg", 901L, "0", "80");
        use("GA-2", "gm_guaranteeapply", 67L, "tmcorg", 902L, "0", "30");
    }

    /**
     * Stores one quota-use record with billstatus C against the quota; gmamount is actual plus
     * advance, so "0" and "80" give 80, and every record spans 2026-01-01 to 2026-06-30.
     */
    private void use(String billNo, String billType, Object billId, String orgType, long orgId, String actual, String advance) {
        BigDecimal amount = new BigDecimal(actual).add(new BigDecimal(advance));
        TestData.save("gm_guaranteequotause", "billno", billNo, "billstatus", "C", "gmguaranteequota", quota.getPkValue(),
                "gmbilltype", billType, "gmbillid", billId, "gmcurrency", cny, "gmorgtype", orgType, "gmorgid", orgId,
                "gmamount", amount, "gmactualquota", new BigDecimal(actual), "gmadvancequota", new BigDecimal(advance),
                "gmbegindate", TestData.date("2026-01-01"), "gmenddate", TestData.date("2026-06-30"));
    }

    @Test
    public void useDetailSumsTheUseRecordsOfEachBill() {
        StubView bill = Host.openBill("gm_guaranteequota", quota.getPkValue());
        // The four records come back as one row per bill, ordered C-1, GA-1, GA-2.
        assertEquals(3, bill.getModel().getEntryRowCount("entry"));
        assertEquals(Arrays.asList("C-1", "GA-1", "GA-2"), Arrays.asList(bill.getModel().getValue("gmbillno", 0),
                bill.getModel().getValue("gmbillno", 1), bill.getModel().getValue("gmbillno", 2)));
        assertEquals("150", TestData.plain(bill.getModel().getValue("gmamount", 0)));
        assertEquals("150", TestData.plain(bill.getModel().getValue("gmactualquota", 0)));
        // Duty amount and contract status come from the contract side, so the apply row checked
        // next gets 0 and null.
        assertEquals("250", TestData.plain(bill.getModel().getValue("gmdutyamount", 0)));
        assertEquals("doing", bill.getModel().getValue("gmcontractstatus", 0));
        assertEquals("80", TestData.plain(bill.getModel().getValue("gmadvancequota", 1)));
        assertEquals("0", TestData.plain(bill.getModel().getValue("gmdutyamount", 1)));
        assertNull(bill.getModel().getValue("gmcontractstatus", 1));
    }

    @Test
    public void guaranteedPartyRowsShowTheirUse() {
        StubView bill = Host.openBill("gm_guaranteequota", quota.getPkValue());
        // 150 and 80 match org 901's records (100 + 50 actual, GA-1's 80 advance); GA-2's 30
        // belongs to org 902 and is not counted in this row.
        assertEquals("150", TestData.plain(bill.getModel().getValue("q_usedquota", 0)));
        assertEquals("80", TestData.plain(bill.getModel().getValue("q_advancequota", 0)));
        assertEquals("570", TestData.plain(bill.getModel().getValue("q_availablequota", 0)));
        // Filling these rows on open must not leave the model marked as changed.
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    public void sourceBillLinkOpensTheBillOnceForEachPlugin() {
        StubView bill = Host.openBill("gm_guaranteequota", quota.getPkValue());
        bill.hyperlink("gmbillno", 0);
        // The link is expected to open two child views, each showing the same contract in view
        // mode.
        assertEquals(2, bill.getChildren().size());
        for (StubView child : bill.getChildren()) {
            BillShowParameter p = (BillShowParameter) child.getFormShowParameter();
            assertEquals("gm_guaranteecontract", p.getFormId());
            assertEquals(contract.getPkValue(), p.getPkId());
            assertEquals(OperationStatus.VIEW, p.getStatus());
        }
    }
}
