/*
 * Tests the revaluation dialog gm_pledge_update, opened directly with the custom parameters that
 * the list passes: appraised value 900, pledged total 600, pk 77 and a currency pk. The dialog
 * must copy these into its model, with the history value starting equal to the current value. Its
 * updateconfirm operation must refuse a value that is not positive and run for a positive one.
 */
package kd.tmc.gm.formplugin.pledgebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class PledgeBillUpdateEditPluginTest {
    private DynamicObject cny;
    private StubView dialog;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gm_pledge_update");
        p.setCustomParam("currentappraisedvalue", new BigDecimal("900"));
        p.setCustomParam("totalpledgevalue", new BigDecimal("600"));
        p.setCustomParam("id", 77L);
        p.setCustomParam("currencyid", cny.getPkValue());
        // The dialog reads these parameters when it opens, so they are set before Host.open.
        dialog = Host.open(p);
    }

    @Test
    public void dialogStartsFromTheBillsValues() {
        assertEquals("900", TestData.plain(dialog.getModel().getValue("currentappraisedvalue")));
        // The history value starts as the incoming current value, 900.
        assertEquals("900", TestData.plain(dialog.getModel().getValue("historyappraisedvalue")));
        assertEquals("600", TestData.plain(dialog.getModel().getValue("totalpledgevalue")));
        assertEquals(77L, dialog.getModel().getValue("id"));
        assertEquals(cny.getPkValue(), ((DynamicObject) dialog.getModel().getValue("currencyid")).getPkValue());
    }

    @Test
    public void confirmNeedsAPositiveValue() {
        // Zero is refused with a message and no operation is recorded. After 800, updateconfirm
        // runs exactly once.
        dialog.type("currentappraisedvalue", "0");
        dialog.operate("updateconfirm");
        assertEquals("请输入大于0的评估价值。", dialog.lastMessage());
        assertTrue(dialog.getOperations().isEmpty());
        dialog.type("currentappraisedvalue", "800");
        dialog.operate("updateconfirm");
        assertEquals(Collections.singletonList("updateconfirm"), dialog.getOperations());
    }
}
