/*
 * Plays a two-track group through AudioPlayerService, with every player faked by
 * ShadowMediaPlayer. setUp stores the group in the app before the service is created and then
 * hands the app to the service. Each test starts a track with playCurrentAt and advances fake time
 * so the fake player can prepare and start. The tests then check how previous depends on the
 * position in the track, that completing the last track stops playback, and that a transient focus
 * loss pauses and a focus gain resumes.
 */
package com.brivevio.caster.services.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.music.browse.MediaQueries;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The audio service plays the app's current group: it moves through it, restarts a track, stops at the end and yields to other audio. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class AudioPlayerServiceTest {

    /**
     * Gives each test real files under a temporary folder, which is deleted after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final ExtendedApp app = (ExtendedApp) RuntimeEnvironment.getApplication();
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        MediaQueries.MediaGroup group = new MediaQueries.MediaGroup();
        group.items = new MediaQueries.MediaItem[] {track("one.mp3"), track("two.mp3")};
        group.index = 0;
        app.setCurrentGroup(group);
        // setupService creates the service after the group is already in the app.
        service = Robolectric.setupService(AudioPlayerService.class);
        service.setApp(app);
    }

    private MediaQueries.MediaItem track(String name) throws Exception {
        File file = folder.newFile(name);
        // ShadowMediaPlayer needs media info registered for a data source before a player using
        // that source can prepare. Here the source is built from the file's uri, the duration is
        // 60000 ms and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MediaQueries.MediaItem item = new MediaQueries.MediaItem();
        item.type = 2;
        item.path = file.getPath();
        item.title = name;
        return item;
    }

    /**
     * Advances the main looper's fake clock so prepare, start and seek callbacks are delivered.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void backEarlyInATrackGoesToThePreviousOneLaterItRestartsIt() {
        // Playback starts on the second track, so there is an earlier track to go back to.
        app.getCurrentGroup().index = 1;
        service.playCurrentAt(0);
        idle(1000);
        // Right after starting, previous moves back a track and returns true, and the index goes
        // from 1 to 0.
        assertTrue(service.previous());
        idle(1000);
        assertEquals(0, app.getCurrentGroup().index);

        // After seeking to 6, previous returns false and leaves the index at 0. Playback
        // continues, which the assertion message describes as a restart.
        service.seekTo(6);
        idle(1000);
        assertFalse("restarted, not moved", service.previous());
        idle(1000);
        assertEquals(0, app.getCurrentGroup().index);
        assertTrue(service.isPlaying());
    }

    @Test
    public void finishingTheLastTrackStopsPlayback() {
        app.getCurrentGroup().index = 1;
        service.playCurrentAt(0);
        idle(1000);
        assertTrue(service.isPlaying());

        // Completion is called directly instead of letting the fake 60 seconds run out. On the
        // last index it stops playback instead of moving on.
        service.onTrackCompleted();
        idle(1000);
        assertFalse(service.isPlaying());
    }

    @Test
    public void aShortLossOfAudioFocusPausesAndItsReturnResumes() {
        service.playCurrentAt(0);
        idle(1000);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last focus request the audio manager shadow recorded, so
        // starting playback must have requested focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPaused());
        assertTrue(service.isPlaying());
    }
}
