package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeContractFeeDetailEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private DynamicObject other;
    private DynamicObject contract;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        other = TestData.org("华南公司", cny);
        org = TestData.org("华东公司", cny);
        contract = GuaranteeContractListTest.contract("C1", org, cny, "tmcorg", org.getPkValue(), "tmcorg", org.getPkValue());
        contract.set("begindate", TestData.date("2026-01-01"));
        contract.set("enddate", TestData.date("2026-12-31"));
        Store.save("gm_guaranteecontract", contract);
        bill = Host.openBill("gm_guaranteecontract", contract.getPkValue());
    }

    private DynamicObject feeBill(String billNo, DynamicObject feeOrg, String status, String amount, String srcBillNo) {
        DynamicObject fee = TestData.save("gm_feebill", "billno", billNo, "org", feeOrg, "currency", cny, "billstatus", status,
                "enpayamt", new BigDecimal(amount));
        if (srcBillNo != null) {
            TestData.row(fee, "entry", "srcbillno", srcBillNo);
        }
        return fee;
    }

    private Object value(String key, int row) {
        Object v = bill.getModel().getValue(key, row);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Test
    public void newFeeRowNeedsTheContractAmountAndCurrency() {
        bill.getModel().setValue("amount", null);
        bill.operate("newentryfee");
        assertEquals("请先填写担保合约金额。", bill.lastMessage());
        bill.getModel().setValue("amount", new BigDecimal("1000"));
        bill.getModel().setValue("currency", null);
        bill.operate("newentryfee");
        assertEquals("请先填写币种。", bill.lastMessage());
        assertEquals(0, bill.getModel().getEntryRowCount("entryfee"));
    }

    @Test
    public void severalPickedFeeBillsAddRowsWithTheirOrgs() {
        DynamicObject f1 = feeBill("F1", org, "C", "30", null);
        DynamicObject f2 = feeBill("F2", other, "C", "40", null);
        bill.f7("feenumber", 0);
        bill.pick("feenumber", f1.getPkValue(), f2.getPkValue());
        assertEquals(2, bill.getModel().getEntryRowCount("entryfee"));
        assertEquals(Arrays.asList(f2.getPkValue(), other.getPkValue()), Arrays.asList(value("feenumber", 1), value("feeorg", 1)));
        assertEquals(org.getPkValue(), value("feeorg", 0));
    }

    @Test
    public void onePickedFeeBillBringsItsOrg() {
        DynamicObject f2 = feeBill("F2", other, "C", "40", null);
        bill.operate("newentryfee");
        bill.f7("feenumber", 0);
        bill.pick("feenumber", f2.getPkValue());
        assertEquals(Arrays.asList(f2.getPkValue(), other.getPkValue()), Arrays.asList(value("feenumber", 0), value("feeorg", 0)));
        assertEquals("40", TestData.plain(value("feeamount", 0)));
    }

    @Test
    public void feeBillPickerOffersAuditedUnpaidBillsOfTheOrgNotYetUsedHere() {
        feeBill("F1", org, "C", "30", null);
        feeBill("F2", org, "C", "30", "OTHER");
        feeBill("F3", org, "C", "30", "C1");
        feeBill("F4", other, "C", "30", null);
        feeBill("F5", org, "B", "30", null);
        feeBill("F6", org, "C", "0", null);
        bill.f7("feenumber", 0);
        List<String> offered = new ArrayList<>();
        for (DynamicObject row : bill.lastChild().listData()) {
            offered.add(row.getString("billno"));
        }
        assertEquals(Arrays.asList("F1", "F2"), offered);
    }

    @Test
    public void feeOrgPickerOffersTheContractOrgOnly() {
        bill.operate("newentryfee");
        ListShowParameter picker = bill.f7("feeorg", 0);
        QFilter filter = picker.getListFilterParameter().getFilter();
        assertEquals("id", filter.getProperty());
        assertEquals(org.getPkValue(), filter.getValue());
    }

    @Test
    public void typingAFeeNumberClearsTheFeeOrg() {
        DynamicObject f1 = feeBill("F1", org, "C", "30", null);
        bill.operate("newentryfee");
        bill.type("feeorg", other.getPkValue(), 0);
        bill.type("feenumber", f1.getPkValue(), 0);
        assertNull(value("feeorg", 0));
    }

    @Test
    public void newFeeRowNeedsAnOrg() {
        bill.getModel().setValue("org", null);
        bill.operate("newentryfee");
        assertEquals("基本信息中的资金组织不能为空。", bill.lastMessage());
        assertEquals(0, bill.getModel().getEntryRowCount("entryfee"));
    }

    @Test
    public void rateFeeRunsOverTheTermOnA365DayYear() {
        bill.operate("newentryfee");
        bill.type("feerate", "6", 0);
        // 1000 x 6% x (364 - 1) / 365
        assertEquals(new BigDecimal("59.67"), value("feeamount", 0));
        assertEquals(cny.getPkValue(), value("feecurrency", 0));
    }
}
