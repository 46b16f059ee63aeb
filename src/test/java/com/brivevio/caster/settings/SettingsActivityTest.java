/*
 * Drives SettingsActivity under Robolectric and checks that clicking a settings row's container
 * flips its checkbox and writes the new value through both the application and SettingsStore. On
 * the General page the complex-animation switch holds the simple one on and locked until complex
 * is turned off. The Notices page stores its TV flag as the strings "true" and "false". Each test
 * gets a fresh activity from open(), after grant() in @Before has cast the application and given
 * it both storage permissions.
 */
package com.brivevio.caster.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Settings: the General page's switches write the app's settings; the Notices page keeps its TV flag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class SettingsActivityTest {

    /**
     * Cast once per test so settings can be read straight from the application with
     * isSettingEnabled.
     */
    private ExtendedApp app;

    @Before
    public void grant() {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so SettingsActivity starts with both storage
        // permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs main-looper work posted up to a second ahead, so the pages are in place before the
        // tests look up their views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void generalPageShowsAndWritesTheSettings() {
        SettingsActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.settings_tabs);
        ViewPager pager = activity.findViewById(R.id.settings_view_pager);
        // Only one tab is shown, so page 0 (General) is the only one the pager holds; the Notices
        // test builds its own page.
        assertEquals(1, tabs.getTabCount());
        assertEquals(activity.getString(R.string.general), ((SettingsPagerAdapter) pager.getAdapter()).getTitle(0));

        CheckBox widget = activity.findViewById(R.id.settings_general_now_playing_widget_checkbox);
        assertTrue("defaults on", widget.isChecked());
        // The click goes to the row container, not the checkbox; the container's handler toggles
        // the box and saves the value.
        activity.findViewById(R.id.settings_general_now_playing_widget_container).performClick();
        assertFalse(widget.isChecked());
        // Setting 101 is read from the application; the next line reads the stored key with
        // default true, so a key that was never written would fail.
        assertFalse(app.isSettingEnabled(101));
        assertFalse("stored", new com.brivevio.caster.util.SettingsStore(app).getBoolean("general_now_playing_in_features", true));
    }

    @Test
    public void complexAnimationsHoldSimpleOnUntilTurnedOff() {
        SettingsActivity activity = open();
        CheckBox simple = activity.findViewById(R.id.settings_general_animation_simple_checkbox);
        CheckBox complex = activity.findViewById(R.id.settings_general_animation_complex_checkbox);
        assertTrue(complex.isChecked());
        assertTrue(simple.isChecked());
        // While complex is on, simple is both checked and disabled.
        assertFalse("simple is locked while complex is on", simple.isEnabled());
        activity.findViewById(R.id.settings_general_animation_simple_container).performClick();
        // Clicking the locked row leaves setting 102 on.
        assertTrue("a locked click changes nothing", app.isSettingEnabled(102));

        // Turning complex off writes setting 103 false and unlocks simple, so the next click on
        // simple takes effect.
        activity.findViewById(R.id.settings_general_animation_complex_container).performClick();
        assertFalse(app.isSettingEnabled(103));
        assertTrue(simple.isEnabled());
        activity.findViewById(R.id.settings_general_animation_simple_container).performClick();
        assertFalse(app.isSettingEnabled(102));
        assertFalse(simple.isChecked());
    }

    @Test
    public void noticesPageTogglesAutoDisconnect() {
        SettingsActivity activity = open();
        // A second adapter on the same activity supplies page 1, which the single-tab pager does
        // not show.
        SettingsPagerAdapter adapter = new SettingsPagerAdapter(activity, activity.getResources());
        assertEquals(activity.getString(R.string.notices), adapter.getTitle(1));
        // The throwaway FrameLayout is only the container instantiateItem needs; the returned page
        // is the Notices layout.
        RelativeLayout page = (RelativeLayout) adapter.instantiateItem(new FrameLayout(activity), 1);
        CheckBox disconnect = page.findViewById(R.id.settings_notices_disconnect_from_tv_checkbox);
        assertFalse(disconnect.isChecked());
        page.findViewById(R.id.settings_notices_disconnect_from_tv_container).performClick();
        assertTrue(disconnect.isChecked());
        // Read with "" as default, so a missing key fails instead of matching.
        assertEquals("true", new com.brivevio.caster.util.SettingsStore(app).getString("home_auto_disconnect", ""));
        page.findViewById(R.id.settings_notices_disconnect_from_tv_container).performClick();
        assertFalse(disconnect.isChecked());
        assertEquals("false", new com.brivevio.caster.util.SettingsStore(app).getString("home_auto_disconnect", ""));
    }
}
