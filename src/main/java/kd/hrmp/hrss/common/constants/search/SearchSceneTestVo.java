/*
 * Carries the scene settings the search scene test page needs: scene key and name, default input
 * prompt, default category, and the default relation between conditions. It also carries the
 * filter conditions as FilterConditionVo items and the search ranges as SearchRangeVo items. It is
 * a plain mutable bean, and every property starts as null.
 */
package kd.hrmp.hrss.common.constants.search;

import java.util.List;

/**
 * 搜索场景测试页: 场景配置
 */
public class SearchSceneTestVo {

    /**
     * 场景主键
     */
    private String sceneId;

    /**
     * 场景名称
     */
    private String displayname;

    /**
     * 默认搜索提示文案
     */
    private String defSearchPrompt;

    /**
     * 默认搜索分类
     */
    private String defCategory;

    /**
     * 默认搜索条件间关系
     */
    private String defSearchKeyLogic;

    /**
     * 筛选条件
     */
    private List<FilterConditionVo> filterCondition;

    /**
     * 搜索范围
     */
    private List<SearchRangeVo> searchRange;

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * The accessor pair is getDisplayname and setDisplayname with a lowercase n. Bean mappers
     * therefore name this property displayname, unlike the displayName of the other test page
     * beans.
     */
    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getDefSearchPrompt() {
        return defSearchPrompt;
    }

    public void setDefSearchPrompt(String defSearchPrompt) {
        this.defSearchPrompt = defSearchPrompt;
    }

    public String getDefCategory() {
        return defCategory;
    }

    public void setDefCategory(String defCategory) {
        this.defCategory = defCategory;
    }

    public String getDefSearchKeyLogic() {
        return defSearchKeyLogic;
    }

    public void setDefSearchKeyLogic(String defSearchKeyLogic) {
        this.defSearchKeyLogic = defSearchKeyLogic;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this bean directly.
     */
    public List<FilterConditionVo> getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(List<FilterConditionVo> filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * Null until setSearchRange is called; the list passed there is kept, not copied.
     */
    public List<SearchRangeVo> getSearchRange() {
        return searchRange;
    }

    public void setSearchRange(List<SearchRangeVo> searchRange) {
        this.searchRange = searchRange;
    }
}
