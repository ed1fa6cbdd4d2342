package kd.hrmp.hrss.business.domain.search.service.common;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SObjCacheService {

    private static final Log LOGGER = LogFactory.getLog(SObjCacheService.class);

    /** 租户+模块  , 用于区分做缓存隔离用 **/
    private static String region = CacheKeyUtil.getAcctId()+ "hrmp_hrss_LocalCacheService";

    /** 缓存类型  **/
    private static String type = "sobj_conf";

    /** 本地缓存   **/
    private LocalMemoryCache lcache;

    private static SObjCacheService instance = new SObjCacheService();

    /**
     * The cache holds up to 500 items and 100 MB, and entries expire after one hour.
     */
    private SObjCacheService() {
        CacheConfigInfo localConfig = new CacheConfigInfo();
        localConfig.setMaxItemSize(500); //设置最大缓存条数
        localConfig.setTimeout(60 * 60); //设置超时时间（单位秒）
        localConfig.setMaxMemSize(100); //设置最大内存（单位M）
        // The getOrCreate call returns the existing cache for this region and type if there is
        // one.
        this.lcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, type, localConfig);
    }

    public static SObjCacheService getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        this.lcache.put(key, value);
    }

    public String get(String key) {
        return (String)this.lcache.get(key);
    }

    public boolean contains(String key) {
        return this.lcache.contains(key);
    }

    public void remove(String key) {
        // The cache API takes an array of keys; one key is removed here.
        this.lcache.remove(new String[]{key});
    }
}
