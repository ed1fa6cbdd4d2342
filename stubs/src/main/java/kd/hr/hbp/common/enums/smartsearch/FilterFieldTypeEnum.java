// Stand-in for the HR base layer's filter-field enum (kd.hr.hbp.common.enums.smartsearch.FilterFieldTypeEnum):
// what a scene filter row filters on; the code is the one stored in hrss_searchscene.filterentryentity.fieldtype.
package kd.hr.hbp.common.enums.smartsearch;

public enum FilterFieldTypeEnum {
    /** a query field of the search object */
    FIELD("field"),
    /** a label */
    LABEL("label");

    private final String value;

    FilterFieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks a constant up by its stored code; null for a null or unknown code.
     */
    public static FilterFieldTypeEnum of(String code) {
        for (FilterFieldTypeEnum type : values()) {
            if (type.value.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
