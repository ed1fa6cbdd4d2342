/*
 * Holds one eagerly created instance that stores string values in a local memory cache. Each call
 * looks the cache up again from the current account id plus region, so each account gets its own
 * cache. All of these caches share one configuration: at most 500 items, a one hour timeout and
 * 100 MB.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SObjCacheService {

    private static final Log LOGGER = LogFactory.getLog(SObjCacheService.class);

    /** 模块 , 前面加上当前请求的租户, 用于区分做缓存隔离用 **/
    private static String region = "hrmp_hrss_LocalCacheService";

    /** 缓存类型  **/
    private static String type = "sobj_conf";

    /** 本地缓存配置   **/
    private CacheConfigInfo localConfig;

    private static SObjCacheService instance = new SObjCacheService();

    private SObjCacheService() {
        CacheConfigInfo localConfig = new CacheConfigInfo();
        localConfig.setMaxItemSize(500); //设置最大缓存条数
        localConfig.setTimeout(60 * 60); //设置超时时间（单位秒）
        localConfig.setMaxMemSize(100); //设置最大内存（单位M）
        this.localConfig = localConfig;
    }

    /**
     * The local cache of the current request's tenant; the getOrCreate call returns the existing
     * cache for this region and type if there is one.
     */
    private LocalMemoryCache lcache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId() + region, type, localConfig);
    }

    public static SObjCacheService getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        lcache().put(key, value);
    }

    public String get(String key) {
        // Values are written only as strings by put, so the cast holds for entries stored through
        // this class.
        return (String)lcache().get(key);
    }

    public boolean contains(String key) {
        return lcache().contains(key);
    }

    public void remove(String key) {
        // The cache removes an array of keys, so the single key is wrapped in one.
        lcache().remove(new String[]{key});
    }
}
