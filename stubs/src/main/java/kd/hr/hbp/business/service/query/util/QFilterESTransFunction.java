// Stand-in for the HR base layer's ES filter rewrite helper (kd.hr.hbp.business.service.query.util.QFilterESTransFunction):
// turns a condition into one of the HR "empty value" conditions.
package kd.hr.hbp.business.service.query.util;

import kd.bos.orm.query.QFilter;

public class QFilterESTransFunction {

    private QFilterESTransFunction() {
    }

    /**
     * Gives the filter the compare operator (one of the QFilterUtil.hrEmpty* markers) and drops its value, which
     * such an operator does not use. The property and the nests are kept.
     */
    public static void resetFilter(QFilter filter, String cp) {
        filter.__setCP(cp);
        filter.__setValue(null);
    }
}
