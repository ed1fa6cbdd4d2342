// Stand-in for the host platform's id generator (kd.bos.id.IDService): increasing unique longs for this JVM
// (the database lives in the same JVM), seeded from the clock.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return lastId.incrementAndGet();
    }

    public long[] genLongIds(int count) {
        long last = lastId.addAndGet(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = last - count + 1 + i;
        }
        return ids;
    }
}
