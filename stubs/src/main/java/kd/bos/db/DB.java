// Stand-in for the host platform's SQL access (kd.bos.db.DB): runs the given SQL unchanged on the in-memory H2
// database (default mode, which accepts TOP n); parameters are positional.
package kd.bos.db;

public class DB {

    public static void execute(DBRoute route, String sql, Object[] params) {
        H2Database.execute(sql, params);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return H2Database.execute(sql, params);
    }

    /**
     * params may hold plain values or SqlParameters, bound in order.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Database.query(sql, params, handler);
    }
}
