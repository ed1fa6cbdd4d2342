/*
 * Carries one selectable option of a filter condition on the search scene test page, as a key and
 * a display name. Both are strings and start as null.
 */
package kd.hrmp.hrss.common.constants.search;

/**
 * 搜索场景测试页: 筛选条件可选项
 */
public class FilterOptionVo {

    /**
     * 选项主键
     */
    private String id;

    /**
     * 选项名称
     */
    private String filterName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }
}
