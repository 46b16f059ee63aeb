/*
 * Exercises ThumbnailHelper's colour picking from thumbnails. getIconInfo takes the average colour
 * of the top or bottom band of an image, matches it to a palette group and stores the result;
 * computeAverageColor does the averaging with its own store; letterToGroup and loadColorScheme map
 * names to colour schemes. The first test writes a half-red, half-white PNG, reads both bands,
 * then deletes the file to show that later reads come from the "icp" store. The second serves a
 * PNG from a local HTTP server and counts requests to show the download happens once. Native
 * graphics mode lets real PNG encoding and pixel reads run.
 */
package com.brivevio.caster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** A thumbnail's top or bottom band picks the palette group and icon shade; results are cached in the store's "icp". */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailHelperTest {

    @Test
    public void bandColourPicksPaletteGroupAndIsCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File png = new File(context.getCacheDir(), "thumb.png");
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Rows 0 to 19 are a strong red and rows 20 to 39 are white, so band 0 and band 1 have
        // clearly different averages.
        for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) bmp.setPixel(x, y, y < 20 ? Color.rgb(244, 67, 54) : Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }

        // Both calls use the same key and path; only the band argument differs.
        ThumbnailHelper.IconInfo top = ThumbnailHelper.getIconInfo(context, "videos", png.getPath(), (byte) 0);
        ThumbnailHelper.IconInfo bottom = ThumbnailHelper.getIconInfo(context, "videos", png.getPath(), (byte) 1);
        assertEquals(Color.rgb(244, 67, 54), top.average);
        // The top band's group must equal the group matchIconForColor picks for the plain red, so
        // the two paths agree.
        assertEquals(ThumbnailHelper.matchIconForColor(Color.rgb(244, 67, 54)).group, top.group);
        assertEquals(Color.WHITE, bottom.average);
        // The returned info records which band it came from.
        assertEquals(1, bottom.position);
        assertTrue(top.group != bottom.group);

        // both bands are kept under "icp" and served without reading the image again
        String icp = new SettingsStore(context, "videos", true, (byte) 0).getString("icp", true);
        // The stored entry is keyed by the image path plus "_" and the band number.
        assertNotNull(new JSONObject(icp).optJSONObject(png.getPath() + "_0"));
        // With the image deleted, the next two calls can only succeed from the stored values.
        assertTrue(png.delete());
        assertEquals(top.average, ThumbnailHelper.getIconInfo(context, "videos", png.getPath(), (byte) 0).average);
        assertEquals(bottom.group, ThumbnailHelper.getIconInfo(context, "videos", png.getPath(), (byte) 1).group);
    }

    @Test
    public void remoteThumbnailIsDownloadedOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(33, 150, 243));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        final AtomicInteger hits = new AtomicInteger();
        // Binding to loopback port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request is counted, so the test can tell whether the second lookup fetched the
        // image again.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vi/x/hq.jpg";
            ThumbnailHelper.IconInfo icon = ThumbnailHelper.getIconInfo(context, "hqcp", url, (byte) 0);
            assertEquals(Color.rgb(33, 150, 243), icon.average);
            // The download is kept in the external cache dir under the decimal hash code of the
            // URL.
            assertTrue(new File(context.getExternalCacheDir(), Integer.toString(url.hashCode())).exists());
            assertEquals(icon.group, ThumbnailHelper.getIconInfo(context, "hqcp", url, (byte) 0).group);
            // Exactly one request arrived across both lookups.
            assertEquals(1, hits.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void averageIsCachedPerKeyPathAndBand() {
        Context context = RuntimeEnvironment.getApplication();
        // The image is 4 pixels wide and 8 tall, all blue except rows 0 and 1, which are green.
        Bitmap bmp = Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        for (int x = 0; x < 4; x++) { bmp.setPixel(x, 0, Color.GREEN); bmp.setPixel(x, 1, Color.GREEN); }
        // The top band is expected to give pure green even though only two of the eight rows are
        // green.
        assertEquals(Color.GREEN, ThumbnailHelper.computeAverageColor(context, bmp, (byte) 0, "music", "/a.jpg"));
        assertEquals(Color.BLUE, ThumbnailHelper.computeAverageColor(context, bmp, (byte) 1, "music", "/a.jpg"));
        // a later call with no bitmap is answered from the "<key>_avg" store
        assertEquals(Color.GREEN, ThumbnailHelper.computeAverageColor(context, null, (byte) 0, "music", "/a.jpg"));
        // A path with nothing stored and no bitmap gives 0.
        assertEquals(0, ThumbnailHelper.computeAverageColor(context, null, (byte) 0, "music", "/b.jpg"));
    }

    @Test
    public void lettersMapToColourSchemes() {
        Context context = RuntimeEnvironment.getApplication();
        // "apple" and "Sun" are expected to fall in the same group.
        assertEquals(ThumbnailHelper.letterToGroup("apple"), ThumbnailHelper.letterToGroup("Sun"));
        // A name starting with a digit and a null name both fall back to group 5.
        assertEquals(5, ThumbnailHelper.letterToGroup("7 songs"));
        assertEquals(5, ThumbnailHelper.letterToGroup(null));
        // The group for "o" is expected to load the red primary colour from resources.
        ThumbnailHelper.ColorScheme red = ThumbnailHelper.loadColorScheme(context.getResources(), ThumbnailHelper.letterToGroup("o"));
        assertEquals(ViewUtils.resolveColor(context.getResources(), R.color.primary_red), red.primaryColor);
        // A group number with no scheme gives a scheme whose primary colour is 0.
        assertEquals(0, ThumbnailHelper.loadColorScheme(context.getResources(), (byte) 40).primaryColor);
    }
}
