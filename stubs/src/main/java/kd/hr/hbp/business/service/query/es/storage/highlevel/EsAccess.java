// Stand-in for the HR base layer's index access over the high-level REST client
// (kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess): create/delete indices, put mappings, query and
// delete documents by query.
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

import org.apache.commons.collections.MapUtils;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class EsAccess {

    /** Documents read and deleted per round of a delete by query. */
    private static final int DELETE_PAGE_SIZE = 1000;

    private EsAccess() {
    }

    public static void createIndex(RestHighLevelClient client, String indexName, Map<String, Object> settings) {
        CreateIndexRequest request = new CreateIndexRequest(indexName);
        if (MapUtils.isNotEmpty(settings)) {
            request.settings(settings);
        }
        try {
            client.indices().create(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, "createIndex " + indexName);
        }
    }

    /**
     * Puts the mapping (a body with "properties") of the given document type; indexName may be an alias.
     */
    public static void createIndexMapping(RestHighLevelClient client, String indexName, String typeName,
                                          XContentBuilder mapping) {
        PutMappingRequest request = new PutMappingRequest(indexName).type(typeName).source(mapping);
        try {
            client.indices().putMapping(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, "createIndexMapping " + indexName);
        }
    }

    public static boolean isIndexExist(RestHighLevelClient client, String indexName) {
        try {
            return client.indices().exists(new GetIndexRequest(indexName), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, "isIndexExist " + indexName);
        }
    }

    public static boolean deleteIndex(RestHighLevelClient client, String indexName) {
        try {
            return client.indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT).isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, "deleteIndex " + indexName);
        }
    }

    /**
     * Deletes every document the query matches (all documents for a null query). The matches are read and deleted
     * page by page, each deletion refreshed at once, until no match is left.
     */
    public static void deleteByQuery(RestHighLevelClient client, String indexName, String typeName,
                                     QueryBuilder queryBuilder) {
        QueryBuilder query = queryBuilder == null ? QueryBuilders.matchAllQuery() : queryBuilder;
        try {
            while (true) {
                SearchRequest searchRequest = new SearchRequest(indexName)
                        .source(new SearchSourceBuilder().query(query).size(DELETE_PAGE_SIZE).fetchSource(false));
                SearchHit[] hits = client.search(searchRequest, RequestOptions.DEFAULT).getHits().getHits();
                if (hits.length == 0) {
                    return;
                }
                BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                for (SearchHit hit : hits) {
                    bulkRequest.add(new DeleteRequest(hit.getIndex(), typeName, hit.getId()));
                }
                BulkResponse bulkResponse = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                if (bulkResponse.hasFailures()) {
                    throw new KDException(BosEsErrorCode.esException, bulkResponse.buildFailureMessage());
                }
                if (!anyDeleted(bulkResponse)) {
                    // The matches are of another document type; deleting them by this type finds nothing.
                    return;
                }
            }
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, "deleteByQuery " + indexName);
        }
    }

    private static boolean anyDeleted(BulkResponse bulkResponse) {
        for (BulkItemResponse item : bulkResponse.getItems()) {
            if (item.getResponse().getResult() == DocWriteResponse.Result.DELETED) {
                return true;
            }
        }
        return false;
    }

    /**
     * One page of hits (from start, size hits) with the selected source fields. Without score every hit scores the
     * same; sort fields come first, then the score. searchAfter, when given, continues after those sort values.
     */
    public static EsResultVo query(RestHighLevelClient client, String indexName, String typeName,
                                   String[] selectFields, QueryBuilder queryBuilder, SortField[] sortFields,
                                   boolean score, int start, int size, Object[] searchAfter) {
        QueryBuilder query = queryBuilder == null ? QueryBuilders.matchAllQuery() : queryBuilder;
        if (!score) {
            query = QueryBuilders.constantScoreQuery(query);
        }
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder().query(query).from(start).size(size)
                .fetchSource(selectFields, null);
        if (sortFields != null && sortFields.length > 0) {
            for (SortField sortField : sortFields) {
                sourceBuilder.sort(sortField.getFieldName(), sortField.isAscending() ? SortOrder.ASC : SortOrder.DESC);
            }
            sourceBuilder.trackScores(score);
        }
        if (searchAfter != null && searchAfter.length > 0) {
            sourceBuilder.searchAfter(searchAfter);
        }
        SearchHit[] hits;
        try {
            hits = client.search(new SearchRequest(indexName).source(sourceBuilder), RequestOptions.DEFAULT)
                    .getHits().getHits();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, "query " + indexName);
        }
        List<Map<String, Object>> resultData = new ArrayList<>(hits.length);
        for (SearchHit hit : hits) {
            resultData.add(hit.getSourceAsMap());
        }
        return new EsResultVo(resultData);
    }
}
