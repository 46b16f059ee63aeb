/*
 * Drives ContinuePlaybackView through setting a title, then show and hide, and idles the main
 * looper after each so the slide animations complete before the view's state is read.
 */
package com.brivevio.caster.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The continue-playback banner shows the title, slides in on show and is gone after hide. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class ContinuePlaybackViewTest {

    @Test
    public void showsTitleThenHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContinuePlaybackView banner = new ContinuePlaybackView(activity);
        activity.setContentView(banner);
        banner.setMediaTitle("Episode 2");
        // Passing null afterwards must not clear the title that was set before.
        banner.setMediaTitle(null); // keeps the title
        assertEquals("Episode 2", ((TextView) banner.findViewById(R.id.continue_playback_media_title)).getText().toString());

        banner.show();
        // One second of idling lets the slide-in finish, which leaves translationY at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(banner.isVisible());
        assertEquals(0f, banner.getTranslationY(), 0.01f);

        banner.hide();
        // isVisible reports false at once on hide, while the view only becomes GONE after the
        // looper has run the hide animation.
        assertFalse(banner.isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
