/*
 * Runs a full search data sync for one record as a scheduled job. It reads the record id, search
 * object id and job number from the job params. When the sync returns 0, it saves the record with
 * synstatus "2". Any exception is logged and rethrown to the scheduler.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class EsSynTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(EsSynTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 定时任务执行
        try {
            logger.info("EsReleaseTask_started:" + "map=" + JSONObject.toJSONString(map));
            // These casts throw if the values arrive as another type, and the catch below logs
            // that.
            Long recordId = (Long)map.get("recordId");
            Long searchObjId = (Long)map.get("searchobj");
            String searchJobNum = (String)map.get("searchJobNum");
            int syncResult = SearchObjDataSyncService.getInstance().startFullSync(searchObjId, searchJobNum,recordId);
            // Any other result leaves the record's status unchanged.
            if (syncResult == 0) {
                DynamicObject esSyncDataPlanObject = EsSyncServiceHelper.load(recordId);
                esSyncDataPlanObject.set("synstatus", "2");
                EsSyncServiceHelper.saveOne(esSyncDataPlanObject);
            }
        } catch (Exception e) {
            logger.error("EsSynTask error", e);
            throw e;
        }
    }
}
