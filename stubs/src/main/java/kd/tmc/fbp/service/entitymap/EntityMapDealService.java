// Stand-in for the treasury framework's entity-mapping service: no extension fields are configured here.
package kd.tmc.fbp.service.entitymap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class EntityMapDealService {

    // the source's extension fields to select: none (a modifiable list, callers add to it)
    public List<String> getExtSelectorProp(String targetEntity, String sourceEntity, String bizRangeType, boolean flag) {
        return new ArrayList<>();
    }

    // fills the model's extension fields from the sources: none are configured
    public void execute(DynamicObject[] sources, IDataModel model, String bizRangeType) {
    }
}
