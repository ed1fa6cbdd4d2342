/*
 * Declares the Elasticsearch operations for a search object, most of them keyed by its id:
 * creating an index mapping from a complex-object context, writing and deleting documents,
 * checking and adding fields, and querying with highlighting. Paging works either by offset
 * through search or by sort values through searchAfter. getObjSortValues reads an Object[] from a
 * SearchResponse, which is the type searchAfter accepts as lastOrderVal.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;

public interface IEsOperateService {

    /**
     *  根据查询对象创建索引mapping
     *  @param context 构建的实体对象
     */
    void createMapping(HRComplexObjContext context, String indexName);

    void resetEsIndexAlias(Long hrssSearchObjId, Long synRecordId);

    /**
     * Takes the sync record id together with the search object id, so each write batch is tied to
     * one sync run.
     */
    void batchSave(Long hrssSearchObjId,Long synRecordId,List<EsBatchValue> esBatchValueList);

    /**
     * Takes and returns the same map shape, grouping field names under string keys.
     */
    Map<String, Set<String>> findNotExistsField(Long searchObjId, Map<String, Set<String>> complexFiledMap);

    void addLabelMapping(Long hrssSearchObjId, Map<String, Set<String>> addLabelMap);


    List<Object> queryDocFields(Long searchObjId, String queryField, List<EsFilterField> esFilterField);

    void deleteDataByMainEntityId(Long searchObjId, List<Object> mainIds);

    /**
     * from and size give an offset page. highLightQb is passed apart from queryBuilder, so the
     * highlight query can differ from the match query.
     */
    SearchResponse search(Long searchObjId, List<String> querySelectField, QueryBuilder queryBuilder, String highLightPreTag, String highLightPostTag, QueryBuilder highLightQb, int from, int size);

    /**
     * 根据上一页最后的排序值继续查询
     */
    SearchResponse searchAfter(Long searchObjId, List<String> sourceFieldList, QueryBuilder query,
                                String highLightPreTag, String highLightPostTag,
                                int size, Object[] lastOrderVal);

    /**
     * Expects a response returned by search or searchAfter, and returns a list of maps for the
     * given highlight fields.
     */
    List<Map<String, Object>> getHighLightResult(List<String> highLightFields, SearchResponse searchResponse);

    Object[] getObjSortValues(SearchResponse searchResponse);

    Boolean existsValidIndex(Long hrssSearchObjId);
}
