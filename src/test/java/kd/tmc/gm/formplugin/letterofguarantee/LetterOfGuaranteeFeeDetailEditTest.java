package kd.tmc.gm.formplugin.letterofguarantee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class LetterOfGuaranteeFeeDetailEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private DynamicObject applicant;
    private StubView letter;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        applicant = TestData.org("华南公司", cny);
        TestData.org("西北公司", cny);
        org = TestData.org("华东公司", cny);
        letter = Host.newBill("gm_letterofguarantee");
        letter.type("billno", "LG-001");
        letter.type("amount", 365000);
    }

    private DynamicObject feeBill(DynamicObject feeOrg, String status, int toPay, String srcBillNo) {
        DynamicObject bill = TestData.save("gm_feebill", "billno", "FEE-" + toPay, "org", feeOrg, "billstatus", status,
                "currency", cny, "enpayamt", new BigDecimal(toPay));
        if (srcBillNo != null) {
            bill.getDynamicObjectCollection("entry").addNew().set("srcbillno", srcBillNo);
            Store.save("gm_feebill", bill);
        }
        return bill;
    }

    private Object feeOrg(int row) {
        DynamicObject o = (DynamicObject) letter.getModel().getValue("feeorg", row);
        return o == null ? null : o.getPkValue();
    }

    private List<Object> pickerRows() {
        return letter.lastChild().listData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void feeOrgPickerOffersTheOrgAndTheApplicant() {
        letter.type("applyorg", applicant.getPkValue());
        letter.operate("newentryfee");
        letter.f7("feeorg", 0);
        assertEquals(Arrays.asList(applicant.getPkValue(), org.getPkValue()), pickerRows());
    }

    @Test
    public void pickedFeeBillsBringTheirOrg() {
        letter.type("applyorg", applicant.getPkValue());
        DynamicObject one = feeBill(applicant, "C", 100, null);
        DynamicObject two = feeBill(org, "C", 200, null);
        letter.operate("newentryfee");
        letter.f7("feenumber", 0);
        letter.pick("feenumber", one.getPkValue());
        assertEquals(applicant.getPkValue(), feeOrg(0));
        letter.operate("newentryfee");
        letter.f7("feenumber", 1);
        letter.pick("feenumber", one.getPkValue(), two.getPkValue());
        assertEquals(3, letter.getModel().getEntryRowCount("entryfee"));
        assertEquals(Arrays.asList(applicant.getPkValue(), applicant.getPkValue(), org.getPkValue()),
                Arrays.asList(feeOrg(0), feeOrg(1), feeOrg(2)));
    }

    @Test
    public void changingTheFeeNumberClearsTheFeeOrg() {
        letter.type("applyorg", applicant.getPkValue());
        letter.operate("newentryfee");
        letter.type("feeorg", org.getPkValue(), 0);
        letter.type("feenumber", feeBill(org, "C", 100, null).getPkValue(), 0);
        assertNull(feeOrg(0));
    }

    @Test
    public void feeRowNeedsTheOrgAndTheApplicant() {
        letter.operate("newentryfee");
        assertEquals("基本信息中的资金组织和保函申请人不能为空。", letter.lastMessage());
        assertEquals(0, letter.getModel().getEntryRowCount("entryfee"));
    }

    @Test
    public void feeBillPickerOffersAuditedUnpaidBillsOfBothOrgsNotYetUsedByThisLetter() {
        letter.type("applyorg", applicant.getPkValue());
        DynamicObject fresh = feeBill(applicant, "C", 100, null);
        DynamicObject usedElsewhere = feeBill(org, "C", 200, "LG-002");
        feeBill(org, "C", 300, "LG-001");
        feeBill(org, "A", 400, null);
        feeBill(org, "C", 0, null);
        feeBill(TestData.save("bos_org", "name", "外部公司"), "C", 500, null);
        letter.operate("newentryfee");
        letter.f7("feenumber", 0);
        assertEquals(Arrays.asList(fresh.getPkValue(), usedElsewhere.getPkValue()), pickerRows());
    }

    @Test
    public void rateFeeRunsOverTheLettersDays() {
        letter.type("applyorg", applicant.getPkValue());
        letter.operate("newentryfee");
        letter.type("feerate", 1, 0);
        assertEquals("期限不能为空。", letter.lastMessage());
        letter.type("startdate", "2026-01-01");
        letter.type("expiredate", "2026-01-11");
        letter.type("feerate", 2, 0);
        assertEquals(new BigDecimal("180.00"), letter.getModel().getValue("feeamount", 0));
        assertEquals(cny.getPkValue(), ((DynamicObject) letter.getModel().getValue("feecurrency", 0)).getPkValue());
    }
}
