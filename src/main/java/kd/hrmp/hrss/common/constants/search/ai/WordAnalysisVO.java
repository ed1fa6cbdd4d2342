/*
 * Pairs a segmentation category with the entity map the AI service returned for it. Both
 * references are set only in the constructor and are read through getters.
 */
package kd.hrmp.hrss.common.constants.search.ai;

import java.util.Map;

/**
 * AI分词结果: 一个分类下命中搜索词的实体
 */
public class WordAnalysisVO {

    /**
     * 分词分类
     */
    private String category;

    /**
     * 分词服务返回的实体, "value" 为命中的搜索词
     */
    private Map<String, Object> entity;

    public WordAnalysisVO(String category, Map<String, Object> entity) {
        this.category = category;
        this.entity = entity;
    }

    public String getCategory() {
        return category;
    }

    public Map<String, Object> getEntity() {
        return entity;
    }
}
