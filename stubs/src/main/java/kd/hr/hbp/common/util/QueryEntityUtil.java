// Stand-in for the HR base layer's query-entity helper (kd.hr.hbp.common.util.QueryEntityUtil): resolves a dotted
// field path of an entity to its property, following base data references into the referenced entity.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class QueryEntityUtil {

    private QueryEntityUtil() {
    }

    /**
     * The property at the end of the path ("name", "org.name", "entryentity.org.number"), walking through base data
     * references (also multi-select ones) and entries; a leading "&lt;entity number&gt;." is ignored. Null when a
     * segment does not exist.
     */
    public static IDataEntityProperty findProperty(MainEntityType entityType, String fieldPath) {
        return resolve(entityType, stripEntityPrefix(entityType, fieldPath), false);
    }

    /**
     * The property a filter or search on the path works on, as the search index stores it: like findProperty, except
     * that a path into an entry gives the entry property itself and a path through a base data reference
     * ("org.name", "org.id") gives the base data property (the index keeps the referenced values under that field).
     */
    public static IDataEntityProperty getFieldProperty(MainEntityType entityType, String fieldPath) {
        return resolve(entityType, stripEntityPrefix(entityType, fieldPath), true);
    }

    private static String stripEntityPrefix(MainEntityType entityType, String fieldPath) {
        if (entityType == null || fieldPath == null) {
            return fieldPath;
        }
        String prefix = entityType.getName() + ".";
        return fieldPath.startsWith(prefix) ? fieldPath.substring(prefix.length()) : fieldPath;
    }

    private static IDataEntityProperty resolve(DynamicObjectType entityType, String fieldPath, boolean stopAtEntryAndRef) {
        if (entityType == null || HRStringUtils.isEmpty(fieldPath)) {
            return null;
        }
        String[] segments = fieldPath.split("\\.");
        DynamicObjectType currentType = entityType;
        IDataEntityProperty property = null;
        for (int i = 0; i < segments.length; i++) {
            if (currentType == null) {
                return null;
            }
            property = currentType.getProperty(segments[i]);
            if (property == null) {
                return null;
            }
            boolean last = i == segments.length - 1;
            if (last) {
                break;
            }
            if (stopAtEntryAndRef && (property instanceof BasedataProp || property instanceof MulBasedataProp
                    || property instanceof EntryProp)) {
                return property;
            }
            if (property instanceof BasedataProp) {
                currentType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else if (property instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                // "app.fbasedataid.number" walks through the row type, "app.number" straight into the referenced entity.
                DynamicObjectType itemType = mulBasedataProp.getDynamicCollectionItemPropertyType();
                currentType = itemType.getProperty(segments[i + 1]) != null ? itemType
                        : EntityMetadataCache.getDataEntityType(mulBasedataProp.getBaseEntityId());
            } else if (property instanceof EntryProp) {
                currentType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            } else {
                // A plain field has no sub properties: the rest of the path can not be resolved.
                return stopAtEntryAndRef ? property : null;
            }
        }
        return property;
    }
}
