/*
 * Describes a search scene under an app together with its searchable fields. Each field is stored
 * as a two-entry map with the keys key and name, and fields are appended in call order.
 */
package kd.hrmp.hrss.common.constants.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用下的搜索场景及其搜索字段
 */
public class SearchSceneVO {

    /**
     * 场景名称
     */
    private String name;

    /**
     * 场景主键
     */
    private long sceneId;

    /**
     * 搜索字段, 每项含 key(字段标识) 与 name(显示名称), 按添加顺序
     */
    private List<Map<String, String>> searchFields = new ArrayList<>(10);

    public SearchSceneVO(String name, long sceneId) {
        this.name = name;
        this.sceneId = sceneId;
    }

    /**
     * Duplicates are not merged, so adding the same key twice gives two entries. A null key or
     * name is stored as a null map value, which HashMap allows.
     */
    public void addSearchField(String key, String name) {
        Map<String, String> searchField = new HashMap<>(2);
        searchField.put("key", key);
        searchField.put("name", name);
        searchFields.add(searchField);
    }
}
