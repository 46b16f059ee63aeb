/*
 * Opens SettingsActivity under Robolectric to exercise what it gets from the shared screen base.
 * The tests cover the ad banner for an unlicensed app, opening a queued item's player, volume keys
 * during playback, and the update prompt raised by a receiver event. The application,
 * PlaybackState2, VolumeController and CastSession are shared singletons, so each test sets what
 * it needs. The after-hook puts playback state back to 0.
 */
package com.brivevio.caster.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.VolumeController;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.settings.SettingsActivity;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.session.CastStatus;
import com.brivevio.caster.ui.update.UpdateView;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.json.JSONObject;

import java.time.Duration;

/** The common screen base, seen through a screen that has no parts of its own over it (Settings). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class BaseActivityTest {

    /**
     * The running application cast to ExtendedApp. It is set before each test, so the tests can
     * reach the queue, the license check and broadcasts.
     */
    private ExtendedApp app;

    @Before
    public void grant() {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        // Playback state is process-wide; without this reset, the state 3 set by the volume test
        // would carry into later tests.
        PlaybackState2.getInstance().setState((byte) 0, app);
    }

    private static SettingsActivity open() {
        // setup() takes the screen to resumed, and the one-second idle lets its posted startup
        // work finish.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void unlicensedScreensCarryTheAdBanner() {
        SettingsActivity activity = open();
        // A fresh test app holds no license, so the banner container has exactly one child, an
        // AdView.
        assertFalse(app.isLicensed());
        LinearLayout ad = activity.findViewById(R.id.activity_ad);
        assertEquals(1, ad.getChildCount());
        assertTrue(ad.getChildAt(0) instanceof AdView);
    }

    @Test
    public void tappedQueueItemOpensItsPlayer() {
        MediaItem clip = new MediaItem();
        clip.group = 7;
        clip.displayName = "clip";
        clip.altId = "abcdefghijk";
        clip.thumb = "http://127.0.0.1/clip.jpg";
        // The clip is queue item 0 while library item 0 is null, so playSectionItem(0) can only
        // find it through the queue.
        app.enqueue(clip);
        assertEquals(clip, app.getQueueItem(0));
        assertNull("the queue item is not in the library", app.getLibraryItem(0));
        SettingsActivity activity = open();

        activity.playSectionItem(0);
        // A group 7 item with an altId is expected to start the YouTube player.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void volumeKeysStepThePlayingMusicVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 5, and VolumeController reads it, so the steps below start from a
        // known value.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        VolumeController.getInstance().refreshVolume(app);
        SettingsActivity activity = open();
        // Playback is put in state 3, as these tests do for a playing song, after the screen is
        // open.
        PlaybackState2.getInstance().setState((byte) 3, app);

        // onKeyDown returns false, so the key is not consumed, yet the volume still moves one
        // step, from 5 to 6.
        assertFalse("Settings leaves the key to the system",
                activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Two down presses from 6 leave 4, one step per press.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void newerReceiverPromptsForAnUpdate() throws Exception {
        SettingsActivity activity = open();
        // Device info is set first so the test can show it is dropped. Event 1049 is the one this
        // test expects to raise the update prompt.
        CastSession.getInstance().setDeviceInfo(CastStatus.fromJson(new JSONObject("{version:'3', controlState:'audio',"
                + " clients:[], mediaState:'paused', currentMedia:{}, currentClient:'tv',"
                + " currentMediaDuration:'0', currentMediaProgress:'0'}")));
        app.sendBroadcast(new Intent("com.brivevio.caster.media_server.HANDLE_EVENT").putExtra("event", 1049));
        // Delivers the broadcast to the receivers registered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        UpdateView prompt = findUpdateView(activity.findViewById(R.id.activity_root));
        assertTrue("the update prompt shows", prompt != null);
        assertNull("the old receiver's status is dropped", CastSession.getInstance().getDeviceInfo());

        // Download removes the prompt from the root and starts a view intent with the market
        // scheme.
        prompt.findViewById(R.id.update_view_download_button).performClick();
        assertNull(findUpdateView(activity.findViewById(R.id.activity_root)));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    /**
     * Looks only at direct children of the root and casts the root to RelativeLayout, so any other
     * root type throws.
     */
    private static UpdateView findUpdateView(View root) {
        RelativeLayout layout = (RelativeLayout) root;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof UpdateView) return (UpdateView) layout.getChildAt(i);
        }
        return null;
    }
}
