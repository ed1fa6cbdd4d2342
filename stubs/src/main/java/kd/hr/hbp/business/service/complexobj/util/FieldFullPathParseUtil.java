// Stand-in for the HR base layer's field path helper (kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil):
// tells which related entity of a complex object a dotted field alias belongs to.
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;

public class FieldFullPathParseUtil {

    private FieldFullPathParseUtil() {
    }

    /**
     * The first path segment when it is a related-entity alias (a key of relEntityMap: alias -> entity number),
     * otherwise null (a main-entity field). For "dept.org.name" with alias "dept" this is "dept".
     */
    public static String getFieldEntityAlias(Map<String, String> relEntityMap, String fieldAlias) {
        if (fieldAlias == null || relEntityMap == null) {
            return null;
        }
        String firstSegment = fieldAlias.split("\\.")[0];
        return relEntityMap.containsKey(firstSegment) ? firstSegment : null;
    }

    /**
     * The entity number of the related entity the field belongs to, or null for a main-entity field.
     */
    public static String getFieldEntityNumber(Map<String, String> relEntityMap, String fieldAlias) {
        String entityAlias = getFieldEntityAlias(relEntityMap, fieldAlias);
        return entityAlias == null ? null : relEntityMap.get(entityAlias);
    }
}
