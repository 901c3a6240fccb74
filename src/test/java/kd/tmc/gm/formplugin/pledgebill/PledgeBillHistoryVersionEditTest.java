/*
 * Tests the history-version tab of an opened pledge bill. Each change-history record holds a
 * Base64-serialized snapshot of the bill and becomes one row of the entryentity grid, with record
 * fields under h_ keys and snapshot fields under a_ keys. setUp resets the shared test store,
 * saves a currency, an org, a user and one pledge bill, and records version 1.0 before opening the
 * bill, so the tab is loaded when the bill opens. The tests follow the row hyperlinks into child
 * views and check that submitting a change reloads the grid from the store.
 */
package kd.tmc.gm.formplugin.pledgebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class PledgeBillHistoryVersionEditTest {
    private DynamicObject cny;
    private DynamicObject user;
    private DynamicObject pledge;
    /**
     * The opened pledge bill that every test drives and reads back.
     */
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        TestData.org("华东公司", cny);
        user = TestData.save("bos_user", "name", "张三");
        pledge = TestData.save("gm_pledgebill", "billno", "P-1", "pledgename", "厂房", "attribute", "mortgage",
                "currencyid", cny, "currentappraisedvalue", new BigDecimal("900"), "creator", user, "modifier", user);
        // This is recorded before openBill, so the history tab already holds exactly one row when
        // each test starts.
        history("1.0", "旧厂房", "700");
        bill = Host.openBill("gm_pledgebill", pledge.getPkValue());
    }

    /**
     * Builds a snapshot by loading the stored bill, setting its name and appraised value, and
     * saving it Base64-serialized as a change-history record. Every record uses apply id 55, which
     * the first test expects both in h_applyid and as the pk of the linked apply bill.
     */
    private void history(String version, String name, String value) {
        DynamicObject old = Store.get("gm_pledgebill", pledge.getPkValue());
        old.set("pledgename", name);
        old.set("currentappraisedvalue", new BigDecimal(value));
        TestData.save("fbp_billchangehistory", "billid", pledge.getPkValue(), "version", version, "applyid", 55L,
                "billinfo", SerializationUtils.serializeToBase64(old));
    }

    @Test
    public void versionTabListsEachChangeWithTheBillAsItWas() {
        assertTrue(bill.isVisible("tabpage_history"));
        // Only the 1.0 record exists, so there is one row. Its a_ values come from the snapshot
        // (name 旧厂房, value 700), not from the current bill, which was saved with 900.
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals("1.0", bill.getModel().getValue("h_version", 0));
        assertEquals(55L, bill.getModel().getValue("h_applyid", 0));
        assertEquals("旧厂房", bill.getModel().getValue("a_pledgename", 0));
        assertEquals("700", TestData.plain(bill.getModel().getValue("a_currentappraisedvalue", 0)));
        assertEquals(cny.getPkValue(), ((DynamicObject) bill.getModel().getValue("a_currencyid", 0)).getPkValue());
        assertEquals(user.getPkValue(), ((DynamicObject) bill.getModel().getValue("a_creator", 0)).getPkValue());
        assertEquals(user.getPkValue(), ((DynamicObject) bill.getModel().getValue("a_modifier", 0)).getPkValue());
        // The apply-bill link opens a bill whose pk is the record's apply id, 55.
        bill.hyperlink("h_applybillno", 0);
        assertEquals(55L, ((BillShowParameter) bill.lastChild().getFormShowParameter()).getPkId());
    }

    @Test
    public void versionOpensReadOnlyAndIsComparedWithTheCurrentBill() {
        // The version link opens the snapshot itself in a child view.
        bill.hyperlink("h_version", 0);
        StubView version = bill.lastChild();
        assertEquals("抵质押物变更", version.caption(null));
        assertEquals("旧厂房", version.getModel().getValue("pledgename"));
        // The version view must hide each editing button and the history tab, so it stays
        // read-only. The key is passed as the failure message.
        for (String button : new String[] {"bar_new", "bar_del", "bar_save", "bar_submit", "bar_audit", "tabpage_history"}) {
            assertFalse(version.isVisible(button), button);
        }
        // The snapshot differs from the current bill in exactly the two fields that history set,
        // so the message lists those two keys in that order.
        assertEquals("与当前版本相比有修改：pledgename、currentappraisedvalue", version.lastMessage());
    }

    @Test
    public void submittedChangeReloadsTheTab() {
        // The 2.0 record is saved after the bill opened, so the grid still shows one row until
        // submitchange reloads it. The new row lands at index 1.
        history("2.0", "新厂房", "950");
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity"));
        bill.operate("submitchange");
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals("新厂房", bill.getModel().getValue("a_pledgename", 1));
    }
}
