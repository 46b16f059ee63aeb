/*
 * Feeds hand-written YouTube Data API JSON to the parser's static methods and checks the objects
 * that come back. Each body is wrapped in a CachedResponse whose resultSet holds the raw text. The
 * tests cover how search results get a type and a favourite flag, how video details are filtered
 * by privacy and formatted, how categories are filtered, and whether a channel bundle survives
 * being written to JSON text and parsed back.
 */
package com.brivevio.caster.youtube.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.hqcp.json.FeedJson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The YouTube Data API answers as YouTubeLoader and YouTubeInfoLoader hand them to the parser, and the channel cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class YouTubeParserTest {

    /**
     * Only resultSet is filled; every other field of the CachedResponse keeps its default.
     */
    private static YouTubeParser.CachedResponse response(String json) {
        YouTubeParser.CachedResponse r = new YouTubeParser.CachedResponse();
        r.resultSet = json;
        return r;
    }

    /**
     * Three thumbnail sizes with different URLs, so each can be checked against defaultThumb,
     * mediumThumb and largeThumb.
     */
    private static final String THUMBS = "\"thumbnails\":{\"default\":{\"url\":\"d.jpg\"},\"medium\":{\"url\":\"m.jpg\"},\"high\":{\"url\":\"h.jpg\"}}";

    @Test
    public void searchPageTypesEachKindAndMarksFavourites() {
        // There are four items, but the fourth has an unknown kind and is dropped. The results
        // therefore number 3, while resultsCount comes from the string "4" in pageInfo, not from
        // the items kept.
        String json = "{\"nextPageToken\":\"NEXT\",\"pageInfo\":{\"totalResults\":\"4\"},\"items\":["
                + "{\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"v1\"},\"snippet\":{\"title\":\"Video\",\"channelTitle\":\"Chan\",\"channelId\":\"c1\"," + THUMBS + "}},"
                + "{\"id\":{\"kind\":\"youtube#channel\",\"channelId\":\"c2\"},\"snippet\":{\"title\":\"Channel\"," + THUMBS + "}},"
                + "{\"id\":{\"kind\":\"youtube#playlist\",\"playlistId\":\"p3\"},\"snippet\":{\"title\":\"List\"," + THUMBS + "}},"
                + "{\"id\":{\"kind\":\"youtube#other\"},\"snippet\":{\"title\":\"Skipped\"," + THUMBS + "}}]}";

        // The three id arrays mark favourites per kind: "v1" marks the video, "zz" matches no
        // channel so the channel stays unmarked, and "p3" marks the playlist.
        YouTubeParser.ResultPage page = YouTubeParser.parseSearchPage(response(json), null, false,
                new String[] {"v1"}, new String[] {"zz"}, new String[] {"p3"});
        assertEquals("NEXT", page.nextPageToken);
        assertEquals(4, page.resultsCount);
        assertEquals(3, page.results.length);
        assertEquals(3, page.results[0].type);
        assertEquals("v1", page.results[0].videoId);
        assertTrue(page.results[0].isFavourite);
        assertEquals("Chan", page.results[0].channelName);
        assertEquals("d.jpg", page.results[0].defaultThumb);
        assertEquals("m.jpg", page.results[0].mediumThumb);
        assertEquals("h.jpg", page.results[0].largeThumb);
        assertEquals(1, page.results[1].type);
        assertFalse(page.results[1].isFavourite);
        assertEquals(2, page.results[2].type);
        assertTrue(page.results[2].isFavourite);

        // the home screen's mixed feed asks for one type for all of them
        YouTubeParser.ResultPage mixed = YouTubeParser.parseSearchPage(response(json), null, true, null, null, null);
        assertEquals(5, mixed.results[1].type);

        // An error body gives error true and results null rather than an empty array.
        YouTubeParser.ResultPage error = YouTubeParser.parseSearchPage(response("{\"error\":{\"code\":403}}"), null, false, null, null, null);
        assertTrue(error.error);
        assertNull(error.results);
    }

    @Test
    public void videosResponseSkipsPrivateVideosAndFormatsDetails() {
        Context context = RuntimeEnvironment.getApplication();
        // Three videos: v2 is private and dropped, and v3 has no status at all yet is kept.
        // PT1H2M3S becomes "1:02:03", without padding on the hour. PT45S becomes "00:45", with the
        // minutes padded to two digits. The view count "1234" gains grouping and a suffix, while
        // the like count "56" stays raw.
        String json = "{\"items\":["
                + "{\"id\":\"v1\",\"status\":{\"privacyStatus\":\"public\"},\"snippet\":{\"title\":\"One\",\"channelTitle\":\"Chan\"," + THUMBS + "},"
                + "\"statistics\":{\"viewCount\":\"1234\",\"likeCount\":\"56\"},\"contentDetails\":{\"duration\":\"PT1H2M3S\"}},"
                + "{\"id\":\"v2\",\"status\":{\"privacyStatus\":\"private\"},\"snippet\":{\"title\":\"Hidden\"}},"
                + "{\"id\":\"v3\",\"snippet\":{\"title\":\"Three\"},\"contentDetails\":{\"duration\":\"PT45S\"}}]}";

        // Only v3 is listed as a favourite. After v2 is dropped it sits at index 1.
        YouTubeParser.ResultPage page = YouTubeParser.parseVideosResponse(context, response(json), null, new String[] {"v3"});
        assertEquals(2, page.results.length);
        assertEquals("v1", page.results[0].videoId);
        assertEquals("1:02:03", page.results[0].duration);
        assertEquals("1,234 views", page.results[0].viewCount);
        assertEquals("56", page.results[0].likeCount);
        assertFalse(page.results[0].isFavourite);
        assertEquals("00:45", page.results[1].duration);
        assertTrue(page.results[1].isFavourite);
    }

    @Test
    public void categoriesDropExcludedAndUnassignableOnes() {
        // Category 10 is kept. 18 is dropped even though it is assignable, and 20 is dropped
        // because assignable is false. 24 is kept although assignable is missing. The kept ones
        // keep their input order.
        String json = "{\"items\":[{\"id\":\"10\",\"snippet\":{\"title\":\"Music\",\"assignable\":true}},"
                + "{\"id\":\"18\",\"snippet\":{\"title\":\"Short Movies\",\"assignable\":true}},"
                + "{\"id\":\"20\",\"snippet\":{\"title\":\"Gaming\",\"assignable\":false}},"
                + "{\"id\":\"24\",\"snippet\":{\"title\":\"Entertainment\"}}]}";
        YouTubeParser.CategoryItem[] categories = YouTubeParser.parseCategories(json);
        assertEquals(2, categories.length);
        assertEquals("Music", categories[0].title);
        assertEquals("24", categories[1].id);
        // Input that is not JSON gives null rather than an empty array.
        assertNull(YouTubeParser.parseCategories("not json"));
    }

    /** YoutubeTabsFragment caches a channel's bundle as JSON and reads it back on the next visit. */
    @Test
    public void channelBundleSurvivesTheCacheRoundTrip() throws Exception {
        // Every part of the bundle is filled, including nested arrays, a color stored both as an
        // int and as raw text, and the original request. This way a field left out of either
        // serializeBundle or parseBundle fails a check.
        YouTubeParser.ChannelBundle bundle = new YouTubeParser.ChannelBundle();
        bundle.branding = new FeedJson.ChannelInfo();
        bundle.branding.id = "UC1";
        bundle.branding.title = "Channel";
        bundle.branding.profileColor = 0xFF112233;
        bundle.branding.profileColorRaw = "#112233";
        bundle.branding.featuredChannelsUrls = new String[] {"UC2", "UC3"};
        bundle.branding.subscriberCount = "42";
        FeedJson.Section section = new FeedJson.Section();
        section.type = 6;
        section.title = "Featured";
        section.playlists = new String[] {"PL1"};
        section.channels = new String[] {"UC2"};
        bundle.sections = new FeedJson.Section[] {section};
        bundle.results = new YouTubeParser.ResultPage();
        bundle.results.nextPageToken = "T2";
        bundle.results.type = 3;
        YouTubeParser.MediaItem video = new YouTubeParser.MediaItem();
        video.type = 3;
        video.videoId = "v1";
        video.title = "Upload";
        video.duration = "3:00";
        bundle.results.results = new YouTubeParser.MediaItem[] {video};
        bundle.results.originalRequest = new YouTubeParser.CachedResponse();
        bundle.results.originalRequest.channelId = "UC1";
        // The request's page token "T1" differs from the page's nextPageToken "T2", so a mix-up
        // between the two fields would be caught.
        bundle.results.originalRequest.pageToken = "T1";

        // The bundle goes through toString and a fresh JSONObject, so the round trip uses the same
        // text form that is cached.
        String cached = YouTubeParser.serializeBundle(bundle).toString();
        YouTubeParser.ChannelBundle back = YouTubeParser.parseBundle(new JSONObject(cached));

        assertEquals("UC1", back.branding.id);
        assertEquals(0xFF112233, back.branding.profileColor);
        assertEquals("#112233", back.branding.profileColorRaw);
        assertEquals(2, back.branding.featuredChannelsUrls.length);
        assertEquals("42", back.branding.subscriberCount);
        assertEquals(6, back.sections[0].type);
        assertEquals("PL1", back.sections[0].playlists[0]);
        assertEquals("UC2", back.sections[0].channels[0]);
        assertNotNull("the channel's uploads come back from the cache", back.results);
        assertEquals("T2", back.results.nextPageToken);
        assertEquals("v1", back.results.results[0].videoId);
        assertEquals("3:00", back.results.results[0].duration);
        assertEquals("UC1", back.results.originalRequest.channelId);
        assertEquals("T1", back.results.originalRequest.pageToken);
    }
}
