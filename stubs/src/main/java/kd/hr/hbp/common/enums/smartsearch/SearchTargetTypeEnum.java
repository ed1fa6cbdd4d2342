// Stand-in for the HR base layer's search-target enum (kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum):
// what a scene's search range targets; the code is the one stored in hrss_searchscene.searchentryentity.searchinfotype.
package kd.hr.hbp.common.enums.smartsearch;

public enum SearchTargetTypeEnum {
    /** the range lists entity aliases of the search object */
    ENTITY("entity"),
    /** the range lists field aliases of the search object */
    FIELDS("fields");

    private final String value;

    SearchTargetTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks a constant up by its stored code; null for a null or unknown code.
     */
    public static SearchTargetTypeEnum of(String code) {
        for (SearchTargetTypeEnum type : values()) {
            if (type.value.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
