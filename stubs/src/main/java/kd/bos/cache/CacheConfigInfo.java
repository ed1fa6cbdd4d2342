// Stand-in for the host platform's cache settings (kd.bos.cache.CacheConfigInfo).
package kd.bos.cache;

public class CacheConfigInfo {

    private int maxItemSize = 10000;
    private int maxMemSize;
    private int timeout;

    /** Most entries kept; the oldest go first. */
    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    /** Memory budget in MB: kept for information only, the stand-in bounds the cache by item count. */
    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    /** Seconds an entry lives after it was put; 0 or less means no expiry. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
