/*
 * Rewrites a QFilter aimed at a label field so it points to a sub-property chosen by value type. A
 * numeric value goes to labelValuePks, and anything else goes to labelValues. For a collection or
 * array, only the first element decides. Non-label filters pass through. The filter is changed in
 * place and the same object is returned.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;

public class SingleLabelFilterFunction implements Function<QFilter, QFilter> {
    @Override
    public QFilter apply(QFilter qFilter) {
        boolean isLabelField = LabelFieldUtil.isLabelField(qFilter.getProperty());
        if (isLabelField) {
            Object judgeVal = qFilter.getValue();
            // 集合或数组取第一个值判断类型; a null or empty value goes to labelValues
            if (qFilter.getValue() instanceof Collection && !((Collection) qFilter.getValue()).isEmpty()) {
                Collection coll = (Collection) qFilter.getValue();
                judgeVal = coll.iterator().next();
            } else if (qFilter.getValue() != null && qFilter.getValue().getClass().isArray() && Array.getLength(qFilter.getValue()) > 0) {
                judgeVal = Array.get(qFilter.getValue(), 0);
            }
            String labelProp;
            // Example: property x with value [5, 6] becomes x.labelValuePks, while x with an empty
            // list becomes x.labelValues.
            if (judgeVal instanceof Number) {
                labelProp = qFilter.getProperty() + '.' + "labelValuePks";
            } else {
                labelProp = qFilter.getProperty() + '.' + "labelValues";
            }
            qFilter.__setProperty(labelProp);
        }
        return qFilter;
    }
}
