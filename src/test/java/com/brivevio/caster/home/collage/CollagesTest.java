/*
 * Tests the two collage builders by calling run() directly on the test thread. Each builder hands
 * its result to the shared callback through a main-looper handler, and the callback records the
 * saved path and the bitmap. await() pumps the looper until enough results have arrived, and the
 * saved files are then decoded to check their size. The native graphics mode makes the Bitmap
 * encoding and decoding real, so the sizes are real.
 */
package com.brivevio.caster.home.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.gallery.GalleryLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The album-art collage of the music card and the picture collage of the gallery card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends one entry to both lists, so index i holds the i-th result. A null path
     * means no collage was made.
     */
    private final List<String> paths = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The storage state is set to mounted for the builders, alongside the read permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage is there
    }

    private String picture(String name, int size, int color) throws IOException {
        return picture(name, size, size, color);
    }

    /**
     * Writes a solid-colour PNG of the given size to the app's files directory and returns its
     * path.
     */
    private String picture(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Records each result rather than checking it, so tests can compare results across runs.
     */
    private final CollageLoader.CollageCallback callback = new CollageLoader.CollageCallback() {
        @Override
        public void onCollageReady(String path, Bitmap bitmap) {
            paths.add(path);
            bitmaps.add(bitmap);
        }
    };

    private void await(int results) throws InterruptedException {
        // Waits at most 200 rounds of 10 ms, about 2 s, and stops once the wanted number of
        // results has arrived. It never fails by itself, so a late result shows up as an
        // out-of-range get() afterwards.
        for (int i = 0; i < 200 && paths.size() < results; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void albumArtCollageIsDrawnSavedAndThenReused() throws Exception {
        String[] albums = new String[6];
        // Six square 200 px covers, each in a different colour.
        for (int i = 0; i < albums.length; i++) albums[i] = picture("album" + i + ".png", 200, Color.rgb(40 * i, 90, 200 - 30 * i));

        // The width asked for is 300, and the last argument is passed as the byte 4.
        new CollageLoader(context, 300, albums, new Handler(Looper.getMainLooper()), callback, (byte) 4).run();
        await(1);
        assertNotNull("the collage is saved", paths.get(0));
        Bitmap saved = BitmapFactory.decodeFile(paths.get(0));
        // The width matches the 300 asked for, and the height comes out at 200.
        assertEquals(300, saved.getWidth()); // three tiles of 100 by two
        assertEquals(200, saved.getHeight());

        // the saved collage is handed out again without drawing a new one
        new CollageLoader(context, 300, albums, new Handler(Looper.getMainLooper()), callback, (byte) 4).run();
        await(2);
        // The second result gives the same saved path with a null bitmap, so the file is handed
        // back without a new drawing.
        assertEquals(paths.get(0), paths.get(1));
        assertNull(bitmaps.get(1));
    }

    @Test
    public void tooFewAlbumsOrNoPermissionGiveNoCollage() throws Exception {
        // Five covers, one fewer than the first test, give a null path.
        String[] albums = new String[5];
        for (int i = 0; i < albums.length; i++) albums[i] = picture("album" + i + ".png", 200, Color.BLUE);
        new CollageLoader(context, 300, albums, new Handler(Looper.getMainLooper()), callback, (byte) 4).run();
        await(1);
        assertNull(paths.get(0));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With read permission denied and an empty picture array, the gallery builder also gives a
        // null path.
        new CollageWorker(context, 300, new GalleryLoader.ImageItem[0], new Handler(Looper.getMainLooper()), callback).run();
        await(2);
        assertNull(paths.get(1));
    }

    @Test
    public void galleryCollageIsDrawnFromThePictures() throws Exception {
        GalleryLoader.ImageItem[] images = new GalleryLoader.ImageItem[7];
        for (int i = 0; i < images.length; i++) {
            images[i] = new GalleryLoader.ImageItem();
            // photos as cameras take them (4:3), large and small
            images[i].path = i % 2 == 0 ? picture("photo" + i + ".png", 240, 180, Color.rgb(30 * i, 200, 120))
                    : picture("photo" + i + ".png", 80, 60, Color.rgb(200, 30 * i, 120));
            images[i].thumbnailPath = images[i].path;
        }

        // Seven pictures of mixed sizes still give a saved 300 by 200 collage, checked on the
        // decoded file.
        new CollageWorker(context, 300, images, new Handler(Looper.getMainLooper()), callback).run();
        await(1);
        assertNotNull("the collage is saved", paths.get(0));
        assertTrue(new File(paths.get(0)).exists());
        Bitmap saved = BitmapFactory.decodeFile(paths.get(0));
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }
}
