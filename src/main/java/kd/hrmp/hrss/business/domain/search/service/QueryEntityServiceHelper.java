/*
 * Reads a query entity's metadata by id and flattens it into lists of string maps that
 * QueryTreeNodeParseHelper turns into trees. getQueryEntity returns the main entity first, marked
 * with isMainEntity "true", followed by one map per join entity; join maps carry no such key. The
 * field methods list the query's select fields as fieldName/fieldAlias pairs. They return either
 * all fields or only those owned by one entity alias, where the prefix before the first dot of a
 * field's alias decides the owner. The id must name metadata whose root entity is a QueryEntity,
 * otherwise the cast fails.
 */
package kd.hrmp.hrss.business.domain.search.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.hr.hbp.common.util.HRStringUtils;

public class QueryEntityServiceHelper {

    public static List<Map<String, String>> getQueryEntity(String entityId) {

        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        QueryEntity queryEntity = (QueryEntity) metadata.getRootEntity();
        List<Map<String, String>> result = Lists.newArrayListWithExpectedSize(16);

        Map<String, String> mainEntityMap = getMainEntity(queryEntity);
        result.add(mainEntityMap);

        List<Map<String, String>> joinEntityList = getJoinEntity(queryEntity);
        result.addAll(joinEntityList);

        return result;
    }

    public static Map<String, String> getMainEntity(QueryEntity queryEntity) {
        String entityName = queryEntity.getEntityName();
        String entityAlias = queryEntity.getEntityAlias();

        HashMap<String, String> mainEntityMap = Maps.newHashMapWithExpectedSize(16);
        mainEntityMap.put("entityName", entityName);
        mainEntityMap.put("entityAlias", entityAlias);
        // For the main entity, the entity name is used both as its name and as its number.
        mainEntityMap.put("entityNumber", entityName);
        mainEntityMap.put("isMainEntity", "true");
        return mainEntityMap;
    }

    public static List<Map<String, String>> getJoinEntity(QueryEntity queryEntity) {
        List<JoinEntity> joinEntities = queryEntity.getJoinEntitys();
        List<Map<String, String>> result = Lists.newArrayListWithExpectedSize(joinEntities.size());
        for (JoinEntity joinEntity : joinEntities) {
            HashMap<String, String> entityMap = Maps.newHashMapWithExpectedSize(16);
            // Here entityName holds the display text and entityNumber the real entity name. No
            // isMainEntity key is set, which is how QueryTreeNodeParseHelper tells join entities
            // from the main one.
            entityMap.put("entityName", joinEntity.getDisplayName());
            entityMap.put("entityAlias", joinEntity.getAlias());
            entityMap.put("entityNumber", joinEntity.getEntityName());
            result.add(entityMap);
        }
        return result;
    }

    public static List<Map<String, String>> getQuerySelectFields(String entityId, String entityAlias) {

        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        QueryEntity queryEntity = (QueryEntity) metadata.getRootEntity();
        List<QuerySelectField> selectFields = queryEntity.getSelectFields();
        List<Map<String, String>> result = Lists.newArrayListWithExpectedSize(selectFields.size());

        // A size cannot be negative, so this returns an empty list only when the query selects no
        // fields.
        if (selectFields.size() <= 0) {
            return result;
        }

        List<String> joinEntityAlias = getJoinEntityAlias(queryEntity);
        boolean isMainEntity = false;
        // Any alias that is not a join alias is treated as the main entity, including an alias the
        // query does not define at all.
        if (!joinEntityAlias.contains(entityAlias)) {
            isMainEntity = true;
        }

        int size = selectFields.size();
        for (int i = 0; i < size; i++) {
            QuerySelectField selectField = selectFields.get(i);
            String fieldAlias = selectField.getAlias();
            // A field alias without a dot yields a null entity alias, so that field can only be
            // kept for the main entity.
            String fieldEntityAlias = getEntityAliasByFieldName(fieldAlias);
            // Example: with join aliases [org, dept], "org.number" is kept only when entityAlias
            // is org. "number" and "pos.name" go to the main entity, since neither null nor pos is
            // a join alias.
            if (!isCurrentEntityFields(isMainEntity, entityAlias, fieldEntityAlias, joinEntityAlias)) {
                continue;
            }
            HashMap<String, String> fieldMap = Maps.newHashMapWithExpectedSize(16);
            String displayName = selectField.getDisplayName();
            fieldMap.put("fieldName", displayName);
            fieldMap.put("fieldAlias", fieldAlias);
            result.add(fieldMap);
        }

        return result;
    }

    public static List<Map<String, String>> getAllQuerySelectFields(String entityId, String entityAlias) {

        EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        QueryEntity queryEntity = (QueryEntity) metadata.getRootEntity();
        List<QuerySelectField> selectFields = queryEntity.getSelectFields();
        List<Map<String, String>> result = Lists.newArrayListWithExpectedSize(selectFields.size());

        if (selectFields.size() <= 0) {
            return result;
        }

        // Every select field is kept, whatever entityAlias is.
        int size = selectFields.size();
        for (int i = 0; i < size; i++) {
            QuerySelectField selectField = selectFields.get(i);
            String fieldAlias = selectField.getAlias();
            getEntityAliasByFieldName(fieldAlias);
            HashMap<String, String> fieldMap = Maps.newHashMapWithExpectedSize(16);
            String displayName = selectField.getDisplayName();
            fieldMap.put("fieldName", displayName);
            fieldMap.put("fieldAlias", fieldAlias);
            result.add(fieldMap);
        }

        return result;
    }

    private static boolean isCurrentEntityFields(boolean isMainEntity, String entityAlias,
                                                 String fieldEntityAlias, List<String> joinEntityAlias) {
        // A join entity keeps the fields whose prefix equals its alias; the main entity keeps
        // every field whose prefix is not a join alias.
        return (!isMainEntity && HRStringUtils.equals(entityAlias, fieldEntityAlias))
                || (isMainEntity && !joinEntityAlias.contains(fieldEntityAlias));
    }

    private static List<String> getJoinEntityAlias(QueryEntity queryEntity) {
        List<JoinEntity> joinEntities = queryEntity.getJoinEntitys();
        return joinEntities.stream().map(JoinEntity::getAlias).collect(Collectors.toList());
    }

    /*
        选择字段：alias，如果是查询字段，格式为map_entity.mainid、map_entity.name等
        小查询选择字段：alias的表面也是实体alias，或者取不到alias的，该entity就是主表。
     */
    private static String getEntityAliasByFieldName(String fieldName) {
        // The dot is escaped because split takes a regex. Only the part before the first dot
        // counts, so "a.b.c" yields "a". "a." yields null, because split drops the trailing empty
        // string and leaves one element.
        String[] fieldNames = fieldName.split("\\.");
        String entityAlias = null;
        if (fieldNames.length > 1) {
            entityAlias = fieldNames[0];
        }
        return entityAlias;
    }
}
