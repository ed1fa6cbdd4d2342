// Stand-in for the HR base layer's search request (kd.hr.hbp.common.model.smartsearch.search.SearchParam):
// what a front end asks a smart search for.
package kd.hr.hbp.common.model.smartsearch.search;

import java.util.List;

import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;

public class SearchParam {

    private Long searchObjId;

    private Long sceneId;

    /** the scene version the caller was built on (scene modify time in ms); 0 skips the check */
    private long sceneVersion;

    /** number of the page whose permissions apply (required) */
    private String permCtlDymNum;

    /** number of the app whose permissions apply */
    private String permCtlAppNum;

    /** the words searched for, separated by spaces */
    private String searchContent;

    private SearchKeyLogicEnum searchKeyLogic;

    private SearchCategoryEnum category;

    /** null for a full text search */
    private SearchTargetTypeEnum searchTargetType;

    private List<SearchRangFieldBo> searchRangFieldList;

    /** label values picked from the completion list */
    private List<LabelValCompResp> labelValCompSelList;

    private String pageId;

    private boolean recordSearchLog;

    public SearchParam() {
    }

    public Long getSearchObjId() {
        return searchObjId;
    }

    public void setSearchObjId(Long searchObjId) {
        this.searchObjId = searchObjId;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public long getSceneVersion() {
        return sceneVersion;
    }

    public void setSceneVersion(long sceneVersion) {
        this.sceneVersion = sceneVersion;
    }

    public String getPermCtlDymNum() {
        return permCtlDymNum;
    }

    public void setPermCtlDymNum(String permCtlDymNum) {
        this.permCtlDymNum = permCtlDymNum;
    }

    public String getPermCtlAppNum() {
        return permCtlAppNum;
    }

    public void setPermCtlAppNum(String permCtlAppNum) {
        this.permCtlAppNum = permCtlAppNum;
    }

    public String getSearchContent() {
        return searchContent;
    }

    public void setSearchContent(String searchContent) {
        this.searchContent = searchContent;
    }

    public SearchKeyLogicEnum getSearchKeyLogic() {
        return searchKeyLogic;
    }

    public void setSearchKeyLogic(SearchKeyLogicEnum searchKeyLogic) {
        this.searchKeyLogic = searchKeyLogic;
    }

    public SearchCategoryEnum getCategory() {
        return category;
    }

    public void setCategory(SearchCategoryEnum category) {
        this.category = category;
    }

    public SearchTargetTypeEnum getSearchTargetType() {
        return searchTargetType;
    }

    public void setSearchTargetType(SearchTargetTypeEnum searchTargetType) {
        this.searchTargetType = searchTargetType;
    }

    public List<SearchRangFieldBo> getSearchRangFieldList() {
        return searchRangFieldList;
    }

    public void setSearchRangFieldList(List<SearchRangFieldBo> searchRangFieldList) {
        this.searchRangFieldList = searchRangFieldList;
    }

    public List<LabelValCompResp> getLabelValCompSelList() {
        return labelValCompSelList;
    }

    public void setLabelValCompSelList(List<LabelValCompResp> labelValCompSelList) {
        this.labelValCompSelList = labelValCompSelList;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isRecordSearchLog() {
        return recordSearchLog;
    }

    public void setRecordSearchLog(boolean recordSearchLog) {
        this.recordSearchLog = recordSearchLog;
    }

    @Override
    public String toString() {
        return "SearchParam{searchObjId=" + searchObjId + ", sceneId=" + sceneId + ", sceneVersion=" + sceneVersion
                + ", permCtlDymNum=" + permCtlDymNum + ", permCtlAppNum=" + permCtlAppNum + ", searchContent="
                + searchContent + ", searchKeyLogic=" + searchKeyLogic + ", category=" + category
                + ", searchTargetType=" + searchTargetType + ", searchRangFieldList=" + searchRangFieldList
                + ", labelValCompSelList=" + labelValCompSelList + ", pageId=" + pageId + ", recordSearchLog="
                + recordSearchLog + '}';
    }
}
