/*
 * Reads search scenes, search-weight schemes and weight grades through three entity helpers held
 * by one shared instance, and returns the rows as arrays, maps, view objects, scene models or
 * ready-made QFilter lists. Scene lookups filter on app, the enable flag or the id. Weight lookups
 * filter on scene, the default flag, the AI word number, the AI word category of an entry, or a
 * grade referenced under an entry. The filter-building methods either read the cloud ids from
 * hbss_cloud first or take an id from the caller, and they return the filters without loading the
 * rows they select.
 */
package kd.hrmp.hrss.business.domain.search.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.common.constants.search.SearchRangeModel;
import kd.hrmp.hrss.common.constants.search.SearchSceneModel;
import kd.hrmp.hrss.common.constants.search.SearchSceneVO;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 智能搜索QueryService
 */
public class SearchQueryHelper {
    /**
     * 搜索场景helper
     */
    private final HRBaseServiceHelper SEARCHSCENE_HELPER = new HRBaseServiceHelper("hrss_searchscene");

    /**
     * Weight schemes: each row has a usescene reference and an entryentity list whose rows carry
     * an aiwordcategory and a nested subentryentity list of grade references.
     */
    private final HRBaseServiceHelper SEARCHWEIGHT_HELPER = new HRBaseServiceHelper("hrss_searchweight");

    /**
     * Weight grades, looked up by primary key or by usescene.id together with the enable flag.
     */
    private final HRBaseServiceHelper SEARCHWTGRADE_HELPER = new HRBaseServiceHelper("hrss_searchwtgrade");

    /**
     * The holder class is loaded on the first call, so the JVM creates the single instance once,
     * even when several threads call at the same time.
     */
    public static SearchQueryHelper getInstance() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        private static SearchQueryHelper INSTANCE = new SearchQueryHelper();
    }

    /**
     * 根据主键获取权重等级实体对象多语言处理
     *
     * @param gradeId 权重等级主键
     * @return {@link DynamicObject}
     */
    public DynamicObject getWeightGradeDyn(Long gradeId) {
        // Loads one grade by primary key.
        return SEARCHWTGRADE_HELPER.queryOne(gradeId);
    }

    /**
     * 搜索权重实体
     *
     * @param aiWordId @{@link Long} ai分类
     * @return {@link Map}<{@link DynamicObject}, {@link List}<{@link DynamicObject}>>
     */
    public Map<DynamicObject, List<DynamicObject>> selectSearchWeight(Long aiWordId) {
        // Matches weight schemes on their aiwordnumber field, not on the AI category that is set
        // on their entries.
        QFilter qFilter = new QFilter("aiwordnumber","=",aiWordId);
        DynamicObject[] searchWeights = SEARCHWEIGHT_HELPER.loadDynamicObjectArray(qFilter.toArray());
        // Returns null rather than an empty map when nothing matches, so callers must check for
        // null.
        if (ArrayUtils.isEmpty(searchWeights)) {
            return null;
        }
        // Schemes that share a usescene end up in one list; a scheme whose usescene is null makes
        // groupingBy throw NullPointerException.
        return Arrays.stream(searchWeights)
                .collect(Collectors.groupingBy(searchWeight -> searchWeight.getDynamicObject("usescene")));
    }

    /**
     * The query returns every scheme that has at least one entry with this category, and the
     * loaded scheme brings all of its entries along, so the loop checks each entry again. The map
     * is keyed by use scene, so when two matching entries share a scene (in one scheme or in two),
     * the one put last wins.
     */
    public HashMap<DynamicObject, DynamicObject> getSearchWeightByAi(Long aiWordId){
        QFilter qFilter = new QFilter("entryentity.aiwordcategory.id","=",aiWordId);
        DynamicObject[] searchWeights = SEARCHWEIGHT_HELPER.loadDynamicObjectArray(qFilter.toArray());
        HashMap<DynamicObject, DynamicObject> useSceneMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject searchWeight : searchWeights) {
            DynamicObjectCollection dynamicObjectCollection = searchWeight.getDynamicObjectCollection("entryentity");
            DynamicObject useScene = searchWeight.getDynamicObject("usescene");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject aiWordCategory = dynamicObject.getDynamicObject("aiwordcategory");
                // Long.equals matches only when the primary key is a Long with the same value.
                if (aiWordCategory == null || !aiWordId.equals(aiWordCategory.getPkValue())) {
                    continue;
                }
                useSceneMap.put(useScene,dynamicObject);
            }

        }
        // Null is returned both when no scheme was loaded and when no entry passed the check.
        if (CollectionUtils.isEmpty(useSceneMap)) {
            return null;
        }
        return useSceneMap;
    }

    public DynamicObject[] querySceneByAppId(String appId) {
        // Filters on the sub-field of the app reference, so a scene matches when appId is among
        // its apps.
        QFilter appFilter = new QFilter("app.fbasedataid", "=", appId);
        return SEARCHSCENE_HELPER.loadDynamicObjectArray(new QFilter[]{appFilter});
    }

    /**
     * Builds one SearchSceneVO per scene, adding each sceneentryentity row as a search field keyed
     * by identity and labelled by displayname, in row order.
     */
    public List<SearchSceneVO> getScene(String appId) {
        DynamicObject[] sceneDyn = querySceneByAppId(appId);
        List<SearchSceneVO> sceneVOs = Lists.newArrayListWithExpectedSize(sceneDyn.length);
        for (DynamicObject dynamicObject : sceneDyn) {
            String name = dynamicObject.getString("name");
            long sceneId = dynamicObject.getLong("id");
            SearchSceneVO searchSceneVO = new SearchSceneVO(name, sceneId);
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("sceneentryentity");
            for (DynamicObject object : entryentity) {
                String fieldname = object.getString("displayname");
                String fieldkey = object.getString("identity");
                searchSceneVO.addSearchField(fieldkey, fieldname);
            }
            sceneVOs.add(searchSceneVO);
        }
        return sceneVOs;
    }

    public Map<String, String> getSearchConfig(Long sceneId) {
        // Returns two keys, seaCategory and seaKeyType, holding the scene's searchcategory and
        // searchkeytype.
        Map<String, String> result = Maps.newHashMapWithExpectedSize(16);
        DynamicObject scene = querySceneById(sceneId);
        result.put("seaCategory", scene.getString("searchcategory"));
        result.put("seaKeyType", scene.getString("searchkeytype"));
        return result;
    }

    public DynamicObject querySceneById(Long sceneId) {
        return SEARCHSCENE_HELPER.loadSingle(sceneId);
    }

    public DynamicObject[] queryAllScene() {
        // Only scenes whose enable field is "1" are returned.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return SEARCHSCENE_HELPER.loadDynamicObjectArray(new QFilter[]{enableFilter});
    }

    public DynamicObject[] getSearchDftWeightDyn(Long sceneId) {
        // Default weight schemes of a scene: usescene must match and isdefault must be "1".
        QFilter qFilter = new QFilter("usescene", "=", sceneId);
        qFilter.and("isdefault", "=", "1");
        return SEARCHWEIGHT_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    public DynamicObject[] getSearchAIWeightDyn(Long sceneId,Long aiwordnumber) {
        // Weight schemes of a scene for one AI word number; both conditions must hold.
        QFilter qFilter = new QFilter("usescene", "=", sceneId);
        qFilter.and("aiwordnumber","=",aiwordnumber);
        return SEARCHWEIGHT_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    public String getSceneEntityId(Long sceneId) {
        DynamicObject sceneDyn = querySceneById(sceneId);
        // Reads the id of the scene's queryentity reference through a dotted path.
        return sceneDyn.getString("queryentity.id");
    }

    public String getSceneEntityName(Long sceneId) {
        DynamicObject sceneDyn = querySceneById(sceneId);
        // Same lookup as getSceneEntityId, reading the name of the queryentity reference.
        return sceneDyn.getString("queryentity.name");
    }

    /**
     * Reports whether any weight scheme uses one of the given grades and, if so, which of them.
     * The query returns whole schemes, so a scheme's other grades come back too; the stream
     * flattens entries into sub-entries and keeps only the grades in the list. Example: grades A
     * and B both used, A in two schemes, gives (TRUE, "\"A\"、\"B\""), because the final distinct
     * drops the repeated name.
     */
    public Pair<Boolean, String> isWeightQuoted(List<Long> weightIdList) {
        QFilter qFilter = new QFilter("entryentity.subentryentity.grade", "in", weightIdList);
        DynamicObject[] searchWeightList = SEARCHWEIGHT_HELPER.loadDynamicObjectArray(qFilter.toArray());
        if (ArrayUtils.isEmpty(searchWeightList)) {
            // No scheme references any of the ids, so there are no names to return.
            return Pair.of(Boolean.FALSE, null);
        }
        // 扁平化排序方案对象
        List<DynamicObject> entryentity = Arrays.stream(searchWeightList).map(searchWeight -> searchWeight.getDynamicObjectCollection("entryentity")).flatMap(Collection::stream).collect(Collectors.toList());

        // 扁平化排序参考集合
        List<DynamicObject> searchResultList = entryentity.stream().map(searchWeight -> searchWeight.getDynamicObjectCollection("subentryentity")).flatMap(Collection::stream).distinct().filter(searchResult -> weightIdList.contains(searchResult.getLong("grade.id"))).collect(Collectors.toList());
        // 拼装权重等级名称
        String gradeNameStr = searchResultList.stream().map(searchResult -> "\"".concat(searchResult.getString("grade.name").concat("\""))).distinct().collect(Collectors.joining("、"));
        return Pair.of(Boolean.TRUE, gradeNameStr);
    }

    public List<QFilter> getCloudFilters() {
        // The filter restricts id to the cloud values read from hbss_cloud.
        Set<String> cloudIdSet = getCloudIdSet();
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("id", "in", cloudIdSet));
        return qFilters;
    }

    /**
     * 获取产品id集合
     *
     * @return
     */
    public Set<String> getCloudIdSet() {
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper("hbss_cloud");
        // Reads every hbss_cloud row, since the filter array is empty, fetching the cloud and
        // index fields; the set drops repeated cloud values.
        DynamicObject[] clouds = cloudHelper.queryOriginalArray("cloud,index", new QFilter[0]);
        return Arrays.stream(clouds).map(el -> el.getString("cloud")).collect(Collectors.toSet());
    }

    public List<QFilter> getAppFilters() {
        // Uses the same cloud set as getCloudFilters, matched on bizcloud instead of id.
        Set<String> cloudIdSet = getCloudIdSet();
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("bizcloud", "in", cloudIdSet));
        return qFilters;
    }

    public List<QFilter> getAppFilters(String id) {
        // Restricts bizcloud to one given id and does no query.
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("bizcloud", "=", id));
        return qFilters;
    }


    /**
     * 获取搜索场景model对象
     *
     * @param sceneId
     * @return
     */
    public SearchSceneModel getSearchSceneById(Long sceneId) {
        // Copies the scene's header fields into a SearchSceneModel, then turns each
        // sceneentryentity row into a SearchRangeModel through SearchSceneServiceHelp, keeping row
        // order.
        QFilter qFilter = new QFilter("id", "=", sceneId);
        DynamicObject scene = SEARCHSCENE_HELPER.loadDynamicObject(qFilter);
        SearchSceneModel sceneModel = new SearchSceneModel(scene.getString("number"), scene.getString("name"),
                scene.getDynamicObject("cloud"), scene.getDynamicObject("app"),
                scene.getDynamicObject("queryentity"), scene.getString("searchcategory"),
                scene.getString("searchkeytype"), scene.getString("description"));
        DynamicObjectCollection collection = scene.getDynamicObjectCollection("sceneentryentity");
        List<SearchRangeModel> list = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dyn : collection) {
            // displayname and inputprompt are read as OrmLocaleValue so that all of their language
            // values reach the model.
            SearchRangeModel searchRangeModel = SearchSceneServiceHelp.getSearchRangeModel(dyn.getString("searchtype"), (OrmLocaleValue) dyn.get("displayname"), dyn.getString("entityorfield"), dyn.getString("rangenumber"), dyn.getString("searchmode"), (OrmLocaleValue) dyn.get("inputprompt"));
            list.add(searchRangeModel);
        }
        sceneModel.setSearchRangeModelList(list);
        return sceneModel;
    }

    public List<QFilter> getQueryFilters(String id) {
        // Restricts bizappid to one given id and does no query.
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("bizappid", "=", id));
        return qFilters;
    }

    /**
     * Returns the id of an enabled grade of the scene, or null when there is none; if several
     * match, the first in load order is used.
     */
    public Long getWeightGradeIdOfScene(Long sceneId) {
        QFilter qFilter = new QFilter("usescene.id", "=", sceneId);
        qFilter.and("enable", "=", "1");
        DynamicObject[] searchWtGrade = SEARCHWTGRADE_HELPER.loadDynamicObjectArray(qFilter.toArray());
        if (searchWtGrade.length == 0) {
            return null;
        }
        return searchWtGrade[0].getLong("id");
    }
}
