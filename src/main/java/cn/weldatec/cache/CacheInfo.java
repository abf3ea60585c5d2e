/*
 * Reports an item count and the latest key held by a cache.
 */
package cn.weldatec.cache;

public interface CacheInfo {
    public int getCount();
    public String getLatestKey();
}
