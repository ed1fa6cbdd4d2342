// Stand-in for the HR base layer's search cell (kd.hr.hbp.common.model.smartsearch.search.SmartSearchData):
// the value of one field in one search result row.
package kd.hr.hbp.common.model.smartsearch.search;

public class SmartSearchData {

    /** full alias, related entity alias first, e.g. "dept.name" */
    private String fieldAlias;

    /** alias within its entity, e.g. "name" */
    private String fieldWithOutEntityAlias;

    private Object value;

    /** true when the value is a collection */
    private boolean array;

    /** true when the field is an entry (its value is a list of entry rows) */
    private boolean entry;

    private boolean label;

    /** raw stored value of combo fields */
    private String dbStoreValue;

    private String complexType;

    private String controlType;

    private String valueType;

    public SmartSearchData() {
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public void setFieldWithOutEntityAlias(String fieldWithOutEntityAlias) {
        this.fieldWithOutEntityAlias = fieldWithOutEntityAlias;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public boolean isEntry() {
        return entry;
    }

    public void setEntry(boolean entry) {
        this.entry = entry;
    }

    public void setLabel(boolean label) {
        this.label = label;
    }

    public void setDbStoreValue(String dbStoreValue) {
        this.dbStoreValue = dbStoreValue;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
