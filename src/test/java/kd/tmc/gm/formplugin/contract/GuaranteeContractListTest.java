/*
 * Checks the guarantee contract list: which contracts the user's org sees, the filter panel, close
 * and unclose, the change operation and the bill-number link. setUp opens the list for a user of
 * one stored org; a second org with id 900 exists only in memory. The static contract helper saves
 * a contract of amount 1000 with at most one guarantor row and one guaranteed row.
 */
package kd.tmc.gm.formplugin.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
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
    private StubView list;
    private BillList grid;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
        outside = Store.newObject("bos_org"); // not stored: the user has no right on it
        outside.set("id", 900L);
        list = Host.openList("gm_guaranteecontract");
        grid = list.getControl("billlistap");
    }

    /**
     * A null gType or bType leaves that entry empty; gOrg and bOrg are saved as given, so ids of
     * unsaved orgs such as 901L work.
     */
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

    private DynamicObject ownContract(String billNo) {
        return contract(billNo, org, cny, null, null, null, null);
    }

    private BillShowParameter opened() {
        return (BillShowParameter) list.lastChild().getFormShowParameter();
    }

    @Test
    public void listShowsContractsWhereMyOrgGuaranteesOrIsGuaranteed() {
        Object me = org.getPkValue();
        ownContract("C1");
        contract("C2", outside, cny, "tmcorg", me, null, null);
        contract("C3", outside, cny, null, null, "tmcorg", me);
        contract("C4", outside, cny, "tmcbank", me, "tmcorg", 901L);
        // C4 is left out: the own org is its guarantor only as tmcbank, and its tmcorg guaranteed
        // party is another id.
        assertEquals(asList("C1", "C2", "C3"), list.listData().stream().map(r -> r.getString("billno")).collect(toList()));
    }

    @Test
    public void filterPanelHasNoDefaultOrg() {
        FilterColumn column = list.getFilterColumns().get(0);
        // The first filter column is org.name, with a null default.
        assertEquals(asList("org.name", null), asList(column.getFieldName(), column.getDefaultValue()));
    }

    @Test
    public void closeAndUncloseRefreshTheList() {
        list.select(ownContract("C1").getPkValue());
        ownContract("C2");
        list.operate("billclose");
        // C2 is saved after the list opened yet is counted after billclose, so the operation
        // reloads the grid.
        assertEquals(2, grid.getData().size());
        ownContract("C3");
        list.operate("billunclose");
        // Unclose reloads as well, now counting C3.
        assertEquals(3, grid.getData().size());
    }

    @Test
    public void changeOpensAGuaranteeApplicationOnTheSelectedContract() {
        list.operate("change");
        assertEquals("请选择要执行的数据。", list.lastMessage());
        // With nothing selected, change shows a hint and opens no form.
        assertTrue(list.getChildren().isEmpty());
        Object id = ownContract("C1").getPkValue();
        list.select(id);
        list.operate("change");
        BillShowParameter p = opened();
        // The application opens in EDIT with the contract id as guaContractId and the change flag
        // true.
        assertEquals(asList("gm_guaranteeapply", id, true, OperationStatus.EDIT),
                asList(p.getFormId(), p.getCustomParam("guaContractId"), p.getCustomParam("change"), p.getStatus()));
    }

    @Test
    public void closingAContractWithUnsettledDebtAsksFirst() {
        DynamicObject c1 = ownContract("C1");
        TestData.save("gm_guaranteeuse", "gcontract", c1, "billstatus", "C", "gsrcbilltype", "cfm_loanbill", "gdebtcurrency", cny.getPkValue(),
                "gdebtbalance", BigDecimal.TEN);
        list.select(c1.getPkValue());
        list.operate("billclose");
        assertEquals("关联的融资业务未结清，确认是否手工关闭担保单？", list.lastMessage());
        // The close waits for the user's answer.
        assertTrue(list.getOperations().isEmpty());
        list.answer(MessageBoxResult.Yes);
        assertEquals(asList("billclose"), list.getOperations());
        // Yes runs billclose once and adds no message beyond the question.
        assertEquals(1, list.getMessages().size());
    }

    @Test
    public void guarantorOrgUserOpensAContractOfAnotherOrgFromItsLink() {
        ownContract("C1");
        DynamicObject c2 = contract("C2", outside, cny, "tmcorg", org.getPkValue(), null, null);
        list.select(list.listData().get(0).getPkValue(), c2.getPkValue());
        list.hyperlink("billno", 1);
        // Clicking the link narrows the two selected rows to the clicked one.
        assertEquals(1, grid.getSelectedRows().size());
        BillShowParameter p = opened();
        // ADDNEW: not the list's own link (VIEW)
        assertEquals(asList(c2.getPkValue(), OperationStatus.VIEW, BillOperationStatus.ADDNEW),
                asList(p.getPkId(), p.getStatus(), p.getBillStatus()));
        list.hyperlink("billno", 0);
        // The own org's contract opens with bill status VIEW.
        assertEquals(BillOperationStatus.VIEW, opened().getBillStatus());
    }
}
