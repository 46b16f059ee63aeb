/*
 * Checks that media items and comments written to JSON by FeedJson and read back keep the fields
 * the test sets, and that fields left out of the stored form come back empty. Each round trip goes
 * through toString and a freshly parsed JSONObject, so values must survive real JSON text, not
 * only an in-memory object.
 */
package com.brivevio.caster.hqcp.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** FeedJson's JSON round trip, as the Vimeo and YouTube caches store media items, comments and sections. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedJsonTest {

    @Test
    public void mediaItemSurvivesTheRoundTrip() throws Exception {
        // Every field set here except imageUrl is expected back; title and channelId are set but
        // not asserted.
        FeedJson.MediaItem item = new FeedJson.MediaItem();
        item.type = 2;
        item.subType = 3;
        item.privacy = 1;
        item.playlistId = "PL1";
        item.channelId = "UC1";
        item.title = "A list";
        item.subtitle = "12 videos";
        item.channelName = "A channel";
        item.largeThumb = "h.jpg";
        item.playlistItemCount = 12;
        item.userName = "ann";
        item.isFavourite = true;
        // Set on purpose, so the null check below proves imageUrl is dropped by the round trip
        // rather than merely unset.
        item.imageUrl = "not stored";

        // Writing to a string and parsing it anew matches how a cache that keeps text would read
        // the item; passing the JSONObject straight back would skip that step.
        FeedJson.MediaItem back = FeedJson.jsonToMedia(new JSONObject(FeedJson.mediaToJson(item).toString()));
        assertEquals(2, back.type);
        assertEquals(3, back.subType);
        assertEquals(1, back.privacy);
        assertEquals("PL1", back.playlistId);
        assertEquals("12 videos", back.subtitle);
        assertEquals("A channel", back.channelName);
        assertEquals("h.jpg", back.largeThumb);
        assertEquals(12, back.playlistItemCount);
        assertEquals("ann", back.userName);
        assertTrue(back.isFavourite);
        // videoId was never set, so null here shows an absent key reads back as null.
        assertNull(back.videoId);
        assertNull("imageUrl is not part of the stored item", back.imageUrl);
        // an item stored without a privacy reads back with the default
        assertEquals(50, FeedJson.jsonToMedia(new JSONObject("{\"type\":3}")).privacy);
    }

    @Test
    public void commentsSkipMissingEntriesAndKeepTheirFields() {
        FeedJson.Comment comment = new FeedJson.Comment();
        comment.commentId = "c1";
        comment.authorName = "Ann";
        comment.commentBody = "Nice";
        comment.canReply = true;
        comment.replyCount = "2";
        comment.isPinned = true;

        // The null entry in the input is expected to vanish, so two entries in give one out.
        FeedJson.Comment[] back = FeedJson.jsonToComments(FeedJson.commentsToJson(new FeedJson.Comment[] {null, comment}));
        assertEquals(1, back.length);
        assertEquals("c1", back[0].commentId);
        assertEquals("Nice", back[0].commentBody);
        assertTrue(back[0].canReply);
        assertEquals("2", back[0].replyCount);
        // isPinned was set true yet reads back false, so it is not part of the stored form.
        assertFalse("pinned is not stored", back[0].isPinned);
        // A null array gives null rather than an empty JSON array.
        assertNull(FeedJson.commentsToJson(null));
    }
}
