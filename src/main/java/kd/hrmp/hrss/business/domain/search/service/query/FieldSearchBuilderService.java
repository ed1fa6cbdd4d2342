/*
 * Builds a bool query over the search-range fields in the request, with one should clause per
 * field so that a match on any field counts. For each field it picks the ES search type from the
 * field's search mode and the request category. It then finds the owning entity and nest path
 * through QFilterUtil and strips the nest prefix from the field name. EsQueryBuilder then builds a
 * single-entity query, wrapped by buildNestQuery. The private helpers prune weight configurations
 * down to a given set of entity aliases and return copies.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.complexobj.util.QFilterUtil;
import kd.hr.hbp.common.enums.ESSearchTypeEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchModeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup;
import kd.hr.hbp.common.model.smartsearch.SmartSearchEntity;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.SearchParamUtil;
import kd.hrmp.hrss.common.model.search.InputFilterAnalysisRst;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class FieldSearchBuilderService  implements ISearchBuilderItemService {

    @Override
    public BoolQueryBuilder createSearchBuilder(SearchParam searchParam, HRComplexObjContext complexObjContext, InputFilterAnalysisRst inputFilterAnalysisRst) {
        // If the field list is empty, the returned bool query has no clauses.
        BoolQueryBuilder itemQueryBuilder = QueryBuilders.boolQuery();

        // One MainEntityTypeUtil is shared by every field in the loop.
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

        List<SearchRangFieldBo> searchRangFieldList = searchParam.getSearchRangFieldList();

        for (SearchRangFieldBo searchRangField : searchRangFieldList) {
            // 构建单个字段查询
            ESSearchTypeEnum searchTypeEnum = ESSearchTypeEnum.TERMS;
            // Fuzzy mode gives WILDCARD. Word-or-phrase mode gives MATCH, or MATCH_PHRASE when the
            // category is PHRASE_SEARCH. Any other mode keeps TERMS.
            if (searchRangField.getSearchMode() == SearchModeEnum.FUZZY_SEARCH) {
                searchTypeEnum = ESSearchTypeEnum.WILDCARD;
            } else if (searchRangField.getSearchMode() == SearchModeEnum.WORD_OR_PHRASE_SEARCH) {
                searchTypeEnum = ESSearchTypeEnum.MATCH;
                if (searchParam.getCategory() == SearchCategoryEnum.PHRASE_SEARCH) {
                    searchTypeEnum = ESSearchTypeEnum.MATCH_PHRASE;
                }
            }
            String searchFieldAlias = searchRangField.getRangeNumber();
            String entityNumber = QFilterUtil.getSubEntityName(searchFieldAlias, complexObjContext);
            String nestPath = QFilterUtil.getFieldEntityAlias(searchFieldAlias, complexObjContext);
            // When no sub-entity is found, the field belongs to the main entity; nestPath becomes
            // null, so no prefix is stripped.
            if (HRStringUtils.isEmpty(entityNumber)) {
                entityNumber = complexObjContext.getEntityNumber();
                nestPath = null;
            }
            // When nestPath is null this becomes "null.", but it is only used when nestPath is
            // non-empty.
            String entityFieldPrex = nestPath + ".";
            String fullFieldStr = searchFieldAlias;
            if (HRStringUtils.isNotEmpty(nestPath)){
                // For example "edu.school" with nest path "edu" becomes "school"; String.replace
                // removes every occurrence of the prefix, not just the leading one.
                if(fullFieldStr.startsWith(entityFieldPrex)){
                    fullFieldStr = fullFieldStr.replace(entityFieldPrex,"");
                }
            }
            // Both the stripped name and the full alias are passed, together with the search
            // content taken from the request.
            QueryBuilder searchKeyQueryBuilder = EsQueryBuilder.genSingleEntityQueryBuilder(mainEntityTypeUtil.getMainEntityType(entityNumber),
                    fullFieldStr, searchFieldAlias, searchTypeEnum, SearchParamUtil.getSearchContent(searchParam), nestPath);
            // buildNestQuery receives the possibly null nest path, and its result may be null,
            // which the next check skips.
            searchKeyQueryBuilder = EsQueryBuilder.buildNestQuery(searchKeyQueryBuilder, nestPath);
            if (searchKeyQueryBuilder != null) {
                // 每个搜索字段之间为或关系
                itemQueryBuilder.should(searchKeyQueryBuilder);
            }
        }
        return itemQueryBuilder;
    }


    /**
     * 根据排序范围过滤搜索字段
     */
    private List<SmartSearchWordConfig> filterWeightConfigure(Set<String> searchEntitySet, List<SmartSearchWordConfig> wordConfigs) {
        // A null config list gives an immutable empty list.
        if (wordConfigs == null) {
            return Collections.emptyList();
        }
        // The result holds new config objects; a word config whose boost groups are all filtered
        // away is dropped, and the GptkwAnalysisBO reference is shared with the original.
        List<SmartSearchWordConfig> newWordConfigList = Lists.newArrayListWithCapacity(10);
        for (SmartSearchWordConfig wordConfig : wordConfigs) {
            List<SmartSearchBoostGroup> boostGroupListCopy = filterBoostGroupList(searchEntitySet, wordConfig.getBoostGroupList());
            if (boostGroupListCopy.isEmpty()) {
                continue;
            }
            SmartSearchWordConfig wordConfigCopy = new SmartSearchWordConfig(wordConfig.getAiField());
            wordConfigCopy.setGptkwAnalysisBO(wordConfig.getGptkwAnalysisBO());
            wordConfigCopy.setBoostGroupList(boostGroupListCopy);
            newWordConfigList.add(wordConfigCopy);
        }
        return newWordConfigList;
    }

    private List<SmartSearchBoostGroup> filterBoostGroupList(Set<String> searchEntitySet, List<SmartSearchBoostGroup> boostGroupList) {
        List<SmartSearchBoostGroup> boostGroupListCopy = Lists.newArrayListWithCapacity(boostGroupList.size());
        for (SmartSearchBoostGroup boostGroup : boostGroupList) {
            // Keeps the entities whose alias is in the set; for example a group with boost 2 and
            // entities a, b under the set {b} becomes a copy with boost 2 and only b.
            List<SmartSearchEntity> collect = boostGroup.getEntityList().stream().filter(e -> searchEntitySet.contains(e.getEntityAlias())).collect(Collectors.toList());
            // Groups left with no entity are dropped, so the returned list can be empty.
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
