/*
 * Keeps decoded bitmaps in memory under string keys and maps keys to file names in a folder.
 * putBitmap adds each bitmap's byte size to a running total and then calls trimToSize, which
 * evicts from the least recently used end of an access-ordered map. The size limit and the folder
 * are both fixed in the constructor.
 */
package com.brivevio.caster.util;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory based bitmap caching class that also maps keys to files in a disk cache folder.
 */

public class BitmapCache {

    /**
     * The true flag gives access order, so iteration runs from the least to the most recently read
     * or written entry.
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));

    /**
     * Limit in bytes, used only when no folder is given; otherwise a quarter of the maximum heap.
     */
    private long maxSize = 1000000L;
    private File cacheDir;
    private long currentSize = 0;

    public BitmapCache(final File cacheDirIn) {
        cacheDir = cacheDirIn;

        if (cacheDir != null) {
            // allow the memory cache to use at most 1/4 of the max memory
            maxSize = Runtime.getRuntime().maxMemory() / 4;

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // files are kept in an img subfolder
            File imgDir = new File(cacheDir, "img");
            if (!imgDir.exists()) {
                imgDir.mkdirs();
            }

            // From here on cacheDir points at the img subfolder, so getCacheFile builds its paths
            // inside it.
            cacheDir = imgDir;
        }
    }

    public Bitmap getBitmap(final String urlStringIn) {
        try {
            // containsKey leaves the order as it is; the get below moves the entry to the newest
            // end.
            if (cache.containsKey(urlStringIn)) {
                //LEAST-RECENTLY-USED ordering
                return cache.get(urlStringIn);
            }
        } catch (Throwable t) {
        }

        return null;
    }

    public void putBitmap(final String urlStringIn, final Bitmap bm) {
        try {
            if (cache.containsKey(urlStringIn)) {
                // The old bitmap's size is taken off first, so a replaced key is not counted
                // twice.
                currentSize -= sizeOf(cache.get(urlStringIn));
            }
            cache.put(urlStringIn, bm);
            currentSize += sizeOf(bm);
            trimToSize();
        } catch (Throwable t) {
        }
    }

    private void trimToSize() {
        // least recently used
        if (currentSize > maxSize) {
            // Example: with a limit of 1000 and a total of 1200, the oldest entries go until the
            // total is 1000 or less; a single bitmap over the limit evicts everything, itself
            // included.
            Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();
            Map.Entry<String, Bitmap> mapEntry;

            while (iterator.hasNext()) {
                mapEntry = iterator.next();
                currentSize -= sizeOf(mapEntry.getValue());
                iterator.remove();
                // finish trimming
                if (currentSize <= maxSize) {
                    break;
                }
            }
        }
    }

    public void clear() {
        try {
            cache.clear();
            currentSize = 0;
        } catch (Throwable t) {
        }
    }

    /**
     * Bytes as row stride times height; null counts as zero.
     */
    private long sizeOf(final Bitmap imgIn) {
        return (imgIn != null) ? imgIn.getRowBytes() * imgIn.getHeight() : 0;
    }

    public File getCacheFile(final String fileKeyIn) {
        // The file name is the key's hashCode in decimal, possibly negative, so keys with equal
        // hashes share one file.
        return (cacheDir != null && fileKeyIn != null) ? new File(cacheDir, String.valueOf(fileKeyIn.hashCode())) : null;
    }
}
