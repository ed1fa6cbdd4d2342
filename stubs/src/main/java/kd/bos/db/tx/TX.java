// Stand-in for the host platform's transaction scope (kd.bos.db.tx.TX): requiresNew opens a new transaction on
// the H2 database, used by the calling thread's SQL and ORM work until the handle is closed.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.H2Database;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle(H2Database.beginTransaction());
    }

    static void end(Connection connection, boolean rollback) {
        H2Database.endTransaction(connection, rollback);
    }
}
