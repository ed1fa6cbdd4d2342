// Stand-in for the host platform's entry (child table) property (kd.bos.entity.property.EntryProp).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType.getAlias(), DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /**
     * The entry row type (an EntryType).
     */
    public Object getItemType() {
        return itemType;
    }

    @Override
    public DynamicObjectType getItemTypeOrNull() {
        return itemType;
    }

    @Override
    public boolean isEntry() {
        return true;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType);
    }
}
