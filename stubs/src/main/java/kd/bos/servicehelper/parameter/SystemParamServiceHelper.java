// Stand-in for the host platform's system-parameter service (kd.bos.servicehelper.parameter.SystemParamServiceHelper):
// application parameters are stored per app id and org id in entity bos_appparameter (params as a JSON object); the
// demo data set stores them, the example and tests change them with putAppParameter.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SystemParamServiceHelper {

    private static final String ENTITY = "bos_appparameter";

    /** A copy of the parameters of this app and org; empty when none were set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        DynamicObject row = find(appParam.getAppId(), appParam.getOrgId());
        String params = row == null ? null : row.getString("params");
        return params == null || params.isEmpty() ? new HashMap<>() : new HashMap<>(JSON.parseObject(params));
    }

    /** Replaces the parameters of this app and org; null removes them. */
    public static void putAppParameter(String appId, long orgId, Map<String, Object> params) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject row = find(appId, orgId);
        if (params == null) {
            if (row != null) {
                helper.deleteOne(row.getPkValue());
            }
            return;
        }
        if (row == null) {
            row = helper.generateEmptyDynamicObject();
            row.set("appid", appId);
            row.set("org", orgId);
        }
        row.set("params", JSON.toJSONString(params));
        helper.saveOne(row);
    }

    private static DynamicObject find(String appId, long orgId) {
        QFilter filter = new QFilter("appid", "=", appId).and("org", "=", orgId);
        return new HRBaseServiceHelper(ENTITY).queryOne("appid,org,params", new QFilter[]{filter});
    }
}
