// Stand-in for the treasury framework's TmcBusinessBaseHelper: base currencies and exchange rates from stored rows.
package kd.tmc.fbp.common.helper;

import static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.toLong;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data read here:
 * - the org's base currency: bos_org.basecurrency (a bd_currency object or its id);
 * - exchange rates: bd_exrate rows {currency, tocurrency (bd_currency objects or ids), rate, effectdate (may be empty)},
 *   meaning 1 currency = rate tocurrency from effectdate on; the latest row effective on the date wins, a reverse row
 *   is used as 1 / rate. One rate table serves every org.
 */
public class TmcBusinessBaseHelper {

    private static final String ORG = "bos_org";
    private static final String CURRENCY = "bd_currency";
    private static final String EXRATE = "bd_exrate";

    // the org's stored base currency (a bd_currency object), or null
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, ORG);
        if (org == null || !org.containsProperty("basecurrency")) {
            return null;
        }
        Object ccy = org.get("basecurrency");
        if (ccy instanceof DynamicObject) {
            return (DynamicObject) ccy;
        }
        long ccyId = toLong(ccy);
        return ccyId == 0L ? null : BusinessDataServiceHelper.loadSingle(ccyId, CURRENCY);
    }

    // how many target-currency units one source-currency unit is worth on the date; null when no stored rate applies
    public static BigDecimal getExchangeRate(Long srcCurrencyId, Long tarCurrencyId, Long orgId, Date date) {
        if (srcCurrencyId == null || tarCurrencyId == null) {
            return null;
        }
        if (srcCurrencyId.longValue() == tarCurrencyId.longValue()) {
            return BigDecimal.ONE;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(EXRATE, "currency,tocurrency,rate,effectdate", new QFilter[0]);
        BigDecimal direct = latestRate(rows, srcCurrencyId, tarCurrencyId, date);
        if (direct != null) {
            return direct;
        }
        BigDecimal reverse = latestRate(rows, tarCurrencyId, srcCurrencyId, date);
        return reverse == null ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
    }

    // one row per distinct currency id: tarcurrency (the id) and rate (to the base currency; null when none is stored); flag: unused
    public static DataSet getExChangeDataSet(List<Long> currencyIds, long baseCurrencyId, long orgId, Date date, boolean flag) {
        List<Object[]> rows = new ArrayList<>();
        for (Long ccyId : new LinkedHashSet<>(currencyIds)) {
            if (ccyId == null) {
                continue;
            }
            rows.add(new Object[]{ccyId, getExchangeRate(ccyId, baseCurrencyId, orgId, date)});
        }
        return new DataSet(new String[]{"tarcurrency", "rate"}, rows);
    }

    // the form id of a bill type: the module's bill types are form ids already
    public static String getBillFormId(String billType) {
        return billType;
    }

    // the nonzero rate from -> to effective on the date (any date when none is given) with the latest effect date
    private static BigDecimal latestRate(DynamicObjectCollection rows, long from, long to, Date date) {
        BigDecimal latest = null;
        Date latestDate = null;
        for (DynamicObject row : rows) {
            BigDecimal rate = row.getBigDecimal("rate");
            Date effect = row.getDate("effectdate");
            if (toLong(row.get("currency")) != from || toLong(row.get("tocurrency")) != to || rate == null || rate.signum() == 0
                    || (date != null && effect != null && effect.after(date))) {
                continue;
            }
            if (latest == null || (effect != null && (latestDate == null || effect.after(latestDate)))) {
                latest = rate;
                latestDate = effect;
            }
        }
        return latest;
    }
}
