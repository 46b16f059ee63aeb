/*
 * Checks how MediaItem converts: a JSON round trip that keeps nested members, feed entries that
 * map to different groups by their source byte and convert back, local video, gallery and music
 * records in both directions, and an availability check that looks at local files only. The group
 * numbers asserted are codes set by MediaItem, for instance 0 for a local video, 2 for a track, 7
 * and 12 for feed entries from sources 0 and 1, and 17 for a gallery image.
 */
package com.brivevio.caster.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.hqcp.json.FeedJson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The media record survives a JSON round trip and converts to and from the feeds and local libraries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class MediaItemTest {

    @Test
    public void jsonRoundTripKeepsFieldsAndMembers() throws Exception {
        MediaItem album = new MediaItem();
        album.group = 3;
        album.displayName = "Blue";
        album.albumId = 42;
        album.sourceType = 2;
        album.isFavourite = true;
        // 1234567890123 is above the int limit of 2147483647, so the check proves the size is kept
        // as a long through JSON.
        album.fileSize = 1234567890123L;
        MediaItem track = new MediaItem();
        track.group = 2;
        track.path = "/music/a.mp3";
        track.id = 7;
        // The nested track checks that members are written and read back as well.
        album.members = new MediaItem[] {track};

        // stored as text (favourites, queue) and read back
        MediaItem back = MediaItem.fromJson(new JSONObject(MediaItem.toJson(album).toString()));
        assertEquals(3, back.group);
        assertEquals("Blue", back.displayName);
        assertEquals(42, back.albumId);
        assertEquals(2, back.sourceType);
        assertTrue(back.isFavourite);
        assertEquals(1234567890123L, back.fileSize);
        assertEquals("", back.path); // null strings are written as ""
        assertEquals(1, back.members.length);
        assertEquals("/music/a.mp3", back.members[0].path);
        assertEquals(7, back.members[0].id);

        // a list with a non-object entry reads as empty, not as part of the list
        assertEquals(0, MediaItem.fromJsonArray(new JSONArray("[{\"sourceType\":0},5]")).length);
        // A null array yields an empty array rather than null.
        assertEquals(0, MediaItem.fromJsonArray(null).length);
    }

    @Test
    public void feedEntriesMapToGroupsAndBack() {
        Context context = RuntimeEnvironment.getApplication();
        FeedJson.MediaItem video = new FeedJson.MediaItem();
        video.type = 3;
        video.videoId = "abc";
        video.title = "Clip";
        video.channelName = "Chan";
        video.mediumThumb = "m.jpg";

        // The same entry maps to group 7 with source byte 0 and to group 12 with source byte 1.
        MediaItem youTube = MediaItem.fromHqcpEntry(context.getResources(), video, (byte) 0);
        MediaItem vimeo = MediaItem.fromHqcpEntry(context.getResources(), video, (byte) 1);
        assertEquals(7, youTube.group);
        assertEquals(12, vimeo.group);
        assertEquals("abc", youTube.path);
        assertEquals("Chan", youTube.secondary); // no subtitle: the channel name
        assertEquals("m.jpg", youTube.thumbHD);   // no large thumbnail: the medium one

        // Converting back from the group 12 item still gives feed type 3 with the id and title.
        FeedJson.MediaItem again = MediaItem.toHqcpEntry(vimeo);
        assertEquals(3, again.type);
        assertEquals("abc", again.videoId);
        assertEquals("Clip", again.title);
        // An empty list of entries yields null here, unlike fromJsonArray, which returns an empty
        // array.
        assertNull(MediaItem.fromHqcpEntries(context.getResources(), new FeedJson.MediaItem[0], (byte) 0));
    }

    @Test
    public void localLibraryRecordsConvertBothWays() {
        com.brivevio.caster.videos.VideoQuery.Video video = new com.brivevio.caster.videos.VideoQuery.Video();
        video.videoId = 12;
        video.bucketId = "cam";
        video.path = "/DCIM/clip.mp4";
        video.fileName = "clip.mp4";
        video.label = "1:05";
        video.width = 1920;
        video.height = 1080;
        MediaItem item = MediaItem.fromVideoItem(video);
        // The video record maps to group 0, with displayName taken from fileName and altId from
        // bucketId.
        assertEquals(0, item.group);
        assertEquals("clip.mp4", item.displayName);
        assertEquals("cam", item.altId);
        com.brivevio.caster.videos.VideoQuery.Video back = MediaItem.toVideoItem(item);
        // The id, path, label and height come back unchanged on the way back to a video record.
        assertEquals(12, back.videoId);
        assertEquals("/DCIM/clip.mp4", back.path);
        assertEquals("1:05", back.label);
        assertEquals(1080, back.height);

        com.brivevio.caster.gallery.GalleryLoader.ImageItem photo = new com.brivevio.caster.gallery.GalleryLoader.ImageItem();
        photo.id = 5;
        photo.path = "/DCIM/Camera/beach.jpg";
        photo.size = 2048;
        // Only the path is set, so the displayName "beach.jpg" is the last part of that path.
        MediaItem image = MediaItem.fromGalleryItem(photo);
        assertEquals(17, image.group);
        assertEquals("beach.jpg", image.displayName);
        assertEquals(2048, MediaItem.toGalleryItem(image).size);
        assertEquals("/DCIM/Camera/beach.jpg", MediaItem.toGalleryItem(image).path);

        MediaItem track = new MediaItem();
        track.group = 2;
        track.id = 77;
        track.displayName = "Song";
        track.albumId = 3;
        // Going to a music record and back keeps group, id, name and album id.
        MediaItem again = MediaItem.fromMusicItem(MediaItem.toMusicItem(track));
        assertEquals(2, again.group);
        assertEquals(77, again.id);
        assertEquals("Song", again.displayName);
        assertEquals(3, again.albumId);
    }

    @Test
    public void availabilityFollowsTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file sits in the app cache dir so the test can create and delete it at will.
        File file = new File(context.getCacheDir(), "clip.mp4");
        file.createNewFile();
        MediaItem item = new MediaItem();
        item.group = 0;
        item.path = file.getPath();
        // A group 0 item counts as available only while its file exists on disk.
        assertTrue(MediaItem.isAvailable(context, item, false));
        file.delete();
        assertFalse(MediaItem.isAvailable(context, item, false));
        item.group = 7; // online items are not checked
        assertTrue(MediaItem.isAvailable(context, item, false));
        // For this item the stable key equals the hash code of its path.
        assertEquals(item.path.hashCode(), MediaItem.stableKey(item));
    }
}
