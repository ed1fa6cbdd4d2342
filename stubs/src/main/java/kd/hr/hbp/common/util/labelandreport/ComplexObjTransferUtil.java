// Stand-in for the HR base layer's complex-object builder (kd.hr.hbp.common.util.labelandreport.ComplexObjTransferUtil):
// builds the HRComplexObjContext of a search object from its join entities, query fields, relations and filters.
package kd.hr.hbp.common.util.labelandreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;

public class ComplexObjTransferUtil {

    private static final String MAIN_TYPE = "main";

    private static final String MAIN_LONG_NUMBER = "0";

    private static final String FIELD_RIGHT_TYPE = "field";

    private ComplexObjTransferUtil() {
    }

    /**
     * The context of a search object:
     * <ul>
     * <li>entity number: the join entity of type "main" (or long number "0");</li>
     * <li>entity table: entity number -> main table of every join entity;</li>
     * <li>one join relation per entity relation (nulls skipped), in the given order (parents first): parent alias
     * (the main entity number when the parent is the main entity), joined entity number, alias and long number,
     * join type, and one condition row per join condition;</li>
     * <li>one field per query field: field = its field path (or alias), type "1", alias = its field alias, data
     * type from its value type (string when unknown);</li>
     * <li>the filters (a new mutable list).</li>
     * </ul>
     * In the condition rows, main-entity fields have no prefix and other fields start with their entity alias: the
     * left side of a field-to-field condition is a field of the parent entity, the right side (and the field of a
     * condition against a value) a field of the joined entity. A value is kept as an expression: quoted for text
     * types, {ts'...'} for date types.
     */
    public static HRComplexObjContext transferToComplexObjContext(List<JoinEntityCommonBo> joinEntities, List<QueryFieldCommonBo> queryFields,
                                                                  List<EntityRelationCommonBo> entityRelations, List<QFilter> qFilters) {
        JoinEntityCommonBo mainEntity = findMainEntity(joinEntities);
        String mainNumber = mainEntity.getEntityNumber();
        String mainAlias = HRStringUtils.isEmpty(mainEntity.getEntityAlias()) ? mainNumber : mainEntity.getEntityAlias();

        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber(mainNumber);

        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        Map<String, String> entityTable = new LinkedHashMap<>(16);
        Map<String, String> longNumberByAlias = new HashMap<>(16);
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            entityTable.put(joinEntity.getEntityNumber(), mainEntityTypeUtil.getMainEntityType(joinEntity.getEntityNumber()).getAlias());
            longNumberByAlias.put(joinEntity.getEntityAlias(), joinEntity.getLongNumber());
        }
        context.setEntityTable(entityTable);

        List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>(16);
        if (entityRelations != null) {
            for (EntityRelationCommonBo entityRelation : entityRelations) {
                if (entityRelation != null) {
                    joinRelationList.add(toJoinRelation(entityRelation, mainNumber, mainAlias, longNumberByAlias));
                }
            }
        }
        context.setJoinRelationList(joinRelationList);

        List<HRComplexObjFieldInfo> fieldInfoList = new ArrayList<>(16);
        if (queryFields != null) {
            for (QueryFieldCommonBo queryField : queryFields) {
                String field = HRStringUtils.isEmpty(queryField.getFieldPath()) ? queryField.getFieldAlias() : queryField.getFieldPath();
                fieldInfoList.add(new HRComplexObjFieldInfo(field, "1", queryField.getFieldAlias(), toDataType(queryField.getValueType()), null));
            }
        }
        context.setComplexObjFieldInfoList(fieldInfoList);
        context.setQfilterList(qFilters == null ? new ArrayList<>(4) : new ArrayList<>(qFilters));
        return context;
    }

    private static JoinEntityCommonBo findMainEntity(List<JoinEntityCommonBo> joinEntities) {
        if (joinEntities != null) {
            for (JoinEntityCommonBo joinEntity : joinEntities) {
                if (MAIN_TYPE.equalsIgnoreCase(joinEntity.getType()) || MAIN_LONG_NUMBER.equals(joinEntity.getLongNumber())) {
                    return joinEntity;
                }
            }
        }
        throw new KDBizException("search object has no main entity");
    }

    private static HRComplexObjJoinRelation toJoinRelation(EntityRelationCommonBo entityRelation, String mainNumber, String mainAlias,
                                                           Map<String, String> longNumberByAlias) {
        String parentAlias = entityRelation.getEntityAlias();
        boolean parentIsMain = HRStringUtils.isEmpty(parentAlias) || parentAlias.equals(mainAlias) || parentAlias.equals(mainNumber);
        String joinAlias = entityRelation.getJoinEntityAlias();

        HRComplexObjJoinRelation joinRelation = new HRComplexObjJoinRelation();
        joinRelation.setEntityAlias(parentIsMain ? mainNumber : parentAlias);
        joinRelation.setRelEntityNumber(entityRelation.getJoinEntityNumber());
        joinRelation.setRelEntityAlias(joinAlias);
        joinRelation.setRelEntityLongNumber(longNumberByAlias.get(joinAlias));
        joinRelation.setJoinType(entityRelation.getJoinType());

        List<HRComplexObjConditionRow> conditionRows = new ArrayList<>(4);
        if (entityRelation.getConditions() != null) {
            for (JoinConditionBo condition : entityRelation.getConditions()) {
                HRComplexObjConditionRow row = new HRComplexObjConditionRow();
                row.setCompareOp(HRStringUtils.isEmpty(condition.getCompareType()) ? "=" : condition.getCompareType());
                row.setLogicOp(condition.getLogicType());
                if (FIELD_RIGHT_TYPE.equals(condition.getRightPropType())) {
                    row.setLeftItem(qualify(condition.getLeftProp(), parentIsMain ? null : parentAlias, mainNumber, mainAlias, longNumberByAlias));
                    row.setRightItem(qualify(condition.getRightProp(), joinAlias, mainNumber, mainAlias, longNumberByAlias));
                    row.setRightFieldItem(true);
                } else {
                    row.setLeftItem(qualify(condition.getLeftProp(), joinAlias, mainNumber, mainAlias, longNumberByAlias));
                    row.setRightItem(toExpression(condition.getRightPropVal(), condition.getRightPropType()));
                    row.setRightFieldItem(false);
                }
                conditionRows.add(row);
            }
        }
        joinRelation.setCondition(conditionRows);
        return joinRelation;
    }

    /**
     * The field with the prefix the complex object uses: none for the main entity, the alias otherwise. A field that
     * already starts with a join entity alias keeps it (the main alias or number is removed).
     */
    private static String qualify(String field, String defaultAlias, String mainNumber, String mainAlias, Map<String, String> longNumberByAlias) {
        if (HRStringUtils.isEmpty(field)) {
            return field;
        }
        int dot = field.indexOf('.');
        if (dot > 0) {
            String first = field.substring(0, dot);
            if (first.equals(mainAlias) || first.equals(mainNumber)) {
                return field.substring(dot + 1);
            }
            if (longNumberByAlias.containsKey(first)) {
                return field;
            }
        }
        return defaultAlias == null ? field : defaultAlias + "." + field;
    }

    private static String toExpression(String value, String valueType) {
        if (value == null) {
            return null;
        }
        String type = valueType == null ? "" : valueType.toLowerCase();
        boolean quoted = value.startsWith("'") && value.endsWith("'") && value.length() > 1;
        if (type.contains("date") || type.contains("time")) {
            return value.startsWith("{ts'") ? value : "{ts'" + (quoted ? value.substring(1, value.length() - 1) : value) + "'}";
        }
        if (type.equals("string") || type.contains("text") || type.contains("char") || type.contains("combo")) {
            return quoted ? value : "'" + value + "'";
        }
        return value;
    }

    private static DataTypeEnum toDataType(String valueType) {
        for (DataTypeEnum dataType : DataTypeEnum.values()) {
            if (dataType.getDataTypeKey().equalsIgnoreCase(valueType)) {
                return dataType;
            }
        }
        return DataTypeEnum.STRING;
    }
}
