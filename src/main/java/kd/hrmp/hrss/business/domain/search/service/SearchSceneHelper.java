/*
 * Static helpers for search scenes. removeDynamicFormControl asks the hrcs
 * IHRCSDynamicFormControlService to remove the control for a bill number and logs whether the
 * returned OperationResult succeeded.
 */
package kd.hrmp.hrss.business.domain.search.service;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hrss.common.constants.search.SearchSceneConstants;

/**
 * @implSpec 智能检索场景helper
 */
public class SearchSceneHelper implements SearchSceneConstants {

    private static final Log LOG = LogFactory.getLog(SearchSceneHelper.class);
    /**
     * Entity number of the search-scene form.
     */
    private static final String ENTITY_SEARCH_SCENE = "hrss_searchscene";

    /**
     * 删除单据编号控制
     *
     * @param number 单据编号
     */
    public static void removeDynamicFormControl(String number) {

        // The remote result is cast to OperationResult. A failed removal is only logged, so
        // callers get no signal that it failed.
        OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDynamicFormControlService", "remove", new Object[]{number});
        if (result.isSuccess()) {
            LOG.info("SearchSceneHelper removeDynamicFormControl success,number:{} ", number);

        } else {
            LOG.error("SearchSceneHelper removeDynamicFormControl fail,number:{} ", number);
        }

    }

    /**
     * 启用单据编号控制
     *
     * @param number 单据编号
     */
    public static void addDynamicFormControl(String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_SEARCH_SCENE);
    }
}
