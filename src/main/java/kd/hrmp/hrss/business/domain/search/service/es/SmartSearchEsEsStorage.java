/*
 * Wraps one Elasticsearch RestHighLevelClient, taken in the constructor, and passes index,
 * mapping, suggest, search, alias and delete work either to the static EsAccess and
 * SmartSearchEsAccess helpers or straight to the client. Before writing, batch saves turn each
 * EsBatchValue's property values into a plain map, with Date values rendered as strings and nested
 * or object values built recursively, and send them in chunks of at most 5000. Mappings are
 * written recursively into a "properties" object from EsMappingProperty trees. Filter queries go
 * through the inherited buidQueryBuilder, and the buidQueryBuilderBase override here turns Date
 * keywords into the same string form as stored dates, so filters match what batchSave wrote.
 */
package kd.hrmp.hrss.business.domain.search.service.es;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsContext;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.EsTokenizerType;
import kd.hr.hbp.business.service.query.es.storage.BaseEsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess;
import kd.hr.hbp.common.model.query.BosEsErrorCode;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.MapUtils;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;

public class SmartSearchEsEsStorage extends BaseEsStorage {
    private static final Log LOGGER = LogFactory.getLog(SmartSearchEsEsStorage.class);
    private static final String strDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * Dates are written with millisecond precision and no zone offset, in the JVM default time
     * zone, both when saving documents and when building date filters.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strDateFormat);
    /**
     * Every method of this instance works through this one client.
     */
    private final RestHighLevelClient client;

    public SmartSearchEsEsStorage() {
        client = ElasticsearchClientUtil.getClient();
    }

    /**
     * A null or empty settingsMap is replaced with the region's default settings, and nothing is
     * sent when the index already exists, so repeated calls leave an existing index unchanged.
     */
    public void createIndex(String region,String indexName, Map<String,Object> settingsMap) {

        if (MapUtils.isEmpty(settingsMap)){
            settingsMap= EsCommonUtils.getIndexSettings(region);
        }
        if (!EsAccess.isIndexExist(client, indexName)) {
            EsAccess.createIndex(client, indexName, settingsMap);
        }
    }

    public List<Map<String, Object>> suggest(String indexName, String suggestField, String completionName, String suggestPrefix,
                                             List<String> contexts, List<String> retHitField, int size) {
        return SmartSearchEsAccess.suggest(client, indexName, suggestField, completionName, suggestPrefix,
                contexts, retHitField, size);
    }

    public List<Map<String, Object>> distinctComposite(String indexName, String nestedPath, List<String> distinctFieldList,
                                                       boolean missBucket) {
        return SmartSearchEsAccess.distinctQuery(client, indexName, nestedPath, distinctFieldList, missBucket);
    }

    public SearchResponse search(String indexName, String[] selectFileds, QueryBuilder queryBuilder,
                                 int start, int size) {
        // Passes null tags, a null extra query and false as the last flag, while the overload
        // below passes its tag and query arguments and true.
        return SmartSearchEsAccess.querySearchHits(client, indexName, selectFileds, queryBuilder, null, null, null,
                start, size, false);
    }

    public SearchResponse search(String indexName, String[] selectFileds, QueryBuilder queryBuilder,
                                 String preTag, String postTag, QueryBuilder lightHighQb, int start, int size) {
        return SmartSearchEsAccess.querySearchHits(client, indexName, selectFileds, queryBuilder, preTag, postTag,
                lightHighQb, start, size, true);
    }

    /**
     * objSortValues carries the sort values of the last hit of the previous page, following
     * Elasticsearch's search_after paging, so each call returns the page that comes after it.
     */
    public SearchResponse searchAfter(String indexName, String[] selectFileds, QueryBuilder queryBuilder,
                                      String preTag, String postTag, int size, Object[] objSortValues) {
        return SmartSearchEsAccess.searchAfter(client, indexName, selectFileds, queryBuilder, preTag, postTag,
                size, objSortValues);
    }

    public boolean existsAnalyzer(String analyzer) {
        return SmartSearchEsAccess.existsAnalyzer(client, analyzer);
    }

    public Map<String, Set<String>> findNotExistsField(String indexName, Map<String, Set<String>> pathFieldMap) {
        return SmartSearchEsAccess.findNotExistsField(client, indexName, pathFieldMap);
    }

    /**
     * Produces a JSON body of the form {"properties":{...},"dynamic":...}, where the dynamic entry
     * is written only when mappingDynamic is non-empty; an IOException from building the JSON is
     * logged and rethrown as a KDBizException.
     */
    public void addMappingIndex(String indexName, String typeName, String mappingDynamic, EsMappingProperty... esMappingIndexs){
        try {
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
            getFieldsMapping(jsonBuilder, typeName, esMappingIndexs);
            if(HRStringUtils.isNotEmpty(mappingDynamic)){
                jsonBuilder.field("dynamic", mappingDynamic);
            }
            jsonBuilder.endObject();
            EsAccess.createIndexMapping(client, indexName, typeName, jsonBuilder);
        } catch (IOException e) {
            LOGGER.error(e);
            throw new KDBizException(BosEsErrorCode.esException, "addMappingIndex fail:" + e.getMessage());
        }
    }

    public void batchSave(String indexName,String typeName,EsBatchValue... values){
        List<BulkItemResponse> failureRespList = new ArrayList<>();
        List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(16);
        // batchFlag counts the values in the current chunk and saveSize counts all values, which
        // go into the failure message.
        int batchFlag = 0;
        int saveSize = 0;
        for (EsBatchValue bv : values) {
            batchFlag = batchFlag + 1;
            // The counter is raised before this check, so the 5001st value flushes the 5000 queued
            // maps and then starts the next chunk with batchFlag 1; for 12000 values, chunks of
            // 5000 are sent at the 5001st and 10001st values, and the final call sends the
            // remaining 2000.
            if (batchFlag > 5000) {
                failureRespList.addAll(SmartSearchEsAccess.batchSave(client, indexName, typeName, mapList));
                batchFlag = 1;
                mapList.clear();
            }
            Map<String,Object> map=buildPropertyValue(bv.getValues());
            // The id is put after the properties, so it replaces any property that is also named
            // "_id".
            map.put("_id", bv.getId());
            saveSize = saveSize + 1;
            mapList.add(map);
        }
        // Failures from every chunk are gathered and the exception is thrown only after all chunks
        // were sent, so chunks that succeeded stay written even when another chunk fails.
        failureRespList.addAll(SmartSearchEsAccess.batchSave(client, indexName, typeName, mapList));
        if (!failureRespList.isEmpty()) {
            try {
                // Only the first failed item is traced back to its input value so that its
                // document can be logged; any error while doing so is swallowed, so the
                // KDException below is still thrown.
                String errFirstId = failureRespList.get(0).getId();
                EsBatchValue esBatchValue = Arrays.stream(values).filter(bv -> bv.getId().equals(errFirstId)).findFirst().orElse(null);
                if (esBatchValue != null) {
                    LOGGER.error("ES batchSave fail:indexname:{}", indexName);
                    LOGGER.error("ES batchSave fail:first data:{}", SerializationUtils.toJsonString(buildPropertyValue(esBatchValue.getValues())));
                }
            } catch (Exception ignored) {
            }
            throw new KDException(BosEsErrorCode.esException, buildBulkFailureMessage(saveSize, failureRespList));
        }
    }

    public EsResultVo query(String indexName, String typeName, String[] selectFileds, List<EsFilterField> filters, SortField[] sortFields, boolean score, int start, int size) {
        // The buidQueryBuilderBase override below applies wherever the base class calls it while
        // building this query.
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        return EsAccess.query(client, indexName, typeName, selectFileds, queryBuilder, sortFields, score, start, size, null);

    }

    public void deleteByQuery(String indexName, String typeName, List<EsFilterField> filters) {
        EsAccess.deleteByQuery(client, indexName, typeName, buidQueryBuilder(filters));

    }

    public boolean deleteIndex(String indexName){
        return EsAccess.deleteIndex(client, indexName);
    }

    public boolean removeAndAddAliases(String indexName, String aliasName) {
        // Index names that currently carry the alias, each mapped to its alias metadata.
        Map<String, Set<AliasMetaData>> map = getAliasIndex(aliasName);
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        if (map != null) {
            for (Map.Entry<String, Set<AliasMetaData>> entry : map.entrySet()) {
                String oldIndex = entry.getKey();
                // A remove action is queued for each index that now holds the alias.
                IndicesAliasesRequest.AliasActions removeAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE).index(oldIndex).alias(aliasName);
                request.addAliasAction(removeAliasAction);
            }
        }
        // The new index gets the alias as its write index, and it goes into the same request as
        // the removals so that Elasticsearch applies the whole swap as one atomic alias update.
        IndicesAliasesRequest.AliasActions addAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(indexName).alias(aliasName).writeIndex(true);
        request.addAliasAction(addAliasAction);
        boolean acknowledged;
        try {
            AcknowledgedResponse indicesAliasesResponse = client.indices().updateAliases(request, RequestOptions.DEFAULT);
            acknowledged = indicesAliasesResponse.isAcknowledged();
        } catch (IOException e) {
            // The IOException is wrapped in a KDException, so callers see a failure as an
            // exception and not as a false result.
            throw new KDException(e, BosEsErrorCode.esException);
        }
        return acknowledged;
    }

    public Boolean isIndexExist(String indexName) {
       return EsAccess.isIndexExist(client, indexName);
    }

    public Map<String, Set<AliasMetaData>> getAliasIndex(String aliasName) {
        // Asks only for the given alias, so the returned map is keyed by the names of indices that
        // carry it.
        GetAliasesRequest request = new GetAliasesRequest(new String[]{aliasName});
        GetAliasesResponse getAliasesResponse;
        Map<String, Set<AliasMetaData>> map = null;
        try {
            getAliasesResponse = client.indices().getAlias(request, RequestOptions.DEFAULT);
            map = getAliasesResponse.getAliases();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException);
        }
        return map;
    }

    public boolean ping() throws IOException {
        return this.client.ping(RequestOptions.DEFAULT);
    }

    public Map<String, Set<AliasMetaData>> getAllIndex() {
        // A request that names no alias, sent through the same getAlias call as getAliasIndex.
        GetAliasesRequest request = new GetAliasesRequest();
        GetAliasesResponse getAliasesResponse;
        Map<String, Set<AliasMetaData>> map = null;
        try {
            getAliasesResponse = client.indices().getAlias(request, RequestOptions.DEFAULT);
            map = getAliasesResponse.getAliases();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException);
        }
        return map;
    }


    @Override
    protected QueryBuilder buidQueryBuilderBase(EsFilterField filter) {
        // Only the first keyword decides whether the list is treated as dates; once it is a Date,
        // every keyword goes through formatDate, so for [date, "x"] the new keywords are
        // [formatted date, null].
        Object[] keywords = filter.getKeywords();
        if (keywords != null && keywords.length > 0 && keywords[0] instanceof Date) {
            List<String> dateStrList = new ArrayList<>(10);
            for (Object keyword : keywords) {
                dateStrList.add(formatDate(keyword));
            }
            // A new EsFilterField is built with the same path, name and comparison, so the
            // caller's filter object is not changed.
            filter = new EsFilterField(filter.getPath(), filter.getName(), filter.getCp(), dateStrList.toArray());
        }
        return super.buidQueryBuilderBase(filter);
    }

    /**
     * Returns null for anything that is not a Date.
     */
    private String formatDate(Object object) {
        if (object instanceof Date) {
            return simpleDateFormat.format((Date) object);
        }
        return null;
    }

    /**
     * Every element must be an EsPropertyValue, since the cast fails on anything else; the result
     * maps property names to values ready for indexing.
     */
    private Map<String, Object> buildPropertyValue(Object[] ups) {
        Map<String, Object> map = new HashMap<>();
        for (Object up : ups) {
            EsPropertyValue pv = (EsPropertyValue) up;
            String name = pv.getPropertyName();
            Object value = pv.getValue();
            if (value instanceof Date) {
                String strDate = formatDate(value);
                map.put(name, strDate);
            } else {
                if (EsDataType.NESTED == pv.getDataType()) {
                    // For NESTED, each element of nests that is a list becomes one sub-document
                    // map, and these are collected as an array; elements that are single
                    // EsPropertyValues are merged into one map with their raw values, without date
                    // formatting.
                    List<Object> objectList = pv.nests;
                    List<Object> nestList = new ArrayList<>();
                    Map<String, Object> nestMap = new HashMap<>();
                    for (Object nestObject : objectList) {
                        if (nestObject instanceof List) {
                            List<?> nestObjectList = (List<?>) nestObject;
                            nestList.add(buildPropertyValue(nestObjectList.toArray()));
                        } else if (nestObject instanceof EsPropertyValue) {
                            EsPropertyValue nestPropertyValue = (EsPropertyValue) nestObject;
                            nestMap.put(nestPropertyValue.getPropertyName(), nestPropertyValue.getValue());
                        }
                    }
                    // The list form wins when both kinds are present, and when nests yields
                    // neither, the property's own value is kept.
                    if (nestList.size() > 0) {
                        value = nestList;
                    } else if (nestMap.size() > 0) {
                        value = nestMap;
                    }
                } else if (EsDataType.OBJECT == pv.getDataType()) {
                    Object obj = pv.nests;
                    if (obj != null) {
                        // For OBJECT, only the first element of nests is used, and it must be a
                        // list of property values, which is turned into one sub-map.
                        List<?> nestObjectList = (List<?>) ((List<?>) obj).get(0);
                        value = buildPropertyValue(nestObjectList.toArray());
                    }
                }
                map.put(name, value);
            }
        }
        return map;
    }
    /**
     * Called recursively for NESTED and OBJECT properties, each level writing its own "properties"
     * object; the caller opens and closes the root object around it.
     */
    protected XContentBuilder getFieldsMapping(XContentBuilder jsonBuilder, String coreName, EsMappingProperty... esMappingIndexs) throws IOException {
        jsonBuilder.startObject("properties");
        for (EsMappingProperty mappingProperty : esMappingIndexs) {
            // Every field is written as its own object whose "type" is the property's data type,
            // and extra settings are added by data type before the object is closed below.
            jsonBuilder.startObject(mappingProperty.getPropertyName()).field("type", mappingProperty.getDataType());
            if (EsDataType.STRING == mappingProperty.getDataType() || EsDataType.TEXT == mappingProperty.getDataType()) {
                //非标准分词器 设置字段
                if (EsTokenizerType.STANDARD != mappingProperty.getTokenizerType()) {
                    jsonBuilder.field("analyzer", mappingProperty.getTokenizerType());
                }
                //非标准搜索分词器 设置字段
                if (EsTokenizerType.STANDARD != mappingProperty.getSearchTokenizerType()) {
                    jsonBuilder.field("search_analyzer", mappingProperty.getSearchTokenizerType());
                }
                // Adds a "keyword" sub-field whose ignore_above is the property size, so with a
                // size of 256 only values of at most 256 characters are indexed as keywords.
                jsonBuilder.startObject("fields").startObject("keyword").field("type", "keyword").field("ignore_above", mappingProperty.getPropertySize()).endObject().endObject();
            } else if (EsDataType.DATE == mappingProperty.getDataType()) {

            } else if (EsDataType.NESTED == mappingProperty.getDataType() || EsDataType.OBJECT == mappingProperty.getDataType()) {
                // The child properties are written inside this field's object, before it is closed
                // at the end of the loop body.
                getFieldsMapping(jsonBuilder, null, mappingProperty.nests.toArray(new EsMappingProperty[]{}));
            } else if (EsDataType.COMPLETION == mappingProperty.getDataType()) {
                List<EsContext> esContextList = mappingProperty.getEsContextList();
                // The analyzer and contexts array are written only when at least one context
                // exists, so a completion field with no contexts gets just its type.
                if (esContextList != null && esContextList.size() > 0) {
                    // The contexts are written as an array with one object of name, type and path
                    // per context.
                    jsonBuilder.field("analyzer", mappingProperty.getTokenizerType()).startArray("contexts");
                    for (EsContext esContext : esContextList) {
                        jsonBuilder.startObject().field("name", esContext.getName()).field("type", esContext.getType()).field("path", esContext.getPath()).endObject();
                    }
                    jsonBuilder.endArray();
                }
            }
            // This closes the current field's object, and the endObject after the loop closes
            // "properties".
            jsonBuilder.endObject();
        }
        jsonBuilder.endObject();
        return jsonBuilder;
    }
}
