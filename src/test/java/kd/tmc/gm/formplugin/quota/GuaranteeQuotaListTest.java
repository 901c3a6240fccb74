/*
 * Checks three things about the guarantee quota list: its filter set-up, the used and available
 * figures it shows when opened as a picker from a contract, and the rules for the change
 * operation. setUp stores one quota q1 with status C for an org and opens the plain list. The
 * tests add more quotas or entry rows through TestData before opening further views. change is
 * expected to open q1 for editing only when exactly one row is selected and that quota passes the
 * status, enable and in-use checks.
 */
package kd.tmc.gm.formplugin.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeQuotaListTest {
    private DynamicObject org;
    private DynamicObject q1;
    private StubView list;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        org = TestData.org("华东公司", TestData.currency("CNY"));
        q1 = GuaranteeQuotaEditTest.quota("C", org);
        list = Host.openList("gm_guaranteequota");
    }

    @Test
    public void listShowsItsBillAndNoDefaultOrg() {
        assertEquals("gm_guaranteequota", ((ListShowParameter) list.getFormShowParameter()).getSelectedEntity());
        assertEquals("org.name", list.getFilterColumns().get(0).getFieldName());
        assertNull(list.getFilterColumns().get(0).getDefaultValue());
    }

    @Test
    public void pickerFromABillLeavesOutThatBillsPreOccupation() {
        DynamicObject contract = TestData.save("gm_guaranteecontract", "billno", "C-1", "billstatus", "A", "org", org);
        // q1 holds 10 pre-occupied for an unrelated bill 12345 and 60 for the contract the picker
        // is opened from.
        TestData.row(q1, "entry", "gmbillid", 12345L, "gmadvancequota", new BigDecimal("10"));
        TestData.row(q1, "entry", "gmbillid", contract.getPkValue(), "gmadvancequota", new BigDecimal("60"));
        DynamicObject q2 = GuaranteeQuotaEditTest.quota("C", org);
        TestData.row(q2, "entry", "gmbillid", 12345L, "gmadvancequota", new BigDecimal("40"));
        StubView parent = Host.openBill("gm_guaranteecontract", contract.getPkValue());
        parent.showForm(ShowFormHelper.createShowListForm("gm_guaranteequota", false, 0, true));
        StubView picker = parent.lastChild();
        DynamicObject row1 = picker.listData().get(0);
        // Opened from the contract, q1's used figure is 140: the plain list's 200 less the 60 q1
        // holds for this contract, while the 10 for bill 12345 stays counted.
        assertEquals("140", TestData.plain(row1.get("usedquota")));
        assertEquals("760", TestData.plain(row1.get("availablequota")));
        // q2's only row is for bill 12345, so its figure is not reduced; the plain list, opened
        // with no parent bill, shows q1 at the full 200.
        assertEquals("200", TestData.plain(picker.listData().get(1).get("usedquota")));
        assertEquals("200", TestData.plain(list.listData().get(0).get("usedquota")));
    }

    @Test
    public void changeNeedsOneAuditedEnabledQuotaInUse() {
        list.operate("change");
        assertEquals("请选择要执行的数据。", list.lastMessage());
        DynamicObject q2 = GuaranteeQuotaEditTest.quota("A", org);
        // Selecting two quotas is refused with its own message before any status is checked.
        list.select(q1.getPkValue(), q2.getPkValue());
        list.operate("change");
        assertEquals("请选择单条数据进行处理。", list.lastMessage());
        String refused = "只有状态为已审核，使用状态为可用，且已用或预占额度大于0才允许变更。";
        // q2 has status A rather than C and is refused.
        list.select(q2.getPkValue());
        list.operate("change");
        assertEquals(refused, list.lastMessage());
        q1.set("enable", "0");
        Store.save("gm_guaranteequota", q1);
        list.select(q1.getPkValue());
        list.operate("change");
        assertEquals(refused, list.lastMessage());
        q1.set("enable", "1");
        // With both used and advance quota at zero, a C-status enabled quota is still refused, so
        // being in use is a condition of its own.
        q1.set("usedquota", BigDecimal.ZERO);
        q1.set("advancequota", BigDecimal.ZERO);
        Store.save("gm_guaranteequota", q1);
        list.operate("change");
        assertEquals(refused, list.lastMessage());
        // None of the refused attempts may open a form.
        assertTrue(list.getChildren().isEmpty());
    }

    @Test
    public void changeOpensTheQuotaForEditing() {
        list.select(q1.getPkValue());
        list.operate("change");
        BaseShowParameter p = (BaseShowParameter) list.lastChild().getFormShowParameter();
        assertEquals("gm_guaranteequota", p.getFormId());
        assertEquals(q1.getPkValue(), p.getPkId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, p.getStatus());
        assertEquals(BillOperationStatus.EDIT, p.getBillStatus());
        // Besides edit status for both form and bill, the opened form receives fromchange as the
        // string "true".
        assertEquals("true", p.getCustomParam("fromchange"));
    }
}
