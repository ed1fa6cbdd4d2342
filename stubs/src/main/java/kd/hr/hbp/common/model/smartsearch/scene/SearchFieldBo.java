// Stand-in for the HR base layer's scene field (kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo):
// a field (or label) a scene returns, shown or only fetched.
package kd.hr.hbp.common.model.smartsearch.scene;

public class SearchFieldBo {

    private String fieldAlias;

    private String displayName;

    /** true when the field is shown in the result; false when it is only fetched */
    private boolean displayView;

    private boolean labelField;

    private String complexType;

    private String valueType;

    private String controlType;

    public SearchFieldBo() {
    }

    public SearchFieldBo(String fieldAlias, String displayName, boolean displayView) {
        this.fieldAlias = fieldAlias;
        this.displayName = displayName;
        this.displayView = displayView;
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

    public boolean isDisplayView() {
        return displayView;
    }

    public void setDisplayView(boolean displayView) {
        this.displayView = displayView;
    }

    public boolean isLabelField() {
        return labelField;
    }

    public void setLabelField(boolean labelField) {
        this.labelField = labelField;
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

    @Override
    public String toString() {
        return "SearchFieldBo{fieldAlias=" + fieldAlias + ", displayName=" + displayName + ", displayView="
                + displayView + ", labelField=" + labelField + '}';
    }
}
