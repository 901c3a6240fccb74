/*
 * Checks the fee entry of a guarantee contract opened with amount 1000, its org and CNY over a
 * one-year term. A new fee row needs the contract's amount, currency and org. The fee number
 * picker lists fee bills of that org, and picking several bills adds one row per bill, each with
 * its bill's org. A rate typed on a row gives the fee amount on a 365-day basis and copies the
 * contract currency.
 */
package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeContractFeeDetailEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private DynamicObject other;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        other = TestData.org("华南公司", cny);
        org = TestData.org("华东公司", cny);
        bill = Host.openBill("gm_guaranteecontract", TestData.save("gm_guaranteecontract", "billno", "C1", "org", org, "currency", cny,
                "amount", new BigDecimal("1000"), "begindate", TestData.date("2026-01-01"), "enddate", TestData.date("2026-12-31")).getPkValue());
    }

    /**
     * Saves a fee bill with the given org, status and enpayamt, plus one entry row per source bill
     * number, and returns its id.
     */
    private Object feeBill(String billNo, DynamicObject feeOrg, String status, String amount, String... srcBillNos) {
        DynamicObject fee = TestData.save("gm_feebill", "billno", billNo, "org", feeOrg, "billstatus", status, "enpayamt", new BigDecimal(amount));
        for (String srcBillNo : srcBillNos) {
            TestData.row(fee, "entry", "srcbillno", srcBillNo);
        }
        return fee.getPkValue();
    }

    private Object value(String key, int row) {
        Object v = bill.getModel().getValue(key, row);
        // Reference fields come back as objects, so they are reduced to ids for comparison with
        // the saved keys.
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Test
    public void newFeeRowNeedsTheContractAmountAndCurrency() {
        bill.getModel().setValue("amount", null);
        bill.operate("newentryfee");
        assertEquals("请先填写担保合约金额。", bill.lastMessage());
        bill.getModel().setValue("amount", BigDecimal.ONE);
        bill.getModel().setValue("currency", null);
        bill.operate("newentryfee");
        assertEquals("请先填写币种。", bill.lastMessage());
        // Neither refusal adds a row.
        assertEquals(0, bill.getModel().getEntryRowCount("entryfee"));
    }

    @Test
    public void severalPickedFeeBillsAddRowsWithTheirOrgs() {
        Object f1 = feeBill("F1", org, "C", "30");
        Object f2 = feeBill("F2", other, "C", "40");
        bill.f7("feenumber", 0);
        bill.pick("feenumber", f1, f2);
        // F1 lands on row 0 with org and F2 on an added row 1 with the other org, so each row's
        // org comes from its own bill, not from the contract.
        assertEquals(asList(org.getPkValue(), f2, other.getPkValue()), asList(value("feeorg", 0), value("feenumber", 1), value("feeorg", 1)));
    }

    @Test
    public void onePickedFeeBillBringsItsOrg() {
        Object f2 = feeBill("F2", other, "C", "40");
        bill.operate("newentryfee");
        bill.f7("feenumber", 0);
        bill.pick("feenumber", f2);
        assertEquals(asList(f2, other.getPkValue()), asList(value("feenumber", 0), value("feeorg", 0)));
    }

    @Test
    public void feeBillPickerOffersAuditedUnpaidBillsOfTheOrgNotYetUsedHere() {
        feeBill("F1", org, "C", "30");
        feeBill("F2", org, "C", "30", "OTHER");
        feeBill("F3", org, "C", "30", "C1");
        feeBill("F4", other, "C", "30");
        feeBill("F5", org, "B", "30");
        feeBill("F6", org, "C", "0");
        bill.f7("feenumber", 0);
        // F3 drops out because it already lists this contract C1 as a source; F4 has another org,
        // F5 status B and F6 a zero enpayamt. F2's source is another bill, so it stays.
        assertEquals(asList("F1", "F2"), bill.lastChild().listData().stream().map(r -> r.getString("billno")).collect(toList()));
    }

    @Test
    public void feeOrgPickerOffersTheContractOrgOnly() {
        QFilter filter = bill.f7("feeorg", 0).getListFilterParameter().getFilter();
        // The filter is a single id match on the contract's org.
        assertEquals(asList("id", org.getPkValue()), asList(filter.getProperty(), filter.getValue()));
    }

    @Test
    public void typingAFeeNumberClearsTheFeeOrg() {
        Object f1 = feeBill("F1", org, "C", "30");
        bill.operate("newentryfee");
        bill.type("feeorg", other.getPkValue(), 0);
        bill.type("feenumber", f1, 0);
        // Typing a number, unlike picking one, leaves feeorg null instead of filling the bill's
        // org.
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
