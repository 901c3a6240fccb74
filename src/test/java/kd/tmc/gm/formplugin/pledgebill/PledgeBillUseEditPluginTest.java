/*
 * Tests the usage view gm_pledge_use, which opens with a pledge pk as custom parameter id. Its
 * header copies the pledge's fields, and its pledgeuseentity grid lists the guarantee contracts
 * whose mortgage or pledge entries take that pledge. setUp saves the pledge and three contracts:
 * C-1 audited with a 300 mortgage row, plus a 999 row for another pledge; C-2 in status A with 50;
 * and C-3 in status B with 100 in the pledge entry. It also saves an audited guarantee use of C-1
 * with a debt balance of 250.
 */
package kd.tmc.gm.formplugin.pledgebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class PledgeBillUseEditPluginTest {
    private DynamicObject cny;
    private DynamicObject pledge;
    private DynamicObject c3;
    private StubView use;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        cny = TestData.currency("CNY");
        DynamicObject type = TestData.save("gm_pledgetype", "number", "房产");
        pledge = TestData.save("gm_pledgebill", "billno", "P-1", "realright", "org", "realrightpersonid", 5L,
                "realrightpersontext", "华东公司", "pledgetypeid", type, "pledgename", "厂房",
                "currencyid", cny, "currentappraisedvalue", new BigDecimal("900"), "pledgerate", new BigDecimal("60"),
                "totalpledgevalue", new BigDecimal("540"), "pledgevalue", new BigDecimal("140"));
        DynamicObject c1 = contract("C-1", "C", "morentity", "m_pleg", "300");
        // This second mortgage row of C-1 points at another pledge, so its 999 must not appear.
        TestData.row(c1, "morentity", "m_pleg", TestData.save("gm_pledgebill"), "m_amount", new BigDecimal("999"));
        contract("C-2", "A", "morentity", "m_pleg", "50");
        c3 = contract("C-3", "B", "cpletgageentity", "cp_pleg", "100");
        TestData.save("gm_guaranteeuse", "gcontract", c1, "billstatus", "C", "gdebtcurrency", cny.getPkValue(), "gdebtbalance", new BigDecimal("250"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gm_pledge_use");
        p.setCustomParam("id", pledge.getPkValue());
        use = Host.open(p);
    }

    /**
     * The amount key is derived from the pledge key: m_pleg becomes m_amount and cp_pleg becomes
     * cp_amount. All contracts share bizstatus doing, the currency, the party texts and the end
     * date.
     */
    private DynamicObject contract(String billNo, String status, String entry, String field, String amount) {
        DynamicObject c = TestData.save("gm_guaranteecontract", "billno", billNo, "billstatus", status, "bizstatus", "doing",
                "currency", cny, "guaranteeorgtext", "华东公司", "guaranteedorgtext", "子公司", "creditortext", "工商银行",
                "enddate", TestData.date("2026-12-31"));
        TestData.row(c, entry, field, pledge, field.replace("pleg", "amount"), new BigDecimal(amount));
        return c;
    }

    /**
     * h reads a header value; v reads a grid value at a row.
     */
    private Object h(String key) {
        return use.getModel().getValue(key);
    }

    private Object v(String key, int row) {
        return use.getModel().getValue(key, row);
    }

    @Test
    public void headerShowsThePledge() {
        assertEquals(Arrays.asList(pledge.getPkValue(), "P-1", "org", 5L, "华东公司", "厂房"), Arrays.asList(h("id"),
                h("billno"), h("realright"), h("realrightpersonid"), h("realrightpersontext"), h("pledgename")));
        assertEquals("房产", ((DynamicObject) h("pledgetypeid")).getString("number"));
        assertEquals(cny.getPkValue(), ((DynamicObject) h("currencyid")).getPkValue());
        assertEquals(Arrays.asList("900", "60", "540", "140"), Arrays.asList(TestData.plain(h("currentappraisedvalue")),
                TestData.plain(h("pledgerate")), TestData.plain(h("totalpledgevalue")), TestData.plain(h("pledgevalue"))));
    }

    @Test
    public void gridListsTheUnsavedContractRowsThatTakeThePledge() {
        // There are two rows, C-1 and then C-3. C-2, in status A, is left out, along with its 50.
        assertEquals(2, use.getModel().getEntryRowCount("pledgeuseentity"));
        assertEquals(Arrays.asList("C-1", "C-3"), Arrays.asList(v("et_guaranteecontract", 0), v("et_guaranteecontract", 1)));
        assertEquals(Arrays.asList("300", "100"), Arrays.asList(TestData.plain(v("et_pledgeamount", 0)), TestData.plain(v("et_pledgeamount", 1))));
        // The duty amount of 250 is the debt balance of C-1's audited guarantee use.
        assertEquals("250", TestData.plain(v("et_dutyamount", 0)));
        assertEquals(Arrays.asList("doing", "华东公司", "子公司", "工商银行"), Arrays.asList(v("et_pledgestatus", 0),
                v("et_guaranteeorg", 0), v("et_guaranteedorg", 0), v("et_creditor", 0)));
        assertEquals(cny.getPkValue(), ((DynamicObject) v("et_currency", 0)).getPkValue());
        assertEquals(TestData.date("2026-12-31"), v("et_enddate", 0));
    }

    @Test
    public void contractLinkOpensTheClickedRowsContract() {
        // Row 1 is C-3, so the link opens C-3's contract in view status.
        use.hyperlink("et_guaranteecontract", 1);
        BillShowParameter p = (BillShowParameter) use.lastChild().getFormShowParameter();
        assertEquals("gm_guaranteecontract", p.getFormId());
        assertEquals(c3.getPkValue(), p.getPkId());
        assertEquals(BillOperationStatus.VIEW, p.getBillStatus());
    }
}
