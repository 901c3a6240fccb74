// Stand-in for the treasury framework's TmcOrgDataHelper: the current org and the orgs a user may use (every stored bos_org).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    // permissions allow the user every org in the store
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItemId) {
        // All arguments are ignored here, while the framework's helper filters orgs by the user's
        // permission.
        return allOrgIds();
    }

    public static List<Long> getCacheUserPermission(long userId, String appId, String entity, String permItemId) {
        return allOrgIds();
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    public static DynamicObject getCurrentOrg() {
        return BusinessDataServiceHelper.loadSingle(getCurrentOrgId(), "bos_org", "id,number,name");
    }

    private static List<Long> allOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
