/*
 * Reads sort-weight configuration records through HRBaseServiceHelper and turns them into
 * SmartSearchWordConfig and SmartSearchBoostGroup models for smart search scoring. One shared
 * instance, created by a nested holder class, keeps the helpers for the "hrss_searchweight" and
 * "hrss_aiwordcategory" entities, while the grade lookups build a new helper on each call.
 * getAiFieldConfigures and getDefWeightConfig both load the enabled configuration of a scene, pick
 * rows of its "entryentity", and hand each row's "subentryentity" to assembleBoostGroups, which
 * groups the configured fields by their grade weight value. The other methods are plain queries by
 * primary key, scene, grade id or search object.
 */
package kd.hrmp.hrss.business.domain.search.service.searchweight;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup;
import kd.hr.hbp.common.model.smartsearch.SmartSearchEntity;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;

/**
 * 智能检索权重打分-配置查询辅助类
 */
public class SearchWeightConfHelper {

    /**
     * These are instance fields despite their upper-case names, but getInstance always returns the
     * same object, so every caller shares these two helpers.
     */
    private HRBaseServiceHelper SEARCH_WEIGHT_HELPER= new HRBaseServiceHelper("hrss_searchweight");
    private HRBaseServiceHelper HRSS_AIWORDCATEGORY_HELPER= new HRBaseServiceHelper("hrss_aiwordcategory");

    public static SearchWeightConfHelper getInstance(){
        return Instance.INSTANCE;
    }

    /**
     * The holder class is initialised by the JVM on the first getInstance call, which gives lazy,
     * thread-safe creation of the single instance without locking.
     */
    private static class Instance{
        private static SearchWeightConfHelper INSTANCE=new SearchWeightConfHelper();
    };

    /**
     * Looks the grade up by primary key in "tsrbd_searchweightgrade", an entity distinct from the
     * one read by queryOneWeightGrade.
     */
    public DynamicObject getWeightGradeDyn (Long gradeId) {
        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper("tsrbd_searchweightgrade");
        return serviceHelper.queryOne(gradeId);
    }

    /**
     * 通过配置主键id 查询配置单据
     * @param configId 配置主键id
     * @return 配置单据
     */
    public DynamicObject getWeightConfigDyn(Long configId){
        return SEARCH_WEIGHT_HELPER.queryOne(configId);
    }

    /**
     *查询所有配置的ai字段
     * @param aiFields ai字段
     * @param sceneId  场景id
     * @return 配置的字段
     */
    public List<SmartSearchWordConfig> getAiFieldConfigures(List<String> aiFields, Long sceneId){
        // A scene without an enabled configuration is treated as an error, so the caller gets a
        // KDBizException asking for the sort weight to be configured instead of an empty list.
        DynamicObject searchWeight = querySearchWeightBySceneId(sceneId);
        if (searchWeight==null){
            throw new KDBizException(ResManager.loadKDString("请配置“排序权重”。", "SearchWeightConfHelper_0",
                    "hrmp-hrss-business"));
        }
        List<SmartSearchWordConfig> smartSearchWordConfigs = Lists.newArrayListWithExpectedSize(16);
        DynamicObjectCollection weightConfColl = searchWeight.getDynamicObjectCollection("entryentity");
        // Rows without a word category are skipped here because they hold the default weights read
        // by getDefWeightConfig; rows whose category number is not in aiFields are skipped too.
        // For example, with aiFields ["city"] and rows for city, title and no category, one config
        // for city results; two rows with the same category would give two configs.
        for (DynamicObject weightConfDyo : weightConfColl) {
            DynamicObject  aiWordCategory=weightConfDyo.getDynamicObject("aiwordcategory");
            if (aiWordCategory==null){
                continue;
            }
            String categoryNumber = aiWordCategory.getString("number");
            //判断词性字段是否是配置内的
            if(!aiFields.contains(categoryNumber)){
                continue;
            }
            SmartSearchWordConfig smartSearchWordConfig = new SmartSearchWordConfig(categoryNumber);
            //获取子单据<分录subentryentity>
            DynamicObjectCollection weightConfDyoColl= weightConfDyo.getDynamicObjectCollection("subentryentity");
            //分组合并相同字段的权重值
            List<SmartSearchBoostGroup> smartSearchBoostGroups = assembleBoostGroups(weightConfDyoColl);
            smartSearchWordConfig.setBoostGroupList(smartSearchBoostGroups);
            smartSearchWordConfigs.add(smartSearchWordConfig);
        }
        return smartSearchWordConfigs;
    }

    /**
     * 获取默认权重值配置
     * @param sceneId  场景id
     * @return 默认权重值配置
     */
    public List<SmartSearchBoostGroup> getDefWeightConfig(Long sceneId){
        DynamicObject searchWeightConf = querySearchWeightBySceneId(sceneId);
        if (searchWeightConf==null){
            throw new KDBizException(ResManager.loadKDString("请配置“排序权重”。", "SearchWeightConfHelper_0",
                    "hrmp-hrss-business"));
        }
        DynamicObjectCollection weightConfColl = searchWeightConf.getDynamicObjectCollection("entryentity");
        // Only the first row without a category counts as the default; any further ones are
        // ignored, and with none the method returns an empty list rather than failing.
        DynamicObject defWeightConf=weightConfColl.stream().filter(dyo-> dyo.getDynamicObject("aiwordcategory")==null).findFirst().orElse(null);
        if (defWeightConf==null) return Collections.emptyList();
        //获取子单据<分录subentryentity>
        DynamicObjectCollection weightConfDyoColl= defWeightConf.getDynamicObjectCollection("subentryentity");
        return assembleBoostGroups(weightConfDyoColl);
    }

    /**
     * 查询排序配置
     * @param sceneId 场景id
     * @return DynamicObject
     */
    public DynamicObject querySearchWeightBySceneId(Long sceneId) {
        QFilter sceneFilter = new QFilter("usescene", "=", sceneId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Both the scene and the enable flag "1" must match; a null result means the scene has no
        // enabled configuration, which both callers above turn into an exception.
        return SEARCH_WEIGHT_HELPER.loadDynamicObject(new QFilter[]{sceneFilter,enableFilter});
    }

    /**
     * 组装SmartSearchBoostGroup
     * @param weightConfDyoColl 获取子单据<分录subentryentity>
     * @return List<SmartSearchBoostGroup>
     */
    private List<SmartSearchBoostGroup> assembleBoostGroups(DynamicObjectCollection weightConfDyoColl){
        // Groups sub-entry rows by the string form of their grade's BigDecimal weight, so
        // BigDecimal values that differ only in scale, such as 1.0 and 1.00, land in separate
        // groups. A row whose grade has no weight gives the key "null", which Float.parseFloat
        // rejects with a NumberFormatException.
        List<SmartSearchBoostGroup> smartSearchBoostGroups=Lists.newArrayListWithExpectedSize(weightConfDyoColl.size());
        Map<String,SmartSearchBoostGroup> map=Maps.newHashMapWithExpectedSize(weightConfDyoColl.size());
        for (DynamicObject weightConfDyo : weightConfDyoColl) {
            //基于权重值分组
            String boostValue = String.valueOf(weightConfDyo.getBigDecimal("grade.weightvalue"));
            SmartSearchBoostGroup smartSearchBoostGroup = map.get(boostValue);
            if (smartSearchBoostGroup==null){
                // The boost of a new group is the key parsed back to a float; later rows with the
                // same key reuse this group.
                smartSearchBoostGroup=new SmartSearchBoostGroup(Float.parseFloat(boostValue));
            }
            //构建查询字段<smartSearchEntity>
            List<SmartSearchEntity> entityList = smartSearchBoostGroup.getEntityList();
            if (entityList==null){
                entityList=Lists.newArrayListWithExpectedSize(16);
            }
            //表别名
            String entityAlias = weightConfDyo.getString("searchobjentityid.entityalias");
            //主实体编码
            String entityNumber = weightConfDyo.getString("searchobjentityid.entitynumber");
            //字段key
            String fieldkey = weightConfDyo.getString("fieldid");
            // Each sub-entry contributes one entity/field triple to its group; for rows weighted
            // 2, 2 and 5 the result is two groups, weight 2 with two fields and weight 5 with one.
            entityList.add(new SmartSearchEntity(entityNumber,entityAlias,fieldkey));
            smartSearchBoostGroup.setEntityList(entityList);
            //存储结果，用于按权重值分组
            map.put(boostValue,smartSearchBoostGroup);
        }
        // The list follows HashMap iteration order, not the order of the configuration rows.
        map.forEach((key,val)-> smartSearchBoostGroups.add(val));
        return smartSearchBoostGroups;
    }


    /**
     * Returns every AI word category whose enable flag is "1".
     */
    public DynamicObject[] getAiWordcategory(){
        return HRSS_AIWORDCATEGORY_HELPER.query(new QFilter[]{new QFilter("enable", "=", "1")});
    }

    /**
     *
     * 配置id获取权重配置对象
     * @param pkValue 配置主键id
     * @return DynamicObject
     */
    public DynamicObject getSearchweightById(Object pkValue) {
        return SEARCH_WEIGHT_HELPER.queryOne(pkValue);
    }


    /**
     * 获取所有排序权重
     * @return DynamicObject
     */
    public DynamicObject[] getAllSearchweight() {
        // Uses no filter, so every sort-weight record is returned, loading the "usescene" field.
        return SEARCH_WEIGHT_HELPER.query("usescene", new QFilter[0]);
    }

    /**
     * 通过使用场景获取排序权重配置
     * @param sceneId 场景id
     * @return 排序权重配置
     */
    public DynamicObject[] getWeightBySceneId (Long sceneId) {
        QFilter sceneFilter = new QFilter("usescene", "=", sceneId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Unlike querySearchWeightBySceneId this returns every enabled record for the scene, so a
        // caller can see whether more than one exists.
        return SEARCH_WEIGHT_HELPER.loadDynamicObjectArray(new QFilter[]{sceneFilter, enableFilter});
    }

    /**
     * 通过权重id获取排序权重配置
     * @param entryPk 权重表行的主键
     * @return 排序权重配置
     */
    public DynamicObject[] queryWeightByGrade(List<Object> entryPk) {
        // Matches any record with at least one sub-entry row whose grade id is in the given list.
        QFilter filter=new QFilter("entryentity.subentryentity.grade.id","in",entryPk);
        return SEARCH_WEIGHT_HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     *
     * 获取权重等级下的档位
     * @param pkValue 档位主键
     * @return DynamicObject
     */
    public DynamicObject queryOneWeightGrade (Object pkValue) {
        // Reads from "hrss_searchwtgrade", a different entity from the one used by
        // getWeightGradeDyn.
        HRBaseServiceHelper weightGradeHelp = new HRBaseServiceHelper("hrss_searchwtgrade");
        return weightGradeHelp.queryOne(pkValue);
    }

    /**
     *
     * 拿标签字段所在实体
     * @param usedLabelEntity 收集标签字段所在实体编码
     * @param searchObjectId 搜索对象id
     */
    public void getSearchWeightLabelEntity(HashSet<String> usedLabelEntity, Long searchObjectId){
        // Fills the caller's set rather than returning one: for each search-object entity that has
        // a label field among the comma-separated "fieldid" values of any sub-entry, its entity
        // number is added once. For example, "a,b" where only b is a label field adds the entity
        // once. Sub-entries without a search-object entity are skipped.
        DynamicObject[] searchWeights = SEARCH_WEIGHT_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("usescene.searchobj.id", "=",
            searchObjectId)});
        for (DynamicObject dynamicObject : searchWeights) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : dynamicObjectCollection) {
                DynamicObjectCollection subentry = object.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subEntry : subentry) {
                    String fieldIdStr = subEntry.getString("fieldid");
                    DynamicObject searchObjEntity = subEntry.getDynamicObject("searchobjentityid");
                    if (searchObjEntity==null) {
                        continue;
                    }
                    String entitynumber = searchObjEntity.getString("entitynumber");
                    String[] split = fieldIdStr.split(",");
                    for (String field : split) {

                        boolean labelField = LabelFieldUtil.isLabelField(field);
                        if (labelField) {
                            usedLabelEntity.add(entitynumber);
                        }

                    }
                }

            }
        }
    }
}
