// Stand-in for the host platform's joined entity of a query entity (kd.bos.entity.list.JoinEntity).
package kd.bos.entity.list;

public class JoinEntity {

    private final String entityName;

    private final String alias;

    private final String displayName;

    public JoinEntity(String entityName, String alias, String displayName) {
        this.entityName = entityName;
        this.alias = alias;
        this.displayName = displayName;
    }

    /**
     * Number of the joined entity.
     */
    public String getEntityName() {
        return entityName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
