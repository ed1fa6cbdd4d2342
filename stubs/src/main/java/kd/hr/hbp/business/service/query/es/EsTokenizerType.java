// Stand-in for the HR base layer's analyzer names (kd.hr.hbp.business.service.query.es.EsTokenizerType):
// toString() is the analyzer name the search server knows.
package kd.hr.hbp.business.service.query.es;

public enum EsTokenizerType {

    STANDARD("standard"),
    KEYWORD("keyword"),
    IKMAXWORD("ik_max_word"),
    IKSMART("ik_smart");

    private final String analyzer;

    EsTokenizerType(String analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public String toString() {
        return analyzer;
    }
}
