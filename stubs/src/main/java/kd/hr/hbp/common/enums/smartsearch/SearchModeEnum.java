// Stand-in for the HR base layer's search-mode enum (kd.hr.hbp.common.enums.smartsearch.SearchModeEnum):
// how one range field is matched; the code is one item of hrss_searchscene.searchentryentity.searchmode.
package kd.hr.hbp.common.enums.smartsearch;

public enum SearchModeEnum {
    /** contains-anywhere match (wildcard on the keyword sub-field) */
    FUZZY_SEARCH("fuzzy"),
    /** analysed word match, or phrase match when the search category is phrase */
    WORD_OR_PHRASE_SEARCH("word"),
    /** exact value match (term on the keyword sub-field) */
    EXACT_SEARCH("exact");

    private final String value;

    SearchModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks a constant up by its stored code; null for a null or unknown code.
     */
    public static SearchModeEnum of(String code) {
        for (SearchModeEnum mode : values()) {
            if (mode.value.equals(code)) {
                return mode;
            }
        }
        return null;
    }
}
