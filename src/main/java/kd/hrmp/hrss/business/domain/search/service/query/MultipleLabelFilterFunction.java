/*
 * Rewrites a filter on a multi-label field into an OR of filters on single label fields, one for
 * each "entity.labelId" entry in the view id that LabelFieldUtil derives from the filter's
 * property. Filters without such a view id pass through unchanged.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;

import org.apache.commons.lang.StringUtils;

public class MultipleLabelFilterFunction implements Function<QFilter, QFilter> {
    private static final Log LOGGER = LogFactory.getLog(MultipleLabelFilterFunction.class);

    private final HRComplexObjContext complexObjContext;

    public MultipleLabelFilterFunction(HRComplexObjContext complexObjContext) {
        this.complexObjContext = complexObjContext;
    }

    @Override
    public QFilter apply(QFilter qFilter) {
        String multipleLabelViewId = LabelFieldUtil.getMultipleLabelViewId(qFilter.getProperty());
        if(HRStringUtils.isEmpty(multipleLabelViewId)){
            return qFilter;
        }
        // With main entity "a", the view id "a.12,b.34" gives label_12 OR b.label_34, each using
        // the original operator and value. Malformed entries are logged and skipped, and if every
        // entry is skipped the result is null.
        String[] entityLabelArr = multipleLabelViewId.split(",");
        QFilter resultQFilter = null;
        for (String entityLabel : entityLabelArr) {
            String[] split = entityLabel.split("\\.");
            if (split.length != 2 || !StringUtils.isNumeric(split[1])) {
                LOGGER.warn("multipleLabelViewId error,entityLabel:{}, qfilter:{}", entityLabel, qFilter);
                continue;
            }

            String prex = "";
            if (!split[0].equals(complexObjContext.getEntityNumber())) {
                prex = split[0] + '.';
            }
            long labelPk = Long.parseLong(split[1]);
            String labelAlias = prex + "label_" + labelPk;
            if (resultQFilter == null) {
                resultQFilter = new QFilter(labelAlias, qFilter.getCP(), qFilter.getValue());
            } else {
                resultQFilter.or(new QFilter(labelAlias, qFilter.getCP(), qFilter.getValue()));
            }
        }

        return resultQFilter;
    }
}
