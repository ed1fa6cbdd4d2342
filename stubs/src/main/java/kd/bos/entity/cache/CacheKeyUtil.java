// Stand-in for the host platform's cache-key helper (kd.bos.entity.cache.CacheKeyUtil).
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** The account of the current request, used to keep caches of different accounts apart. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
