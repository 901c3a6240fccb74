package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeContractEditTest {
    private DynamicObject org;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        org = TestData.org("总部", TestData.currency("CNY"));
        bill = Host.newBill("gm_guaranteecontract");
    }

    @Test
    public void linkedApplicationShowsItsNumberAndLocksThePartyEntries() {
        DynamicObject apply = TestData.save("gm_guaranteeapply", "billno", "SQ-001");
        DynamicObject c = TestData.save("gm_guaranteecontract", "org", org, "applybill", apply);
        assertTrue(bill.isEnabled("iscrossguarantee") && bill.isEnabled("gadvconap") && bill.isEnabled("gdadvconap"));
        bill = Host.openBill("gm_guaranteecontract", c.getPkValue());
        assertEquals("SQ-001", bill.getModel().getValue("applybillno"));
        assertFalse(bill.isEnabled("iscrossguarantee") || bill.isEnabled("gadvconap") || bill.isEnabled("gdadvconap"));
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    public void clickingTheApplicationNumberDrawsFromAnApplication() {
        bill.click("applybillno");
        assertEquals(Collections.singletonList("drawapply"), bill.getOperations());
    }

    @Test
    public void applicationNumberLocksCrossGuarantee() {
        bill.type("applybillno", "SQ-001");
        assertFalse(bill.isEnabled("iscrossguarantee") || bill.isEnabled("gadvconap"));
        assertTrue(bill.isEnabled("gdadvconap"));
        bill.type("applybillno", "");
        assertTrue(bill.isEnabled("iscrossguarantee") && bill.isEnabled("gadvconap"));
    }

    @Test
    public void importedPartiesGetTheirIdsByName() {
        DynamicObject branch = TestData.save("bos_org", "name", "分公司", "enable", "1");
        DynamicObject bank = TestData.save("bd_finorginfo", "name", "工商银行", "enable", "1");
        TestData.save("bd_finorginfo", "name", "建设银行", "enable", "0");
        IDataModel model = bill.getModel();
        model.beginInit();
        model.setValue("a_guaranteetype", "tmcorg", model.createNewEntryRow("entry_guaranteeorg"));
        model.setValue("a_guaranteeorgtext", "分公司", 0);
        model.setValue("b_reguaranteetype", "tmcbank", model.createNewEntryRow("entry_guaranteedorg"));
        model.setValue("b_guaranteedorgtext", "工商银行", 0);
        model.setValue("b_reguaranteetype", "tmcnotbank", model.createNewEntryRow("entry_guaranteedorg"));
        model.setValue("b_guaranteedorgtext", "建设银行", 1);
        model.setValue("b_reguaranteetype", "other", model.createNewEntryRow("entry_guaranteedorg"));
        model.setValue("b_guaranteedorgtext", "工商银行", 2);
        model.endInit();
        bill.plugin(GuaranteeContractEdit.class).afterImportData(null);
        assertEquals(branch.getPkValue(), model.getValue("a_guaranteeorg", 0));
        assertEquals(Arrays.asList(bank.getPkValue(), 0L, 0L), Arrays.asList(model.getValue("b_guaranteedorg", 0),
                model.getValue("b_guaranteedorg", 1), model.getValue("b_guaranteedorg", 2)));
    }
}
