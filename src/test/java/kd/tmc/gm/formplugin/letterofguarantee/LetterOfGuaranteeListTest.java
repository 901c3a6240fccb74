package kd.tmc.gm.formplugin.letterofguarantee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class LetterOfGuaranteeListTest {
    private DynamicObject org;
    private DynamicObject south;
    private DynamicObject registered;
    private StubView list;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        DynamicObject cny = TestData.currency("CNY");
        south = TestData.org("华南公司", cny);
        org = TestData.org("华东公司", cny);
        registered = letter("LG-001", "C", "registered", org, org);
        list = Host.openList("gm_letterofguarantee");
    }

    private static DynamicObject letter(String billNo, String status, String bizStatus, DynamicObject org, DynamicObject applyOrg) {
        return TestData.save("gm_letterofguarantee", "billno", billNo, "billstatus", status, "bizstatus", bizStatus,
                "org", org, "applyorg", applyOrg, "startdate", TestData.date("2026-03-01"));
    }

    private static DynamicObject reissued(String status, DynamicObject org, DynamicObject applyOrg) {
        DynamicObject letter = letter("LG-009", status, "registered", org, applyOrg);
        letter.set("isreissue", true);
        return Store.save("gm_letterofguarantee", letter);
    }

    private String stored(DynamicObject letter, String key) {
        return Store.get("gm_letterofguarantee", letter.getPkValue()).getString(key);
    }

    private void confirmedByTheDialog(String op, String date) {
        list.operate(op);
        StubView dialog = list.lastChild();
        dialog.type("date", date);
        dialog.close(dialog.getModel().getDataEntity());
    }

    @Test
    public void listSelectsItsBillEntity() {
        assertEquals("gm_letterofguarantee", ((ListShowParameter) list.getFormShowParameter()).getSelectedEntity());
    }

    @Test
    public void applicantFilterPickersAndColumnOfferAuthorisedOrgs() {
        String auth = "id in " + Arrays.asList(south.getPkValue(), org.getPkValue());
        assertEquals("[" + auth + "]", list.filterF7("applyorg.name").toString());
        // the reissue applicant: once from its F7, once from its filter column
        assertEquals("[" + auth + ", " + auth + "]", list.filterF7("applyreissueorg.name").toString());
    }

    @Test
    public void orgFilterHasNoDefaultSoEveryOrgsLettersShow() {
        letter("LG-002", "C", "registered", south, south);
        for (FilterColumn column : list.getFilterColumns()) {
            assertNull(column.getDefaultValue());
        }
        assertEquals(2, list.listData().size());
    }

    @Test
    public void reissuedLettersShowToTheirApplicantOnceAudited() {
        QFilter visibility = list.getListFilters().stream().filter(f -> f.toString().contains("isreissue")).findFirst().get();
        DynamicObject foreign = TestData.save("bos_org", "name", "外部公司");
        assertTrue(visibility.test(registered));
        assertTrue(visibility.test(reissued("C", foreign, org)));
        assertFalse(visibility.test(reissued("B", foreign, org)));
        assertFalse(visibility.test(letter("LG-003", "C", "registered", foreign, org)));
    }

    @Test
    public void reissuedLetterOfAnUnauthorisedOrgIsNotOperated() {
        DynamicObject foreign = TestData.save("bos_org", "name", "外部公司");
        DynamicObject letter = reissued("A", foreign, org);
        Store.delete("bos_org", foreign.getPkValue());
        list.select(letter.getPkValue());
        list.operate("submit");
        assertEquals("包含银行转开无操作权限的数据,请重新选择。", list.lastMessage());
        assertEquals("A", stored(letter, "billstatus"));
    }

    @Test
    public void operationsCheckTheSelectionAndTheLettersState() {
        list.operate("setclaimdate");
        assertEquals("请选择要执行的数据。", list.lastMessage());
        list.select(letter("LG-002", "C", "claimed", org, org).getPkValue());
        list.operate("suretyconfigm");
        assertEquals("只有单据状态为已审核&业务状态为已登记或改函中，才可存入保证金。", list.lastMessage());
        list.select(registered.getPkValue());
        list.operate("suretyconfigm");
        list.operate("genreceiveletter");
        assertEquals(Arrays.asList("suretyconfigm", "genreceiveletter"), list.getOperations());
        assertEquals("gm_letterofguarantee", list.getOperationOption("genreceiveletter").getVariableValue("genreceiveletter"));
    }

    @Test
    public void yesToTheGuaranteeAmountConfirmResubmits() {
        DynamicObject saved = letter("LG-002", "A", "registered", org, org);
        list.select(saved.getPkValue());
        // as the platform's submit operation asks when the guarantee contracts do not cover the amount
        list.showConfirm("担保合同可用金额不足，是否继续提交？", MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("confirm_gcontract_amount", list.plugin(LetterOfGuaranteeList.class)));
        list.answer(MessageBoxResult.Yes);
        assertEquals("1", list.getOperationOption("submit").getVariableValue("afterconfirm"));
        assertEquals("B", stored(saved, "billstatus"));
    }

    @Test
    public void claimCancelAndChangeOpenTheirForms() {
        list.select(registered.getPkValue());
        list.operate("setclaimdate");
        FormShowParameter claim = list.lastChild().getFormShowParameter();
        assertEquals(Arrays.asList("gm_date_f7", "开函登记-索赔", "索赔日期", TestData.date("2026-03-01")), Arrays.asList(
                claim.getFormId(), claim.getCaption(), claim.<Object>getCustomParam("dateName"), claim.getCustomParam("startdate")));
        list.operate("setcanceldate");
        FormShowParameter cancel = list.lastChild().getFormShowParameter();
        assertEquals(Arrays.asList("开函登记-注销", "注销日期"), Arrays.asList(cancel.getCaption(), cancel.<Object>getCustomParam("dateName")));
        list.operate("change");
        FormShowParameter change = list.lastChild().getFormShowParameter();
        assertEquals(Arrays.asList("gm_letterofguaapply", registered.getPkValue(), Boolean.TRUE, OperationStatus.EDIT),
                Arrays.asList(change.getFormId(), change.<Object>getCustomParam("letterOfGuaId"), change.getCustomParam("change"), change.getStatus()));
    }

    @Test
    public void unclaimRefreshesTheGrid() {
        registered.set("bizstatus", "claimed");
        Store.save("gm_letterofguarantee", registered);
        list = Host.openList("gm_letterofguarantee");
        BillList grid = list.getControl("billlistap");
        registered.set("bizstatus", "registered");
        Store.save("gm_letterofguarantee", registered); // what the unclaim operation (outside this module) stores
        assertEquals("claimed", grid.getData().get(0).getString("bizstatus"));
        list.select(registered.getPkValue());
        list.operate("unclaim");
        assertEquals("registered", grid.getData().get(0).getString("bizstatus"));
    }

    @Test
    public void datePickedInTheDialogClaimsOrCancels() {
        list.select(registered.getPkValue());
        list.operate("setclaimdate");
        list.lastChild().close(null);
        assertEquals(Collections.singletonList("setclaimdate"), list.getOperations());
        confirmedByTheDialog("setclaimdate", "2026-06-30");
        assertEquals("2026-06-30", list.getOperationOption("claim").getVariableValue("date"));
        confirmedByTheDialog("setcanceldate", "2026-07-31");
        assertEquals("2026-07-31", list.getOperationOption("cancel").getVariableValue("date"));
    }

    @Test
    public void feesAreInputForAuditedLettersOfOneApplicant() {
        list.select(registered.getPkValue(), letter("LG-002", "A", "registered", org, org).getPkValue());
        list.operate("inputfee");
        assertEquals("请选择单据状态都为审核且非注销的保函记录。", list.lastMessage());
        list.select(registered.getPkValue(), letter("LG-003", "C", "registered", org, south).getPkValue());
        list.operate("inputfee");
        assertEquals("请选择保函申请人相同的记录。", list.lastMessage());
        Object second = letter("LG-004", "C", "changing", org, org).getPkValue();
        list.select(registered.getPkValue(), second);
        list.operate("inputfee");
        FormShowParameter fee = list.lastChild().getFormShowParameter();
        assertEquals(Arrays.asList("gm_feebill", "gm", String.valueOf(org.getPkValue())),
                Arrays.asList(fee.getFormId(), fee.<Object>getCustomParam("biztype"), fee.getCustomParam("SELECT_ORG_ID")));
        List<Map<String, Object>> rows = fee.getCustomParam("initentry");
        assertEquals(Arrays.asList("LG-001", second), Arrays.asList(rows.get(0).get("srcbillno"), rows.get(1).get("srcbillid")));
    }
}
