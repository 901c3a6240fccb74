/*
 * Manages the guarantee contract usage entry of a letter of guarantee application. loadGContract
 * copies the listed fields of each contract row of the referenced letter of guarantee into this
 * bill's entry. showGContract reports whether a credit limit is set.
 */
package kd.tmc.gm.formplugin.letterofguaapply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保函申请的担保合同使用分录（entry_gcontract）
 */
public class LetterOfGuaApplyGuaUseEntryPlugin extends AbstractBillPlugIn {
    private static final String GCONTRACT_ENTRY = "entry_gcontract";
    private static final String[] GCONTRACT_FIELDS = {"gcontract", "gratio", "gamount", "gcontractamount",
            "gcontractcurrency", "gexchrate", "gcomment"};

    /**
     * 使用授信额度时才有担保合同使用分录（由授信关联的担保合同带出）
     */
    public boolean showGContract() {
        return EmptyUtil.isNoEmpty(this.getModel().getValue("creditlimit"));
    }

    /**
     * 按原保函的担保合同分录重建本单分录
     */
    public void loadGContract() {
        // The dirty flag is saved here and restored at the end, so refilling the entry does not by
        // itself mark the bill as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        List<Map<String, Object>> entryList = new ArrayList<>(16);
        DynamicObject letterOfGuarantee = (DynamicObject) this.getModel().getValue("letterofguarantee");
        if (letterOfGuarantee != null) {
            DynamicObject letter = TmcDataServiceHelper.loadSingle(letterOfGuarantee.getPkValue(), "gm_letterofguarantee");
            for (DynamicObject gcRow : letter.getDynamicObjectCollection(GCONTRACT_ENTRY)) {
                Map<String, Object> entry = new HashMap<>(16);
                // Only the fields in GCONTRACT_FIELDS are copied, under the same names on both
                // forms.
                for (String field : GCONTRACT_FIELDS) {
                    entry.put(field, gcRow.get(field));
                }
                entryList.add(entry);
            }
        }
        TmcViewInputHelper.batchFillEntity(GCONTRACT_ENTRY, (AbstractFormDataModel) this.getModel(), entryList);
        this.getView().updateView(GCONTRACT_ENTRY);
        this.getModel().setDataChanged(dataChanged);
    }
}
