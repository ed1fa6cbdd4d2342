/*
 * Serves label-value autocompletion for a search object and keeps a companion Elasticsearch
 * completion index filled from the object's source data index. On the query side, labelCompletion
 * validates the request and works out which label field aliases are in scope. It then asks for
 * completion suggestions restricted to those aliases and tops up any shortfall with a wildcard
 * text query. On the sync side, a pooled task takes a distributed lock per search object and
 * ensures the completion index and its mapping exist. For each label field it then replaces that
 * field's documents with the distinct id/name pairs read from the source index. The index name,
 * the "label_key" category context and the document fields written by buildBatchValue must match
 * the mapping built by buildLbSgtMapping.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsContext;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.EsTokenizerType;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.query.BosEsErrorCode;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.AnalyzerUtil;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.common.LangUtil;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.constants.datasync.LabelSuggestConstants;

import org.apache.commons.collections.CollectionUtils;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * 标签取值补全服务
 *
 */
public class LabelSgtService {

    private static final Log LOGGER = LogFactory.getLog(LabelSgtService.class);

    /**
     * 获取标签补全索引表名
     */
    public static String getSgtIndexName(Long searchObjId) {
        // The completion index name is the search object's source index alias with "_lbsgt"
        // appended, so sync and query resolve the same index from the same id.
        String indexName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        return indexName + "_lbsgt";
    }

    /**
     * 联想标签取值补全
     */
    public static List<LabelValCompResp> labelCompletion(LabelValCompParam compParam) {
        // Throws before any index lookup when the input text is empty or the search object does
        // not exist.
        checkParamAndQueryField(compParam);
        Long searchObjId = compParam.getSearchObjId();
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        String sgtIndexName = getSgtIndexName(searchObjId);
        // 判断补全索引是否存在(不存在直接返回)
        if (!esEsStorage.isIndexExist(sgtIndexName)) {
            LOGGER.warn("labelCompletion fail index:{} not exists", sgtIndexName);
            return Collections.emptyList();
        }
        // 搜索对象是否包含标签字段(不存在标签字段列表，直接返回)
        List<SearchFieldBo> labelFieldList = SearchObjectService.getInstance().queryAllLabelFieldsFromCache(searchObjId);
        if (CollectionUtils.isEmpty(labelFieldList)) {
            LOGGER.info("labelCompletion fail not exists labelField, searchObject:{}", searchObjId);
            return Collections.emptyList();
        }
        // 根据范围含义 查询标签字段(不存在标签字段直接返回)
        List<String> contexts = findSearchFieldList(compParam, searchObjId, labelFieldList);
        if (CollectionUtils.isEmpty(contexts)) {
            LOGGER.info("labelCompletion fail not exists labelField, compParam:{}", compParam);
            return Collections.emptyList();
        }
        // 先走suggest联想
        List<LabelValCompResp> respList = lbSuggest(compParam, esEsStorage, sgtIndexName, contexts);
        int compSize = respList.size();
        // Worked example: a requested size of 10 with 6 suggestions gives a querySize of 4 for the
        // wildcard query, whose hits are appended to the same list after the suggestions.
        if (compSize < compParam.getSize()) {
            // 走普通匹配查询
            int querySize = compParam.getSize() - compSize;
            compByLike(compParam, esEsStorage, sgtIndexName, contexts, respList, querySize);
        }
        return respList;
    }

    /**
     * suggest联想查询
     */
    private static List<LabelValCompResp> lbSuggest(LabelValCompParam compParam, SmartSearchEsEsStorage esEsStorage, String sgtIndexName, List<String> contexts) {
        // 要返回的字段(有些字段是建议文本查询使用，不需要给前端返回)
        List<String> retHitField = new ArrayList<>(1);
        // Only these two source fields are requested back; the display text comes from the
        // suggestion's own "text" entry.
        retHitField.add("label_val_id");
        retHitField.add("label_key");
        // "labelkey_completion" is the category context declared in genLabelCompletionProp with
        // path "label_key", so the contexts list restricts suggestions to documents whose
        // label_key is one of the in-scope aliases.
        List<Map<String, Object>> suggest = esEsStorage.suggest(sgtIndexName, "label_val_name", "labelkey_completion", compParam.getInputText(), contexts, retHitField, compParam.getSize());
        List<LabelValCompResp> respList = new ArrayList<>(10);
        for (Map<String, Object> dataMap : suggest) {
            LabelValCompResp resp = new LabelValCompResp();
            resp.setDisplayName((String) dataMap.get("text"));
            // 标签取值主键
            resp.setLabelValKey(Long.valueOf((String) dataMap.get("label_val_id")));
            String fieldAlias = (String) dataMap.get("label_key");
            resp.setFieldAlias(fieldAlias);
            // The label_key value doubles as the field alias and the filter property the caller
            // applies the chosen value to.
            resp.setLabelFilterProp(fieldAlias);
            respList.add(resp);
        }
        return respList;
    }

    /**
     * 查询在搜索范围涉及的标签字段
     */
    private static List<String> findSearchFieldList(LabelValCompParam compParam, Long searchObjId, List<SearchFieldBo> labelFieldList) {
        // Only fields flagged as label fields are kept, by alias; the alias may carry a
        // related-entity prefix before the first dot, such as "dept.tag".
        List<String> allLabelFieldList = labelFieldList.stream().filter(SearchFieldBo::isLabelField).map(SearchFieldBo::getFieldAlias).collect(Collectors.toList());
        SearchTargetTypeEnum searchTargetType = compParam.getSearchTargetType();
        List<String> contexts;
        if (searchTargetType == null) {
            // Without a target type every label field of the search object is in scope.
            contexts = allLabelFieldList;
        } else {
            contexts = new ArrayList<>(10);
            List<SearchRangFieldBo> searchRangFieldList = compParam.getSearchRangFieldList();
            Set<String> searchRangNumber = searchRangFieldList.stream().map(SearchRangFieldBo::getRangeNumber).collect(Collectors.toSet());
            if (searchTargetType == SearchTargetTypeEnum.ENTITY) {
                Map<String, String> relEntityMap = HRContextCache.getRelEntityMapFromCache(searchObjId);
                for (String entityAlias : searchRangNumber) {
                    // 对象编码
                    String relEntityNumber = relEntityMap.get(entityAlias);
                    // A range number with no entry in the related-entity map is treated as the
                    // main entity.
                    boolean mainField = HRStringUtils.isEmpty(relEntityNumber);
                    for (String labelField : allLabelFieldList) {
                        // 字段标识，跟实体编码有关系的字段，自动转换填充外关联实体别名，跟搜索对象一致
                        String[] split = labelField.split("\\.");
                        if (mainField) {
                            // 是主实体标签字段，则需要获取的外关联对象标签
                            if (relEntityMap.containsKey(split[0])) {
                                contexts.add(labelField);
                            }
                        } else {
                            // 是外关联实体标签，则需要获取匹配该实体的所有标签字段
                            if (split[0].equals(entityAlias)) {
                                contexts.add(labelField);
                            }
                        }
                    }
                }
            } else {
                for (String fieldAlias : searchRangNumber) {
                    // For non-entity targets the range numbers are field aliases themselves, kept
                    // only when LabelFieldUtil recognises them as label fields.
                    if (LabelFieldUtil.isLabelField(fieldAlias)) {
                        contexts.add(fieldAlias);
                    }
                }
            }
        }
        return contexts;
    }

    /**
     * 模糊匹配查询，补足suggest未返回的数量
     */
    private static void compByLike(LabelValCompParam compParam, SmartSearchEsEsStorage esEsStorage, String sgtIndexName, List<String> contexts, List<LabelValCompResp> respList, int querySize) {
        LOGGER.info("compByLike query, indexName:{}, querySize:{}", sgtIndexName, querySize);
        // Ids already returned by the suggestion are excluded with a "not in" filter so the
        // wildcard query fills only new values.
        Set<Long> labelValKeySet = respList.stream().map(LabelValCompResp::getLabelValKey).collect(Collectors.toSet());
        String[] queryFieldArr = LabelSuggestConstants.ALL_LBSGT_FIELD;
        List<EsFilterField> filterList = new ArrayList<>(10);
        // The input text is wrapped in "%" on both sides, so "eng" matches any label_val_name_text
        // containing it.
        EsFilterField esFilter = new EsFilterField(null, "label_val_name_text", "like", new Object[]{"%" + compParam.getInputText() + "%"});
        filterList.add(esFilter);
        // label_key is mapped as a keyword, so the "in" filter compares whole alias strings.
        EsFilterField rangeFilter = new EsFilterField(null, "label_key", "in", contexts.toArray());
        filterList.add(rangeFilter);
        if (CollectionUtils.isNotEmpty(labelValKeySet)) {
            EsFilterField labelValFilter = new EsFilterField(null, "label_val_id", "not in", labelValKeySet.toArray());
            filterList.add(labelValFilter);
        }
        QueryBuilder queryBuilder = esEsStorage.buidQueryBuilder(filterList);
        // Hits are read from offset 0 and capped at querySize, the number still missing after the
        // suggestion step.
        SearchResponse searchResponse = esEsStorage.search(sgtIndexName, queryFieldArr, queryBuilder, 0, querySize);


        SearchObjEsOperateService esOperateService = new SearchObjEsOperateService();
        List<Map<String, Object>> resultList = esOperateService.getHighLightResult(Arrays.asList(queryFieldArr), searchResponse);
        // Tracks string ids seen in this result set only, so the same label value is not appended
        // twice from the wildcard hits.
        Set<String> addedLabelValPks = new HashSet<>(16);
        for (Map<String, Object> dataMap : resultList) {
            String labelValPk = (String) dataMap.get("label_val_id");
            if (addedLabelValPks.contains(labelValPk)) {
                continue;
            }
            LabelValCompResp resp = new LabelValCompResp();
            resp.setDisplayName((String) dataMap.get("label_val_name_text"));
            // 标签取值主键
            resp.setLabelValKey(Long.valueOf((String) dataMap.get("label_val_id")));
            String fieldAlias = (String) dataMap.get("label_key");
            resp.setFieldAlias(fieldAlias);
            resp.setLabelFilterProp(fieldAlias);
            respList.add(resp);
            addedLabelValPks.add(labelValPk);
        }
    }

    private static void checkParamAndQueryField(LabelValCompParam compParam) {
        // Both checks raise a localized parameter error rather than returning an empty result.
        if (HRStringUtils.isEmpty(compParam.getInputText())) {
            throw new KDBizException(BosErrorCode.paramError, ResManager.loadKDString("请设置联想文本", "LabelSgtService_0", "hrmp-hrss-business", new Object[0]));
        }
        if (!SearchObjectService.getInstance().isExistsSearchObj(compParam.getSearchObjId())) {
            throw new KDBizException(BosErrorCode.paramError, ResManager.loadKDString("搜索对象配置错误", "LabelSgtService_1", "hrmp-hrss-business", new Object[0]));
        }
    }

    private static String getLockPath(Long searchObjectId) throws KDException {
        Map<String, Object> serverConfig = EsCommonUtils.getServerConfig("hr");
        // The lock path starts with the configured "index" value of the "hr" server config,
        // followed by tenant, account, a fixed segment and the search object id.
        String index = (String) serverConfig.get("index");
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();

        if(StringUtils.isEmpty(accountId)){
            // Without an account id the path cannot identify the data owner, so building it fails
            // with an ES error code.
            throw new KDException(BosEsErrorCode.esException, "getAccountIdtr error:" + accountId);
        }

        StringBuilder sbPath = new StringBuilder(index);
        sbPath.append("/");
        // The tenant segment is left out when the tenant id is empty, giving index/account/...
        // instead of index/tenant/account/....
        if (!StringUtils.isEmpty(tenantId)) {
            sbPath.append(tenantId);
            sbPath.append("/");
        }
        // Slashes are removed from the account id so it forms a single path segment. For example,
        // index "idx", tenant "t1", account "A/1" and id 5 give "idx/t1/a1/labelsuggestdatasync/5"
        // after lowercasing.
        sbPath.append(accountId.replace("/", ""));

        sbPath.append("/");
        sbPath.append("labelsuggestdatasync");

        sbPath.append("/");
        sbPath.append(searchObjectId);

        return sbPath.toString().toLowerCase();
    }

    /*
     * 加分布式锁后异步同步标签取值补全数据
     */
    public static void syncLbSgtDataByTread(HRComplexObjContext complexObjContext, Long searchObjId) {
        LOGGER.info("LBSGT_asyncLbSgtData,searchObjId:{}", searchObjId);

        // The trace id is read on the calling thread before the task is handed to the pool, so the
        // background log can be linked to the triggering request.
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnce("LBSGT_asyncLbSgtData", () -> {
            LOGGER.info("LBSGT_asyncLbSgtData trigger-traceId:{}", traceId);

            // The lock is keyed per search object, so concurrent syncs for one object are not run
            // side by side while different objects sync independently.
            String lockKey = getLockPath(searchObjId) + "_lock";
            DLock lock = DLock.create(lockKey);
            try {
                boolean locked = lock.tryLock();
                // When another holder has the lock, this run throws instead of waiting, so the
                // sync is skipped for this trigger.
                if (!locked) {
                    throw new KDBizException("LBSGT_asyncLbSgtData get lock fail!");
                }
                LOGGER.info("LBSGT_asyncLbSgtData start param:[searchObjId:{}, complexObjContext:{}]",
                        searchObjId, complexObjContext);
                // 实际同步逻辑
                syncLbSgtData(complexObjContext, searchObjId, false);

                LOGGER.info("LBSGT_asyncLbSgtData success param:[searchObjId:{}]", searchObjId);
            } finally {
                try {
                    // Unlock runs in finally even when tryLock failed; any exception from it is
                    // logged and swallowed so it does not mask the original outcome.
                    lock.unlock();
                } catch (Exception ignore) {
                    LOGGER.error("LBSGT_asyncLbSgtData lock.unlock()_exception: {}", CommonUtil.getStackTrace(ignore));
                }
            }
        });
    }

    /**
     * 同步标签取值数据
     */
    public static void syncLbSgtData(HRComplexObjContext complexObjContext, Long searchObjId, boolean reSetIndex) {
        LOGGER.info("LBSGT_asyncLbSgtData start run ,searchObjId:{}", searchObjId);

        // 根据搜索对象查询标签字段
        List<SearchFieldBo> labelFieldList = SearchObjectService.getInstance().queryAllLabelFields(searchObjId, false);
        if (CollectionUtils.isEmpty(labelFieldList)) {
            LOGGER.info("LBSGT_asyncLbSgtData label field is Empty: searchObjId{}", searchObjId);
            return;
        }
        // 如果源数据索引没有同步，则直接返回
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        String srcDataIndexName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        // The completion data is derived from the source index, so without it there is nothing to
        // sync and no completion index is created.
        if (!esEsStorage.isIndexExist(srcDataIndexName)) {
            LOGGER.info("LBSGT_asyncLbSgtData srcDataIndexName:{} not exists: searchObjId{}", srcDataIndexName,
                    searchObjId);
            return;
        }
        // 如果补全索引不存在或者重建索引，则创建补全索引
        String sgtIndexName = getSgtIndexName(searchObjId);
        // With reSetIndex true an existing completion index is dropped and rebuilt; with false it
        // is created only when missing.
        createSgtIndex(esEsStorage, sgtIndexName, reSetIndex);
        // Aliases of the related entities let each label field be classified as main-entity or
        // nested when its values are read.
        Set<String> relEntityAliasSet = complexObjContext.getJoinRelationList().stream().map(HRComplexObjJoinRelation::getRelEntityAlias).collect(Collectors.toSet());
        // 逐个标签字段单独同步
        for (SearchFieldBo searchFieldBo : labelFieldList) {
            if (!searchFieldBo.isLabelField()) {
                continue;
            }
            String fieldAlias = searchFieldBo.getFieldAlias();
            // Each field is synced on its own and failures are caught inside, so one failing field
            // does not stop the remaining ones.
            syncSignleLabelSgtData(esEsStorage, sgtIndexName, srcDataIndexName, relEntityAliasSet, fieldAlias);
        }
    }

    /**
     * 同步单个标签字段的取值数据(更新补全索引)
     */
    private static void syncSignleLabelSgtData(SmartSearchEsEsStorage esEsStorage, String sgtIndexName, String srcDataIndexName, Set<String> relEntityAliasSet, String fieldAlias) {
        LOGGER.info("syncSignleLabelSgtData start: fieldAlias:{}, sgtIndexName:{}", fieldAlias, sgtIndexName);
        try {
            // 标签可能是主实体字段，或者关联实体字段
            String[] split = fieldAlias.split("\\.");
            String nestPath = null;
            // A label field whose first alias segment names a related entity is read through that
            // nested path; main-entity fields use a null path.
            if (relEntityAliasSet.contains(split[0])) {
                nestPath = split[0];
            }
            // 获取源数据索引此标签字段所有的标签值
            String labelValNameKeyword = fieldAlias + "." + "labelValuePkNames";
            List<String> distinctFieldList = Collections.singletonList(labelValNameKeyword);
            List<Map<String, Object>> dataList = esEsStorage.distinctComposite(srcDataIndexName, nestPath, distinctFieldList, false);
            // 按标签字段删除补全索引中已有数据的过滤条件
            List<EsFilterField> listEsFilterField = new ArrayList<>();
            EsFilterField esFilterField = new EsFilterField(null, "label_key", "=", new Object[]{fieldAlias});
            listEsFilterField.add(esFilterField);
            // The batch is built before the delete, but a failure in either step is caught below,
            // and the delete still runs when the batch is empty.
            List<EsBatchValue> esBatchValues = buildBatchValue(fieldAlias, dataList, labelValNameKeyword);
            LOGGER.info("syncSignleLabelSgtData-delete data sgtIndexName:{}, filter:{}", sgtIndexName, listEsFilterField);
            // All existing documents of this label field are removed first, so values no longer
            // present in the source index disappear and an empty result leaves the field with no
            // completion data.
            esEsStorage.deleteByQuery(sgtIndexName, "t_data", listEsFilterField);
            if (CollectionUtils.isEmpty(esBatchValues)) {
                return;
            }
            LOGGER.info("syncSignleLabelSgtData-batchSave data sgtIndexName:{}, size:{}", sgtIndexName, esBatchValues.size());
            esEsStorage.batchSave(sgtIndexName, "t_data", esBatchValues.toArray(new EsBatchValue[0]));
            LOGGER.info("syncSignleLabelSgtData end: fieldAlias:{}, sgtIndexName:{}", fieldAlias, sgtIndexName);
        } catch (Exception exception) {
            LOGGER.error("syncSignleLabelSgtData exception:", exception);
        }
    }

    /**
     * 组装补全索引EsBatchValue
     */
    private static List<EsBatchValue> buildBatchValue(String labelFieldAlias, List<Map<String, Object>> dataList, String dataKey) {
        // 构建补全数据(每一个标签字段标签值都需要创建一条补全索引数据)
        List<EsBatchValue> batchValueList = new ArrayList<>(10);
        // One id is generated per row up front; rows without a comma are skipped and their ids
        // stay unused in the queue.
        long[] ids = IDService.get().genLongIds(dataList.size());
        Queue<Long> idQueue = LongStream.of(ids).boxed().collect(Collectors.toCollection(ArrayDeque::new));
        for (Map<String, Object> dataMap : dataList) {
            List<EsPropertyValue> esPropValues = new ArrayList<>(10);
            // String.valueOf turns a missing value into the text "null", which has no comma, so
            // such rows are skipped.
            String dataVal = String.valueOf(dataMap.get(dataKey));
            if (dataVal != null && dataVal.contains(",")) {
                // The split is at the first comma only, so "101,Senior,Eng" gives id "101" and
                // name "Senior,Eng".
                int index = dataVal.indexOf(",");
                String id = dataVal.substring(0, index);
                String value = dataVal.substring(index + 1);

                // 标签字段
                EsPropertyValue labelKeyProp = new EsPropertyValue("label_key", labelFieldAlias);
                esPropValues.add(labelKeyProp);

                // 标签值主键
                EsPropertyValue labelPkProp = new EsPropertyValue("label_val_id", id);
                esPropValues.add(labelPkProp);

                // 标签值 建议文本字段(completion)
                EsPropertyValue labelNameProp = new EsPropertyValue("label_val_name", value);
                esPropValues.add(labelNameProp);

                // 标签值 Text字段处理(查询)
                EsPropertyValue labelNameTextProp = new EsPropertyValue("label_val_name_text", value);
                esPropValues.add(labelNameTextProp);

                // 构建补全数据信息
                EsBatchValue batchValue = new EsBatchValue(idQueue.poll(), esPropValues.toArray(new EsPropertyValue[0]));
                batchValueList.add(batchValue);
            }
        }
        return batchValueList;
    }

    /**
     * 创建ES补全索引
     */
    public static void createSgtIndex(SmartSearchEsEsStorage esEsStorage, String sgtIndexName, boolean reSetIndex) {
        // An existing index is left untouched unless a reset is requested, in which case it is
        // deleted and rebuilt below.
        if (esEsStorage.isIndexExist(sgtIndexName)) {
            if (!reSetIndex) {
                return;
            }
            // 删除已有索引
            esEsStorage.deleteIndex(sgtIndexName);
        }
        try {
            esEsStorage.createIndex("hr", sgtIndexName, null);
        } catch (ElasticsearchStatusException e) {
            // An Elasticsearch error during creation is logged with its stack trace and rethrown
            // as a localized business error, so the mapping step is never reached.
            LOGGER.error("createSgtIndex es mapping exception: {}", CommonUtil.getStackTrace(e));
            throw new KDBizException(
                    ResManager.loadKDString("创建ES索引报错,请联系管理员。", "SearchObjEsOperateService_0", "hrmp-hrss-business", new Object[0]));

        }
        LOGGER.info("es createIndex, indexName:{}", sgtIndexName);
        // 设置返回结果字段Mapping
        List<EsMappingProperty> esPropList = buildLbSgtMapping();
        // Mapping is added to type "t_data" with "strict", the same type the sync deletes from and
        // saves to.
        esEsStorage.addMappingIndex(sgtIndexName, "t_data", "strict", esPropList.toArray(new EsMappingProperty[0]));
    }

    private static List<EsMappingProperty> buildLbSgtMapping() {
        List<EsMappingProperty> esMappingPropertyList = new ArrayList<>(10);
        // 标签字段
        EsMappingProperty labelKeyProp = new EsMappingProperty("label_key", EsDataType.KEYWORD);
        esMappingPropertyList.add(labelKeyProp);

        // 标签值 Text字段处理(查询)
        EsMappingProperty labelValNameTextProp = new EsMappingProperty("label_val_name_text", EsDataType.TEXT);
        // The text field gets an analyzer from AnalyzerUtil so the wildcard query in compByLike
        // can match within names.
        AnalyzerUtil.fitAnalyzer(labelValNameTextProp);
        esMappingPropertyList.add(labelValNameTextProp);

        // 标签值主键
        EsMappingProperty labelValIdProp = new EsMappingProperty("label_val_id", EsDataType.LONG);
        esMappingPropertyList.add(labelValIdProp);
        // 多语字段的补全
        Set<String> enableLangNums = LangUtil.getEnableLangNums();
        for (String langNum : enableLangNums) {
            esMappingPropertyList.add(genLabelCompletionProp("label_val_name_l." + langNum));
        }
        // 标签值 建议文本字段(completion)
        esMappingPropertyList.add(genLabelCompletionProp("label_val_name"));
        return esMappingPropertyList;
    }

    private static EsMappingProperty genLabelCompletionProp(String fieldName) {
        // 类目补全
        List<EsContext> esContextList = new ArrayList<>(1);
        EsContext esContext = new EsContext();
        // 类目名称
        esContext.setName("labelkey_completion");
        esContext.setPath("label_key");
        esContext.setType("category");
        esContextList.add(esContext);

        EsMappingProperty mappingProp = new EsMappingProperty(fieldName, EsDataType.COMPLETION);
        //分析器
        mappingProp.setTokenizerType(EsTokenizerType.KEYWORD);
        //搜索分析器
        mappingProp.setSearchTokenizerType(EsTokenizerType.KEYWORD);
        mappingProp.setEsContextList(esContextList);
        return mappingProp;
    }

}
