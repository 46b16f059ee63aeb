/*
 * Builds share items from one song with MediaShare.fromSongs, stores them in the MediaRecordCache
 * singleton and looks them up by path. The lookup ignores letter case and returns null when
 * nothing matches. The item it finds carries the song's description in detail, its file size in
 * timestamp and a path taken from the prefix passed in.
 */
package com.brivevio.caster.services.media.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.model.MediaShare;
import com.brivevio.caster.localnetwork.model.NetworkSource;
import com.brivevio.caster.music.browse.MediaQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The SMB proxy finds the share item a cast request names by its path, whatever its case. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaRecordCacheTest {

    @Test
    public void proxyFindsQueuedItemByPathIgnoringCase() {
        MediaQueries.MediaItem song = new MediaQueries.MediaItem();
        song.title = "Song";
        song.path = "/Music/Song.mp3";
        song.description = "smb://127.0.0.1/music/Song.mp3";
        song.fileSize = 5000; // the proxy sends it as the stream length
        List<MediaShare> shares = MediaShare.fromSongs(new MediaQueries.MediaItem[] {song},
                new NetworkSource(new Host()), "music/");
        MediaRecordCache.getInstance().setNetworkItems(shares);

        // The query differs from the stored path in the case of the folder, the file name and the
        // extension, and still matches.
        MediaShare found = MediaRecordCache.getInstance().findNetworkItemByName("/music/song.MP3");
        assertEquals("smb://127.0.0.1/music/Song.mp3", found.detail);
        assertEquals(5000, found.timestamp);
        assertEquals("music", found.path);
        // An unknown name returns null, so callers must check before using the result.
        assertNull(MediaRecordCache.getInstance().findNetworkItemByName("/Music/Other.mp3"));
    }
}
