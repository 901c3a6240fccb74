// Stand-in for the Kingdee platform's AbstractConvertPlugIn: the base of a bill conversion plug-in.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {
    private DynamicObjectType tgtMainType;

    public DynamicObjectType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(DynamicObjectType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }
}
