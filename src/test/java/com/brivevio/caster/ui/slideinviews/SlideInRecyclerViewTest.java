/*
 * Uses SlideInRecyclerView.swapAdapter to go from a 100-row list into another and back, the way
 * browsing into a level and out again does. Going in keeps the tapped row as the previous
 * invalidated position. Going back out restores the first list's scroll position on a new layout
 * manager and resets that position to -1. After every swap, settle() runs the main looper for a
 * second so the slide has ended before the asserts, which also require the current list to rest at
 * X 0.
 */
package com.brivevio.caster.ui.slideinviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Browsing into a level slides the new list in; coming back restores the list where it was scrolled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class SlideInRecyclerViewTest {

    /**
     * 100 rows of 100 px, enough for the list to scroll down to row 30.
     */
    private static final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public int getItemCount() { return 100; }
        @NonNull public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            View v = new View(parent.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(v) { };
        }
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void backRestoresScrollPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideInRecyclerView browser = new SlideInRecyclerView(activity);
        activity.setContentView(browser);
        Rows top = new Rows();
        LinearLayoutManager topLayout = new LinearLayoutManager(activity);
        // The first swap uses false and -1: going forward, with no tapped row.
        browser.swapAdapter(top, topLayout, null, false, -1, 0);
        settle();
        topLayout.scrollToPositionWithOffset(30, 0);
        settle();
        assertEquals(30, topLayout.findFirstVisibleItemPosition());

        // into a folder: the other list slides in, the old position is kept with the tapped row
        browser.swapAdapter(new Rows(), new LinearLayoutManager(activity), null, false, 31, 0);
        settle();
        assertNotSame(top, browser.getCurrentAdapter());
        assertEquals(31, browser.getPreviousInvalidatedPosition());

        // and back out
        LinearLayoutManager backLayout = new LinearLayoutManager(activity);
        // true marks the way back; the new layout manager must come back at row 30, so the saved
        // scroll position is applied to it.
        browser.swapAdapter(top, backLayout, null, true, -1, 0);
        settle();
        assertSame(top, browser.getCurrentAdapter());
        assertEquals(30, backLayout.findFirstVisibleItemPosition());
        // Going back clears the recorded row to -1.
        assertEquals(-1, browser.getPreviousInvalidatedPosition());
        // X 0, within half a pixel, shows that the slide has finished at rest.
        assertEquals(0f, browser.getCurrentRecyclerView().getX(), 0.5f);
    }
}
