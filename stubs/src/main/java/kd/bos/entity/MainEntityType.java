// Stand-in for the host platform's main entity type (kd.bos.entity.MainEntityType), built from an entity schema file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private final String dbRouteKey;

    public MainEntityType(String name, String table, String dbRouteKey) {
        super(name);
        setAlias(table);
        this.dbRouteKey = dbRouteKey;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /**
     * Every field of the entity and of its entries and sub-entries, by name; primary keys and entries themselves
     * are left out.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == type.getPrimaryKey()) {
                continue;
            }
            if (property instanceof EntryProp) {
                collectFields(((EntryProp) property).getDynamicCollectionItemPropertyType(), fields);
            } else {
                fields.putIfAbsent(((DynamicProperty) property).getName(), property);
            }
        }
    }
}
