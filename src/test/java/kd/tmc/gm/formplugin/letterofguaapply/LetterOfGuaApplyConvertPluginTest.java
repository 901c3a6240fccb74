/*
 * Checks the conversion from a letter-of-guarantee application to a letter of guarantee. convert
 * runs the conversion for one saved application and requires exactly one target letter. The tests
 * then inspect that letter and the gm_guaranteeuse records the conversion saves.
 */
package kd.tmc.gm.formplugin.letterofguaapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Convert;
import kd.bos.stub.Store;
import kd.tmc.gm.formplugin.TestData;

public class LetterOfGuaApplyConvertPluginTest {
    private DynamicObject cny;
    private DynamicObject org;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
    }

    private DynamicObject convert(DynamicObject apply) {
        List<DynamicObject> targets = Convert.run("gm_letterofguaapply", "gm_letterofguarantee", apply.getPkValue());
        // Each application converts into exactly one letter; more or fewer targets fail the test
        // before any field is checked.
        assertEquals(1, targets.size());
        return targets.get(0);
    }

    @Test
    public void eachLetterGetsANewIdAndTheApplicationsOrg() {
        DynamicObject apply = TestData.save("gm_letterofguaapply", "billno", "LGA-001", "org", org, "amount", 1000);
        DynamicObject letter = convert(apply);
        assertNotEquals(0L, letter.getLong("id"));
        assertNotEquals(apply.getLong("id"), letter.getLong("id"));
        assertEquals(org.getPkValue(), letter.getDynamicObject("org").getPkValue());
        // An application without a credit limit yields a letter with no guarantee-contract rows.
        assertEquals(0, letter.getDynamicObjectCollection("entry_gcontract").size());
    }

    @Test
    public void creditLimitsGuaranteeUseIsInheritedAndSaved() {
        DynamicObject usd = TestData.currency("USD");
        // The CNY to USD rate 0.14 is what the converted row must carry as its exchange rate from
        // the letter's currency to the contract's.
        TestData.save("bd_exrate", "currency", cny, "tocurrency", usd, "rate", new BigDecimal("0.14"));
        DynamicObject contract = TestData.save("gm_guaranteecontract", "billno", "GC-1", "amount", 5000, "currency", usd);
        DynamicObject limit = TestData.save("cfm_creditlimit", "number", "CL-1");
        // The credit limit's own guarantee use covers 50 percent of its debt through the USD
        // contract.
        TestData.save("gm_guaranteeuse", "gsrcbilltype", "cfm_creditlimit", "gsrcbillid", limit.getPkValue(),
                "gcontract", contract, "gratio", 50, "gcomment", "授信担保");
        DynamicObject apply = TestData.save("gm_letterofguaapply", "billno", "LGA-002", "org", org, "amount", 1000,
                "currency", cny, "creditlimit", limit);
        // The application draws on the credit limit at a ratio of 60, recorded as a credit use
        // whose source is the application.
        TestData.save("cfm_credituse", "srcbilltype", "gm_letterofguaapply", "srcbillid", apply.getPkValue(), "creditratio", 60);
        DynamicObject letter = convert(apply);
        DynamicObject row = letter.getDynamicObjectCollection("entry_gcontract").get(0);
        assertEquals(contract.getPkValue(), row.getDynamicObject("gcontract").getPkValue());
        // The inherited ratio is 50 × 60 / 100 = 30, and the amount is 30 percent of the 1000 CNY
        // letter, that is 300.
        assertEquals(0, new BigDecimal(30).compareTo(row.getBigDecimal("gratio")));
        assertEquals(0, new BigDecimal(300).compareTo(row.getBigDecimal("gamount")));
        assertEquals(0, new BigDecimal(5000).compareTo(row.getBigDecimal("gcontractamount")));
        assertEquals(usd.getPkValue(), row.getDynamicObject("gcontractcurrency").getPkValue());
        assertEquals(new BigDecimal("0.14"), row.getBigDecimal("gexchrate"));
        assertEquals("授信担保", row.getString("gcomment"));
        // Index 1 is expected to be the record the conversion saved, after the credit limit's own
        // record saved earlier in this test. It must point at the new letter with the 300 amount.
        DynamicObject saved = Store.all("gm_guaranteeuse").get(1);
        assertEquals(letter.getLong("id"), saved.getLong("gsrcbillid"));
        assertEquals("gm_letterofguarantee", saved.getString("gsrcbilltype"));
        assertEquals(0, new BigDecimal(300).compareTo(saved.getBigDecimal("gamount")));
    }
}
