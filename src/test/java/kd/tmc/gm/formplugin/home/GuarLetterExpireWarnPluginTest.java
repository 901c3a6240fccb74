/*
 * Checks the home card that lists guarantee letters expiring soon. Each letter is stored by
 * bill(), which fixes its status, business status, expiry offset from today and an amount of ten
 * times that offset, and then letter(), which sets its org, apply org and reissue flag. rows()
 * opens a card form and reads each grid row back as "billno amount days"; it and the other static
 * helpers are also used for the received-letter card.
 */
package kd.tmc.gm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.tmc.gm.formplugin.TestData;

public class GuarLetterExpireWarnPluginTest {
    /**
     * Taken once when the class loads, and shared by bill() and rows().
     */
    private static final Date TODAY = kd.tmc.fbp.common.util.DateUtils.getCurrentDate();

    // "billno amount days-to-expiry" of each row of the card's grid
    static List<String> rows(String formId) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : TestData.open(formId).getModel().getEntryEntity("entryentity")) {
            // Integer division, so a letter expiring in 5 days gives 5.
            long days = (row.getDate("expiredate").getTime() - TODAY.getTime()) / DateUtils.MILLIS_PER_DAY;
            list.add(row.getString("billno") + " " + row.getBigDecimal("amount").intValue() + " " + days);
        }
        return list;
    }

    static Object[] bill(String billno, int days, String status, String bizstatus) {
        // Amount is days × 10, so the printed amount also identifies the row, for example 5 days
        // gives 50.
        return new Object[]{"billno", billno, "billstatus", status, "bizstatus", bizstatus, "amount", new BigDecimal(days * 10),
                "expiredate", DateUtils.addDays(TODAY, days)};
    }

    static DynamicObject outsideOrg() {
        // Built and given id 999 but not saved, so it is not one of the stored orgs.
        DynamicObject outside = Store.newObject("bos_org");
        outside.set("id", 999L);
        return outside;
    }

    private static void letter(DynamicObject org, DynamicObject applyOrg, boolean reissue, Object... bill) {
        DynamicObject letter = TestData.save("gm_letterofguarantee", bill);
        // Org, apply org and reissue flag are set on the saved bill, which is then saved again.
        letter.set("org", org);
        letter.set("applyorg", applyOrg);
        letter.set("isreissue", reissue);
        Store.save("gm_letterofguarantee", letter);
    }

    @Test
    public void cardListsLiveLettersOfOurOrgsExpiringWithinThirtyDaysSoonestFirst() {
        TestData.reset();
        DynamicObject org = TestData.org("华东公司", TestData.currency("CNY"));
        DynamicObject outside = outsideOrg();
        // Kept: L0, L5 (changing), R12 (a reissue whose org is outside but whose apply org is
        // ours) and L30, listed by days left.
        letter(org, org, false, bill("L30", 30, "C", "registered"));
        letter(org, org, false, bill("L5", 5, "C", "changing"));
        letter(outside, org, true, bill("R12", 12, "C", "registered"));
        letter(org, org, false, bill("L0", 0, "C", "registered"));
        // Left out: 31 days, already expired, cancelled, claimed, status B, and a non-reissued
        // letter of an outside org.
        letter(org, org, false, bill("L31", 31, "C", "registered"));
        letter(org, org, false, bill("Lpast", -1, "C", "registered"));
        letter(org, org, false, bill("Lcancel", 3, "C", "cancelled"));
        letter(org, org, false, bill("Lclaim", 3, "C", "claimed"));
        letter(org, org, false, bill("Lsubmit", 3, "B", "registered"));
        letter(outside, org, false, bill("Xother", 3, "C", "registered"));
        assertEquals(Arrays.asList("L0 0 0", "L5 50 5", "R12 120 12", "L30 300 30"), rows("gm_letter_expire"));
    }
}
