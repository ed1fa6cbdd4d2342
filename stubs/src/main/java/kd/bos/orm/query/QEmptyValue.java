// Stand-in for the host platform's "empty value" marker (kd.bos.orm.query.QEmptyValue): a filter value meaning
// "the field is empty" (null or blank).
package kd.bos.orm.query;

import java.io.Serializable;

public class QEmptyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object obj) {
        return obj instanceof QEmptyValue;
    }

    @Override
    public int hashCode() {
        return QEmptyValue.class.hashCode();
    }

    @Override
    public String toString() {
        return "";
    }
}
