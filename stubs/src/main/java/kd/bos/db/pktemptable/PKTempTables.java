// Stand-in for the host platform's temporary pk tables (kd.bos.db.pktemptable.PKTempTables).
package kd.bos.db.pktemptable;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DBRoute;

public class PKTempTables {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    public static PKTempTable createPKLong(DBRoute route) {
        return new PKTempTable("TMP_PK_" + SEQUENCE.incrementAndGet());
    }
}
