// Stand-in for the HR base layer's scene model (kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo):
// the runtime configuration of a search scene for front ends.
package kd.hr.hbp.common.model.smartsearch.scene;

import java.util.List;

import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;

public class SearchSceneBo {

    private Long sceneId;

    private String sceneName;

    private Long searchObjId;

    private SearchCategoryEnum defCategory;

    private SearchKeyLogicEnum defSearchKeyLogic;

    private String defSearchPrompt;

    /** the scene's modify time in ms */
    private long sceneVersion;

    private List<SearchFieldBo> searchFieldList;

    private List<SearchRangeBo> searchRangeList;

    private List<SearchFilterBo> searchFilterList;

    public SearchSceneBo() {
    }

    public SearchSceneBo(long sceneId, String sceneName, long searchObjId, SearchCategoryEnum defCategory,
                         SearchKeyLogicEnum defSearchKeyLogic, String defSearchPrompt) {
        this.sceneId = sceneId;
        this.sceneName = sceneName;
        this.searchObjId = searchObjId;
        this.defCategory = defCategory;
        this.defSearchKeyLogic = defSearchKeyLogic;
        this.defSearchPrompt = defSearchPrompt;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public Long getSearchObjId() {
        return searchObjId;
    }

    public void setSearchObjId(Long searchObjId) {
        this.searchObjId = searchObjId;
    }

    public SearchCategoryEnum getDefCategory() {
        return defCategory;
    }

    public void setDefCategory(SearchCategoryEnum defCategory) {
        this.defCategory = defCategory;
    }

    public SearchKeyLogicEnum getDefSearchKeyLogic() {
        return defSearchKeyLogic;
    }

    public void setDefSearchKeyLogic(SearchKeyLogicEnum defSearchKeyLogic) {
        this.defSearchKeyLogic = defSearchKeyLogic;
    }

    public String getDefSearchPrompt() {
        return defSearchPrompt;
    }

    public void setDefSearchPrompt(String defSearchPrompt) {
        this.defSearchPrompt = defSearchPrompt;
    }

    public long getSceneVersion() {
        return sceneVersion;
    }

    public void setSceneVersion(long sceneVersion) {
        this.sceneVersion = sceneVersion;
    }

    public List<SearchFieldBo> getSearchFieldList() {
        return searchFieldList;
    }

    public void setSearchFieldList(List<SearchFieldBo> searchFieldList) {
        this.searchFieldList = searchFieldList;
    }

    public List<SearchRangeBo> getSearchRangeList() {
        return searchRangeList;
    }

    public void setSearchRangeList(List<SearchRangeBo> searchRangeList) {
        this.searchRangeList = searchRangeList;
    }

    public List<SearchFilterBo> getSearchFilterList() {
        return searchFilterList;
    }

    public void setSearchFilterList(List<SearchFilterBo> searchFilterList) {
        this.searchFilterList = searchFilterList;
    }
}
