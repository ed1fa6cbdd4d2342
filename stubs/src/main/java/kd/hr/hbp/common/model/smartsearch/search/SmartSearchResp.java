// Stand-in for the HR base layer's search response (kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp):
// the hits of one smart search.
package kd.hr.hbp.common.model.smartsearch.search;

import java.util.List;

import org.apache.lucene.search.TotalHits;

public class SmartSearchResp {

    private TotalHits totalHits;

    private List<SmartSearchRowData> rowDataList;

    /** sort values of the last hit, to pass back for the next page of a search-after */
    private Object[] objSortValues;

    public SmartSearchResp() {
    }

    public TotalHits getTotalHits() {
        return totalHits;
    }

    public void setTotalHits(TotalHits totalHits) {
        this.totalHits = totalHits;
    }

    public List<SmartSearchRowData> getRowDataList() {
        return rowDataList;
    }

    public void setRowDataList(List<SmartSearchRowData> rowDataList) {
        this.rowDataList = rowDataList;
    }

    public Object[] getObjSortValues() {
        return objSortValues;
    }

    public void setObjSortValues(Object[] objSortValues) {
        this.objSortValues = objSortValues;
    }
}
