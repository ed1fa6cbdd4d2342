/*
 * A scheduled task that reads the id of every hrss_searchobject record and, one at a time, loads
 * that object's cached complex-object context and runs the label suggestion sync for it. Each
 * object runs in its own try block, so a failure is logged with its id and the loop moves on. An
 * outer catch logs any other failure instead of passing it to the scheduler.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;

/**
 * 标签建议框数据同步
 */
public class LabelSgtDataSyncTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LabelSgtDataSyncTask.class);

    /**
     * 逐个搜索对象同步标签建议框数据
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("LabelSgtDataSyncTask task ===========");
        try {

            // 查询搜索对象
            HRBaseServiceHelper searchObjectServiceHelper = new HRBaseServiceHelper("hrss_searchobject");
            // 查询所有搜索对象
            DynamicObject[] searchObjectDyoArr = searchObjectServiceHelper.queryOriginalArray("id", null);
            // Only a null array ends the task early. An empty array simply runs the loop zero
            // times.
            if (searchObjectDyoArr == null) {
                return;
            }

            for (DynamicObject searchObj : searchObjectDyoArr) {
                long hrssSearchObjectId = searchObj.getLong("id");
                // Failures are caught per object, so for ids 1, 2 and 3, an error on 2 is logged
                // and 3 still syncs.
                try {
                    LOGGER.info("LabelSgtDataSyncTask start-syncLbSgtDataByTread searchObjId:{}", hrssSearchObjectId);
                    // 查询上下文
                    HRComplexObjContext complexObjContext = HRContextCache.getComplexObjContext(hrssSearchObjectId);

                    LabelSgtService.syncLbSgtData(complexObjContext, hrssSearchObjectId, true);
                } catch (Exception e) {
                    LOGGER.error("LabelSgtDataSyncTask single exception searchObjId:" + hrssSearchObjectId, e);
                }
            }

            LOGGER.info("LabelSgtDataSyncTask task end==============");
        } catch (Exception e) {
            // Logged but not rethrown, so the end message is skipped and the scheduler sees the
            // run finish normally.
            LOGGER.error("LabelSgtDataSyncTask exception ", e);
        }
    }
}
