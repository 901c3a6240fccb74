/*
 * Supplies the guarantee-contract settings to a shared basedata picker (F7) plugin. getFieldMap
 * maps each text field key to a pair naming that row's type field (left) and value field (right).
 * getF7FormId turns a guarantee type value into the list form to open. Two hooks then narrow that
 * list. addCustomFilter hides records already chosen in the same ensure entry. getCustomFilter
 * reads the current model and applies rules by type: it excludes the form's own organisation or
 * guarantors, or restricts financial institutions to bank or non-bank.
 */
package kd.tmc.gm.formplugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

public class GuarnateeContractF7Edit extends AbstractBaseF7Plugin {
    public static final String ID = "id";
    public static final String ORG = "org";
    /**
     * Dotted path to the institution's type, compared with the bank category value in
     * getCustomFilter.
     */
    public static final String FINORGTYPE_TYPE = "finorgtype.type";

    @Override
    protected Map<String, Pair<String, String>> getFieldMap() {
        // The three ensure text fields here are also the only ones that get the duplicate-removal
        // filter in getRemoveDuplicationFilter.
        Map<String, Pair<String, String>> fieldMap = new HashMap<>();
        fieldMap.put("a_guaranteeorgtext", Pair.of("a_guaranteetype", "a_guaranteeorg"));
        fieldMap.put("b_guaranteedorgtext", Pair.of("b_reguaranteetype", "b_guaranteedorg"));
        fieldMap.put("q_guaranteedorgtext", Pair.of("q_reguaranteetype", "q_guaranteedorg"));
        fieldMap.put("creditortext", Pair.of("creditortype", "creditor"));
        fieldMap.put("e_ensuretext", Pair.of("e_type", "e_ensure"));
        fieldMap.put("a_ensuretext", Pair.of("a_type", "a_ensure"));
        fieldMap.put("ce_ensuretext", Pair.of("ce_type", "ce_ensure"));
        return fieldMap;
    }

    @Override
    protected void addCustomFilter(String textField, ListShowParameter lsp) {
        super.addCustomFilter(textField, lsp);
        // The filter is appended to the parameter's own filter list, so it combines with whatever
        // the base class set. A null result adds nothing.
        List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();
        QFilter filter = getRemoveDuplicationFilter(textField);
        if (filter != null) {
            lspQFilter.add(filter);
        }
    }

    private QFilter getRemoveDuplicationFilter(String textField) {
        QFilter qFilter = null;
        // Each text field goes with the entry it lives in. For example, e_ensuretext excludes
        // every id already picked in ensureentity's e_ensure column. Any other field gets null, so
        // no extra filter.
        if ("e_ensuretext".equals(textField)) {
            qFilter = createRemoveDuplicationFilter("ensureentity", "e_ensure", "id", "not in");
        }
        if ("a_ensuretext".equals(textField)) {
            qFilter = createRemoveDuplicationFilter("ensureamtentity", "a_ensure", "id", "not in");
        }
        if ("ce_ensuretext".equals(textField)) {
            qFilter = createRemoveDuplicationFilter("censureentity", "ce_ensure", "id", "not in");
        }
        return qFilter;
    }

    @Override
    protected String getF7FormId(String type) {
        // Scans the enum in declaration order and returns the first form id whose value equals the
        // type. An unknown or null type returns null.
        for (GuaranteeTypeEnum value : GuaranteeTypeEnum.values()) {
            if (value.getValue().equals(type)) {
                return value.getFormid();
            }
        }
        return null;
    }

    private QFilter createRemoveDuplicationFilter(String entityName, String filedName, String filterFieldName,
                                                  String qcp) {
        // Collects the chosen ids from every row of the entry. Rows whose id reads 0 are skipped.
        // For rows with 101, 0 and 205, the result is "id not in [101, 205]".
        ArrayList<Long> ids = new ArrayList<>(10);
        DynamicObjectCollection ensureEntities = getModel().getEntryEntity(entityName);
        for (DynamicObject dynamicObject : ensureEntities) {
            long id = dynamicObject.getLong(filedName);
            if (id != 0) {
                ids.add(id);
            }
        }
        // With no ids, null is returned rather than a filter over an empty list.
        if (EmptyUtil.isNoEmpty(ids)) {
            return new QFilter(filterFieldName, qcp, ids);
        }
        return null;
    }

    /**
     * 根据文本字段和类型返回F7的附加过滤条件：
     * 资金组织类型下排除本单资金组织或已选的担保企业，银行/非银行类型下按金融机构类别过滤
     *
     * @param textField
     * @param type
     * @return
     */
    @Override
    protected QFilter getCustomFilter(String textField, String type) {
        // Read once here but used only by the same-organisation check below.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (GuaranteeTypeEnum.TMCORG.getValue().equals(type)) {
            // 获得已填写的担保企业
            if ("creditortext".equals(textField)) {
                // The creditor list excludes every guarantor filled in entry_guaranteeorg. Rows
                // with an empty a_guaranteeorg are dropped, and the filter is returned even when
                // no guarantor remains.
                DynamicObjectCollection guaOrgEntry = getModel().getEntryEntity("entry_guaranteeorg");
                List<Object> guaOrgIds = guaOrgEntry.stream().filter(row -> EmptyUtil.isNoEmpty(row.get("a_guaranteeorg")))
                        .map(row -> row.get("a_guaranteeorg")).collect(Collectors.toList());
                return new QFilter(ID, "not in", guaOrgIds);
            }
            // The guarantor and guaranteed fields exclude the form's own org, but only when org is
            // set. Other text fields under this type fall through to the checks below.
            List<String> needExcludeOwnFields = Arrays.asList("a_guaranteeorgtext", "b_guaranteedorgtext");
            if (needExcludeOwnFields.contains(textField) && EmptyUtil.isNoEmpty(org)) {
                return new QFilter(ID, "!=", org.getPkValue());
            }
        }
        // Only these four text fields are narrowed by bank category. For type TMCBANK on
        // e_ensuretext the filter is finorgtype.type = BANK; for TMCNOTBANK it is finorgtype.type
        // != BANK. Any other combination returns null.
        List<String> needFilterFields = Arrays.asList("a_guaranteeorgtext", "creditortext", "e_ensuretext", "a_ensuretext");
        if (GuaranteeTypeEnum.TMCBANK.getValue().equals(type) && needFilterFields.contains(textField)) {
            return new QFilter(FINORGTYPE_TYPE, "=", FinOrgTypeEnum.BANK.getValue());
        }
        if (GuaranteeTypeEnum.TMCNOTBANK.getValue().equals(type) && needFilterFields.contains(textField)) {
            return new QFilter(FINORGTYPE_TYPE, "!=", FinOrgTypeEnum.BANK.getValue());
        }
        return null;
    }
}
