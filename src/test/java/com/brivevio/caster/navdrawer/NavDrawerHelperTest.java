/*
 * Opens the settings screen, which hosts the navigation drawer, opens the drawer without
 * animation, and clicks its rows and header. Rows are found by their text among the RecyclerView's
 * attached children, and the tall-screen qualifier gives every row room to be laid out. Playback
 * state lives in two PlaybackState2 singletons, one in each package; one test sets them and the
 * After method resets them.
 */
package com.brivevio.caster.navdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.settings.SettingsActivity;
import com.brivevio.caster.videos.player.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The navigation drawer: links to every section, the purchase item while unlicensed, the header opening the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class, qualifiers = "w360dp-h900dp")
public class NavDrawerHelperTest {

    private SettingsActivity open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        DrawerLayout drawer = activity.findViewById(R.id.activity_with_drawer_root);
        // Passing false skips the animation, so the drawer counts as open after a single idle.
        drawer.openDrawer(activity.findViewById(R.id.activity_nav_drawer), false);
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Only attached children are scanned: a row that is not laid out fails with an AssertionError,
     * just as a missing title does.
     */
    private static View row(RecyclerView menu, String title) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = menu.getChildAt(i).findViewById(R.id.nav_menu_item_text);
            if (title.contentEquals(text.getText())) return menu.getChildAt(i);
        }
        throw new AssertionError("no drawer row " + title);
    }

    @After
    public void stopPlayback() {
        // Both singletons keep their state between tests, so without this the header test's
        // playing state would show the header in later tests.
        PlaybackState2.getInstance().setState((byte) 0, RuntimeEnvironment.getApplication());
        com.brivevio.caster.notification.PlaybackState2.getInstance().reset();
    }

    @Test
    public void linksOpenTheirScreen() {
        SettingsActivity activity = open();
        RecyclerView menu = activity.findViewById(R.id.nav_recyclerview);
        // The app starts unlicensed, so the purchase row is in the menu.
        assertFalse(((ExtendedApp) activity.getApplication()).isLicensed());
        assertEquals("nine sections, purchase, settings", 11, menu.getAdapter().getItemCount());
        assertTrue(NavDrawerHelper.isDrawerOpen(activity));

        row(menu, activity.getString(R.string.settings)).performClick();
        idle();
        assertNull("its own item opens nothing", shadowOf(activity).getNextStartedActivity());

        row(menu, activity.getString(R.string.home)).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Starting another section also finishes the settings screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseItemBindsTheStoreWhichAnswersUnpaid() {
        SettingsActivity activity = open();
        RecyclerView menu = activity.findViewById(R.id.nav_recyclerview);
        // Counted before the click, so the check below sees a connection added by the purchase
        // row, not one left from startup.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        row(menu, activity.getString(R.string.purchase_license)).performClick();
        idle();
        assertTrue("billing is bound", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() > bound);
        assertNull("no buy screen while billing answers unavailable", shadowOf(activity).getNextStartedActivity());
        // A failed purchase leaves the app unlicensed.
        assertFalse(((ExtendedApp) activity.getApplication()).isLicensed());
    }

    @Test
    public void headerOpensTheCurrentPlayerOnlyWhilePlaying() {
        SettingsActivity idleScreen = open();
        // With nothing playing, the header image is hidden, so there is nothing to tap.
        assertEquals(View.GONE, idleScreen.findViewById(R.id.nav_header_image).getVisibility());

        // State code 2, a title and a URL are set before a new screen is opened, and that screen's
        // drawer then shows the header.
        PlaybackState2.getInstance().setState((byte) 2, RuntimeEnvironment.getApplication());
        com.brivevio.caster.notification.PlaybackState2.getInstance().setTitle("clip");
        com.brivevio.caster.notification.PlaybackState2.getInstance().setUrl("http://127.0.0.1/clip.mp4");
        SettingsActivity playing = open();
        View header = playing.findViewById(R.id.nav_header_image);
        assertEquals(View.VISIBLE, header.getVisibility());
        // Clicking the header starts the video player for the clip set above.
        header.performClick();
        assertEquals(VideoPlayerActivity.class.getName(),
                shadowOf(playing).getNextStartedActivity().getComponent().getClassName());
    }
}
