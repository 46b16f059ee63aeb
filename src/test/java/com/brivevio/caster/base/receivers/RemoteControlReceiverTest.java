/*
 * Shows a media notification for a song through MediaNotificationManager and reads it back from
 * the shadow NotificationManager under id 3376. The tests check its content intent, its four
 * actions and the widget update broadcast. Buttons are pressed by calling
 * RemoteControlReceiver.onReceive directly with each action intent. The notification and playback
 * state are shared, so tearDown cancels one and resets the other to 0.
 */
package com.brivevio.caster.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.widget.MiniWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The media notification and its buttons: shown for music with the widget refreshed; play toggles, stop ends all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class RemoteControlReceiverTest {

    private ExtendedApp app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        MediaNotificationManager.getInstance().cancelNotification(app);
        PlaybackState2.getInstance().setState((byte) 0, app);
    }

    private Notification showSong(boolean playing) {
        // State 3 is set before showMedia, matching a song that is playing.
        PlaybackState2.getInstance().setState((byte) 3, app);
        MediaItem song = new MediaItem();
        song.group = 2;
        song.displayName = "Song";
        // With playing true, action 1 carries the pause icon, as the first test checks.
        MediaNotificationManager.getInstance().showMedia(app, song, playing, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns null when nothing is posted under 3376.
        return shadowOf(notifications).getNotification(3376);
    }

    private void send(String action) {
        // A new receiver is called directly instead of through a broadcast. The intent names the
        // receiver's class, and the idle runs any work it posted.
        new RemoteControlReceiver().onReceive(app, new Intent(action).setClass(app, RemoteControlReceiver.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void musicShowsTheNotificationAndRefreshesTheWidget() {
        // Registers one widget so that the update broadcast has an id to carry.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MiniWidget.class, R.layout.widget_mini);
        Notification shown = showSong(true);
        assertNotNull(shown);
        assertEquals(MusicPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("previous, pause, next, stop", 4, shown.actions.length);
        assertEquals(R.drawable.vector_media_pause, shown.actions[1].getIcon().getResId());
        boolean widgetAsked = false;
        // Scans every broadcast sent so far for a widget update whose first id is this widget.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            widgetAsked |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0] == widget;
        }
        assertTrue(widgetAsked);
    }

    @Test
    public void playButtonTogglesTheNotificationToPaused() {
        showSong(true);
        // Play on a playing song turns action 1 into the play icon.
        send("com.brivevio.caster.base.MEDIA_ACTION_PLAY");
        Notification paused = shadowOf(notifications).getNotification(3376);
        assertEquals(R.drawable.vector_media_play, paused.actions[1].getIcon().getResId());
    }

    @Test
    public void stopEndsPlaybackAndClearsTheNotification() {
        showSong(true);
        send("com.brivevio.caster.base.MEDIA_ACTION_STOP");
        // Stop both removes notification 3376 and returns playback state to 0.
        assertNull(shadowOf(notifications).getNotification(3376));
        assertEquals(0, PlaybackState2.getInstance().getState());
    }
}
