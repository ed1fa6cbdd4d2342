// Stand-in for the HR base layer's search range (kd.hr.hbp.common.model.smartsearch.scene.SearchRangeBo):
// one search range of a scene (hrss_searchscene.searchentryentity row).
package kd.hr.hbp.common.model.smartsearch.scene;

import java.util.List;

import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;

public class SearchRangeBo {

    /** id of the range row */
    private Long primaryKey;

    private SearchTargetTypeEnum searchTargetType;

    private String displayName;

    private List<SearchRangFieldBo> searchRangFieldList;

    private String defSearchPrompt;

    public SearchRangeBo() {
    }

    public SearchRangeBo(long primaryKey, SearchTargetTypeEnum searchTargetType, String displayName,
                         List<SearchRangFieldBo> searchRangFieldList) {
        this.primaryKey = primaryKey;
        this.searchTargetType = searchTargetType;
        this.displayName = displayName;
        this.searchRangFieldList = searchRangFieldList;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public SearchTargetTypeEnum getSearchTargetType() {
        return searchTargetType;
    }

    public void setSearchTargetType(SearchTargetTypeEnum searchTargetType) {
        this.searchTargetType = searchTargetType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<SearchRangFieldBo> getSearchRangFieldList() {
        return searchRangFieldList;
    }

    public void setSearchRangFieldList(List<SearchRangFieldBo> searchRangFieldList) {
        this.searchRangFieldList = searchRangFieldList;
    }

    public String getDefSearchPrompt() {
        return defSearchPrompt;
    }

    public void setDefSearchPrompt(String defSearchPrompt) {
        this.defSearchPrompt = defSearchPrompt;
    }
}
