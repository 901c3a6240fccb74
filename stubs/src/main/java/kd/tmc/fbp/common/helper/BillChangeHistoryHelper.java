// Stand-in for the treasury framework's BillChangeHistoryHelper: reading a bill snapshot from a change-history record.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Change-history records live in entity fbp_billchangehistory: billid (the changed bill's id), version, reason,
 * applyid / applybillno / applycreate (the change application), creator, createtime, and billinfo (the bill as it was
 * in that version, SerializationUtils.serializeToBase64 of the bill's DynamicObject).
 */
public class BillChangeHistoryHelper {

    public static final String ENTITY = "fbp_billchangehistory";

    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        return SerializationUtils.deSerializeFromBase64(history.getString("billinfo"));
    }
}
