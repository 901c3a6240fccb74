/*
 * Checks the receive-letter list's date operations and its refresh after unlogout. setclaimdate
 * and setcanceldate first open a gm_date_f7 dialog. The date confirmed there is passed as the
 * "date" variable to the claim or the logout operation. confirmedByTheDialog drives that round
 * trip. setUp stores one letter, RL-001, with billstatus C, bizstatus cancelled and start date
 * 2026-02-01.
 */
package kd.tmc.gm.formplugin.receiveletter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class ReceiveLetterListTest {
    private DynamicObject org;
    private DynamicObject letter;
    private StubView list;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        org = TestData.org("华东公司", TestData.currency("CNY"));
        letter = TestData.save("gm_receiveletter", "billno", "RL-001", "billstatus", "C", "bizstatus", "cancelled",
                "org", org, "startdate", TestData.date("2026-02-01"));
        list = Host.openList("gm_receiveletter");
    }

    /**
     * Runs op on the selected rows, types date into the dialog that op opened, and closes the
     * dialog returning its own data entity.
     */
    private void confirmedByTheDialog(String op, String date) {
        list.operate(op);
        StubView dialog = list.lastChild();
        dialog.type("date", date);
        dialog.close(dialog.getModel().getDataEntity());
    }

    @Test
    public void dateOperationsNeedASelectedLetter() {
        for (String op : Arrays.asList("setclaimdate", "setcanceldate", "claim")) {
            list.operate(op);
            assertEquals("请选择要执行的数据。", list.lastMessage());
        }
        // With nothing selected, no operation is recorded and no dialog is opened.
        assertEquals(Collections.emptyList(), list.getOperations());
        assertNull(list.lastChild());
    }

    @Test
    public void claimAndCancelAskForTheDate() {
        list.select(letter.getPkValue());
        list.operate("setclaimdate");
        FormShowParameter claim = list.lastChild().getFormShowParameter();
        // The dialog also receives the letter's start date, 2026-02-01, as the startdate custom
        // parameter.
        assertEquals(Arrays.asList("gm_date_f7", "收函登记-索赔", "索赔日期", TestData.date("2026-02-01")), Arrays.asList(
                claim.getFormId(), claim.getCaption(), claim.<Object>getCustomParam("dateName"), claim.getCustomParam("startdate")));
        list.operate("setcanceldate");
        FormShowParameter cancel = list.lastChild().getFormShowParameter();
        assertEquals(Arrays.asList("收函登记-注销", "注销日期"), Arrays.asList(cancel.getCaption(), cancel.<Object>getCustomParam("dateName")));
    }

    @Test
    public void datePickedInTheDialogClaimsOrLogsOut() {
        list.select(letter.getPkValue());
        // The claim dialog's date reaches the claim operation, while the cancel dialog's date goes
        // to the operation named logout.
        confirmedByTheDialog("setclaimdate", "2026-06-30");
        assertEquals("2026-06-30", list.getOperationOption("claim").getVariableValue("date"));
        confirmedByTheDialog("setcanceldate", "2026-07-31");
        assertEquals("2026-07-31", list.getOperationOption("logout").getVariableValue("date"));
    }

    @Test
    public void unlogoutRefreshesTheGrid() {
        BillList grid = list.getControl("billlistap");
        letter.set("bizstatus", "registered");
        Store.save("gm_receiveletter", letter); // what the unlogout operation (outside this module) stores
        list.select(letter.getPkValue());
        list.operate("unlogout");
        // The letter was stored as cancelled when the list opened, so the grid shows registered
        // only if it reloaded from the store after the operation.
        assertEquals("registered", grid.getData().get(0).getString("bizstatus"));
    }

    @Test
    public void orgFilterHasNoDefault() {
        // The loop passes on an empty column list, so the size assertion after it is what requires
        // exactly one column.
        for (FilterColumn column : list.getFilterColumns()) {
            assertNull(column.getDefaultValue());
        }
        assertEquals(1, list.getFilterColumns().size());
    }
}
