/*
 * Checks the home-page histogram of guarantee duty per guaranteed party. Each contract() call
 * stores a contract with one guarantor and one loan-type use, so a party's duty follows from
 * balance, exchange rate and currency rate. Tests open the chart form on the stored data and
 * compare its categories and single bar series.
 */
package kd.tmc.gm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.tmc.gm.formplugin.TestData;

public class GuarDutyAnalysisHistogramChartPluginTest {
    private DynamicObject cny;
    private long ourOrg;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        ourOrg = TestData.org("华东公司", cny).getLong("id");
    }

    // status: billstatus + bizstatus; one guarantee use of balance * exchrate in the contract currency
    static DynamicObject contract(String party, DynamicObject ccy, String status, long guarantor, int balance, int exchrate) {
        // For example, "Cdoing" gives billstatus C and bizstatus doing.
        DynamicObject c = TestData.save("gm_guaranteecontract", "billstatus", status.substring(0, 1),
                "bizstatus", status.substring(1), "guaranteedorgtext", party, "currency", ccy);
        TestData.row(c, "entry_guaranteeorg", "a_guaranteeorg", guarantor);
        // The use is always audited and of loan type, so the chart's own filters decide what is
        // counted.
        TestData.save("gm_guaranteeuse", "gcontract", c, "billstatus", "C", "gsrcbilltype", "cfm_loanbill",
                "gdebtbalance", new BigDecimal(balance), "gexchrate", new BigDecimal(exchrate));
        return c;
    }

    private static HistogramChart chart() {
        return TestData.open("gm_guarduty_chart").getControl("histogramchartap");
    }

    @Test
    public void dutyOfAuditedOpenContractsOfOurGuarantorsIsSummedPerPartyInBaseCurrency() {
        DynamicObject usd = TestData.currency("USD");
        TestData.rate(usd, cny, "7");
        // Party 甲: 100 × 1 USD at rate 7 = 700, plus 30 CNY = 730.
        contract("甲公司", usd, "Cdoing", ourOrg, 100, 1);
        contract("甲公司", cny, "Cdoing", ourOrg, 30, 1);
        // Party 乙: 50 × 2 = 100; the credit-limit use of 900 added next is not counted.
        DynamicObject c = contract("乙公司", cny, "Cdoing", ourOrg, 50, 2);
        TestData.save("gm_guaranteeuse", "gcontract", c, "billstatus", "C", "gsrcbilltype", "cfm_creditlimit",
                "gdebtbalance", new BigDecimal(900), "gexchrate", BigDecimal.ONE);
        // Left out: closed (丙), not audited (丁), and a guarantor outside our orgs (戊).
        contract("丙公司", cny, "Cclosed", ourOrg, 10, 1);
        contract("丁公司", cny, "Bdoing", ourOrg, 10, 1);
        contract("戊公司", cny, "Cdoing", 999L, 10, 1);

        HistogramChart chart = chart();
        // Categories run from smallest to largest duty, so 乙 (100) comes before 甲 (730).
        assertEquals(Arrays.asList("乙公司", "甲公司"), chart.getYAxis().getCategorys());
        assertArrayEquals(new Number[]{new BigDecimal("100.000000"), new BigDecimal("730.000000")},
                ((BarSeries) chart.getSeries().get(0)).getData());
    }

    @Test
    public void chartShowsTheFifteenLargestAscending() {
        // With an empty store the chart has no series.
        assertTrue(chart().getSeries().isEmpty());
        // Sixteen parties with duties 1 to 16; the smallest, 公司1, falls out of the top fifteen.
        for (int i = 1; i <= 16; i++) {
            contract("公司" + i, cny, "Cdoing", ourOrg, i, 1);
        }
        HistogramChart chart = chart();
        assertEquals("提供担保 责任金额前15", chart.getName().toString());
        List<String> parties = chart.getYAxis().getCategorys();
        assertEquals(Arrays.asList(15, "公司2", "公司16"), Arrays.asList(parties.size(), parties.get(0), parties.get(14)));
        BarSeries bars = (BarSeries) chart.getSeries().get(0);
        assertEquals("担保责任金额", bars.getName());
        // Values carry six decimals.
        assertEquals(Arrays.asList(15, "2.000000", "16.000000"), Arrays.asList(bars.getData().length,
                bars.getData()[0].toString(), bars.getData()[14].toString()));
        assertTrue(chart.isBound());
    }
}
