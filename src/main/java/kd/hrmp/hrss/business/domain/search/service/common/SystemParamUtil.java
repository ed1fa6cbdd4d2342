/*
 * Reads the app parameters for the current org and derives GPT switches from them, falling back to
 * the HR root org when the request context has org id 0. The readers that take a map accept an
 * already loaded config. This lets useBosGpt and useCustomerGpt load the config once and check
 * both the enable flag and the type against it.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;

public class SystemParamUtil {

    private static final int DEF_SYNC_BATCH_SIZE = 1000;

    /**
     * 获取全文全量初始化批量，默认1000
     */
    public static int getBatchSize() {
        // Reads a JVM system property; if it is absent or not a valid integer, 1000 is returned.
        return Integer.getInteger("dts.fulltext.init.batchsize", DEF_SYNC_BATCH_SIZE);
    }

    public static Boolean gptEnable() {
        return gptEnable(queryHRSSSystemConfig());
    }

    public static Boolean gptEnable(Map<String, Object> systemConfig) {
        Object objVal = systemConfig.get("enablegpt");
        // Only a real Boolean counts; a string "true", a missing key or a null map value gives
        // false.
        if (objVal instanceof Boolean) {
            return (Boolean)objVal;
        }
        return Boolean.FALSE;
    }

    public static String getGptType() {
        return getGptType(queryHRSSSystemConfig());
    }

    public static String getGptType(Map<String, Object> systemConfig) {
        Object objVal = systemConfig.get("radiogroupfield");
        if (objVal instanceof String) {
            return (String)objVal;
        }
        return null;
    }

    public static Map<String, Object> queryHRSSSystemConfig() {
        long orgId = RequestContext.get().getOrgId() == 0L ? OrgServiceUtil.getHRRootOrgId() : RequestContext.get().getOrgId();
        AppParam appParam = new AppParam("2K8WVB+D8QPE", orgId);

        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    /**
     * 是否使用平台GPT
     */
    public static boolean useBosGpt() {
        // 获取人员空间基础配置
        Map<String, Object> systemConfig = SystemParamUtil.queryHRSSSystemConfig();

        // 未开启AIGC特性 直接返回
        if (!SystemParamUtil.gptEnable(systemConfig)) {
            return false;

        }
        // Type "1" selects the platform GPT and "2" a custom one, so the two checks never both
        // return true for the same config.
        return "1".equals(SystemParamUtil.getGptType(systemConfig));

    }

    /**
     * 是否使用用户自定义的GPT
     */
    public static boolean useCustomerGpt() {
        // 获取人员空间基础配置
        Map<String, Object> systemConfig = SystemParamUtil.queryHRSSSystemConfig();

        // 未开启AIGC特性 直接返回
        if (!SystemParamUtil.gptEnable(systemConfig)) {
            return false;
        }
        return "2".equals(SystemParamUtil.getGptType(systemConfig));
    }

}
