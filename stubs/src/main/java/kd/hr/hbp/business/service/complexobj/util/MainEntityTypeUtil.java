// Stand-in for the HR base layer's metadata cache (kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil):
// reads entity types from the metadata and keeps them for the life of this instance.
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MainEntityTypeUtil {

    private final Map<String, MainEntityType> entityTypeMap = new HashMap<>(16);

    public MainEntityTypeUtil() {
    }

    public MainEntityType getMainEntityType(String entityNumber) {
        return entityTypeMap.computeIfAbsent(entityNumber, EntityMetadataCache::getDataEntityType);
    }
}
