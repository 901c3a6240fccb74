/*
 * Checks the Qing analysis data provider for letters of guarantee: its metadata fields and the
 * per-institution amount rows. assertFinOrgRows is shared with the received-letter provider test,
 * which passes its own form, bill entity and provider class.
 */
package kd.tmc.gm.formplugin.home;

import static kd.tmc.gm.formplugin.home.GuaranteeContractQingAnalysisDataPluginTest.meta;
import static kd.tmc.gm.formplugin.home.GuaranteeContractQingAnalysisDataPluginTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.IQingDataProvider;
import kd.tmc.gm.formplugin.TestData;

public class LetterOfGuaranteeQingAnalysisDataPluginTest {
    private static final String FORM = "gm_letter_qing";

    // the card's figures of two audited bills of the entity: 300 CNY at 工行北京分行, 10 USD at 中信信托 (1 USD = 7 CNY)
    static void assertFinOrgRows(String form, String billEntity, Class<? extends IQingDataProvider> type) {
        // The reset is done here, not in a BeforeEach, because other test classes call this helper
        // directly.
        TestData.reset();
        DynamicObject cny = TestData.currency("CNY");
        DynamicObject usd = TestData.currency("USD");
        DynamicObject org = TestData.org("华东公司", cny);
        TestData.rate(usd, cny, "7");
        TestData.save(billEntity, "billstatus", "C", "org", org, "finorginfo", TestData.save("bd_finorginfo", "name", "工行北京分行"),
                "currency", cny, "amount", new BigDecimal("300"));
        TestData.save(billEntity, "billstatus", "C", "org", org, "finorginfo", TestData.save("bd_finorginfo", "name", "中信信托"),
                "currency", usd, "amount", new BigDecimal("10"));
        // 10 USD at rate 7 becomes 70, and the expected rows carry six decimal places with the
        // trust institution listed before the bank branch.
        assertEquals("[[中信信托, 70.000000], [工行北京分行, 300.000000]]", Arrays.deepToString(rows(form, type, "finorginfo", "amount")));
    }

    @Test
    public void metaOffersFinancialInstitutionAndAmount() {
        // The expected metadata lists the id field and then finorginfo and amount with their
        // captions and type codes 1 and 2, each qualified by the form id.
        assertEquals("[" + FORM + ":id, finorginfo:合作金融机构:1:" + FORM + ", amount:保函金额:2:" + FORM + "]",
                meta(FORM, LetterOfGuaranteeQingAnalysisDataPlugin.class));
    }

    @Test
    public void dataIsTheCardsAmountPerInstitution() {
        assertFinOrgRows(FORM, "gm_letterofguarantee", LetterOfGuaranteeQingAnalysisDataPlugin.class);
    }
}
