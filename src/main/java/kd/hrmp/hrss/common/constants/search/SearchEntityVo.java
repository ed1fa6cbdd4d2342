/*
 * Carries one search entity node on the search scene test page: its node id, entity code and name,
 * and the fields searched in it. It is the middle level of the tree: GptAiWordVo and SearchLinkVo
 * hold lists of it, and it holds SearchFieldVo leaves.
 */
package kd.hrmp.hrss.common.constants.search;

import java.util.List;

/**
 * 搜索场景测试页: 搜索实体及其字段
 */
public class SearchEntityVo {

    /**
     * 节点id
     */
    private String id;

    /**
     * 实体编码
     */
    private String number;

    /**
     * 实体名称
     */
    private String name;

    /**
     * 搜索字段
     */
    private List<SearchFieldVo> searchField;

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

    /**
     * The list is null until setSearchField is called, so code walking the tree must allow for a
     * missing field list.
     */
    public List<SearchFieldVo> getSearchField() {
        return searchField;
    }

    public void setSearchField(List<SearchFieldVo> searchField) {
        this.searchField = searchField;
    }
}
