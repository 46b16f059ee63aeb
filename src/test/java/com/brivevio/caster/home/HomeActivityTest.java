/*
 * Robolectric tests of the home activity, each building a fresh activity with open() after seeding
 * the shared application's queue, playlists or favourites, so the tabs and lists come from that
 * stored data. The static helpers find views and rows by id or text, look only at visible views,
 * and wait for loaders through idle(). HomePanelsTest imports these helpers too. Several tests
 * click a row, then read the store or the next started intent to see what that click changed.
 */
package com.brivevio.caster.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.FakeMediaStore;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.settings.SettingsActivity;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.userdata.storage.PlaylistStore;
import com.brivevio.caster.videos.VideoBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen as Splash opens it: its tabs, the permission gate, the cards and each tab's jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class, qualifiers = "w411dp-h820dp") // a phone of common size
public class HomeActivityTest {
    /**
     * The running application, cast to ExtendedApp so tests can seed its queue and repeat mode and
     * read them back.
     */
    private ExtendedApp app;

    @Before
    public void setUp() {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        // Granted before each test so open() builds the tabs at once. The permission test revokes
        // these grants itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Builds a bare MediaItem for seeding. The id comes from the path's hash, so the same path
     * always gives the same id.
     */
    static MediaItem item(byte group, String name, String path) {
        MediaItem m = new MediaItem();
        m.group = group;
        m.displayName = name;
        m.path = path;
        m.id = Math.abs(path.hashCode());
        return m;
    }

    /**
     * Creates an empty file in the app's files directory and returns its path. An existing file is
     * left in place and its path is still returned.
     */
    private String localFile(String name) throws java.io.IOException {
        java.io.File file = new java.io.File(app.getFilesDir(), name);
        file.createNewFile();
        return file.getPath();
    }

    /**
     * Two queued items are enough to make the Queue tab and the queue panel appear.
     */
    private void seedQueue() {
        app.enqueue(item((byte) 2, "Queued one", "/sdcard/Music/q1.mp3"));
        app.enqueue(item((byte) 2, "Queued two", "/sdcard/Music/q2.mp3"));
        app.setRepeatMode((byte) 1); // the queue panel's state: a queue is there to show
    }

    /**
     * Stores one playlist, "Road trip", with two tracks. This alone is enough for the Playlists
     * tab to show.
     */
    private void seedPlaylist() {
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item((byte) 2, "Track one", "/sdcard/Music/t1.mp3"));
        items.add(item((byte) 2, "Track two", "/sdcard/Music/t2.mp3"));
        PlaylistStore.createPlaylistWithEntries(app, "Road trip", items, (byte) 0);
    }

    /**
     * setup() runs the activity's create, start and resume. idle() then lets its background
     * loaders fill the tabs before any assertion.
     */
    private HomeActivity open() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper while the screens' background loaders (executors) post back. */
    static void idle() {
        // Runs 15 rounds, each advancing the main looper by 400 ms of fake time and sleeping 15 ms
        // of real time, for about 6 s of looper time. The real sleep gives executor threads time
        // to post back. A later round then runs results that arrive after the looper first went
        // idle.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static List<String> tabTitles(HomeActivity activity) {
        // Titles come from the pager's adapter, so pages that are off screen are counted too. The
        // order is the tab order.
        ViewPager pager = activity.findViewById(R.id.home_view_pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        return titles;
    }

    static void showTab(HomeActivity activity, String title) {
        ViewPager pager = activity.findViewById(R.id.home_view_pager);
        // Passing false switches pages without animation, so the new page is laid out within the
        // following idle().
        pager.setCurrentItem(tabTitles(activity).indexOf(title), false);
        idle();
    }

    /** The shown views with this id under root. */
    static List<View> shown(View root, int id) {
        // Searches depth first, so get(0) is the first match in layout order. For a list that is
        // the topmost shown row.
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // An INVISIBLE or GONE view ends the search there, and none of its children are checked
        // either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Each match is cast to TextView, so the id must belong to a TextView or the cast throws.
        for (View v : shown(root, id)) out.add(((TextView) v).getText().toString());
        return out;
    }

    static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        // contentEquals compares against any CharSequence, so styled or spanned text still
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The shown TextView with this text. */
    static TextView textView(View view, String text) {
        // Works like showsText but returns the first matching TextView in depth-first order, or
        // null.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row of a list that shows this text. */
    static View rowShowing(View root, String text) {
        // Within a RecyclerView, the row (the list's direct child) is returned, not the TextView
        // inside it, so clicks reach the row's own listener.
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) if (showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        // If no row of this list matches, the search also descends into its children. That covers
        // lists nested inside rows or headers.
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View row = rowShowing(((ViewGroup) root).getChildAt(i), text);
                if (row != null) return row;
            }
        }
        return null;
    }

    /** Scrolls the list until a row shows this text. */
    static View scrollTo(RecyclerView list, String text) {
        // Only laid-out rows are children of the RecyclerView. The list is therefore scrolled one
        // adapter position at a time, with the looper idled so layout runs before each check. It
        // returns null only after every position has been tried.
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            shadowOf(Looper.getMainLooper()).idle();
            View row = rowShowing(list, text);
            if (row != null) return row;
        }
        return null;
    }

    /** What the list's touch helper calls when a row is dragged from one place to another. */
    static void drag(View slideInList, int from, int to) {
        // Skips the touch gesture and calls the adapter's move callback directly. Positions are
        // adapter positions, so with a header at 0, drag(tab, 1, 2) moves the first item below the
        // second. The view passed in must be a SlideInRecyclerView.
        RecyclerView list = ((com.brivevio.caster.ui.slideinviews.SlideInRecyclerView) slideInList).getCurrentRecyclerView();
        ((com.brivevio.caster.ui.recyclerviewdragdrop.TouchHelperCallback.TouchHelperAdapter) list.getAdapter()).onItemMove(from, to);
        idle();
    }

    static RecyclerView visibleList(Activity activity) {
        // Starts the search at the window's decor view, so it sees every view the activity shows.
        return findShownList(activity.getWindow().getDecorView());
    }

    private static RecyclerView findShownList(View view) {
        // isShown() also requires every ancestor to be visible, so lists on hidden pages are
        // skipped. The first shown list in depth-first order wins.
        if (view instanceof RecyclerView && view.isShown()) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findShownList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tabsFollowWhatTheUserHasStored() {
        // With nothing stored, only Home and Search appear.
        assertEquals(List.of("Home", "Search"), tabTitles(open()));

        // The second open() builds a new activity, which reads the newly stored queue, playlist
        // and favourite and adds one tab for each, in this order.
        seedQueue();
        seedPlaylist();
        FavoritesStore.addEntry(app, item((byte) 0, "Beach", "/sdcard/Movies/beach.mp4"));
        assertEquals(List.of("Home", "Queue", "Playlists", "Favourites", "Search"), tabTitles(open()));
    }

    @Test
    public void withoutStoragePermissionTheGateShowsAndAsks() {
        // Revokes the grants from setUp(), so creating the activity must request the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity activity = open();
        // The request must include read access. Other permissions asked in the same request do not
        // fail this check.
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));

        // the user declines: the notice with its grant button replaces the tabs
        activity.onRequestPermissionsResult(2064, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // After a denial, the notice is shown and the coordinator holding the tabs is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_no_permissions_notice).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_coordinator_layout).getVisibility());
        // The grant button must raise a new request, checked through the last request the shadow
        // saw.
        activity.findViewById(R.id.home_no_permissions_grant_button).performClick();
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));

        // now granted: the notice goes and the tabs are built
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result is fed in again, this time granted, with the same request code as before.
        activity.onRequestPermissionsResult(2064, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.home_no_permissions_notice).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_coordinator_layout).getVisibility());
        // Nothing was seeded, so the rebuilt tabs are only Home and Search.
        assertEquals(List.of("Home", "Search"), tabTitles(activity));
    }

    @Test
    public void dashboardShowsEachCardWithItsTitleAndOpensItsScreen() {
        HomeActivity activity = open();
        RecyclerView list = visibleList(activity);
        // Each of the nine cards must be reachable by scrolling the dashboard, which is the first
        // shown list.
        for (String title : new String[] {"YouTube", "Vimeo", "Music", "Videos", "Gallery", "Cloud storage", "Files", "Licence", "Settings"}) {
            assertNotNull("card " + title, scrollTo(list, title));
        }

        // Pairs a card title with the class its tap must start. Classes not imported here are
        // named as strings.
        String[][] opens = {
                {"Videos", "com.brivevio.caster.videos.VideoBrowserActivity"},
                {"Music", "com.brivevio.caster.music.MusicBrowserActivity"},
                {"Gallery", "com.brivevio.caster.gallery.GalleryBrowserActivity"},
                {"Files", "com.brivevio.caster.files.FileBrowserActivity"},
                {"Cloud storage", "com.brivevio.caster.cloud.CloudBrowserActivity"},
                {"Settings", SettingsActivity.class.getName()},
                {"YouTube", "com.brivevio.caster.youtube.YouTubeActivity"},
                {"Vimeo", "com.brivevio.caster.vimeo.VimeoActivity"}};
        // getNextStartedActivity() removes the intent it returns, so each round sees only the
        // screen its own tap opened.
        for (String[] open : opens) {
            View card = scrollTo(list, open[0]);
            View title = textView(card, open[0]);
            // the card, or the header holding its title, takes the tap
            if (!card.performClick()) ((View) title.getParent()).performClick();
            idle();
            // A null here means the tap started nothing.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertNotNull(open[0] + " opens a screen", next);
            assertEquals(open[0], open[1], next.getComponent().getClassName());
        }

        // unpaid: the licence card offers the purchase, which first asks for the account
        View licence = scrollTo(list, "Licence");
        // The test app holds no licence, so the licence card shows the purchase label.
        assertNotNull(textView(licence, "Purchase license"));
        licence.performClick();
        idle();
        // The purchase flow first requests GET_ACCOUNTS, which is checked on the last permission
        // request.
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.GET_ACCOUNTS));
    }

    @Test
    public void queueTabRemovesSavesAsPlaylistAndClears() {
        seedQueue();
        // A third item is added so that after the drag and the removal, the order of what remains
        // is still visible.
        app.enqueue(item((byte) 2, "Queued three", "/sdcard/Music/q3.mp3"));
        HomeActivity activity = open();
        showTab(activity, "Queue");
        View tab = activity.findViewById(R.id.home_queue_recyclerview);
        assertEquals(List.of("Queued one", "Queued two", "Queued three"), texts(tab, R.id.single_playlist_management_item_title));

        // The first two items swap, giving two, one, three.
        drag(tab, 1, 2); // rows after the header
        assertEquals("Queued two", app.copyQueue().get(0).displayName);
        assertEquals("Queued one", app.copyQueue().get(1).displayName);

        // The first shown remove button belongs to the first row, now "Queued two". That leaves
        // one, three.
        shown(tab, R.id.single_playlist_management_item_remove_button).get(0).performClick();
        idle();
        assertEquals(2, app.copyQueue().size());
        assertEquals("Queued one", app.copyQueue().get(0).displayName);

        // The save button reveals the name field and the okay button, which are found by id on the
        // activity.
        shown(tab, R.id.home_queue_header_save_to_playlist_button).get(0).performClick();
        ((EditText) activity.findViewById(R.id.home_queue_header_save_to_playlist_edittext)).setText("Kept");
        activity.findViewById(R.id.home_queue_header_save_to_playlist_okay).performClick();
        idle();
        // The saved playlist holds the two items left in the queue.
        PlaylistStore.Playlist saved = PlaylistStore.loadPlaylist(app, "Kept", false);
        assertNotNull(saved);
        assertEquals(2, saved.entries.length);

        // Clearing empties the queue, and the Queue tab is rebuilt away with no need to reopen the
        // screen.
        shown(tab, R.id.home_queue_header_clear_button).get(0).performClick();
        idle();
        assertTrue(app.copyQueue().isEmpty());
        assertFalse(tabTitles(activity).contains("Queue"));
    }

    @Test
    public void playlistsTabOpensRenamesRemovesTracksAndDeletes() {
        seedPlaylist();
        HomeActivity activity = open();
        showTab(activity, "Playlists");
        View tab = activity.findViewById(R.id.home_playlist_recyclerview);
        assertEquals(List.of("Road trip"), texts(tab, R.id.add_to_local_playlist_item_title));

        // Tapping a playlist row replaces the list with that playlist's header and tracks, in the
        // same RecyclerView.
        rowShowing(tab, "Road trip").performClick();
        idle();
        assertEquals(List.of("Road trip"), texts(tab, R.id.single_playlist_management_header_name));
        assertEquals(List.of("Track one", "Track two"), texts(tab, R.id.single_playlist_management_item_title));

        // back leaves the open playlist for the list of playlists, not the screen
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(List.of("Road trip"), texts(tab, R.id.add_to_local_playlist_item_title));
        // The playlist is opened again so the track actions below have rows to act on.
        rowShowing(tab, "Road trip").performClick();
        idle();

        // play from a track
        rowShowing(tab, "Track two").performClick();
        idle();
        // Tapping a track starts the music player.
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), played.getComponent().getClassName());

        // The drag is saved at once. The single stored playlist now begins with "Track two".
        drag(tab, 1, 2);
        assertEquals("Track two", PlaylistStore.loadPlaylists(app, (byte) 20, false)[0].entries[0].displayName);

        // The first remove button is on "Track two", so only "Track one" is left in the store.
        shown(tab, R.id.single_playlist_management_item_remove_button).get(0).performClick();
        idle();
        PlaylistStore.Playlist stored = PlaylistStore.loadPlaylists(app, (byte) 20, false)[0];
        assertEquals(1, stored.entries.length);
        assertEquals("Track one", stored.entries[0].displayName);

        // The rename action shows an edit field and an okay button in the header. Both are looked
        // up after the click because they are only shown then.
        shown(tab, R.id.single_playlist_management_action_rename).get(0).performClick();
        ((EditText) shown(tab, R.id.single_playlist_management_header_rename_edittext).get(0)).setText("Long drive");
        shown(tab, R.id.single_playlist_management_header_rename_okay).get(0).performClick();
        idle();
        assertEquals("Long drive", PlaylistStore.loadPlaylists(app, (byte) 20, false)[0].name);

        // Delete first shows a notice, and nothing is removed until its okay button is tapped.
        shown(tab, R.id.single_playlist_management_action_delete).get(0).performClick();
        idle();
        activity.findViewById(R.id.home_playlist_remove_notice_okay).performClick();
        idle();
        assertEquals(0, PlaylistStore.loadPlaylists(app, (byte) 20, false).length);
    }

    @Test
    public void favouritesTabGroupsByTypeAndClearsAGroup() throws Exception {
        // favourites of local files stay listed while their files exist
        FavoritesStore.addEntry(app, item((byte) 0, "Beach", localFile("beach.mp4")));
        FavoritesStore.addEntry(app, item((byte) 0, "Hike", localFile("hike.mp4")));
        FavoritesStore.addEntry(app, item((byte) 2, "Anthem", localFile("anthem.mp3")));
        HomeActivity activity = open();
        showTab(activity, "Favourites");
        View tab = activity.findViewById(R.id.home_favourites_recyclerview);
        // The three entries fall into two groups, one for group 0 and one for group 2, so two
        // headers are shown.
        assertEquals(2, shown(tab, R.id.media_records_header_title).size());
        // Each header previews its group's first entry: "Beach" for group 0, "Anthem" for group 2.
        assertTrue(texts(tab, R.id.media_records_first_item_title).containsAll(List.of("Beach", "Anthem")));

        // play from the favourites
        ((View) textView(tab, "Anthem").getParent()).performClick();
        idle();
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // open the videos group, then clear it
        shown(tab, R.id.media_records_header_container).get(0).performClick();
        idle();
        assertEquals(List.of("Beach", "Hike"), texts(tab, R.id.media_record_title));
        // The swap is written to the store at once, so "Hike" is now stored first.
        drag(tab, 1, 2);
        assertEquals("Hike", FavoritesStore.loadEntries(app, (byte) 0, false)[0].displayName);
        // The first remove button is on "Hike", leaving only "Beach" in group 0.
        shown(tab, R.id.media_record_remove_button).get(0).performClick();
        idle();
        assertEquals(1, FavoritesStore.loadEntries(app, (byte) 0, false).length);
        assertEquals("Beach", FavoritesStore.loadEntries(app, (byte) 0, false)[0].displayName);

        // Delete, once confirmed, empties only the open group. The group 2 entry stays.
        shown(tab, R.id.single_playlist_management_action_delete).get(0).performClick();
        idle();
        activity.findViewById(R.id.home_favourites_remove_notice_okay).performClick();
        idle();
        assertEquals(0, FavoritesStore.loadEntries(app, (byte) 0, true).length);
        assertEquals(1, FavoritesStore.loadEntries(app, (byte) 2, true).length);
    }

    @Test
    public void searchFindsLocalVideos() {
        // Registers a fake media store and adds one video row, given as column name and value
        // pairs, for the search to find.
        FakeMediaStore store = FakeMediaStore.register();
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", 7L, "_data", "/sdcard/Movies/holiday.mp4",
                "title", "holiday", "_display_name", "holiday.mp4", "bucket_display_name", "Movies", "bucket_id", 3L,
                "duration", 60000L, "date_added", 1L, "date_modified", 1L, "_size", 1000L, "width", 640, "height", 360,
                "mime_type", "video/mp4", "resolution", "640x360");
        HomeActivity activity = open();
        showTab(activity, "Search");
        EditText term = activity.findViewById(R.id.activity_search_term);
        term.setText("holiday");
        // The search runs when the keyboard's done action is sent, not as the text is typed.
        term.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        View tab = activity.findViewById(R.id.home_search_recyclerview);
        // The results header repeats the term that was searched.
        assertEquals(List.of("holiday"), texts(tab, R.id.home_search_header_term));
        // The assertion message prints the titles found, so a failure shows what the search
        // returned.
        assertTrue(texts(tab, R.id.media_records_first_item_title).toString(), texts(tab, R.id.media_records_first_item_title).contains("holiday.mp4"));

        // a found video plays
        ((View) textView(tab, "holiday.mp4").getParent()).performClick();
        idle();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a player opens", played);
        assertEquals("com.brivevio.caster.videos.player.VideoPlayerActivity", played.getComponent().getClassName());
    }

    @Test
    public void interstitialIsAskedForOnlyAfterSixMinutesUnlicensed() throws Exception {
        // The ad is read through reflection because the field is private. A null value means no
        // interstitial was requested.
        Field ad = HomeActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The install time is read from the package manager's shadow, so changing it changes what
        // each newly opened activity sees.
        info.firstInstallTime = System.currentTimeMillis();
        assertNull("a fresh install gets no interstitial", ad.get(open()));

        // Seven minutes back is past the six-minute limit in the test's name. The test app holds
        // no licence.
        info.firstInstallTime = System.currentTimeMillis() - 7 * 60 * 1000L;
        assertNotNull("after six minutes an unlicensed user gets one", ad.get(open()));
    }
}
