// Stand-in for the host platform's temporary pk table (kd.bos.db.pktemptable.PKTempTable): a table with one FID
// column in the H2 database, dropped on close.
package kd.bos.db.pktemptable;

import java.util.Set;

import kd.bos.db.H2Database;

public class PKTempTable {

    private final String name;

    PKTempTable(String name) {
        this.name = name;
        H2Database.execute("CREATE TABLE " + name + " (FID BIGINT PRIMARY KEY)", null);
    }

    public String getName() {
        return name;
    }

    public void insert(Set<Object> pks) {
        for (Object pk : pks) {
            H2Database.execute("MERGE INTO " + name + " (FID) KEY (FID) VALUES (?)", new Object[]{pk});
        }
    }

    public void close() {
        H2Database.execute("DROP TABLE IF EXISTS " + name, null);
    }
}
