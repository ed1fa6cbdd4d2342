// Stand-in for the host platform's entity property (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty):
// name, column (alias), owner type and value type of a property read from the entity schema files.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final String alias;

    private final Class<?> propertyType;

    private DynamicObjectType parent;

    private LocaleString displayName = new LocaleString();

    public DynamicProperty(String name, String alias, Class<?> propertyType) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The column of a field, the table of an entry or multi-select base data.
     */
    public String getAlias() {
        return alias;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    /**
     * Split-table group of the field; the schema files keep every field in its main table, so none.
     */
    public String getTableGroup() {
        return null;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /**
     * Value a new DynamicObject starts with.
     */
    public Object getDefaultValue() {
        return null;
    }

    /**
     * Row type of a collection property (entry, sub-entry, multi-select base data), else null.
     */
    public DynamicObjectType getItemTypeOrNull() {
        return null;
    }

    /**
     * True for entry and sub-entry properties.
     */
    public boolean isEntry() {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
