/*
 * Calls the music browser's query layer directly against a fake MediaStore. Each test checks both
 * the query a call sends and how the returned rows become items. As asserted here, each recorded
 * query lists the URI, the selection, its arguments, a "|" marker and then the sort order. A plain
 * Application is enough because no activity is involved.
 */
package com.brivevio.caster.music.browse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.MediaStore;

import com.brivevio.caster.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The music browser's lists and album art come from MediaStore queries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaQueriesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeMediaStore store;

    @Before
    public void setUp() {
        // A fresh fake store for each test, so queries.get(0) is that test's first query.
        store = FakeMediaStore.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void songsSearchedByTitle() {
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 5L, "_data", "/music/love.mp3",
                "title", "Love", "artist", "Ann", "artist_id", 3L, "album_id", 9L, "duration", 215999, "album", "Hits");

        // Code 0 with "lo" searches song titles with a LIKE pattern, sorted by title.
        MediaQueries.MediaItem[] songs = MediaQueries.getFilteredMediaItems(app, (byte) 0, 0, "lo", false);

        assertArrayEquals(new String[] {"content://media/external/audio/media", "title LIKE ?", "%lo%", "|", "title ASC"},
                store.queries.get(0));
        assertEquals(1, songs.length);
        MediaQueries.MediaItem song = songs[0];
        assertEquals(2, song.type);
        assertEquals(5L, song.mediaId);
        assertEquals("/music/love.mp3", song.path);
        assertEquals("Love", song.title);
        assertEquals("Ann", song.subtitle);
        assertEquals(9L, song.albumId);
        assertEquals(3L, song.parentId);
        assertEquals("Hits", song.album);
        // 215999 ms is 215 whole seconds, 3 min 35 s, so the text truncates to 3:35 rather than
        // rounding to 3:36.
        assertEquals("3:35", song.duration);
    }

    @Test
    public void albumTracksThroughLoaderShowDurationAndArtist() {
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 6L, "_data", "/music/one.mp3",
                "title", "One", "artist", "Ann", "artist_id", 3L, "album_id", 9L, "duration", 65000, "album", "Hits");

        // Code 6 with id 9 lists album 9's tracks in track order.
        MediaQueries.MediaItem[] tracks = MediaQueries.getMediaItems(app, (byte) 6, 9, true);

        assertArrayEquals(new String[] {"content://media/external/audio/media", "ALBUM_ID = ?", "9", "|", "track ASC"},
                store.queries.get(0));
        // Here the duration goes to the subtitle (65000 ms gives 1:05) and the artist to the
        // description, unlike in search results.
        assertEquals("1:05", tracks[0].subtitle);
        assertEquals("Ann", tracks[0].description);
        assertEquals(3L, tracks[0].parentId);
    }

    @Test
    public void artistArtIsFirstAlbumWhoseArtFileExists() throws Exception {
        File art = File.createTempFile("art", ".jpg");
        // Album 7's art path ends in ".gone", a file never created, while album 8's file exists,
        // so under the first-existing-art rule 8 is returned.
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album_id", 0L);
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album_id", 7L);
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album_id", 8L);
        store.add(android.net.Uri.parse("content://media/external/audio/albumart/7"), "_data", art.getPath() + ".gone");
        store.add(android.net.Uri.parse("content://media/external/audio/albumart/8"), "_data", art.getPath());

        assertEquals(8L, MediaQueries.getArtistAlbumId(app, 3));
        // The artist id is passed as the first selection argument.
        assertEquals("3", store.queries.get(0)[2]);
        art.delete();
    }

    @Test
    public void nothingIsQueriedWithoutStoragePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 5L);

        // Without permission, a list comes back empty, a count comes back as -1, and the store
        // sees no query at all.
        assertEquals(0, MediaQueries.getMediaItems(app, (byte) 0, 0, false).length);
        assertEquals(-1, MediaQueries.countAlbumSongs(app, 9, false));
        assertEquals(0, store.queries.size());
    }
}
