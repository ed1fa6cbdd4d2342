/*
 * Finds the application id for an entity. If an app number is given and the metadata cache knows
 * it, that app's id is used; otherwise the id is looked up from the entity's form number.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.common.util.HRStringUtils;

public class AppMetaUtil {

    public static String getEntityAppId(String entityNumber, String appNumber) {
        if (HRStringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
            if (appInfo != null) {
                return appInfo.getId();
            }
        }
        return BizAppServiceHelp.getAppIdByFormNum(entityNumber);
    }
}
