/*
 * Serves one small bitmap of a single colour from a local HTTP server and drives ImageLoader
 * against it, counting requests to tell network loads from cache hits. Loads finish on a
 * background thread and report on the main looper, so each test polls, sleeping and idling that
 * looper between checks. Native graphics mode makes bitmap pixels real, so a loaded image can be
 * told from a placeholder by its colour. Storage permissions are granted in setup, before any
 * loader is built.
 */
package com.brivevio.caster.image.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.brivevio.caster.AppLauncher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Images are fetched once over HTTP, then served from memory and from the disk cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private HttpServer server;
    /**
     * Incremented by each request the server answers; comparing it with the number of distinct
     * URLs shows whether later loads used a cache.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private String url;

    @Before
    public void serveImage() throws Exception {
        // A 16x16 bitmap in one colour, encoded as PNG, so any pixel read back can be compared
        // with 0xFF3366CC.
        Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free loopback port; the real one is read back into url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so the ?1 and ?2 variants in the batch test get the
        // same picture.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        server.stop(0); // a second stop is harmless
    }

    /**
     * Polls up to 200 times, 20 ms apart (about four seconds), idling the main looper each round
     * so posted callbacks run; returns null if no bitmap arrived.
     */
    private static Bitmap await(Bitmap[] result) throws InterruptedException {
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    /** The served picture, not the transparent placeholder, is on the view. */
    private static boolean shows(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF3366CC;
    }

    @Test
    public void loadsOverHttpThenFromMemoryAndDisk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader(context);
        ImageView view = new ImageView(context);
        final Bitmap[] result = new Bitmap[1];
        // The callback receives the decoded bitmap; a one-element array lets the lambda write a
        // result the test can read.
        loader.loadWithCallback(url, view, (v, bitmap) -> result[0] = bitmap);
        Bitmap first = await(result);
        assertNotNull(first);
        assertEquals(0xFF3366CC, first.getPixel(0, 0));
        assertTrue(shows(view));
        // Exactly one request so far, the baseline for the cache checks below.
        assertEquals(1, hits.get());

        // memory cache: shown at once, on the calling thread
        ImageView second = new ImageView(context);
        loader.load(url, second);
        // No waiting happens here, so the drawable must already be set when load returns, and its
        // bitmap is compared with the first one.
        assertEquals(first, ((BitmapDrawable) second.getDrawable()).getBitmap());

        // another loader (another screen) finds the downloaded file in the disk cache
        ImageLoader other = new ImageLoader(context);
        final Bitmap[] again = new Bitmap[1];
        other.loadWithCallback(url, new ImageView(context), (v, bitmap) -> again[0] = bitmap);
        assertNotNull(await(again));
        // Still one request: the second loader did not go to the network.
        assertEquals(1, hits.get());
        assertTrue(ImageLoader.getImageCacheDir(context).isDirectory());
    }

    @Test
    public void batchShowsAllOnceDone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader(context);
        ImageView first = new ImageView(context), second = new ImageView(context);
        // The ?1 and ?2 suffixes make two distinct URLs for the same picture, so each needs its
        // own download.
        loader.loadBatch(new ImageLoader.ImageRequest[] {
                new ImageLoader.ImageRequest(url + "?1", first, null, false),
                new ImageLoader.ImageRequest(url + "?2", second, null, false)});
        // Waits for both views to show the served colour, about four seconds at most.
        for (int i = 0; i < 200 && !(shows(first) && shows(second)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shows(first));
        assertTrue(shows(second));
        // Two requests, one per distinct URL.
        assertEquals(2, hits.get());
    }

    @Test
    public void failuresGiveEmptyResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader(context);
        final boolean[] called = new boolean[1];
        final Bitmap[] got = new Bitmap[1];
        ImageView view = new ImageView(context);
        // called is checked without waiting, so an empty URL must report at once, on the calling
        // thread, with a null bitmap.
        loader.loadWithCallback("", view, (v, bitmap) -> { called[0] = true; got[0] = bitmap; });
        assertTrue(called[0]);
        assertNull(got[0]);
        // an unreachable image reports empty too
        server.stop(0);
        called[0] = false;
        // Only that the callback ran is checked here, not what bitmap it got.
        loader.loadWithCallback(url.replace("thumb", "gone"), view, (v, bitmap) -> called[0] = true);
        for (int i = 0; i < 200 && !called[0]; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(called[0]);
    }
}
