/*
 * Splits the field aliases of a complex object context into select fields for the main entity and
 * for joined entities, and points base-data references at their id sub-field. parseSelectField
 * resolves each alias to its entity through the join relations and loads that entity's metadata.
 * It then passes the path to transBaseDataToId, which walks base-data properties one segment at a
 * time. The two output sets belong to the caller and are filled in place.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.QueryEntityUtil;

public class SearchObjContextParseService {

    /**
     * 描述:解析出字段selectField（主体和关联对象）
     */
    public static void parseSelectField(HRComplexObjContext context, Set<String> mainProps, Set<String> nestProps) {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        // Keyed by relation alias; Collectors.toMap throws IllegalStateException if two relations
        // share an alias.
        Map<String, String> relEntityMap = joinRelationList.stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        String mainEntityNumber = context.getEntityNumber();
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (HRComplexObjFieldInfo fieldInfo : context.getComplexObjFieldInfoList()) {
            String fieldAlias = fieldInfo.getAlias();
            String entityNumber; //代表字段的实体编码
            boolean mainFlags = false;//是否为主体对象的字段：true-是 false-否
            String entityAlias = FieldFullPathParseUtil.getFieldEntityAlias(relEntityMap, fieldAlias); //代表字段的实体alias,如:alias.profileid.carecategory.basedatafield,则entityAlias=profileid
            // A null alias means no relation alias matched, so the field belongs to the main
            // entity, and the main entity number also serves as its alias.
            if (entityAlias == null) {   //说明为主体对象字段
                entityAlias = mainEntityNumber;
                entityNumber = mainEntityNumber;
                mainFlags = true;
            } else {
                entityNumber = relEntityMap.get(entityAlias);
            }
            MainEntityType relationEntityType;
            try {
                relationEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
            } catch (Exception ex) {
                // A metadata lookup failure here becomes a business exception naming the entity;
                // lookups made later inside transBaseDataToId propagate unwrapped.
                throw new KDBizException("Read entity meta data from cache error! entity name: " + entityNumber);
            }

            IDataEntityProperty joinProperty = transBaseDataToId(mainEntityTypeUtil, relationEntityType, fieldAlias);
            // A path ending on a base-data property gets .id appended so the id column is
            // selected, e.g. org becomes org.id.
            if (joinProperty instanceof BasedataProp) {
                fieldAlias = fieldAlias + ".id";
            }

            if (mainFlags) {
                mainProps.add(fieldAlias);
            } else {
                // contains is a substring test, so an alias that already holds the relation alias
                // anywhere is left as is; otherwise it is prefixed, e.g. name under alias rel
                // becomes rel.name.
                if (!fieldAlias.contains(entityAlias)) {
                    fieldAlias = entityAlias + "." + fieldAlias;
                }
                nestProps.add(fieldAlias);
            }
        }
        // A null entry already in the caller's sets is dropped; the main id and one id per
        // relation alias are then always added.
        mainProps.remove(null);
        nestProps.remove(null);
        mainProps.add("id");
        for (String relEntityAlias : relEntityMap.keySet()) {
            nestProps.add(relEntityAlias + ".id");
        }
    }

    /**
     * Strips a leading entity-name prefix, then resolves the path. One segment returns that
     * property. If the first segment is base data, the method recurses into the base entity with
     * the remaining segments, e.g. org.name resolves name on org's base entity. If the first
     * segment is not base data, that property is returned and the rest is ignored. Paths of more
     * than four segments return null.
     */
    private static IDataEntityProperty transBaseDataToId(MainEntityTypeUtil mainEntityTypeUtil, MainEntityType entityType, String property) {
        String entityTypeName = entityType.getName();
        String propertyStrCopy = property;
        if (propertyStrCopy.startsWith(entityTypeName + ".")) {
            propertyStrCopy = propertyStrCopy.substring(entityTypeName.length() + 1);
        }
        String[] split = propertyStrCopy.split("\\.");
        if (1 > split.length || split.length > 4) {
            return null;
        }
        if (split.length == 1) {
            return entityType.getProperty(split[0]);
        }

        DynamicProperty bdProp = entityType.getProperty(split[0]);
        if (bdProp instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) bdProp;
            String newProp = propertyStrCopy.substring(split[0].length() + 1);
            return transBaseDataToId(mainEntityTypeUtil, mainEntityTypeUtil.getMainEntityType(basedataProp.getBaseEntityId()), newProp);
        }
        return bdProp;
    }

    /**
     * Leaves the property unchanged unless it resolves to a complex property; in that case it
     * becomes that property's name plus .id when isMapping is true, or _id otherwise.
     */
    public String transferBaseData(MainEntityType entityType, String property, boolean isMapping) {
        IDataEntityProperty joinProperty = QueryEntityUtil.findProperty(entityType, property);
        if (joinProperty instanceof IComplexProperty) {
            property = joinProperty.getName() + (isMapping ? ".id" : "_id");
        }
        return property;
    }

}
