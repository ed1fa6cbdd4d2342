// Stand-in for the host platform's reference-object cache switch (kd.bos.orm.datamanager.
// CachedLoadReferenceObjectManager): a per-thread flag telling the ORM not to serve referenced basedata from a cache.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    private static final ThreadLocal<Boolean> REF_BASEDATA_CACHE_DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void disableRefBasedataCache(boolean disable) {
        REF_BASEDATA_CACHE_DISABLED.set(disable);
    }
}
