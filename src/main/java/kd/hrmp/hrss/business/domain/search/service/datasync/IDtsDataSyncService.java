package kd.hrmp.hrss.business.domain.search.service.datasync;

import kd.bos.exception.KDBizException;

/**
 * Lifecycle of DTS-based full and incremental sync for one entity under a unique key.
 */
interface IDtsDataSyncService {

    /**
     * Starts a full sync of the entity for the search object under the given plan; failures
     * surface as KDBizException.
     */
    int startFullSync(Long searchObjId, String searchObjNumber, Long syncPlanId) throws KDBizException;

    /**
     * 是否全量同步
     * @param uniqueKey
     * @param entityNumber
     * @return true 同步中；false 同步完成
     */
    boolean isFullSync(String uniqueKey, String entityNumber);

    /**
     * 停止增量事件同步
     * @param uniqueKey
     * @param entityNumber
     */
    void stopIncrement(String uniqueKey, String entityNumber);

    /**
     * 删除DTS里对应实体与事件配置等
     * @param uniqueKey
     * @param entityNumber
     */
    void deleteDtsConfig(String uniqueKey, String entityNumber);

}
