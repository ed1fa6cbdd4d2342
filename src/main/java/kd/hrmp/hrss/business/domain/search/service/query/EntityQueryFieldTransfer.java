/*
 * Converts the fields of a complex object context into EntityFieldInfo records that tell a query
 * where each field is stored: table, column, primary key, and whether it sits in an entry,
 * sub-entry, multilingual or table-group table. transfer keeps fields of type "1", skips repeated
 * aliases, and decides per field whether it belongs to the main entity or to a joined entity known
 * from the join relations. parseProp resolves the property on the chosen entity type and fills
 * table and key details, then setMulOrGroupProp refines them and, for entry properties, calls
 * parseProp again on the entry type, so nested entries recurse. A map from table to primary-key
 * column is passed down and filled along the way.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryKSqlUtil;

/**
 * @Description: 实体对象字段转换工具类
 */
public class EntityQueryFieldTransfer {

    /**
     * Returns one EntityFieldInfo per distinct alias, in order of first appearance; a field whose
     * property cannot be found still yields a record holding only alias, data type and entity
     * number and alias.
     */
    public static List<EntityFieldInfo> transfer(HRComplexObjContext complexObjCont) {
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // Fields whose field type is anything but the string "1" are dropped before conversion.
        List<HRComplexObjFieldInfo> fieldInfoList = complexObjCont.getComplexObjFieldInfoList().stream()
                                                                  .filter(fi -> "1".equals(fi.getFieldType()))
                                                                  .collect(Collectors.toList());
        Set<String> transCacheSet = new HashSet<>(16);
        Map<String, String> tablePk = new HashMap<>(16);
        // 构建关联实体映射关系
        Map<String, String> relEntityMap = complexObjCont.getJoinRelationList().stream()
                                                         .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                                                             HRComplexObjJoinRelation::getRelEntityNumber));
        // The main entity type is loaded once here and shared by every main-entity field; joined
        // entity types are loaded per field in getEntityFieldInfo.
        String entityNumber = complexObjCont.getEntityNumber();
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        List<EntityFieldInfo> entityFieldInfoList = new ArrayList<>(fieldInfoList.size());
        for (HRComplexObjFieldInfo fieldInfo : fieldInfoList) {
            String fieldAlias = fieldInfo.getAlias();
            // A repeated alias is skipped, so the first occurrence is the one described.
            if (transCacheSet.contains(fieldAlias)) {
                continue;
            }
            transCacheSet.add(fieldAlias);
            EntityFieldInfo entityFieldInfo = getEntityFieldInfo(tablePk, relEntityMap, entityNumber,
                mainEntityType, fieldInfo, mainEntityTypeUtil);
            entityFieldInfoList.add(entityFieldInfo);
        }
        return entityFieldInfoList;
    }

    /**
     * Builds the record for one field: decides whether the alias belongs to a joined entity or to
     * the main entity, then calls parseProp with the matching entity type, the alias without its
     * entity prefix, and the prefix needed for nested paths.
     */
    private static EntityFieldInfo getEntityFieldInfo(Map<String, String> tablePk, Map<String, String> relEntityMap, String entityNumber,
                                                      MainEntityType mainEntityType, HRComplexObjFieldInfo fieldInfo, MainEntityTypeUtil mainEntityTypeUtil) {
        // 字段别名
        String fieldAlias = fieldInfo.getAlias();
        DataTypeEnum dataType = fieldInfo.getDataType();
        EntityFieldInfo entityFieldInfo = new EntityFieldInfo();
        // 原始字段
        entityFieldInfo.setAlias(fieldAlias);
        entityFieldInfo.setDataType(dataType);
        String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, fieldAlias);
        // When no joined entity number is found for the alias, the field is resolved against the
        // main entity with an empty prefix.
        if (HRStringUtils.isEmpty(relEntityNumber)) {
            // 去前缀
            if (fieldAlias.startsWith(entityNumber + ".")) {
                // For example, with entity number "person" the alias "person.name" becomes "name";
                // an alias without that prefix is used as is.
                fieldAlias = fieldAlias.replaceFirst(entityNumber + "\\.", "");
            }
            entityFieldInfo.setFieldEntityNumber(entityNumber);
            entityFieldInfo.setFieldEntityAlias(entityNumber);
            parseProp(mainEntityType, fieldAlias, fieldAlias, entityFieldInfo, "", tablePk);
        } else {
            entityFieldInfo.setFieldEntityNumber(relEntityNumber);
            MainEntityType joinEntityType = mainEntityTypeUtil.getMainEntityType(relEntityNumber);
            String[] fieldAliasArr = fieldAlias.split("\\.");
            // For a joined field such as "dept.name", the first segment "dept" is the join alias,
            // the prefix becomes "dept." and "name" is resolved on the joined type.
            String relEntityAlias = fieldAliasArr[0];
            entityFieldInfo.setFieldEntityAlias(relEntityAlias);
            String fieldPrex = relEntityAlias + ".";
            // 删除前缀
            String realField = fieldAlias.replaceFirst(relEntityAlias + "\\.", "");
            // The full alias is passed along unchanged, while only realField is looked up on the
            // joined type.
            parseProp(joinEntityType, fieldAlias, realField, entityFieldInfo, fieldPrex, tablePk);
        }
        return entityFieldInfo;
    }

    /**
     * 解析属性
     * @param fieldPrex         字段前缀，用于分录的场景
     */
    private static void parseProp(DynamicObjectType dynamicObjectType, String fieldAlias, String originField,
                                  EntityFieldInfo entityFieldInfo, String fieldPrex, Map<String, String> tablePk) {
        String[] fieldAliasArr = originField.split("\\.");
        // The whole remaining path is tried first; if it is not a property, the first segment is
        // used, so "entry.field" resolves to the entry property and is handled as an entry in
        // setMulOrGroupProp.
        DynamicProperty property = dynamicObjectType.getProperty(originField);
        // 多层级字段取不到属性时，按第一段取属性
        if (property == null) {
            property = dynamicObjectType.getProperty(fieldAliasArr[0]);
        }
        if (property == null) {
            // An unresolved property leaves the record with only the values the caller set.
            return;
        }
        // Table and key column come from the type being parsed; on the recursive call for an entry
        // this is the entry type, so its values overwrite those set by the outer call.
        String mainTable = dynamicObjectType.getAlias();
        String mainTablePk = dynamicObjectType.getPrimaryKey().getAlias();
        // 去掉最后一位的.
        String prefixNoDot = fieldPrex;
        // The prefix arrives with a trailing dot, e.g. "dept." becomes "dept" before it reaches
        // convertFieldAlias; an empty prefix stays empty.
        if (fieldPrex.endsWith(".")) {
            prefixNoDot = fieldPrex.substring(0, fieldPrex.length() - 1);
        }
        String convertFieldAlias = QueryKSqlUtil.convertFieldAlias(dynamicObjectType, prefixNoDot, originField);
        entityFieldInfo.setDbField(property.getAlias());
        entityFieldInfo.setConvertField(convertFieldAlias);
        entityFieldInfo.setOriginField(originField);
        entityFieldInfo.setTable(mainTable);
        entityFieldInfo.setPkDbField(mainTablePk);
        entityFieldInfo.setPkField(dynamicObjectType.getPrimaryKey().getName());
        Class<?> propertyType = dynamicObjectType.getPrimaryKey().getPropertyType();
        String pkType;
        // A String primary key is recorded as "string"; every other key type is recorded as
        // "bigint".
        if (propertyType == String.class) {
            pkType = "string";
        } else {
            pkType = "bigint";
        }
        entityFieldInfo.setPkType(pkType);
        tablePk.put(mainTable, mainTablePk);
        // Only simple properties are checked against the privacy center, and an encrypted one
        // marks the field as a privacy field.
        if (property instanceof ISimpleProperty && PrivacyCenterServiceHelper.isEncryptField(property)) {
            entityFieldInfo.setPrivacyField(true);
        }
        // 处理多语言,分录属性
        setMulOrGroupProp(property, fieldAlias, entityFieldInfo, mainTable, fieldPrex, tablePk);
    }

    /**
     * 1. 多语言字段获取翻译表
     * 2. 分录字段获取分录所在的table
     * 3. 子分录获取父分录和自己所在的父分录表
     * 4. 查询字段增加分录关联前缀
     */
    private static void setMulOrGroupProp(DynamicProperty property, String fieldAlias, EntityFieldInfo entityFieldInfo, String mainTable,
                                          String fieldPrex, Map<String, String> tablePk) {
        if (Objects.isNull(entityFieldInfo)) {
            return;
        }
        // An entry property here usually means originField still starts with the entry key, as in
        // "entry.field", because parseProp fell back to the first segment.
        if (property instanceof EntryProp) {
            entityFieldInfo.setEntryField(true);
            String originField = entityFieldInfo.getOriginField();
            String[] split = originField.split("\\.");
            // 拼装分录前缀 table.
            String entityAlias = split[0] + ".";
            // The row type of the entry collection supplies the entry table and its primary-key
            // column, which replace the main table in the record.
            DynamicObjectType entryType = ((EntryProp)property).getDynamicCollectionItemPropertyType();
            String entryTable = entryType.getAlias();
            originField = originField.replaceFirst(split[0] + "\\.", "");
            entityFieldInfo.setTable(entryTable);
            tablePk.put(entryTable, entryType.getPrimaryKey().getAlias());
            if (split.length >= 2) {
                // If the second segment is a sub-entry, a path like "entry.sub.field" drops both
                // keys, the field is flagged as sub-entry instead of entry, and the parent table
                // and its key column come from the sub-entry type's parent.
                DynamicProperty tempProp = entryType.getProperty(split[1]);
                if (tempProp instanceof SubEntryProp) {
                    String subEntryAlias = split[1] + ".";
                    entryType = ((SubEntryProp) tempProp).getDynamicCollectionItemPropertyType();
                    originField = originField.replaceFirst(split[1] + "\\.", "");
                    entityFieldInfo.setEntryField(false);
                    entityFieldInfo.setSubEntryField(true);
                    entityFieldInfo.setSubEntryParentTb(entryType.getParent().getAlias());
                    entityFieldInfo.setSubEntryParentTbPk(entryType.getParent().getPrimaryKey().getAlias());
                    entityAlias = entityAlias + subEntryAlias;
                }
            }
            // The prefix grows by the entry keys, e.g. "" becomes "entry.sub.", so the recursive
            // parseProp resolves the rest of the path on the entry type with the nested prefix.
            // The primary-key name is prefixed after recursion, e.g. "id" becomes "entry.id",
            // because the recursive call sets the key name again and would overwrite an earlier
            // prefix.
            fieldPrex = fieldPrex + entityAlias;
            parseProp(entryType, fieldAlias, originField, entityFieldInfo, fieldPrex, tablePk);
            // 主键需要增加分录前缀
            entityFieldInfo.setPkField(entityAlias + entityFieldInfo.getPkField());
        } else if (property instanceof MuliLangTextProp) {
            entityFieldInfo.setMultiLangField(true);
            entityFieldInfo.setTable(mainTable);
            // Multilingual text is read from a translation table named after the main table plus
            // "_L", e.g. "T_X" gives "T_X_L".
            entityFieldInfo.setMultiLanguageTb(mainTable + "_L");
        } else {
            // 获取分组表
            String tableGroup = property.getTableGroup();
            // A property with a table group is stored in a split table named main table,
            // underscore, group, e.g. group "1" on "T_X" gives "T_X_1".
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                entityFieldInfo.setSplitField(true);
                entityFieldInfo.setTable(mainTable + "_" + tableGroup);
            }
        }
    }
}
