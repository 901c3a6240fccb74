// Stand-in glue: runs a bill conversion (the platform's BOTP push) from stored source bills to new target bills.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * Field mapping by name: each target (Store.newObject of the target form) takes the source's same-named header fields
 * (not the id) and, for each same-named entry, one row per source row with its same-named fields. Then every conversion
 * plug-in that the target's metadata names for this source (`convert <sourceFormId> <class>`) gets afterFieldMapping
 * with the targets (each with value "ConvertSource": the list of its source rows) and the source type's properties by
 * name. The targets are returned unsaved.
 */
public final class Convert {

    private static final String CONVERT_SOURCE = "ConvertSource";

    private Convert() {
    }

    public static List<DynamicObject> run(String sourceFormId, String targetFormId, Object... sourcePks) {
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> result = new ArrayList<>();
        DynamicObjectType sourceType = null;
        // One target per source bill. A platform conversion rule can also merge several source
        // bills into one target, which this stub never does.
        for (Object pk : sourcePks) {
            DynamicObject source = Store.get(sourceFormId, pk);
            if (source == null) {
                throw new IllegalArgumentException("no " + sourceFormId + " #" + pk);
            }
            sourceType = source.getDataEntityType();
            DynamicObject target = Store.newObject(targetFormId);
            Operations.copyFields(source, target);
            ExtendedDataEntity ext = new ExtendedDataEntity(target);
            ext.setValue(CONVERT_SOURCE, new ArrayList<>(Collections.singletonList(source)));
            targets.add(targetFormId, ext);
            result.add(target);
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        if (sourceType != null) {
            for (IDataEntityProperty p : sourceType.getProperties()) {
                if (p instanceof DynamicProperty) {
                    fldProperties.put(p.getName(), (DynamicProperty) p);
                }
            }
        }
        Meta meta = Meta.of(targetFormId);
        String pluginClass = meta == null ? null : meta.getConverts().get(sourceFormId);
        if (pluginClass != null) {
            AbstractConvertPlugIn plugin = newPlugin(pluginClass);
            plugin.setTgtMainType(meta.getType());
            plugin.afterFieldMapping(new AfterFieldMappingEventArgs(targets, fldProperties));
        }
        return result;
    }

    private static AbstractConvertPlugIn newPlugin(String className) {
        try {
            return (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create conversion plug-in " + className, ex);
        }
    }
}
