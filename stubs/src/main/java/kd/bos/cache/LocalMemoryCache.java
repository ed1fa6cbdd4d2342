// Stand-in for the host platform's local in-memory cache (kd.bos.cache.LocalMemoryCache): a Guava cache bounded
// by item count whose entries expire the configured number of seconds after they were put.
package kd.bos.cache;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public class LocalMemoryCache {

    private final Cache<String, Object> cache;

    LocalMemoryCache(CacheConfigInfo config) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().maximumSize(config.getMaxItemSize());
        if (config.getTimeout() > 0) {
            builder.expireAfterWrite(config.getTimeout(), TimeUnit.SECONDS);
        }
        this.cache = builder.build();
    }

    public void put(String key, String value) {
        if (value == null) {
            cache.invalidate(key);
        } else {
            cache.put(key, value);
        }
    }

    public Object get(String key) {
        return cache.getIfPresent(key);
    }

    public boolean contains(String key) {
        return cache.getIfPresent(key) != null;
    }

    public void remove(String[] keys) {
        cache.invalidateAll(Arrays.asList(keys));
    }
}
