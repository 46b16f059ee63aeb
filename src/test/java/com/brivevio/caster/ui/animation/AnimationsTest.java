/*
 * Runs Animations.height and Animations.alpha on a 100x50 view twice, once with timings.hasOverlay
 * false and once true, and checks the same end state both times. After each call the main looper
 * is idled for 500 ms, well past the 200 ms duration, so the animation has finished before the
 * asserts. Fading to 0 must leave the view GONE and fading back must make it VISIBLE at full
 * alpha. The listener counts completions, and four calls must give exactly four callbacks per
 * pass.
 */
package com.brivevio.caster.ui.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.animconfig.AnimationConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Height and alpha animations end at their target, hide on 0 and call back once, animated or not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class AnimationsTest {

    @Test
    public void heightAndAlphaReachTargetOnBothPaths() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        root.addView(view, new FrameLayout.LayoutParams(100, 50));
        activity.setContentView(root);
        AtomicInteger finished = new AtomicInteger();
        // One shared counter, reset at the start of each pass, so the final check sees only that
        // pass's four calls.
        Animations.AnimationEventListener listener = finished::incrementAndGet;

        for (boolean animated : new boolean[] {false, true}) {
            AnimationConfig.Timings timings = new AnimationConfig.Timings();
            timings.shortDuration = 200;
            // The test uses hasOverlay as the switch between the animated and the instant path, as
            // its "animated" label shows.
            timings.hasOverlay = animated;
            finished.set(0);

            // Grows from 50 to 120 with 0 as the last size argument, and the view ends at 120;
            // with WRAP_CONTENT below, it ends at WRAP_CONTENT instead of the 80 target.
            Animations.height(view, 50, 120, listener, 200, 0, timings);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(120, view.getLayoutParams().height);
            Animations.height(view, 120, 80, listener, 200, ViewGroup.LayoutParams.WRAP_CONTENT, timings);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.getLayoutParams().height);

            Animations.alpha(view, 1f, 0f, listener, 200, timings);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Fading to 0 does more than set the alpha: the view is hidden as GONE.
            assertEquals(View.GONE, view.getVisibility());
            Animations.alpha(view, 0f, 1f, listener, 200, timings);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals(1f, view.getAlpha(), 0.01f);
            // Two height and two alpha calls must give exactly four callbacks, with none missed or
            // doubled.
            assertEquals("animated=" + animated, 4, finished.get());
        }
    }
}
