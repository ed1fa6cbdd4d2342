// Stand-in for the host platform's base data (reference) property (kd.bos.entity.property.BasedataProp):
// the value is a DynamicObject of the referenced entity, the column holds its pk.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp extends FieldProp implements IComplexProperty {

    private final String baseEntityId;

    private final IDataEntityProperty refIdProp;

    /**
     * refIdProp is the "<name>_id" property holding the pk (a LongProp or a VarcharProp, after the referenced pk type).
     */
    public BasedataProp(String name, String alias, String baseEntityId, IDataEntityProperty refIdProp) {
        super(name, alias, DynamicObject.class);
        this.baseEntityId = baseEntityId;
        this.refIdProp = refIdProp;
    }

    /**
     * Number of the referenced entity.
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }
}
