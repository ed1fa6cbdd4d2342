/*
 * Holds what analysis of one search input yielded: the input text, the QFilter derived from it by
 * GPT, and per-word field weight settings as SmartSearchWordConfig items. GptAndDslBo carries an
 * instance of this next to the keyword query. The filter and the list are null until set.
 */
package kd.hrmp.hrss.common.model.search;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;

/**
 * 搜索输入的分析结果: GPT解析出的过滤条件及每个搜索词的权重配置
 */
public class InputFilterAnalysisRst {

    /**
     * 搜索输入
     */
    private String input;

    /**
     * GPT解析出的过滤条件
     */
    private QFilter gptFilterResult;

    /**
     * 搜索词的字段权重配置
     */
    private List<SmartSearchWordConfig> searchWordConfigList;

    public void setInput(String input) {
        this.input = input;
    }

    public QFilter getGptFilterResult() {
        return gptFilterResult;
    }

    public void setGptFilterResult(QFilter gptFilterResult) {
        this.gptFilterResult = gptFilterResult;
    }

    public List<SmartSearchWordConfig> getSearchWordConfigList() {
        return searchWordConfigList;
    }

    public void setSearchWordConfigList(List<SmartSearchWordConfig> searchWordConfigList) {
        this.searchWordConfigList = searchWordConfigList;
    }
}
