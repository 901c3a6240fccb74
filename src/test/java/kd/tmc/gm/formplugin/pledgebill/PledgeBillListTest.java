/*
 * Tests the pledge bill list operations: cancel, which checks references from guarantee contracts,
 * uncancel, change, usage lookup and revaluation. setUp saves an audited bill P-1 (status C,
 * appraised 900, pledged total 600) and a status-A bill with no number, then opens the list. Each
 * test selects rows, runs an operation, and then reads the last message, the child view opened, or
 * the recorded operation names. An operation stopped by a check leaves that record empty, and each
 * refresh appears right after the operation that caused it.
 */
package kd.tmc.gm.formplugin.pledgebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class PledgeBillListTest {
    private DynamicObject cny;
    /**
     * These hold the pks of the two saved bills, as passed to select.
     */
    private Object p1;
    private Object p2;
    private StubView list;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        p1 = TestData.save("gm_pledgebill", "billno", "P-1", "billstatus", "C", "currencyid", cny,
                "currentappraisedvalue", new BigDecimal("900"), "totalpledgevalue", new BigDecimal("600")).getPkValue();
        p2 = TestData.save("gm_pledgebill", "billstatus", "A").getPkValue();
        list = Host.openList("gm_pledgebill");
    }

    /**
     * Saves guarantee contract C-1 in status B with one morentity row whose m_pleg is P-1. This is
     * the reference that the cancel check finds.
     */
    private void contractTakesP1() {
        TestData.row(TestData.save("gm_guaranteecontract", "billno", "C-1", "billstatus", "B"), "morentity", "m_pleg", p1);
    }

    @Test
    public void cancelOfAPledgeInAContractAsksFirst() {
        contractTakesP1();
        // Only p1 is referenced, so the prompt names P-1 and C-1, and nothing runs while the
        // question stays open.
        list.select(p1, p2);
        list.operate("cancel");
        assertEquals("押品P-1已被担保合同C-1引用。\n是否继续注销？", list.lastMessage());
        assertTrue(list.getOperations().isEmpty());
    }

    @Test
    public void confirmedCancelRunsWithoutTheCheckAndRefreshes() {
        contractTakesP1();
        list.select(p1);
        list.operate("cancel");
        // Answering No runs nothing. The second cancel asks again, and after Yes the recorded
        // operations hold just one refresh.
        list.answer(MessageBoxResult.No);
        assertTrue(list.getOperations().isEmpty());
        list.operate("cancel");
        list.answer(MessageBoxResult.Yes);
        assertEquals("[refresh]", list.getOperations().toString());
    }

    @Test
    public void cancelAndUncancelRefreshTheList() {
        // p2 has no contract reference, so both operations run directly and each is followed by a
        // refresh.
        list.select(p2);
        list.operate("cancel");
        list.operate("uncancel");
        assertEquals("[cancel, refresh, uncancel, refresh]", list.getOperations().toString());
    }

    @Test
    public void changeNeedsOneAuditedBill() {
        // Three checks are made in this order: nothing selected, more than one selected, and then
        // a bill that is not in status C. None of them opens a child view.
        list.operate("change");
        assertEquals("请选择要执行的数据!", list.lastMessage());
        list.select(p1, p2);
        list.operate("change");
        assertEquals("请选择单条数据进行处理！", list.lastMessage());
        list.select(p2);
        list.operate("change");
        assertEquals("只有单据状态为已审核才允许变更。", list.lastMessage());
        assertTrue(list.getChildren().isEmpty());
    }

    @Test
    public void changeOpensTheChangeForm() {
        list.select(p1);
        list.operate("change");
        // The change form opens on the selected pk in a new main tab, in edit status, with custom
        // parameter fromchange set to "true".
        BillShowParameter p = (BillShowParameter) list.lastChild().getFormShowParameter();
        assertEquals("gm_pledgebill_change", p.getFormId());
        assertEquals(p1, p.getPkId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, p.getStatus());
        assertEquals(BillOperationStatus.EDIT, p.getBillStatus());
        assertEquals("true", p.getCustomParam("fromchange"));
        assertEquals("P-1", list.lastChild().getModel().getValue("billno"));
    }

    @Test
    public void searchUseOpensTheUseViewOfOneBill() {
        // searchuse also needs a selection. It then opens the usage view of that bill.
        list.operate("searchuse");
        assertEquals("请选择要执行的数据!", list.lastMessage());
        list.select(p1);
        list.operate("searchuse");
        assertEquals("gm_pledge_use", list.lastChild().getFormShowParameter().getFormId());
        assertEquals("P-1", list.lastChild().getModel().getValue("billno"));
    }

    @Test
    public void updateValueOpensTheRevalueDialog() {
        // updatevalue needs exactly one selected row.
        list.select(p1, p2);
        list.operate("updatevalue");
        assertEquals("请选择单条数据进行处理！", list.lastMessage());
        list.select(p1);
        list.operate("updatevalue");
        FormShowParameter p = list.lastChild().getFormShowParameter();
        assertEquals("gm_pledge_update", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        // The modal dialog receives the bill's appraised value, its pledged total, its pk and its
        // currency pk as custom parameters, which are the same ones PledgeBillUpdateEditPluginTest
        // sets by hand.
        assertEquals("900", TestData.plain(p.getCustomParam("currentappraisedvalue")));
        assertEquals("600", TestData.plain(p.getCustomParam("totalpledgevalue")));
        assertEquals(p1, p.getCustomParam("id"));
        assertEquals(cny.getPkValue(), p.getCustomParam("currencyid"));
    }

    @Test
    public void closingTheDialogsRefreshesTheList() {
        list.select(p1);
        list.operate("updatevalue");
        // Closing each dialog with no return data still records a refresh after that operation.
        list.lastChild().close(null);
        list.operate("searchuse");
        list.lastChild().close(null);
        assertEquals("[updatevalue, refresh, searchuse, refresh]", list.getOperations().toString());
    }
}
