/*
 * Opens VideoPlayerActivity the way a user would, by tapping a folder and then a video in the
 * browser. It then checks the playing surface, the now-playing label, the upcoming list, and the
 * continue-playback prompt after the user leaves and returns. setUp adds the same two videos as
 * the browser tests and registers each file with the shadow media player along with its length.
 * openFromBrowser builds the player from the intent the browser recorded, so the player gets the
 * queue the browser set.
 */
package com.brivevio.caster.videos.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.FakeMediaStore;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.ui.views.ContinuePlaybackView;
import com.brivevio.caster.videos.VideoBrowserActivity;
import com.brivevio.caster.videos.VideoBrowserActivityTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

/** The video player: a video opened from the browser plays on the player's surface with the folder's other videos listed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class VideoPlayerActivityTest {

    /**
     * Holds the two video files used by each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        FakeMediaStore store = FakeMediaStore.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File film = folder.newFile("film.mp4"), clip = folder.newFile("clip.mp4");
        // Film is added before clip here, the reverse of the browser tests' order.
        VideoBrowserActivityTest.addVideo(store, 7L, film.getPath(), "Film", 1920, 1080, 3_600_000L);
        VideoBrowserActivityTest.addVideo(store, 8L, clip.getPath(), "Clip", 640, 360, 30_000L);
        for (File f : new File[] {film, clip}) {
            // Registers media info for each file's data source with the shadow player: an hour for
            // the film and 30 seconds for the clip, with 0 as the second argument.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f), new HashMap<String, String>()),
                    new ShadowMediaPlayer.MediaInfo(f == film ? 3_600_000 : 30_000, 0));
        }
    }

    /** Runs the main looper, giving the player's background probes a moment to post back. */
    static void idle() throws InterruptedException {
        // Ten rounds of 300 ms of looper time plus 20 ms of real sleep, 3 s of looper time in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(20);
        }
    }

    /** Opens the browser with scene transitions off (a setting), taps the folder and the video, opens the player's intent. */
    ActivityController<VideoPlayerActivity> openFromBrowser(String name) throws InterruptedException {
        ((ExtendedApp) app).setSetting((ExtendedApp) app, 104, false);
        // The browser is opened only after the setting is changed, so it starts with the setting
        // already applied.
        VideoBrowserActivity browser = VideoBrowserActivityTest.open();
        View root = browser.getWindow().getDecorView();
        VideoBrowserActivityTest.listItem(VideoBrowserActivityTest.findText(root, "movies")).performClick();
        idle();
        // The tapped name picks which video the player starts on.
        VideoBrowserActivityTest.listItem(VideoBrowserActivityTest.findText(root, name)).performClick();
        idle();
        Intent next = shadowOf(browser).getNextStartedActivity();
        // The player is built from the browser's recorded intent and taken through setup.
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, next).setup();
        idle();
        return player;
    }

    @Test
    public void tappedVideoPlaysOnTheSurfaceWithTheFolderListedBelow() throws Exception {
        VideoPlayerActivity player = openFromBrowser("clip.mp4").get();

        ViewGroup surface = player.findViewById(R.id.video_player_surface_view);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The surface container must hold a SurfaceView as its first child.
        assertTrue(surface.getChildAt(0) instanceof SurfaceView);
        // The label is looked up inside the player's list, where the now-playing header sits.
        TextView nowPlaying = player.findViewById(R.id.video_player_recyclerview).findViewById(R.id.media_header_now_playing_label);
        assertEquals("the tapped video is the one playing", "clip.mp4", nowPlaying.getText().toString());
        assertNotNull("upcoming list", VideoBrowserActivityTest.findText(player.findViewById(R.id.video_player_recyclerview), "film.mp4"));
    }

    @Test
    public void leavingWhilePlayingOffersToContinueOnReturn() throws Exception {
        ActivityController<VideoPlayerActivity> controller = openFromBrowser("clip.mp4");
        // Pause then stop, as when the user leaves the screen.
        controller.pause().stop();
        idle();
        // Restart, start and resume, the order Android uses when the user comes back.
        controller.restart().start().resume();
        idle();

        ContinuePlaybackView prompt = controller.get().findViewById(R.id.video_player_continue_playback);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        // The prompt names the video that was playing.
        assertNotNull(VideoBrowserActivityTest.findText(prompt, "clip.mp4"));
    }
}
