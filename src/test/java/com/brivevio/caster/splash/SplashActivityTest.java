/*
 * Starts SplashActivity several times in the same application to check where it routes. The first
 * launch opens onboarding and drops the ACTION_REDIRECT byte. Later launches open HomeActivity and
 * pass the byte on. launch() builds the intent, creates the activity and returns the intent it
 * started. The first-launch state carries over between calls in one test, so the order of the
 * calls matters.
 */
package com.brivevio.caster.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.onboard.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Launch routing: onboarding on the first launch, home after, the redirect action passed on to home. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class SplashActivityTest {

    private static Intent launch(byte redirect) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // A redirect of 0 adds no extra at all, which the last assertion relies on.
        if (redirect != 0) intent.putExtra("ACTION_REDIRECT", redirect);
        // Only create() is run, so the splash has to finish and start its next screen during
        // onCreate.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).create().get();
        assertTrue("the splash screen leaves the back stack", splash.isFinishing());
        // Returns the intent the splash started, for the caller to check its target and extras.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchOnboardsOnceThenHomeGetsTheRedirect() {
        // The first call in the test is the application's first launch, so it routes to
        // onboarding.
        Intent first = launch((byte) 3);
        assertEquals(OnBoardingActivity.class.getName(), first.getComponent().getClassName());
        assertFalse("the redirect is dropped on the first launch", first.hasExtra("ACTION_REDIRECT"));

        Intent later = launch((byte) 3);
        assertEquals(HomeActivity.class.getName(), later.getComponent().getClassName());
        assertEquals(3, later.getByteExtra("ACTION_REDIRECT", (byte) 0));

        assertFalse("no redirect asked, none passed", launch((byte) 0).hasExtra("ACTION_REDIRECT"));
    }
}
