// Stand-in for the HR base layer's search-category enum (kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum):
// word or phrase search; the code is the one stored in hrss_searchscene.searchcategory.
package kd.hr.hbp.common.enums.smartsearch;

public enum SearchCategoryEnum {
    /** the words of the key are matched separately */
    WORD_SEARCH("word"),
    /** the key is matched as a phrase */
    PHRASE_SEARCH("phrase");

    private final String value;

    SearchCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks a constant up by its stored code; null for a null or unknown code.
     */
    public static SearchCategoryEnum of(String code) {
        for (SearchCategoryEnum category : values()) {
            if (category.value.equals(code)) {
                return category;
            }
        }
        return null;
    }
}
