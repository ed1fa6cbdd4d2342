// Stand-in for the host platform's multi-select base data value (kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection):
// rows with "fbasedataid" (the referenced DynamicObject) and "fbasedataid_id" (its pk).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        super(dynamicObjectType);
    }
}
