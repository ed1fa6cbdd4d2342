// Stand-in for the HR base layer's ES query-kind enum (kd.hr.hbp.common.enums.ESSearchTypeEnum):
// the kind of Elasticsearch query built for a search key.
package kd.hr.hbp.common.enums;

public enum ESSearchTypeEnum {
    /** match query (analysed words) */
    MATCH,
    /** match_phrase query (words in order) */
    MATCH_PHRASE,
    /** term query on the keyword sub-field */
    TERMS,
    /** wildcard query on the keyword sub-field */
    WILDCARD
}
