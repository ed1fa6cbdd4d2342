// Stand-in for the host platform's system-parameter service (kd.bos.servicehelper.parameter.SystemParamServiceHelper):
// application parameters are held in memory per app id and org id; the example and tests set them with
// putAppParameter.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> APP_PARAMETERS = new ConcurrentHashMap<>();

    /** A copy of the parameters of this app and org; empty when none were set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = APP_PARAMETERS.get(key(appParam.getAppId(), appParam.getOrgId()));
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }

    /** Replaces the parameters of this app and org; null removes them. */
    public static void putAppParameter(String appId, long orgId, Map<String, Object> params) {
        if (params == null) {
            APP_PARAMETERS.remove(key(appId, orgId));
        } else {
            APP_PARAMETERS.put(key(appId, orgId), new HashMap<>(params));
        }
    }

    private static String key(String appId, long orgId) {
        return appId + "|" + orgId;
    }
}
