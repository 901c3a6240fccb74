/*
 * Configures the shared F7 base plugin for beneficiaries: the text field e_textbeneficiary is
 * paired with its type field e_beneficiarytype and its value field e_beneficiary.
 */
package kd.tmc.gm.formplugin.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 受益人
 *
 */
public class BeneficiaryF7Edit extends AbstractBaseF7Plugin {

    @Override
    protected Map<String, Pair<String, String>> getFieldMap() {
        Map<String, Pair<String, String>> fieldMap = new HashMap<>();
        fieldMap.put("e_textbeneficiary",Pair.of("e_beneficiarytype","e_beneficiary"));
        return fieldMap;
    }

    @Override
    protected boolean skipHandleTypeChangeOnThisPlugin(PropertyChangedArgs e) {
        return false;
    }
}
