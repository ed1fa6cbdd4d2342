/*
 * Identifies search object DTS configs to the platform by a fixed business type code and a
 * localized display name.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dts.business.spi.DtsBusinessType;

/**
 * HR智能搜索dts任务配置类
 */
public class SearchObjDtsBusinessType implements DtsBusinessType {

    @Override
    public String getBusinessTypeCode() {
        // SearchObjDataSyncService uses this code as the business type of every config it saves,
        // disables or deletes.
        return "hrss_searchobj";
    }

    public String getBusinessTypeName() {
        return ResManager.loadKDString("HR智能搜索", "SearchObjDtsBusinessType_0", "hrmp-hrss-business", new Object[0]);
    }
}
