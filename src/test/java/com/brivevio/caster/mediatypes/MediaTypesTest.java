/*
 * Exercises two helpers that share the MediaTypes name. The mediatypes one decides whether two
 * items are the same, picks list icons and classifies file extensions. The util one maps a
 * one-byte type code to a title, a short code, an icon, a player activity and a category. Each
 * test builds its own inputs and uses the Robolectric application only for resources.
 */
package com.brivevio.caster.mediatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.videos.player.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Same-item test, item icons and extension lists (mediatypes), and the type-code table (util). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class MediaTypesTest {

    /**
     * Fills only group, path, id and album id, so every other field, such as thumb, keeps its
     * default; the icon test relies on this until it sets a thumbnail.
     */
    private static MediaItem item(int group, String path, long id, long albumId) {
        MediaItem m = new MediaItem();
        m.group = (byte) group;
        m.path = path;
        m.id = id;
        m.albumId = albumId;
        return m;
    }

    @Test
    public void sameItemComparesByGroupRule() {
        // Under group 0 the path decides: ids 1 and 2 differ, yet the two items count as the same.
        assertTrue(MediaTypes.isSameItem(item(0, "/v/a.mp4", 1, 0), item(0, "/v/a.mp4", 2, 0)));
        // A differing group rules the pair out even when path and id agree.
        assertFalse(MediaTypes.isSameItem(item(0, "/v/a.mp4", 1, 0), item(17, "/v/a.mp4", 1, 0)));
        assertTrue(MediaTypes.isSameItem(item(3, "x", 1, 9), item(3, "y", 2, 9)));     // albums by album id
        assertTrue(MediaTypes.isSameItem(item(5, "x", 4, 0), item(5, "y", 4, 0)));     // playlists by id
        assertFalse(MediaTypes.isSameItem(item(7, null, 0, 0), item(7, null, 0, 0)));  // no path, never the same
        assertFalse(MediaTypes.isSameItem(null, item(0, "a", 0, 0)));
    }

    @Test
    public void itemIconPrefersThumbnailsThenGroup() {
        Context context = RuntimeEnvironment.getApplication();
        // Reused and changed below, so the second lookup differs from the first only by its
        // thumbnail.
        MediaItem video = item(12, "123", 0, 0);
        MediaTypes.ItemIcon icon = MediaTypes.getItemIcon(context, video);
        assertEquals(R.drawable.vector_vimeo, icon.drawable);
        assertEquals(R.color.primary_vimeo, icon.color);
        video.thumb = "http://127.0.0.1/t.jpg";
        icon = MediaTypes.getItemIcon(context, video);
        // Once a thumbnail exists, the icon carries its URL as text and its drawable drops to 0,
        // so a thumbnail wins over the group's vector.
        assertEquals("http://127.0.0.1/t.jpg", icon.text);
        assertEquals(0, icon.drawable);
        assertEquals(0, MediaTypes.getItemIcon(context, item(17, "/p/a.jpg", 0, 0)).layout);
        assertEquals(R.drawable.vector_favourite_marked, MediaTypes.getItemIcon(context, null).drawable);
    }

    @Test
    public void extensionsAreCaseInsensitive() {
        // Upper-case MKV still matches, so extension lookups ignore case.
        assertTrue(MediaTypes.isVideo("MKV"));
        assertTrue(MediaTypes.isAudio("flac"));
        assertTrue(MediaTypes.isImage("webp"));
        assertFalse(MediaTypes.isMedia("txt"));
        assertFalse(MediaTypes.isMedia(null));
        assertTrue(MediaTypes.isVideo("wmv"));
        // isVideo accepts wmv while the playable list lacks it, so recognising a video is a wider
        // test than being able to play it.
        assertFalse(MediaTypes.contains(MediaTypes.playableVideoExtensions(), "wmv"));
    }

    @Test
    public void typeCodesGiveTitleIconActivityAndCategory() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(res.getString(R.string.videos), com.brivevio.caster.util.MediaTypes.getTitle(res, (byte) 0));
        assertEquals("vid", com.brivevio.caster.util.MediaTypes.getCode((byte) 0));
        assertEquals("alb", com.brivevio.caster.util.MediaTypes.getCode((byte) 3));
        // A code with no short name falls back to its decimal text, so 99 gives "99".
        assertEquals("99", com.brivevio.caster.util.MediaTypes.getCode((byte) 99));
        assertEquals(VideoPlayerActivity.class, com.brivevio.caster.util.MediaTypes.getActivityClass((byte) 1));
        assertEquals(MusicPlayerActivity.class, com.brivevio.caster.util.MediaTypes.getActivityClass((byte) 5));
        // A code with no player activity yields null rather than a default class.
        assertNull(com.brivevio.caster.util.MediaTypes.getActivityClass((byte) 99));
        assertEquals(1, com.brivevio.caster.util.MediaTypes.getCategory((byte) 16));
        assertTrue(com.brivevio.caster.util.MediaTypes.getIconRes((byte) 2) != 0);
        assertTrue(com.brivevio.caster.util.MediaTypes.isAudio((byte) 6));
        assertFalse(com.brivevio.caster.util.MediaTypes.isAudio((byte) 0));
    }
}
