// Stand-in for the HR base layer's search row (kd.hr.hbp.common.model.smartsearch.search.SmartSearchRowData):
// one search hit: main entity values, nested related-entity rows and highlights.
package kd.hr.hbp.common.model.smartsearch.search;

import java.util.List;
import java.util.Map;

public class SmartSearchRowData {

    /** field alias to value */
    private Map<String, SmartSearchData> rowData;

    /** related entity alias to its rows */
    private Map<String, List<SmartSearchRowData>> nestEntityData;

    /** field alias to highlighted text (a String or a List of Strings) */
    private Map<String, Object> highLightData;

    public SmartSearchRowData() {
    }

    public Map<String, SmartSearchData> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, SmartSearchData> rowData) {
        this.rowData = rowData;
    }

    public Map<String, List<SmartSearchRowData>> getNestEntityData() {
        return nestEntityData;
    }

    public void setNestEntityData(Map<String, List<SmartSearchRowData>> nestEntityData) {
        this.nestEntityData = nestEntityData;
    }

    public Map<String, Object> getHighLightData() {
        return highLightData;
    }

    public void setHighLightData(Map<String, Object> highLightData) {
        this.highLightData = highLightData;
    }

    @Override
    public String toString() {
        return "SmartSearchRowData{rowData=" + rowData + ", nestEntityData=" + nestEntityData + ", highLightData="
                + highLightData + '}';
    }
}
