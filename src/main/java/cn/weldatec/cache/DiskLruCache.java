/*
 * Stores string values by key, one file per key, named with a prefix plus the URL-encoded key. It
 * tracks the files in an access-ordered map and keeps a running total of their bytes. Opening the
 * cache rebuilds the index from files already in the folder, ordered by modification time. put
 * writes the file, updates the total and trims entries from the least recently used end, while get
 * moves an entry to the most recent end. Every public instance method is synchronized on the cache
 * object.
 */
package cn.weldatec.cache;

import android.content.Context;

import cn.weldatec.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps strings by key, one file per key in a cache folder. Once the files together pass the
 * byte limit, the least recently used entries are deleted.
 */
public class DiskLruCache {
    private static final String CACHE_FILENAME_PREFIX = "cache_";
    private static final String CHARSET = "UTF-8";

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, exposed as a default limit for callers of openCache.
     */
    public static final long maxCacheByteSize = 1024 * 1024 * 2;

    private final File mCacheDir;
    private final long mMaxCacheByteSize;
    /**
     * Sum of the lengths of the indexed files. flushCache compares it against mMaxCacheByteSize.
     */
    private long mCacheByteSize = 0;
    /**
     * key -> cache file, in access order (least recently used first)
     */
    private final LinkedHashMap<String, File> mLinkedHashMap =
            new LinkedHashMap<String, File>(32, 0.75f, true);

    private DiskLruCache(File cacheDir, long maxByteSize) {
        mCacheDir = cacheDir;
        mMaxCacheByteSize = maxByteSize;
        // Files left from an earlier run are indexed, oldest first.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            // Inserting the files oldest first puts the oldest file at the least recently used end
            // of the access-ordered map.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
                }
            });
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(CACHE_FILENAME_PREFIX)) {
                    try {
                        // A name that fails to decode has its file deleted instead of indexed.
                        // Files without the prefix are left alone and not counted.
                        String key = URLDecoder.decode(name.substring(CACHE_FILENAME_PREFIX.length()), CHARSET);
                        mLinkedHashMap.put(key, file);
                        mCacheByteSize += file.length();
                    } catch (Exception e) {
                        file.delete();
                    }
                }
            }
        }
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new DiskLruCache(cacheDir, maxByteSize);
    }

    public synchronized String get(String key) {
        // With access order, this lookup counts as a use, even when the file has since vanished.
        File file = mLinkedHashMap.get(key);
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            // Any IOException gives null, the same result as a miss.
            return Utils.readStream(new FileInputStream(file), CHARSET);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void put(String key, String data) {
        if (key == null || data == null) {
            return;
        }
        File file;
        try {
            // URL encoding keeps characters such as '/' out of the filename. Example: key "a/b c"
            // becomes "cache_a%2Fb+c".
            file = new File(mCacheDir, CACHE_FILENAME_PREFIX + URLEncoder.encode(key, CHARSET));
        } catch (UnsupportedEncodingException e) {
            return;
        }
        // The new write reuses the same path, so the old length must be subtracted before the file
        // is overwritten.
        File old = mLinkedHashMap.remove(key);
        if (old != null) {
            mCacheByteSize -= old.length();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data.getBytes(CHARSET));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // By this point the key is already out of the index, and the partial file is deleted,
            // so a failed write drops the entry entirely.
            file.delete();
            return;
        }
        mLinkedHashMap.put(key, file);
        mCacheByteSize += file.length();
        flushCache();
    }

    /**
     * Deletes least recently used files until the total is within the limit. The newest entry is
     * always kept.
     */
    private void flushCache() {
        Iterator<Map.Entry<String, File>> iter = mLinkedHashMap.entrySet().iterator();
        // The iterator walks from least recently used. The size > 1 guard keeps the entry just
        // written, even if it alone exceeds the limit. Example: with a 2 MiB limit, 1.5 MiB stored
        // and a new 1 MiB entry, the total is 2.5 MiB, and old entries are deleted until the total
        // is at most 2 MiB or only the new entry is left.
        while (mCacheByteSize > mMaxCacheByteSize && mLinkedHashMap.size() > 1 && iter.hasNext()) {
            File file = iter.next().getValue();
            mCacheByteSize -= file.length();
            file.delete();
            iter.remove();
        }
    }

    /**
     * Deletes every prefixed file in the folder, including files that were never indexed, then
     * resets the index and the byte total.
     */
    public synchronized void clearCache() {
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(CACHE_FILENAME_PREFIX)) {
                    file.delete();
                }
            }
        }
        mLinkedHashMap.clear();
        mCacheByteSize = 0;
    }
}
