/*
 * Checks the fee-detail rows of a letter of guarantee. It covers which fee orgs and fee bills can
 * be picked, what a picked fee bill copies in, the guard on adding rows, and the rate-based fee.
 * setUp saves three orgs, types a new letter LG-001 of 365,000 whose applicant is 华南公司, and adds
 * one fee row. 西北公司 exists so the pickers can be shown to leave unrelated orgs out.
 */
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
        letter.type("applyorg", applicant.getPkValue());
        letter.operate("newentryfee");
    }

    /**
     * A fee bill of the given org and status whose enpayamt is the amount still to pay.
     */
    private DynamicObject feeBill(DynamicObject feeOrg, String status, int toPay) {
        return TestData.save("gm_feebill", "org", feeOrg, "billstatus", status, "currency", cny, "enpayamt", new BigDecimal(toPay));
    }

    private Object pk(String key, int row) {
        DynamicObject o = (DynamicObject) letter.getModel().getValue(key, row);
        // Returns the primary key of a row's base-data value, or null when the field is empty.
        return o == null ? null : o.getPkValue();
    }

    private List<Object> pickerRows(String key) {
        // Opens the F7 picker of the field on fee row 0 and returns the primary keys the picker
        // lists.
        letter.f7(key, 0);
        return letter.lastChild().listData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void feeOrgPickerOffersTheOrgAndTheApplicant() {
        // The fee-org picker offers only the applicant and the org, leaving 西北公司 out.
        assertEquals(Arrays.asList(applicant.getPkValue(), org.getPkValue()), pickerRows("feeorg"));
    }

    @Test
    public void pickedFeeBillsBringTheirOrg() {
        Object one = feeBill(applicant, "C", 100).getPkValue();
        letter.f7("feenumber", 0);
        letter.pick("feenumber", one);
        letter.f7("feenumber", 0);
        // The second pick carries two bills, one of them already used in row 0, so three rows
        // result, each taking the org of its own fee bill.
        letter.pick("feenumber", one, feeBill(org, "C", 200).getPkValue());
        assertEquals(Arrays.asList(applicant.getPkValue(), applicant.getPkValue(), org.getPkValue()),
                Arrays.asList(pk("feeorg", 0), pk("feeorg", 1), pk("feeorg", 2)));
    }

    @Test
    public void changingTheFeeNumberClearsTheFeeOrg() {
        letter.type("feeorg", org.getPkValue(), 0);
        // Typing a fee number, unlike picking one, clears the fee org typed just before.
        letter.type("feenumber", feeBill(org, "C", 100).getPkValue(), 0);
        assertNull(pk("feeorg", 0));
    }

    @Test
    public void feeRowNeedsTheOrgAndTheApplicant() {
        // With the applicant cleared, adding a fee row is refused and the row count stays at the
        // single row from setUp.
        letter.type("applyorg", null);
        letter.operate("newentryfee");
        assertEquals("基本信息中的资金组织和保函申请人不能为空。", letter.lastMessage());
        assertEquals(1, letter.getModel().getEntryRowCount("entryfee"));
    }

    @Test
    public void feeBillPickerOffersAuditedUnpaidBillsOfBothOrgsNotYetUsedByThisLetter() {
        DynamicObject fresh = feeBill(applicant, "C", 100);
        DynamicObject usedElsewhere = feeBill(org, "C", 200);
        // A bill used by another letter number is still offered; only bills already tied to LG-001
        // are excluded.
        TestData.row(usedElsewhere, "entry", "srcbillno", "LG-002");
        TestData.row(feeBill(org, "C", 300), "entry", "srcbillno", "LG-001");
        // The status-A bill, the bill with nothing left to pay and the bill of an outside org must
        // all be left out as well.
        feeBill(org, "A", 400);
        feeBill(org, "C", 0);
        feeBill(TestData.save("bos_org", "name", "外部公司"), "C", 500);
        assertEquals(Arrays.asList(fresh.getPkValue(), usedElsewhere.getPkValue()), pickerRows("feenumber"));
    }

    @Test
    public void rateFeeRunsOverTheLettersDays() {
        // Without start and expiry dates no fee can be computed from a rate, so a prompt is
        // raised.
        letter.type("feerate", 1, 0);
        assertEquals("期限不能为空。", letter.lastMessage());
        letter.type("startdate", "2026-01-01");
        letter.type("expiredate", "2026-01-11");
        letter.type("feerate", 2, 0);
        // With both dates set, the rate gives a two-decimal fee amount, and the fee currency is
        // filled with CNY.
        assertEquals(new BigDecimal("180.00"), letter.getModel().getValue("feeamount", 0));
        assertEquals(cny.getPkValue(), pk("feecurrency", 0));
    }
}
