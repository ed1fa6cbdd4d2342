// Stand-in for the host platform's multi-basedata filter value (kd.bos.orm.query.MultiBaseDataFilterValue): the
// value(s) of a filter on a multi-select basedata field, with the basedata entity and the joined property.
package kd.bos.orm.query;

import java.io.Serializable;

public class MultiBaseDataFilterValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String baseDataName;

    private final String joinProperty;

    private final Object value;

    public MultiBaseDataFilterValue(String baseDataName, String joinProperty, Object value) {
        this.baseDataName = baseDataName;
        this.joinProperty = joinProperty;
        this.value = value;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public String getJoinProperty() {
        return joinProperty;
    }

    public Object getValue() {
        return value;
    }
}
