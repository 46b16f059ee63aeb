/*
 * Builds a MiniMediaControlView on the application context and drives it from the shared
 * PlaybackState2 and CastSession singletons. setCurrentMediaState is called after each change to
 * refresh what the bar shows. With no session the bar is GONE; with the YouTube state it shows a
 * caption and title, its play/pause button toggles the app's YouTube flag, and while casting the
 * caption comes from CastSession. The singletons outlive a test, so @After puts both back to idle.
 */
package com.brivevio.caster.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.playback2.PlaybackState2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The drawer's now-playing bar shows the session and routes its buttons through PlaybackRouter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class MiniMediaControlViewTest {

    @After
    public void idle() {
        // Resets the shared state so a failed test does not leave a session or casting on for the
        // next one.
        PlaybackState2.getInstance().setState((byte) 0, RuntimeEnvironment.getApplication());
        CastSession.getInstance().setCasting(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void showsSessionAndTogglesPlayback() {
        ExtendedApp app = (ExtendedApp) RuntimeEnvironment.getApplication();
        MiniMediaControlView bar = new MiniMediaControlView(app);
        bar.setCurrentMediaState();
        assertEquals(View.GONE, bar.getVisibility()); // no session

        PlaybackState2.getInstance().setState((byte) 4, app); // YouTube
        // The title comes from the notification package's PlaybackState2, a different class from
        // the one imported here.
        com.brivevio.caster.notification.PlaybackState2.getInstance().setUrl("Big Buck Bunny");
        // Starting the flag at false lets the first click be seen setting it.
        app.setYouTubeEnabled(false);
        bar.setCurrentMediaState();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(app.getString(R.string.now_playing), label(bar, 0));
        assertEquals("Big Buck Bunny", label(bar, 1));

        // buttons: a container of previous, play/pause, next
        ViewGroup buttons = (ViewGroup) bar.getChildAt(0);
        buttons.getChildAt(1).performClick();
        // Each click flips the app's YouTube flag, so two clicks bring it back to false.
        assertTrue(app.isYouTubeEnabled()); // the YouTube control paused playback
        buttons.getChildAt(1).performClick();
        assertFalse(app.isYouTubeEnabled());

        // while casting the caption names the device
        CastSession.getInstance().setCasting(app, true);
        bar.setCurrentMediaState();
        assertEquals(CastSession.getInstance().getCastingLabel(app), label(bar, 0));

        PlaybackState2.getInstance().setState((byte) 0, app);
        // With state 0 there is nothing to send the click to, and the bar hides.
        buttons.getChildAt(1).performClick(); // nothing to route; the bar hides
        assertEquals(View.GONE, bar.getVisibility());
    }

    /**
     * Returns the text of the index-th TextView among the bar's direct children, skipping other
     * views; for example index 1 gives the second TextView. Returns null when there are fewer.
     */
    private static String label(MiniMediaControlView bar, int index) {
        int seen = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView && seen++ == index) {
                return ((TextView) bar.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }
}
