/*
 * Serves fixed bytes from a local HTTP server, places one image item pointing at it in the shared
 * GalleryState, and starts RemoteImageViewerActivity at index 0. The test then waits for a file
 * named by the URL's hashCode to appear in the external cache directory, and checks that its bytes
 * equal the served ones and that the pager holds one page.
 */
package com.brivevio.caster.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.gallerystate.GalleryState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

/** The remote image viewer downloads the shown network image into the cache, as the network browser opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class RemoteImageViewerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fixed response body; the cached file must equal it byte for byte.
     */
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Granted before the activity starts, ahead of the download that writes into the external
        // cache directory.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /photo.png is served; other paths get no handler.
        server.createContext("/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, PICTURE.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(PICTURE); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void shownNetworkImageIsDownloadedIntoTheCache() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
        GalleryLoader.ImageItem item = new GalleryLoader.ImageItem();
        item.path = url;
        item.name = "photo.png";
        // as NetworkBrowserActivity.openImageViewer hands a UPnP image over
        GalleryState state = GalleryState.getInstance();
        state.setItems(new GalleryLoader.ImageItem[] {item});
        state.setMediaType((byte) 1);
        state.setPosition(0);
        // The intent carries only the index 0; the item itself is handed over through the
        // GalleryState filled above.
        Intent intent = new Intent(app, RemoteImageViewerActivity.class).putExtra("imageviewer:showimage", 0);

        RemoteImageViewerActivity viewer = Robolectric.buildActivity(RemoteImageViewerActivity.class, intent).setup().get();
        // The expected file name is String.hashCode of the full URL, which includes the port the
        // server picked, so the name can differ from run to run.
        File cached = new File(app.getExternalCacheDir(), String.valueOf(url.hashCode()));
        // Up to 50 rounds of 100 ms of looper time plus 20 ms of real sleep while the background
        // download runs.
        for (int i = 0; i < 50 && !cached.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A further second of looper time lets work posted after the file appeared run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // One item in GalleryState gives one page.
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.image_viewer_pager)).getAdapter().getCount());
        assertTrue("downloaded", cached.exists());
        assertArrayEquals(PICTURE, Files.readAllBytes(cached.toPath()));
    }
}
