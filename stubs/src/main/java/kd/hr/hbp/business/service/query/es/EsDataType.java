// Stand-in for the HR base layer's Elasticsearch field types (kd.hr.hbp.business.service.query.es.EsDataType):
// toString() is the type name written into the index mapping.
package kd.hr.hbp.business.service.query.es;

import java.util.HashMap;
import java.util.Map;

public enum EsDataType {

    TEXT("text"),
    /** The old string type; Elasticsearch 7 knows it as text. */
    STRING("text"),
    KEYWORD("keyword"),
    LONG("long"),
    INTEGER("integer"),
    DOUBLE("double"),
    DATE("date"),
    NESTED("nested"),
    OBJECT("object"),
    COMPLETION("completion");

    private static final Map<String, EsDataType> JAVA_TYPES = new HashMap<>(16);

    static {
        JAVA_TYPES.put("String", TEXT);
        JAVA_TYPES.put("Long", LONG);
        JAVA_TYPES.put("long", LONG);
        JAVA_TYPES.put("Integer", INTEGER);
        JAVA_TYPES.put("int", INTEGER);
        JAVA_TYPES.put("BigDecimal", DOUBLE);
        JAVA_TYPES.put("Double", DOUBLE);
        JAVA_TYPES.put("double", DOUBLE);
        JAVA_TYPES.put("Date", DATE);
        JAVA_TYPES.put("Timestamp", DATE);
    }

    private final String esType;

    EsDataType(String esType) {
        this.esType = esType;
    }

    /**
     * The index type for a Java value type given by its simple name (String, Long, Date...), or null when the
     * type has no fixed index type (booleans, references, locale strings...).
     */
    public static EsDataType getTypeOf(String javaTypeName) {
        return JAVA_TYPES.get(javaTypeName);
    }

    @Override
    public String toString() {
        return esType;
    }
}
