/*
 * Exercises SettingsStore as named stores of two kinds, KIND_CACHE and KIND_DATA. A cached value
 * carries an expiry: normal reads return null once it passes, while a read that allows stale data
 * still returns the old value. A negative lifetime is taken as hours. Keys stay inside the store
 * that wrote them, and both remove and writing null drop a key.
 */
package com.brivevio.caster.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The named stores behind the YouTube/Vimeo response caches, favourites and playlists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cachedValueExpiresButStaysReadableAsFallback() throws Exception {
        SettingsStore cache = new SettingsStore(context, "youtube", true, SettingsStore.KIND_CACHE);
        String json = "{\"items\":[\n1,2]}";
        // Stored with a 50 ms lifetime, so the 120 ms sleep below is enough to pass it.
        cache.putString("feed/popular", json, 50L);
        assertEquals(json, cache.getString("feed/popular", false));
        Thread.sleep(120);
        // After expiry the non-stale read and find both return null, while the stale read on the
        // next line still returns the full JSON.
        assertNull(cache.getString("feed/popular", false));
        assertNull(cache.find("feed/popular", false));
        assertEquals(json, cache.getString("feed/popular", true));

        long before = System.currentTimeMillis();
        // A lifetime of -4 is read as 4 hours: 4 * 3600_000 = 14,400,000 ms, so the expiry must
        // lie between before + 14,400,000 and now + 14,400,000.
        cache.putString("channel", "x", -4L);
        long expires = cache.find("channel", false);
        assertTrue(expires >= before + 4 * 3600_000L && expires <= System.currentTimeMillis() + 4 * 3600_000L);

        // Allowing stale data does not invent values; a key never stored is still null.
        assertNull(cache.getString("never stored", true));
    }

    @Test
    public void keysBelongToOneStoreAndRemoveDropsThem() {
        SettingsStore vimeo = new SettingsStore(context, "vimeo", true, SettingsStore.KIND_CACHE);
        // "vimeo_avg" shares a prefix with "vimeo", yet its key does not show up in
        // vimeo.getKeys().
        SettingsStore thumbs = new SettingsStore(context, "vimeo_avg", true, SettingsStore.KIND_CACHE);
        vimeo.putString("auth_user_feed", "a");
        vimeo.putString("sum_auth_user_feed", "b");
        thumbs.putString("/sdcard/t.jpgT", "c");
        SettingsStore playlists = new SettingsStore(context, "playlists", true, SettingsStore.KIND_DATA);
        playlists.putString("Road trip", "[]");

        String[] keys = vimeo.getKeys();
        Arrays.sort(keys);
        assertArrayEquals(new String[] {"auth_user_feed", "sum_auth_user_feed"}, keys);
        assertArrayEquals(new String[] {"Road trip"}, playlists.getKeys());

        vimeo.remove("auth_user_feed");
        // Writing null removes the key, which the empty key list on the next line proves.
        vimeo.putString("sum_auth_user_feed", null);
        assertEquals(0, vimeo.getKeys().length);
        // Removing keys from "vimeo" leaves the separate store untouched.
        assertEquals("c", thumbs.getString("/sdcard/t.jpgT", false));
    }
}
