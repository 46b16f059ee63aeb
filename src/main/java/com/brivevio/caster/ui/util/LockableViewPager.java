/*
 * A ViewPager whose paging can be switched off. While it is locked, both touch methods return
 * false without calling the parent, so the pager neither intercepts nor consumes touches and its
 * children still receive them.
 */
package com.brivevio.caster.ui.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {

    private boolean isLocked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsLocked(boolean locked) {
        isLocked = locked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !isLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !isLocked && super.onInterceptTouchEvent(event);
    }

}
