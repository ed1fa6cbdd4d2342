// Stand-in for the HR base layer's scene filter (kd.hr.hbp.common.model.smartsearch.scene.SearchFilterBo):
// a filter a scene offers, with preview values or custom filter items.
package kd.hr.hbp.common.model.smartsearch.scene;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.enums.smartsearch.FilterFieldTypeEnum;

public class SearchFilterBo {

    private FilterFieldTypeEnum filterFieldType;

    private String fieldAlias;

    private String displayName;

    /** true for a commonly used filter */
    private boolean commonFilter;

    /** property path of the field in its entity */
    private String realEntityField;

    /** entity the filter values come from */
    private String realEntityNumber;

    private String complexType;

    private String valueType;

    private String controlType;

    /** preview values: key to display name */
    private Map<Object, Object> partFilterValMap;

    private List<SearchCustomFilterBo> searchCustomFilterList;

    public SearchFilterBo() {
    }

    public SearchFilterBo(FilterFieldTypeEnum filterFieldType, String fieldAlias, String displayName, boolean commonFilter) {
        this.filterFieldType = filterFieldType;
        this.fieldAlias = fieldAlias;
        this.displayName = displayName;
        this.commonFilter = commonFilter;
    }

    public FilterFieldTypeEnum getFilterFieldType() {
        return filterFieldType;
    }

    public void setFilterFieldType(FilterFieldTypeEnum filterFieldType) {
        this.filterFieldType = filterFieldType;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(boolean commonFilter) {
        this.commonFilter = commonFilter;
    }

    public String getRealEntityField() {
        return realEntityField;
    }

    public void setRealEntityField(String realEntityField) {
        this.realEntityField = realEntityField;
    }

    public String getRealEntityNumber() {
        return realEntityNumber;
    }

    public void setRealEntityNumber(String realEntityNumber) {
        this.realEntityNumber = realEntityNumber;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public Map<Object, Object> getPartFilterValMap() {
        return partFilterValMap;
    }

    public void setPartFilterValMap(Map<Object, Object> partFilterValMap) {
        this.partFilterValMap = partFilterValMap;
    }

    public List<SearchCustomFilterBo> getSearchCustomFilterList() {
        return searchCustomFilterList;
    }

    public void setSearchCustomFilterList(List<SearchCustomFilterBo> searchCustomFilterList) {
        this.searchCustomFilterList = searchCustomFilterList;
    }
}
