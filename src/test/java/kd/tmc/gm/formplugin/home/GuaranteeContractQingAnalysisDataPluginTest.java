/*
 * Checks the Qing analysis data provider behind the guarantee duty card. provider() opens a form
 * and takes its plugin of the given type. meta() prints the provider's entity key, pk field and
 * columns. rows() loads page 1, checks each named column's position in the index, and makes sure
 * page 2 is null. The data test builds contracts with the histogram test's helper, so both report
 * the same duty per party.
 */
package kd.tmc.gm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.tmc.gm.formplugin.TestData;

public class GuaranteeContractQingAnalysisDataPluginTest {
    private static final String FORM = "gm_guarantee_qing";

    static IQingDataProvider provider(String formId, Class<? extends IQingDataProvider> type) {
        return TestData.open(formId).plugin(type);
    }

    // "entity:pk" then "key:name:fieldtype:entity" of each column
    static String meta(String formId, Class<? extends IQingDataProvider> type) {
        // Example entry: "dutyamount:担保责任金额:2:gm_guarantee_qing".
        QingMeta meta = provider(formId, type).getMeta(formId);
        List<String> list = new ArrayList<>();
        list.add(meta.getEntryEntities().get(0).getKey() + ":" + meta.getEntryEntities().get(0).getPkFieldName());
        for (Field f : meta.getColumns()) {
            list.add(f.getKey() + ":" + f.getName() + ":" + f.getFieldType() + ":" + f.getEntity());
        }
        return list.toString();
    }

    // the rows of a full load, after checking the index; a paged load gives nothing
    static Object[][] rows(String formId, Class<? extends IQingDataProvider> type, String... index) {
        IQingDataProvider provider = provider(formId, type);
        // Page size 1000 is enough for every row in one page.
        QingData data = provider.getData(formId, 1, 1000);
        for (int i = 0; i < index.length; i++) {
            // The i-th named key must sit at column i of each row.
            assertEquals(i, (int) data.getDataindex().get(index[i]));
        }
        assertNull(provider.getData(formId, 2, 1000));
        return data.getRows().toArray(new Object[0][]);
    }

    @Test
    public void metaOffersGuaranteedPartyAndDutyAmount() {
        // Field type 1 for the party text and 2 for the amount.
        assertEquals("[" + FORM + ":id, guaranteedorgtext:被担保公司:1:" + FORM + ", dutyamount:担保责任金额:2:" + FORM + "]",
                meta(FORM, GuaranteeContractQingAnalysisDataPlugin.class));
    }

    @Test
    public void dataIsTheCardsDutyPerGuaranteedPartyInIndexOrder() {
        TestData.reset();
        DynamicObject cny = TestData.currency("CNY");
        DynamicObject usd = TestData.currency("USD");
        long org = TestData.org("华东公司", cny).getLong("id");
        TestData.rate(usd, cny, "7");
        // 甲: 100 × 1 USD at rate 7 = 700; 乙: 50 CNY, so 乙 comes first in ascending order.
        GuarDutyAnalysisHistogramChartPluginTest.contract("甲公司", usd, "Cdoing", org, 100, 1);
        GuarDutyAnalysisHistogramChartPluginTest.contract("乙公司", cny, "Cdoing", org, 50, 1);
        assertEquals("[[乙公司, 50.000000], [甲公司, 700.000000]]",
                Arrays.deepToString(rows(FORM, GuaranteeContractQingAnalysisDataPlugin.class, "guaranteedorgtext", "dutyamount")));
    }
}
