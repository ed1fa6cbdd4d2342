/*
 * Recognises label field aliases by their numeric suffix, and looks up the default label view id
 * of a multiple label field from t_hrss_secondfilter on the hmp route.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class LabelFieldUtil {


    public static boolean isLabelField(String fieldAlias) {

        if (!fieldAlias.contains("label_")) {
            return false;
        }
        String[] split = fieldAlias.split("label_");
        if (split.length != 2) {
            return false;

        }
        // The text before label_ must be empty or end with a dot: a.label_12 and label_12 pass,
        // while multiple_label_5 splits into multiple_ and 5 and fails here.
        if (!split[0].endsWith(".") && !HRStringUtils.isEmpty(split[0])) {
            return false;
        }
        return StringUtils.isNumeric(split[1]);
    }


    /**
     * 获取多选标签字段的标签视图id
     */
    public static String getMultipleLabelViewId(String fieldAlias) {

        if (!fieldAlias.contains("multiple_label_")) {
            return null;
        }
        String[] split = fieldAlias.split("multiple_label_");
        if (split.length != 2) {
            return null;
        }
        // The numeric suffix is used as the fentryid; when no row matches, the result is null.
        if (StringUtils.isNumeric(split[1])) {
            String sql = "select flabeldefaultviewid from t_hrss_secondfilter where fentryid = ?";
            return HRDBUtil.query(DBRoute.of("hmp"), sql, new Object[]{Long.valueOf(split[1])}, (rs) -> {
                if (rs.next()) {
                    return rs.getString("flabeldefaultviewid");
                }
                return null;
            });
        }
        return null;
    }



}
