// Stand-in for the Kingdee platform's DBServiceHelper: global id generation.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DB.genLongId("global");
    }
}
