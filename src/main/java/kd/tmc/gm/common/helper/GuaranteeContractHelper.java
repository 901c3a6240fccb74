/*
 * Sums the debt balances that a guarantee contract currently covers and looks up the live balances
 * behind them. Both duty-amount methods call calcDutyAmt. It loads the contract's audited
 * guarantee-use rows once and passes that collection to getLetterCreditMap and getLoanBillMap, so
 * each source type costs one query rather than one per row. A use row whose source balance is
 * found is valued from that balance and its ratio; otherwise its stored debt balance is used. The
 * result is then converted to the contract currency.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 担保合同：担保责任金额、担保使用的债务余额、保函快照。
 */
public class GuaranteeContractHelper {

    /** 担保合同的分录（与变更比较时的基础属性一一对应） */
    public static final List<String> CONTRACT_ENTRY_NAMES = Collections.unmodifiableList(Arrays.asList(
            "entry_guaranteeorg", "entry_guaranteedorg", "ensureentity", "ensureamtentity", "morentity", "pletgageentity"));

    /**
     * Columns read from gm_guaranteeuse; calcDutyAmt and srcBillFilter need gsrcbilltype,
     * gsrcbillid, gratio, gdebtbalance, gdebtcurrency and gexchrate among them.
     */
    private static final String USE_PROPS = "gsrcbillid,gsrcbillno,gsrcbilltype,gdebtcurrency,gdebtamount,gdebtbalance,"
            + "gratio,gexchrate,gdebtstartdate,gdebtenddate,gcontract";
    private static final String LETTER_CREDIT = "lc_lettercredit";
    /**
     * Source bill types whose outstanding principal is read from cfm_loanbill; the list is both
     * the srcBillFilter type set and the test in calcDutyAmt.
     */
    private static final List<String> LOAN_BILL_TYPES = Arrays.asList(
            "cfm_loanbill_b_l", "cfm_loanbill_e_l", "cfm_loanbill", "cim_invest_loanbill");

    /**
     * 担保责任金额（含授信额度）
     */
    public static BigDecimal getContractDutyAmt(Long contractId) {
        return calcDutyAmt(contractId, true);
    }

    /**
     * 担保责任金额（不含授信额度）
     */
    public static BigDecimal getContractDutyAmtExcludeCreditLimit(Long contractId) {
        return calcDutyAmt(contractId, false);
    }

    /**
     * 信用证 id -> 信用证未了余额
     */
    public static Map<Long, BigDecimal> getLetterCreditMap(DynamicObjectCollection useRows) {
        Map<Long, BigDecimal> map = new HashMap<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(LETTER_CREDIT, "id,balance",
                srcBillFilter(useRows, Collections.singletonList(LETTER_CREDIT)).toArray());
        for (DynamicObject row : rows) {
            // A letter of credit with no balance gets no entry, so calcDutyAmt falls back to the
            // use row's own gdebtbalance.
            if (row.getBigDecimal("balance") != null) {
                map.put(row.getLong("id"), row.getBigDecimal("balance"));
            }
        }
        return map;
    }

    /**
     * 借款单 id -> 未还本金（已结清的为 0）
     */
    public static Map<Long, BigDecimal> getLoanBillMap(DynamicObjectCollection useRows) {
        Map<Long, BigDecimal> map = new HashMap<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query("cfm_loanbill", "id,notrepayamount,drawtype",
                srcBillFilter(useRows, LOAN_BILL_TYPES).toArray());
        for (DynamicObject row : rows) {
            // A closed-out loan maps to zero rather than being skipped, so its use rows add
            // nothing instead of falling back to their stored balance.
            if ("closeout".equals(row.getString("drawtype"))) {
                map.put(row.getLong("id"), BigDecimal.ZERO);
            } else if (row.getBigDecimal("notrepayamount") != null) {
                map.put(row.getLong("id"), row.getBigDecimal("notrepayamount"));
            }
        }
        return map;
    }

    /**
     * 保函（含由担保使用生成的担保合同分录），用作改函版本快照
     */
    public static DynamicObject getLetterOfGua(Long letterId) {
        if (letterId == null || letterId == 0L) {
            return null;
        }
        DynamicObject letter = TmcDataServiceHelper.loadSingle(letterId, "gm_letterofguarantee");
        if (letter != null) {
            GuaranteeUseHelper.genContractUseInfo(letter);
        }
        return letter;
    }

    // 已审核、未到期的担保使用记录的债务余额之和，折算为合同币种
    private static BigDecimal calcDutyAmt(Long contractId, boolean withCreditLimit) {
        BigDecimal sum = BigDecimal.ZERO;
        if (contractId == null || contractId == 0L) {
            return sum;
        }
        QFilter useFilter = new QFilter("gcontract.id", "=", contractId);
        useFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection uses = QueryServiceHelper.query("gm_guaranteeuse", USE_PROPS, useFilter.toArray());
        DynamicObject contract = QueryServiceHelper.queryOne("gm_guaranteecontract", "currency",
                new QFilter("id", "=", contractId).toArray());
        // With no contract row the currency id is 0, so every use with a non-zero debt currency is
        // treated as foreign and converted.
        long contractCcyId = contract == null ? 0L : contract.getLong("currency");
        // Both maps are built from all audited rows before removeExpireData runs, so they can hold
        // ids the loop never looks up.
        Map<Long, BigDecimal> letterCreditMap = getLetterCreditMap(uses);
        Map<Long, BigDecimal> loanBillMap = getLoanBillMap(uses);
        DynamicObject[] liveUses = GuaranteeUseHelper.removeExpireData(uses.toArray(new DynamicObject[0]));
        for (DynamicObject use : liveUses) {
            String srcType = use.getString("gsrcbilltype");
            // The check uses the form id resolved by TmcBusinessBaseHelper, not the raw
            // gsrcbilltype, so any type mapped to cfm_creditlimit is skipped.
            if (!withCreditLimit && "cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(srcType))) {
                continue;
            }
            long srcId = use.getLong("gsrcbillid");
            BigDecimal ratio = ObjectUtils.defaultIfNull(use.getBigDecimal("gratio"), BigDecimal.ZERO);
            BigDecimal balance = ObjectUtils.defaultIfNull(use.getBigDecimal("gdebtbalance"), BigDecimal.ZERO);
            BigDecimal srcBalance = LETTER_CREDIT.equals(srcType) ? letterCreditMap.get(srcId)
                    : LOAN_BILL_TYPES.contains(srcType) ? loanBillMap.get(srcId) : null;
            if (srcBalance != null) {
                // Example: a source balance of 2000 with gratio 60 gives 120000, then divided by
                // Constants.ONE_HUNDRED and rounded half-up to four decimals. A missing ratio
                // counts as zero, so such a row adds nothing.
                balance = srcBalance.multiply(ratio).divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP);
            }
            long debtCcyId = use.getLong("gdebtcurrency");
            BigDecimal rate = use.getBigDecimal("gexchrate");
            // All four conditions are needed. A null rate or zero balance leaves the amount
            // unchanged, and a debt currency of 0 counts as the contract currency.
            if (debtCcyId != 0L && debtCcyId != contractCcyId && balance.signum() != 0 && rate != null) {
                balance = balance.multiply(rate);
            }
            sum = sum.add(balance);
        }
        return sum;
    }

    // 来源单据类型在 srcTypes 内的担保使用记录的来源单据
    private static QFilter srcBillFilter(DynamicObjectCollection useRows, List<String> srcTypes) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : useRows) {
            // Source ids of 0 are left out so the filter holds only real bill ids.
            if (srcTypes.contains(row.getString("gsrcbilltype")) && row.getLong("gsrcbillid") != 0L) {
                ids.add(row.getLong("gsrcbillid"));
            }
        }
        return new QFilter("id", "in", ids);
    }
}
