/*
 * Builds the Elasticsearch bool query for one entity search. When the input analysis carries a
 * parsed natural-language filter, a query built from it, with word configs narrowed to the
 * searched entities, becomes the single should clause. Otherwise each search term becomes a clause
 * built from the scene's default sort-weight groups, narrowed the same way, and the clauses are
 * joined with must for AND logic or with should otherwise. Narrowing works on copies: only
 * entities whose alias is in the search range are kept, and groups or configs left empty are
 * dropped.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.enums.ESSearchTypeEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup;
import kd.hr.hbp.common.model.smartsearch.SmartSearchEntity;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hrmp.hrss.business.domain.search.service.common.SearchParamUtil;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;
import kd.hrmp.hrss.common.model.search.InputFilterAnalysisRst;

import org.apache.commons.collections.CollectionUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * @Description: 实体搜索构建Query服务
 *   要实现对实体搜索对构建
 */
public class EntitySearchBuilderService implements ISearchBuilderItemService {


    /**
     * Returns a new bool query on each call; phrase searches use the MATCH_PHRASE type and all
     * other categories use MATCH.
     */
    @Override
    public BoolQueryBuilder createSearchBuilder(SearchParam searchParam, HRComplexObjContext complexObjContext,
                                                InputFilterAnalysisRst inputFilterAnalysisRst) {
        BoolQueryBuilder itemQueryBuilder = QueryBuilders.boolQuery();
        ESSearchTypeEnum searchTypeEnum = ESSearchTypeEnum.MATCH;
        if (searchParam.getCategory() == SearchCategoryEnum.PHRASE_SEARCH) {
            searchTypeEnum = ESSearchTypeEnum.MATCH_PHRASE;
        }
        // 设置查询范围限制,只有范围内的数据才要进行查询，其余当前对象能关联查询的字段可以做过滤使用
        List<SearchRangFieldBo> searchRangFieldList = searchParam.getSearchRangFieldList();
        // The range numbers of the search range fields form the set of entity aliases that may
        // contribute weight; filterBoostGroupList compares them with each SmartSearchEntity alias.
        Set<String> searchEntitySet = searchRangFieldList.stream().map(SearchRangFieldBo::getRangeNumber).collect(Collectors.toSet());
        // 有自然语言解析结果时，按解析结果构建查询
        QueryBuilder searchKeyQueryBuilder = null;
        // Both the analysis result and its parsed filter must be present; if EsQueryBuilder
        // returns null, the code falls through to the full-text path.
        if ((inputFilterAnalysisRst != null)) {
            if (inputFilterAnalysisRst.getGptFilterResult() != null) {
                searchKeyQueryBuilder = EsQueryBuilder.getQueryBuilder(complexObjContext, searchTypeEnum,
                    inputFilterAnalysisRst.getGptFilterResult(),
                    filterWeightConfigure(searchEntitySet, inputFilterAnalysisRst.getSearchWordConfigList()));
            }
        }
        if (searchKeyQueryBuilder != null) {
            // The parsed filter replaces keyword matching entirely, so the default weight check
            // below is not reached.
            return itemQueryBuilder.should(searchKeyQueryBuilder);
        }
        // 全文检索走的逻辑
        List<SmartSearchBoostGroup> defWeightConfig = SearchWeightConfHelper.getInstance().getDefWeightConfig(searchParam.getSceneId());
        // On the full-text path a scene without default sort-weight groups fails with a localized
        // business error.
        if (CollectionUtils.isEmpty(defWeightConfig)) {
            throw new KDBizException(
                ResManager.loadKDString("请配置“默认排序权重”。",
                    "SearchQBuilderService_1",
                    "hrmp-hrss-business",
                    new Object[] {}));
        }
        List<String> searchContentList = SearchParamUtil.getSearchContentList(searchParam);
        for (String searchContent : searchContentList) {
            // Each term gets its own clause built from the same default weight groups, which are
            // filtered again for every term.
            QueryBuilder queryBuilder = EsQueryBuilder.parseWordConfig(searchTypeEnum, searchContent, complexObjContext,
                filterBoostGroupList(searchEntitySet, defWeightConfig));
            // 按关键词逻辑组合：AND为必须，否则为或
            if (searchParam.getSearchKeyLogic() == SearchKeyLogicEnum.AND) {
                // With AND every term must match; with any other logic the clauses are should, and
                // a bool query holding only should clauses needs at least one of them to match.
                itemQueryBuilder.must(queryBuilder);
            } else {
                itemQueryBuilder.should(queryBuilder);
            }
        }
        return itemQueryBuilder;
    }


    /**
     * Returns copies of the word configs restricted to the searched entities without changing the
     * originals; null gives an empty list, and a config whose boost groups all filter out is
     * dropped.
     */
    private List<SmartSearchWordConfig> filterWeightConfigure(Set<String> searchEntitySet, List<SmartSearchWordConfig> wordConfigs) {
        if (wordConfigs == null) {
            return Collections.emptyList();
        }
        List<SmartSearchWordConfig> newWordConfigList = Lists.newArrayListWithCapacity(10);
        for (SmartSearchWordConfig wordConfig : wordConfigs) {
            List<SmartSearchBoostGroup> boostGroupListCopy = filterBoostGroupList(searchEntitySet, wordConfig.getBoostGroupList());
            if (boostGroupListCopy.isEmpty()) {
                continue;
            }
            // The copy keeps the AI field and keyword analysis object as given and replaces only
            // the boost groups.
            SmartSearchWordConfig wordConfigCopy = new SmartSearchWordConfig(wordConfig.getAiField());
            wordConfigCopy.setGptkwAnalysisBO(wordConfig.getGptkwAnalysisBO());
            wordConfigCopy.setBoostGroupList(boostGroupListCopy);
            newWordConfigList.add(wordConfigCopy);
        }
        return newWordConfigList;
    }

    /**
     * Keeps each group's boost value but only its entities in the search set: a group with boost 2
     * holding entities a and b, filtered with the set {a}, becomes a group with boost 2 holding
     * only a, and a group with no entity left is dropped.
     */
    private List<SmartSearchBoostGroup> filterBoostGroupList(Set<String> searchEntitySet, List<SmartSearchBoostGroup> boostGroupList) {
        List<SmartSearchBoostGroup> boostGroupListCopy = Lists.newArrayListWithCapacity(boostGroupList.size());
        for (SmartSearchBoostGroup boostGroup : boostGroupList) {
            List<SmartSearchEntity> collect = boostGroup.getEntityList()
                                                        .stream()
                                                        .filter(entity -> searchEntitySet.contains(entity.getEntityAlias()))
                                                        .collect(Collectors.toList());
            if (collect.isEmpty()) {
                continue;
            }
            SmartSearchBoostGroup boostGroupCopy = new SmartSearchBoostGroup(boostGroup.getBoostValue());
            boostGroupCopy.setEntityList(collect);
            boostGroupListCopy.add(boostGroupCopy);
        }
        return boostGroupListCopy;
    }
}
