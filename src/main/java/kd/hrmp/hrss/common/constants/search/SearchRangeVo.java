/*
 * Carries one search range row for the search scene test page: the row key, display name and
 * search target type, all as strings. SearchSceneTestVo holds a list of these. Unlike
 * SearchRangeModel, it carries no list of entities or fields.
 */
package kd.hrmp.hrss.common.constants.search;

/**
 * 搜索场景测试页: 搜索范围
 */
public class SearchRangeVo {

    /**
     * 范围行主键
     */
    private String primaryKey;

    /**
     * 显示名称
     */
    private String displayName;

    /**
     * 搜索目标类型
     */
    private String searchTargetType;

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSearchTargetType() {
        return searchTargetType;
    }

    public void setSearchTargetType(String searchTargetType) {
        this.searchTargetType = searchTargetType;
    }
}
