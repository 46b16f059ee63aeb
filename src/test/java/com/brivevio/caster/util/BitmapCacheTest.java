/*
 * Checks BitmapCache's in-memory store against its byte budget and least-recently-used eviction.
 * It also checks where cache files are placed for a directory given to the constructor, and that a
 * null directory gives no file.
 */
package com.brivevio.caster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Thumbnails stay in memory within a byte budget, least recently used first out, and map to cache files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapCacheTest {

    @Test
    public void evictsLeastRecentlyUsedOverBudget() {
        BitmapCache cache = new BitmapCache(null); // budget 1,000,000 bytes
        // Each 250×250 ARGB_8888 bitmap takes 250 × 250 × 4 = 250,000 bytes, so four of them fill
        // the 1,000,000-byte budget exactly.
        Bitmap a = quarterMegabyte(), b = quarterMegabyte(), c = quarterMegabyte(), d = quarterMegabyte();
        cache.putBitmap("a", a);
        cache.putBitmap("b", b);
        cache.putBitmap("c", c);
        cache.putBitmap("c", c); // replacing counts once
        cache.putBitmap("d", d);
        assertSame(a, cache.getBitmap("a")); // a becomes the most recent

        // A fifth bitmap brings the total to 1,250,000 bytes, over budget, so the least recently
        // used entry goes. After a was read, that entry is b.
        cache.putBitmap("e", quarterMegabyte());
        assertNull(cache.getBitmap("b"));
        assertSame(a, cache.getBitmap("a"));
        assertSame(c, cache.getBitmap("c"));
        assertSame(d, cache.getBitmap("d"));
    }

    @Test
    public void cacheFilesLiveInImgFolder() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        File file = new BitmapCache(dir).getCacheFile("https://i.ytimg.com/vi/x/hq.jpg");
        // A file lives in an img subfolder and is named by the key's String.hashCode. A cache
        // built without a directory returns null.
        assertEquals(new File(dir, "img"), file.getParentFile());
        assertEquals(String.valueOf("https://i.ytimg.com/vi/x/hq.jpg".hashCode()), file.getName());
        assertNull(new BitmapCache(null).getCacheFile("k"));
    }

    private static Bitmap quarterMegabyte() {
        return Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
    }
}
