/*
 * Drives the music browser under Robolectric against a fake MediaStore that holds two songs of one
 * album and that album's row. The tests check what is listed, what a tapped song starts, and what
 * favourites, queue and search do. They find views by their shown text, climb to the enclosing
 * RecyclerView row to click it, and advance the main looper between steps because loading and
 * clicks finish later. The helpers are static so that the player test can reuse them.
 */
package com.brivevio.caster.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.FakeMediaStore;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.userdata.storage.FavoritesStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;

/** The music library browser: albums first, songs on their tab, a tapped song opens the player with its queue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class MusicBrowserActivityTest {

    /**
     * Registered fresh in each setUp; the search test reads the queries it recorded.
     */
    private FakeMediaStore store;

    @Before
    public void setUp() {
        store = FakeMediaStore.register();
        // Storage permission is granted before any activity starts, because the MediaQueries tests
        // show the query layer returning nothing without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both songs share artist 3 and album 9, so the album row below groups them, and the songs
        // tab shows two rows.
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 5L, "_data", "/music/love.mp3",
                "title", "Love", "artist", "Ann", "artist_id", 3L, "album_id", 9L, "duration", 215999, "album", "Hits");
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 6L, "_data", "/music/rain.mp3",
                "title", "Rain", "artist", "Ann", "artist_id", 3L, "album_id", 9L, "duration", 100000, "album", "Hits");
        store.add(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", 9L, "album", "Hits", "artist", "Ann",
                "numsongs", 2, "album_art", null);
    }

    static void idle() {
        // Moves the main looper's clock forward three seconds, running posted and delayed work
        // such as list loading and click handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static View findText(View view, String text) {
        // The isShown check keeps text on an off-screen pager page or a hidden view from matching;
        // the search is depth first and returns the first hit.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Climbs to the direct child of the RecyclerView, which is the row that gets clicked; the view
     * must lie inside a RecyclerView.
     */
    static View listItem(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private MusicBrowserActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicBrowserActivity.class);
        MusicBrowserActivity activity = Robolectric.buildActivity(MusicBrowserActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void albumsPageListsTheLibraryAlbums() {
        MusicBrowserActivity activity = open();
        assertNotNull("album card shown", findText(activity.getWindow().getDecorView(), "Hits"));
    }

    @Test
    public void tappedSongOpensThePlayerWithItsQueue() {
        MusicBrowserActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.music_view_pager)).setCurrentItem(2);
        // Page 2 of the pager is the songs tab, and the idle lets its list load before the search
        // for "Rain".
        idle();
        View song = findText(activity.getWindow().getDecorView(), "Rain");
        assertNotNull("song row shown", song);
        listItem(song).performClick();
        idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries only operation code 1; the queue travels in the app's current group,
        // not in the intent.
        assertEquals(1, next.getByteExtra("operation", (byte) 0));
        ExtendedApp app = (ExtendedApp) RuntimeEnvironment.getApplication();
        // Both songs in the store make up the queue, and its index points at the tapped Rain, not
        // at the first row.
        assertEquals(2, app.getCurrentGroup().items.length);
        assertEquals("Rain", app.getCurrentGroup().items[app.getCurrentGroup().index].title);
    }

    @Test
    public void songOverflowMarksAFavouriteAndQueuesTheSong() {
        MusicBrowserActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.music_view_pager)).setCurrentItem(2);
        idle();
        View row = listItem(findText(activity.getWindow().getDecorView(), "Rain"));

        // The overflow menu is opened again before the second action below.
        row.findViewById(R.id.media_overflow_button).performClick();
        idle();
        row.findViewById(R.id.media_favourite).performClick();
        idle();
        // Favourites are read back from storage under type code 2, and the entry is matched by
        // path.
        MediaItem[] favourites = FavoritesStore.loadEntries(activity, (byte) 2, false);
        assertEquals(1, favourites.length);
        assertEquals("/music/rain.mp3", favourites[0].path);

        row.findViewById(R.id.media_overflow_button).performClick();
        idle();
        row.findViewById(R.id.media_add_to_queue).performClick();
        idle();
        ArrayList<MediaItem> queue = ((ExtendedApp) RuntimeEnvironment.getApplication()).copyQueue();
        assertEquals(1, queue.size());
        assertEquals("/music/rain.mp3", queue.get(0).path);
    }

    @Test
    public void searchTabListsMatchingSongs() {
        MusicBrowserActivity activity = open();
        activity.findViewById(R.id.activity_search_toggle).performClick();
        idle();
        TextView term = activity.findViewById(R.id.activity_search_term);
        term.setText("rai");
        term.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Twenty rounds alternate simulated looper time with short real sleeps, so a search
        // running off the main thread has wall-clock time to finish and post its results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }

        boolean asked = false;
        // The term reaches the store wrapped in % wildcards, as an argument for LIKE.
        for (String[] query : store.queries) asked |= java.util.Arrays.asList(query).contains("%rai%");
        assertTrue("the store is asked for the term", asked);
        assertNotNull("results shown", findText(activity.getWindow().getDecorView(), "Rain"));
    }
}
