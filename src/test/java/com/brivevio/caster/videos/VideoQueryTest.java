/*
 * Checks VideoQuery's loaders against a fake MediaStore that also records each query it receives.
 * loadVideos, loadBucketVideos and searchVideos return arrays directly. loadBucketsAsync instead
 * reports to a listener on the main looper, so that test polls the looper until a result arrives.
 * Two real temporary files stand for videos that exist on disk, and each test adds its rows
 * through addVideo.
 */
package com.brivevio.caster.videos;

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

import java.io.File;

/** The videos screen lists, sorts and groups the MediaStore's videos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoQueryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeMediaStore store;
    private File small;
    private File large;

    @Before
    public void setUp() throws Exception {
        // A fresh fake store for each test keeps rows and recorded queries from leaking between
        // tests.
        store = FakeMediaStore.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        small = File.createTempFile("small", ".mp4");
        large = File.createTempFile("large", ".mp4");
        // The files last for the whole run and are deleted only when the JVM exits.
        small.deleteOnExit();
        large.deleteOnExit();
    }

    private void addVideo(long id, String bucket, String path, String resolution) {
        // The bucket id is the lower-cased folder name, the duration is 90500, and the date taken
        // equals the row id.
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", id, "bucket_display_name", bucket,
                "bucket_id", bucket.toLowerCase(), "_data", path, "resolution", resolution, "duration", 90500, "datetaken", id);
    }

    @Test
    public void loadsExistingVideosLargestResolutionFirst() {
        addVideo(1, "Camera", small.getPath(), "1280x720");
        // This row points at a file that does not exist, so it is expected to be dropped even
        // though its resolution is the highest.
        addVideo(2, "Camera", small.getPath() + ".deleted", "3840x2160");
        addVideo(3, "Camera", large.getPath(), "1920x1080");

        VideoQuery.Video[] videos = VideoQuery.loadVideos(app, (byte) 2, false);

        assertEquals(2, videos.length);
        // With the missing file dropped, 1920x1080 comes before 1280x720.
        assertEquals(3L, videos[0].videoId);
        assertEquals(1920, videos[0].width);
        assertEquals(1080, videos[0].height);
        assertEquals(large.getName(), videos[0].fileName);
        // loadVideos keeps the stored duration as it is.
        assertEquals(90500, videos[0].duration);
        assertEquals(1L, videos[1].videoId);
    }

    @Test
    public void bucketVideosCarryTheirThumbnail() throws Exception {
        File thumb = File.createTempFile("thumb", ".jpg");
        thumb.deleteOnExit();
        addVideo(4, "Movies", large.getPath(), "");
        store.add(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "_data", thumb.getPath());

        VideoQuery.Video[] videos = VideoQuery.loadBucketVideos(app, "movies", false);

        // Each recorded query is the URI, the selection, its arguments, a "|" separator and the
        // sort order; the bucket query has a null sort order.
        assertArrayEquals(new String[] {"content://media/external/video/media", "bucket_id = ?", "movies", "|", null},
                store.queries.get(0));
        // A second query fetches the thumbnail for video 4.
        assertEquals("video_id = 4", store.queries.get(1)[1]);
        assertEquals(thumb.getPath(), videos[0].thumbPath);
        // Here the duration is in seconds: 90500 becomes 90, with the remainder dropped.
        assertEquals(90, videos[0].duration);
    }

    @Test
    public void searchMatchesFolderOrPathThroughLoader() {
        addVideo(5, "Holiday", large.getPath(), "640x480");

        VideoQuery.Video[] videos = VideoQuery.searchVideos(app, "holi", true);

        // The term is wrapped in % on both sides and matched against folder name and path alike,
        // with an empty sort order.
        assertArrayEquals(new String[] {"content://media/external/video/media", "bucket_display_name LIKE ? OR _data LIKE ?",
                "%holi%", "%holi%", "|", ""}, store.queries.get(0));
        assertEquals(5L, videos[0].videoId);
        // The width comes from parsing the resolution "640x480".
        assertEquals(640, videos[0].width);
    }

    @Test
    public void bucketsGroupVideosByFolderOnMainThread() throws Exception {
        addVideo(1, "Camera", small.getPath(), "");
        addVideo(2, "Movies", large.getPath(), "");
        addVideo(3, "Camera", large.getPath(), "");
        // A one-element array lets the anonymous listener hand its result back to the test.
        final VideoQuery.Bucket[][] result = new VideoQuery.Bucket[1][];

        VideoQuery.loadBucketsAsync(app, new VideoQuery.BucketListListener() {
            @Override
            public void onBucketsLoaded(VideoQuery.Bucket[] buckets) {
                // The listener must run on the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                result[0] = buckets;
            }
        });
        // Polls up to 500 times, about 5 seconds. The sleep gives the background load time to
        // finish, and the idle runs the callback it posted.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(result[0]);
        assertEquals(2, result[0].length);
        // Camera comes first and holds videos 1 and 3, with 3 second.
        assertEquals("Camera", result[0][0].name);
        assertEquals("camera", result[0][0].id);
        assertEquals(2, result[0][0].videos.length);
        assertEquals(3L, result[0][0].videos[1].videoId);
        assertEquals("Movies", result[0][1].name);
    }
}
