// Stand-in for the host platform's SQL parameter holder (kd.bos.orm.query.QParameter): SQL placeholder text plus
// the values bound to it.
package kd.bos.orm.query;

import java.util.Arrays;

public class QParameter {

    private final String sql;

    private final Object[] parameters;

    public QParameter(String sql, Object[] parameters) {
        this.sql = sql;
        this.parameters = parameters == null ? new Object[0] : parameters;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return sql + " " + Arrays.toString(parameters);
    }
}
