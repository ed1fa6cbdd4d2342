// Stand-in for the host platform's entity property interface (kd.bos.dataentity.metadata.IDataEntityProperty):
// a property of an entity type read from the schema files.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty extends IMetadata {

    /**
     * The entity type (main entity, entry or sub-entry row type) that owns this property.
     */
    DynamicObjectType getParent();

    /**
     * The Java type of the property's value (String, Long, BigDecimal, ILocaleString, DynamicObject...).
     */
    Class<?> getPropertyType();
}
