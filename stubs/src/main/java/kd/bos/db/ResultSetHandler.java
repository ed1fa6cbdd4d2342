// Stand-in for the host platform's result set callback (kd.bos.db.ResultSetHandler).
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
