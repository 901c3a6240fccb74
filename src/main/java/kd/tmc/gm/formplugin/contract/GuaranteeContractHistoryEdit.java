/*
 * Configures the shared bill-version tab for guarantee contracts. It sets which entries to compare
 * and the field that identifies rows in each. It also sets the tab and entry holding modification
 * info, the columns to show, and the version and apply-number columns that respond to clicks.
 * Finally it sets the toolbar buttons to hide, the form title, and the apply-bill entity. The
 * current contract is loaded by its id and handed on as a Base64 serialized string.
 */
package kd.tmc.gm.formplugin.contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.common.billversion.AbstractBillVersionTabEdit;

/**
 * 担保合约历史版本
 *
 */
public class GuaranteeContractHistoryEdit extends AbstractBillVersionTabEdit {

    @Override
    protected Map<String, String> getEntryNameAndEntryKey() {
        // Each key is an entry name and each value is the field identifying its rows when versions
        // are compared.
        Map<String, String> map = new HashMap<>();
        // 信用
        map.put("ensureentity", "e_ensure");
        // 信用增级
        map.put("ensureamtentity", "a_ensure");
        // 抵押
        map.put("morentity", "m_pleg");
        // 质押
        map.put("pletgageentity", "p_pleg");
        // 被担保授信条件
        map.put("censureentity", "ce_ensure");
        // 抵押条件
        map.put("cmorentity", "cm_pleg");
        // 质押条件
        map.put("cpletgageentity", "cp_pleg");
        // 被担保方
        map.put("entry_guaranteedorg", "b_guaranteedorg");
        return map;
    }

    @Override
    protected String getModifyTabName() {
        return "tabmodify";
    }

    @Override
    protected String getModifyEntryName() {
        return "modifyinfo";
    }

    @Override
    protected List<String> getShowFieldProp() {
        // The z_ prefix builds the snapshot column names. The .id suffix is added only to org,
        // currency, creator and modifier, giving for example z_org.id.
        String prefix = "z_";
        String suffix = ".id";
        List<String> show = new ArrayList<>(30);
        show.add(prefix + "org" + suffix);
        show.add("h_version");
        show.add(prefix + "guaranteeorgtext");
        show.add(prefix + "guaranteedorgtext");
        show.add(prefix + "creditortext");
        show.add(prefix + "guaranteeway");
        show.add(prefix + "currency" + suffix);
        show.add(prefix + "amount");
        show.add(prefix + "creator" + suffix);
        show.add(prefix + "modifier" + suffix);
        show.add(prefix + "modifytime");
        // h_ columns are added without the prefix.
        show.add("h_applybillno");
        show.add("h_id");
        show.add("h_applyid");
        return show;
    }

    @Override
    protected String getClickVersion() {
        return "h_version";
    }

    @Override
    protected String getClickApplyNo() {
        return "h_applybillno";
    }

    @Override
    protected List<String> getHiddenButton() {
        // These seven buttons are hidden on the history form.
        return Arrays.asList("bar_new", "bar_save", "bar_submit", "bar_submitandnew", "bar_del",
                "bar_audit", "bar_print");
    }

    @Override
    protected LocaleString getFormTitle() {
        return new LocaleString(ResManager.loadKDString("担保变更历史版本", "GuaranteeContractHistoryEdit_0", "tmc-gm-formplugin",
                new Object[0]));
    }

    @Override
    protected String getBizBillInfo() {
        // Loads the full gm_guaranteecontract record for the model's id and serializes it to
        // Base64 for the base class.
        return SerializationUtils.serializeToBase64(
                TmcDataServiceHelper.loadSingle(getModel().getValue("id"), "gm_guaranteecontract"));
    }

    @Override
    protected String getApplyBillEntity() {
        return "gm_guaranteeapply";
    }
}
