/*
 * Runs the whole app twice under Robolectric with the phone application and checks which screens
 * come up. The first launch goes from the splash screen to onboarding. A second launch in the same
 * test must reach the home screen instead, and that screen's first shown list must have an adapter
 * with at least one item.
 */
package com.brivevio.caster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.onboard.OnBoardingActivity;
import com.brivevio.caster.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The app starts as a phone starts it: onboarding on the first launch, the home screen with its cards after. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void firstLaunchOnboardsAndLaterLaunchOpensHomeWithCards() throws Exception {
        // The result is read by position: the splash screen at index 0, the screen it opened at
        // index 1.
        List<Activity> first = AppLauncher.launch(2, false);
        assertEquals(SplashActivity.class, first.get(0).getClass());
        assertEquals(OnBoardingActivity.class, first.get(1).getClass());

        // Runs after the first launch in the same test, so what that launch recorded decides that
        // index 1 is now the home screen.
        List<Activity> later = AppLauncher.launch(2, false);
        assertEquals(HomeActivity.class, later.get(1).getClass());
        RecyclerView cards = findList(later.get(1).getWindow().getDecorView());
        assertTrue("home cards are bound", cards != null && cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
    }

    /**
     * Depth-first search returning the first RecyclerView that is shown. A hidden list fails
     * isShown, but it is still a ViewGroup, so its children are searched. Returns null when
     * nothing matches.
     */
    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView && view.isShown()) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
