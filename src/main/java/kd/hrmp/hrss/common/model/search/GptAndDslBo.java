/*
 * Pairs the Elasticsearch query built from the search keywords with the input analysis that
 * produced it, so a caller can read both from one object. The query can be replaced through
 * setInputQueryBuilder. The analysis is fixed at construction.
 */
package kd.hrmp.hrss.common.model.search;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * 关键词检索语句及生成它的输入分析结果
 */
public class GptAndDslBo {

    /**
     * 关键词检索语句
     */
    private QueryBuilder inputQueryBuilder;

    /**
     * 输入分析结果, 无GPT分析时为null
     */
    private InputFilterAnalysisRst inputFilterAnalysisRst;

    public GptAndDslBo(QueryBuilder inputQueryBuilder, InputFilterAnalysisRst inputFilterAnalysisRst) {
        this.inputQueryBuilder = inputQueryBuilder;
        this.inputFilterAnalysisRst = inputFilterAnalysisRst;
    }

    public QueryBuilder getInputQueryBuilder() {
        return inputQueryBuilder;
    }

    public void setInputQueryBuilder(QueryBuilder inputQueryBuilder) {
        this.inputQueryBuilder = inputQueryBuilder;
    }

    public InputFilterAnalysisRst getInputFilterAnalysisRst() {
        return inputFilterAnalysisRst;
    }
}
