// Stand-in for the HR base layer's document property value (kd.hr.hbp.business.service.query.es.EsPropertyValue):
// a named value of a document to index; nested/object values keep their child values in nests.
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EsPropertyValue {

    /** Child values of a NESTED or OBJECT value: EsPropertyValues, or lists of them (one list per child document). */
    public List<Object> nests = new ArrayList<>(10);

    private final String propertyName;

    private final EsDataType dataType;

    private final Object value;

    public EsPropertyValue(String propertyName, String value) {
        this(propertyName, null, value);
    }

    public EsPropertyValue(String propertyName, Collection<?> values) {
        this(propertyName, null, values == null ? null : new ArrayList<Object>(values));
    }

    public EsPropertyValue(String propertyName, EsDataType dataType, Object value) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.value = value;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return propertyName + "=" + (nests.isEmpty() ? value : nests);
    }
}
