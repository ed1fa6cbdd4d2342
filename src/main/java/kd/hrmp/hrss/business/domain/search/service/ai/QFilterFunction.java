/*
 * Keeps the parts of a query filter that are useful for search: a condition on one of the given
 * dictionary keys is copied, a combined condition on any other property becomes the always-true
 * 1=1, and anything else yields null.
 */
package kd.hrmp.hrss.business.domain.search.service.ai;

import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * QFilter优化
 */
public class QFilterFunction implements Function<QFilter, QFilter> {

    private List<String> wordKeys;

    public QFilterFunction(List<String> wordKeys) {
        this.wordKeys = wordKeys;
    }

    @Override
    public QFilter apply(QFilter qFilter) {
        //最理想优化
        //规则1：用户指定字典字段
        if (wordKeys.contains(qFilter.getProperty())) {
            // Only the property of this node is matched against the key list.
            return qFilter.__copy(false);
        }

        //规则2：非字典的组合条件，丢弃时，转成1=1
        if (!CollectionUtils.isEmpty(qFilter.getNests(false))) {
            return QFilter.of("1=1");
        }
        return null;
    }
}
