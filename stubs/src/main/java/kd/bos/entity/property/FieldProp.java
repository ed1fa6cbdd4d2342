// Stand-in for the host platform's field property base class (kd.bos.entity.property.FieldProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    public FieldProp(String name, String alias, Class<?> propertyType) {
        super(name, alias, propertyType);
    }
}
