package kd.tmc.gm.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.StubView;

/**
 * Shared setup of the tests: an empty store, a current user and org, and stored rows.
 */
public final class TestData {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestData() {
    }

    /** Empties the store; the current user is 1. */
    public static void reset() {
        Store.clear();
        // Every test runs as user 1 unless it changes this itself.
        RequestContext.get().setCurrUserId(1L);
    }

    /** Stores a new object of the entity with the given property/value pairs. */
    public static DynamicObject save(String entity, Object... pairs) {
        // The returned object is the stored one, so its pk can be used as a reference right away.
        return Store.save(entity, set(Store.newObject(entity), pairs));
    }

    /** A currency with two decimals. */
    public static DynamicObject currency(String number) {
        return save("bd_currency", "number", number, "name", number, "amtprecision", 2);
    }

    /** An org with its base currency; it becomes the current org. */
    public static DynamicObject org(String name, DynamicObject baseCurrency) {
        DynamicObject org = save("bos_org", "number", name, "name", name, "basecurrency", baseCurrency);
        // The last org created becomes the current org, so creating a second org also switches the
        // context.
        RequestContext.get().setOrgId(org.getLong("id"));
        return org;
    }

    public static Date date(String text) {
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing. An unparsable text is rethrown as an unchecked exception that carries the
            // text.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** Adds a row to an entry of a stored object and stores the object again; returns the row. */
    public static DynamicObject row(DynamicObject obj, String entry, Object... pairs) {
        DynamicObject row = set(obj.getDynamicObjectCollection(entry).addNew(), pairs);
        // The owner is stored again so the new row is kept in the store and appears when the bill
        // is reopened.
        Store.save(obj.getDataEntityType().getName(), obj);
        return row;
    }

    private static DynamicObject set(DynamicObject obj, Object... pairs) {
        // Pairs must alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    /** Opens a plain form (a home card or an analysis) as the user would. */
    public static StubView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return Host.open(p);
    }

    /** A stored exchange rate: 1 from = rate to, effective from long ago. */
    public static DynamicObject rate(DynamicObject from, DynamicObject to, String rate) {
        // The effective date lies before every date the tests use, so the rate always applies.
        return save("bd_exrate", "currency", from, "tocurrency", to, "rate", new BigDecimal(rate),
                "effectdate", date("2000-01-01"));
    }

    /** An amount as plain text without trailing zeros ("500" for 500.0000), to compare amounts of any scale. */
    public static String plain(Object amount) {
        // This compares amounts regardless of scale: 500.0000 and 500 both give "500", and 1.2E+3
        // gives "1200". Any non-BigDecimal value throws ClassCastException.
        return amount == null ? null : ((BigDecimal) amount).stripTrailingZeros().toPlainString();
    }
}
