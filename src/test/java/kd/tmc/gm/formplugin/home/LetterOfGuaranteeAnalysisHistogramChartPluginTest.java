/*
 * Checks the letter-of-guarantee pie card on form gm_letter_chart. It covers which letters count,
 * how each amount is converted into the org's base currency and grouped, and how slices are ranked
 * and capped. setUp wipes TestData and creates CNY plus an org whose base currency is CNY.
 * letter() saves bills and chart() opens the form afresh, so each chart reflects only the bills
 * saved before that call. finOrg and slices are static because the received-letter chart test
 * reuses them.
 */
package kd.tmc.gm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.tmc.gm.formplugin.TestData;

public class LetterOfGuaranteeAnalysisHistogramChartPluginTest {
    private DynamicObject cny;
    private DynamicObject org;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        org = TestData.org("华东公司", cny);
    }

    /**
     * Saves a financial institution with the given type number; a null bankCate leaves bank_cate
     * empty instead of saving a category record.
     */
    static DynamicObject finOrg(String name, String type, String bankCate) {
        return TestData.save("bd_finorginfo", "name", name, "finorgtype", TestData.save("bd_finorgtype", "number", type),
                "bank_cate", bankCate == null ? null : TestData.save("bd_bankcate", "name", bankCate));
    }

    // "name=amount" of each slice of the card's pie
    static List<String> slices(PieChart chart) {
        List<String> list = new ArrayList<>();
        for (ItemValue v : ((PieSeries) chart.getSeries().get(0)).getData()) {
            // stripTrailingZeros plus toPlainString turns a scaled sum such as 100.000000 into
            // "100", so the expected strings do not depend on the scale the plugin uses.
            list.add(v.getName() + "=" + ((BigDecimal) v.getValue()).stripTrailingZeros().toPlainString());
        }
        return list;
    }

    /**
     * The applicant is always the test's own org, while org is the issuing org passed in, which
     * lets a test model a letter reissued by an org outside ours.
     */
    private void letter(DynamicObject finOrg, DynamicObject ccy, int amount, DynamicObject org, boolean reissue, String status) {
        TestData.save("gm_letterofguarantee", "billstatus", status, "org", org, "applyorg", this.org, "isreissue", reissue,
                "finorginfo", finOrg, "currency", ccy, "amount", new BigDecimal(amount));
    }

    private static PieChart chart() {
        return TestData.open("gm_letter_chart").getControl("piechartap");
    }

    @Test
    public void auditedLettersOfOurOrgsAreSummedPerBankCategoryInBaseCurrency() {
        DynamicObject usd = TestData.currency("USD");
        TestData.rate(usd, cny, "7");
        DynamicObject outside = GuarLetterExpireWarnPluginTest.outsideOrg();
        DynamicObject trust = finOrg("中信信托", "FI-002", "信托");
        // The expected slices group the two FI-014 branches under their shared bank category: 10
        // USD at rate 7 gives 70, plus 30 CNY, for 100. The trust institution keeps its own name:
        // 50 from our org plus 20 reissued by the outside org gives 70. The non-reissued outside
        // letter and the status-B letter are left out, and the 其它 slice still appears with 0.
        letter(finOrg("工行北京分行", "FI-014", "工商银行"), usd, 10, org, false, "C");
        letter(finOrg("工行上海分行", "FI-014", "工商银行"), cny, 30, org, false, "C");
        letter(trust, cny, 50, org, false, "C");
        letter(trust, cny, 20, outside, true, "C");
        letter(trust, cny, 1000, outside, false, "C");
        letter(trust, cny, 1000, org, false, "B");
        assertEquals(Arrays.asList("工商银行=100", "中信信托=70", "其它=0"), slices(chart()));
    }

    @Test
    public void pieShowsTheEightLargestAndTheRestAsOther() {
        // With no letters saved the chart has no series at all, not an empty one.
        assertTrue(chart().getSeries().isEmpty());
        for (int i = 1; i <= 10; i++) {
            letter(finOrg("机构" + i, "FI-002", null), cny, i, org, false, "C");
        }
        PieChart chart = chart();
        assertEquals("保函金额", chart.getSeries().get(0).getName());
        // Ten institutions hold 1 to 10; the eight largest (10 down to 3) get their own slices and
        // the remaining 2 + 1 = 3 goes to 其它.
        assertEquals(Arrays.asList("机构10=10", "机构9=9", "机构8=8", "机构7=7", "机构6=6", "机构5=5", "机构4=4", "机构3=3",
                "其它=3"), slices(chart));
        assertTrue(chart.isBound());
    }
}
