/*
 * Drives a search-scene test page: it loads configured search scenes, turns one scene's
 * configuration into filter and range options for the page, runs a smart search and pushes the
 * results back to the page. Every payload is serialized to JSON and set on the custom control
 * "customsearch", with a "method" field that tells the front end which kind of payload it is. The
 * page cache holds the shared state: getSearchSceneTestVo stores the scene as "searchSceneBo" and
 * "searchSceneTestVo", and searchSceneQuery, queryCustomerFilter and getFieldType read those keys
 * back. getInitData or changeSearchScene must therefore run on a page before those readers. Search
 * results carry a link tree of entities and fields, built either from the scene's default weight
 * scheme or from word categories returned by a GPT call.
 */
package kd.hrmp.hrss.business.domain.search.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.smartsearch.HRSmartSearchService;
import kd.hr.hbp.business.service.smartsearch.SearchSceneService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchCustomFilterBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFilterBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangeBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.ai.SmartSearchGptService;
import kd.hrmp.hrss.business.domain.search.service.common.GptFilterUtil;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.common.SearchResultUtil;
import kd.hrmp.hrss.business.domain.search.service.common.SystemParamUtil;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;
import kd.hrmp.hrss.common.constants.search.FilterConditionVo;
import kd.hrmp.hrss.common.constants.search.FilterOptionVo;
import kd.hrmp.hrss.common.constants.search.GptAiWordVo;
import kd.hrmp.hrss.common.constants.search.SearchEntityVo;
import kd.hrmp.hrss.common.constants.search.SearchFieldVo;
import kd.hrmp.hrss.common.constants.search.SearchLinkVo;
import kd.hrmp.hrss.common.constants.search.SearchRangeVo;
import kd.hrmp.hrss.common.constants.search.SearchResultTableHead;
import kd.hrmp.hrss.common.constants.search.SearchResultVO;
import kd.hrmp.hrss.common.constants.search.SearchSceneTestVo;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 场景测试页面 help服务类
 *
 */
 public class SearchSceneTestHelp{

    private static final Log LOGGER = LogFactory.getLog(SearchSceneTestHelp.class);

    /**
     * Holder class for the lazily created singleton: INSTANCE is built when getInstance first
     * touches this class, and JVM class initialization makes that creation happen once.
     */
    private static class Instance {
        private static SearchSceneTestHelp INSTANCE = new SearchSceneTestHelp();
    }

    /**
     * Returns the shared instance. The class keeps no instance fields, so all per-page state lives
     * in the IFormView page cache.
     */
    public static SearchSceneTestHelp getInstance() {
        return SearchSceneTestHelp.Instance.INSTANCE;
    }

    /**
     *  获取前端需要的初始化数据并推送到自定义控件
     * @param view
     */
    public void getInitData(IFormView view) {
        // When no scene exists, the method returns before writing the page cache or the control,
        // so the page gets no init payload at all.
        DynamicObject[] allSearchScene = SearchSceneServiceHelp.getAllSearchScene();
        if(allSearchScene == null || allSearchScene.length == 0){
            return;
        }
        //存储从第一个搜索场景页面需要的数据
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        //存储所有搜索场景页面需要的数据
        List<Map<String, Object>> objects = Lists.newArrayListWithCapacity(16);
        // Each scene becomes one selector entry holding its primary key as a string, its localized
        // name and its localized copywriting as the default question.
        for (DynamicObject dynamicObject : allSearchScene) {
            HashMap<String, Object> sceneHashMap = Maps.newHashMapWithExpectedSize(16);
            sceneHashMap.put("sceneId",dynamicObject.getPkValue().toString());
            sceneHashMap.put("displayName",dynamicObject.getLocaleString("name").toString());
            sceneHashMap.put("defaultQuestion",dynamicObject.getLocaleString("copywriting").toString());
            objects.add(sceneHashMap);
        }
        // The first scene returned is the default one. The cast assumes its primary key is a Long.
        Long sceneId = (Long) allSearchScene[0].getPkValue();
        //将搜索场景id放入缓存中,后续通过当前id进行服务调用生成查询条件
        view.getPageCache().put("sceneId",sceneId.toString());
        // Besides building the default scene's view object, this call overwrites "searchSceneBo"
        // and "searchSceneTestVo" in the page cache.
        SearchSceneTestVo searchSceneTestVo = getSearchSceneTestVo(view, sceneId);
        data.put("searchScenes", objects);
        data.put("defaultSearchScene",searchSceneTestVo);
        data.put("method","init");
        data.put("random",System.currentTimeMillis());
        // The payload is the scene list, the default scene, method "init" and a current timestamp
        // as "random", so each push carries a different value.
        CustomControl fieldTreeControl = view.getControl("customsearch");
        fieldTreeControl.setData(SerializationUtils.toJsonString(data));
    }

    /**
     *  切换场景时，获取前端需要的场景数据并推送到自定义控件
     * @param view
     */
    public  void changeSearchScene(IFormView view,Long sceneId){
        // Sends only the newly selected scene with method "changeScene". The scene list the page
        // already has is not sent again.
        HashMap<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        SearchSceneTestVo searchSceneTestVo = getSearchSceneTestVo(view, sceneId);
        data.put("defaultSearchScene",searchSceneTestVo);
        data.put("method","changeScene");
        data.put("random",System.currentTimeMillis());
        CustomControl fieldTreeControl = view.getControl("customsearch");
        fieldTreeControl.setData(SerializationUtils.toJsonString(data));
    }

    /**
     * Queries the scene through SearchSceneService, caches the raw scene, and converts its filters
     * and search ranges into the view object the page renders. It also caches that view object for
     * getFieldType. The scene's default category and default search-key logic are read through
     * getValue, so both must be present.
     */
    private  SearchSceneTestVo getSearchSceneTestVo(IFormView view, Long sceneId) {
        HrApiResponse<SearchSceneBo> searchSceneBoHrApiResponse = SearchSceneService.querySearchScene(sceneId);
        // A failed service response becomes a KDBizException carrying the service's error message,
        // and nothing is cached in that case.
        if(!searchSceneBoHrApiResponse.isSuccess()){
            throw new KDBizException(searchSceneBoHrApiResponse.getErrorMessage());
        }
        SearchSceneBo searchSceneBo = searchSceneBoHrApiResponse.getData();
        //存储从搜索服务中查询到的数据
        view.getPageCache().put("searchSceneBo",SerializationUtils.toJsonString(searchSceneBo));
        SearchSceneTestVo searchSceneTestVo = new SearchSceneTestVo();
        searchSceneTestVo.setDisplayname(searchSceneBo.getSceneName());
        searchSceneTestVo.setDefSearchPrompt(searchSceneBo.getDefSearchPrompt());
        searchSceneTestVo.setSceneId(searchSceneBo.getSceneId().toString());
        SearchCategoryEnum defCategory = searchSceneBo.getDefCategory();
        searchSceneTestVo.setDefCategory(defCategory.getValue());
        SearchKeyLogicEnum defSearchKeyLogic = searchSceneBo.getDefSearchKeyLogic();
        searchSceneTestVo.setDefSearchKeyLogic(defSearchKeyLogic.getValue());
        ArrayList<FilterConditionVo> filterConditions = Lists.newArrayListWithCapacity(16);
        List<SearchFilterBo> searchFilterList = searchSceneBo.getSearchFilterList();
        // Each scene filter becomes one condition. Its number is the field alias, which
        // getFieldType later matches together with the real entity number.
        for (SearchFilterBo searchFilterBo : searchFilterList) {
            FilterConditionVo filterConditionVo = new FilterConditionVo();
            List<SearchCustomFilterBo> searchCustomFilterList = searchFilterBo.getSearchCustomFilterList();
            filterConditionVo.setDisplayName(searchFilterBo.getDisplayName());
            filterConditionVo.setFiledType(searchFilterBo.getFilterFieldType().getValue());
            filterConditionVo.setNumber(searchFilterBo.getFieldAlias());
            //实体编号
            filterConditionVo.setRealEntityNumber(searchFilterBo.getRealEntityNumber());
            ArrayList<FilterOptionVo> filterOptionVos = Lists.newArrayListWithCapacity(16);
            // Every option list starts with an option whose id is "-1" and whose name is the
            // localized "unlimited" text, ahead of the filter's own options.
            FilterOptionVo filterOptionVoNoLimit = new FilterOptionVo();
            filterOptionVoNoLimit.setId("-1");
            filterOptionVoNoLimit.setFilterName(ResManager.loadKDString("不限","SearchSceneTestHelp_2","hrmp-hrss-business",new Object[0]));
            filterOptionVos.add(filterOptionVoNoLimit);
            Map<Object, Object> partFilterValMap = searchFilterBo.getPartFilterValMap();
            // A filter with no custom filters gets filter type "1" and takes its options from
            // partFilterValMap. A filter with custom filters gets type "2" and takes its options
            // from their keys and names.
            if(CollectionUtils.isEmpty(searchCustomFilterList)){
                //01 枚举方式
                filterConditionVo.setFilterType("1");
                // Each map entry becomes an option whose id is the key's string form and whose
                // label is the value's string form.
                if(MapUtils.isNotEmpty(partFilterValMap)){
                    partFilterValMap.forEach((key,value) ->{
                        FilterOptionVo filterOptionVo1 = new FilterOptionVo();
                        filterOptionVo1.setId(key.toString());
                        // Inside the forEach lambda, return only skips the current entry. An entry
                        // with a null value therefore yields no option, and the next entry is
                        // still processed.
                        if(value==null){
                            return ;
                        }
                        filterOptionVo1.setFilterName(value.toString());
                        filterOptionVos.add(filterOptionVo1);
                    });
                }
                filterConditionVo.setFilterOption(filterOptionVos);
            }else{
                //02 自定义枚举
                filterConditionVo.setFilterType("2");
                // The option list is set again on every pass, but it is the same list object each
                // time. Because this branch runs only when the list is non-empty, the condition
                // always ends up with its options.
                for (SearchCustomFilterBo searchCustomFilterBo : searchCustomFilterList){
                    FilterOptionVo filterOptionVo = new FilterOptionVo();
                    filterOptionVo.setId(searchCustomFilterBo.getKey());
                    filterOptionVo.setFilterName(searchCustomFilterBo.getName());
                    filterOptionVos.add(filterOptionVo);
                    filterConditionVo.setFilterOption(filterOptionVos);
                }
            }
            filterConditions.add(filterConditionVo);
        }
        searchSceneTestVo.setFilterCondition(filterConditions);
        List<SearchRangeBo> searchRangeList = searchSceneBo.getSearchRangeList();
        ArrayList<SearchRangeVo> searchRangeVos = Lists.newArrayListWithCapacity(16);
            // The full-text entry, with primary key "1", always comes first in the range list,
            // followed by one entry per configured search range in scene order.
            SearchRangeVo searchRangeVoOne = new SearchRangeVo();
            //设置全文检索
            searchRangeVoOne.setDisplayName(ResManager.loadKDString("全文检索","SearchSceneTestHelp_0","hrmp-hrss-business",new Object[0]));
            searchRangeVoOne.setPrimaryKey("1");
            searchRangeVos.add(searchRangeVoOne);
        // Range primary keys are sent as strings. searchSceneQuery compares the chosen Long key
        // against these ranges' original primary keys.
        for (SearchRangeBo searchRangeBo : searchRangeList) {
            SearchRangeVo searchRangeVo = new SearchRangeVo();
            searchRangeVo.setDisplayName(searchRangeBo.getDisplayName());
            searchRangeVo.setSearchTargetType(searchRangeBo.getSearchTargetType().getValue());
            searchRangeVo.setPrimaryKey(searchRangeBo.getPrimaryKey().toString());
            searchRangeVos.add(searchRangeVo);
        }
        searchSceneTestVo.setSearchRange(searchRangeVos);
        // This cached copy is what getFieldType reads, so it changes whenever a scene is loaded or
        // switched.
        view.getPageCache().put("searchSceneTestVo",SerializationUtils.toJsonString(searchSceneTestVo));
        return searchSceneTestVo;
    }

    /**
     *搜索对象查询
     * @param searchParam
     * @param primaryKey
     */
    public void searchSceneQuery(IFormView view, SearchParam searchParam, Long primaryKey,List<QFilter> qFilters) {
        // Runs the search for the cached scene and pushes a "searchResult" payload. The result
        // table has one column per visible field. The link tree is built in one of three ways:
        // empty when the scene has no weight configuration, from the default scheme, or from GPT
        // categories.
        String searchSceneBoStr = view.getPageCache().get("searchSceneBo");
        // Depends on getSearchSceneTestVo having already cached "searchSceneBo" for this page.
        // primaryKey must not be null.
        SearchSceneBo searchSceneBo = SerializationUtils.fromJsonString(searchSceneBoStr, SearchSceneBo.class);
        //设置搜索对象
        searchParam.setSearchObjId(searchSceneBo.getSearchObjId());
        // The loop does not stop at the first match, so the last range whose primary key equals
        // primaryKey sets the target type and the field list. If no range matches, for example
        // when the full-text key is chosen and no configured range has that key, both values stay
        // as the caller set them.
        List<SearchRangeBo> searchRangeList = searchSceneBo.getSearchRangeList();
        //获取搜索范围
        for (SearchRangeBo searchRangeBo : searchRangeList){
            if(primaryKey.equals(searchRangeBo.getPrimaryKey())){
                searchParam.setSearchTargetType(searchRangeBo.getSearchTargetType());
                searchParam.setSearchRangFieldList(searchRangeBo.getSearchRangFieldList());
            }
        }
        // The same pre and post tags are passed to the search and to SearchResultUtil.dataSpread,
        // so highlighted values are handled with the tags that produced them.
        String highLightPreTag = "<p class='highLignt' style='background: yellow;display: inline'>";
        String highLightPostTag = "</p>";
        // When the scene has no unique permission-control page, the permission number falls back
        // to "hrss_searchscenetest".
        String permCtlDymNum = SearchSceneBusQueryService.queryUniqueSearchPermCtrlPage(searchSceneBo.getSceneId());
        if(HRStringUtils.isEmpty(permCtlDymNum)){
            permCtlDymNum = "hrss_searchscenetest";
        }
        searchParam.setPermCtlDymNum(permCtlDymNum);
        // The caller's filters are passed as an array. A failed response becomes a KDBizException,
        // and nothing is pushed to the page in that case.
        HrApiResponse<SmartSearchResp> search = HRSmartSearchService.search(searchParam,null,qFilters.toArray(new QFilter[qFilters.size()]), highLightPreTag, highLightPostTag, 0, 100);
        if(!search.isSuccess()){
            throw new KDBizException(search.getErrorMessage());
        }
        SmartSearchResp searchData = search.getData();
        SearchResultVO searchResultVO = new SearchResultVO();
        List<SearchFieldBo> searchFieldBoList = searchSceneBo.getSearchFieldList();
        //生成表头
        ArrayList<SearchResultTableHead> tableHeadList = Lists.newArrayListWithCapacity(16);
        // Only fields flagged for display become columns, in the order of the scene's field list.
        // The field alias is the column code and the display name is the header text.
        for (SearchFieldBo searchFieldBo : searchFieldBoList) {
            boolean displayView = searchFieldBo.isDisplayView();
            if (!displayView) {
                continue;
            }
            SearchResultTableHead searchResultTableHead = new SearchResultTableHead();
            searchResultTableHead.setCode(searchFieldBo.getFieldAlias());
            searchResultTableHead.setName(searchFieldBo.getDisplayName());
            tableHeadList.add(searchResultTableHead);
        }
        searchResultVO.setTableHead(tableHeadList);
        // heads is a list of the visible column codes. Each contains call scans it, so the cost
        // per row grows with the number of columns.
        List<String> heads = tableHeadList.stream().map(tableHead -> tableHead.getCode()).collect(Collectors.toList());
        // Flattens the raw rows into one map per row, keyed by field code.
        List<Map<String,Object>> sourceList = SearchResultUtil.dataSpread(searchData.getRowDataList(),highLightPreTag,highLightPostTag);
        List<Map<String,Object>> resultFieldList = Lists.newArrayListWithCapacity(16);
        // Each row keeps only keys that are visible columns. With heads [name, number], a row
        // {name, number, id} becomes {name, number}. A row with no visible keys still adds an
        // empty map, so the row count is unchanged.
        for(Map<String,Object> stringObjectMap : sourceList){
            HashMap<String,Object> resultFieldMap = Maps.newHashMapWithExpectedSize(16);
            stringObjectMap.forEach((key,fieldValue) ->{
                if(heads.contains(key)){
                    resultFieldMap.put(key,fieldValue);
                }
            });
            resultFieldList.add(resultFieldMap);
        }
        //表体
        searchResultVO.setValueList(resultFieldList);
        SearchLinkVo searchLinkVo = new SearchLinkVo();
        // The search word shown on the link comes from the page cache key "searchWord", not from
        // searchParam. The GPT call below also uses this cached word.
        String searchWord = view.getPageCache().get("searchWord");
        searchLinkVo.setSearchWord(searchWord);
        searchResultVO.setSearchLink(searchLinkVo);
        // The weight configuration is looked up by searchParam's scene id, not by the cached
        // scene, so the two should refer to the same scene.
        DynamicObject[] weightBySceneId = SearchWeightConfHelper.getInstance().getWeightBySceneId(searchParam.getSceneId());
        //无权重配置时直接返回搜索结果
        if(weightBySceneId.length==0){
            HashMap<String, Object> data = Maps.newHashMapWithExpectedSize(16);
            searchLinkVo.setSearchEntity(new ArrayList<SearchEntityVo>());
            data.put("data",searchResultVO);
            data.put("method","searchResult");
            data.put("random",System.currentTimeMillis());
            CustomControl fieldTreeControl = view.getControl("customsearch");
            fieldTreeControl.setData(SerializationUtils.toJsonString(data));
            return;
        }
        // Builds the category list sent to GPT from the first weight record only: each entry
        // contributes {k: category number, v: localized category name}. Entries without an AI word
        // category are skipped.
        List<Map<String,String>> aiWordParam = Lists.newArrayListWithCapacity(16);
        if(weightBySceneId!=null && weightBySceneId.length!=0){
            DynamicObjectCollection dynamicObjectCollection = weightBySceneId[0].getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                HashMap<String, String> categoryParam = Maps.newHashMapWithExpectedSize(16);
                DynamicObject aiWordCategory = dynamicObject.getDynamicObject("aiwordcategory");
                if(aiWordCategory==null){
                    continue;
                }
                String number = aiWordCategory.getString("number");
                String name = aiWordCategory.getLocaleString("name").toString();
                categoryParam.put("k", number);
                categoryParam.put("v", name);
                aiWordParam.add(categoryParam);
            }
        }
        // The scene record supplies the GPT prompt and the search object whose query fields name
        // the link tree's fields.
        DynamicObject searchSceneById = SearchSceneServiceHelp.getSearchSceneById(searchParam.getSceneId());
        // A single counter numbers every node of the link tree. Because Integer is immutable, each
        // helper call that numbers nodes must have its returned value assigned back to id.
        Integer id = 0;
        // With GPT disabled, the tree always comes from the default scheme.
        if (SystemParamUtil.gptEnable()){
            long promptId = 0L;
            // When the platform GPT is used, a missing prompt on the scene stops the search with a
            // KDBizException. Otherwise promptId stays 0.
            if (SystemParamUtil.useBosGpt()){
                DynamicObject gptPromptDyo = searchSceneById.getDynamicObject("gptprompt");
                if (gptPromptDyo == null){
                    throw new KDBizException(ResManager.loadKDString("请填写“GPT提示词”。", "SearchSceneTestHelp_1", "hrmp-hrss-business", new Object[0]));
                }
                promptId = gptPromptDyo.getLong("id");
            }
            Map<String, String> categoryMap = null;
            // Only a KDBizException from the GPT call or from category mapping is logged and
            // absorbed. categoryMap then stays null and the default scheme is used. Other
            // exceptions propagate.
            try {
                QFilter gptFilterResult = SmartSearchGptService.getQFilterByGpt(searchWord, aiWordParam, promptId);
                categoryMap = GptFilterUtil.getCategoryMap(gptFilterResult, aiWordParam);
            } catch (KDBizException kdBizException) {
                LOGGER.error("getWordCategory fail:" + kdBizException.getMessage());
            }
            // A null or empty category map falls back to the default scheme, so the link tree
            // never comes back empty only because GPT returned nothing.
            if (MapUtils.isEmpty(categoryMap)) {
                defaultSearchScheme(searchLinkVo, weightBySceneId[0], searchSceneById, id);
            }else {
                LOGGER.info("getWordCategory result:{}", categoryMap);
                DynamicObjectCollection dynamicObjectCollection = weightBySceneId[0].getDynamicObjectCollection("entryentity");
                List<GptAiWordVo> searchGpts = Lists.newArrayListWithCapacity(16);
                searchLinkVo.setGptAiWord(searchGpts);
                // Each GPT category becomes one node whose entities come from weight entries with
                // the same category number. Trace with one category and one matching entry that
                // has one subentry on entity A with fieldid "x,y": the category gets 1, the entry
                // loop raises id to 2, entity A gets 3, the subentry raises id to 4, and fields x
                // and y get 5 and 6.
                for (Map.Entry<String, String> categoryMapEntry : categoryMap.entrySet()) {
                    id++;
                    GptAiWordVo gptAiWordVo = new GptAiWordVo();
                    searchGpts.add(gptAiWordVo);
                    String number = categoryMapEntry.getKey();
                    String name = categoryMapEntry.getValue();
                    gptAiWordVo.setId(id.toString());
                    gptAiWordVo.setNumber(number);
                    gptAiWordVo.setName(name);
                    List<SearchEntityVo> searchEntitys = Lists.newArrayListWithCapacity(16);
                    gptAiWordVo.setSearchEntity(searchEntitys);
                    // id also rises for entries that are skipped or do not match, so the ids
                    // inside a tree are unique but not consecutive.
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        id++;
                        DynamicObject aiWordCategory = dynamicObject.getDynamicObject("aiwordcategory");
                        if (aiWordCategory==null) {
                            continue;
                        }
                        String aiCategoryNumber = aiWordCategory.getString("number");
                        if (aiCategoryNumber.equals(number)) {
                            // Subentries are grouped by the entity number of their search-object
                            // entity, giving one entity node per entity. groupingBy gives no
                            // ordering guarantee, so entity nodes may appear in any order.
                            DynamicObjectCollection subentry = dynamicObject.getDynamicObjectCollection("subentryentity");
                            //按照实体分组
                            Map<String, List<DynamicObject>> entityGroup = (Map) subentry.stream().collect(Collectors.groupingBy(sub -> sub.getDynamicObject("searchobjentityid").getString("entitynumber")));
                            // The search object's query fields are fetched again for each matching
                            // entry and used to name the configured fields.
                            DynamicObject[] searchFieldArr = this.getSearchFieldBySearchObjId((Long) searchSceneById.getDynamicObject("searchobj").getPkValue());
                            for (Map.Entry<String, List<DynamicObject>> entry : entityGroup.entrySet()) {
                                id++;
                                String key = entry.getKey();
                                List<DynamicObject> value = entry.getValue();
                                SearchEntityVo searchEntityVo = new SearchEntityVo();
                                searchEntitys.add(searchEntityVo);
                                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(key);
                                searchEntityVo.setName(dataEntityType.getDisplayName().toString());
                                searchEntityVo.setId(id.toString());
                                searchEntityVo.setNumber(key);
                                List<SearchFieldVo> searchFields = Lists.newArrayListWithCapacity(16);
                                searchEntityVo.setSearchField(searchFields);
                                for (DynamicObject object : value) {
                                    id++;
                                    // Assigning the returned id back makes the next subentry's
                                    // fields continue numbering after the last field id.
                                    id = getSearchFieldVo(id, searchFieldArr, searchFields, object);
                                }
                            }
                        }
                    }
                }
            }
        }else {
            defaultSearchScheme(searchLinkVo, weightBySceneId[0], searchSceneById, id);
        }
        HashMap<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("data",searchResultVO);
        data.put("method","searchResult");
        data.put("random",System.currentTimeMillis());
        CustomControl fieldTreeControl = view.getControl("customsearch");
        fieldTreeControl.setData(SerializationUtils.toJsonString(data));
    }

    /**
     * Builds the link tree from weight entries whose isdefault is "1", using the same entity
     * grouping and field numbering as the GPT path. Entity nodes from every default entry are
     * added to one list on searchLinkVo. The id parameter is a local copy, so the caller's counter
     * does not change.
     */
    private void defaultSearchScheme(SearchLinkVo searchLinkVo, DynamicObject searchWeight, DynamicObject searchSceneById,Integer id) {
        List<SearchEntityVo> searchEntitys = Lists.newArrayListWithCapacity(16);
        DynamicObjectCollection dynamicObjectCollection = searchWeight.getDynamicObjectCollection("entryentity");
        searchLinkVo.setSearchEntity(searchEntitys);
        // id rises for every entry, including skipped ones, matching how the GPT path numbers its
        // nodes.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            id++;
            // 默认方案
            String isDefault = dynamicObject.getString("isdefault");
            // Any other isdefault value, including "0", skips the entry. This leaves an empty
            // entity list when no entry is marked default.
            if (!isDefault.equals("1")) {
                continue;
            }
            // Entity nodes are built from this entry's subentries grouped by entity number. Each
            // node's name comes from that entity's metadata display name.
            DynamicObjectCollection subentry = dynamicObject.getDynamicObjectCollection("subentryentity");
            //按照实体分组
            Map<String, List<DynamicObject>> entityGroup = (Map) subentry.stream().collect(Collectors.groupingBy(sub -> sub.getDynamicObject("searchobjentityid").getString("entitynumber")));
            // Query fields are loaded again for each default entry.
            DynamicObject[] searchFieldArr = this.getSearchFieldBySearchObjId((Long) searchSceneById.getDynamicObject("searchobj").getPkValue());
            for (Map.Entry<String, List<DynamicObject>> entry : entityGroup.entrySet()) {
                // Each entity node takes the next id, and its fields are numbered after it.
                id++;
                String key = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                SearchEntityVo searchEntityVo = new SearchEntityVo();
                searchEntitys.add(searchEntityVo);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(key);
                searchEntityVo.setName(dataEntityType.getDisplayName().toString());
                searchEntityVo.setId(id.toString());
                searchEntityVo.setNumber(key);
                List<SearchFieldVo> searchFields = Lists.newArrayListWithCapacity(16);
                searchEntityVo.setSearchField(searchFields);
                for (DynamicObject object : value) {
                    id++;
                    // Without this assignment the next subentry would reuse ids already given to
                    // earlier fields.
                    id = getSearchFieldVo(id, searchFieldArr, searchFields, object);
                }
            }
        }
    }

    /**
     * Builds the field entries under one entity node of the search link. Ids are numbered from the
     * given id and the last id used is returned. For fieldid "a,b" and id 7, the two fields get ids
     * "8" and "9", and 9 is returned.
     */
    private Integer getSearchFieldVo(Integer id, DynamicObject[] searchFieldArr, List<SearchFieldVo> searchFields, DynamicObject object) {
        // fieldid holds comma-separated field codes. A label field's code ends in "_" followed by
        // the label's numeric id.
        String fieldIdStr = object.getString("fieldid");
        String[] split = HRStringUtils.isEmpty(fieldIdStr) ? new String[0] : fieldIdStr.split(",");
        // When no fields are configured, the node lists every query field of the search object,
        // named by its localized field name. With three query fields and id 4, they get 5, 6 and
        // 7, and 7 is returned.
        if (split == null || split.length <= 0) {
            //未配置字段时使用搜索对象的全部查询字段
            for (DynamicObject searchField : searchFieldArr) {
                id++;
                SearchFieldVo searchFieldVo = new SearchFieldVo();
                searchFields.add(searchFieldVo);
                searchFieldVo.setId(id.toString());
                searchFieldVo.setNumber(searchField.getString("fieldalias"));
                searchFieldVo.setName(searchField.getLocaleString("fieldname").toString());
            }
            return id;
        }
        for (String field : split) {
            id++;
            SearchFieldVo searchFieldVo = new SearchFieldVo();
            searchFields.add(searchFieldVo);
            searchFieldVo.setId(id.toString());
            searchFieldVo.setNumber(field);
            // Ordinary fields take the name of the query field with the same alias. If several
            // match, the last one wins. If none matches, the name stays unset.
            if (!LabelFieldUtil.isLabelField(field)) {
                for (DynamicObject searchField : searchFieldArr) {
                    String fieldalias = searchField.getString("fieldalias");
                    if (field.equals(fieldalias)) {
                        searchFieldVo.setName(searchField.getLocaleString("fieldname").toString());
                    }
                }
            } else {
                // The label id is the text after the last underscore. It must parse as a Long, and
                // the label is loaded separately for each label field.
                String labelId = field.substring(field.lastIndexOf("_") + 1);
                DynamicObject labelById = this.getLabelById(Long.valueOf(labelId));
                searchFieldVo.setName(labelById.getLocaleString("name").toString());
            }
        }
        return id;
    }

    /**
     * Loads the query-field records (entity number, name, alias and path) of one search object
     * from hrss_schobjqueryfield.
     */
    public DynamicObject[] getSearchFieldBySearchObjId(Long searchObjId) {
        HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrss_schobjqueryfield");
        return queryFieldHelper.query("entitynumber,fieldname,fieldalias,fieldpath",
                new QFilter[]{new QFilter("searchobj", "=", searchObjId)});
    }

    /**
     * Loads one hrcs_label record by its primary key.
     */
    public DynamicObject getLabelById(Long labelId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_label");
        return hrBaseServiceHelper.queryOne(labelId);
    }

    /**
     * 按实体主键类型转换选中的id
     *
     * @param selected
     * @return
     */
    public  List<Object> transformIDType(String entityNumber, List<String> selected) {
        // The entity's primary-key property type decides the conversion: a String key leaves the
        // ids as strings, and any other type converts them to Long.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataTypeEnum dataType = dataEntityType.getPrimaryKey().getPropertyType() == String.class?DataTypeEnum.STRING:DataTypeEnum.LONG;
        List<Object> selectedResult = Lists.newArrayListWithCapacity(16);
        // Both branches keep the input order and length. The output has exactly one value per
        // selected id, duplicates included.
        if (dataType.getDataTypeKey().equals(DataTypeEnum.STRING.getDataTypeKey())) {
            for (Object businessId : selected) {
                selectedResult.add(String.valueOf(businessId));
            }
        } else {
            // For example ["12","34"] becomes [12L, 34L]. A non-numeric id throws
            // NumberFormatException.
            for (Object businessId : selected) {
                selectedResult.add(Long.valueOf((String) businessId));
            }
        }
        return selectedResult;
    }

    /**
     * 查询出选中的自定义过滤条件
     *
     * @param selected
     * @param view
     * @return
     */
    public  HashMap<String, Object> queryCustomerFilter(List<String> selected, IFormView view) {
        // Maps each selected custom-filter key to its filter rule, read from the scene cached in
        // the page. Selected keys with no matching custom filter are absent from the result.
        HashMap<String, Object> filterRules = Maps.newHashMapWithExpectedSize(16);
        String searchSceneBoStr = view.getPageCache().get("searchSceneBo");
        SearchSceneBo searchSceneBo = SerializationUtils.fromJsonString(searchSceneBoStr, SearchSceneBo.class);
        List<SearchFilterBo> searchFilterList = searchSceneBo.getSearchFilterList();
        // Filters without custom filters are skipped. If two filters share a key, the rule found
        // later overwrites the earlier one.
        for (SearchFilterBo searchFilterBo : searchFilterList) {
            List<SearchCustomFilterBo> searchCustomFilterList = searchFilterBo.getSearchCustomFilterList();
            if (CollectionUtils.isEmpty(searchCustomFilterList)) {
                continue;
            }
            for (SearchCustomFilterBo searchCustomFilterBo : searchCustomFilterList) {
                String key = searchCustomFilterBo.getKey();
                if (selected.contains(key)) {
                    filterRules.put(key, searchCustomFilterBo.getFilterRule());
                }
            }
        }
        return filterRules;
    }

    /**
     * 返回搜索目标实体上类型为"10"的标签id
     *
     * @param searchObjId
     */
    public  HashSet<String> getLabelBySearchObj(Long searchObjId) {
        // Collects, as strings, the label ids attached to the search object's target entities.
        // Using a set removes duplicates across entities.
        HashSet<String> labelSet = Sets.newHashSetWithExpectedSize(16);
        List<SchObjJoinEntity> schObjJoinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId);
        // Only join entities flagged as search targets are queried. Each one costs one service
        // call to the label service.
        for (SchObjJoinEntity schObjJoinEntity : schObjJoinEntities) {
            boolean searchTarget = schObjJoinEntity.isSearchTarget();
            if (!searchTarget) {
                continue;
            }
            // The service answers with a map. A false "success" stops the whole method with the
            // returned "msg", even if earlier entities succeeded.
            Map<String, Object> gptLabelResult = (Map)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService", "queryLabelObjectsByEntityNumber", new Object[]{schObjJoinEntity.getEntityNumber()});
            boolean success = (Boolean) gptLabelResult.get("success");
            if (!success) {
                throw new KDBizException((String) gptLabelResult.get("msg"));
            }
            // Duplicates are removed through SearchSceneServiceHelp before filtering. An entity
            // with no labels is skipped.
            List<Map<String, Object>> distinctLabels = SearchSceneServiceHelp.distinctLabelResult(gptLabelResult);
            if (CollectionUtils.isEmpty(distinctLabels)){
                continue;
            }
            for (Map<String, Object> objectMap : distinctLabels) {
                Long labelId = (Long) objectMap.get("labelId");
                String labelType = (String) objectMap.get("labelType");
                // Only labels whose labelType is exactly the string "10" are kept.
                if (!"10".equals(labelType)){
                    continue;
                }
                labelSet.add(labelId.toString());
            }
        }
        return labelSet;
    }


    /**
     *  根据搜索对象拿到主实体.
     * @param searchObjectId
     * @return
     */
    public   String getMainEntityBySearchObj(Long searchObjectId){
        // Picks the first join entity whose type is "main" and returns its entity number. It
        // returns an empty string when none exists, so callers should check for emptiness rather
        // than null.
        List<SchObjJoinEntity> joinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjectId);
        Optional<SchObjJoinEntity> mainEntityBo = joinEntities.stream().filter(entity -> HRStringUtils.equals(entity.getType(), "main")).findFirst();
        if (!mainEntityBo.isPresent()) {
            return "";
        }
        return mainEntityBo.get().getEntityNumber();
    }

    /**
     * 通过pageCache当中数据，获取需求的字段类型
     * @return
     */
    public static String getFieldType(IFormView view,String fieldNumber,String realEntityNumber) {
        // Static, and reads only the cached view object written by getSearchSceneTestVo, so it
        // reflects the scene most recently loaded on this page.
        String searchSceneVoStr = view.getPageCache().get("searchSceneTestVo");
        if(HRStringUtils.isNotEmpty(searchSceneVoStr)){
            SearchSceneTestVo searchSceneVo = SerializationUtils.fromJsonString(searchSceneVoStr,SearchSceneTestVo.class);
            if(searchSceneVo!=null){
                List<FilterConditionVo> filterCondition = searchSceneVo.getFilterCondition();
                if(CollectionUtils.isEmpty(filterCondition)){
                    return "";
                }
                // Returns the field type of the first condition whose alias and real entity number
                // both match. An alias that appears on two entities is resolved by the entity
                // number.
                for (FilterConditionVo filterConditionVo : filterCondition) {
                    String number = filterConditionVo.getNumber();
                    String realEntityNumberVo = filterConditionVo.getRealEntityNumber();
                    if(HRStringUtils.equals(fieldNumber,number)&&HRStringUtils.equals(realEntityNumber,realEntityNumberVo)){
                        return filterConditionVo.getFiledType();
                    }
                }
            }
        }
        // An empty string means that no scene is cached, that the cached value deserialized to
        // null, or that no condition matched.
        return "";
    }
}
