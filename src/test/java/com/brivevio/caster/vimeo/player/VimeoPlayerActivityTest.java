/*
 * Robolectric tests for VimeoPlayerActivity, started from a queue that the @Before method writes
 * into the app. The queue has three Vimeo items, the Vimeo index is 1, and a playback state is
 * stored. Each test builds the activity with the operation extra set to byte 1, idles the main
 * looper and calls VimeoApi.settle. Results are read from the WebView's shadow (the loaded page,
 * the last javascript: URL, the registered bridge), from the app's getters and from the requests
 * VimeoApi records. pageSends calls the bridge's handleEvent by reflection, the way the page's
 * script would, so the tests can drive the player.
 */
package com.brivevio.caster.vimeo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.vimeo.VimeoApi;
import com.brivevio.caster.vimeo.VimeoScreensTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** The Vimeo player as HomeActivity.playVimeoList starts it: a queue of Vimeo items and the index to play. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VimeoPlayerActivityTest {

    /**
     * The running application, cast to ExtendedApp so the tests can set and read its Vimeo queue,
     * index, token and playback state; it is fetched again before every test.
     */
    ExtendedApp app;

    @Before
    public void queueOfThree() throws Exception {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        // Grants both storage permissions on the shadow application, so the activity starts as if
        // the user had allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installs VimeoApi with a responder that answers every URL with null; the comments test
        // installs it again with a JSON answer and reads the requests it records.
        VimeoApi.install(app, url -> null);
        // The loop appends its index to "/videos/10", giving ids /videos/100, /videos/101 and
        // /videos/102; with index 1 the player must show .../video/101, and after the end it must
        // show .../video/102.
        FeedJson.MediaItem[] items = new FeedJson.MediaItem[3];
        for (int i = 0; i < 3; i++) {
            items[i] = new FeedJson.MediaItem();
            items[i].type = 3;
            items[i].videoId = "/videos/10" + i;
            items[i].title = "Video " + i;
            items[i].userId = "/users/7";
            items[i].userName = "Ann";
        }
        // Source, index and items are all set before playVimeoAt, so the queue is complete when
        // playback starts at index 1.
        app.setVimeoSource((byte) 0);
        app.setVimeoIndex(1);
        app.setActiveVimeoItems(items);
        app.playVimeoAt(1, 0);
        // A fresh PlaybackState2 takes the current orientation as its viewType and is stored with
        // the flag false; pending display is cleared, so the activity starts from this state.
        BaseHQCPPlayerActivity.PlaybackState2 state = new BaseHQCPPlayerActivity.PlaybackState2();
        state.viewType = app.getResources().getConfiguration().orientation;
        app.setPlaybackState(state, false);
        app.setPendingDisplay(false);
    }

    @Test
    public void playsTheChosenVimeoItemInTheWebPlayer() throws Exception {
        Intent intent = new Intent(app, VimeoPlayerActivity.class).putExtra("operation", (byte) 1);
        VimeoPlayerActivity activity = Robolectric.buildActivity(VimeoPlayerActivity.class, intent).setup().get();
        // Two seconds of main-looper time let posted and delayed work run, and VimeoApi.settle is
        // called before the WebView is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VimeoApi.settle();
        VimeoScreensTest.pic(activity, "/tmp/vimeo2-player.png");

        WebView player = activity.findViewById(R.id.hqcp_player_local_player);
        assertNotNull(player);
        // ShadowWebView records the last loadDataWithBaseURL call: the page HTML is in data and
        // its base URL in baseUrl. Matching .../video/101 followed by a quote rules out a longer
        // id that only starts with 101.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(player).getLastLoadDataWithBaseURL();
        assertNotNull("the player page is loaded", page);
        assertEquals("https://player.vimeo.com", page.baseUrl);
        assertTrue("the item at the Vimeo index plays", page.data.contains("https://player.vimeo.com/video/101\""));
        assertTrue("the page talks to the bridge the activity registers", page.data.contains("vimeoEvents.handleEvent("));
        assertNotNull(shadowOf(player).getJavascriptInterface("vimeoEvents"));
    }

    /**
     * Builds, starts and settles the activity the same way as the first test, then returns it for
     * the tests that go on to drive it.
     */
    VimeoPlayerActivity play() throws Exception {
        Intent intent = new Intent(app, VimeoPlayerActivity.class).putExtra("operation", (byte) 1);
        VimeoPlayerActivity activity = Robolectric.buildActivity(VimeoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VimeoApi.settle();
        return activity;
    }

    /** What player.html sends through the bridge, as the page's script does. */
    static void pageSends(WebView player, String name, String value) throws Exception {
        // The bridge is only known here as Object, so handleEvent(String, String) is found by
        // reflection; setAccessible lets the call through even where the bridge's class is not
        // public. The looper is idled afterwards so that work the handler posts has run before the
        // caller asserts.
        Object bridge = shadowOf(player).getJavascriptInterface("vimeoEvents");
        java.lang.reflect.Method handle = bridge.getClass().getMethod("handleEvent", String.class, String.class);
        handle.setAccessible(true);
        handle.invoke(bridge, name, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageEventsDriveThePlayerAndTheEndPlaysTheNextItem() throws Exception {
        VimeoPlayerActivity activity = play();
        WebView player = activity.findViewById(R.id.hqcp_player_local_player);
        // After READY the last loaded URL is javascript:vimeo.__init(); 1100 ms of looper time
        // later it is javascript:vimeo.__play(), so play follows init after a delay no longer than
        // that.
        pageSends(player, "READY", "");
        assertEquals("javascript:vimeo.__init();", shadowOf(player).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("javascript:vimeo.__play();", shadowOf(player).getLastLoadedUrl());
        // The NOW_PLAYING value "125" comes back as 125 from app.getVimeoDuration.
        pageSends(player, "NOW_PLAYING", "125");
        assertEquals(125, app.getVimeoDuration());

        // VIMEO_FINISHED moves the app's Vimeo index from 1 to 2, and the page is loaded again
        // with .../video/102.
        pageSends(player, "VIMEO_FINISHED", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VimeoApi.settle();
        assertEquals("the next item of the Vimeo queue", 2, app.getVimeoIndex());
        assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("https://player.vimeo.com/video/102\""));
    }

    @Test
    public void favouriteOfThePlayingVideoIsStoredAndRemoved() throws Exception {
        VimeoPlayerActivity activity = play();
        // A first call stores one favourite entry for /videos/101 under byte 12, and submitSearch
        // then returns true; a second call leaves no entries.
        activity.onRestoreQueueRequested();
        VimeoApi.settle();
        com.brivevio.caster.media.MediaItem[] favourites =
                com.brivevio.caster.userdata.storage.FavoritesStore.loadEntries(app, (byte) 12, true);
        assertEquals(1, favourites.length);
        assertEquals("/videos/101", favourites[0].path);
        assertTrue("the player knows it is a favourite", activity.submitSearch());

        activity.onRestoreQueueRequested();
        VimeoApi.settle();
        assertEquals(0, com.brivevio.caster.userdata.storage.FavoritesStore.loadEntries(app, (byte) 12, true).length);
    }

    @Test
    public void commentsArePostedRepliedAndEditedOnThePlayingVideo() throws Exception {
        // Every request is now answered with one comment whose uri is /videos/101/comments/9. The
        // settings flag and the token mark the user as signed in. requests is cleared after play,
        // so only the three comment calls are counted.
        VimeoApi api = VimeoApi.install(app, url -> "{\"uri\":\"/videos/101/comments/9\",\"text\":\"Lovely\",\"user\":{\"name\":\"Bo\"}}");
        new com.brivevio.caster.util.SettingsStore(app).putBoolean("vimeo_indicate_has_logged_in", true);
        app.setVimeoToken("tok");
        VimeoPlayerActivity activity = play();
        api.requests.clear();

        // The comment text goes in token and the playing item in secondaryItem; with no comment
        // set, the request must go to the video's comments URL.
        FeedJson.ViewState post = new FeedJson.ViewState();
        post.token = "Lovely";
        post.secondaryItem = app.getActiveVimeoItems()[1];
        post.isLoaded = true;
        activity.applyMediaItem(post);
        VimeoApi.settle();
        FeedJson.ViewState reply = new FeedJson.ViewState();
        reply.token = "Thanks";
        reply.secondaryItem = post.secondaryItem;
        // With a comment set, the request must go to that comment's replies URL.
        reply.comment = new FeedJson.Comment();
        reply.comment.commentId = "/videos/101/comments/9";
        activity.applyMediaItem(reply);
        VimeoApi.settle();
        // The same reply object is reused with isError set and new text, and the test expects a
        // PATCH of comment 9 instead of another reply.
        reply.isError = true;
        reply.token = "Thanks!";
        activity.applyMediaItem(reply);
        VimeoApi.settle();

        // Each recorded request is the method and the full URL separated by a space, as the PATCH
        // line shows; the first two checks only match the end of the URL.
        assertEquals(3, api.requests.size());
        assertTrue(api.requests.get(0), api.requests.get(0).endsWith(" https://api.vimeo.com/videos/101/comments"));
        assertTrue(api.requests.get(1), api.requests.get(1).endsWith(" https://api.vimeo.com/videos/101/comments/9/replies"));
        assertEquals("PATCH https://api.vimeo.com/videos/101/comments/9", api.requests.get(2));
    }
}
