/*
 * Bundles what the search scene test page shows after a query: the column heads, the rows as maps
 * from string keys to values, and the SearchLinkVo chain behind them. Lists and maps are stored
 * and returned as given, not copied.
 */
package kd.hrmp.hrss.common.constants.search;

import java.util.List;
import java.util.Map;

/**
 * 搜索场景测试页: 搜索结果
 */
public class SearchResultVO {

    /**
     * 表头
     */
    private List<SearchResultTableHead> tableHead;

    /**
     * 表体
     */
    private List<Map<String, Object>> valueList;

    /**
     * 搜索链路
     */
    private SearchLinkVo searchLink;

    public List<SearchResultTableHead> getTableHead() {
        return tableHead;
    }

    public void setTableHead(List<SearchResultTableHead> tableHead) {
        this.tableHead = tableHead;
    }

    /**
     * Heads and rows are separate lists, and nothing in this bean checks that each row's keys
     * match the head codes.
     */
    public List<Map<String, Object>> getValueList() {
        return valueList;
    }

    public void setValueList(List<Map<String, Object>> valueList) {
        this.valueList = valueList;
    }

    public SearchLinkVo getSearchLink() {
        return searchLink;
    }

    public void setSearchLink(SearchLinkVo searchLink) {
        this.searchLink = searchLink;
    }
}
