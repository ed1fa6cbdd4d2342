// Stand-in for the HR base layer's SQL helper (kd.hr.hbp.common.util.HRDBUtil): runs the given SQL on the
// in-memory H2 database, like kd.bos.db.DB.
package kd.hr.hbp.common.util;

import kd.bos.db.DBRoute;
import kd.bos.db.H2Database;
import kd.bos.db.ResultSetHandler;

/**
 * Both methods ignore the route, so all SQL runs on the one H2 database, unlike the real helper,
 * which runs it on the route's database.
 */
public class HRDBUtil {

    public static void execute(DBRoute route, String sql, Object[] params) {
        H2Database.execute(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Database.query(sql, params, handler);
    }
}
