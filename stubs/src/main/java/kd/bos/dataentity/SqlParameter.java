// Stand-in for the host platform's named SQL parameter (kd.bos.dataentity.SqlParameter): name, java.sql.Types type
// and value; the DB stand-in binds getValue() by position.
package kd.bos.dataentity;

public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
