/*
 * Describes one column of the test page result table. code holds the field alias and name the
 * caption shown for that column.
 */
package kd.hrmp.hrss.common.constants.search;

/**
 * 搜索场景测试页: 结果表头
 */
public class SearchResultTableHead {

    /**
     * 字段别名
     */
    private String code;

    /**
     * 显示名称
     */
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
