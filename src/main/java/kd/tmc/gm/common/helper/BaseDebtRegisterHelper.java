/*
 * Static read access to debt registrations by primary key, unique code or group id. The
 * unique-code path runs a light id-only query first and then loads the full record. Blank keys
 * return null or an empty array before any query runs.
 */
package kd.tmc.gm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 债务登记（gm_debt_register）的读取
 */
public class BaseDebtRegisterHelper {

    private static final String ENTITY = "gm_debt_register";

    public static DynamicObject loadSingleDebtRegisterById(Long id) {
        // Zero is treated like null and yields null without a load.
        if (id == null || id == 0L) {
            return null;
        }
        return TmcDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * 按唯一码取完整的登记数据，没有则 null
     */
    public static DynamicObject loadDebtRegisterByUniqueCode(String uniqueCode) {
        DynamicObject idRow = loadSingleDebtRegisterByUniqueCode(uniqueCode);
        // This takes two round trips: queryOne finds the id, then loadSingle reads the full
        // record.
        return idRow == null ? null : TmcDataServiceHelper.loadSingle(idRow.getPkValue(), ENTITY);
    }

    /**
     * 按唯一码取登记数据的主键（只含 id），没有则 null
     */
    public static DynamicObject loadSingleDebtRegisterByUniqueCode(String uniqueCode) {
        if (uniqueCode == null || uniqueCode.isEmpty()) {
            return null;
        }
        return QueryServiceHelper.queryOne(ENTITY, "id", new QFilter("uniquecode", "=", uniqueCode).toArray());
    }

    /**
     * 同组的全部登记数据（id、bindid）
     */
    public static DynamicObject[] loadDebtRegisterByGroupId(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return new DynamicObject[0];
        }
        // Only id and bindid are requested for each row of the group.
        return TmcDataServiceHelper.load(ENTITY, "id,bindid", new QFilter("groupid", "=", groupId).toArray());
    }
}
