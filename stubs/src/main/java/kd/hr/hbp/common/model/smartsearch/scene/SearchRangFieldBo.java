// Stand-in for the HR base layer's range field (kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo):
// one entity alias or field alias of a search range, with its search mode.
package kd.hr.hbp.common.model.smartsearch.scene;

import kd.hr.hbp.common.enums.smartsearch.SearchModeEnum;

public class SearchRangFieldBo {

    /** entity alias (ENTITY ranges) or field alias (FIELDS ranges) */
    private String rangeNumber;

    private SearchModeEnum searchMode;

    public SearchRangFieldBo() {
    }

    public SearchRangFieldBo(String rangeNumber, SearchModeEnum searchMode) {
        this.rangeNumber = rangeNumber;
        this.searchMode = searchMode;
    }

    public String getRangeNumber() {
        return rangeNumber;
    }

    public void setRangeNumber(String rangeNumber) {
        this.rangeNumber = rangeNumber;
    }

    public SearchModeEnum getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SearchModeEnum searchMode) {
        this.searchMode = searchMode;
    }

    @Override
    public String toString() {
        return rangeNumber + ":" + searchMode;
    }
}
