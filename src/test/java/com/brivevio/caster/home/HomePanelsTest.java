/*
 * Robolectric tests of the bottom panels hosted on the home screen: add to playlist, the queue and
 * now playing. Each test seeds the shared application or the playback state singletons, opens a
 * fresh home activity, then opens a panel. A panel is opened through the private setBottomMode,
 * called by reflection, or through the activity's restore-queue handler. Checks run on the
 * attached fragment, the views inside activity_bottom_fragment, and the stores afterwards. The
 * view helpers and idle() come from HomeActivityTest.
 */
package com.brivevio.caster.home;

import static com.brivevio.caster.home.HomeActivityTest.idle;
import static com.brivevio.caster.home.HomeActivityTest.item;
import static com.brivevio.caster.home.HomeActivityTest.rowShowing;
import static com.brivevio.caster.home.HomeActivityTest.shown;
import static com.brivevio.caster.home.HomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.addtoplaylist.NowPlayingFragment;
import com.brivevio.caster.addtoplaylist.PlaylistFragment;
import com.brivevio.caster.addtoplaylist.QueueFragment;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.userdata.storage.PlaylistStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.List;

/** The bottom panels every screen hosts, opened on the home screen: now playing, the queue, add to a local playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class, qualifiers = "w411dp-h820dp") // a phone of common size
public class HomePanelsTest {
    private ExtendedApp app;

    @Before
    public void setUp() {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // The two PlaybackState2 singletons live on between tests. Both are reset here so a state
        // one test sets cannot reach the next.
        com.brivevio.caster.playback2.PlaybackState2.getInstance().setState((byte) 0, app);
        com.brivevio.caster.notification.PlaybackState2.getInstance().reset();
    }

    private HomeActivity open() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        idle();
        return activity;
    }

    /** What the browsers do to open a bottom panel (VideoBrowserActivity: setBottomMode(3, true) for the overlay). */
    private static void setBottomMode(BaseActivity activity, int mode) throws Exception {
        // The method is private and takes a byte and a boolean. The int mode is narrowed to a byte
        // and always passed with true.
        Method m = BaseActivity.class.getDeclaredMethod("setBottomMode", byte.class, boolean.class);
        m.setAccessible(true);
        m.invoke(activity, (byte) mode, true);
        idle();
    }

    private static <T> T attached(HomeActivity activity, Class<T> type) {
        // Returns the first attached fragment of the given type, or null when there is none. The
        // null result is how tests check that a panel closed.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    @Test
    public void addToPlaylistOverlayAddsToAnExistingPlaylistOrANewOne() throws Exception {
        // The playlist starts with one track, so an added song raises the count to 2.
        PlaylistStore.createPlaylist(app, "Road trip", item((byte) 2, "Track one", "/sdcard/Music/t1.mp3"), (byte) 0);
        HomeActivity activity = open();
        MediaItem song = item((byte) 2, "Anthem", "/sdcard/Music/anthem.mp3");
        // The panel acts on the current media, so it must be set before the panel opens.
        app.setCurrentMedia(song);

        setBottomMode(activity, 3);
        assertNotNull(attached(activity, PlaylistFragment.class));
        View panel = activity.findViewById(R.id.activity_bottom_fragment);
        // The panel's top line shows the current media's title, followed by one row for each
        // stored playlist.
        assertEquals(List.of("Anthem"), texts(panel, R.id.playlist_primary_text));
        assertEquals(List.of("Road trip"), texts(panel, R.id.add_to_local_playlist_item_title));

        // Tapping a playlist row appends the current media to that playlist.
        rowShowing(panel, "Road trip").performClick();
        idle();
        assertEquals(2, PlaylistStore.loadPlaylist(app, "Road trip", false).entries.length);

        // The panel is opened again and its view is looked up again, because the earlier add may
        // have closed or replaced it.
        setBottomMode(activity, 3);
        panel = activity.findViewById(R.id.activity_bottom_fragment);
        ((View) shown(panel, R.id.add_to_local_playlist_create_new_text).get(0).getParent()).performClick();
        idle();
        ((EditText) shown(panel, R.id.add_to_local_playlist_new_name_edittext).get(0)).setText("Anthems");
        shown(panel, R.id.add_to_local_playlist_new_add_button).get(0).performClick();
        idle();
        // The new playlist is created holding the current media as its first entry.
        assertEquals("Anthem", PlaylistStore.loadPlaylist(app, "Anthems", false).entries[0].displayName);
    }

    @Test
    public void queuePanelListsTheQueueAndPlaysAnItem() throws Exception {
        app.enqueue(item((byte) 2, "Queued one", "/sdcard/Music/q1.mp3"));
        app.enqueue(item((byte) 2, "Queued two", "/sdcard/Music/q2.mp3"));
        // The same repeat-mode setting as HomeActivityTest.seedQueue(), which the restore-queue
        // handler needs to find a queue to show.
        app.setRepeatMode((byte) 1);
        HomeActivity activity = open();

        // Calls the handler the restore-queue view triggers, passing that view, which attaches the
        // queue panel.
        activity.onActivityRestoreQueue(activity.findViewById(R.id.activity_restore_queue));
        idle();
        assertNotNull(attached(activity, QueueFragment.class));
        View panel = activity.findViewById(R.id.activity_bottom_fragment);
        // When collapsed, the panel shows only a count of the queued items.
        assertEquals(List.of("2 items in queue"), texts(panel, R.id.queue_text));

        // the bar expands into the list; a tap on an item plays it
        panel.findViewById(R.id.queue_top).performClick();
        idle();
        assertEquals(List.of("Queued one", "Queued two"), texts(panel, R.id.queue_item_title));
        ((View) shown(panel, R.id.queue_item_title).get(1).getParent()).performClick();
        idle();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.brivevio.caster.music.MusicPlayerActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(1, app.getCurrentIndex());
    }

    @Test
    public void queuePanelClearAsksUntilToldNotTo() throws Exception {
        app.enqueue(item((byte) 2, "Queued one", "/sdcard/Music/q1.mp3"));
        app.setRepeatMode((byte) 1);
        HomeActivity activity = open();
        activity.onActivityRestoreQueue(activity.findViewById(R.id.activity_restore_queue));
        idle();

        // With the don't-ask box unchecked, clearing first shows a confirmation dialog, which is
        // taken from Robolectric's latest shown dialog.
        activity.findViewById(R.id.queue_clear).performClick();
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.CheckBox) ask.findViewById(R.id.generic_dont_ask)).setChecked(true);
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.copyQueue().isEmpty());
        // Once the queue is emptied, the queue panel is detached.
        assertEquals(null, attached(activity, QueueFragment.class));

        // asked not to ask again: the next clear empties the queue at once
        app.enqueue(item((byte) 2, "Queued two", "/sdcard/Music/q2.mp3"));
        app.setRepeatMode((byte) 1);
        // A fresh activity shows that the don't-ask choice outlasts the activity that recorded it.
        HomeActivity again = open();
        again.onActivityRestoreQueue(again.findViewById(R.id.activity_restore_queue));
        idle();
        // Resetting the shadow clears the earlier dialog, so a null result afterwards proves that
        // no new dialog was shown.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        again.findViewById(R.id.queue_clear).performClick();
        idle();
        assertEquals(null, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(app.copyQueue().isEmpty());
    }

    @Test
    public void nowPlayingBarShowsWhatPlays() throws Exception {
        // Both singletons are set before open(), so the dashboard and the panel read them while
        // being built. tearDown() undoes both.
        com.brivevio.caster.notification.PlaybackState2.getInstance().setTitle("Anthem");
        com.brivevio.caster.playback2.PlaybackState2.getInstance().setState((byte) 3, app);
        HomeActivity activity = open();
        // the dashboard leads with the now-playing card
        View card = HomeActivityTest.scrollTo(HomeActivityTest.visibleList(activity), "Anthem");
        assertNotNull(card);
        assertEquals(List.of("Now playing"), texts(card, R.id.home_feature_now_playing_label));

        // Mode 1 attaches the now-playing panel, which shows the same title.
        setBottomMode(activity, 1);
        assertNotNull(attached(activity, NowPlayingFragment.class));
        assertEquals(List.of("Anthem"), texts(activity.findViewById(R.id.activity_bottom_fragment), R.id.now_playing_title));
    }
}
