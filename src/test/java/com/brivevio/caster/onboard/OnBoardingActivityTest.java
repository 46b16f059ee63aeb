/*
 * Drives the onboarding activity under Robolectric with the phone application class. Each test
 * builds the activity, advances the main looper, jumps the view pager to a page and clicks that
 * page's views. The tests cover five points: the pager has five pages, get started moves to page
 * 1, skip starts home and finishes the activity, the permission page asks for storage access until
 * it is granted and then moves to page 4, and the accounts page lists five services while not now
 * starts home.
 */
package com.brivevio.caster.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The onboarding walkthrough: intro, info, setup, storage permission and account pages; skip and get started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class OnBoardingActivityTest {

    /**
     * setup takes the activity through create, start and resume. The idle call after it runs
     * posted work before any view is read.
     */
    private OnBoardingActivity open() {
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs main-looper tasks that fall due within one second of fake time, including delayed posts
     * that a plain idle would leave queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Passing false jumps to the page without scrolling. The idle lets the pager lay the page out,
     * so its views can be found through the pager.
     */
    private static ViewPager page(OnBoardingActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.onboarding_view_pager);
        pager.setCurrentItem(index, false);
        idle();
        return pager;
    }

    @Test
    public void getStartedTurnsToTheNextPageAndSkipOpensHome() {
        OnBoardingActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.onboarding_view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        activity.findViewById(R.id.onboarding_intro_get_started).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());

        // Skip is clicked while still on page 1, so it works from any page and does not wait for
        // the last one.
        activity.findViewById(R.id.onboarding_skip).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionPageAsksUntilGrantedThenMovesOn() {
        OnBoardingActivity activity = open();
        // Page 3 is the page with the grant text and the permission containers checked below.
        ViewPager pager = page(activity, 3);
        TextView grant = pager.findViewById(R.id.onboarding_permissions_grant_text);
        assertEquals(activity.getString(R.string.grant_permission), grant.getText().toString());
        assertEquals(View.GONE, pager.findViewById(R.id.onboarding_permission_granted_container).getVisibility());
        pager.findViewById(R.id.onboarding_permissions_grant_container).performClick();
        // Robolectric records the permission request instead of showing a dialog. No result comes
        // back, so the activity stays on this page.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the storage permission is asked for", request);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The grant is made on the application shadow, and a new activity is then built, so the
        // page is created with the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        OnBoardingActivity granted = open();
        pager = page(granted, 3);
        grant = pager.findViewById(R.id.onboarding_permissions_grant_text);
        assertEquals(granted.getString(R.string.continue_str), grant.getText().toString());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.onboarding_permission_granted_container).getVisibility());
        // Once the permission is granted, the same container click moves the pager on to page 4
        // instead of asking again.
        pager.findViewById(R.id.onboarding_permissions_grant_container).performClick();
        idle();
        assertEquals("on to the accounts page", 4, pager.getCurrentItem());
    }

    @Test
    public void accountsPageOffersEveryServiceAndNotNowOpensHome() {
        OnBoardingActivity activity = open();
        ViewPager pager = page(activity, 4);
        RecyclerView list = pager.findViewById(R.id.onboarding_connect_accounts_recyclerview);
        assertEquals(5, list.getAdapter().getItemCount());
        // findViewByPosition returns null for a row that is not laid out, so this depends on the
        // idle inside page having laid the list out.
        View youtube = list.getLayoutManager().findViewByPosition(0);
        TextView title = youtube.findViewById(R.id.onboarding_connect_app_title);
        TextView status = youtube.findViewById(R.id.onboarding_connect_app_status);
        assertEquals(activity.getString(R.string.home_item_youtube), title.getText().toString());
        assertEquals(activity.getString(R.string.connect), status.getText().toString());
        assertEquals(View.GONE, youtube.findViewById(R.id.onboarding_connect_app_connected_icon).getVisibility());

        // Nothing has been started before the click, so the intent read afterwards can only come
        // from not now.
        assertNull(shadowOf(activity).getNextStartedActivity());
        pager.findViewById(R.id.onboarding_connect_accounts_not_now).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
