package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.bos.stub.Store;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeContractListTest {
    private DynamicObject cny;
    private DynamicObject org;
    private DynamicObject outside;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        outside = Store.newObject("bos_org"); // an org the user has no right on: not among the stored orgs
        outside.set("id", 900L);
    }

    public static DynamicObject contract(String billNo, DynamicObject org, DynamicObject ccy, String gType, Object gOrg, String bType, Object bOrg) {
        DynamicObject c = TestData.save("gm_guaranteecontract", "billno", billNo, "org", org, "currency", ccy, "amount", new BigDecimal("1000"));
        if (gType != null) {
            TestData.row(c, "entry_guaranteeorg", "a_guaranteetype", gType, "a_guaranteeorg", gOrg);
        }
        if (bType != null) {
            TestData.row(c, "entry_guaranteedorg", "b_reguaranteetype", bType, "b_guaranteedorg", bOrg);
        }
        return c;
    }

    private static List<String> billNos(StubView list) {
        List<String> nos = new ArrayList<>();
        for (DynamicObject row : list.listData()) {
            nos.add(row.getString("billno"));
        }
        return nos;
    }

    @Test
    public void listShowsContractsWhereMyOrgGuaranteesOrIsGuaranteed() {
        Object me = org.getPkValue();
        contract("C1", org, cny, null, null, null, null);
        contract("C2", outside, cny, "tmcorg", me, null, null);
        contract("C3", outside, cny, null, null, "tmcorg", me);
        contract("C4", outside, cny, "tmcbank", me, "tmcorg", 901L);
        assertEquals(Arrays.asList("C1", "C2", "C3"), billNos(Host.openList("gm_guaranteecontract")));
    }

    @Test
    public void filterPanelHasNoDefaultOrg() {
        StubView list = Host.openList("gm_guaranteecontract");
        assertEquals("org.name", list.getFilterColumns().get(0).getFieldName());
        assertNull(list.getFilterColumns().get(0).getDefaultValue());
    }

    @Test
    public void closeAndUncloseRefreshTheList() {
        DynamicObject c1 = contract("C1", org, cny, null, null, null, null);
        StubView list = Host.openList("gm_guaranteecontract");
        contract("C2", org, cny, null, null, null, null);
        list.select(c1.getPkValue());
        list.operate("billclose");
        BillList grid = list.getControl("billlistap");
        assertEquals(2, grid.getData().size());
        contract("C3", org, cny, null, null, null, null);
        list.operate("billunclose");
        assertEquals(3, grid.getData().size());
    }

    @Test
    public void changeOpensAGuaranteeApplicationOnTheSelectedContract() {
        DynamicObject c1 = contract("C1", org, cny, "tmcorg", org.getPkValue(), "tmcorg", org.getPkValue());
        StubView list = Host.openList("gm_guaranteecontract");
        list.operate("change");
        assertEquals("请选择要执行的数据。", list.lastMessage());
        assertTrue(list.getChildren().isEmpty());
        list.select(c1.getPkValue());
        list.operate("change");
        BillShowParameter p = (BillShowParameter) list.lastChild().getFormShowParameter();
        assertEquals(Arrays.asList("gm_guaranteeapply", c1.getPkValue(), true, OperationStatus.EDIT),
                Arrays.asList(p.getFormId(), p.getCustomParam("guaContractId"), p.getCustomParam("change"), p.getStatus()));
    }

    @Test
    public void closingAContractWithUnsettledDebtAsksFirst() {
        DynamicObject c1 = contract("C1", org, cny, null, null, null, null);
        TestData.save("gm_guaranteeuse", "gcontract", c1, "billstatus", "C", "gsrcbilltype", "cfm_loanbill",
                "gsrcbillid", 7L, "gdebtcurrency", cny.getPkValue(), "gdebtbalance", new BigDecimal("300"));
        StubView list = Host.openList("gm_guaranteecontract");
        list.select(c1.getPkValue());
        list.operate("billclose");
        assertEquals("关联的融资业务未结清，确认是否手工关闭担保单？", list.lastMessage());
        assertTrue(list.getOperations().isEmpty());
        list.answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("billclose"), list.getOperations());
        assertEquals(1, list.getMessages().size());
    }

    @Test
    public void guarantorOrgUserOpensAContractOfAnotherOrgFromItsLink() {
        contract("C1", org, cny, null, null, null, null);
        DynamicObject c2 = contract("C2", outside, cny, "tmcorg", org.getPkValue(), null, null);
        StubView list = Host.openList("gm_guaranteecontract");
        list.select(list.listData().get(0).getPkValue(), c2.getPkValue());
        list.hyperlink("billno", 1);
        BillList grid = list.getControl("billlistap");
        assertEquals(1, grid.getSelectedRows().size());
        BillShowParameter p = (BillShowParameter) list.lastChild().getFormShowParameter();
        // opened by the plug-in (status VIEW only); the list's own link also sets the bill status VIEW
        assertEquals(Arrays.asList(c2.getPkValue(), OperationStatus.VIEW, BillOperationStatus.ADDNEW),
                Arrays.asList(p.getPkId(), p.getStatus(), p.getBillStatus()));
        list.hyperlink("billno", 0);
        assertEquals(BillOperationStatus.VIEW, ((BillShowParameter) list.lastChild().getFormShowParameter()).getBillStatus());
        assertEquals(2, list.getChildren().size());
    }
}
