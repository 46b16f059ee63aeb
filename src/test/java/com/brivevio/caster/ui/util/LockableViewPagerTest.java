/*
 * Verifies that LockableViewPager handles touches normally until setIsLocked(true), and that once
 * locked it neither consumes nor intercepts them.
 */
package com.brivevio.caster.ui.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Onboarding locks its pager so the pages cannot be swiped past. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockableViewPagerTest {

    @Test
    public void lockedPagerTakesNoSwipe() {
        LockableViewPager pager = new LockableViewPager(RuntimeEnvironment.getApplication());
        // A minimal two-page adapter gives the pager something to scroll. Each page is a plain
        // View that is also its own key object, which is exactly what isViewFromObject compares.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        // The same down event at (10, 10) is reused for all three calls. The unlocked pager
        // returns true for it, so the later false results come from the lock alone.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertTrue(pager.onTouchEvent(down));
        pager.setIsLocked(true);
        assertFalse(pager.onTouchEvent(down));
        assertFalse(pager.onInterceptTouchEvent(down));
    }
}
