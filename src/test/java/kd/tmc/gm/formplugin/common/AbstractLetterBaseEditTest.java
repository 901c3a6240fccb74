package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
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

    private static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    private static List<Object> rows(StubView picker) {
        return picker.listData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void guaranteeVarietyPickerTakesTheFieldCaption() {
        ListShowParameter picker = letter.f7("guaranteevariety");
        assertEquals(letter.fieldProp("guaranteevariety").getDisplayName().toString(), picker.getCaption());
        assertEquals(2, picker.getF7Style());
    }

    @Test
    public void applicantPickerOffersAuthorisedOrgsUnlessReissued() {
        DynamicObject south = TestData.org("华南公司", cny);
        QFilter filter = letter.f7("applyorg").getListFilterParameter().getQFilters().get(0);
        assertEquals("id", filter.getProperty());
        assertEquals(Arrays.asList(org.getPkValue(), south.getPkValue()), filter.getValue());
        letter.type("isreissue", true);
        assertEquals(Collections.emptyList(), letter.f7("applyorg").getListFilterParameter().getQFilters());
    }

    @Test
    public void localReissueBankPickerLeavesOutTheIssuingBankOfAReissue() {
        DynamicObject boc = TestData.save("bd_finorginfo", "name", "中国银行");
        DynamicObject icbc = TestData.save("bd_finorginfo", "name", "工商银行");
        letter.type("finorginfo", boc.getPkValue());
        letter.f7("localreissuebank");
        assertEquals(Arrays.asList(boc.getPkValue(), icbc.getPkValue()), rows(letter.lastChild()));
        letter.type("isreissue", true);
        letter.f7("localreissuebank");
        assertEquals(Collections.singletonList(icbc.getPkValue()), rows(letter.lastChild()));
    }

    @Test
    public void pickingTheOrgOfAReissueClearsTheApplicant() {
        StubView apply = Host.newBill("gm_letterofguaapply");
        apply.type("applyorg", org.getPkValue());
        apply.f7("org");
        assertEquals(org.getPkValue(), pk(apply.getModel().getValue("applyorg")));
        apply.type("isreissue", true);
        apply.f7("org");
        assertNull(apply.getModel().getValue("applyorg"));
    }

    @Test
    public void currencyDefaultsToTheOrgsBaseCurrency() {
        assertEquals(cny.getPkValue(), pk(letter.getModel().getValue("currency")));
        DynamicObject usd = TestData.currency("USD");
        letter.type("org", TestData.org("香港公司", usd).getPkValue());
        assertEquals(usd.getPkValue(), pk(letter.getModel().getValue("currency")));
    }

    @Test
    public void startDateTermAndExpireDateFollowEachOther() {
        letter.type("startdate", "2026-01-10");
        letter.type("guaranteeterm", "6m");
        assertEquals(TestData.date("2026-07-10"), letter.getModel().getValue("expiredate"));
        letter.type("expiredate", "2027-02-15");
        assertEquals("1y1m5d", letter.getModel().getValue("guaranteeterm"));
        letter.type("startdate", "2026-02-10");
        assertEquals(TestData.date("2027-03-15"), letter.getModel().getValue("expiredate"));
        letter.type("startdate", null);
        assertEquals("", letter.getModel().getValue("guaranteeterm"));
        assertNull(letter.getModel().getValue("expiredate"));
    }

    @Test
    public void datesOutOfOrderAreRefused() {
        letter.type("startdate", "2026-05-01");
        assertFalse(letter.type("expiredate", "2026-04-30"));
        assertEquals("开函到期日不能早于开函起始日。", letter.lastMessage());
        assertTrue(letter.type("expiredate", "2026-06-30"));
        assertFalse(letter.type("startdate", "2026-07-01"));
        assertEquals("开函起始日不能晚于开函到期日。", letter.lastMessage());
        assertEquals(TestData.date("2026-05-01"), letter.getModel().getValue("startdate"));
    }

    @Test
    public void reissueMakesTheFeeRatesMustInput() {
        letter.type("isreissue", true);
        assertTrue(letter.isMustInput("issuebankfeerate") && letter.isMustInput("reissuebankfeerate"));
        letter.type("isreissue", false);
        assertFalse(letter.isMustInput("issuebankfeerate") || letter.isMustInput("reissuebankfeerate"));
    }

    @Test
    public void aNewIssuingBankClearsTheReissueBank() {
        DynamicObject boc = TestData.save("bd_finorginfo", "name", "中国银行");
        letter.type("localreissuebank", boc.getPkValue());
        letter.type("finorginfo", TestData.save("bd_finorginfo", "name", "工商银行").getPkValue());
        assertNull(letter.getModel().getValue("localreissuebank"));
    }
}
