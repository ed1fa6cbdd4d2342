/*
 * Rewrites QFilter nodes one at a time, keeping only the conditions on the given word keys, for
 * use with a filter-tree mapping.
 */
package kd.hrmp.hrss.business.domain.search.service.ai;

import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 保留分词字段上的过滤条件（like转为match），其余条件替换为1=1，无嵌套条件时返回null
 */
public class QFilterByHRFunction implements Function<QFilter, QFilter> {

    private List<String> wordKeys;

    public QFilterByHRFunction(List<String> wordKeys) {
        this.wordKeys = wordKeys;
    }

    @Override
    public QFilter apply(QFilter qFilter) {
        // Example: with "name" in wordKeys, name like "%a%" becomes name match "%a%" with the
        // value passed on unchanged, while name = "a" is copied through __copy(false).
        if (wordKeys.contains(qFilter.getProperty())) {
            if (HRStringUtils.equalsIgnoreCase(qFilter.getCP(), "like")) {
                return new QFilter(qFilter.getProperty(), "match", qFilter.getValue());
            } else {
                return qFilter.__copy(false);
            }
        }
        // A condition on any other property disappears when it is a plain leaf; when it has nested
        // conditions it is replaced by 1=1.
        if (CollectionUtils.isEmpty(qFilter.getNests(false))) {
            return null;
        }
        return QFilter.of("1=1");
    }
}
