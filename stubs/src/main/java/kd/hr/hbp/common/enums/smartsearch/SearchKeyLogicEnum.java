// Stand-in for the HR base layer's keyword-logic enum (kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum):
// how the words of a search are combined. The code is the one stored in hrss_searchscene.searchkeytype;
// the value is the connector the words are joined with.
package kd.hr.hbp.common.enums.smartsearch;

public enum SearchKeyLogicEnum {
    /** every word must match */
    AND("and", " AND "),
    /** any word may match */
    OR("or", " OR ");

    private final String code;

    private final String value;

    SearchKeyLogicEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks a constant up by its stored code (case-insensitive); null for a null or unknown code.
     */
    public static SearchKeyLogicEnum of(String code) {
        for (SearchKeyLogicEnum logic : values()) {
            if (logic.code.equalsIgnoreCase(code)) {
                return logic;
            }
        }
        return null;
    }
}
