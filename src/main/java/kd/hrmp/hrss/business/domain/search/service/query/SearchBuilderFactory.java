/*
 * Maps a search target type to the service that builds its search: entity, fields, or full text
 * for a null type. Any other enum value gets null.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;

/**
 * 搜索构造服务工厂，根据搜索目标类型，获取对应的构造服务
 *
 */
public class SearchBuilderFactory {
    private final static Map<SearchTargetTypeEnum, ISearchBuilderItemService> builderServiceMap = new HashMap<>(3);

    static {
        builderServiceMap.put(SearchTargetTypeEnum.ENTITY, new EntitySearchBuilderService());
        builderServiceMap.put(SearchTargetTypeEnum.FIELDS, new FieldSearchBuilderService());
        // HashMap accepts a null key, so a request without a target type gets the full-text
        // builder.
        builderServiceMap.put(null, new FulltextSearchBuilderService());
    }

    public static ISearchBuilderItemService getSearchBuilderService(SearchTargetTypeEnum searchTargetType) {
        return builderServiceMap.get(searchTargetType);
    }
}
