/*
 * Checks the letter-of-guarantee list. It covers filters, which reissued letters are visible, the
 * guards on list operations, the contract-balance confirmation on submit, and the dialogs and
 * forms that some operations open. setUp creates two CNY orgs and one audited, registered letter
 * of 华东公司 before opening the list, so letters saved later appear only after a refresh. The helpers
 * save letters, select rows and drive the date dialog.
 */
package kd.tmc.gm.formplugin.letterofguarantee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;
import kd.tmc.gm.formplugin.letterofguaapply.LetterOfGuaApplyChangeEditTest;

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
        registered = letter("C", "registered", org, org);
        list = Host.openList("gm_letterofguarantee");
    }

    /**
     * Every letter saved here has billno LG-001 and the same start date; that start date is what
     * the claim dialog is expected to receive.
     */
    private DynamicObject letter(String status, String bizStatus, DynamicObject org, DynamicObject applyOrg) {
        return TestData.save("gm_letterofguarantee", "billno", "LG-001", "billstatus", status, "bizstatus", bizStatus,
                "org", org, "applyorg", applyOrg, "startdate", TestData.date("2026-03-01"));
    }

    /**
     * A reissued letter: the issuing org is the one passed in, while the applicant is always 华东公司.
     */
    private DynamicObject reissued(String status, DynamicObject issuingOrg) {
        return TestData.save("gm_letterofguarantee", "billstatus", status, "org", issuingOrg, "applyorg", org, "isreissue", true);
    }

    private void select(DynamicObject... letters) {
        list.select(Arrays.stream(letters).map(DynamicObject::getPkValue).toArray());
    }

    /**
     * Runs the operation, types the date into the dialog it opens, and closes the dialog with the
     * dialog's own data as its result, as a confirm would. The dialog's show parameter is returned
     * so its caption and parameters can be checked.
     */
    private FormShowParameter confirmedByTheDialog(String op, String date) {
        list.operate(op);
        StubView dialog = list.lastChild();
        dialog.type("date", date);
        dialog.close(dialog.getModel().getDataEntity());
        return dialog.getFormShowParameter();
    }

    @Test
    public void listSelectsItsBillEntity() {
        assertEquals("gm_letterofguarantee", ((ListShowParameter) list.getFormShowParameter()).getSelectedEntity());
    }

    @Test
    public void applicantFilterPickersAndColumnOfferAuthorisedOrgs() {
        // The authorised orgs are the two created in setUp, in creation order.
        String auth = "id in " + Arrays.asList(south.getPkValue(), org.getPkValue());
        assertEquals("[" + auth + "]", list.filterF7("applyorg.name").toString());
        // The reissuing-org filter carries the authorisation filter twice.
        assertEquals("[" + auth + ", " + auth + "]", list.filterF7("applyreissueorg.name").toString());
    }

    @Test
    public void orgFilterHasNoDefaultSoEveryOrgsLettersShow() {
        letter("C", "registered", south, south);
        // The letter of 华南公司 saved here is listed alongside setUp's letter, since no org filter is
        // applied by default.
        assertEquals(2, list.listData().size());
    }

    @Test
    public void reissuedLettersShowToTheirApplicantOnceAuditedButNeedTheIssuingOrgToBeOperated() {
        DynamicObject foreign = TestData.save("bos_org", "name", "外部公司");
        // The visibility filter is found by its text mentioning isreissue.
        QFilter visibility = list.getListFilters().stream().filter(f -> f.toString().contains("isreissue")).findFirst().get();
        assertTrue(visibility.test(registered));
        // A reissued letter of a foreign issuing org is visible to the applicant once audited, but
        // not while it is in status B.
        assertTrue(visibility.test(reissued("C", foreign)));
        assertFalse(visibility.test(reissued("B", foreign)));
        // A non-reissued letter of a foreign org stays hidden even though its applicant is our
        // org.
        assertFalse(visibility.test(letter("C", "registered", foreign, org)));
        select(reissued("A", foreign));
        // Once the issuing org is deleted, submit on the reissued letter is refused and no
        // operation is recorded.
        Store.delete("bos_org", foreign.getPkValue());
        list.operate("submit");
        assertEquals("包含银行转开无操作权限的数据,请重新选择。", list.lastMessage());
        assertTrue(list.getOperations().isEmpty());
    }

    @Test
    public void operationsCheckTheSelectionAndTheLettersState() {
        // With nothing selected the list asks for a selection before doing anything.
        list.operate("setclaimdate");
        assertEquals("请选择要执行的数据。", list.lastMessage());
        select(letter("C", "claimed", org, org));
        list.operate("suretyconfigm");
        // A letter that is already claimed may not take a margin deposit, since only audited
        // letters that are registered or being changed qualify.
        assertEquals("只有单据状态为已审核&业务状态为已登记或改函中，才可存入保证金。", list.lastMessage());
        select(registered);
        list.operate("suretyconfigm");
        list.operate("genreceiveletter");
        assertEquals(Arrays.asList("suretyconfigm", "genreceiveletter"), list.getOperations());
        // The receive-letter generation passes the source entity id as an operation variable.
        assertEquals("gm_letterofguarantee", list.getOperationOption("genreceiveletter").getVariableValue("genreceiveletter"));
    }

    @Test
    public void submitAsksBeforeUsingMoreOfAContractThanIsLeft() {
        DynamicObject gc = LetterOfGuaApplyChangeEditTest.contractBearing800000();
        DynamicObject[] saved = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            saved[i] = letter("A", "registered", org, org);
            // Each letter asks for 300,000 from a contract with 200,000 left, so each one alone
            // exceeds the balance.
            TestData.row(saved[i], "entry_gcontract", "gcontract", gc, "gamount", 300000, "gexchrate", 1);
        }
        select(saved[0], saved[1]);
        list.operate("submit");
        // The confirmation is raised before anything is submitted, so the first letter is still at
        // status A.
        assertEquals(Arrays.asList("担保合同GC-1可用金额不足，是否继续提交？", "A"), Arrays.asList(list.lastMessage(), status(saved[0])));
        list.answer(MessageBoxResult.Yes);
        // A single Yes submits both selected letters, and no second confirmation is raised.
        assertEquals(Arrays.asList(1, "B", "B"), Arrays.asList(list.getMessages().size(), status(saved[0]), status(saved[1])));
        // the letter's own bill raises no confirm that nothing there answers
        StubView bill = Host.openBill("gm_letterofguarantee", saved[2].getPkValue());
        bill.operate("submit");
        // Submitting from the letter's own bill skips the confirmation and submits at once despite
        // the shortfall.
        assertEquals(Arrays.asList(null, "B"), Arrays.asList(bill.lastMessage(), status(saved[2])));
    }

    private static Object status(DynamicObject letter) {
        // Reads the status from the store, not from the list, so the saved state is what is
        // checked.
        return Store.get("gm_letterofguarantee", letter.getPkValue()).get("billstatus");
    }

    @Test
    public void changeOpensTheApplicationOfTheLetter() {
        select(registered);
        list.operate("change");
        FormShowParameter change = list.lastChild().getFormShowParameter();
        // The change operation opens the application in edit status, passing the letter's id and a
        // change flag as custom parameters.
        assertEquals(Arrays.asList("gm_letterofguaapply", registered.getPkValue(), true, OperationStatus.EDIT),
                Arrays.asList(change.getFormId(), change.<Object>getCustomParam("letterOfGuaId"), change.getCustomParam("change"), change.getStatus()));
    }

    @Test
    public void unclaimRefreshesTheGrid() {
        // This letter is saved after the list was opened; it shows in the grid only because
        // unclaim refreshes it.
        letter("C", "registered", org, org);
        list.operate("unclaim");
        assertEquals(2, ((BillList) list.getControl("billlistap")).getData().size());
    }

    @Test
    public void dateAskedInTheDialogClaimsOrCancels() {
        select(registered);
        list.operate("setclaimdate");
        // Closing the date dialog without data cancels, so only setclaimdate is recorded and no
        // claim runs.
        list.lastChild().close(null);
        assertEquals(Arrays.asList("setclaimdate"), list.getOperations());
        FormShowParameter claim = confirmedByTheDialog("setclaimdate", "2026-06-30");
        // The claim dialog gets its caption, the date label and the selected letter's start date
        // as its lower bound.
        assertEquals(Arrays.asList("gm_date_f7", "开函登记-索赔", "索赔日期", TestData.date("2026-03-01")), Arrays.asList(
                claim.getFormId(), claim.getCaption(), claim.<Object>getCustomParam("dateName"), claim.getCustomParam("startdate")));
        // The confirmed date reaches the claim operation as the date variable; the cancel path
        // works the same way with its own caption and label.
        assertEquals("2026-06-30", list.getOperationOption("claim").getVariableValue("date"));
        FormShowParameter cancel = confirmedByTheDialog("setcanceldate", "2026-07-31");
        assertEquals(Arrays.asList("开函登记-注销", "注销日期"), Arrays.asList(cancel.getCaption(), cancel.<Object>getCustomParam("dateName")));
        assertEquals("2026-07-31", list.getOperationOption("cancel").getVariableValue("date"));
    }

    @Test
    public void feesAreInputForAuditedLettersOfOneApplicant() {
        select(registered, letter("A", "registered", org, org));
        list.operate("inputfee");
        // A status-A letter in the selection blocks fee input.
        assertEquals("请选择单据状态都为审核且非注销的保函记录。", list.lastMessage());
        select(registered, letter("C", "registered", org, south));
        list.operate("inputfee");
        // Letters with different applicants cannot share one fee bill.
        assertEquals("请选择保函申请人相同的记录。", list.lastMessage());
        DynamicObject second = letter("C", "changing", org, org);
        select(registered, second);
        list.operate("inputfee");
        // Audited letters that are registered or being changed are accepted, and a fee bill form
        // opens for the applicant's org.
        FormShowParameter fee = list.lastChild().getFormShowParameter();
        assertEquals(Arrays.asList("gm_feebill", "gm", String.valueOf(org.getPkValue())),
                Arrays.asList(fee.getFormId(), fee.<Object>getCustomParam("biztype"), fee.getCustomParam("SELECT_ORG_ID")));
        List<Map<String, Object>> rows = fee.getCustomParam("initentry");
        // initentry holds one source row per selected letter, carrying its bill number and id.
        assertEquals(Arrays.asList("LG-001", second.getPkValue()), Arrays.asList(rows.get(0).get("srcbillno"), rows.get(1).get("srcbillid")));
    }
}
