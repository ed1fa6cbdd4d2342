// Stand-in for the HR base layer's index mapping property (kd.hr.hbp.business.service.query.es.EsMappingProperty):
// one field of an index mapping with its type, analyzers, completion contexts and, for nested/object, its children.
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;

public class EsMappingProperty {

    /** Longest value kept in the keyword sub-field of a text field (ignore_above). */
    private static final int DEFAULT_PROPERTY_SIZE = 256;

    /** Child properties of a NESTED or OBJECT property. */
    public List<EsMappingProperty> nests = new ArrayList<>(10);

    private final String propertyName;

    private final EsDataType dataType;

    private EsTokenizerType tokenizerType = EsTokenizerType.STANDARD;

    private EsTokenizerType searchTokenizerType = EsTokenizerType.STANDARD;

    private List<EsContext> esContextList;

    public EsMappingProperty(String propertyName, EsDataType dataType) {
        this.propertyName = propertyName;
        this.dataType = dataType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public int getPropertySize() {
        return DEFAULT_PROPERTY_SIZE;
    }

    public EsTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    public void setTokenizerType(EsTokenizerType tokenizerType) {
        this.tokenizerType = tokenizerType;
    }

    public EsTokenizerType getSearchTokenizerType() {
        return searchTokenizerType;
    }

    public void setSearchTokenizerType(EsTokenizerType searchTokenizerType) {
        this.searchTokenizerType = searchTokenizerType;
    }

    public List<EsContext> getEsContextList() {
        return esContextList;
    }

    public void setEsContextList(List<EsContext> esContextList) {
        this.esContextList = esContextList;
    }
}
