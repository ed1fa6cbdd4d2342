/*
 * Holds one search scene: its code and name, owning cloud and app, query entity, default search
 * category and default relation between conditions, description, and search ranges. The
 * constructor sets every field except the ranges. Those are attached later through
 * setSearchRangeModelList, so the range list is null until that call. The cloud, app and query
 * entity are platform DynamicObject records kept by reference.
 */
package kd.hrmp.hrss.common.constants.search;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 搜索场景: 场景基本信息及其搜索范围
 */
public class SearchSceneModel {

    /**
     * 场景编码
     */
    private String number;

    /**
     * 场景名称
     */
    private String name;

    /**
     * 所属云
     */
    private DynamicObject cloud;

    /**
     * 所属应用
     */
    private DynamicObject app;

    /**
     * 查询实体
     */
    private DynamicObject queryEntity;

    /**
     * 默认搜索分类
     */
    private String searchCategory;

    /**
     * 默认搜索条件间关系
     */
    private String searchKeyType;

    /**
     * 描述
     */
    private String description;

    /**
     * 搜索范围
     */
    private List<SearchRangeModel> searchRangeModelList;

    /**
     * Stores each argument as given, with no null or blank checks.
     */
    public SearchSceneModel(String number, String name, DynamicObject cloud, DynamicObject app, DynamicObject queryEntity,
                            String searchCategory, String searchKeyType, String description) {
        this.number = number;
        this.name = name;
        this.cloud = cloud;
        this.app = app;
        this.queryEntity = queryEntity;
        this.searchCategory = searchCategory;
        this.searchKeyType = searchKeyType;
        this.description = description;
    }

    /**
     * Replaces any earlier list and keeps the passed list object rather than a copy.
     */
    public void setSearchRangeModelList(List<SearchRangeModel> searchRangeModelList) {
        this.searchRangeModelList = searchRangeModelList;
    }
}
