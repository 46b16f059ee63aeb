/*
 * Calls GalleryLoader against a fake MediaStore holding two images in /pics/trip and a thumbnail
 * row for image 2. It checks both the returned items and the queries the store recorded. The
 * search test reads its results synchronously, while the album test waits for a callback that must
 * arrive on the main looper.
 */
package com.brivevio.caster.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.MediaStore;

import com.brivevio.caster.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The gallery lists the MediaStore's images with their thumbnails, searched, sorted or by album. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeMediaStore store;

    @Before
    public void setUp() {
        store = FakeMediaStore.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only image 2 has a thumbnail row, so image 1 shows what the loader returns when none
        // exists.
        store.add(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id", 2L, "_data", "/thumbs/2.jpg");
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 1L, "_data", "/pics/trip/a.jpg", "datetaken", 100L);
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 2L, "_data", "/pics/trip/b.jpg", "datetaken", 300L);
    }

    @Test
    public void searchNewestFirstWithThumbnails() {
        GalleryLoader.ImageItem[] images = GalleryLoader.queryImages(app, (byte) 1, "trip", false, true);

        // Thumbnails are queried first. The second element of each recorded query is its
        // selection.
        assertEquals("kind = 1", store.queries.get(0)[1]);
        // The term is wrapped in % and bound twice, once for the album name and once for the file
        // path.
        assertArrayEquals(new String[] {"content://media/external/images/media", "bucket_display_name LIKE ? OR _data LIKE ?",
                "%trip%", "%trip%", "|", null}, store.queries.get(1));
        // Image 2, taken at 300, comes before image 1, taken at 100.
        assertEquals(2L, images[0].id);
        assertEquals("/pics/trip/b.jpg", images[0].path);
        assertEquals("/thumbs/2.jpg", images[0].thumbnailPath);
        assertEquals(1L, images[1].id);
        // A missing thumbnail gives an empty string, not null.
        assertEquals("", images[1].thumbnailPath);
    }

    @Test
    public void albumImagesArriveOnCallingThread() throws Exception {
        final GalleryLoader.ImageItem[][] result = new GalleryLoader.ImageItem[1][];
        GalleryLoader.loadBucketImagesAsync(app, "42", new GalleryLoader.ImagesCallback() {
            @Override
            public void onImagesLoaded(GalleryLoader.ImageItem[] images) {
                // The callback checks its own thread; if this fails, the failure surfaces while
                // the main looper is idled below.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                result[0] = images;
            }
        });
        // Waits up to about five seconds of real time, idling the main looper on each step so that
        // a posted result gets delivered.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(result[0]);
        assertArrayEquals(new String[] {"content://media/external/images/media", "BUCKET_ID = ?", "42", "|", ""},
                store.queries.get(1));
        // Both rows come back, and here the one taken at 100 comes first.
        assertEquals(2, result[0].length);
        assertEquals(100L, result[0][0].dateTaken);
    }
}
