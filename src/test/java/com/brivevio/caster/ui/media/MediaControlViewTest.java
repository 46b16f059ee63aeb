/*
 * Builds MediaControlView on a bare activity and records every listener callback as a string, so
 * the order of events can be compared as one list. The first test covers the duration and casting
 * labels, the play/pause choice by state, disabled controls, and the volume overlay: opening,
 * mute/full and closing on its own. The second test simulates a drag on the progress seek bar and
 * checks that the player's positions are ignored during the drag and for a short time after. Time
 * is advanced only by idling the main looper.
 */
package com.brivevio.caster.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Player controls: play/pause by state, the "casting to" line, and the volume overlay that closes by itself. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class, instrumentedPackages = "com.brivevio.caster.ui.media")
public class MediaControlViewTest {

    /**
     * Filled by the listener in the first test; JUnit builds a new instance for each test, so it
     * starts empty.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void controlsAndVolumeOverlay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaControlView controls = new MediaControlView(activity);
        activity.setContentView(controls);
        controls.setEventListener(new MediaControlView.MediaControlViewEventListener() {
            public void onMediaPlay() { events.add("play"); }
            public void onMediaPause() { events.add("pause"); }
            public void onMediaNext() { events.add("next"); }
            public void onMediaPrevious() { events.add("previous"); }
            public void onMediaFavourite() { events.add("favourite"); }
            public void onMediaSeekTo(int pos) { events.add("seek " + pos); }
            public void onMediaMute() { events.add("mute"); }
            public void onMediaFullVolume() { events.add("full"); }
            public void onMediaVolumeChanged(int progress) { events.add("volume " + progress); }
        });
        controls.setMediaDuration(125);
        // 125 seconds is 2 * 60 + 5, shown as minutes:seconds.
        assertEquals("2:05", text(controls, R.id.media_control_duration));
        controls.setCastingState("Living room");
        assertEquals(activity.getString(R.string.cast_casting_to_device, "Living room"), text(controls, R.id.media_control_casting_to));

        // With no state set, the button asks to play; after setPlaying(true) it asks to pause, and
        // after setPaused(true) to play again.
        click(controls, R.id.media_control_play_pause);
        controls.setPlaying(true);
        click(controls, R.id.media_control_play_pause);
        controls.setPaused(true);
        click(controls, R.id.media_control_play_pause);
        controls.setControlsEnabled(false);
        click(controls, R.id.media_control_next); // ignored while disabled
        click(controls, R.id.media_control_favourite); // still answers
        assertEquals("[play, pause, play, favourite]", events.toString());

        // volume overlay: opened by the volume button, mute and full set the slider
        events.clear();
        // Current volume 5 of a maximum 20; the maximum is what full sets the slider to below.
        controls.setVolume(5, 20, false);
        controls.setReady();
        View overlay = controls.findViewById(R.id.media_control_volume_container);
        click(controls, R.id.media_control_volume);
        // 400 ms lets the overlay's fade-in end at alpha 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1f, overlay.getAlpha(), 0.01f);
        click(controls, R.id.media_control_mute);
        assertEquals(0, ((SeekBar) controls.findViewById(R.id.media_control_volume_seekbar)).getProgress());
        click(controls, R.id.media_control_full);
        assertEquals(20, ((SeekBar) controls.findViewById(R.id.media_control_volume_seekbar)).getProgress());
        assertEquals("[mute, full]", events.toString());

        // left alone, it closes after its timeout (the view times it with System.currentTimeMillis, which
        // Robolectric's clock drives once the package is instrumented) and the progress row is back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0f, overlay.getAlpha(), 0.01f);
        // As the overlay fades out, the progress row returns to full alpha.
        assertEquals(1f, controls.findViewById(R.id.media_control_progress_container).getAlpha(), 0.01f);
    }

    @Test
    public void userSeekHoldsOffPlayerPositionsBriefly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaControlView controls = new MediaControlView(activity);
        activity.setContentView(controls);
        final List<Integer> seeks = new ArrayList<>();
        controls.setEventListener(new MediaControlView.MediaControlViewEventListener() {
            public void onMediaPlay() { }
            public void onMediaPause() { }
            public void onMediaNext() { }
            public void onMediaPrevious() { }
            public void onMediaFavourite() { }
            public void onMediaSeekTo(int pos) { seeks.add(pos); }
            public void onMediaMute() { }
            public void onMediaFullVolume() { }
            public void onMediaVolumeChanged(int progress) { }
        });
        // Duration 300 s, position 10 s.
        controls.setMediaDuration(300);
        controls.setMediaProgress(10, false);
        SeekBar bar = controls.findViewById(R.id.media_control_seekbar);
        // The seek bar's listener is taken from its shadow, so the drag is simulated through the
        // listener's callbacks instead of touch events.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();

        // the user drags to 2:00 and lets go: one seek
        drag.onStartTrackingTouch(bar);
        bar.setProgress(120);
        controls.setMediaProgress(11, false); // the player's position is dropped while dragging
        drag.onStopTrackingTouch(bar);
        // Exactly one seek, to the released position, is sent when tracking stops.
        assertEquals("[120]", seeks.toString());
        assertEquals("2:00", text(controls, R.id.media_control_progress));

        // the player's stale positions are ignored for a moment, then followed again
        controls.setMediaProgress(12, false);
        assertEquals(120, bar.getProgress());
        // Two seconds later the hold-off has passed, so 121 is followed and shown as 2:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controls.setMediaProgress(121, false);
        assertEquals(121, bar.getProgress());
        assertEquals("2:01", text(controls, R.id.media_control_progress));
    }

    /**
     * performClick returns true only when the view has a click listener, so a button with no
     * handler fails here.
     */
    private static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    /**
     * Reads a TextView's text by id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
