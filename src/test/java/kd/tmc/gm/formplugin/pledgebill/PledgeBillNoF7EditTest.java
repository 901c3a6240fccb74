package kd.tmc.gm.formplugin.pledgebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class PledgeBillNoF7EditTest {
    private DynamicObject org;
    private DynamicObject other;
    private DynamicObject fixedVariety;
    private StubView bill;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        DynamicObject cny = TestData.currency("CNY");
        other = TestData.org("华南公司", cny);
        org = TestData.org("华东公司", cny);
        fixedVariety = TestData.save("cim_investvarieties", "name", "三月定存", "investtype", "fixed");
        bill = Host.newBill("gm_pledgebill");
        bill.type("realrightpersonid", org.getPkValue());
    }

    private Object type(String source) {
        return TestData.save("gm_pledgetype", "number", source, "source", source).getPkValue();
    }

    /** Chooses a pledge type of this source and clicks the number: the picker that opens. */
    private StubView picker(String source) {
        bill.type("pledgetypeid", type(source));
        bill.click("pledgetextno");
        return bill.lastChild();
    }

    private static List<Object> shown(StubView picker) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : picker.listData()) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    private DynamicObject deposit(String number, String bizStatus, DynamicObject owner) {
        return TestData.save("cim_deposit", "number", number, "investvarieties", fixedVariety, "billstatus", "C",
                "bizstatus", bizStatus, "org", owner, "surplusamount", new BigDecimal("5000"),
                "intdate", TestData.date("2026-01-01"), "expiredate", TestData.date("2026-04-01"));
    }

    @Test
    public void typingANumberOfASourcedTypeIsRefused() {
        bill.type("pledgetypeid", type("deposit"));
        assertFalse(bill.type("pledgetextno", "D-9"));
        assertEquals("存款管理非空来源，不能直接输入，请通过点击选择。", bill.lastMessage());
        bill.type("pledgetypeid", type(null));
        assertTrue(bill.type("pledgetextno", "D-9"));
    }

    @Test
    public void clickOpensThePickerOfTheTypesSource() {
        bill.getModel().setValue("realrightpersonid", 0L);
        bill.click("pledgetextno");
        assertEquals("请先选择物权人。", bill.lastMessage());
        bill.type("realrightpersonid", org.getPkValue());
        bill.click("pledgetextno");
        assertEquals("pledgetypeid空来源，不能通过点击选择，请直接输入。", bill.lastMessage());
        ListShowParameter p = (ListShowParameter) picker("finance").getFormShowParameter();
        assertEquals("cim_finsubscribe", p.getBillFormId());
        assertEquals("pledgetextno", p.getCloseCallBack().getActionId());
    }

    @Test
    public void pickersShowTheOwnersFreeAuditedSourceBills() {
        DynamicObject card = TestData.save("fa_card_real", "number", "FA-1", "billstatus", "C", "org", org);
        TestData.save("fa_card_real", "number", "FA-2", "billstatus", "A", "org", org);
        TestData.save("fa_card_real", "number", "FA-3", "billstatus", "C", "org", other);
        assertEquals(Arrays.asList(card.getPkValue()), shown(picker("fixedassets")));

        DynamicObject d1 = deposit("D-1", "subscribe_done", org);
        DynamicObject d2 = deposit("D-2", "subscribe_part", org);
        deposit("D-3", "subscribe_done", other);
        deposit("D-4", "redeemed", org);
        TestData.save("cim_release", "sourcebillid", d2.getPkValue(), "billstatus", "A");
        TestData.save("cim_deposit", "number", "D-5", "investvarieties", fixedVariety, "billstatus", "A", "org", org,
                "bizstatus", "subscribe_done", "isredepositgenerate", true);
        assertEquals(Arrays.asList(d1.getPkValue()), shown(picker("deposit")));

        DynamicObject f1 = TestData.save("cim_finsubscribe", "number", "F-1", "billstatus", "C", "finservicestatus", "subscribe_part", "org", org);
        DynamicObject f2 = TestData.save("cim_finsubscribe", "number", "F-2", "billstatus", "C", "finservicestatus", "subscribe_done", "org", org);
        TestData.save("cim_redeem", "sourcebillid", f2.getPkValue(), "billstatus", "B");
        assertEquals(Arrays.asList(f1.getPkValue()), shown(picker("finance")));
    }

    @Test
    public void pickedSourceBillFillsThePledge() {
        DynamicObject d1 = deposit("D-1", "subscribe_done", org);
        picker("deposit").close(Host.rows("cim_deposit", d1.getPkValue()));
        assertEquals(d1.getPkValue(), bill.getModel().getValue("pledgeno"));
        assertEquals("D-1", bill.getModel().getValue("pledgetextno"));
        assertEquals("三月定存", bill.getModel().getValue("pledgename"));
        assertEquals("5000", TestData.plain(bill.getModel().getValue("initialappraisedvalue")));
        assertEquals(TestData.date("2026-04-01"), bill.getModel().getValue("enddate"));
        assertFalse(bill.isEnabled("originalvalue"));

        DynamicObject f1 = TestData.save("cim_finsubscribe", "number", "F-1", "investvarieties", fixedVariety, "redeemway", "copies_redeem",
                "surplusamount", new BigDecimal("90"), "surpluscopies", new BigDecimal("100"), "iopv", new BigDecimal("1.05"));
        picker("finance").close(Host.rows("cim_finsubscribe", f1.getPkValue()));
        assertEquals("F-1", bill.getModel().getValue("pledgetextno"));
        assertEquals("105", TestData.plain(bill.getModel().getValue("originalvalue")));

        DynamicObject card = TestData.save("fa_card_real", "number", "FA-1", "assetname", "厂房");
        picker("fixedassets").close(Host.rows("fa_card_real", card.getPkValue()));
        assertEquals("厂房", bill.getModel().getValue("pledgename"));
        assertTrue(bill.isEnabled("originalvalue"));
    }

    @Test
    public void changingTheTypeOrClearingTheNumberResetsThePick() {
        DynamicObject d1 = deposit("D-1", "subscribe_done", org);
        picker("deposit").close(Host.rows("cim_deposit", d1.getPkValue()));
        bill.type("pledgetypeid", type(null));
        assertEquals("", bill.getModel().getValue("pledgetextno"));
        assertEquals(0L, bill.getModel().getValue("pledgeno"));
        bill.type("pledgetextno", "自有房产");
        bill.getModel().setValue("pledgeno", 5L);
        bill.type("pledgetextno", "");
        assertEquals(0L, bill.getModel().getValue("pledgeno"));
    }
}
