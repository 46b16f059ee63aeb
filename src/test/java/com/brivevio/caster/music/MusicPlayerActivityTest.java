/*
 * Plays songs end to end. The browser test's helpers open the song list and tap a title, the
 * intent that tap starts builds the player, and the player drives a real AudioPlayerService bound
 * through Robolectric. The songs are real temporary files, registered both in the fake MediaStore
 * and with ShadowMediaPlayer, so the service can prepare them. Each test then works the on-screen
 * controls and checks the service's state, the app's current group and the stored favourites.
 */
package com.brivevio.caster.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.media.AudioManager;
import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.FakeMediaStore;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.services.audio.AudioPlayerService;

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

/** The music player over the audio service: a song opened from the browser plays, pauses, seeks and moves on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class MusicPlayerActivityTest {

    /**
     * Gives each test fresh empty files whose paths the fake store hands out; JUnit deletes them
     * after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same instance the player binds to, so the test can ask it whether it is playing or
     * paused.
     */
    private AudioPlayerService service;
    private File love, rain;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore store = FakeMediaStore.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        love = folder.newFile("love.mp3");
        rain = folder.newFile("rain.mp3");
        // The same rows as in the browser test, but pointing at the temporary files.
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 5L, "_data", love.getPath(),
                "title", "Love", "artist", "Ann", "artist_id", 3L, "album_id", 9L, "duration", 215999, "album", "Hits");
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 6L, "_data", rain.getPath(),
                "title", "Rain", "artist", "Ann", "artist_id", 3L, "album_id", 9L, "duration", 100000, "album", "Hits");
        // ShadowMediaPlayer prepares only sources registered with media info; these durations
        // match the store's (215999 and 100000 ms), and the second argument sets no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(love)), new ShadowMediaPlayer.MediaInfo(215999, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(rain)), new ShadowMediaPlayer.MediaInfo(100000, 0));
        // the system binds the app's audio service
        service = Robolectric.setupService(AudioPlayerService.class);
        Intent bind = new Intent(app, AudioPlayerService.class);
        // A bind with an intent equal to this one receives the service's own binder, so the
        // activity controls the very instance held in service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioPlayerService.class), service.onBind(bind));
    }

    static void idle() {
        // Two seconds of main-looper time, used after each player action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Opens the browser, taps the first song on the songs tab and opens the player from the intent it starts. */
    MusicPlayerActivity openFromBrowser(String title) {
        // The browser is opened the same way as in its own test, then moved to page 2, the songs
        // tab.
        MusicBrowserActivity browser = Robolectric.buildActivity(MusicBrowserActivity.class,
                new Intent(app, MusicBrowserActivity.class)).setup().get();
        MusicBrowserActivityTest.idle();
        ((ViewPager) browser.findViewById(R.id.music_view_pager)).setCurrentItem(2);
        MusicBrowserActivityTest.idle();
        MusicBrowserActivityTest.listItem(MusicBrowserActivityTest.findText(browser.getWindow().getDecorView(), title)).performClick();
        idle();
        Intent next = shadowOf(browser).getNextStartedActivity();
        // The player is built from the exact intent the browser started, so its extras arrive as
        // they would in the app.
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, next).setup().get();
        idle();
        return player;
    }

    @Test
    public void openedSongPlaysThroughTheAudioServiceAndShowsItsAlbumAndArtist() {
        MusicPlayerActivity player = openFromBrowser("Love");

        // Opening the player starts playback at once, without pressing play.
        assertTrue("audio service plays", service.isPlaying());
        assertFalse(service.isPaused());
        ExtendedApp ext = (ExtendedApp) app;
        assertEquals("Love", ext.getCurrentGroup().items[ext.getCurrentGroup().index].title);
        // Album and artist text come from Love's store row.
        assertEquals("Hits", ((TextView) player.findViewById(R.id.music_player_secondary_info_album)).getText().toString());
        assertEquals("Ann", ((TextView) player.findViewById(R.id.music_player_secondary_info_artist)).getText().toString());
        assertEquals("no cast device named while playing here", "",
                ((TextView) player.findViewById(R.id.media_control_casting_to)).getText().toString());
    }

    @Test
    public void controlsPauseResumeAndSkipToTheNextSong() {
        MusicPlayerActivity player = openFromBrowser("Love");
        View controls = player.findViewById(R.id.music_player_controls_top);

        // One button both pauses and resumes; the service's paused flag follows each click.
        controls.findViewById(R.id.media_control_play_pause).performClick();
        idle();
        assertTrue("paused", service.isPaused());

        controls.findViewById(R.id.media_control_play_pause).performClick();
        idle();
        assertFalse("resumed", service.isPaused());

        // Next moves from Love to Rain in the queue order the browser built, and playback goes on.
        controls.findViewById(R.id.media_control_next).performClick();
        idle();
        ExtendedApp ext = (ExtendedApp) app;
        assertEquals("Rain", ext.getCurrentGroup().items[ext.getCurrentGroup().index].title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekBarMovesPlaybackAndVolumeBarSetsTheMusicStream() {
        MusicPlayerActivity player = openFromBrowser("Love");
        View controls = player.findViewById(R.id.music_player_controls_top);

        SeekBar seek = controls.findViewById(R.id.media_control_seekbar);
        // The listener is called by hand around setProgress, so the player sees a whole user drag:
        // start, change, stop.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seek).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seek);
        seek.setProgress(90);
        seeking.onStopTrackingTouch(seek);
        idle();
        // The text 1:30 for progress 90 means the bar counts seconds.
        assertEquals("1:30", ((TextView) controls.findViewById(R.id.media_control_progress)).getText().toString());

        SeekBar volume = controls.findViewById(R.id.media_control_volume_seekbar);
        // Called with fromUser true, as a touch would be; progress 3 becomes the music stream
        // volume unchanged.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        idle();
        assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void previousGoesBackASongAndFavouriteKeepsTheArtist() {
        MusicPlayerActivity player = openFromBrowser("Rain");
        View controls = player.findViewById(R.id.music_player_controls_top);
        ExtendedApp ext = (ExtendedApp) app;

        // From Rain, previous returns to Love, the song before it in the queue.
        controls.findViewById(R.id.media_control_previous).performClick();
        idle();
        assertEquals("Love", ext.getCurrentGroup().items[ext.getCurrentGroup().index].title);
        assertTrue(service.isPlaying());

        // The favourite control saves the artist, id 3 from the store rows, under type code 4; the
        // second click below removes it again.
        controls.findViewById(R.id.media_control_favourite).performClick();
        idle();
        assertNotNull("artist 3 is a favourite", FavoritesStore.findById(FavoritesStore.loadEntries(app, (byte) 4, false), 3L));
        controls.findViewById(R.id.media_control_favourite).performClick();
        idle();
        assertEquals(null, FavoritesStore.findById(FavoritesStore.loadEntries(app, (byte) 4, false), 3L));
    }
}
