// Stand-in for the host platform's entity/row type (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType):
// a name, a table (alias), a primary key and the properties, built from the entity schema files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    private String alias;

    private LocaleString displayName = new LocaleString();

    private DynamicObjectType parent;

    private ISimpleProperty primaryKey;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private final Map<String, DynamicProperty> propertyByName = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The table of the type (main table, entry table).
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /**
     * The owning type: the main entity type for an entry, the entry type for a sub-entry, null for a main entity.
     */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Adds the primary key property; it is also one of the properties.
     */
    public void setPrimaryKey(DynamicSimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
        addProperty(primaryKey);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        propertyByName.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    /**
     * The property of this type with this name (case ignored), or null. Does not look into entries.
     */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : propertyByName.get(name.toLowerCase(Locale.ROOT));
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * Finds a property of this type or, depth first, of its entries; "entry.field" walks into the entry.
     */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = getProperty(name.substring(0, dot));
            DynamicObjectType itemType = head == null ? null : head.getItemTypeOrNull();
            return itemType == null ? null : itemType.findProperty(name.substring(dot + 1));
        }
        for (IDataEntityProperty each : properties) {
            DynamicObjectType itemType = ((DynamicProperty) each).getItemTypeOrNull();
            if (itemType != null && ((DynamicProperty) each).isEntry()) {
                IDataEntityProperty found = itemType.findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
