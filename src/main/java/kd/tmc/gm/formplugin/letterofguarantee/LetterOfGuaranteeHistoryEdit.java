/*
 * Configures the shared bill-version tab for letters of guarantee by returning fixed settings that
 * the base class reads. These settings are the entry-to-key mapping, the modify tab and entry
 * names, the columns to show, the version and apply-number fields, the hidden toolbar buttons, the
 * title and the apply-bill entity. The current bill's contract data is loaded by its id and
 * serialized for the base class as a Base64 string.
 */
package kd.tmc.gm.formplugin.letterofguarantee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.formplugin.common.billversion.AbstractBillVersionTabEdit;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;

/**
 * 保函历史版本查看插件
 *
 */
public class LetterOfGuaranteeHistoryEdit extends AbstractBillVersionTabEdit{

    protected Map<String, String> getEntryNameAndEntryKey() {
        // Maps the entry_gcontract entry to the gcontract key.
        Map<String, String> map = new HashMap<>();
        map.put("entry_gcontract", "gcontract");
        return map;
    }

    protected String getModifyTabName() {
        return "tabmodify";
    }

    protected String getModifyEntryName() {
        return "modifyinfo";
    }

    protected List<String> getShowFieldProp() {
        // Bill fields use the a_ prefix, and base-data references add .id, so applyorg becomes
        // a_applyorg.id. The h_ fields are listed without either.
        String prefix = "a_";
        String suffix = ".id";
        List<String> show = new ArrayList<>(30);
        show.add(prefix + "applyorg" + suffix);
        show.add("h_version");
        show.add(prefix + "bizdate");
        show.add(prefix + "guaranteetype" + suffix);
        show.add(prefix + "guaranteevariety" + suffix);
        show.add(prefix + "finorginfo" + suffix);
        show.add(prefix + "amount");
        show.add(prefix + "currency" + suffix);
        show.add(prefix + "beneficiarytype");
        show.add(prefix + "textbeneficiary");
        show.add(prefix + "creator" + suffix);
        show.add(prefix + "modifier" + suffix);
        show.add(prefix + "modifytime");
        show.add("h_reason");
        show.add("h_applybillno");
        show.add("h_id");
        show.add("h_applyid");
        return show;
    }

    protected String getClickVersion() {
        return "h_version";
    }

    protected String getClickApplyNo() {
        return "h_applybillno";
    }

    protected List<String> getHiddenButton() {
        // Hides the save, submit, delete, audit, track and modify buttons in the version view.
        return Arrays.asList("bar_save", "bar_submit", "bar_submitandnew", "bar_del", "bar_audit",
                "bar_track", "bar_modify");
    }

    protected LocaleString getFormTitle() {
        return new LocaleString(ResManager.loadKDString("改函版本明细","LetterOfGuaranteeHistoryEdit_0","tmc-gm-formplugin", new Object[0]));
    }

    protected String getBizBillInfo() {
        // The model's id must be set, since it is cast to Long and used to load the contract data
        // that is then serialized.
        return SerializationUtils.serializeToBase64(GuaranteeContractHelper.getLetterOfGua((Long) getModel().getValue("id")));
    }

    protected String getApplyBillEntity() {
        return "gm_letterofguaapply";
    }
}
