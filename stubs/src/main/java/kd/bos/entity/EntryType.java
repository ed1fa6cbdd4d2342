// Stand-in for the host platform's entry row type (kd.bos.entity.EntryType): the rows of an entry or sub-entry table,
// keyed by their own pk column and linked to the owner row by the parent column.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    private final String parentColumn;

    public EntryType(String name, String table, String parentColumn) {
        super(name);
        setAlias(table);
        this.parentColumn = parentColumn;
    }

    /**
     * Column of the entry table holding the owner row's pk ("fid" for an entry, "fentryid" for a sub-entry).
     */
    public String getParentColumn() {
        return parentColumn;
    }
}
