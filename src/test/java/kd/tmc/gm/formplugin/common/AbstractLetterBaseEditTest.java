/*
 * Exercises the shared letter-of-guarantee form behaviour on gm_letterofguarantee, and on
 * gm_letterofguaapply for its org picker. Each test starts from a new bill whose current org 华东公司
 * uses CNY. The tests cover picker captions and filters, currency defaults, and how start date,
 * term and expiry date derive from each other.
 */
package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class AbstractLetterBaseEditTest {
    private DynamicObject cny;
    private DynamicObject org;
    private StubView letter;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        letter = Host.newBill("gm_letterofguarantee");
    }

    /**
     * Reference fields come back as their primary key so they compare with stored ids.
     */
    private static Object value(StubView view, String key) {
        Object v = view.getModel().getValue(key);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static Object bank(String name) {
        return TestData.save("bd_finorginfo", "name", name).getPkValue();
    }

    @Test
    public void guaranteeVarietyPickerTakesTheFieldCaption() {
        assertEquals(letter.fieldProp("guaranteevariety").getDisplayName().toString(), letter.f7("guaranteevariety").getCaption());
        assertEquals(2, letter.f7("guaranteevariety").getF7Style());
    }

    @Test
    public void applicantPickerOffersAuthorisedOrgsUnlessReissued() {
        // TestData.org makes 华南公司 current, yet the applicant filter still lists both orgs.
        Object south = TestData.org("华南公司", cny).getPkValue();
        assertEquals("[id in " + Arrays.asList(org.getPkValue(), south) + "]",
                letter.f7("applyorg").getListFilterParameter().getQFilters().toString());
        letter.type("isreissue", true);
        assertTrue(letter.f7("applyorg").getListFilterParameter().getQFilters().isEmpty());
    }

    @Test
    public void localReissueBankPickerLeavesOutTheIssuingBankOfAReissue() {
        Object boc = bank("中国银行");
        letter.type("finorginfo", boc);
        assertTrue(letter.f7("localreissuebank").getListFilterParameter().getQFilters().isEmpty());
        letter.type("isreissue", true);
        assertEquals("[id != " + boc + "]", letter.f7("localreissuebank").getListFilterParameter().getQFilters().toString());
    }

    @Test
    public void pickingTheOrgOfAReissueClearsTheApplicant() {
        StubView apply = Host.newBill("gm_letterofguaapply");
        apply.type("applyorg", org.getPkValue());
        // Opening the org picker keeps the applicant of a normal apply bill but clears it on a
        // reissue.
        apply.f7("org");
        assertEquals(org.getPkValue(), value(apply, "applyorg"));
        apply.type("isreissue", true);
        apply.f7("org");
        assertNull(value(apply, "applyorg"));
    }

    @Test
    public void currencyDefaultsToTheOrgsBaseCurrency() {
        assertEquals(cny.getPkValue(), value(letter, "currency"));
        DynamicObject usd = TestData.currency("USD");
        letter.type("org", TestData.org("香港公司", usd).getPkValue());
        assertEquals(usd.getPkValue(), value(letter, "currency"));
    }

    /**
     * Term and expiry follow whichever was typed last. 2026-01-10 plus 6m is 2026-07-10. Expiry
     * 2027-02-15 gives 1y1m5d (to 2027-01-10, then 02-10, then 5 days). Moving the start to
     * 2026-02-10 keeps that term and gives 2027-03-15. Clearing the start clears both.
     */
    @Test
    public void startDateTermAndExpireDateFollowEachOther() {
        letter.type("expiredate", "2026-12-31");
        letter.type("startdate", "2026-01-01");
        assertEquals(TestData.date("2026-12-31"), value(letter, "expiredate"));
        letter.type("startdate", "2026-01-10");
        letter.type("guaranteeterm", "6m");
        assertEquals(TestData.date("2026-07-10"), value(letter, "expiredate"));
        letter.type("expiredate", "2027-02-15");
        assertEquals("1y1m5d", value(letter, "guaranteeterm"));
        letter.type("startdate", "2026-02-10");
        assertEquals(TestData.date("2027-03-15"), value(letter, "expiredate"));
        letter.type("startdate", null);
        assertNull(value(letter, "guaranteeterm"));
        assertNull(value(letter, "expiredate"));
    }

    @Test
    public void datesOutOfOrderAreRefused() {
        letter.type("startdate", "2026-05-01");
        // A refused value makes type return false and leaves the message.
        assertFalse(letter.type("expiredate", "2026-04-30"));
        assertEquals("开函到期日不能早于开函起始日。", letter.lastMessage());
        letter.type("expiredate", "2026-06-30");
        assertFalse(letter.type("startdate", "2026-07-01"));
        assertEquals("开函起始日不能晚于开函到期日。", letter.lastMessage());
    }

    @Test
    public void reissueNeedsFeeRatesAndANewIssuingBankClearsTheReissueBank() {
        letter.type("isreissue", true);
        assertTrue(letter.isMustInput("issuebankfeerate") && letter.isMustInput("reissuebankfeerate"));
        letter.type("isreissue", false);
        assertFalse(letter.isMustInput("issuebankfeerate") || letter.isMustInput("reissuebankfeerate"));
        // Choosing a different issuing bank clears a reissue bank already chosen.
        letter.type("localreissuebank", bank("中国银行"));
        letter.type("finorginfo", bank("工商银行"));
        assertNull(value(letter, "localreissuebank"));
    }
}
