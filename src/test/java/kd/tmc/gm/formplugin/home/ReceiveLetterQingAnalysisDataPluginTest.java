/*
 * Checks that the received-letter Qing provider exposes the same fields and per-institution rows
 * as the letter-of-guarantee provider, using gm_receiveletter bills.
 */
package kd.tmc.gm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ReceiveLetterQingAnalysisDataPluginTest {
    private static final String FORM = "gm_receive_qing";

    @Test
    public void metaAndDataOfferTheCardsAmountPerInstitution() {
        assertEquals("[" + FORM + ":id, finorginfo:合作金融机构:1:" + FORM + ", amount:保函金额:2:" + FORM + "]",
                GuaranteeContractQingAnalysisDataPluginTest.meta(FORM, ReceiveLetterQingAnalysisDataPlugin.class));
        LetterOfGuaranteeQingAnalysisDataPluginTest.assertFinOrgRows(FORM, "gm_receiveletter", ReceiveLetterQingAnalysisDataPlugin.class);
    }
}
