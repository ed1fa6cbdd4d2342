// Stand-in for the host platform's transaction handle (kd.bos.db.tx.TXHandle): closing it commits, unless
// markRollback was called.
package kd.bos.db.tx;

import java.sql.Connection;

public class TXHandle implements AutoCloseable {

    private final Connection connection;

    private boolean rollback;

    private boolean closed;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public void markRollback() {
        this.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(connection, rollback);
        }
    }
}
