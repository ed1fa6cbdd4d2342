// Stand-in for the HR base layer's label completion result (kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp):
// one suggested label value.
package kd.hr.hbp.common.model.smartsearch.search;

public class LabelValCompResp {

    /** label field alias the value belongs to, e.g. "label_12" */
    private String fieldAlias;

    /** the label value's name */
    private String displayName;

    /** id of the label value */
    private Long labelValKey;

    /** property a filter on the value uses */
    private String labelFilterProp;

    public LabelValCompResp() {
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

    public Long getLabelValKey() {
        return labelValKey;
    }

    public void setLabelValKey(Long labelValKey) {
        this.labelValKey = labelValKey;
    }

    public void setLabelFilterProp(String labelFilterProp) {
        this.labelFilterProp = labelFilterProp;
    }

    @Override
    public String toString() {
        return "LabelValCompResp{fieldAlias=" + fieldAlias + ", displayName=" + displayName + ", labelValKey="
                + labelValKey + ", labelFilterProp=" + labelFilterProp + '}';
    }
}
