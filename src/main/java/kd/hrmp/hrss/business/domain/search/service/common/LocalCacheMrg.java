/*
 * Evicts a search object's cached entries from SObjCacheService; a failure is logged and not
 * passed on to the caller.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LocalCacheMrg {

    private static final Log LOGGER = LogFactory.getLog(LocalCacheMrg.class);


    /** 实体关系配置,不同的业务对象，可以共用相同的实体关系 */
    public static final String REL_ENTITYALIAS_CK = "REL_ENTITY_ALIASMAP_";
    /**
     * Prefix joined with the search object id to form a key, in the same way as the key above;
     * clearSObjCache removes both.
     */
    public static final String SOBJ_ALLLABELFIELD_CK = "SOBJ_ALLLABELFIELD_";


    public static void clearSObjCache(Long searchObjId) {
        try {
            LOGGER.info("clearSObjCache searchObjId：{}", searchObjId);
            SObjCacheService cacheService = SObjCacheService.getInstance();
            cacheService.remove(REL_ENTITYALIAS_CK + searchObjId);
            cacheService.remove(SOBJ_ALLLABELFIELD_CK + searchObjId);
        } catch (Exception exception) {
            LOGGER.error("clearSObjCache error:" + searchObjId, exception);
        }
    }
}
