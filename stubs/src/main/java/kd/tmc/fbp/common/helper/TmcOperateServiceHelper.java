// Stand-in for the treasury framework's TmcOperateServiceHelper: running a bill operation on stored bills.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * In this stub an operation only rewrites the status field and saves or deletes the bill, with no
 * validators or operation plugins, so every loaded bill is reported as a success, unlike the
 * platform's operation service, which can reject bills and return errors.
 */
public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return execOperate(operateKey, entity, objs.toArray(new DynamicObject[0]), option);
    }

    /**
     * save stores the objects (an empty status becomes A); submit / audit / unsubmit / unaudit also set billstatus (or status) to B / C / A / A;
     * delete removes them; any other operation stores them as they are.
     */
    public static OperationResult execOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            if ("delete".equals(operateKey)) {
                Store.delete(entity, obj.getPkValue());
            } else {
                String status = statusAfter(operateKey);
                String field = obj.containsProperty("billstatus") ? "billstatus" : obj.containsProperty("status") ? "status" : null;
                if (status != null && field != null) {
                    obj.set(field, status);
                } else if (field != null && (obj.get(field) == null || "".equals(obj.get(field)))) {
                    obj.set(field, BillStatusEnum.SAVE.getValue());
                }
                Store.save(entity, obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    private static String statusAfter(String operateKey) {
        if ("submit".equals(operateKey)) {
            return BillStatusEnum.SUBMIT.getValue();
        }
        if ("audit".equals(operateKey)) {
            return BillStatusEnum.AUDIT.getValue();
        }
        if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
            return BillStatusEnum.SAVE.getValue();
        }
        return null;
    }
}
