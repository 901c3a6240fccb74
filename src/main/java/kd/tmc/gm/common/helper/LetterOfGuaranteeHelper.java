/*
 * Helpers for letters of guarantee: a permission check on bank-reissued letters, and a change test
 * that compares the entry grids of an old and a new bill. The change test reduces each entry to a
 * sorted list of normalized text values of one property. Row order and numeric scale therefore do
 * not count as changes.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 开函登记（gm_letterofguarantee）
 */
public class LetterOfGuaranteeHelper {

    /** 不校验银行转开权限的操作：只读类操作，以及转开申请组织接函 */
    public static final List<String> NOTNEED_PERMISSIONOP = Collections.unmodifiableList(Arrays.asList(
            "view", "refresh", "close", "exportlist", "print", "printpreview", "genreceiveletter"));

    /**
     * 所选保函中有银行转开、且开函组织不在当前用户有权组织内（仅凭转开申请组织可见）的，返回 false
     */
    public static boolean checkPermisionForIsreissue(List<Long> letterIds, String appId) {
        // Organizations the current user is authorized for in this app on gm_letterofguarantee.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                "gm_letterofguarantee", "47150e89000000ac");
        DynamicObjectCollection letters = QueryServiceHelper.query("gm_letterofguarantee", "id,org,isreissue",
                new QFilter("id", "in", letterIds).toArray());
        for (DynamicObject letter : letters) {
            // Letters that are not reissued pass whatever their organization. The first failing
            // letter ends the check.
            if (letter.getBoolean("isreissue") && !orgIds.contains(letter.getLong("org"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 各分录（entryNames 与 basePropKeys 按位置对应）的行数或基础属性有变化时返回 true
     */
    public static boolean isChangePropForEntryGrid(DynamicObject oldBill, DynamicObject newBill,
                                                   List<String> entryNames, List<String> basePropKeys) {
        // Stops at the shorter list, so an entry name without a matching property key is not
        // checked.
        for (int i = 0; i < entryNames.size() && i < basePropKeys.size(); i++) {
            if (isChangePropForEntryGrid(oldBill, newBill, entryNames.get(i), basePropKeys.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 分录行数或分录基础属性（不计顺序）有变化时返回 true
     */
    public static boolean isChangePropForEntryGrid(DynamicObject oldBill, DynamicObject newBill,
                                                   String entryName, String basePropKey) {
        // Lists of different length never compare equal, so adding or removing rows is caught by
        // the same comparison.
        return !basePropValues(oldBill, entryName, basePropKey).equals(basePropValues(newBill, entryName, basePropKey));
    }

    private static List<String> basePropValues(DynamicObject bill, String entryName, String basePropKey) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entryName)) {
            values.add(normalize(row.get(basePropKey)));
        }
        // Sorting makes the comparison ignore row order but keep duplicates. Two rows with the
        // same value therefore differ from one row with it.
        Collections.sort(values);
        return values;
    }

    // 基础资料取主键，数值去掉尾零，空值统一为 ""
    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            BigDecimal number = new BigDecimal(value.toString());
            // Zero and null both map to "", and 1.50 and 1.5 both give "1.5". Clearing an amount
            // to zero is therefore not a change.
            return number.signum() == 0 ? "" : number.stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }
}
