// Stand-in for the host platform's multi-select base data property (kd.bos.entity.property.MulBasedataProp):
// its own table (alias) with rows fpkid, fid (owner pk), fbasedataid (referenced pk).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements IComplexProperty {

    private final String baseEntityId;

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String table, String baseEntityId, DynamicObjectType itemType) {
        super(name, table, MulBasedataDynamicObjectCollection.class);
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
        itemType.setAlias(table);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public DynamicObjectType getItemTypeOrNull() {
        return itemType;
    }

    @Override
    public Object getDefaultValue() {
        return new MulBasedataDynamicObjectCollection(itemType);
    }
}
