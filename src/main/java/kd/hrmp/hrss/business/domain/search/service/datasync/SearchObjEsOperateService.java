/*
 * Manages the Elasticsearch indexes behind a search object. It builds an index and its field
 * mapping from a complex-object context (selected fields, join relations and label metadata),
 * saves, queries and deletes documents, and runs paged searches whose hits are returned with
 * highlight data. Indexes are named per search object and sync record. createMapping and batchSave
 * with a record id target a concrete index, resetEsIndexAlias then points the alias at it, and
 * most other reads and writes go through the alias name. Each method creates its own
 * SmartSearchEsEsStorage, and the only instance state is the metadata helper used while building
 * mappings.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.query.BosEsErrorCode;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.AnalyzerUtil;
import kd.hrmp.hrss.business.domain.search.service.common.FieldParseUtil;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.common.LangUtil;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;

public class SearchObjEsOperateService implements IEsOperateService {

    private static final Log LOGGER = LogFactory.getLog(SearchObjEsOperateService.class);

    /**
     * Entity metadata lookup helper; buildMappingPropertys passes this same instance down through
     * every buildProperty recursion, so join entities and entry fields all resolve through it.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    /**
     * Rebuilds the index from scratch. Any index with the same name is deleted first, together
     * with its documents, then the index is created and the field mapping is added only after
     * creation has succeeded.
     */
    @Override
    public void createMapping(HRComplexObjContext context, String indexName) {
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        // Without this deletion, createIndex would be asked to create a name that already exists,
        // so the existing index is removed beforehand.
        boolean indexExist = esEsStorage.isIndexExist(indexName);
        if (indexExist) {
            esEsStorage.deleteIndex(indexName);
        }
        LOGGER.info("es createMapping, indexName:{}", indexName);
        try {
            esEsStorage.createIndex("hr", indexName, null);
        } catch (ElasticsearchStatusException e) {
            LOGGER.error("SearchObj create es mapping exception: {}", CommonUtil.getStackTrace(e));
            throw new KDBizException(ResManager.loadKDString("创建ES索引报错,请联系管理员。", "SearchObjEsOperateService_0", "hrmp-hrss-business", new Object[0]));
        }
        // The whole mapping is derived from the context's selected fields and labels; see
        // buildMappingPropertys for the order in which properties are assembled.
        List<EsMappingProperty> propertys = buildMappingPropertys(context);
        esEsStorage.addMappingIndex(indexName, "t_data", "false", propertys.toArray(new EsMappingProperty[]{}));
    }

    @Override
    public void resetEsIndexAlias(Long searchObjId, Long synRecordId) {
        String aliasName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        String indexName = EsCommonUtils.getSearchObjEsIndexName("hr", searchObjId, synRecordId);
        LOGGER.info("es reset index aliasName:{}, indexName:{}", aliasName, indexName);
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        esEsStorage.removeAndAddAliases(indexName, aliasName);
    }

    /**
     * Asks the storage which of the given fields are absent from the alias's mapping; the map is
     * keyed by nested path, with an empty path meaning top-level, as buildLabelMapping also reads
     * it.
     */
    @Override
    public Map<String, Set<String>> findNotExistsField(Long searchObjId, Map<String, Set<String>> pathFieldMap) {
        String indexName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        return esEsStorage.findNotExistsField(indexName, pathFieldMap);
    }

    /**
     * Adds label object properties to the live index. Returns early when buildLabelMapping
     * produced nothing, so no empty mapping update is sent. Example: {"": {"label_5"}, "rel":
     * {"label_7"}} adds a top-level object label_5 and a nested rel holding label_7.
     */
    @Override
    public void addLabelMapping(Long searchObjId, Map<String, Set<String>> pathFieldMap) {
        String indexName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        List<EsMappingProperty> propertys = buildLabelMapping(pathFieldMap);
        if (CollectionUtils.isEmpty(propertys)) {
            return;
        }

        LOGGER.info("addLabelMapping:indexName{},propertysize:{}", indexName, propertys.size());
        esEsStorage.addMappingIndex(indexName, "t_data", "false", propertys.toArray(new EsMappingProperty[0]));
    }

    /**
     * Does nothing on a null or empty batch.
     */
    @Override
    public void batchSave(Long searchObjId, Long synRecordId, List<EsBatchValue> batchValue) {
        if (CollectionUtils.isEmpty(batchValue)) {
            return;
        }
        String indexName;
        // A null or zero record id writes through the alias into whichever index is live. Any
        // other id writes into that record's own index, which can be filled before
        // resetEsIndexAlias switches the alias to it.
        if (null == synRecordId || 0L == synRecordId) {
            indexName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        } else {
            indexName = EsCommonUtils.getSearchObjEsIndexName("hr", searchObjId, synRecordId);
        }
        LOGGER.info("es batchSave, indexName:{}", indexName);
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        esEsStorage.batchSave(indexName, "t_data", batchValue.toArray(new EsBatchValue[0]));
    }

    /**
     * Returns the queryField value of each result row, or null when no filter is given. Fixed
     * arguments 0 and 1 are passed with the request.
     */
    @Override
    public List<Object> queryDocFields(Long searchObjId, String queryField, List<EsFilterField> esFilterFields) {
        // Callers receive null rather than an empty list when there is nothing to filter by.
        if (CollectionUtils.isEmpty(esFilterFields)) {
            return null;
        }
        String indexName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);

        LOGGER.info("es queryDocFields, indexName:{}", indexName);
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        EsResultVo esResultVo = esEsStorage.query(indexName, "t_data",
                new String[]{queryField}, esFilterFields, null, true, 0, 1);
        List<Map<String, Object>> listIdResult = esResultVo.getResultData();
        if (CollectionUtils.isEmpty(listIdResult) && listIdResult.size() != 1) {
            return null;
        }
        // A row that lacks queryField contributes a null element, so the list keeps one entry per
        // row.
        return listIdResult.stream().map(map -> map.get(queryField)).collect(Collectors.toList());
    }

    /**
     * Deletes every document whose id is in the list, through a single "in" filter sent as one
     * delete-by-query against the alias.
     */
    @Override
    public void deleteDataByMainEntityId(Long searchObjId, List<Object> mainEntityIdList) {
        // An empty list or a missing or zero search object id returns without touching the index,
        // so the query never runs with an empty id set.
        if (CollectionUtils.isEmpty(mainEntityIdList) || searchObjId == null || searchObjId == 0L) {
            return;
        }

        String indexName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        LOGGER.info("es deleteDataByMainEntityId, indexName:{}", indexName);
        List<EsFilterField> listEsFilterField = new ArrayList<>();
        EsFilterField esFilterField = new EsFilterField("id", "in", mainEntityIdList.toArray());
        listEsFilterField.add(esFilterField);
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        esEsStorage.deleteByQuery(indexName, "t_data", listEsFilterField);
    }

    /**
     * Runs one page of a search against the alias with highlight tags. Any exception from the
     * storage is logged and replaced by a business exception, so callers see one error type.
     */
    @Override
    public SearchResponse search(Long searchObjId, List<String> searchField, QueryBuilder queryBuilder,
                                 String highLightPreTag, String highLightPostTag, QueryBuilder lightHighQb,
                                 int start, int limit) {
        String indexName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        String[] fieldArr = searchField.toArray(new String[0]);
        try {
            SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
            return esEsStorage.search(indexName, fieldArr, queryBuilder, highLightPreTag, highLightPostTag, lightHighQb, start, limit);
        } catch (Exception exception) {
            LOGGER.error("es query fail: ", exception);
            throw new KDBizException(ResManager.loadKDString("ES查询失败", "SearchObjEsOperateService_1", "hrmp-hrss-business", new Object[]{}));
        }

    }

    /**
     * Cursor-style paging: objSortValues is meant to be the value returned by getObjSortValues for
     * the previous page, and errors are wrapped in the same way as in search.
     */
    @Override
    public SearchResponse searchAfter(Long searchObjId, List<String> searchField, QueryBuilder queryBuilder,
                                      String highLightPreTag, String highLightPostTag, int limit, Object[] objSortValues) {
        String indexName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        String[] fieldArr = searchField.toArray(new String[0]);
        try {
            SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
            return esEsStorage.searchAfter(indexName, fieldArr, queryBuilder, highLightPreTag, highLightPostTag, limit, objSortValues);
        } catch (Exception exception) {
            LOGGER.error("es query fail: ", exception);
            throw new KDBizException(ResManager.loadKDString("ES查询失败", "SearchObjEsOperateService_1", "hrmp-hrss-business", new Object[]{}));
        }
    }

    /**
     * Takes the sort values of the last hit, which serve as the cursor for the next searchAfter
     * call. It returns null when the page has no hits, which leaves no cursor to continue from.
     */
    @Override
    public Object[] getObjSortValues(SearchResponse searchResponse) {
        SearchHit[] hits = searchResponse.getHits().getHits();
        Object[] objSortValuesResult = null;
        if (hits != null && hits.length > 0) {
            objSortValuesResult = hits[hits.length - 1].getSortValues();
        }
        return objSortValuesResult;
    }

    /**
     * Turns each hit into its source map, plus a "_highlightFields" entry that maps each requested
     * field alias to the highlight found for it. Fields without a highlight are left out, and the
     * all-label text field is added when it matched.
     */
    @Override
    public List<Map<String, Object>> getHighLightResult(List<String> searchFieldList, SearchResponse searchResponse) {
        SearchHit[] hits = searchResponse.getHits().getHits();
        List<Map<String, Object>> result = new ArrayList<>(16);

        //高亮字段统一替换成主字段
        String langStr = RequestContext.get().getLang().name();
        for (SearchHit hit : hits) {
            Map<String, Object> source = hit.getSourceAsMap();
            Map<String, HighlightField> highlightFields = hit.getHighlightFields();
            //遍历字段,解析对应的高亮字段
            Map<String, HighlightField> realhighlightFields = new HashMap<>(16);
            for (String fieldAlias : searchFieldList) {
                HighlightField nameField = getHighlightField(langStr, highlightFields, fieldAlias);

                if (null == nameField) {
                    continue;
                }
                realhighlightFields.put(fieldAlias, nameField);
            }
            // 全标签，命中高亮
            HighlightField allLabelHighLight = highlightFields.get("all_label_val_txt");
            if (allLabelHighLight != null) {
                realhighlightFields.put("all_label_val_txt", allLabelHighLight);
            }

            // The highlight map is stored inside the source map under this key, so a source field
            // with the same name would be replaced.
            source.put("_highlightFields", realhighlightFields);

            source.forEach((key, val) -> {
                if (LabelFieldUtil.isLabelField(key) && val instanceof List) {
                }
            });
            result.add(source);
        }

        return result;
    }

    /**
     * Tries the highlight names in a fixed order and returns the first one found. For alias "name"
     * and language zh_CN it tries name, name.keyword, name_l.zh_CN and name_l.zh_CN.keyword. For
     * label fields only, it then tries name.labelValues and name.labelValues.keyword. Returns null
     * when none of them matched.
     */
    private static HighlightField getHighlightField(String langStr, Map<String, HighlightField> highlightFields, String fieldAlias) {
        HighlightField nameField = highlightFields.get(fieldAlias);
        if (nameField == null) {
            nameField = highlightFields.get(fieldAlias + ".keyword");
        }
        if (nameField == null) {
            nameField = highlightFields.get(fieldAlias + "_l." + langStr);
        }
        if (nameField == null) {
            nameField = highlightFields.get(fieldAlias + "_l." + langStr + ".keyword");
        }
        if (nameField == null) {
            if (LabelFieldUtil.isLabelField(fieldAlias)) {
                nameField = highlightFields.get(fieldAlias + ".labelValues");
                if (nameField == null) {
                    nameField = highlightFields.get(fieldAlias + ".labelValues.keyword");
                }

            }
        }
        return nameField;

    }

    @Override
    public Boolean existsValidIndex(Long searchObjId) {
        // The alias name is passed to isIndexExist, so the result reflects the name that queries
        // use rather than any one record index.
        String aliasName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        return esEsStorage.isIndexExist(aliasName);
    }

    /**
     * 构建标签索引数据
     */
    private List<EsMappingProperty> buildLabelMapping(Map<String, Set<String>> pathFieldMap) {
        // Each field becomes an object property carrying the standard label sub-fields. Fields
        // under an empty path go top-level, and fields under any other path are wrapped in one
        // nested property named after that path.
        List<EsMappingProperty> esMappingPropertyList = new ArrayList<>(10);
        pathFieldMap.forEach((path, fieldSet) -> {
            List<EsMappingProperty> allFieldEsProp = new ArrayList<>(10);
            for (String field : fieldSet) {
                EsMappingProperty esMappingProperty = genEsMapping(field, EsDataType.OBJECT);
                addLabelSubEsProp(esMappingProperty);
                allFieldEsProp.add(esMappingProperty);
            }
            // A path with an empty field set adds nothing, not even an empty nested node.
            if (CollectionUtils.isEmpty(allFieldEsProp)) {
                return;
            }
            if (HRStringUtils.isEmpty(path)) {
                esMappingPropertyList.addAll(allFieldEsProp);
            } else {
                EsMappingProperty nestPropertys = new EsMappingProperty(path, EsDataType.NESTED);
                nestPropertys.nests.addAll(allFieldEsProp);
                esMappingPropertyList.add(nestPropertys);
            }

        });
        return esMappingPropertyList;
    }

    /**
     * Assembles the mapping in this order: one nested property per joined entity, then the main
     * entity's own fields, then the main entity's labels, and last the all-label text field.
     */
    private List<EsMappingProperty> buildMappingPropertys(HRComplexObjContext context) throws KDBizException {
        //实体编码对应字段元数据
        Set<String> mainProps = new HashSet<>(16);
        //子实体编码对应字段元数据
        Set<String> nestProps = new HashSet<>(16);
        // Fills mainProps with the selected field paths and nestProps with the joined ones, which
        // take the form "alias.field"; both sets are read below.
        SearchObjContextParseService.parseSelectField(context, mainProps, nestProps);

        // 构建es元对象
        List<EsMappingProperty> esMappingPropertyList = new ArrayList<>(10);

        // 一. 处理关联实体字段
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            String joinEntityName = joinRelation.getRelEntityNumber();
            String relEntityAlias = joinRelation.getRelEntityAlias();

            // 获取对应子实体元数据
            List<String> joinSelectListNew = filterPropertys(nestProps, relEntityAlias);
            // A join with no selected fields is skipped entirely, so its labels get no mapping
            // either.
            if (joinSelectListNew.size() == 0) {
                continue;
            }

            EsMappingProperty nestPropertys = new EsMappingProperty(relEntityAlias, EsDataType.NESTED);
            //根据实体编码获取meta
            MainEntityType relationEntityType = mainEntityTypeUtil.getMainEntityType(joinEntityName);
            for (String select : joinSelectListNew) {
                // 解析字段,构建子es元对象
                buildProperty(relationEntityType, select, nestPropertys.nests, mainEntityTypeUtil);
            }

            // 添加关联实体标签数据
            List<EsMappingProperty> relEntityEsMappingProp = getLabelEsMappingProp(joinEntityName);
            if (CollectionUtils.isNotEmpty(relEntityEsMappingProp)) {
                nestPropertys.nests.addAll(relEntityEsMappingProp);
            }
            // The nested property is kept only if it gained children. getLabelEsMappingProp always
            // returns at least all_label_keys, so a skipped join is the only way to end up without
            // one.
            if (nestPropertys.nests.size() > 0) {
                esMappingPropertyList.add(nestPropertys);
            }
        }

        // 二. 处理主实体字段
        mainProps.removeAll(nestProps);
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(context.getEntityNumber());
        // mainProps had every nestProps entry removed just above, so a joined field is never also
        // mapped at top level.
        for (String property : mainProps) {
            // 解析字段,构建es元对象
            buildProperty(mainEntityType, property, esMappingPropertyList, mainEntityTypeUtil);
        }

        // 添加主实体标签数据
        List<EsMappingProperty> mainEntityEsMappingProp = getLabelEsMappingProp(context.getEntityNumber());
        if (CollectionUtils.isNotEmpty(mainEntityEsMappingProp)) {
            esMappingPropertyList.addAll(mainEntityEsMappingProp);
        }

        /*
         * 增加全标签搜索支持
         */
        EsMappingProperty allLabelValProp = genEsMapping("all_label_val_txt", EsDataType.TEXT, true);
        esMappingPropertyList.add(allLabelValProp);

        return esMappingPropertyList;
    }

    /**
     * 构建实体标签索引数据
     *
     * @param entityNumber 实体编码
     */
    private List<EsMappingProperty> getLabelEsMappingProp(String entityNumber) {
        // Calls the label service by entity number. The reply map carries "success", "msg" and
        // "resultList", and each result entry may hold a "labels" list.
        ArrayList<EsMappingProperty> result = Lists.newArrayListWithCapacity(16);
        Map<String, Object> labelObjectRes = (Map<String, Object>) HRMServiceHelper
                .invokeBizService("hrmp", "hrcs", "IHRCSLabelService", "queryLabelObjectsByEntityNumber", new Object[]{entityNumber});
        boolean success = (Boolean) labelObjectRes.get("success");
        // A failed reply aborts the mapping build with the service's own message as a business
        // exception.
        if (!success) {
            throw new KDBizException((String) labelObjectRes.get("msg"));
        }
        ArrayList<Map<String, Object>> resultList = (ArrayList<Map<String, Object>>) labelObjectRes.get("resultList");
        ArrayList<Map<String, Object>> allLabels = Lists.newArrayListWithCapacity(16);

        //创建 labelkeys mapping
        EsMappingProperty labelProperty = new EsMappingProperty("all_label_keys", EsDataType.KEYWORD);
        // all_label_keys is added before any label, so when the call succeeds the returned list is
        // never empty.
        result.add(labelProperty);

        // Labels from all label objects of the entity are pooled into one list before grouping, so
        // the same label id can come from several objects.
        for (Map<String, Object> stringObjectMap : resultList) {
            Object labels = stringObjectMap.get("labels");
            if (labels != null) {
                ArrayList<Map<String, Object>> labelList = (ArrayList<Map<String, Object>>) labels;
                allLabels.addAll(labelList);
            }

        }

        // 添加标签索引
        // Labels without an id or with id 0 are skipped, as in EsSyncServiceHelper.buildLabelEsPropertyValue.
        allLabels.removeIf(allLabel -> allLabel.get("labelId") == null || (Long) allLabel.get("labelId") == 0);
        // 一. 按标签ID分组
        Map<Object, List<Map<String, Object>>> labelGroup = allLabels.stream().collect(Collectors.groupingBy(allLabel -> allLabel.get("labelId")));

        // Creates one object property per distinct labelId, named "label_" plus the id. Example:
        // labelId 1001 listed under two label objects yields a single label_1001.
        for (Map.Entry<Object, List<Map<String, Object>>> labelGroupEntry : labelGroup.entrySet()) {
            Object labelId = labelGroupEntry.getKey();
            EsMappingProperty esMappingProperty = genEsMapping("label_" + labelId.toString(), EsDataType.OBJECT);
            addLabelSubEsProp(esMappingProperty);
            result.add(esMappingProperty);
        }

        return result;
    }

    /**
     * 添加标签索引子属性
     */
    private void addLabelSubEsProp(EsMappingProperty esMappingProperty) {
        // Every label object gets the same six children. Only labelValues is text, which is the
        // sub-field getHighlightField looks up for label highlights; the others are keyword or
        // long.
        EsMappingProperty labelNameProperty = genEsMapping("labelName", EsDataType.KEYWORD);
        EsMappingProperty labelTypeProperty = genEsMapping("labelType", EsDataType.KEYWORD);
        EsMappingProperty labelObjectIdsProperty = genEsMapping("labelObjectIds", EsDataType.LONG);
        EsMappingProperty labelValuesProperty = genEsMapping("labelValues", EsDataType.TEXT);
        EsMappingProperty labelValuePksProperty = genEsMapping("labelValuePks", EsDataType.LONG);
        EsMappingProperty labelValPkNameProp = genEsMapping("labelValuePkNames", EsDataType.KEYWORD);
        esMappingProperty.nests.add(labelNameProperty);
        esMappingProperty.nests.add(labelTypeProperty);
        esMappingProperty.nests.add(labelObjectIdsProperty);
        esMappingProperty.nests.add(labelValuesProperty);
        esMappingProperty.nests.add(labelValuePksProperty);
        esMappingProperty.nests.add(labelValPkNameProp);
    }

    /**
     * 获取子实体下的字段
     */
    public List<String> filterPropertys(Set<String> nestProps, String entityAlias) {
        // Returns the field paths of one joined entity with the alias prefix removed. Example:
        // alias "rel" and {"rel.name", "rel.org.number", "other.x"} give ["name", "org.number"].
        // Matching requires the dot, so "relx.a" is not taken.
        List<String> joinSelectListNew = Lists.newArrayListWithCapacity(16);
        List<String> joinSelectList = nestProps.stream().filter(property -> property.startsWith(entityAlias + ".")).collect(Collectors.toList());
        if (0 == joinSelectList.size()) {
            return joinSelectListNew;
        }
        for (String joinSelect : joinSelectList) {
            joinSelectListNew.add(joinSelect.substring(entityAlias.length() + 1));
        }
        return joinSelectListNew;
    }

//-------------------------------------es属性解析---------------------------------------

    /**
     * 构建property,包括其子property
     */
    private void buildProperty(DynamicObjectType entityType, String property, List<EsMappingProperty> esMappingPropertyList, MainEntityTypeUtil mainEntityTypeUtil) throws KDBizException {
        //字段属性
        IDataEntityProperty dataEntityProperty = FieldParseUtil.getFieldProperty(entityType, property, mainEntityTypeUtil);

        // An entry field is added under a nested node named after the entry. The node is reused if
        // one with that name is already in the list, so several fields of one entry share it. The
        // "entry." prefix is stripped and the rest is resolved against the entry type by
        // recursion.
        if (dataEntityProperty instanceof EntryProp) {
            //分录实体
            EntryType entryType = (EntryType) ((EntryProp) dataEntityProperty).getItemType();

            String entryName = dataEntityProperty.getName();
            EsMappingProperty entryProp = esMappingPropertyList.stream().filter(prop -> prop.getPropertyName().equals(entryName)).findFirst().orElse(null);
            //分录节点不存在则新建
            if (entryProp == null) {
                entryProp = new EsMappingProperty(entryName, EsDataType.NESTED);
                esMappingPropertyList.add(entryProp);
            }
            property = property.replace(entryName + ".", "");
            buildProperty(entryType, property, entryProp.nests, mainEntityTypeUtil);
            return;
        }

        //若属性不存在则不添加
        if (null == dataEntityProperty) {
            // A field that resolves to no property adds nothing to the mapping.
            return;
        }

        //判断是否加密字段(单文本)
        if (dataEntityProperty instanceof DynamicSimpleProperty) {
            // Only simple properties are checked for encryption, multiple languages and the combo,
            // date and time handling below; all other properties go straight to the type-based
            // mapping.
            DynamicSimpleProperty dynamicSimpleProperty = (DynamicSimpleProperty) dataEntityProperty;
            boolean isEncrypt = dynamicSimpleProperty.isEncrypt();
            if (isEncrypt) {
                //普通加密字段
                EsMappingProperty enpEsMappingProperty = genEsMapping(property + "_enp", EsDataType.KEYWORD);
                esMappingPropertyList.add(enpEsMappingProperty);
            }

            //判断是否多语言
            if (dataEntityProperty instanceof MuliLangTextProp || dataEntityProperty instanceof ComboProp) {
                //添加其他语言对应字段,如:name->name_l
                addMulField(property, esMappingPropertyList);
            }

            //判断是否ComboProp或日期、时间类型
            if (dataEntityProperty instanceof ComboProp
                    || dataEntityProperty instanceof DateTimeProp
                    || dataEntityProperty instanceof TimeProp) {
                // Combo, date-time and time fields get a "<field>_store_value4es" keyword plus the
                // field itself as text, and return before the type-based mapping. Example: combo
                // "status" with zh_CN enabled yields status_l.zh_CN, status_l.GLang,
                // status_store_value4es and status.
                EsMappingProperty comboNameEsMapping = genEsMapping(property + "_store_value4es", EsDataType.KEYWORD);
                esMappingPropertyList.add(comboNameEsMapping);
                EsMappingProperty esMappingProperty = genEsMapping(property, EsDataType.TEXT);
                esMappingPropertyList.add(esMappingProperty);
                return;
            }


        }

        //根据字段类型选择对应的es存储字段类型
        EsMappingProperty esMappingProperty = genEsMapping(property, convertPropertyType(dataEntityProperty, property));
        // All other fields, including multilingual text, take the type chosen by
        // convertPropertyType; a multilingual "name" therefore gets name alongside its name_l.*
        // fields.
        esMappingPropertyList.add(esMappingProperty);
    }

    /**
     * 添加多语言字段
     *
     * @param property               字段名
     * @param esMappingPropertyList  es字段
     */
    private void addMulField(String property, List<EsMappingProperty> esMappingPropertyList) {
        // Adds one text field per enabled language, under "<field>_l.<lang>", and fits the
        // analyzer only for zh_CN and zh_TW. Example: with {zh_CN, en_US} enabled, name_l.zh_CN is
        // fitted and name_l.en_US is not.
        Set<String> enableLangNums = LangUtil.getEnableLangNums();
        for (String langNum : enableLangNums) {
            boolean resetAnalyzer = false;
            if (langNum.equals(Lang.zh_CN.name()) || langNum.equals(Lang.zh_TW.name())) {
                resetAnalyzer = true;
            }

            EsMappingProperty langMappingProperty = genEsMapping(property + "_l." + langNum, EsDataType.TEXT, resetAnalyzer);
            esMappingPropertyList.add(langMappingProperty);
        }

        // The GLang field is always added, with the analyzer fitted through the two-argument
        // overload, whatever languages are enabled.
        EsMappingProperty langMappingProperty = genEsMapping(property + "_l.GLang", EsDataType.TEXT);
        esMappingPropertyList.add(langMappingProperty);
    }


    public EsDataType convertPropertyType(IDataEntityProperty srcProp, String realProp) {
        // The Java type's simple name is tried first, and the property's class is only checked
        // when that lookup gives no type. Within the decimal branch an IntegerProp maps to INTEGER
        // and other decimals map to DOUBLE.
        EsDataType dataType = EsDataType.getTypeOf(srcProp.getPropertyType().getSimpleName());
        if (null != dataType) {
            return dataType;
        }
        if (srcProp instanceof DateTimeProp) {
            dataType = EsDataType.DATE;
        } else if (srcProp instanceof DecimalProp) {
            if (srcProp instanceof IntegerProp) {
                dataType = EsDataType.INTEGER;
            } else {
                dataType = EsDataType.DOUBLE;
            }
        } else if (srcProp instanceof ComboProp) {
            dataType = EsDataType.TEXT;
        } else if (srcProp instanceof FieldProp) {
            //内置字段
            dataType = EsDataType.TEXT;
        } else if (srcProp instanceof BasedataProp) {
            // With a sub-path, the type is taken from the base entity's matching property, or from
            // its id property when no match is found. With no sub-path the stored value is the id,
            // mapped as LONG. The recursive calls pass null, so a basedata field found on the base
            // entity resolves to LONG.
            if (StringUtils.isNotEmpty(realProp)) {
                String baseEntityId = ((BasedataProp) srcProp).getBaseEntityId();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                IDataEntityProperty property = findProperty(dataEntityType, realProp);
                if (property == null) {
                    //不存在,默认取id类型
                    return convertPropertyType(findProperty(dataEntityType, "id"), null);
                }
                return convertPropertyType(property, null);
            } else {
                //默认存id
                return EsDataType.LONG;
            }
        } else {
            // An unsupported property type aborts the whole mapping build with the type name in
            // the message.
            throw new KDException(BosEsErrorCode.esException, new Object[]{"the DataType (" + srcProp.getPropertyType().getSimpleName() + ") does not support."});
        }
        return dataType;
    }

    public IDataEntityProperty findProperty(MainEntityType relationEntityType, String propertyName) {
        // Splits the path on dots and returns the first segment that is a property of the entity,
        // not the last. Example: "org.name" returns org if the entity has it, otherwise name if
        // present, otherwise null.
        IDataEntityProperty dataEntityProperty = null;
        String[] nameKeys = propertyName.split("\\.");
        for (int i = 0; i < nameKeys.length; i++) {
            dataEntityProperty = relationEntityType.getProperty(nameKeys[i]);
            if (null != dataEntityProperty) {
                break;
            }
        }
        return dataEntityProperty;
    }


    private EsMappingProperty genEsMapping(String property, EsDataType esDataType) {
        // The two-argument overload always fits the analyzer, so only addMulField's non-Chinese
        // languages skip it.
        return genEsMapping(property, esDataType, true);
    }

    private EsMappingProperty genEsMapping(String property, EsDataType esDataType, boolean resetAnalyzer) {
        EsMappingProperty esMappingProperty = new EsMappingProperty(property, esDataType);
        if (resetAnalyzer) {
            AnalyzerUtil.fitAnalyzer(esMappingProperty);
        }
        return esMappingProperty;
    }

    public void deleteOldIndex(Long searchObjId, Set<Long> keepRecordIds) {
        // The alias is lower-cased before the prefix test below, so it can match the index names
        // returned by getAllIndex.
        String aliasName = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId).toLowerCase(Locale.ROOT);
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        Map<String, Set<AliasMetaData>> allIndexMap = esEsStorage.getAllIndex();
        if (allIndexMap == null) {
            // A null index listing ends the call without deleting anything.
            return;
        }
        // This set holds the indexes to keep: each id in keepRecordIds is turned
        // into its index name and those names are skipped below. An empty keepRecordIds keeps none
        // by record id.
        Set<String> keepIndexNames = new HashSet<>(16);
        for (Long syncId : keepRecordIds) {
            String indexName = EsCommonUtils.getSearchObjEsIndexName("hr", searchObjId, syncId);
            keepIndexNames.add(indexName);
        }
        for (Map.Entry<String, Set<AliasMetaData>> entry : allIndexMap.entrySet()) {
            String indexName = entry.getKey();
            Set<AliasMetaData> aliasMetaData = entry.getValue();
            // An index is deleted only when it carries no alias, is not a kept record index,
            // starts with this search object's alias name and does not end with "_lbsgt". The live
            // index still holds the alias, so this test keeps it.
            if (CollectionUtils.isNotEmpty(aliasMetaData)
                    || keepIndexNames.contains(indexName)
                    || !indexName.startsWith(aliasName)
                    || indexName.endsWith("_lbsgt")) {
                continue;
            }
            LOGGER.info("AIQ deleteOldIndex indexName:{}", indexName);
            esEsStorage.deleteIndex(indexName);

        }
    }
}
