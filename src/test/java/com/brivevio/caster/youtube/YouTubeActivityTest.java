/*
 * Drives the YouTube browser activity under Robolectric and also provides helpers that the other
 * YouTube tests call: open, listener, video, shown, title and await. Each test opens the activity,
 * then acts either through its listener callbacks or through its own methods, such as
 * onSearchTermChanged, onBackPressed and button clicks. It then checks which top container is
 * visible and at x 0, the header title, the intents started, and application state: access token,
 * queue, YouTube index and favourites list 7. Tests that set an access token put it back to null
 * at the end.
 */
package com.brivevio.caster.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.youtube.pages2.SimpleTabsFragment;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;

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
 * The YouTube browser (YouTubeActivity over HQCPActivity) opened as HomeActivity and the nav drawer open it. Without a
 * network its API requests fail: the displays must still open and switch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class YouTubeActivityTest {

    /**
     * This is the running application, cast so the tests can read and set its YouTube state
     * directly.
     */
    private ExtendedApp app;

    @Before
    public void grant() {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        // Permissions are granted before every test, so each activity the tests open starts with
        // storage and account permissions already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * setup() runs the activity through create, start and resume. The 3 s of looper idling then
     * lets delayed posts from setup, including failed network loads, settle before any assertion.
     */
    static YouTubeActivity open(Intent intent) {
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /**
     * An intent with no extras opens the home display.
     */
    static YouTubeActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class));
    }

    /** The listener the pages and their rows call back (the activity hands it to every page). */
    static PageFragment.Listener listener(YouTubeActivity activity) throws Exception {
        // This reads the private field hqcpListener by reflection. If the field is renamed, every
        // test using this helper fails with NoSuchFieldException.
        Field field = YouTubeActivity.class.getDeclaredField("hqcpListener");
        field.setAccessible(true);
        return (PageFragment.Listener) field.get(activity);
    }

    /**
     * The video uses the same id, "vid12345678", as FeedRowsTest, so the favourites and queue
     * checks look for that string.
     */
    static FeedJson.MediaItem video() {
        FeedJson.MediaItem item = new FeedJson.MediaItem();
        item.type = 3;
        item.videoId = "vid12345678";
        item.title = "A video";
        item.channelId = "UCchannel";
        item.channelName = "A channel";
        return item;
    }

    /** A display is shown when its container is visible and on screen (the one left slides out of view). */
    static boolean shown(YouTubeActivity activity, int id) {
        View container = activity.findViewById(id);
        // The x position is compared exactly with 0f. A container still partly slid, say at x 0.5,
        // does not count as shown, and neither does a GONE or INVISIBLE one at x 0.
        return container.getVisibility() == View.VISIBLE && container.getX() == 0f;
    }

    static String title(YouTubeActivity activity) {
        return ((TextView) activity.findViewById(R.id.hqcp_top_head_text)).getText().toString();
    }

    /**
     * This polls up to 100 times with a real 20 ms sleep, about 2 s in all, and idles the main
     * looper each round so callbacks posted from worker threads get to run. The final assertTrue
     * fails the test if the condition never became true.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void homeOpensWithItsTabsOnce() {
        YouTubeActivity activity = open();

        assertTrue(shown(activity, R.id.hqcp_top_home_container));
        TabLayout tabs = activity.findViewById(R.id.hqcp_head_tabs);
        assertTrue(tabs.isShown());
        assertEquals(3, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText().toString());
        assertTrue(title(activity).length() > 0);
        // the account loader fails on every request it sends; the home page is still added once
        int homePages = 0;
        // This counts SimpleTabsFragment instances in the support fragment manager. A home page
        // added again after the failed account requests would make the count 2.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SimpleTabsFragment) homePages++;
        }
        assertEquals(1, homePages);
    }

    @Test
    public void launchRequestOpensItsDisplayAndBackReturnsHome() {
        // HomeActivity's YouTube card for a channel category: operation 2 opens the section display
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class)
                .putExtra("hqcp:operation", (byte) 2).putExtra("hqcp:reference", "GCTXVzaWM")
                .putExtra("hqcp:title", "Music");
        YouTubeActivity activity = open(intent);

        assertTrue(shown(activity, R.id.hqcp_top_section_container));
        assertTrue(!shown(activity, R.id.hqcp_top_home_container));

        // Back from a display opened straight from the launch intent goes to home instead of
        // finishing the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity, R.id.hqcp_top_home_container));
        assertTrue(!shown(activity, R.id.hqcp_top_section_container));
    }

    @Test
    public void channelAndSearchDisplaysOpenAndBackRetracesThem() throws Exception {
        YouTubeActivity activity = open();

        // onItemHidden is the callback that opens the channel display for the item, whose
        // channelId is "UCchannel".
        listener(activity).onItemHidden(video());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(activity, R.id.hqcp_top_channel_container));
        assertTrue(!shown(activity, R.id.hqcp_top_home_container));

        // A search opened from the channel display is pushed above it, so one back press lands on
        // the channel display again and not on home.
        activity.onSearchTermChanged("cats");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(activity, R.id.hqcp_top_search_container));
        assertTrue(!shown(activity, R.id.hqcp_top_channel_container));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity, R.id.hqcp_top_channel_container));
    }

    @Test
    public void accountButtonAsksForAGoogleAccountUntilSignedIn() {
        YouTubeActivity activity = open();

        activity.findViewById(R.id.hqcp_top_account_button).performClick();
        // Reading the next for-result intent consumes it. This is why the signed-in half can later
        // assert that no new chooser was started.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("signed out, the account button opens the account chooser", chooser);
        assertEquals(123, chooser.requestCode);
        // The chooser is limited to the single account type "com.google".
        assertArrayEquals(new String[] {"com.google"}, chooser.intent.getStringArrayExtra("allowableAccountTypes"));
        assertTrue(!shown(activity, R.id.hqcp_top_account_container));

        // once the sign-in has given a token, the same button opens the account page
        app.setYoutubeAccessToken("token");
        activity.findViewById(R.id.hqcp_top_account_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(activity, R.id.hqcp_top_account_container));
        assertEquals(activity.getString(R.string.my_account), title(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        app.setYoutubeAccessToken(null);
    }

    @Test
    public void playingAFeedItemOpensThePlayerOnIt() throws Exception {
        YouTubeActivity activity = open();
        FeedJson.MediaItem item = video();

        // onItemAction with an empty ViewBounds plays a single item. The started intent carries
        // byte extra "operation" set to 1, and the app holds the item at index 0 of its active
        // YouTube items.
        listener(activity).onItemAction(item, new ScreenUtils.ViewBounds());
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), next.getComponent().getClassName());
        // getByteExtra defaults to 0 here, so a missing extra fails this check instead of passing.
        assertEquals(1, next.getByteExtra("operation", (byte) 0));
        assertEquals(0, app.getYouTubeIndex());
        assertEquals("vid12345678", app.getActiveYouTubeItems()[0].videoId);
    }

    /** HQCPActivity.toggleFavourite: a row's favourite star adds and removes, its queue action enqueues. */
    @Test
    public void feedItemFavouriteAndQueueActions() throws Exception {
        final YouTubeActivity activity = open();
        final FeedJson.MediaItem item = video();
        PageFragment.Listener listener = listener(activity);

        // onItemAdded stores the item in favourites list 7 together with its title as display
        // name. The write is polled because it can finish after the call returns.
        listener.onItemAdded(item);
        await(() -> FavoritesStore.containsString(FavoritesStore.loadNames(activity, (byte) 7), "vid12345678"));
        assertEquals("A video", FavoritesStore.loadEntries(activity, (byte) 7, true)[0].displayName);

        // onItemShown removes the same item again; one idle of the main looper is enough before
        // list 7 is empty.
        listener.onItemShown(item);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, FavoritesStore.loadNames(activity, (byte) 7).length);

        // The queue size is taken first, so entries already queued don't matter. The new entry
        // must sit at index queued and carry the video id as its path.
        int queued = app.copyQueue().size();
        listener.onItemRemoved(item);
        await(() -> app.copyQueue().size() == queued + 1);
        assertEquals("vid12345678", app.copyQueue().get(queued).path);
    }

    @Test
    public void addCommentDisplayOpensForTheItem() throws Exception {
        YouTubeActivity activity = open();

        // onItemUnpinned is the callback that opens the add-comment display for the item.
        listener(activity).onItemUnpinned(video());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(shown(activity, R.id.hqcp_top_add_comment_container));
        TextView header = activity.findViewById(R.id.hqcp_fragment_add_comment_header_title);
        assertEquals(activity.getString(R.string.add_a_comment), header.getText().toString());
    }

    /** The add-to-playlist action: signed in, the overlay opens on the item with its remote and local pages. */
    @Test
    public void addToPlaylistOverlayOpensOnTheItemAndBackClosesIt() throws Exception {
        final YouTubeActivity activity = open();
        // The token is set before the action and cleared in finally, so a failed assertion still
        // leaves the app signed out.
        app.setYoutubeAccessToken("token");
        try {
            listener(activity).onItemSelected(video());
            // This waits until the overlay container is visible, then idles 1 s so its opening has
            // finished before its texts and tabs are read.
            await(() -> activity.findViewById(R.id.hqcp_add_to_playlist_fragment_container).getVisibility() == View.VISIBLE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            TextView name = activity.findViewById(R.id.hqcp_add_to_playlist_primary_text);
            assertEquals("A video", name.getText().toString());
            TabLayout tabs = activity.findViewById(R.id.hqcp_add_to_playlist_tabs);
            assertEquals(2, tabs.getTabCount());

            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View container = activity.findViewById(R.id.hqcp_add_to_playlist_fragment_container);
            // The overlay counts as closed when it is either hidden or slid down by at least 1 px,
            // and home must be the shown display again.
            assertTrue(container.getVisibility() != View.VISIBLE || container.getY() >= 1f);
            assertTrue(shown(activity, R.id.hqcp_top_home_container));
        } finally {
            app.setYoutubeAccessToken(null);
        }
    }
}
