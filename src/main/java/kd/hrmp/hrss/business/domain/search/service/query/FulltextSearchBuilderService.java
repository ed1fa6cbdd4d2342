/*
 * Builds the full-text part of a search as a bool query. When the input analysis carries a GPT
 * filter result, EsQueryBuilder.getQueryBuilder turns it and its word configs into a single should
 * clause. Otherwise the scene's default weight configuration is applied to each search term,
 * joined with must under AND key logic and with should otherwise. The match type is MATCH, or
 * MATCH_PHRASE for the phrase-search category.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.enums.ESSearchTypeEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hrmp.hrss.business.domain.search.service.common.SearchParamUtil;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;
import kd.hrmp.hrss.common.model.search.InputFilterAnalysisRst;

import org.apache.commons.collections.CollectionUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class FulltextSearchBuilderService implements ISearchBuilderItemService{

    @Override
    public BoolQueryBuilder createSearchBuilder(SearchParam searchParam, HRComplexObjContext complexObjContext, InputFilterAnalysisRst inputFilterAnalysisRst) {
        BoolQueryBuilder itemQueryBuilder = QueryBuilders.boolQuery();
        ESSearchTypeEnum searchTypeEnum = ESSearchTypeEnum.MATCH;
        if (searchParam.getCategory() == SearchCategoryEnum.PHRASE_SEARCH) {
            searchTypeEnum = ESSearchTypeEnum.MATCH_PHRASE;
        }
        QueryBuilder searchKeyQueryBuilder = null;
        // Both null checks are needed, because the analysis result and its GPT filter result are
        // optional.
        if(inputFilterAnalysisRst!=null && inputFilterAnalysisRst.getGptFilterResult()!=null){
            searchKeyQueryBuilder = EsQueryBuilder.getQueryBuilder(complexObjContext, searchTypeEnum, inputFilterAnalysisRst.getGptFilterResult(), inputFilterAnalysisRst.getSearchWordConfigList());
        }

        if(searchKeyQueryBuilder!=null){
            // Returns right away, so the default-weight path is skipped whenever the analysis
            // produced a query.
            return itemQueryBuilder.should(searchKeyQueryBuilder);
        }else {
            // 未得到分析结果时按默认排序权重构建查询
            List<SmartSearchBoostGroup> defWeightConfig = SearchWeightConfHelper.getInstance().getDefWeightConfig(searchParam.getSceneId());
            // A scene without a default weight configuration fails with a localized business
            // exception instead of returning an empty query.
            if(CollectionUtils.isEmpty(defWeightConfig)){
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u914d\u7f6e\u201c\u9ed8\u8ba4\u6392\u5e8f\u6743\u91cd\u201d\u3002", "SearchQBuilderService_1", "hrmp-hrss-business", new Object[0]));
            }
            List<String> searchContentList = SearchParamUtil.getSearchContentList(searchParam);
            for (String searchContent : searchContentList) {
                QueryBuilder queryBuilder = EsQueryBuilder.parseWordConfig(searchTypeEnum, searchContent, complexObjContext, defWeightConfig);
                // With AND logic every term must match; with any other logic one matching term is
                // enough.
                if (searchParam.getSearchKeyLogic() == SearchKeyLogicEnum.AND) {
                    itemQueryBuilder.must(queryBuilder);
                } else {
                    itemQueryBuilder.should(queryBuilder);
                }
            }
        }
        return itemQueryBuilder;
    }
}
