package kd.tmc.gm.formplugin.home;

import static kd.tmc.gm.formplugin.home.GuaranteeContractQingAnalysisDataPluginTest.meta;
import static kd.tmc.gm.formplugin.home.GuaranteeContractQingAnalysisDataPluginTest.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.entity.qing.IQingDataProvider;
import kd.tmc.gm.formplugin.TestData;

public class LetterOfGuaranteeQingAnalysisDataPluginTest {
    private static final String FORM = "gm_letter_qing";

    static void assertFinOrgRows(String form, Class<? extends IQingDataProvider> type) {
        TestData.reset();
        TestData.save(form, "finorginfo", TestData.save("bd_finorginfo", "name", "工商银行"), "amount", new BigDecimal("30"));
        TestData.save(form, "finorginfo", TestData.save("bd_finorginfo", "name", "中信信托"), "amount", new BigDecimal("50"));
        assertArrayEquals(new Object[][]{{"工商银行", new BigDecimal("30")}, {"中信信托", new BigDecimal("50")}},
                rows(form, type, "finorginfo", "amount"));
    }

    @Test
    public void metaOffersFinancialInstitutionAndAmount() {
        assertEquals("[" + FORM + ":id, finorginfo:合作金融机构:1:" + FORM + ", amount:保函金额:2:" + FORM + "]",
                meta(FORM, LetterOfGuaranteeQingAnalysisDataPlugin.class));
    }

    @Test
    public void dataHasOneRowPerStoredRowWithTheInstitutionName() {
        assertFinOrgRows(FORM, LetterOfGuaranteeQingAnalysisDataPlugin.class);
    }
}
