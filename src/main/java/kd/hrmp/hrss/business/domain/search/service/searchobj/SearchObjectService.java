/*
 * Loads a search object's stored setup (join entities, query fields, entity relations and its data
 * filter) and turns those records into model objects. The get...Context methods chain the
 * queryAndAssemble... loaders and getQueryQFilter, then hand the results to
 * transferToComplexObjContext, which copies them into common types and puts the relations in
 * join-entity order. Other methods look up single values: the main entity number, id-to-number
 * maps and field rows. A label-field path gathers labels through a remote label service for each
 * search-target join entity, with a cached variant that keeps the result as JSON. The service is
 * one lazily built shared instance, and its helpers hold no per-call state.
 */
package kd.hrmp.hrss.business.domain.search.service.searchobj;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.HRFilterUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.labelandreport.ComplexObjTransferUtil;
import kd.hrmp.hrss.business.domain.search.service.common.LocalCacheMrg;
import kd.hrmp.hrss.business.domain.search.service.common.SObjCacheService;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;
import kd.hrmp.hrss.common.model.searchobj.SchObjEntityRelation;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查询对象服务
 */
public class SearchObjectService implements SearchObjectConstants {
    private static final Log LOGGER = LogFactory.getLog(SearchObjectService.class);
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile SearchObjectService service = null;

    /**
     * Each helper is bound to one entity number, and all queries on that entity go through it.
     */
    private final HRBaseServiceHelper searchObjectHelper = new HRBaseServiceHelper("hrss_searchobject");
    private final HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrss_schobjjoinentity");
    private final HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrss_schobjqueryfield");
    private final HRBaseServiceHelper entityRelationHelper = new HRBaseServiceHelper("hrss_schobjentityrel");

    private SearchObjectService() {
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads from each building one.
     */
    public static SearchObjectService getInstance() {
        if (service == null) {
            synchronized (SearchObjectService.class) {
                if (service == null) {
                    service = new SearchObjectService();
                }
            }
        }
        return service;
    }

    /**
     * 加载查询对象
     *
     * @param searchObjId 查询对象Id
     * @return 查询对象 {@link DynamicObject}
     */
    public DynamicObject loadSearchObject(Long searchObjId) {
        return searchObjectHelper.loadSingle(searchObjId);
    }

    /**
     * 查询对象是否存在
     *
     * @param searchObjId 查询对象Id
     * @return 是否存在
     */
    public boolean isExistsSearchObj(Long searchObjId) {
        return searchObjectHelper.isExists(searchObjId);
    }

    /**
     * 加载Join成员集合
     *
     * @param searchObjId 查询对象Id
     * @return Join成员动态集合 {@link DynamicObject}
     */
    public DynamicObject[] loadJoinEntities(Long searchObjId) {
        // Loads every join entity row of the search object, both the main and the sub ones.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("searchobj", "=", searchObjId)
        };
        return joinEntityHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * 加载表别名表名对照
     * @param searchObjId 查询对象Id
     * @return 子实体别名到实体编码的映射
     */
    public Map<String, String> queryRelEntityAliasMap(Long searchObjId) {
        // Only sub join entities are read, so the main entity's alias never appears in the map.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("searchobj", "=", searchObjId),
                new QFilter("type", "=", "sub")
        };
        DynamicObject[] dynamicObjects = joinEntityHelper.queryOriginalArray("entitynumber,entityalias", qFilters);
        Map<String, String> relEntityMap = new HashMap<>(16);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // If two rows share an alias, the later row overwrites the earlier one.
                relEntityMap.put(dynamicObject.getString("entityalias"), dynamicObject.getString("entitynumber"));
            }
        }
        return relEntityMap;
    }

    public Map<Long, String> queryAllSearchObjNumMap(){
        // An empty filter array puts no condition on the query, so every search object is returned
        // as id to number.
        DynamicObject[] dynamicObjects = searchObjectHelper.queryOriginalArray("id,number", new QFilter[0]);
        Map<Long, String> sobjIdNumberMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            sobjIdNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        return sobjIdNumberMap;
    }


    /**
     * 加载字段集合
     *
     * @param searchObjId 查询对象Id
     * @return 字段配置动态集合 {@link DynamicObject}
     */
    public DynamicObject[] loadQueryFields(Long searchObjId) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter("searchobj", "=", searchObjId)
        };
        return queryFieldHelper.loadDynamicObjectArray(qFilters);
    }

    public DynamicObject[] queryFieldInfo(Long searchObjId, QFilter qFilter) {
        // A null filter returns null without querying, so callers must handle a null array as well
        // as an empty one.
        if(qFilter == null){
            return null;
        }
        QFilter[] qFilters = new QFilter[]{
                new QFilter("searchobj", "=", searchObjId),
                qFilter
        };
        return queryFieldHelper.query("id,entitynumber,fieldalias,valuetype,complextype,controltype,fieldname", qFilters);
    }



    /**
     * 加载成员关联关系集合
     *
     * @param searchObjId 查询对象Id
     * @return 成员关联关系动态集合 {@link DynamicObject}
     */
    public DynamicObject[] loadEntityRelations(Long searchObjId) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter("searchobj", "=", searchObjId)
        };
        return entityRelationHelper.loadDynamicObjectArray(qFilters);
    }

    public List<SchObjJoinEntity> queryAndAssembleJoinEntities(Long searchObjId) {
        DynamicObject[] joinEntityCol = loadJoinEntities(searchObjId);
        List<SchObjJoinEntity> joinEntities = Lists.newArrayListWithCapacity(joinEntityCol.length);
        for (DynamicObject joinEntityDy : joinEntityCol) {
            SchObjJoinEntity joinEntity = new SchObjJoinEntity();
            joinEntity.setId(joinEntityDy.getString("id"));
            joinEntity.setSearchObjId(joinEntityDy.getDynamicObject("searchobj").getString("id"));
            joinEntity.setType(joinEntityDy.getString("type"));
            String longNumber = joinEntityDy.getString("longnumber");
            joinEntity.setLongNumber(joinEntityDy.getString("longnumber"));
            // The parent long number is everything before the last '!'. For "0!1!3" the parent is
            // "0!1". A root "0" has no '!' and gets a null parent.
            if (longNumber.contains("!")) {
                joinEntity.setParentLongNumber(longNumber.substring(0, longNumber.lastIndexOf("!")));
            } else {
                joinEntity.setParentLongNumber(null);
            }
            // The level is the count of '!' separators: "0" gives 0 and "0!1!3" gives 2. A value
            // with no '!' other than "0" also ends up at level 0.
            if (HRStringUtils.equals(longNumber, "0")) {
                joinEntity.setLevel(0);
            } else {
                String[] longNumberSp = longNumber.split("!");
                joinEntity.setLevel(longNumberSp.length - 1);
            }
            joinEntity.setEntityNumber(joinEntityDy.getString("entitynumber"));
            joinEntity.setEntityAlias(joinEntityDy.getString("entityalias"));
            joinEntity.setSearchTarget(joinEntityDy.getBoolean("searchtarget"));
            joinEntity.setEntityName(AnalyseObjectUtil.getLocaleString((OrmLocaleValue) joinEntityDy.getLocaleString("entityname")));
            // If the alias contains the U+03B4 character, the text after the first one is appended
            // to the entity name as the display name. For example, alias "emp" + U+03B4 + "2"
            // gives the name followed by "2". A text after a second U+03B4 is ignored.
            String[] split = joinEntity.getEntityAlias().split("\u03b4");
            if (split.length > 1) {
                joinEntity.setDisplayName(joinEntity.getEntityName().getLocaleValue() + split[1]);
            } else {
                joinEntity.setDisplayName(joinEntity.getEntityName().getLocaleValue());
            }
            joinEntities.add(joinEntity);
        }
        // The sort compares long numbers as strings, so parents come before their children but
        // "0!10" sorts ahead of "0!2". transferToComplexObjContext relies on this order.
        return joinEntities.stream().sorted(Comparator.comparing(JoinEntityCommonBo::getLongNumber)).collect(Collectors.toList());
    }

    public List<SchObjQueryField> queryAndAssembleQueryFields(Long searchObjId){
        DynamicObject[] queryFieldCol = loadQueryFields(searchObjId);
        return assembleQueryFields(queryFieldCol);
    }

    public List<SchObjQueryField> assembleQueryFields(DynamicObject[] queryFieldCol){
        List<SchObjQueryField> queryFields = Lists.newArrayListWithCapacity(queryFieldCol.length);
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        // Entity names are fetched in one query for the distinct entity numbers, not one query per
        // field. If a number has no matching record, its name is null in the map.
        Set<String> entityNums = Arrays.stream(queryFieldCol)
                .map(dy -> dy.getString("entitynumber"))
                .collect(Collectors.toSet());
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection("number, name", new QFilter[]{new QFilter("number", "in", entityNums)});
        // Collectors.toMap throws IllegalStateException if two returned rows share the same
        // number.
        Map<String, String> entityNumMap = entityDys.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getString("name")));

        for (DynamicObject queryFieldDy : queryFieldCol) {
            SchObjQueryField queryField = new SchObjQueryField();
            queryField.setId(queryFieldDy.getString("id"));
            queryField.setSearchObjId(queryFieldDy.getDynamicObject("searchobj").getString("id"));
            String entityNumber = queryFieldDy.getString("entitynumber");

            queryField.setEntityNumber(entityNumber);
            String fieldAlias = queryFieldDy.getString("fieldalias");
            // Virtual-entity fields get no entity name. The check reads state on the model object,
            // and by this point only the id, search object and entity number have been set on it.
            if(!queryField.isVirtualEntityField()) {
                String nameSuffix = "";
                if (fieldAlias.contains("\u03b4")) {
                    // The suffix runs from the U+03B4 character up to the first '.', with the
                    // character included, so "emp" + U+03B4 + "2.name" adds U+03B4 + "2" to the
                    // entity name. This expects a '.' after that character in the alias.
                    nameSuffix = fieldAlias.substring(fieldAlias.indexOf('\u03b4'), fieldAlias.indexOf('.'));
                }
                String entityName = entityNumMap.get(entityNumber);
                entityName += nameSuffix;
                queryField.setEntityName(entityName);
            }

            OrmLocaleValue fieldName = (OrmLocaleValue) queryFieldDy.getLocaleString("fieldname");
            queryField.setFieldName(AnalyseObjectUtil.getLocaleString(fieldName));
            queryField.setFieldAlias(fieldAlias);
            queryField.setFieldPath(queryFieldDy.getString("fieldpath"));
            String complexType = queryFieldDy.getString("complextype");
            queryField.setComplexType(complexType);
            // The short number is derived from the alias, not read from the record; see
            // getFieldShortNumber.
            queryField.setFieldNumber(getFieldShortNumber(entityNumber, fieldAlias, complexType));

            // The base data number and its primary key type are worked out from the alias and
            // entity metadata only for base data fields. Other fields leave them unset.
            if(AnalyseObjectUtil.isBaseDataType(complexType)) {
                Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(entityNumber, fieldAlias, entityTypeUtil);
                queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
            }
            queryField.setValueType(queryFieldDy.getString("valuetype"));
            queryField.setControlType(queryFieldDy.getString("controltype"));
            queryFields.add(queryField);
        }
        // Results are sorted by field alias as strings, whatever order the rows were loaded in.
        return queryFields.stream().sorted(Comparator.comparing(QueryFieldCommonBo::getFieldAlias)).collect(Collectors.toList());
    }

    /**
     * For a base data field whose alias has dots, the last two segments are returned, or the last
     * three when the segment before them is itself a base data property of the entity. For
     * "a.dept.org.name", if dept is a BasedataProp the result is "dept.org.name", otherwise
     * "org.name". Any other field returns the text after the last dot, or the whole alias when
     * there is none.
     */
    private String getFieldShortNumber(String entityNumber, String fieldAlias, String fieldComplexType){
        if(AnalyseObjectUtil.isBaseDataType(fieldComplexType) && fieldAlias.contains(".")) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String[] aliasArr = fieldAlias.split("\\.");
            //获取上一级字段，判断上一级字段是否基础资料
            if(aliasArr.length > 2) {
                String parentFieldName = aliasArr[aliasArr.length - 3];
                IDataEntityProperty parentProp = dataEntityType.getAllFields().get(parentFieldName);
                if (parentProp instanceof BasedataProp) {
                    return aliasArr[aliasArr.length - 3] + "." + aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
                }
            }
            return  aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
        } else {
            return fieldAlias.substring(fieldAlias.lastIndexOf('.') + 1);
        }
    }

    public List<SchObjEntityRelation> queryAndAssembleEntityRelations(Long searchObjId) {
        DynamicObject[] entityRelationCol = loadEntityRelations(searchObjId);
        List<SchObjEntityRelation> entityRelations = Lists.newArrayListWithCapacity(entityRelationCol.length);

        for (DynamicObject entityRelationDy : entityRelationCol) {
            SchObjEntityRelation entityRelation = new SchObjEntityRelation();
            DynamicObject entityDy = entityRelationDy.getDynamicObject("entityid");
            DynamicObject joinEntityDy = entityRelationDy.getDynamicObject("joinentityid");
            entityRelation.setId(entityRelationDy.getString("id"));
            entityRelation.setSearchObjId(entityRelationDy.getDynamicObject("searchobj").getString("id"));
            entityRelation.setEntityId(entityDy.getString("id"));
            entityRelation.setEntityNumber(entityDy.getString("entitynumber"));
            entityRelation.setEntityAlias(entityDy.getString("entityalias"));
            entityRelation.setJoinType(entityRelationDy.getString("jointype"));
            entityRelation.setJoinEntityId(joinEntityDy.getString("id"));
            entityRelation.setJoinEntityNumber(joinEntityDy.getString("entitynumber"));
            entityRelation.setJoinEntityAlias(joinEntityDy.getString("entityalias"));
            // Each relation needs at least one join condition. A relation with none stops the
            // whole load with an exception.
            DynamicObjectCollection joinConditionCol = entityRelationDy.getDynamicObjectCollection("joinconditions");
            if (joinConditionCol.isEmpty()) {
                throw new KDBizException("search object join conditions is empty.");
            }
            List<JoinConditionBo> joinConditions = Lists.newArrayListWithCapacity(joinConditionCol.size());
            for (DynamicObject joinConditionDy : joinConditionCol) {
                JoinConditionBo joinCondition = new JoinConditionBo();
                joinCondition.setId(joinConditionDy.getString("id"));
                joinCondition.setLeftProp(joinConditionDy.getString("leftprop"));
                joinCondition.setCompareType(joinConditionDy.getString("comparetype"));
                String rightPropType = joinConditionDy.getString("rightproptype");
                joinCondition.setRightPropType(rightPropType);
                // Only a right-hand type of "field" reads the right property name. Any other type
                // reads a literal right value, so just one of the two is filled.
                if (HRStringUtils.equals(rightPropType, "field")) {
                    joinCondition.setRightProp(joinConditionDy.getString("rightprop"));
                } else {
                    joinCondition.setRightPropVal(joinConditionDy.getString("rightpropval"));
                }
                joinCondition.setLogicType(joinConditionDy.getString("logictype"));
                joinConditions.add(joinCondition);
            }
            entityRelation.setConditions(joinConditions);
            entityRelations.add(entityRelation);
        }

        // Relations stay in load order here. transferToComplexObjContext reorders them to follow
        // the join entities.
        return entityRelations;
    }


    public DynamicObject[] getSearchFieldByIds(Object[] pkValues) {
        return queryFieldHelper.query("entitynumber,fieldname,fieldpath", new QFilter[]{
                new QFilter("id", "in", pkValues)
        });
    }


    /**
     * 判断是否主查询对象的主实体
     *
     * @param entityNumber 实体编码
     * @return true:是主查询对象主实体
     */
    public boolean isTargetMainObject(String entityNumber) {
        // This reads label join entity records, not the search object's own join entities. The
        // same entity is used by setTargetMainObject.
        HRBaseServiceHelper targetObjHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        DynamicObject targetObjDy = targetObjHelper.queryOriginalOne("entitynumber, type",
                new QFilter[]{
                        new QFilter("entityNumber", "=", entityNumber),
                        new QFilter("type", "=", "main"),
                });
        // Only a row where the entity is main is read, as in setTargetMainObject. An entity number
        // without such a label join entity row counts as not main.
        return targetObjDy != null;
    }


    /**
     * 标记属于主查询对象主实体的Join成员
     *
     * @param joinEntities Join成员集合
     */
    public void setTargetMainObject(List<SchObjJoinEntity> joinEntities) {
        HRBaseServiceHelper targetObjHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        // All entity numbers are checked in one query. Only rows of type main are then used to
        // mark entities.
        Set<String> entityNumberSet = joinEntities.stream().map(JoinEntityCommonBo::getEntityNumber).collect(Collectors.toSet());

        DynamicObjectCollection targetObjCol = targetObjHelper.queryOriginalCollection("entitynumber, type",
                new QFilter[]{
                        new QFilter("entityNumber", "in", entityNumberSet),
                });

        Set<String> isTargetMainSet = targetObjCol.stream()
                .filter(dy -> HRStringUtils.equals(dy.getString("type"), "main"))
                .map(dy -> dy.getString("entitynumber"))
                .collect(Collectors.toSet());

        for (SchObjJoinEntity joinEntity : joinEntities) {
            // Entities are only ever set to true here. Any that are not matched keep whatever flag
            // they already had.
            if (isTargetMainSet.contains(joinEntity.getEntityNumber())) {
                joinEntity.setTargetObjMainEntity(true);
            }

        }


    }


    public Long getSearchObjId(String searchObjNumber) {
        // Looks up by number and returns that record's id. It expects a record with this number to
        // exist.
        DynamicObject dynamicObject = searchObjectHelper.queryOriginalOne(new QFilter("number", "=", searchObjNumber));
        return dynamicObject.getLong("id");
    }


    public HRComplexObjContext getComplexObjContext(Long searchObjId) {

        // 获取关联实体
        List<SchObjJoinEntity> joinEntityBos = queryAndAssembleJoinEntities(searchObjId);
        // 获取字段实体的查询字段相关信息
        List<SchObjQueryField> queryFieldBos = queryAndAssembleQueryFields(searchObjId);
        //获取实体间关系
        List<SchObjEntityRelation> entityRelationBos = queryAndAssembleEntityRelations(searchObjId);
        // The data filter is built from the assembled query fields, so the fields must be loaded
        // first.
        List<QFilter> qFilters = getQueryQFilter(searchObjId, queryFieldBos);
        return transferToComplexObjContext(joinEntityBos, queryFieldBos, entityRelationBos, qFilters);



    }

    public HRComplexObjContext getComplexObjContextNoQueryField(Long searchObjId) {

        // 获取关联实体
        List<SchObjJoinEntity> joinEntityBos = queryAndAssembleJoinEntities(searchObjId);

        //获取实体间关系
        List<SchObjEntityRelation> entityRelationBos = queryAndAssembleEntityRelations(searchObjId);
        // Query fields are still loaded because the data filter conversion needs them, but the
        // context gets an empty field list.
        List<SchObjQueryField> queryFieldBos = queryAndAssembleQueryFields(searchObjId);
        List<QFilter> qFilters = getQueryQFilter(searchObjId, queryFieldBos);
        return transferToComplexObjContext(joinEntityBos, Collections.emptyList(), entityRelationBos, qFilters);



    }

    public List<QFilter> getQueryQFilter(Long searchObjId, List<SchObjQueryField> queryFields) {

        // At most one filter is produced. The list is empty when the search object is missing, its
        // data filter is empty, or the conversion returns null.
        DynamicObject searchObjDy = searchObjectHelper.queryOne("datafilter", new QFilter[]{new QFilter("id", "=", searchObjId)});
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        if (searchObjDy != null) {
            String dataFilter = searchObjDy.getString("datafilter");
            if (HRStringUtils.isNotEmpty(dataFilter)) {
                QFilter qFilter = HRFilterUtil.condition2QFilter4HRReport(dataFilter,
                        SerializationUtils.toJsonString(queryFields));
                if (qFilter != null) {
                    qFilters.add(qFilter);
                }
            }
        }
        return qFilters;
    }

    public HRComplexObjContext transferToComplexObjContext(List<SchObjJoinEntity> joinEntities, List<SchObjQueryField> queryFields,
                                                           List<SchObjEntityRelation> entityRelations, List<QFilter> qFilters) {
        List<JoinEntityCommonBo> joinEntityCommonBos = transferJoinEntityBos(joinEntities);
        List<QueryFieldCommonBo> queryFieldCommonBos = transferQueryFieldBos(queryFields);
        // Relations are keyed by the alias of their joined entity. Collectors.toMap throws
        // IllegalStateException if two relations join the same alias.
        Map<String, SchObjEntityRelation> relationBoMap = entityRelations.stream()
                .collect(Collectors.toMap(EntityRelationCommonBo::getJoinEntityAlias, Function.identity()));
        List<SchObjEntityRelation> sortedEntityRelations = Lists.newArrayListWithExpectedSize(10);
        // Walks the join entities in the given order and skips the root "0", which is not joined
        // to anything. This emits one relation per non-root entity, in join order, so parents'
        // relations come before their children's.
        for (SchObjJoinEntity joinEntity : joinEntities) {
            String longNumber = joinEntity.getLongNumber();
            if (!HRStringUtils.equals(longNumber, "0")) {
                SchObjEntityRelation entityRelationBo = relationBoMap.get(joinEntity.getEntityAlias());
                sortedEntityRelations.add(entityRelationBo);
            }
        }
        // Relations are converted only after reordering, so the common list keeps the join order.
        List<EntityRelationCommonBo> entityRelationCommonBos = transferEntityRelationBos(sortedEntityRelations);
        return ComplexObjTransferUtil.transferToComplexObjContext(joinEntityCommonBos, queryFieldCommonBos, entityRelationCommonBos, qFilters);
    }

    /**
     * 查询查询对象的主实体编码
     *
     * @param searchObjPk 查询对象Id
     * @return 主实体编码，不存在时返回null
     */
    public String querySearchObjMainEntity(Long searchObjPk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrss_schobjjoinentity");
        QFilter qFilter = new QFilter("searchobj", "=", searchObjPk);
        QFilter typeFilter = new QFilter("type", "=", "main");
        // queryOriginalOne reads at most one main row. A search object with no main join entity
        // returns null.
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("entitynumber", new QFilter[]{qFilter, typeFilter});
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("entitynumber");
    }

    /**
     * 查询查询对象的主实体编码
     *
     * @param searchObjNumber 查询对象编码
     * @return 主实体编码，不存在时返回null
     */
    public String querySearchObjMainEntity(String searchObjNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrss_schobjjoinentity");
        // Filters through the search object reference's number, so no separate id lookup is
        // needed.
        QFilter qFilter = new QFilter("searchobj.number", "=", searchObjNumber);
        QFilter typeFilter = new QFilter("type", "=", "main");
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("entitynumber", new QFilter[]{qFilter, typeFilter});
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("entitynumber");
    }

    public List<JoinEntityCommonBo> transferJoinEntityBos(List<SchObjJoinEntity> joinEntityBos) {
        // Converts by serializing to JSON and parsing into the common type, so only properties
        // that both types share by JSON name carry over. The two methods below work the same way.
        return JSON.parseArray(SerializationUtils.toJsonString(joinEntityBos), JoinEntityCommonBo.class);
    }

    public List<QueryFieldCommonBo> transferQueryFieldBos(List<SchObjQueryField> queryFieldBos) {
        return JSON.parseArray(SerializationUtils.toJsonString(queryFieldBos), QueryFieldCommonBo.class);
    }

    public List<EntityRelationCommonBo> transferEntityRelationBos(List<SchObjEntityRelation> entityRelationBos) {
        return JSON.parseArray(SerializationUtils.toJsonString(entityRelationBos), EntityRelationCommonBo.class);
    }

    public DynamicObject getSearchJoinEntityById(Long pkvalue) {
        return joinEntityHelper.queryOne(pkvalue);
    }

    public List<SearchFieldBo> queryAllLabelFields(Long searchObjId) {
        // By default only labels of type "10" are returned; see queryLabelInfo.
        return queryAllLabelFields(searchObjId, true);
    }

    /**
     * 从缓存读取标签字段，缓存为空或解析失败时重新查询并写入缓存
     * @param searchObjId 查询对象Id
     * @return 标签字段集合
     */
    public List<SearchFieldBo> queryAllLabelFieldsFromCache(Long searchObjId) {
        // The cache key is the prefix plus the id, so each search object has its own entry.
        String cacheKey = LocalCacheMrg.SOBJ_ALLLABELFIELD_CK + searchObjId;
        SObjCacheService cacheService = SObjCacheService.getInstance();
        String cacheJson = cacheService.get(cacheKey);

        List<SearchFieldBo> searchFieldBoList = null;
        if(HRStringUtils.isNotEmpty(cacheJson)){
            try {
                LOGGER.info("queryAllLabelFields from cache searchObjId:{}",searchObjId);
                searchFieldBoList = SerializationUtils.fromJsonStringToList(cacheJson,SearchFieldBo.class);
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
        // An empty, unparsable or empty-list cache value all lead to a reload. A search object
        // with no labels is therefore re-queried on every call even after an empty list is cached.
        if(CollectionUtils.isEmpty(searchFieldBoList)) {
            LOGGER.info("queryAllLabelFields from cache error searchObjId:{}",searchObjId);
            // The reload asks for all label types (onlyModelLabel false), unlike
            // queryAllLabelFields(Long), which keeps only type "10".
            searchFieldBoList = SearchObjectService.getInstance().queryAllLabelFields(searchObjId,false);
            cacheService.put(cacheKey,SerializationUtils.toJsonString(searchFieldBoList));
        }
        return searchFieldBoList;
    }

    public List<SearchFieldBo> queryAllLabelFields(Long searchObjId, boolean onlyModelLabel) {
        // Both a null id and 0 are rejected before any query runs.
        if(searchObjId ==null || searchObjId == 0) {
            throw new KDBizException("searchObjId is null");
        }
        List<SearchFieldBo> searchFieldList = new ArrayList<>(10);
        List<SchObjJoinEntity> schObjJoinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId);
        for (SchObjJoinEntity schObjJoinEntity : schObjJoinEntities) {

            boolean searchTarget = schObjJoinEntity.isSearchTarget();
            // Only join entities marked as search targets contribute labels.
            if(!searchTarget) {
                continue;
            }
            Map<Long, String> labelInfoMap;
            try {
                // Any failure from the label lookup, including the service's own error message, is
                // rethrown as one localized business exception.
                labelInfoMap = SearchObjectService.queryLabelInfo(schObjJoinEntity.getEntityNumber(),onlyModelLabel);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("标签信息查询失败。", "SearchObjectService_0",
                        "hrmp-hrss-business", new Object[0]));
            }

            String entityType = schObjJoinEntity.getType();
            boolean isMainEntity = HRStringUtils.equals(entityType, "main");
            labelInfoMap.forEach((labelId, labelName) -> {
                SearchFieldBo searchFieldBo = new SearchFieldBo();
                searchFieldBo.setLabelField(true);
                // A main-entity label is named "label_" plus the id, for example "label_42". On a
                // sub entity it is prefixed with the alias, giving "emp.label_42" for alias "emp".
                String labelField = "label_" + labelId;
                if (!isMainEntity) {
                    labelField = schObjJoinEntity.getEntityAlias() + '.' + labelField;
                }
                searchFieldBo.setFieldAlias(labelField);
                searchFieldBo.setDisplayName(labelName);
                searchFieldList.add(searchFieldBo);
            });
        }
        // Entities come in long-number order. Labels within one entity follow HashMap iteration
        // order, which is unspecified.
        return searchFieldList;
    }

    /**
     * 获取实体编码关联的标签信息
     *
     * @param entityNumber 实体编码
     * @return 标签Id到标签名称的映射
     */
    private static Map<Long, String> queryLabelInfo(String entityNumber,boolean onlyModelLabel) {
        // Calls the label service remotely with the entity number. The reply is a map with a
        // success flag, a message and a result list.
        Map<String,Object> labelObjRstMap = (Map<String, Object>) HRMServiceHelper.invokeBizService(
                "hrmp", "hrcs", "IHRCSLabelService",
                "queryLabelObjectsByEntityNumber",
                new Object[]{entityNumber});
        // A false success flag is turned into a business exception carrying the service's "msg"
        // text.
        boolean success = (Boolean) labelObjRstMap.get("success");
        if(!success){
            throw new KDBizException((String)labelObjRstMap.get("msg"));
        }


        ArrayList<Map<String, Object>> resultList = (ArrayList<Map<String, Object>>) labelObjRstMap.get("resultList");
        LOGGER.info("queryLabelObjectsByEntityNumber resultList={}", resultList);
        Map<Long, String> labelInfoMap = new HashMap<>(16);
        for (Map<String, Object> resultMap : resultList) {
            Object labels = resultMap.get("labels");
            // Result entries without a "labels" list are skipped.
            if (labels == null) {
                continue;
            }
            ArrayList<Map<String, Object>> labelList = (ArrayList<Map<String, Object>>) labels;
            for (Map<String, Object> objectMap : labelList) {
                String labelType = (String) objectMap.get("labelType");
                // When onlyModelLabel is set, any label whose labelType is not "10" is skipped.
                if(onlyModelLabel && !HRStringUtils.equals("10", labelType)) {
                    continue;
                }

                Long labelId = (Long) objectMap.get("labelId");
                Map<String, String> labelNameMap = (Map<String, String>) objectMap.get("labelName");
                // The name is taken from the "GLang" entry of the localized name map. If two
                // entries share a label id, the later one overwrites the earlier.
                String labelName = labelNameMap.get("GLang");
                labelInfoMap.put(labelId, labelName);
            }
        }
        return labelInfoMap;
    }


}
