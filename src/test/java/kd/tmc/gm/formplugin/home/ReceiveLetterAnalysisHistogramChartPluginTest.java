/*
 * Checks the received-letter pie card on form gm_receive_chart against audited received letters of
 * our org. It reuses finOrg and slices from the letter-of-guarantee chart test.
 */
package kd.tmc.gm.formplugin.home;

import static kd.tmc.gm.formplugin.home.LetterOfGuaranteeAnalysisHistogramChartPluginTest.finOrg;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.gm.formplugin.TestData;

public class ReceiveLetterAnalysisHistogramChartPluginTest {

    /**
     * Unlike the issued-letter helper there is no applicant or reissue flag; only the holding org
     * and the status vary.
     */
    private static void letter(DynamicObject finOrg, DynamicObject ccy, int amount, DynamicObject org, String status) {
        TestData.save("gm_receiveletter", "billstatus", status, "org", org, "finorginfo", finOrg, "currency", ccy,
                "amount", new BigDecimal(amount));
    }

    @Test
    public void receivedLettersOfOurOrgsMakeEightSlicesPerBankCategoryInBaseCurrencyAndOther() {
        TestData.reset();
        DynamicObject cny = TestData.currency("CNY");
        DynamicObject usd = TestData.currency("USD");
        DynamicObject org = TestData.org("华东公司", cny);
        TestData.rate(usd, cny, "7");
        DynamicObject icbc = finOrg("工行北京分行", "FI-014", "工商银行");
        letter(icbc, usd, 10, org, "C");
        letter(finOrg("工行上海分行", "FI-014", "工商银行"), cny, 30, org, "C");
        // Eight more institutions with amounts 1 to 8 make nine candidates in total, one more than
        // the eight slices the card shows.
        for (int i = 1; i <= 8; i++) {
            letter(finOrg("机构" + i, "FI-002", "其他"), cny, i, org, "C");
        }
        // Both 1000 letters must be ignored, one for belonging to an org outside ours and one for
        // not being audited (status B).
        letter(icbc, cny, 1000, GuarLetterExpireWarnPluginTest.outsideOrg(), "C");
        letter(icbc, cny, 1000, org, "B");
        // The bank category totals 70 (10 USD at 7) plus 30, giving 100, and ranks first. 机构8 to
        // 机构2 fill the remaining seven places, and 机构1's 1 becomes 其它=1.
        assertEquals(Arrays.asList("工商银行=100", "机构8=8", "机构7=7", "机构6=6", "机构5=5", "机构4=4", "机构3=3", "机构2=2", "其它=1"),
                LetterOfGuaranteeAnalysisHistogramChartPluginTest.slices(TestData.open("gm_receive_chart").getControl("piechartap")));
    }
}
