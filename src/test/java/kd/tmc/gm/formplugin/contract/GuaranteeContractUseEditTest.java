package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeContractUseEditTest {
    private static final Date LATER = TestData.date("2099-12-31");
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject contract;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        usd = TestData.currency("USD");
        DynamicObject org = TestData.org("华东公司", cny);
        contract = GuaranteeContractListTest.contract("C1", org, cny, "tmcorg", org.getPkValue(), "tmcorg", org.getPkValue());
    }

    private void use(String type, long srcId, String no, String ratio, DynamicObject ccy, String balance, String rate, Date end, String status) {
        TestData.save("gm_guaranteeuse", "gcontract", contract, "billstatus", status, "gsrcbilltype", type, "gsrcbillid", srcId,
                "gsrcbillno", no, "gratio", new BigDecimal(ratio), "gdebtcurrency", ccy.getPkValue(), "gdebtbalance", new BigDecimal(balance),
                "gexchrate", new BigDecimal(rate), "gdebtenddate", end, "gsrcbillbizamount", new BigDecimal("5000"), "gcparty", "甲银行");
    }

    private StubView open() {
        return Host.openBill("gm_guaranteecontract", contract.getPkValue());
    }

    @Test
    public void debtListAndDutyAmountComeFromAuditedUses() {
        TestData.save("lc_lettercredit", "id", 11L, "balance", new BigDecimal("400"));
        TestData.save("cfm_loanbill", "id", 12L, "notrepayamount", new BigDecimal("1000"), "renewalexpiredate", LATER);
        TestData.save("cfm_loanbill", "id", 13L, "notrepayamount", new BigDecimal("800"), "drawtype", "closeout");
        TestData.save("cfm_creditlimit", "id", 14L, "currency", usd, "totalamt", new BigDecimal("9000"), "avaramt", new BigDecimal("6000"));
        use("lc_lettercredit", 11L, "LC1", "50", cny, "999", "1", LATER, "C");
        use("cfm_loanbill_b_l", 12L, "LB1", "100", usd, "999", "7", TestData.date("2098-01-01"), "C");
        use("cfm_loanbill", 13L, "LB2", "100", cny, "800", "1", LATER, "C");
        use("gm_letterofguarantee", 15L, "LG1", "0", cny, "0", "1", LATER, "C");
        use("gm_letterofguarantee", 16L, "LG2", "100", cny, "50", "1", TestData.date("2000-01-01"), "C");
        use("gm_letterofguarantee", 17L, "LG3", "100", cny, "70", "1", LATER, "A");
        use("cfm_creditlimit", 14L, "CL1", "100", usd, "100", "7", LATER, "C");
        StubView bill = open();
        assertEquals("7200", TestData.plain(bill.getModel().getValue("dutyamount")));
        assertEquals(4, bill.getModel().getEntryRowCount("guaranteedebt_entry"));
        String[] statuses = {"A", "A", "B", "C"};
        String[] balances = {"200", "7000", "0", "0"};
        for (int i = 0; i < 4; i++) {
            assertEquals(statuses[i], bill.getModel().getValue("gstatus", i));
            assertEquals(balances[i], TestData.plain(bill.getModel().getValue("gdebtbalance", i)));
        }
        assertEquals(LATER, bill.getModel().getValue("gdebtenddate", 1));
        assertEquals("甲银行", bill.getModel().getValue("gcparty", 0));
        assertEquals("5000", TestData.plain(bill.getModel().getValue("gdebtamount", 0)));
        assertEquals(usd.getPkValue(), ((DynamicObject) bill.getModel().getValue("creditlimitcurrency", 0)).getPkValue());
        assertEquals("6000", TestData.plain(bill.getModel().getValue("creditlimitavaamt", 0)));
        assertEquals(false, bill.getModel().getDataChanged());
    }

    @Test
    public void creditLimitLinkOpensTheLimitWhileItExists() {
        TestData.save("cfm_creditlimit", "id", 14L, "currency", cny, "totalamt", BigDecimal.TEN, "avaramt", BigDecimal.ONE);
        use("cfm_creditlimit", 14L, "CL1", "100", cny, "10", "1", LATER, "C");
        StubView bill = open();
        bill.hyperlink("creditlimitno", 0);
        FormShowParameter p = bill.lastChild().getFormShowParameter();
        assertEquals("cfm_creditlimit", p.getFormId());
        Store.delete("cfm_creditlimit", 14L);
        bill.hyperlink("creditlimitno", 0);
        assertEquals("数据已不存在，请检查！", bill.lastMessage());
        assertEquals(1, bill.getChildren().size());
    }

    @Test
    public void debtLinkOpensTheSourceBillByItsEntity() {
        TestData.save("cfm_loanbill", "id", 12L, "notrepayamount", new BigDecimal("100"));
        use("cfm_loanbill_e_l", 12L, "LB1", "100", cny, "100", "1", LATER, "C");
        use("cfm_loanbill_e_l", 19L, "LB9", "100", cny, "100", "1", LATER, "C");
        StubView bill = open();
        bill.hyperlink("gsrcbillno", 0);
        BillShowParameter p = (BillShowParameter) bill.lastChild().getFormShowParameter();
        assertEquals("cfm_loanbill", p.getFormId());
        assertEquals(12L, p.getPkId());
        bill.hyperlink("gsrcbillno", 1);
        assertEquals("数据已不存在，请检查！", bill.lastMessage());
        assertEquals(1, bill.getChildren().size());
    }
}
