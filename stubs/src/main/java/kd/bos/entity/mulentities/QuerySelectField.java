// Stand-in for the host platform's selectable field of a query entity (kd.bos.entity.mulentities.QuerySelectField):
// alias "field" for the main entity, "joinAlias.field" for a joined one.
package kd.bos.entity.mulentities;

public class QuerySelectField {

    private final String alias;

    private final String displayName;

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
