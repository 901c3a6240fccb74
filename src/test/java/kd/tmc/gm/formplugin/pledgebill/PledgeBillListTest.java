package kd.tmc.gm.formplugin.pledgebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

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
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class PledgeBillListTest {
    private DynamicObject cny;
    private DynamicObject org;
    private DynamicObject p1;
    private DynamicObject p2;
    private StubView list;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        p1 = pledge("P-1", "C");
        p2 = pledge("P-2", "A");
        list = Host.openList("gm_pledgebill");
    }

    private DynamicObject pledge(String billNo, String status) {
        return TestData.save("gm_pledgebill", "billno", billNo, "billstatus", status, "org", org, "currencyid", cny,
                "currentappraisedvalue", new BigDecimal("900"), "totalpledgevalue", new BigDecimal("600"));
    }

    /** A contract in this status whose entry row takes the pledge for this amount. */
    static DynamicObject contract(String billNo, String status, String entry, String field, DynamicObject pledge, String amount) {
        DynamicObject c = Store.newObject("gm_guaranteecontract");
        c.set("billno", billNo);
        c.set("billstatus", status);
        return TestData.row(c, entry, field, pledge, field.replace("pleg", "amount"), new BigDecimal(amount));
    }

    @Test
    public void cancelOfAPledgeInAContractAsksFirst() {
        contract("C-1", "B", "morentity", "m_pleg", p1, "100");
        contract("C-0", "A", "pletgageentity", "p_pleg", p2, "100");
        list.select(p1.getPkValue(), p2.getPkValue());
        list.operate("cancel");
        assertEquals("押品P-1已被担保合同C-1引用。\n是否继续注销？", list.lastMessage());
        assertTrue(list.getOperations().isEmpty());
    }

    @Test
    public void confirmedCancelRunsWithoutTheCheckAndRefreshes() {
        contract("C-1", "B", "morentity", "m_pleg", p1, "100");
        list.select(p1.getPkValue());
        list.operate("cancel");
        list.answer(MessageBoxResult.No);
        assertTrue(list.getOperations().isEmpty());
        list.operate("cancel");
        list.answer(MessageBoxResult.Yes);
        assertEquals(Collections.singletonList("refresh"), list.getOperations());
    }

    @Test
    public void cancelAndUncancelRefreshTheList() {
        list.select(p2.getPkValue());
        list.operate("cancel");
        list.operate("uncancel");
        assertEquals(Arrays.asList("cancel", "refresh", "uncancel", "refresh"), list.getOperations());
    }

    @Test
    public void changeNeedsOneAuditedBill() {
        list.operate("change");
        assertEquals("请选择要执行的数据!", list.lastMessage());
        list.select(p1.getPkValue(), p2.getPkValue());
        list.operate("change");
        assertEquals("请选择单条数据进行处理！", list.lastMessage());
        list.select(p2.getPkValue());
        list.operate("change");
        assertEquals("只有单据状态为已审核才允许变更。", list.lastMessage());
        assertTrue(list.getChildren().isEmpty());
    }

    @Test
    public void changeOpensTheChangeForm() {
        list.select(p1.getPkValue());
        list.operate("change");
        BillShowParameter p = (BillShowParameter) list.lastChild().getFormShowParameter();
        assertEquals("gm_pledgebill_change", p.getFormId());
        assertEquals(p1.getPkValue(), p.getPkId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, p.getStatus());
        assertEquals(BillOperationStatus.EDIT, p.getBillStatus());
        assertEquals("true", p.getCustomParam("fromchange"));
    }

    @Test
    public void searchUseOpensTheUseViewOfOneBill() {
        list.operate("searchuse");
        assertEquals("请选择要执行的数据!", list.lastMessage());
        list.select(p1.getPkValue());
        list.operate("searchuse");
        StubView use = list.lastChild();
        assertEquals("gm_pledge_use", use.getFormShowParameter().getFormId());
        assertEquals("P-1", use.getModel().getValue("billno"));
    }

    @Test
    public void updateValueOpensTheRevalueDialog() {
        list.select(p1.getPkValue(), p2.getPkValue());
        list.operate("updatevalue");
        assertEquals("请选择单条数据进行处理！", list.lastMessage());
        list.select(p1.getPkValue());
        list.operate("updatevalue");
        FormShowParameter p = list.lastChild().getFormShowParameter();
        assertEquals("gm_pledge_update", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("900", TestData.plain(p.getCustomParam("currentappraisedvalue")));
        assertEquals("600", TestData.plain(p.getCustomParam("totalpledgevalue")));
        assertEquals(p1.getPkValue(), p.getCustomParam("id"));
        assertEquals(cny.getPkValue(), p.getCustomParam("currencyid"));
    }

    @Test
    public void closingTheDialogsRefreshesTheList() {
        list.select(p1.getPkValue());
        list.operate("updatevalue");
        list.lastChild().close(null);
        list.operate("searchuse");
        list.lastChild().close(null);
        assertEquals(Arrays.asList("updatevalue", "refresh", "searchuse", "refresh"), list.getOperations());
    }
}
