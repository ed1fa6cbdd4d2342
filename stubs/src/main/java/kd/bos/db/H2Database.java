// Stand-in for the host platform's databases: ONE in-memory H2 database serves every DBRoute. Tables are created
// from the entity schema files at first use; TX.requiresNew() binds a transaction connection to the thread.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.orm.EntityStore;

public final class H2Database {

    private static final String URL = "jdbc:h2:mem:hrss;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";

    private static volatile JdbcConnectionPool pool;

    private static final ThreadLocal<Deque<Connection>> TX_CONNECTIONS = ThreadLocal.withInitial(ArrayDeque::new);

    private H2Database() {
    }

    /**
     * Work done with a JDBC connection.
     */
    @FunctionalInterface
    public interface SqlWork<T> {

        T run(Connection connection) throws Exception;
    }

    /**
     * Runs the work on the thread's transaction connection, or else on a pooled auto-commit connection.
     */
    public static <T> T run(SqlWork<T> work) {
        Connection txConnection = TX_CONNECTIONS.get().peek();
        if (txConnection != null) {
            return call(work, txConnection);
        }
        try (Connection connection = pool().getConnection()) {
            return call(work, connection);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Runs the work as one unit: inside the thread's transaction, or else in a transaction of its own.
     */
    public static <T> T runInTransaction(SqlWork<T> work) {
        Connection txConnection = TX_CONNECTIONS.get().peek();
        if (txConnection != null) {
            return call(work, txConnection);
        }
        try (Connection connection = pool().getConnection()) {
            connection.setAutoCommit(false);
            try {
                T result = call(work, connection);
                connection.commit();
                return result;
            } catch (RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Opens a new transaction for this thread; the work of this thread runs in it until it is ended.
     */
    public static Connection beginTransaction() {
        try {
            Connection connection = pool().getConnection();
            connection.setAutoCommit(false);
            TX_CONNECTIONS.get().push(connection);
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Commits (or rolls back) and closes a transaction opened by beginTransaction.
     */
    public static void endTransaction(Connection connection, boolean rollback) {
        TX_CONNECTIONS.get().remove(connection);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Runs a statement with positional parameters; returns the update count.
     */
    public static int execute(String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                statement.execute();
                return Math.max(statement.getUpdateCount(), 0);
            }
        });
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return handler.handle(resultSet);
                }
            }
        });
    }

    /**
     * Binds positional parameters; a SqlParameter gives its value, dates become timestamps, booleans '1'/'0'.
     */
    public static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            }
            statement.setObject(i + 1, value);
        }
    }

    private static <T> T call(SqlWork<T> work, Connection connection) {
        try {
            return work.run(connection);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static JdbcConnectionPool pool() {
        if (pool == null) {
            init();
        }
        return pool;
    }

    private static synchronized void init() {
        if (pool != null) {
            return;
        }
        JdbcConnectionPool created = JdbcConnectionPool.create(URL, "sa", "");
        created.setMaxConnections(64);
        try (Connection connection = created.getConnection()) {
            EntityStore.createTables(connection);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the tables of the entity schemas: " + e.getMessage(), e);
        }
        pool = created;
        EntityStore.registerEntityObjects();
    }
}
