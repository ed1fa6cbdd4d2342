// Stand-in for the HR base layer's query-text helper (kd.hr.hbp.common.util.QueryKSqlUtil): gives the flat column
// alias a field gets in a joined query.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QueryKSqlUtil {

    private QueryKSqlUtil() {
    }

    /**
     * The field path with dots turned into underscores, behind the join prefix when there is one: prefix "dept" and
     * field "org.name" give "dept_org_name"; a field of the main entity has no prefix. Null when the entity type has no
     * property for the first path segment.
     */
    public static String convertFieldAlias(DynamicObjectType entityType, String prefix, String field) {
        if (HRStringUtils.isEmpty(field) || entityType == null || entityType.getProperty(field.split("\\.")[0]) == null) {
            return null;
        }
        String flatField = field.replace('.', '_');
        return HRStringUtils.isEmpty(prefix) ? flatField : prefix.replace('.', '_') + "_" + flatField;
    }
}
