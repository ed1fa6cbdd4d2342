/*
 * Carries one searched field, the leaf of the test page tree under SearchEntityVo: node id, field
 * alias and display name. All three are strings that start as null.
 */
package kd.hrmp.hrss.common.constants.search;

/**
 * 搜索场景测试页: 搜索字段
 */
public class SearchFieldVo {

    /**
     * 节点id
     */
    private String id;

    /**
     * 字段别名
     */
    private String number;

    /**
     * 字段名称
     */
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
