/*
 * Resolves a possibly dotted field path against an entity type to the property it names, following
 * base data references into their own entity types. A leading entity-name prefix is dropped and
 * the first segment is looked up. While that segment is a base data property, the rest of the path
 * is resolved recursively against the referenced entity's main type, which the passed
 * MainEntityTypeUtil supplies.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;

public class FieldParseUtil {


    public static IDataEntityProperty getFieldProperty(DynamicObjectType entityType,
                                                       String propertyName,
                                                       MainEntityTypeUtil mainEntityTypeUtil) {
        String realPropName = propertyName;
        if (propertyName.startsWith(entityType.getName() + ".")) {
            // Only the leading prefix is cut, so "a.x.a.y" on entity "a" becomes "x.a.y".
            realPropName = propertyName.substring(entityType.getName().length() + 1);
        }
        //取出第一个字段名，防止以对象.xxxx .xx的格式嵌套
        String[] nameKeys = realPropName.split("\\.");
        // A path with no dot, including an empty one, is looked up directly.
        if (nameKeys.length == 1) {
            return entityType.getProperty(nameKeys[0]);
        } else if (nameKeys.length > 1) {
            DynamicProperty property = entityType.getProperty(nameKeys[0]);
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(bdProp.getBaseEntityId());
                // Example: on entity a, the path a.b.c becomes b.c; if b is a base data field, the
                // recursion resolves c on b's base entity type, otherwise b's own property is
                // returned.
                return getFieldProperty(dataEntityType,
                        realPropName.substring(nameKeys[0].length() + 1),
                        mainEntityTypeUtil);
            }
            //如果是普通属性，则字段是错误的，不过后续过滤条件会过滤掉
            return property;
        }
        // Reached only when the split yields no segments, as for a path made only of dots such as
        // ".".
        return null;
    }
}
