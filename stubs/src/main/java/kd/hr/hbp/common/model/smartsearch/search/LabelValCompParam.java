// Stand-in for the HR base layer's label completion request (kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam):
// the typed text and the range label values are suggested for.
package kd.hr.hbp.common.model.smartsearch.search;

import java.util.List;

import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;

public class LabelValCompParam {

    private Long searchObjId;

    private String inputText;

    /** the most suggestions wanted */
    private int size;

    /** null for every label field of the search object */
    private SearchTargetTypeEnum searchTargetType;

    private List<SearchRangFieldBo> searchRangFieldList;

    public LabelValCompParam() {
    }

    public Long getSearchObjId() {
        return searchObjId;
    }

    public void setSearchObjId(Long searchObjId) {
        this.searchObjId = searchObjId;
    }

    public String getInputText() {
        return inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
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

    @Override
    public String toString() {
        return "LabelValCompParam{searchObjId=" + searchObjId + ", inputText=" + inputText + ", size=" + size
                + ", searchTargetType=" + searchTargetType + ", searchRangFieldList=" + searchRangFieldList + '}';
    }
}
