// Stand-in for the HR base layer's complex-object filter helper (kd.hr.hbp.business.service.complexobj.util.QFilterUtil):
// the HR "empty value" compare operators and the mapping of filter properties onto the entities of a complex object.
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

public class QFilterUtil {

    /**
     * Compare operator "decimal field is empty": null or 0. The operator names contain "empty", which the in-memory
     * QFilterEvaluator reads as "null, blank text or 0".
     */
    public static final String hrEmptyDecimal = "hrEmptyDecimal";

    /** Compare operator "text is empty": null, "" or " ". */
    public static final String hrEmptyText = "hrEmptyText";

    /** Compare operator "free-text field is empty": like hrEmptyText, matched on the field's exact (keyword) value. */
    public static final String hrEmptyFieldText = "hrEmptyFieldText";

    private QFilterUtil() {
    }

    /**
     * Rewrites, in place, the properties of a filter (and of all its nests) that name an entity by its number instead
     * of by the complex object's aliases: "<main entity number>.x" becomes "x", and "<related entity number>.x"
     * becomes "<alias>.x" when exactly one relation joins that entity. Properties that start with an alias, and
     * constant conditions, are left alone. The entity type helper is not needed for this mapping.
     */
    public static void convertPermQFilterEx(QFilter filter, HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        if (filter == null || context == null) {
            return;
        }
        Map<String, String> aliasByNumber = new HashMap<>(16);
        Map<String, String> numberByAlias = new HashMap<>(16);
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (joinRelationList != null) {
            for (HRComplexObjJoinRelation relation : joinRelationList) {
                numberByAlias.put(relation.getRelEntityAlias(), relation.getRelEntityNumber());
                // A number joined twice is ambiguous and is not rewritten.
                aliasByNumber.merge(relation.getRelEntityNumber(), relation.getRelEntityAlias(), (a, b) -> "");
            }
        }
        convertProperty(filter, context.getEntityNumber(), aliasByNumber, numberByAlias);
    }

    private static void convertProperty(QFilter filter, String mainEntityNumber, Map<String, String> aliasByNumber,
                                        Map<String, String> numberByAlias) {
        String property = filter.getProperty();
        if (property != null && property.contains(".")) {
            String first = property.substring(0, property.indexOf('.'));
            String rest = property.substring(property.indexOf('.') + 1);
            if (!numberByAlias.containsKey(first)) {
                if (first.equals(mainEntityNumber)) {
                    filter.__setProperty(rest);
                } else {
                    String alias = aliasByNumber.get(first);
                    if (alias != null && !alias.isEmpty()) {
                        filter.__setProperty(alias + "." + rest);
                    }
                }
            }
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            convertProperty(nest.getFilter(), mainEntityNumber, aliasByNumber, numberByAlias);
        }
    }

    /**
     * The related-entity alias the field alias starts with, or null for a main-entity field.
     */
    public static String getFieldEntityAlias(String fieldAlias, HRComplexObjContext context) {
        return FieldFullPathParseUtil.getFieldEntityAlias(relEntityMap(context), fieldAlias);
    }

    /**
     * The number of the related entity the field alias belongs to, or null for a main-entity field.
     */
    public static String getSubEntityName(String fieldAlias, HRComplexObjContext context) {
        return FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap(context), fieldAlias);
    }

    private static Map<String, String> relEntityMap(HRComplexObjContext context) {
        Map<String, String> relEntityMap = new HashMap<>(16);
        if (context != null && context.getJoinRelationList() != null) {
            for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
                relEntityMap.put(relation.getRelEntityAlias(), relation.getRelEntityNumber());
            }
        }
        return relEntityMap;
    }
}
