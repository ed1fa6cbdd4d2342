/*
 * Contract for classes that build a QFilter for a given field alias.
 */
package kd.hrmp.hrss.business.domain.search.service.filter;

import kd.bos.orm.query.QFilter;

/**
 * 
 * @Description: 过滤项QFilter获取接口
 */
public interface IFilterItemQFilter {

    QFilter getQFilter(String fieldAlias);
}
