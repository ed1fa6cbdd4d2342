/*
 * Loads one search object's sync tuning values from t_hrss_syncparam into a SyncParam, reading
 * only the first matching row. With no row, or any exception while querying, the fresh SyncParam's
 * defaults are returned.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

public class SyncParamService {

    private static final String ENTITY_HRSS_SYNCPARAM = "hrss_syncparam";

    public static SyncParam querySyncParam(Long searchObjId) {
        SyncParam syncParam = new SyncParam();
        try {
            String sql = "select fcontextsplitsize,fjoinloadsize,frelloadsize from t_hrss_syncparam where fsearchobj = ?";
            HRDBUtil.query(DBRoute.of("hmp"), sql, new Object[]{searchObjId}, rs -> {
                // A NULL column read by getInt gives 0, which the SyncParam getters replace with
                // their default.
                if (rs.next()) {
                    syncParam.setContextSplitSize(rs.getInt("fcontextsplitsize"));
                    syncParam.setJoinMaxLoadSize(rs.getInt("fjoinloadsize"));
                    syncParam.setRelMaxLoadSize(rs.getInt("frelloadsize"));
                }
                return null;
            });
        } catch (Exception e) {
            //不影响正常同步
        }
        return syncParam;
    }
}
