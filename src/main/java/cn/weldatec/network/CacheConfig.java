/*
 * Byte codes for where response data is cached; CACHE_IN_MEMORY_AND_FILE (3) equals the memory
 * code (1) combined with the file code (2) by OR.
 */
package cn.weldatec.network;

public class CacheConfig {
    /**
     * 不做数据缓存
     */
    public static final byte CACHE_NONE = 0;
    /**
     * 缓存到内存
     */
    public static final byte CACHE_IN_MEMORY = 1;
    /**
     * 缓存到文件
     */
    public static final byte CACHE_IN_FILE = 2;
    /**
     * 缓存到内存和文件
     */
    public static final byte CACHE_IN_MEMORY_AND_FILE = 3;
}
