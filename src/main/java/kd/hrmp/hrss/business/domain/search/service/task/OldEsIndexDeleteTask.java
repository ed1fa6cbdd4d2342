/*
 * Scheduled job that, for each search object, removes its search-engine index data except the data
 * tied to sync records that must be kept. It loads every search object's id and number, then for
 * each object gathers the finished sync record ids to keep plus the ids of syncs still running,
 * and passes that union to one shared SearchObjEsOperateService for deletion. Objects with no
 * finished records to keep are skipped, so nothing is deleted for them.
 */
package kd.hrmp.hrss.business.domain.search.service.task;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjEsOperateService;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjSyncConfService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * AIQ，定时任务
 * 用于删除索引对象在ES中已失效的旧索引数据
 */
public class OldEsIndexDeleteTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(OldEsIndexDeleteTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("AIQ OldEsIndexDeleteTask execute begin...");
		try {
			// 查询所有索引对象主键与编号
			Map<Long, String> allSObjMap = SearchObjectService.getInstance().queryAllSearchObjNumMap();
			// With no search objects there is nothing to clean; returning here also skips the end
			// log message.
			if (MapUtils.isEmpty(allSObjMap)) {
				return;
			}
			SearchObjEsOperateService esOperateService = new SearchObjEsOperateService();
			allSObjMap.forEach((sObjPk, sObjNumber) -> {
				// 查询需保留的已完成同步记录
				Set<Long> keepRecordIds = SearchObjSyncConfService.queryFinishSyncId(sObjPk, 2);
				if (CollectionUtils.isNotEmpty(keepRecordIds)) {
					LOGGER.info("AIQ OldEsIndexDeleteTask start_delete_index searchObjNumber:{}, keepRecordIds:{}",
							sObjNumber, keepRecordIds);
					Set<Long> syncingPks = SearchObjSyncConfService.queryAllSyncIngData(sObjPk);
					if (CollectionUtils.isNotEmpty(syncingPks)) {
						// Running syncs join the keep set so data still being written is not
						// deleted mid-sync.
						keepRecordIds.addAll(syncingPks);
					}
					// 删除保留记录之外的其他索引数据
					esOperateService.deleteOldIndex(sObjPk, keepRecordIds);
				}
			});
		} catch (Exception ex) {
			// Any exception stops the remaining objects from being processed; it is only logged,
			// so execute returns normally.
			LOGGER.error("AIQ OldEsIndexDeleteTask_error", ex);
		}
		LOGGER.info("AIQ OldEsIndexDeleteTask execute end...");
	}
}
