/*
 * Checks how the debt register bill and its dynamic row form let a user pick the guaranteed party
 * of a chosen guarantee contract. Each test starts from a reset store with one currency, one org
 * and a contract whose party is that org. The party picker opens only once both the contract
 * number and the guaranteed type are set. Its list is limited to the contract's parties of that
 * type, and the picked row fills both the id and the name.
 */
package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;
import kd.tmc.gm.formplugin.debt.DebtRegisterDynamicPluginTest;

public class DebtRegisterF7EditTest {
    private DynamicObject org;
    private DynamicObject contract;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        DynamicObject cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        contract = DebtRegisterDynamicPluginTest.contract("C1", org, cny);
        bill = Host.newBill("gm_debt_register");
    }

    /** A dynamic-form row on the contract (its guaranteed type taken from the contract: tmcorg). */
    private StubView dynamicRow() {
        // Typing the contract into row 0 is what fills the row's guaranteed type, so callers get a
        // row ready for the picker.
        StubView form = DebtRegisterDynamicPluginTest.open("NEW", null);
        form.addRow("debtregisterdetails");
        form.type("gmbillno", contract.getPkValue(), 0);
        return form;
    }

    @Test
    public void partyPickerNeedsTheContractAndTheType() {
        bill.click("guaranteedorgtext");
        // The contract is checked first, so with neither field set only the missing contract
        // number is reported.
        assertEquals("请先选择“担保单据编号”", bill.lastMessage());
        bill.type("gmbillno", contract.getPkValue());
        bill.click("guaranteedorgtext");
        assertEquals("请先选择“被担保人类型”", bill.lastMessage());
        assertTrue(bill.getChildren().isEmpty());
    }

    @Test
    public void partyPickerOffersTheContractsPartiesOfTheType() {
        StubView form = dynamicRow();
        form.click("guaranteedorgtext", 0);
        ListShowParameter picker = (ListShowParameter) form.lastChild().getFormShowParameter();
        assertEquals("bos_org", picker.getBillFormId());
        assertEquals("08", picker.getCustomParam("orgFuncId"));
        QFilter filter = picker.getListFilterParameter().getQFilters().get(0);
        // The filter value is the set of party ids of that type on the contract, here just the
        // org's id.
        assertEquals(Collections.singleton(org.getLong("id")), filter.getValue());
        form.type("reguaranteetype", "tmcbank", 0);
        form.click("guaranteedorgtext", 0);
        picker = (ListShowParameter) form.lastChild().getFormShowParameter();
        assertEquals("bd_finorginfo", picker.getBillFormId());
        // Changing the type to tmcbank switches both the list form and its filter, so the picker
        // is built again on each click.
        assertEquals(Collections.singleton(700L), picker.getListFilterParameter().getQFilters().get(0).getValue());
    }

    @Test
    public void pickedPartyFillsIdAndName() {
        bill.type("gmbillno", contract.getPkValue());
        bill.type("reguaranteetype", "tmcorg");
        bill.click("guaranteedorgtext");
        bill.lastChild().close(Host.rows("bos_org", org.getPkValue()));
        assertEquals(org.getPkValue(), bill.getModel().getValue("guaranteedorg"));
        assertEquals("华东公司", bill.getModel().getValue("guaranteedorgtext"));
    }

    @Test
    public void clearingThePartyNameClearsItsId() {
        bill.getModel().setValue("guaranteedorg", org.getPkValue());
        bill.getModel().setValue("guaranteedorgtext", "华东公司");
        bill.type("guaranteedorgtext", "");
        // Emptying the name resets the id to 0L, not null.
        assertEquals(0L, bill.getModel().getValue("guaranteedorg"));
    }

    @Test
    public void guaranteedTypeMustBeOneOfTheContracts() {
        bill.type("gmbillno", contract.getPkValue());
        // A type the contract does not carry is refused, and the message names the contract by its
        // number C1.
        assertFalse(bill.type("reguaranteetype", "partner"));
        assertEquals("担保合同【C1】不存在该被担保人类型。", bill.lastMessage());
        assertTrue(bill.type("reguaranteetype", "tmcorg"));
        StubView form = dynamicRow();
        assertFalse(form.type("reguaranteetype", "other", 0));
        // On the dynamic row the refused value is rolled back, leaving the type taken from the
        // contract.
        assertEquals("tmcorg", form.getModel().getValue("reguaranteetype", 0));
    }
}
