/*
 * Sets up the F7 fields that the base plugin handles for receive letters, mapping textbeneficiary
 * to the beneficiarytype and beneficiary pair. Type changes are always handled by this plugin.
 */
package kd.tmc.gm.formplugin.receiveletter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.gm.formplugin.common.AbstractBaseF7Plugin;

import org.apache.commons.lang3.tuple.Pair;

public class ReceiveLetterTypeF7Edit extends AbstractBaseF7Plugin {
    @Override
    protected Map<String, Pair<String, String>> getFieldMap() {
        Map<String, Pair<String, String>> fieldMap = new HashMap<>(1);
        fieldMap.put("textbeneficiary", Pair.of("beneficiarytype", "beneficiary"));
        return fieldMap;
    }

    @Override
    protected boolean skipHandleTypeChangeOnThisPlugin(PropertyChangedArgs e) {
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        // Besides the base handling, a guaranteeway change also triggers the inherited
        // guaranteePropChange.
        if("guaranteeway".equals(e.getProperty().getName())){
            guaranteePropChange(e);
        }
    }
}
