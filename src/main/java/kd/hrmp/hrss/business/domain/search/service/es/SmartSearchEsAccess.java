/*
 * Static helpers over the Elasticsearch high-level REST client. createRestHighLevelClient builds a
 * client from a config map (hosts, basic credentials, timeouts, connection pool), and every other
 * public method takes that client as its first argument. The other methods check analyzers and
 * mapping fields, run distinct queries through composite aggregations, fetch completion
 * suggestions, page hits with optional highlighting, and upsert documents in size-limited bulk
 * batches. The checking methods log failures and return false or null. The search methods turn an
 * IOException into a KDException. batchSave retries a failed bulk once with a client obtained from
 * ElasticsearchClientUtil.
 */
package kd.hrmp.hrss.business.domain.search.service.es;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.query.BosEsErrorCode;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeRequest;
import org.elasticsearch.action.admin.indices.analyze.AnalyzeResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.nested.NestedAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.nested.ParsedNested;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.search.suggest.Suggest;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.SuggestBuilders;
import org.elasticsearch.search.suggest.completion.CompletionSuggestion;
import org.elasticsearch.search.suggest.completion.CompletionSuggestionBuilder;
import org.elasticsearch.search.suggest.completion.context.CategoryQueryContext;

/**
 * @desc: Smart Search Access ES
 */
public class SmartSearchEsAccess {

    private static final Log LOGGER = LogFactory.getLog(SmartSearchEsAccess.class);

    /**
     * System property read by batchSave for each document; it sets how often an update retries on
     * a version conflict, default "5".
     */
    private static final String RETRY_ON_CONFLICT_KEY = "fulltext.retryonconflict";
    /**
     * 10,000,000 bytes: once the estimated size of the open bulk reaches this, the bulk is closed
     * and a new one started.
     */
    private static final long MAX_BULK_SIZE = 10 * 1000000;
    /**
     * 100,000,000 bytes: exceeding it only writes an error log; the document stays in the bulk.
     */
    private static final long ALL_MAX_BULK = 100 * 1000000;


    /**
     * Only static members, so no instances.
     */
    private SmartSearchEsAccess() {
    }
    
    private static List<HttpHost> getHttpHosts(Map<String, String> connConfig) {
    	
    	List<HttpHost> httpHosts = new ArrayList<HttpHost>(10);
        String ip = connConfig.get("ip");
        String urls = connConfig.get("urls");
        String schema = connConfig.get("schema");
        // Only ip and urls are logged, never username or password.
        LOGGER.info("connect to es:ip{},urls:{}",ip,urls);
        if (HRStringUtils.isNotEmpty(urls)) {
        	String[] urlArr = urls.split(",");
        	for (String url : urlArr) {
        		try {
        			httpHosts.add(HttpHost.create(url));
				} catch (Exception exception) {
					LOGGER.warn("HttpHost.create exception:url:{}", url);
				}
        		
        	}
        }
        // Falls back to a single host from ip, port and schema only when no url could be parsed;
        // only then is the port read.
        if (CollectionUtils.isEmpty(httpHosts)) {
        	// Integer.parseInt throws NumberFormatException when "port" is absent or not numeric,
        	// so this fallback needs a valid port.
        	httpHosts.add(new HttpHost(ip, Integer.parseInt(connConfig.get("port")), schema));
        }
        return httpHosts;
    }

    /**
     * The caller owns the returned client and must close it; ElasticsearchClientUtil holds one in
     * a static field and closes it before replacing it.
     */
    public static RestHighLevelClient createRestHighLevelClient(Map<String,String> connConfig) {
    	
        List<HttpHost> httpHosts = getHttpHosts(connConfig);
        String username = connConfig.get("username");
        String password = connConfig.get("password");
        LOGGER.info("createRestHighLevelClient httpHosts:{}",httpHosts);
        RestClientBuilder builder = RestClient.builder(httpHosts.toArray(new HttpHost[0]));
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Credentials are registered only when both values are present; otherwise the provider
        // stays empty and requests carry no basic auth.
        if( username!= null && password!=null){
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(username, password));
        }
        // 5 s to connect, 60 s between socket reads, 5 s to lease a pooled connection; timeouts
        // surface as IOException in the callers.
        builder.setRequestConfigCallback(requestConfigBuilder ->
                requestConfigBuilder.setConnectTimeout(5000)
                        .setSocketTimeout(60000)
                        .setConnectionRequestTimeout(5000));
        builder.setHttpClientConfigCallback(httpClientBuilder -> {
            // Total and per-route limits are both 100, so a single host can use the whole pool.
            httpClientBuilder.setMaxConnTotal(100);
            httpClientBuilder.setMaxConnPerRoute(100);
            httpClientBuilder.disableAuthCaching();
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            // Connections are kept alive for a fixed 5 minutes whatever the server's keep-alive
            // header says; two I/O threads, and TCP keep-alive is on.
            httpClientBuilder.setKeepAliveStrategy((response, context) -> TimeUnit.MINUTES.toMillis(5))
                    .setDefaultIOReactorConfig(
                            IOReactorConfig.custom().setIoThreadCount(2).setSoKeepAlive(true).build());
            return httpClientBuilder;
        });
        return new RestHighLevelClient(builder);
    }

    /**
     * Determine whether the analyzer exists
     * @param analyzer analyzer name
     * @return true if the analyzer produces tokens
     */
    public static boolean existsAnalyzer(RestHighLevelClient client, String analyzer) {

        // Analyzes a fixed sample text with the named analyzer; an unknown analyzer makes the
        // server reject the request, the exception is logged and false is returned.
        try {
            AnalyzeRequest analyzeRequest = new AnalyzeRequest();
            analyzeRequest.analyzer(analyzer);
            analyzeRequest.text("es analyzer test");
            AnalyzeResponse analyze = client.indices().analyze(analyzeRequest, RequestOptions.DEFAULT);
            List<AnalyzeResponse.AnalyzeToken> tokens = analyze.getTokens();
            // A known analyzer that yields no tokens for the sample also counts as absent.
            return  !tokens.isEmpty();
        } catch (Exception e) {
            LOGGER.error("existsAnalyzer Exception ",e);
        }
        return false;

    }

    /**
     * Find which fields do not exist in the index mapping
     *
     * @param indexName Index name
     * @return fields that do not exist, grouped by path
     */
    public static Map<String,Set<String>> findNotExistsField(RestHighLevelClient client, String indexName,
    		Map<String,Set<String>> pathFieldMap) {
        // pathFieldMap maps a top-level object path to field names; an empty path, or one not
        // found in the mapping, means the fields are checked against the top-level properties.
        GetMappingsRequest getMappingsRequest = new GetMappingsRequest();
        getMappingsRequest.indices(indexName);

        try {
            Map<String, MappingMetaData> mappings = client.indices().getMapping(getMappingsRequest, RequestOptions.DEFAULT).mappings();
            // Only the first mapping is read, so an index name that matches several indices checks
            // just one of them.
            MappingMetaData mappingMetaData = mappings.values().stream().findFirst().orElse(null);
            if(mappingMetaData == null){
                LOGGER.info("findNotExistsField mapping isnull,indexName:{}",indexName);
                // Null means the mapping could not be checked, unlike an empty map, which means
                // every field was found.
                return null;
            }
            Map<String, Object> sourceAsMap = mappingMetaData.getSourceAsMap();
            Map<String,Object> propMap = (Map<String,Object>) sourceAsMap.get("properties");
            if(propMap == null ){
                LOGGER.info("findNotExistsField prop isnull,indename:{}",indexName);
                return null;
            }

            Map<String,Set<String>> notExistsFieldMap = new HashMap<String, Set<String>>(16);
            pathFieldMap.forEach((path,fieldSet) -> {
            	try {
            		Map<String,Object> tempProp;
            		// Example: top-level properties {name, dept:{properties:{id}}} and
            		// pathFieldMap {"":[name, age], dept:[code]} give {"":[age], dept:[code]}.
            		if (HRStringUtils.isNotEmpty(path) && propMap.containsKey(path)) {
            			Map<String,Object> tempPathMap = (Map<String,Object>) propMap.get(path);
            			// A path whose mapping entry is empty, or has no properties, is skipped,
            			// so none of its fields are reported.
            			if (MapUtils.isEmpty(tempPathMap)) {
            				return;
            			}
            			// Only one level below the path is examined; fields deeper inside a nested
            			// object need their own path.
            			tempProp = (Map<String,Object>)tempPathMap.get("properties");
            		} else {
            			tempProp = propMap;
            		}
            		if (MapUtils.isEmpty(tempProp)) {
            			return;
            		}
            		Set<String> notExistsField = fieldSet.stream().filter(field -> !tempProp.containsKey(field)).collect(Collectors.toSet());
            		if (CollectionUtils.isNotEmpty(notExistsField)) {
            			notExistsFieldMap.put(path, notExistsField);
            		}
            	} catch (Exception exception) {
            		// A ClassCastException from an unexpected mapping shape skips only this path;
            		// the other paths are still checked.
            		LOGGER.warn("findNotExistsField skip indexName:{}, path:{}:", indexName, path);
            	}
            });
            
            return notExistsFieldMap;

        } catch (Exception e) {
            // Request or parse errors return null, the same as a missing mapping.
            LOGGER.error("findNotExistsField error:", e);
        }
        return null;
    }

    /**
	 * 
	 * <ul>
	 * <li>@Title: distinctQuery</li>
	 * <li>@Description: distinct query terms</li>
	 * </ul>
	 * 
	 * @param indexName         index name; indicates the index to query
	 * @param nestedPath        nested path
	 * @param distinctFieldList distinct fields; you can distinct multiple fields at a time
	 * @param missBucket        missing bucket; true：include null; false：exclude null
	 * @return distinct value combinations with their document count
	 */
	public static List<Map<String, Object>> distinctQuery(RestHighLevelClient client, String indexName,
			String nestedPath, List<String> distinctFieldList, boolean missBucket) {

		// The names given to the aggregations here are used again below to read their results from
		// the response.
		String compName = "distinct_dim";
		String nestDataName = "nested_data";

		// search request
		SearchRequest searchRequest = new SearchRequest(indexName);
		// build source
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		// sets the number of search hits to return.
		searchSourceBuilder.size(0);

		// if has nested field
		if (HRStringUtils.isNotEmpty(nestedPath)) {

			// nested query
			NestedAggregationBuilder nestedAggBuilder = AggregationBuilders.nested(nestDataName, nestedPath);

			// Each field becomes a terms source named after the field itself, so each bucket key
			// map is keyed by field name.
			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>(3);
			for (String distinctField : distinctFieldList) {
				CompositeValuesSourceBuilder<TermsValuesSourceBuilder> terms = new TermsValuesSourceBuilder(distinctField)
						.field(distinctField).missingBucket(missBucket);
				sources.add(terms);
			}
			CompositeAggregationBuilder composite = new CompositeAggregationBuilder(compName, sources);
			// One page of up to 10000 combinations is requested and the after_key is not followed,
			// so at most 10000 rows come back.
			composite.size(10000);

			// Add composite query to nested query
			nestedAggBuilder.subAggregation(composite);

			// add aggregation
			searchSourceBuilder.aggregation(nestedAggBuilder);
		} else {

			List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>(3);
			for (String distinctField : distinctFieldList) {
				CompositeValuesSourceBuilder<TermsValuesSourceBuilder> termsValuesSourceBuilder = new TermsValuesSourceBuilder(
						distinctField).field(distinctField).missingBucket(missBucket);

				sources.add(termsValuesSourceBuilder);
			}
			CompositeAggregationBuilder composite = new CompositeAggregationBuilder(compName, sources);
			composite.size(10000);
			searchSourceBuilder.aggregation(composite);
		}

		// The full aggregation DSL is logged on every call.
		LOGGER.info("Es distinctQuery indexName : {} ", indexName);
		LOGGER.info("Es distinctQuery DSL : {} ", searchSourceBuilder.toString());
		searchRequest.source(searchSourceBuilder);

		SearchResponse searchResponse;
		try {
			searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
		} catch (IOException e) {
            LOGGER.error("distinctQuery Exception: ", e);
            // Only IOException is wrapped; errors the server reports as runtime exceptions
            // propagate unchanged.
            throw new KDException(BosEsErrorCode.esException, e);
		}

		// get aggregation result
		Aggregations aggregations = searchResponse.getAggregations();
		ParsedComposite parsedComposite = null;

		// if has nested field
		if (HRStringUtils.isNotEmpty(nestedPath)) {
			// With a nested path the composite sits under the nested aggregation, so it is read
			// from there.
			parsedComposite = ((ParsedNested) aggregations.get(nestDataName)).getAggregations().get(compName);
		} else {
			parsedComposite = aggregations.get(compName);
		}

		// result
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(10);

		if (parsedComposite != null) {
			List<ParsedComposite.ParsedBucket> list = parsedComposite.getBuckets();
			for (ParsedComposite.ParsedBucket parsedBucket : list) {
				Map<String, Object> data = new HashMap<>(10);
				// Example: fields [dept, level] and bucket key {dept:"A", level:2} with 5 docs
				// give {dept:"A", level:2, count:5}. With missBucket true, absent values appear as
				// null, and a field named "count" is overwritten by the doc count.
				data.putAll(parsedBucket.getKey());
				data.put("count", parsedBucket.getDocCount());
				result.add(data);
			}
		}

		return result;

	}
    
    /**
     * Returns completion suggestions for suggestPrefix, with duplicates skipped and at most size
     * options. Each row holds the suggested text plus the requested fields from the hit source.
     */
    public static List<Map<String, Object>> suggest(RestHighLevelClient client, String indexName, String suggestField,
			String completionName, String suggestPrefix, List<String> contexts, List<String> retHitField, int size) {
		// search name
		String suggestName = "my-suggest";

		// construct
		CompletionSuggestionBuilder completionSuggestionBuilder = SuggestBuilders.completionSuggestion(suggestField)
				.prefix(suggestPrefix).skipDuplicates(true).size(size);

		// set context
		if (CollectionUtils.isNotEmpty(contexts) ) {
			// Each context is an exact category match (prefix false); several contexts widen the
			// match to any of them.
			List<CategoryQueryContext> contextList = new ArrayList<CategoryQueryContext>(contexts.size());
			for (String context : contexts) {
				contextList.add(CategoryQueryContext.builder().setCategory(context).setPrefix(false).build());
			}
			// The contexts are keyed by completionName, which must equal the context name in the
			// completion field mapping; ConcurrentHashMap rejects a null key.
			Map<String, List<? extends ToXContent>> filterMap = new ConcurrentHashMap<>();
			filterMap.put(completionName, contextList);
			completionSuggestionBuilder.contexts(filterMap);
		}

		// build searchRequest and suggestBuilder
		SuggestBuilder suggestBuilder = new SuggestBuilder();
        // The suggestion is registered under suggestName so its result can be looked up after the
        // search.
        suggestBuilder.addSuggestion(suggestName, completionSuggestionBuilder);
		SearchRequest searchRequest = new SearchRequest(indexName);
        searchRequest.source().suggest(suggestBuilder);
        
        LOGGER.info("Es suggest indexName : {} ", indexName);
        LOGGER.info("Es suggest DSL : {} ", suggestBuilder.toString());

        SearchResponse searchResponse;
		try {
			searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
		} catch (IOException e) {
            LOGGER.error("suggest Exception: ", e);
            throw new KDException(BosEsErrorCode.esException, e);
		}

		// get auto complete result
		Suggest.Suggestion<? extends Suggest.Suggestion.Entry<? extends Suggest.Suggestion.Entry.Option>> orderSuggest = searchResponse.getSuggest()
				.getSuggestion(suggestName);
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(10);

		// Only the first entry is read; a single prefix produces one entry, whose options are the
		// suggestions.
		CompletionSuggestion.Entry entry = (CompletionSuggestion.Entry) orderSuggest.getEntries().get(0);
		List<CompletionSuggestion.Entry.Option> optionList = entry.getOptions();
		for (CompletionSuggestion.Entry.Option option : optionList) {
			Map<String, Object> data = new HashMap<>(16);
			String text = option.getText().toString();
			data.put("text", text);
			if (CollectionUtils.isNotEmpty(retHitField) ) {
				// Each requested field is copied from the hit source; fields missing from the
				// source map to null.
				Map<String, Object> sourceAsMap = option.getHit().getSourceAsMap();
				for (String field : retHitField) {
					data.put(field, sourceAsMap.get(field));
				}
			}
			resultList.add(data);
		}
		return resultList;
	}

    /**
     * search_after
     * @param index Index name
     * @param selectFields Fields to fetch
     * @param filterQb filtering conditions
     * @param preTag highlight pre tag
     * @param postTag highlight post tag
     * @param size query size
     * @param objSortValues sort values to continue after
     * @return searchResponse
     */
    public static SearchResponse searchAfter(RestHighLevelClient client, String index, String[] selectFields,
                                    QueryBuilder filterQb,
                                     String preTag, String postTag,
                                     int size,Object[] objSortValues) {

        // A null filter means match_all.
        QueryBuilder query;
        if (null == filterQb) {
            query = QueryBuilders.matchAllQuery();
        } else {
            query = filterQb;
        }
        SearchRequest searchRequest = new SearchRequest(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        // Sets the starting position of the search result
        sourceBuilder.from(0);
        sourceBuilder.size(size);
        // Specifies the fields of the query
        sourceBuilder.fetchSource(selectFields, null);
        // Sorting on _id gives a stable total order. The caller passes the sort values of the
        // previous page's last hit to get the next page, and from stays 0 because search_after
        // does not combine with an offset.
        sourceBuilder.sort("_id", SortOrder.ASC);
        // search_after
        if(objSortValues != null && objSortValues.length != 0) {
            // Null or empty sort values fetch the first page.
            sourceBuilder.searchAfter(objSortValues);
        }
        // Highlight all fields
        highlighBuilder(sourceBuilder,preTag, postTag, null);
        searchRequest.source(sourceBuilder);
        LOGGER.info("Es search withhighlight indexName : {} ", index);
        // Both branches log the query's toString, so the output is the same either way.
        if(query instanceof BoolQueryBuilder){
            LOGGER.info("Es DSL statement: {}", ((BoolQueryBuilder) query).toString());
        }else {
            LOGGER.info("Es DSL statement: {}",  query.toString());
        }
        try {
            return client.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            LOGGER.error("searchAfter Exception: ", e);
            throw new KDException(BosEsErrorCode.esException, e);
        }
    }

    /**
     * Query search hits, optionally with highlighting
     */
    public static SearchResponse querySearchHits(RestHighLevelClient client, String index, String[] selectFields,
        QueryBuilder filterQb,
         String preTag, String postTag,
         QueryBuilder lighthighQb,
         int start, int size, boolean withHighLight) {

        // A null filter means match_all; start and size give plain offset paging.
        QueryBuilder query;
        if (null == filterQb) {
            query = QueryBuilders.matchAllQuery();
        } else {
            query = filterQb;
        }
        SearchRequest req = new SearchRequest(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query).from(start).size(size).fetchSource(selectFields, null);
        // Determine if highlighting is required
        if(withHighLight) {
            // Highlighting is added only on request; a non-null lighthighQb makes the highlights
            // come from that query rather than from the search query.
            highlighBuilder(sourceBuilder,preTag, postTag, lighthighQb);
        }
        req.source(sourceBuilder);
        LOGGER.info("Es search withhighlight indexName : {} ", index);
        if(query instanceof BoolQueryBuilder){
            LOGGER.info("Es DSL statement: {}", ((BoolQueryBuilder) query).toString());
        }else {
            LOGGER.info("Es DSL statement: {}",  query.toString());
        }

        SearchResponse res;
        try {
            res = client.search(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            LOGGER.error("search Exception: ", e);
            throw new KDException(BosEsErrorCode.esException, e);
        }

        return res;
    }


    /**
     * Upsert documents in bulk
     *
     * @return the failed bulk items
     */
    public static List<BulkItemResponse> batchSave(RestHighLevelClient client, String index, String type,
                                            List<Map<String, Object>> listMap) {
        // Each document becomes an upsert. Documents are grouped into bulks by estimated size, the
        // bulks are sent in order, and failed items are returned instead of thrown.
        BulkRequest req = new BulkRequest();
        // Indicates that additions, deletions, and modifications take effect immediately
        req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // splitBulk Request
        List<BulkRequest> listBulkRequest = new ArrayList<>();
        int count = 0;
        for (Map<String, Object> map : listMap) {
            // "_id" is removed from the caller's map so it is not written into the source; a map
            // without "_id" gets the id string "null".
            Object id = map.get("_id");
            map.remove("_id",id);
            IndexRequest indexRequest = new IndexRequest(index, type, String.valueOf(id)).source(map);

            // The same source serves as the partial doc and the upsert: an existing document has
            // these fields merged in, a missing one is created from them.
            UpdateRequest updateRequest = new UpdateRequest(index, type, String.valueOf(id)).upsert(indexRequest);
            // Set the new document
            updateRequest.doc(indexRequest);
            // Conflicting, execute retry and set the number of retries by system property
            updateRequest.retryOnConflict(Integer.parseInt(System.getProperty(RETRY_ON_CONFLICT_KEY, "5")));
            req.add(updateRequest);

            // Estimates the whole open bulk, not just this document.
            long size = req.estimatedSizeInBytes();
            if (size > ALL_MAX_BULK) {
                LOGGER.error("data sync fail, id:{}, Data greater than 100M, data size ", id, size);
            }
            count++;
            // Example: four 4 MB documents. After the third the estimate is about 12 MB, which is
            // at least 10 MB, so that bulk closes with three items and the fourth starts a new
            // one.
            if (size >= MAX_BULK_SIZE) {
                listBulkRequest.add(req);
                // count tracks documents in the open bulk so that only a non-empty trailing bulk
                // is added after the loop.
                count = 0;
                req = new BulkRequest();
                req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            }
        }
        // An empty listMap creates no bulk, sends nothing and returns an empty list.
        if (count > 0) {
            listBulkRequest.add(req);
        }
        List<BulkItemResponse> failureRes = new ArrayList<>();
        BulkResponse res = null;
        LOGGER.info("batchSave bulk batchsize:{}",listBulkRequest.size());
        long startTime = System.currentTimeMillis();
        for (BulkRequest bulkRequest : listBulkRequest) {

            try {
                res = client.bulk(bulkRequest, RequestOptions.DEFAULT);
            } catch (IOException ioExp1) {
                // After an IOException, the shared client from ElasticsearchClientUtil is fetched
                // (it pings and recreates itself if needed) and the same bulk is retried once.
                // Later bulks also use that client.
                LOGGER.warn("batchSave Reconnection warn, time:{}", System.currentTimeMillis()-startTime);
                LOGGER.warn("batchSave Reconnection warn: {} ", ioExp1.getMessage());

                try {
                    client = ElasticsearchClientUtil.getClient();
                    res = client.bulk(bulkRequest, RequestOptions.DEFAULT);
                } catch (IOException ioExp2) {
                    LOGGER.error("batchSave error:", ioExp2);
                    // A second failure aborts the remaining bulks; bulks already sent stay
                    // applied.
                    throw new KDException(ioExp2,BosEsErrorCode.esException);
                }
            }

            // Item-level failures such as mapping errors do not raise; they are collected for the
            // caller to inspect.
            if (res.hasFailures()) {
                for (BulkItemResponse resp : res.getItems()) {
                    if (resp.isFailed()) {
                        failureRes.add(resp);
                    }
                }
            }
        }

        return failureRes;
    }

    
    /**
     * Applies the given pre and post tags to every field ("*"). Without lighthighQb, the highlight
     * terms come from the search query itself.
     */
    private static void highlighBuilder(SearchSourceBuilder ssb,String preTag, String postTag, 
    		QueryBuilder lighthighQb) {

        HighlightBuilder highlightBuilder = new HighlightBuilder();


        highlightBuilder.preTags(preTag).postTags(postTag);

        // Sets the highlighted field
        highlightBuilder.field("*");

        // Highlight by the given query instead of the search query
        if(lighthighQb!=null) {
            highlightBuilder.highlightQuery(lighthighQb);
        }
        ssb.highlighter(highlightBuilder);
    }
    
}
