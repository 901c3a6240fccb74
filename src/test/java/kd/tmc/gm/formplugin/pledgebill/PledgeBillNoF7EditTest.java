/*
 * Tests the picker behind a new pledge bill's pledgetextno field. Its behaviour depends on the
 * source of the chosen pledge type: deposit, finance, fixedassets, or none. setUp saves two orgs
 * and a fixed-type investment variety, opens a new bill, and sets the real-right owner to the
 * second org. The tests check four things: that typing is refused for sourced types; that a click
 * needs both a source and an owner; which source bills the picker lists; and how a picked row
 * fills the pledge, with the pick reset when the type changes or the number is cleared.
 */
package kd.tmc.gm.formplugin.pledgebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.Host;
import kd.bos.stub.StubView;
import kd.tmc.gm.formplugin.TestData;

public class PledgeBillNoF7EditTest {
    private DynamicObject org;
    private DynamicObject other;
    private DynamicObject fixedVariety;
    private StubView bill;
    private IDataModel model;

    @BeforeEach
    public void setUp() {
        TestData.reset();
        other = TestData.org("华南公司", null);
        org = TestData.org("华东公司", null);
        fixedVariety = TestData.save("cim_investvarieties", "name", "三月定存", "investtype", "fixed");
        bill = Host.newBill("gm_pledgebill");
        model = bill.getModel();
        bill.type("realrightpersonid", org.getPkValue());
    }

    /**
     * Saves a new pledge type with the given source and returns its pk. A null source gives a type
     * with no source.
     */
    private Object type(String source) {
        return TestData.save("gm_pledgetype", "source", source).getPkValue();
    }

    /**
     * Each call saves a fresh type, sets it on the bill, clicks the number field, and returns the
     * picker that opened.
     */
    private StubView picker(String source) {
        bill.type("pledgetypeid", type(source));
        bill.click("pledgetextno");
        return bill.lastChild();
    }

    /**
     * Fails unless the picker lists exactly one row and that row is the expected bill.
     */
    private void assertShowsOnly(String source, DynamicObject expected) {
        DynamicObjectCollection rows = picker(source).listData();
        assertEquals(1, rows.size());
        assertEquals(expected.getPkValue(), rows.get(0).getPkValue());
    }

    /**
     * Every deposit shares number D-1, audited status C, a surplus of 5000 and an expiry of
     * 2026-04-01. Only the business status and the owner vary.
     */
    private DynamicObject deposit(String bizStatus, DynamicObject owner) {
        return TestData.save("cim_deposit", "number", "D-1", "investvarieties", fixedVariety, "billstatus", "C",
                "bizstatus", bizStatus, "org", owner, "surplusamount", new BigDecimal("5000"),
                "intdate", TestData.date("2026-01-01"), "expiredate", TestData.date("2026-04-01"));
    }

    @Test
    public void typingANumberOfASourcedTypeIsRefused() {
        bill.type("pledgetypeid", type("deposit"));
        // For a sourced type, typing returns false and leaves a message telling the user to pick
        // by click.
        assertFalse(bill.type("pledgetextno", "D-9"));
        assertEquals("存款管理非空来源，不能直接输入，请通过点击选择。", bill.lastMessage());
        // With a type that has no source, the same text is accepted.
        bill.type("pledgetypeid", type(null));
        assertTrue(bill.type("pledgetextno", "D-9"));
    }

    @Test
    public void clickOpensThePickerOfTheTypesSource() {
        // No type is chosen yet, so the click is refused with a message that names the field key
        // pledgetypeid.
        bill.click("pledgetextno");
        assertEquals("pledgetypeid空来源，不能通过点击选择，请直接输入。", bill.lastMessage());
        // With the owner cleared to 0, the click is refused and the user is asked to choose the
        // owner first.
        model.setValue("realrightpersonid", 0L);
        bill.click("pledgetextno");
        assertEquals("请先选择物权人。", bill.lastMessage());
    }

    @Test
    public void pickersShowTheOwnersFreeAuditedSourceBills() {
        // Of three cards, only the owner's audited card is listed. The status-A card and the card
        // of the other org are left out.
        DynamicObject card = TestData.save("fa_card_real", "billstatus", "C", "org", org);
        TestData.save("fa_card_real", "billstatus", "A", "org", org);
        TestData.save("fa_card_real", "billstatus", "C", "org", other);
        assertShowsOnly("fixedassets", card);

        // d2 is left out because a status-A release names it as its source bill. The other org's
        // deposit and the redeemed one are left out too, which leaves only d1.
        DynamicObject d1 = deposit("subscribe_done", org);
        DynamicObject d2 = deposit("subscribe_part", org);
        deposit("subscribe_done", other);
        deposit("redeemed", org);
        TestData.save("cim_release", "sourcebillid", d2.getPkValue(), "billstatus", "A");
        assertShowsOnly("deposit", d1);

        // f2 is left out because a status-B redeem bill names it as its source.
        DynamicObject f1 = TestData.save("cim_finsubscribe", "billstatus", "C", "finservicestatus", "subscribe_part", "org", org);
        DynamicObject f2 = TestData.save("cim_finsubscribe", "billstatus", "C", "finservicestatus", "subscribe_done", "org", org);
        TestData.save("cim_redeem", "sourcebillid", f2.getPkValue(), "billstatus", "B");
        assertShowsOnly("finance", f1);
    }

    @Test
    public void pickedSourceBillFillsThePledge() {
        DynamicObject d1 = deposit("subscribe_done", org);
        // Closing the picker with the deposit row fills the pk, the number, the name from the
        // variety, the initial value from the 5000 surplus, and the end date from the expiry. It
        // also disables originalvalue.
        picker("deposit").close(Host.rows("cim_deposit", d1.getPkValue()));
        assertEquals(d1.getPkValue(), model.getValue("pledgeno"));
        assertEquals("D-1", model.getValue("pledgetextno"));
        assertEquals("三月定存", model.getValue("pledgename"));
        assertEquals("5000", TestData.plain(model.getValue("initialappraisedvalue")));
        assertEquals(TestData.date("2026-04-01"), model.getValue("enddate"));
        assertFalse(bill.isEnabled("originalvalue"));

        DynamicObject f1 = TestData.save("cim_finsubscribe", "number", "F-1", "redeemway", "copies_redeem",
                "surpluscopies", new BigDecimal("100"), "iopv", new BigDecimal("1.05"));
        picker("finance").close(Host.rows("cim_finsubscribe", f1.getPkValue()));
        assertEquals("F-1", model.getValue("pledgetextno"));
        // For a bill redeemed by copies, the original value is 100 surplus copies times 1.05,
        // which gives 105.
        assertEquals("105", TestData.plain(model.getValue("originalvalue")));

        DynamicObject card = TestData.save("fa_card_real", "assetname", "厂房");
        picker("fixedassets").close(Host.rows("fa_card_real", card.getPkValue()));
        assertEquals("厂房", model.getValue("pledgename"));
        // A fixed-asset card fills the name from assetname and enables originalvalue again.
        assertTrue(bill.isEnabled("originalvalue"));
    }

    @Test
    public void changingTheTypeOrClearingTheNumberResetsThePick() {
        model.setValue("pledgetextno", "D-1");
        model.setValue("pledgeno", 5L);
        // Changing the type clears the number text to an empty string, and clearing the number
        // text resets pledgeno to 0.
        bill.type("pledgetypeid", type(null));
        assertEquals("", model.getValue("pledgetextno"));
        model.setValue("pledgetextno", "D-1");
        model.setValue("pledgeno", 5L);
        bill.type("pledgetextno", "");
        assertEquals(0L, model.getValue("pledgeno"));
    }
}
