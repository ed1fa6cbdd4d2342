/*
 * Reads search object settings through SearchObjectService, with a per-tenant local cache in front
 * of the relation entity alias map. getRelEntityMapFromCache tries the JSON string stored in
 * SObjCacheService under REL_ENTITYALIAS_CK plus the search object id. On a miss it queries the
 * service and stores the result. LocalCacheMrg.clearSObjCache removes that same key.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;

import org.apache.commons.collections.MapUtils;

/**
 * 逻辑不通用的缓存
 */
public class HRContextCache {

    private static final Log LOGGER = LogFactory.getLog(HRContextCache.class);

    private static final String SEARCHOBJ_CACHE_KEY = "cache_search_obj_conf_";

    public static HRComplexObjContext getComplexObjContext(Long searchObjId) {
        HRComplexObjContext complexObjContext = SearchObjectService.getInstance().getComplexObjContext(searchObjId);
        ContextParseService.checkContext(complexObjContext);
        return complexObjContext;
    }

    public static Map<String, String> getRelEntityMapFromCache(Long searchObjId) {
        String cacheKey = LocalCacheMrg.REL_ENTITYALIAS_CK + searchObjId;
        SObjCacheService cacheService = SObjCacheService.getInstance();
        String cacheJson = cacheService.get(cacheKey);

        Map<String, String> relEntityMap = null;
        if (HRStringUtils.isNotEmpty(cacheJson)) {
            LOGGER.info("getRelEntityMap from cache searchObjId:{}", searchObjId);
            // A cached string that fails to parse is logged and then handled like a miss, so the
            // call does not fail.
            try {
                relEntityMap = SerializationUtils.fromJsonString(cacheJson, Map.class);
            } catch (Exception exception) {
                LOGGER.error(exception);
            }
        }

        // An empty map also counts as a miss, so a search object with no aliases is queried again
        // on each call and its result stored again.
        if (MapUtils.isEmpty(relEntityMap)) {
            LOGGER.info("getRelEntityMap from cache error searchObjId:{}", searchObjId);
            relEntityMap = SearchObjectService.getInstance().queryRelEntityAliasMap(searchObjId);
            cacheService.put(cacheKey, SerializationUtils.toJsonString(relEntityMap));
        }
        return relEntityMap;
    }

    public static void clearSearchObjConfCache(Long searchObjId) {
        LOGGER.info("clearSearchObjConfCache appcache:{}", searchObjId);
    }

}
