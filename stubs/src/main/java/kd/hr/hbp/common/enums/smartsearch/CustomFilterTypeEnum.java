// Stand-in for the HR base layer's custom-filter enum (kd.hr.hbp.common.enums.smartsearch.CustomFilterTypeEnum):
// how a custom filter item's rule is read; the code is the one stored in hrss_customfilter.entryentity.filtertype.
package kd.hr.hbp.common.enums.smartsearch;

public enum CustomFilterTypeEnum {
    /** the rule is a configured condition text */
    RULE_CONFIG("rule"),
    /** the rule names a class that builds the filter */
    PARSE_CLASS("class");

    private final String value;

    CustomFilterTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks a constant up by its stored code; null for a null or unknown code.
     */
    public static CustomFilterTypeEnum of(String code) {
        for (CustomFilterTypeEnum type : values()) {
            if (type.value.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
