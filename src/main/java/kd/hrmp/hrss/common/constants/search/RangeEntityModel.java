/*
 * Describes one entity or field inside a search range of a scene, with its alias, display name and
 * search mode. SearchRangeModel keeps a list of these.
 */
package kd.hrmp.hrss.common.constants.search;

/**
 * 搜索范围中的一个实体或字段
 */
public class RangeEntityModel {

    /**
     * 实体别名或字段别名
     */
    private String rangeNumber;

    /**
     * 显示名称
     */
    private String displayName;

    /**
     * 搜索方式
     */
    private String searchMode;

    public String getRangeNumber() {
        return rangeNumber;
    }

    public void setRangeNumber(String rangeNumber) {
        this.rangeNumber = rangeNumber;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * When this holds a SearchModeEnum code such as fuzzy, SearchModeEnum.getKey(String) turns it
     * into the display name. Any other value gives null there.
     */
    public String getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(String searchMode) {
        this.searchMode = searchMode;
    }
}
