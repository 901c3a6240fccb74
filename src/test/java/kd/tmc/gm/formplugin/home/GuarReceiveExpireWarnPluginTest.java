/*
 * Checks the home card for received guarantee letters expiring within thirty days, reusing the
 * letter-card helpers to build bills and read the grid. letter() sets org and apply org to the
 * same value before saving again.
 */
package kd.tmc.gm.formplugin.home;

import static kd.tmc.gm.formplugin.home.GuarLetterExpireWarnPluginTest.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.tmc.gm.formplugin.TestData;

public class GuarReceiveExpireWarnPluginTest {

    private static void letter(DynamicObject org, Object... bill) {
        DynamicObject letter = TestData.save("gm_receiveletter", bill);
        letter.set("org", org);
        letter.set("applyorg", org);
        Store.save("gm_receiveletter", letter);
    }

    @Test
    public void cardListsLiveReceivedLettersOfOurOrgsExpiringWithinThirtyDays() {
        TestData.reset();
        DynamicObject org = TestData.org("华东公司", TestData.currency("CNY"));
        // R2 and R20 are listed soonest first; R40 is too far out, and Rclaim, Rsave and Xother
        // fail on business status, bill status and org.
        letter(org, bill("R20", 20, "C", "registered"));
        letter(org, bill("R2", 2, "C", "registered"));
        letter(org, bill("R40", 40, "C", "registered"));
        letter(org, bill("Rclaim", 2, "C", "claimed"));
        letter(org, bill("Rsave", 2, "A", "registered"));
        letter(GuarLetterExpireWarnPluginTest.outsideOrg(), bill("Xother", 2, "C", "registered"));
        assertEquals(Arrays.asList("R2 20 2", "R20 200 20"), GuarLetterExpireWarnPluginTest.rows("gm_receive_expire"));
        // The card's apply org must resolve to a full org with its name.
        DynamicObject row = TestData.open("gm_receive_expire").getModel().getEntryEntity("entryentity").get(0);
        assertEquals("华东公司", row.getDynamicObject("applyorg").getString("name"));
    }
}
