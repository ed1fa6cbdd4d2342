/*
 * Builds the Elasticsearch query for the keyword search box and merges it with QFilter conditions.
 * genKeyWordSearchBuilder takes the search text and gets an analysis result from
 * SearchWeightService. It then asks a builder, picked by target type, for a bool query. When the
 * analysis yields no GPT filter result, it adds matches on the all_label_val_txt field.
 * assemblyKeyWordAndQFilter later takes that keyword query and attaches the query built from the
 * QFilters as a non-scoring filter. When there is no keyword part, it uses a constant-score query
 * instead. Calls share no state apart from the logger.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.SearchParamUtil;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightService;
import kd.hrmp.hrss.common.model.search.GptAndDslBo;
import kd.hrmp.hrss.common.model.search.InputFilterAnalysisRst;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class SearchQBuilderService {

    private static final Log LOGGER = LogFactory.getLog(SearchQBuilderService.class);

    public GptAndDslBo genKeyWordSearchBuilder(SearchParam searchParam, HRComplexObjContext complexObjContext) {

        String searchContent = SearchParamUtil.getSearchContent(searchParam);
        LOGGER.info("DO_SEARCH_LOGgenKeyWordSearchBuilder searchContent:{}", searchContent);
        GptAndDslBo gptAndDslBo;
        // An empty search text makes the method return null, so callers must accept a null result
        // as "no keyword query".
        if (HRStringUtils.isEmpty(searchContent)) {
            gptAndDslBo = null;
        } else {
            // gpt分词入参替换映射
            InputFilterAnalysisRst inputFilterAnalysisRst = SearchWeightService.getInstance().getSearchWeightConfList(searchContent, searchParam.getSceneId(), searchParam.getPageId());
            BoolQueryBuilder smartSearchQueryBuilder = genSmartSearchQueryBuilder(complexObjContext, searchParam, inputFilterAnalysisRst);
            // The result keeps both the query and the analysis result, so later steps can see what
            // the analysis produced.
            gptAndDslBo = new GptAndDslBo(smartSearchQueryBuilder, inputFilterAnalysisRst);
            // 没有智能检索结果时，追加全部标签字段的检索条件
            if (inputFilterAnalysisRst == null || inputFilterAnalysisRst.getGptFilterResult() == null) {
                LOGGER.info("full text search add labelTxT");
                // The label clause is combined with the current query read through the getter, and
                // the combined query replaces it on the result object.
                gptAndDslBo.setInputQueryBuilder(addAllLabelQueryBuilder(gptAndDslBo.getInputQueryBuilder(), searchParam));
            }
        }
        return gptAndDslBo;
    }

    /**
     * 组合关键词查询条件以及qfilter查询条件，生成dsl语句
     *
     * @param sceneId            场景id
     * @param complexObjContext  实体信息
     * @param queryBuilder       关键词dsl语句
     * @param allQfilters        qfilter查询条件
     * @return 组合后的dsl语句
     */
    public QueryBuilder assemblyKeyWordAndQFilter(Long sceneId, HRComplexObjContext complexObjContext,
                                                  BoolQueryBuilder queryBuilder,
                                                  QFilter[] allQfilters) {
        // Wrapping the keyword query in the must clause of a new bool keeps its scoring and gives
        // a place to add filter clauses without touching the original builder's own clauses.
        if (queryBuilder != null) {
            queryBuilder = QueryBuilders.boolQuery().must(queryBuilder);
        }
        QueryBuilder qfilterQueryBuilder = QFilterQueryBuilder.getQueryBuilder(sceneId, complexObjContext, allQfilters);
        if (qfilterQueryBuilder != null) {
            LOGGER.info("SEARCH_DSL_QFilterQueryBuilder:{}", qfilterQueryBuilder);
            // 如果queryBuilder为null，则说明没有输入栏的内容，是一条纯粹的qfilter查询；对此不计算得分score，以constant_score的方式实现查询
            if (queryBuilder == null) {
                // Every hit gets the same score here, since there is no text to score against.
                return QueryBuilders.constantScoreQuery(qfilterQueryBuilder);
            } else {
                // 将filter查询放入到主查询中
                queryBuilder.filter(qfilterQueryBuilder);
            }
        }
        // Null when there was neither a keyword query nor any QFilter query.
        return queryBuilder;
    }

    private BoolQueryBuilder genSmartSearchQueryBuilder(HRComplexObjContext complexObjContext, SearchParam searchParam,
                                                        InputFilterAnalysisRst inputFilterAnalysisRst) {
        SearchTargetTypeEnum searchTargetType = searchParam.getSearchTargetType();
        // The builder implementation is chosen only by the target type, so a null type is handled
        // by whatever the factory returns for it.
        ISearchBuilderItemService searchBuilderService = SearchBuilderFactory.getSearchBuilderService(searchTargetType);
        return searchBuilderService.createSearchBuilder(searchParam, complexObjContext, inputFilterAnalysisRst);
    }




    private QueryBuilder addAllLabelQueryBuilder(QueryBuilder queryBuilder, SearchParam searchParam) {

        // Label matching is added only when no target type is set; in every other case the input
        // query comes back unchanged.
        if (searchParam.getSearchTargetType() != null) {
            return queryBuilder;
        }

        SearchKeyLogicEnum searchKeyLogic = searchParam.getSearchKeyLogic();
        SearchCategoryEnum searchCategory = searchParam.getCategory();
        QueryBuilder labelQueryBuilder = null;
        // 标签支持多个检索词检索
        List<String> searchContentList = SearchParamUtil.getSearchContentList(searchParam);
        if (searchContentList.isEmpty()) {
            return queryBuilder;
        } else if (searchContentList.size() == 1) {
            // A single key is used as is, with no bool wrapper.
            labelQueryBuilder = genAllLabelQueryBuilder(searchCategory, searchContentList.get(0));
        } else {
            // 如果检索词有多个，则按检索词逻辑(And/Or)组合
            BoolQueryBuilder boolQueryBuilder = null;
            for (String searchKey : searchContentList) {
                if (HRStringUtils.isEmpty(searchKey)) {
                    continue;
                }
                // The bool is created lazily, so if every key is empty it stays null and the
                // method returns the input unchanged. For example, keys "a" and "b" with AND give
                // a bool of must(match a) and must(match b).
                if (boolQueryBuilder == null) {
                    boolQueryBuilder = QueryBuilders.boolQuery();
                }
                // 前面已经判定过没有智能检索，所以直接可以根据传进来的检索方式进行拼装
                QueryBuilder tmpQueryBuilder = genAllLabelQueryBuilder(searchCategory, searchKey);
                // Any logic other than AND, including null, makes the keys alternatives through
                // should clauses.
                if (searchKeyLogic == SearchKeyLogicEnum.AND) {
                    boolQueryBuilder.must(tmpQueryBuilder);
                } else {
                    boolQueryBuilder.should(tmpQueryBuilder);
                }
            }
            labelQueryBuilder = boolQueryBuilder;
        }
        if (labelQueryBuilder == null) {
            return queryBuilder;
        }
        if (queryBuilder == null) {
            // A bool holding only should clauses needs at least one of them to match, so here the
            // label match alone decides the hits.
            return QueryBuilders.boolQuery().should(labelQueryBuilder);
        } else {
            BoolQueryBuilder rstQueryBuilder = QueryBuilders.boolQuery();
            // The boosts weight the keyword query at 7 and the label match at 3. A document
            // matching both ranks higher, and a document matching either one is still returned.
            labelQueryBuilder.boost(3.0f);
            LOGGER.info("SEARCH_DSL_AllLabelQueryBuilder:{}", labelQueryBuilder);
            queryBuilder.boost(7.0f);
            rstQueryBuilder.should(queryBuilder).should(labelQueryBuilder);
            return rstQueryBuilder;
        }
    }

    private QueryBuilder genAllLabelQueryBuilder(SearchCategoryEnum searchCategory, String searchKey) {
        // A phrase query needs the analysed terms to be adjacent and in order. A match query
        // accepts documents containing any of the terms.
        if (searchCategory == SearchCategoryEnum.PHRASE_SEARCH) {
            // 短语匹配
            return QueryBuilders.matchPhraseQuery("all_label_val_txt", searchKey);
        } else {
            return QueryBuilders.matchQuery("all_label_val_txt", searchKey);
        }
    }
}
