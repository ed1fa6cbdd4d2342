package kd.hrmp.hrss.example;

import kd.bos.orm.query.QFilter;
import kd.hrmp.hrss.business.domain.search.service.filter.IFilterItemQFilter;

/**
 * A customer's custom filter class, named in the demo custom filter "demo_agerange" (entry "senior", type class):
 * 40 and over on the filtered field.
 */
public class SeniorAgeFilter implements IFilterItemQFilter {

    @Override
    public QFilter getQFilter(String param) {
        // param is the filtered field. The bound is inclusive, so 40 matches.
        return new QFilter(param, ">=", 40);
    }
}
