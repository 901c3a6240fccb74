// Stand-in for the Kingdee platform's DB: id generation for the in-memory store.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public final class DB {

    private static final AtomicLong NEXT = new AtomicLong(100000000L);

    private DB() {
    }

    public static long genLongId(String table) {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }
}
