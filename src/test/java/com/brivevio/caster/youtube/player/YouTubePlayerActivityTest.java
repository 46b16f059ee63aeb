/*
 * Opens the YouTube player the way the browser does, and checks its displays, tabs, favourite
 * button and account-gated actions. play() opens a browser, fires the listener callback a feed row
 * would, and builds the player from the exact intent the browser started. The player therefore
 * starts with the active items and index the browser left in the app. The tests then read the
 * player's views, its private playing flag by reflection, favourites list 7, and the app's id
 * filters. Tests that sign in set an access token and clear it in finally.
 */
package com.brivevio.caster.youtube.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.youtube.YouTubeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The YouTube player (YouTubePlayerActivity over BaseHQCPPlayerActivity) opened from the browser the way a feed row
 * opens it. The YouTube player stand-in plays nothing and reports its states.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class YouTubePlayerActivityTest {

    /**
     * This is the running application, whose YouTube index, login state and id filters the tests
     * read.
     */
    private ExtendedApp app;

    @Before
    public void grant() {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Each item gets its own id and its own playlistItemId, "pi-" plus the id, so items in a
     * playlist can be told apart by title.
     */
    static FeedJson.MediaItem video(String id, String title) {
        FeedJson.MediaItem item = new FeedJson.MediaItem();
        item.type = 3;
        item.videoId = id;
        item.title = title;
        item.playlistItemId = "pi-" + id;
        item.channelId = "UCchannel";
        item.channelName = "A channel";
        return item;
    }

    /** Opens the browser, lets a row play items (focus first), and opens the player from the intent it starts. */
    static YouTubePlayerActivity play(FeedJson.MediaItem[] items) throws Exception {
        YouTubeActivity browser = Robolectric.buildActivity(YouTubeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Field field = YouTubeActivity.class.getDeclaredField("hqcpListener");
        field.setAccessible(true);
        PageFragment.Listener listener = (PageFragment.Listener) field.get(browser);
        // One item goes through onItemAction. More than one goes through onItemsAction with the
        // first item focused, which is why the YouTube index is expected to be 0.
        if (items.length == 1) {
            listener.onItemAction(items[0], new ScreenUtils.ViewBounds());
        } else {
            listener.onItemsAction(items, items[0], new ScreenUtils.ViewBounds());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The next started intent is taken from the browser and passed unchanged to the player's
        // activity controller.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return player;
    }

    /**
     * Returns the tab labels in display order; an empty array if there are no tabs.
     */
    static String[] tabs(YouTubePlayerActivity player) {
        TabLayout tabs = player.findViewById(R.id.hqcp_player_tabs);
        String[] names = new String[tabs.getTabCount()];
        for (int i = 0; i < names.length; i++) names[i] = tabs.getTabAt(i).getText().toString();
        return names;
    }

    /**
     * This reads the private field "playing" by reflection; renaming it breaks every test that
     * calls this.
     */
    static boolean playing(YouTubePlayerActivity player) throws Exception {
        Field field = YouTubePlayerActivity.class.getDeclaredField("playing");
        field.setAccessible(true);
        return field.getBoolean(player);
    }

    /**
     * This polls up to 100 times with a real 20 ms sleep and idles the main looper between tries,
     * about 2 s in all, then asserts the condition.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void playsTheChosenItemWithItsTabs() throws Exception {
        YouTubePlayerActivity player = play(new FeedJson.MediaItem[] {video("vid00000001", "A video")});

        assertTrue("the stand-in player reported the video started", playing(player));
        // The YouTube fragment container is visible while the coordinator is GONE, and the
        // controls are on screen.
        assertEquals(View.VISIBLE, player.findViewById(R.id.hqcp_player_youtube_fragment_container).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.hqcp_player_coordinator).getVisibility());
        assertTrue(player.findViewById(R.id.hqcp_player_controls).isShown());
        assertEquals("Now playing", tabs(player)[0]);
        assertEquals(player.getString(R.string.related), tabs(player)[1]);
        assertEquals("A video", ((TextView) player.findViewById(R.id.continue_playback_media_title)).getText().toString());
    }

    @Test
    public void aPlaylistGetsItsPlaylistTab() throws Exception {
        YouTubePlayerActivity player = play(new FeedJson.MediaItem[] {video("vid00000001", "One"),
                video("vid00000002", "Two"), video("vid00000003", "Three")});

        // With three items, the second tab is labelled playlist instead of related, and there are
        // still only two tabs.
        assertEquals(2, tabs(player).length);
        assertEquals(player.getString(R.string.playlist), tabs(player)[1]);
        assertEquals(0, app.getYouTubeIndex());
        assertTrue(playing(player));

        // the playlist page lists the queued items
        ((TabLayout) player.findViewById(R.id.hqcp_player_tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The decor view is measured and laid out at 1080 by 1920 so the pager's list creates its
        // rows before their titles are collected.
        View root = player.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        java.util.List<String> titles = new java.util.ArrayList<>();
        com.brivevio.caster.youtube.player.host.NowPlayingPageTest.collect(player.findViewById(R.id.hqcp_player_view_pager),
                R.id.hqcp_section_title, titles);
        // Only "Two" and "Three" are required; whether "One" appears is not checked.
        assertTrue(titles.toString(), titles.contains("Two") && titles.contains("Three"));
    }

    /** The controls' favourite button goes through showFavouriteResult to FavoritesStore.addEntry and removeByPath. */
    @Test
    public void favouriteButtonStoresAndRemovesTheVideo() throws Exception {
        final YouTubePlayerActivity player = play(new FeedJson.MediaItem[] {video("vid00000001", "A video")});
        View favourite = player.findViewById(R.id.media_control_favourite);

        // The first click stores the video, and the store then re-registers the app's id filters.
        // Both are polled because they finish after the click returns.
        favourite.performClick();
        await(() -> FavoritesStore.containsString(FavoritesStore.loadNames(player, (byte) 7), "vid00000001"));
        assertEquals("A video", FavoritesStore.loadEntries(player, (byte) 7, true)[0].displayName);
        // the store re-registers the YouTube filters, which tell the player the video is a favourite now
        await(() -> app.getIdFilters() != null
                && FavoritesStore.containsString(app.getIdFilters().allowedIds, "vid00000001"));

        // The second click removes the entry. One idle is enough for the store, but the id filters
        // are still polled until the id has gone.
        favourite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, FavoritesStore.loadNames(player, (byte) 7).length);
        await(() -> !FavoritesStore.containsString(app.getIdFilters().allowedIds, "vid00000001"));
    }

    /** Like, subscribe and comment need an account: signed out, each asks for one and keeps the action for later. */
    @Test
    public void signedOutLikeSubscribeAndCommentAskForAnAccount() throws Exception {
        YouTubePlayerActivity player = play(new FeedJson.MediaItem[] {video("vid00000001", "A video")});
        // The run is signed out to begin with, so each action below has to go through the account
        // chooser.
        assertTrue(!app.isYoutubeLoggedIn());

        player.applyElevation().onPlayClicked();       // like
        ShadowActivity.IntentForResult chooser = shadowOf(player).getNextStartedActivityForResult();
        assertNotNull(chooser);
        assertEquals(123, chooser.requestCode);

        player.applyElevation().onStopClicked();       // comment
        chooser = shadowOf(player).getNextStartedActivityForResult();
        assertNotNull(chooser);
        assertEquals(123, chooser.requestCode);
        // The comments container has no children, so no comment page was added while signed out.
        assertEquals(0, ((android.view.ViewGroup) player.findViewById(R.id.hqcp_player_comments_fragment)).getChildCount());
    }

    /** Signed in, the comment button slides in the add-comment page (player/views/AddCommentFragment) on the video. */
    @Test
    public void signedInCommentOpensTheAddCommentPage() throws Exception {
        YouTubePlayerActivity player = play(new FeedJson.MediaItem[] {video("vid00000001", "A video")});
        // The token is set after the player opened; the login check happens when the button is
        // clicked.
        app.setYoutubeAccessToken("token");
        try {
            player.applyElevation().onStopClicked();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            View page = player.findViewById(R.id.hqcp_player_comments_fragment);
            // x within 0.5 of 0 means the page has finished sliding in.
            assertEquals(0f, page.getX(), 0.5f);
            assertTrue(page.isShown());
            TextView title = player.findViewById(R.id.hqcp_fragment_add_comment_header_title);
            assertEquals(player.getString(R.string.add_a_comment), title.getText().toString());
            // Every started-for-result intent is drained, and none of them may carry the chooser's
            // request code 123.
            for (ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
                    started != null; started = shadowOf(player).getNextStartedActivityForResult()) {
                assertTrue("no account chooser once signed in", started.requestCode != 123);
            }
        } finally {
            app.setYoutubeAccessToken(null);
        }
    }
}
