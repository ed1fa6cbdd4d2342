/*
 * Runs a paged full-text search over a search object's Elasticsearch index and reshapes the hits
 * into row data for display. The two public entry points, search (offset paging) and searchAfter
 * (paging from the previous page's sort values), both go through doSearch. doSearch validates the
 * request and scene, chooses the display fields, checks that the index exists, and merges the
 * data-permission filter with the caller's filters before handing over to execSearch. execSearch
 * builds the keyword query and a separate highlight query, widens the field list with language and
 * stored-value companion fields, and runs the query. It then converts highlight fragments and
 * source maps into SmartSearchRowData, keeping main-entity fields apart from nested entity rows,
 * and can record the search asynchronously.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.smartsearch.HRSmartSearchConstants;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchData;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchRowData;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.AppMetaUtil;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.datasync.IEsOperateService;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjEsOperateService;
import kd.hrmp.hrss.business.domain.search.service.searchlog.UserSearchLogService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;
import kd.hrmp.hrss.common.model.search.GptAndDslBo;

import org.apache.commons.collections.CollectionUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;

/**
 * Holds no per-request state; every member is static, and the only shared field is the
 * enabled-language set read by isExtField.
 */
public class ESSearchService {

    private static final Log LOGGER = LogFactory.getLog(ESSearchService.class);

    /**
     * Numbers of the languages enabled in the system, filled once at class load. isExtField checks
     * field names against a "_l.<number>" suffix for each of them.
     */
    private static final Set<String> enableLangNums;

    static {
        // Runs when the class is first used; if the language query throws here, class
        // initialization fails and no method of this class can run.
        InteServiceImpl inteService = new InteServiceImpl();
        List<EnabledLang> enabledLang = inteService.getEnabledLang();
        enableLangNums = enabledLang.stream().map(EnabledLang::getNumber).collect(Collectors.toSet());
    }

    /***
     *
     * @param searchParam
     * @param searchField
     * @param qFilters
     * @param highLightPreTag 高亮前缀标签
     * @param highLightPostTag 高亮后缀标签
     * @param start
     * @param limit
     * @return
     */
    public static SmartSearchResp search(SearchParam searchParam, List<String> searchField, QFilter[] qFilters, String highLightPreTag, String highLightPostTag, int start, int limit) {
        // Offset paging: searchAfter is false and no sort values are passed, so start and limit
        // are given to the index search as they are.
        SmartSearchResp searchResp = doSearch(searchParam, searchField, qFilters, highLightPreTag, highLightPostTag, start, limit, false, null);
        LOGGER.info("DO_SEARCH_LOGsearch data total:{}", searchResp.getTotalHits());
        List<SmartSearchRowData> rowDataList = searchResp.getRowDataList();
        if (CollectionUtils.isNotEmpty(rowDataList)) {
            // Logs the highlight data of at most the first two rows; with one row only that row is
            // logged.
            for (int i = 0; i < rowDataList.size() && i < 2; i++) {
                SmartSearchRowData smartSearchRowData = rowDataList.get(i);
                LOGGER.info("DO_SEARCH_LOGsearch data result top 2:{}", smartSearchRowData.getHighLightData());
            }
        }
        return searchResp;
    }

    public static SmartSearchResp searchAfter(SearchParam searchParam, List<String> searchField, QFilter[] qFilters, String highLightPreTag, String highLightPostTag, Object[] objSortValues, int limit) {
        // Cursor paging: start is fixed at 0 and the position comes from objSortValues, which are
        // the values a previous response exposes through getObjSortValues.
        SmartSearchResp searchResp = doSearch(searchParam, searchField, qFilters, highLightPreTag, highLightPostTag, 0, limit, true, objSortValues);
        LOGGER.info("DO_SEARCH_LOGsearch data total:{}", searchResp.getTotalHits());
        return searchResp;
    }

    private static SmartSearchResp doSearch(SearchParam searchParam, List<String> searchField, QFilter[] qFilters, String highLightPreTag, String highLightPostTag, int start, int limit, boolean searchAfter, Object[] objSortValues) {
        // Caps the page size, so a request for 25000 rows asks for 10000; there is no lower bound,
        // so zero or negative values pass through unchanged.
        if (limit > 10000) {
            limit = 10000;
        }
        LOGGER.info("DO_SEARCH_LOGsearch param[searchParam:{}]", searchParam);
        // Must run first. It throws for a missing page number, missing search criteria, an unknown
        // search object or a stale scene, and returns the scene's fields followed by the object's
        // label fields.
        List<SearchFieldBo> allSearchFieldList = checkParamAndQueryField(searchParam, qFilters);
        HRComplexObjContext complexObjContext = HRContextCache.getComplexObjContext(searchParam.getSearchObjId());
        if (complexObjContext == null) {
            throw new KDBizException(BosErrorCode.paramError, ResManager.loadKDString("搜索对象配置错误。", "ESSearchService_0", "hrmp-hrss-business"));
        }

        // With a null or empty field list, the requested fields become the aliases of every scene
        // or label field marked isDisplayView, in scene order with label fields after.
        if (CollectionUtils.isEmpty(searchField)) {
            searchField = allSearchFieldList.stream().filter(SearchFieldBo::isDisplayView).map(SearchFieldBo::getFieldAlias).collect(Collectors.toList());
        }

        LOGGER.info("DO_SEARCH_LOGsearch fields:{}", searchField);
        IEsOperateService esOperateService = new SearchObjEsOperateService();
        // Stops with a message that data synchronization has not completed when the search object
        // has no usable index yet.
        if (!esOperateService.existsValidIndex(searchParam.getSearchObjId())) {
            throw new KDBizException(ResManager.loadKDString("数据同步未完成。", "ESSearchService_4", "hrmp-hrss-business"));
        }
        List<QFilter> qfilterList = complexObjContext.getQfilterList();
        String permCtlDymNum = searchParam.getPermCtlDymNum();
        // May return null, for example for the scene test object, in which case no permission
        // filter is added.
        QFilter permQfilter = getDymPermQfilter(permCtlDymNum, searchParam.getPermCtlAppNum());
        if (permQfilter != null) {
            qfilterList.add(permQfilter);
        }

        // Context and permission filters come first and the caller's filters are appended after
        // them; with no context or permission filters the caller's array is passed through
        // unchanged.
        qFilters = mergeQFilter(qfilterList, qFilters);
        //search this index
        return execSearch(searchParam, searchField, qFilters, highLightPreTag, highLightPostTag, start, limit, complexObjContext, allSearchFieldList, searchAfter, objSortValues);
    }

    /**
     * Turns each selected label value into an equality filter of field alias against display name;
     * a null selection yields an empty list. It is called twice per search, and each call builds a
     * fresh list.
     */
    private static List<QFilter> getLabelCompFilter(SearchParam searchParam) {
        List<QFilter> qfilterList = new ArrayList<>(10);
        List<LabelValCompResp> labelValCompSelList = searchParam.getLabelValCompSelList();
        if (labelValCompSelList != null) {
            for (LabelValCompResp labelValCompResp : labelValCompSelList) {
                qfilterList.add(new QFilter(labelValCompResp.getFieldAlias(), "=", labelValCompResp.getDisplayName()));
            }
        }

        return qfilterList;
    }

    /**
     * Checks run in this order, and each failure throws a parameter-error business exception
     * before any index work begins.
     */
    private static List<SearchFieldBo> checkParamAndQueryField(SearchParam searchParam, QFilter[] qFilters) {
        String permCtlDymNum = searchParam.getPermCtlDymNum();
        if (HRStringUtils.isEmpty(permCtlDymNum)) {
            throw new KDBizException(BosErrorCode.paramError, ResManager.loadKDString("系统检查到当前搜索场景未维护“前端业务搜索页面”，无法执行搜索，请联系管理员。", "ESSearchService_5", "hrmp-hrss-business"));
        }

        // Either keyword text or at least one caller filter is enough. Only the caller's own
        // filters count here, because context and permission filters are merged later.
        if (HRStringUtils.isEmpty(searchParam.getSearchContent()) && (qFilters == null || qFilters.length == 0)) {
            throw new KDBizException(BosErrorCode.paramError, ResManager.loadKDString("请设置搜索条件。", "ESSearchService_2", "hrmp-hrss-business"));
        }
        if (!SearchObjectService.getInstance().isExistsSearchObj(searchParam.getSearchObjId())) {
            throw new KDBizException(BosErrorCode.paramError, ResManager.loadKDString("搜索对象配置错误。", "ESSearchService_0", "hrmp-hrss-business"));
        }
        DynamicObject sceneDyo = SearchSceneBusQueryService.loadSceneConf(searchParam.getSceneId());
        if (sceneDyo == null) {
            throw new KDBizException(BosErrorCode.paramError, ResManager.loadKDString("搜索场景配置错误。", "ESSearchService_1", "hrmp-hrss-business"));
        }
        // A positive version is compared with the scene's modifytime in milliseconds, and any
        // difference throws SCENE_CONFIG_MODIFY; zero or negative versions skip the check.
        long sceneVersion = searchParam.getSceneVersion();
        if (sceneVersion > 0) {
            long dbVersion = sceneDyo.getDate("modifytime").getTime();
            if (sceneVersion != dbVersion) {
                throw new KDBizException(HRSmartSearchConstants.SCENE_CONFIG_MODIFY);
            }
        }
        List<SearchFieldBo> searchFieldBoList = SearchSceneBusQueryService.genSearchFieldList(sceneDyo, searchParam.getSearchObjId());
        // The alias set keeps a label field that is already a scene field from being added twice;
        // it is also updated inside the loop, so a repeated label alias is added only once.
        Set<String> queryFieldSet = searchFieldBoList.stream().map(SearchFieldBo::getFieldAlias).collect(Collectors.toSet());
        List<SearchFieldBo> labelFieldList = SearchObjectService.getInstance().queryAllLabelFields(searchParam.getSearchObjId());
        labelFieldList.stream()
                .filter(labelField -> !queryFieldSet.contains(labelField.getFieldAlias()))
                .forEachOrdered(labelField -> {
                    searchFieldBoList.add(labelField);
                    queryFieldSet.add(labelField.getFieldAlias());
                });
        return searchFieldBoList;
    }

    private static QFilter getDymPermQfilter(String permCtlDymNum, String appNumber) {
        // permCtlDymNum is known to be non-empty here because checkParamAndQueryField has already
        // rejected an empty value.
        if (permCtlDymNum.equals("hrss_searchscenetest")) {
            // 对于测试的动态对象，不过过滤
            return null;
        }
        String appId = AppMetaUtil.getEntityAppId(permCtlDymNum, appNumber);
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
        // Fetches the data rule through a remote HR service call, using the current user, the
        // resolved app id, the entity number, a fixed code and an empty custom-parameter map. The
        // result is cast to QFilter, and null means no restriction is added.
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", new Object[]{RequestContext.get().getCurrUserId(), appId, permCtlDymNum, "47150e89000000ac", customParam});
    }

    private static SmartSearchResp execSearch(SearchParam searchParam, List<String> searchFieldList, QFilter[] qFilters, String highLightPreTag, String highLightPostTag, int start, int limit, HRComplexObjContext complexObjContext, List<SearchFieldBo> allSearchFieldList, boolean searchAfter, Object[] objSortValues) {
        QueryBuilder keyWordSearchBuilder = null;
        GptAndDslBo gptAndDslBo = null;
        try {
            // Any failure while building the keyword query is logged and turned into one business
            // exception, so callers never see the underlying exception type.
            SearchQBuilderService searchQBuilderService = new SearchQBuilderService();
            gptAndDslBo = searchQBuilderService.genKeyWordSearchBuilder(searchParam, complexObjContext);
            if (gptAndDslBo != null) {
                keyWordSearchBuilder = gptAndDslBo.getInputQueryBuilder();
            }
        } catch (Exception exception) {
            LOGGER.error("DO_SEARCH_LOGgenKeyWordSearchBuilder exception:", exception);
            throw new KDBizException(ResManager.loadKDString("全文检索条件生成异常。", "ESSearchService_6", "hrmp-hrss-business"));
        }
        LOGGER.info("DO_SEARCH_LOGgenKeyWordSearchBuilder result:{}", keyWordSearchBuilder);
        BoolQueryBuilder smartSearchQueryBuilder = null;
        // Normalizes the keyword query to a bool query. A bool result is used as it is, any other
        // query is wrapped as a single must clause, and null stays null when no keyword query was
        // produced.
        if (keyWordSearchBuilder instanceof BoolQueryBuilder) {
            smartSearchQueryBuilder =  (BoolQueryBuilder)keyWordSearchBuilder;
        } else if (keyWordSearchBuilder != null){
            smartSearchQueryBuilder = QueryBuilders.boolQuery().must(keyWordSearchBuilder);
        }
        // Built from the keyword clauses before the label filters are merged into qFilters, so the
        // highlight query gets the label filters as a filter clause of its own.
        QueryBuilder highLightBuilder = buildHighLightBuilder(searchParam, complexObjContext, smartSearchQueryBuilder);
        List<QFilter> labelCompFilter = getLabelCompFilter(searchParam);
        // Label filters are placed ahead of the context, permission and caller filters.
        qFilters = mergeQFilter(labelCompFilter, qFilters);
        SearchQBuilderService service = new SearchQBuilderService();
        QueryBuilder queryBuilder = service.assemblyKeyWordAndQFilter(searchParam.getSceneId(), complexObjContext, smartSearchQueryBuilder, qFilters);
        // A null result means neither the keyword query nor any filter produced a condition.
        if (queryBuilder == null) {
            throw new KDBizException(ResManager.loadKDString("系统未检测到有效的查询条件。", "ESSearchService_7", "hrmp-hrss-business"));
        }
        IEsOperateService esOperateService = new SearchObjEsOperateService();
        SmartSearchResp searchResp = new SmartSearchResp();
        // Requested aliases are widened with companion fields. For example, a multi-language field
        // "name" gives "name" and "name_l", and a combo field "status" gives "status", "status_l"
        // and "status_store_value4es"; aliases that are not in the scene stay alone.
        List<String> esQueryFieldList = new ArrayList<>(searchFieldList.size());
        // Aliases must be unique, because Collectors.toMap throws IllegalStateException on a
        // duplicate key.
        Map<String, SearchFieldBo> queryFieldMap = allSearchFieldList.stream().collect(Collectors.toMap(SearchFieldBo::getFieldAlias, Function.identity()));
        for (String fieldAlias : searchFieldList) {
            esQueryFieldList.add(fieldAlias);
            if (hasMulField(queryFieldMap, fieldAlias)) {
                esQueryFieldList.add(fieldAlias + "_l");
            }
            if (hasComboField(queryFieldMap, fieldAlias)) {
                // ES搜索包含下拉选项字段时需要将原始es的存储值返回处理
                esQueryFieldList.add(fieldAlias + "_store_value4es");
            }
        }
        SearchResponse searchResponse;
        // The cursor path passes no highlight builder and no start, and stores this page's sort
        // values on the response for the next call. The offset path passes both.
        if (searchAfter) {
            searchResponse = esOperateService.searchAfter(searchParam.getSearchObjId(), esQueryFieldList, queryBuilder, highLightPreTag, highLightPostTag, limit, objSortValues);
            searchResp.setObjSortValues(esOperateService.getObjSortValues(searchResponse));
        } else {
            searchResponse = esOperateService.search(searchParam.getSearchObjId(), esQueryFieldList, queryBuilder, highLightPreTag, highLightPostTag, highLightBuilder, start, limit);
        }
        // Highlight results are read for every scene and label alias, not only the requested ones.
        List<String> allFieldAliasList = allSearchFieldList.stream().map(SearchFieldBo::getFieldAlias).collect(Collectors.toList());
        List<Map<String, Object>> highLightResultList = esOperateService.getHighLightResult(allFieldAliasList, searchResponse);
        searchResp.setTotalHits(searchResponse.getHits().getTotalHits());
        // Highlight fragments are converted only when keyword text was given; otherwise
        // genRowDataList gives every row an empty highlight map.
        boolean highLight = HRStringUtils.isNotEmpty(searchParam.getSearchContent());
        if (highLight) {
            highLightRstTrans(highLightResultList);
        }
        List<SmartSearchRowData> rowDataList = genRowDataList(highLightResultList, searchFieldList, queryFieldMap,complexObjContext, highLight);
        searchResp.setRowDataList(rowDataList);
        LOGGER.info("DO_SEARCH_LOGRecordSearchLog:{}", searchParam.isRecordSearchLog());
        if (searchParam.isRecordSearchLog()) {
            QFilter gptFilterResult = null;

            if (gptAndDslBo != null && gptAndDslBo.getInputFilterAnalysisRst() != null) {
                gptFilterResult = gptAndDslBo.getInputFilterAnalysisRst().getGptFilterResult();
            }
            // The log receives the fully merged filters, including label, context and permission
            // filters, together with the final query.
            UserSearchLogService.asynSaveUserSearchLog(searchParam, qFilters, allSearchFieldList, gptFilterResult, queryBuilder);
        }
        return searchResp;
    }

    /**
     * Copies the must, should and filter clauses into a new bool query, so adding the label filter
     * does not change smartSearchQueryBuilder, which assemblyKeyWordAndQFilter also uses.
     */
    private static QueryBuilder buildHighLightBuilder(SearchParam searchParam, HRComplexObjContext complexObjContext, BoolQueryBuilder smartSearchQueryBuilder) {
        BoolQueryBuilder highLightBuilder = null;
        if (smartSearchQueryBuilder != null) {
            highLightBuilder = QueryBuilders.boolQuery();
            smartSearchQueryBuilder.must().forEach(highLightBuilder::must);
            smartSearchQueryBuilder.should().forEach(highLightBuilder::should);
            smartSearchQueryBuilder.filter().forEach(highLightBuilder::filter);
        }

        List<QFilter> labelCompFilterList = getLabelCompFilter(searchParam);
        if (CollectionUtils.isNotEmpty(labelCompFilterList)) {
            QueryBuilder labelCompQueryBuilder = QFilterQueryBuilder.getQueryBuilder(searchParam.getSceneId(), complexObjContext, labelCompFilterList.toArray(new QFilter[0]));
            if (labelCompQueryBuilder != null) {
                // With no keyword query, the label condition alone becomes a constant-score query;
                // with neither a keyword query nor labels, the method returns null.
                if (highLightBuilder == null) {
                    return QueryBuilders.constantScoreQuery(labelCompQueryBuilder);
                }
                highLightBuilder.filter(labelCompQueryBuilder);
            }
        }

        return highLightBuilder;
    }

    /**
     * Appends the array to the given list and returns a new array; for example, list [a, b] and
     * array [c] give [a, b, c]. An empty or null list returns the array itself, which may be null.
     */
    private static QFilter[] mergeQFilter(List<QFilter> qfilterList, QFilter[] qFilters) {
        if (CollectionUtils.isEmpty(qfilterList)) {
            return qFilters;
        }
        if (qFilters != null && qFilters.length > 0) {
            qfilterList.addAll(Arrays.asList(qFilters));
        }
        return qfilterList.toArray(new QFilter[0]);
    }

    /**
     * 判断是否多语字段
     *
     * @param queryFieldMap
     * @param fieldAlias
     * @return
     */
    private static boolean hasMulField(Map<String, SearchFieldBo> queryFieldMap, String fieldAlias) {
        // Multi-language text, combo and multi-combo fields all have an "_l" companion in the
        // index; an alias that is not in the map gives false.
        SearchFieldBo searchFieldBo = queryFieldMap.get(fieldAlias);
        if (searchFieldBo == null) {
            return false;
        }
        return FieldControlType.MUL_LANG_TEXT.getValue().equals(searchFieldBo.getControlType())
                || FieldControlType.COMBO.getValue().equals(searchFieldBo.getControlType())
                || FieldControlType.MUL_COMBO.getValue().equals(searchFieldBo.getControlType());
    }

    /**
     * 下拉类型的需要设值存储值
     * @param queryFieldMap
     * @param fieldAlias
     * @return
     */
    private static boolean hasComboField(Map<String, SearchFieldBo> queryFieldMap, String fieldAlias) {
        // Only combo and multi-combo fields, a subset of those in hasMulField, also store their
        // raw value under a "_store_value4es" companion.
        SearchFieldBo searchFieldBo = queryFieldMap.get(fieldAlias);
        if (searchFieldBo == null) {
            return false;
        }
        return FieldControlType.COMBO.getValue().equals(searchFieldBo.getControlType())
                || FieldControlType.MUL_COMBO.getValue().equals(searchFieldBo.getControlType());
    }

    /**
     * 判断是否扩展字段
     *
     * @param fieldAlias
     * @return
     */
    private static boolean isExtField(String fieldAlias) {
        // Detects companion fields so row building skips them. For example, "name_l.zh_CN" matches
        // when zh_CN is an enabled language, and "_l.GLang" and "_store_value4es" suffixes always
        // match.
        for (String langNum : enableLangNums) {
            if (fieldAlias.endsWith("_l." + langNum)) {
                return true;
            }
        }
        return fieldAlias.endsWith("_l.GLang") || fieldAlias.endsWith("_store_value4es");
    }

    private static void fillFieldTypeProp(Map<String, SearchFieldBo> queryFieldMap, String fieldAlias, SmartSearchData smartSearchData) {
        // For an alias not in the map, the control, complex and value types stay unset on the data
        // object.
        SearchFieldBo searchFieldBo = queryFieldMap.get(fieldAlias);
        if(searchFieldBo != null){
            smartSearchData.setControlType(searchFieldBo.getControlType());
            smartSearchData.setComplexType(searchFieldBo.getComplexType());
            smartSearchData.setValueType(searchFieldBo.getValueType());
        }
    }

    /**
     * Reads the raw stored value from the same source map as the field. For nested rows the type
     * is looked up by "entity.field" while the value key is the bare field name.
     */
    private static String getDbStoreVal(Map<String, SearchFieldBo> queryFieldMap, String fieldAlias, String dataMapKey,Map<String, Object> sourceAsMap){
        if(hasComboField(queryFieldMap, fieldAlias)){
            return (String)sourceAsMap.get(dataMapKey + "_store_value4es");
        }
        return null;
    }

    /**
     * 多语字段数据获取
     *
     * @param queryFieldMap
     * @param fieldAlias
     * @param dataMapKey
     * @param sourceAsMap
     * @return
     */
    private static String getMulFieldVal(Map<String, SearchFieldBo> queryFieldMap, String fieldAlias, String dataMapKey, Map<String, Object> sourceAsMap) {
        // Looks up "<key>_l.<lang>" in the same map, trying the current language, then GLang, then
        // zh_CN. For example, with en_US current and only a zh_CN entry present, the zh_CN text is
        // returned. Callers fall back to the raw value when the result is null or empty.
        if (!hasMulField(queryFieldMap, fieldAlias)) {
            return null;
        }
        String mulFieldPrex = dataMapKey + "_l.";
        String val = (String) sourceAsMap.get(mulFieldPrex + Lang.get().toString());
        if (val == null) {
            val = (String) sourceAsMap.get(mulFieldPrex + "GLang");
            if (val == null) {
                val = (String) sourceAsMap.get(mulFieldPrex + Lang.zh_CN);
            }
        }
        return val;
    }

    private static void highLightRstTrans(List<Map<String, Object>> highLightResultList) {
        for (Map<String, Object> dataMap : highLightResultList) {
            // Expects each result map to carry a non-null _highlightFields map of Elasticsearch
            // HighlightField objects.
            Map<String, HighlightField> highlightFields = (Map<String, HighlightField>) dataMap.get("_highlightFields");
            Map<String, Object> highLightDataMap = new HashMap<>(16);
            highlightFields.forEach((fieldAlias, highlightField) -> {
                Text[] fragments = highlightField.getFragments();
                // A single fragment is stored as a String and several as a List<String>, so
                // consumers must handle both shapes.
                if (fragments.length == 1) {
                    highLightDataMap.put(fieldAlias, fragments[0].toString());
                } else {
                    List<String> list = new ArrayList<>(16);
                    for (Text fragment : fragments) {
                        list.add(fragment.toString());
                    }
                    highLightDataMap.put(fieldAlias, list);
                }
            });

            // Replaces the entry in place, so later code reads plain values under the same key.
            dataMap.put("_highlightFields", highLightDataMap);
        }
    }

    private static List<SmartSearchRowData> genRowDataList(List<Map<String, Object>> resultList, List<String> searchField, Map<String, SearchFieldBo> queryFieldMap, HRComplexObjContext complexObjContext, boolean highLight) {
        // Maps each related-entity alias to its entity number; a duplicate alias would make
        // Collectors.toMap throw.
        Map<String, String> relEntityMap = complexObjContext.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        List<SmartSearchRowData> searchRstList = new ArrayList<>(resultList.size());
        for (Map<String, Object> sourceAsMap : resultList) {
            Map<String, Object> highlightFields = (Map<String, Object>) sourceAsMap.get("_highlightFields");
            SmartSearchRowData rowData = new SmartSearchRowData();
            Map<String, SmartSearchData> mainEntityDataMap = new HashMap<>(16);
            Map<String, List<SmartSearchRowData>> nestEntityDataMap = new HashMap<>(16);
            // Each source entry is handled by the first rule that fits: companion fields are
            // skipped, related-entity aliases holding a collection become nested rows, requested
            // fields become main data, and entry properties of the main entity become main data
            // flagged as entries. Anything else is dropped.
            sourceAsMap.forEach((fieldName, dataValue) -> {
                if (isExtField(fieldName)) {
                    return;
                }
                if (relEntityMap.containsKey(fieldName) && (dataValue instanceof Collection)) {
                    //分录取值
                    String entityAlias = fieldName;
                    List<SmartSearchRowData> subRowDataList = new ArrayList<>(16);
                    // A nested value is expected to be a list of maps, one map per child row.
                    List<Map<String, Object>> subEntityDataList = (List<Map<String, Object>>) dataValue;
                    String relEntityNumber = relEntityMap.get(entityAlias);
                    for (Map<String, Object> subEntityDataMap : subEntityDataList) {
                        SmartSearchRowData subRowData = new SmartSearchRowData();
                        Map<String, SmartSearchData> curEntityDataMap = new HashMap<>(16);
                        subEntityDataMap.forEach((subKey, subValue) -> {
                            if (isExtField(subKey)) {
                                return;
                            }
                            // The alias is rebuilt as "entity.field" to match the keys in
                            // queryFieldMap. Nested fields are not filtered against the requested
                            // field list.
                            String fieldAlias = entityAlias + "." + subKey;
                            String subMulFieldVal = getMulFieldVal(queryFieldMap, fieldAlias, subKey, subEntityDataMap);
                            Object subRstVal = HRStringUtils.isEmpty(subMulFieldVal) ? subValue : subMulFieldVal;
                            SmartSearchData smartSearchData = genSmartSearchData(subKey, entityAlias, subRstVal);
                            // The entry flag is judged against the related entity's own metadata,
                            // not the main entity's.
                            smartSearchData.setEntry(isEntry(relEntityNumber, subKey, entityTypeUtil));
                            String dbStoreVal =  getDbStoreVal(queryFieldMap, fieldAlias, subKey, subEntityDataMap);
                            smartSearchData.setDbStoreValue(dbStoreVal);
                            fillFieldTypeProp(queryFieldMap, fieldAlias, smartSearchData);
                            curEntityDataMap.put(subKey, smartSearchData);
                        });
                        subRowData.setRowData(curEntityDataMap);
                        subRowDataList.add(subRowData);
                    }
                    nestEntityDataMap.put(entityAlias, subRowDataList);
                } else if (searchField.contains(fieldName)) {
                    //普通主表字段
                    String mulFieldVal = getMulFieldVal(queryFieldMap, fieldName, fieldName, sourceAsMap);
                    Object rstVal = HRStringUtils.isEmpty(mulFieldVal) ? dataValue : mulFieldVal;
                    SmartSearchData smartSearchData = genSmartSearchData(fieldName, null, rstVal);
                    String dbStoreVal =  getDbStoreVal(queryFieldMap, fieldName, fieldName, sourceAsMap);
                    smartSearchData.setDbStoreValue(dbStoreVal);
                    fillFieldTypeProp(queryFieldMap, fieldName, smartSearchData);
                    mainEntityDataMap.put(fieldName, smartSearchData);
                } else if (isEntry(complexObjContext.getEntityNumber(), fieldName, entityTypeUtil)) {
                    //主表分录,字段需要展示
                    SmartSearchData entryDataBo = genSmartSearchData(fieldName, null, dataValue);
                    entryDataBo.setEntry(true);
                    fillFieldTypeProp(queryFieldMap, fieldName, entryDataBo);
                    mainEntityDataMap.put(fieldName, entryDataBo);
                }
            });

            rowData.setRowData(mainEntityDataMap);
            // When highLight is true this is the map already converted by highLightRstTrans;
            // otherwise an empty map is set even if the index returned highlights.
            if (highLight) {
                rowData.setHighLightData(highlightFields);
            } else {
                rowData.setHighLightData(new HashMap<>(0));
            }
            rowData.setNestEntityData(nestEntityDataMap);
            searchRstList.add(rowData);
        }

        return searchRstList;
    }

    /**
     * Gives false when the entity's metadata cannot be found or the property is missing, since
     * instanceof is false for null.
     */
    private static boolean isEntry(String entityNumber, String field, MainEntityTypeUtil entityTypeUtil) {
        MainEntityType entityType = entityTypeUtil.getMainEntityType(entityNumber);
        if (entityType == null) {
            return false;
        }
        DynamicProperty property = entityType.getProperty(field);
        return property instanceof EntryProp;
    }

    /**
     * Nested fields are prefixed with their entity alias; for example, field "dept" under alias
     * "job" gets the alias "job.dept", while the bare name is kept separately.
     */
    private static SmartSearchData genSmartSearchData(String curField, String subEntityAlias, Object data) {
        SmartSearchData smartSearchData = new SmartSearchData();
        String fieldAlias = curField;
        if (HRStringUtils.isNotEmpty(subEntityAlias)) {
            fieldAlias = subEntityAlias + ".".concat(fieldAlias);
        }

        smartSearchData.setFieldAlias(fieldAlias);
        smartSearchData.setFieldWithOutEntityAlias(curField);
        if (LabelFieldUtil.isLabelField(curField)) {
            smartSearchData.setLabel(true);
            // For label fields only the first list element is read, so a list value must be
            // non-empty. Its "labelValues" entry becomes the value, and a non-list value leaves
            // the value unset.
            if (data instanceof List) {
                Map<String, Object> labelDataMap = (Map<String, Object>) ((List) data).get(0);
                Object labelValues = labelDataMap.get("labelValues");
                if (labelValues instanceof Collection) {
                    smartSearchData.setArray(true);
                }
                smartSearchData.setValue(labelValues);
            }
        } else {
            if (data instanceof Collection) {
                smartSearchData.setArray(true);
            }
            smartSearchData.setValue(data);
        }
        return smartSearchData;
    }
}
