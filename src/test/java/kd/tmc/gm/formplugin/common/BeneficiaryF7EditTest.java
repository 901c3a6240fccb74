/*
 * Checks the beneficiary column of gm_letterofguarantee, where e_beneficiarytype selects which
 * base data a row's beneficiary comes from. The beneficiary is held both as an id, e_beneficiary,
 * and as text, e_textbeneficiary. setUp adds one row and stores two customers, only one enabled;
 * each test works on row 0.
 */
package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class BeneficiaryF7EditTest {
    private StubView letter;
    private DynamicObject customer;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        TestData.org("华东公司", TestData.currency("CNY"));
        // Only this enabled customer should reach the picker; the one stored with enable 0 is the
        // control.
        customer = TestData.save("bd_customer", "name", "甲客户", "enable", "1");
        TestData.save("bd_customer", "name", "乙客户", "enable", "0");
        letter = Host.newBill("gm_letterofguarantee");
        letter.addRow("entryentity");
    }

    private Object value(String key) {
        return letter.getModel().getValue(key, 0);
    }

    @Test
    public void clickingTheBeneficiaryBeforeItsTypeAsksForTheType() {
        letter.click("e_textbeneficiary", 0);
        assertEquals("请先选择e_beneficiarytype。", letter.lastMessage());
        assertNull(letter.lastChild());
    }

    @Test
    public void typedBeneficiaryIsRefusedUnlessTheTypeIsOther() {
        letter.type("e_beneficiarytype", "bd_customer", 0);
        // For a base-data type the text may only come from the picker; with type other it is typed
        // freely, and clicking then opens nothing.
        assertFalse(letter.type("e_textbeneficiary", "丙公司", 0));
        assertEquals("e_beneficiarytype非其他类型，不能直接输入，请通过点击选择。", letter.lastMessage());
        letter.type("e_beneficiarytype", "other", 0);
        assertTrue(letter.type("e_textbeneficiary", "丙公司", 0));
        letter.click("e_textbeneficiary", 0);
        assertEquals("丙公司", value("e_textbeneficiary"));
        assertNull(letter.lastChild());
    }

    @Test
    public void pickerOfTheTypeListsEnabledRowsAndFillsTheBeneficiary() {
        letter.type("e_beneficiarytype", "bd_customer", 0);
        letter.click("e_textbeneficiary", 0);
        StubView picker = letter.lastChild();
        assertEquals("bd_customer", ((ListShowParameter) picker.getFormShowParameter()).getBillFormId());
        assertEquals(1, picker.listData().size());
        assertEquals(customer.getPkValue(), picker.listData().get(0).getPkValue());
        // Closing the picker with a customer writes its id and name into the row.
        picker.close(Host.rows("bd_customer", customer.getPkValue()));
        assertEquals(customer.getPkValue(), value("e_beneficiary"));
        assertEquals("甲客户", value("e_textbeneficiary"));
    }

    @Test
    public void clearingTheTextOrChangingTheTypeClearsTheBeneficiary() {
        letter.type("e_beneficiarytype", "bd_customer", 0);
        // Pass 0 clears the text and pass 1 changes the type; both must reset the id to 0 without
        // leaving a message.
        for (int i = 0; i < 2; i++) {
            letter.click("e_textbeneficiary", 0);
            letter.lastChild().close(Host.rows("bd_customer", customer.getPkValue()));
            assertEquals(customer.getPkValue(), value("e_beneficiary"));
            if (i == 0) {
                letter.type("e_textbeneficiary", "", 0);
            } else {
                letter.type("e_beneficiarytype", "bd_supplier", 0);
                assertEquals("", value("e_textbeneficiary"));
            }
            assertEquals(0L, value("e_beneficiary"));
        }
        assertEquals(Collections.emptyList(), letter.getMessages());
    }
}
