/*
 * Checks how the receive-letter bill's beneficiary follows its beneficiary type, and how the
 * guarantee-way multi-select treats "none". setUp stores an enabled supplier and sets the type to
 * bd_supplier, so each test starts with a type whose beneficiary must be picked from a list.
 * Multi-select values are comma-separated and wrapped in a leading and a trailing comma.
 */
package kd.tmc.gm.formplugin.receiveletter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class ReceiveLetterTypeF7EditTest {
    private StubView bill;
    private DynamicObject supplier;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        TestData.org("华东公司", TestData.currency("CNY"));
        supplier = TestData.save("bd_supplier", "name", "甲供应商", "enable", "1");
        bill = Host.newBill("gm_receiveletter");
        bill.type("beneficiarytype", "bd_supplier");
    }

    @Test
    public void beneficiaryIsPickedFromTheListOfItsType() {
        assertEquals(Arrays.asList("bd_customer", "bd_supplier", "other"), bill.comboItems("beneficiarytype"));
        // Free text is refused for any type other than other, with the message shown.
        assertFalse(bill.type("textbeneficiary", "乙公司"));
        assertEquals("beneficiarytype非其他类型，不能直接输入，请通过点击选择。", bill.lastMessage());
        bill.click("textbeneficiary");
        StubView picker = bill.lastChild();
        assertEquals("bd_supplier", ((ListShowParameter) picker.getFormShowParameter()).getBillFormId());
        // Closing the picker with the supplier's row fills both the id field and the display text
        // with that supplier.
        picker.close(Host.rows("bd_supplier", supplier.getPkValue()));
        assertEquals(supplier.getPkValue(), bill.getModel().getValue("beneficiary"));
        assertEquals("甲供应商", bill.getModel().getValue("textbeneficiary"));
    }

    @Test
    public void changingTheTypeClearsTheBeneficiary() {
        bill.click("textbeneficiary");
        bill.lastChild().close(Host.rows("bd_supplier", supplier.getPkValue()));
        bill.type("beneficiarytype", "other");
        assertEquals("", bill.getModel().getValue("textbeneficiary"));
        // An emptied beneficiary reads as 0L, not null.
        assertEquals(0L, bill.getModel().getValue("beneficiary"));
    }

    @Test
    public void noneExcludesTheOtherGuaranteeWays() {
        // Starting from an empty value, choosing none together with ensure keeps only none, and
        // none then becomes the only item offered.
        bill.type("guaranteeway", ",ensure,none,");
        assertEquals("none", bill.getModel().getValue("guaranteeway"));
        assertEquals(Collections.singletonList("none"), bill.comboItems("guaranteeway"));
        bill.type("guaranteeway", ",ensure,pledge,");
        // Once other ways are chosen instead, all six items are offered again.
        assertEquals(Arrays.asList("ensure", "ensuamt", "mortgage", "pledge", "other", "none"), bill.comboItems("guaranteeway"));
        bill.type("guaranteeway", ",ensure,ensuamt,mortgage,pledge,other,none,");
        // With ways already chosen, selecting every item including none drops none and keeps the
        // other five.
        assertEquals(",ensure,ensuamt,mortgage,pledge,other,", bill.getModel().getValue("guaranteeway"));
    }
}
