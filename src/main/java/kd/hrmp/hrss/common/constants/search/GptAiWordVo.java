/*
 * Carries one AI word category node for the search scene test page: its node id, category code and
 * name, and the search entities reached from that category. SearchLinkVo holds a list of these,
 * and each SearchEntityVo in turn holds its search fields. Together they form a three-level tree
 * of category, entity and field.
 */
package kd.hrmp.hrss.common.constants.search;

import java.util.List;

/**
 * 搜索场景测试页: AI词分类及其搜索实体
 */
public class GptAiWordVo {

    /**
     * 节点id
     */
    private String id;

    /**
     * 词分类编码
     */
    private String number;

    /**
     * 词分类名称
     */
    private String name;

    /**
     * 搜索实体
     */
    private List<SearchEntityVo> searchEntity;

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

    public List<SearchEntityVo> getSearchEntity() {
        return searchEntity;
    }

    public void setSearchEntity(List<SearchEntityVo> searchEntity) {
        this.searchEntity = searchEntity;
    }
}
