/*
 * Turns a custom filter definition into a QFilter for one field alias, either by passing a rule
 * string to the HR filter utility or by creating an IFilterItemQFilter from a class name.
 */
package kd.hrmp.hrss.business.domain.search.service.filter;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.labelandreport.HRFilterUtil;

/**
 * 自定义过滤条件解析相关方法
 */
public class CustomFilterRuleService {


    public static QFilter getQFilterByRule(String rule, String propKey) {
        return HRFilterUtil.condition2QFilter4IntelSearch(rule, propKey);
    }

    public static QFilter getQFilterByClass(String classPath, String propKey) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // The named class must implement IFilterItemQFilter and have an accessible no-argument
        // constructor; otherwise the reflection call or the cast throws. A new instance is created
        // on every call.
        IFilterItemQFilter filterItem = (IFilterItemQFilter) Class.forName(classPath).newInstance();
        return filterItem.getQFilter(propKey);

    }
}
