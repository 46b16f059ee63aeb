/*
 * A cast route button that swaps in a dark remote indicator drawable and is drawn at 85 percent of
 * its size. The shorter constructors chain into the three-argument one, so the drawable is set
 * whichever constructor the layout uses.
 */
package com.brivevio.caster.ui.cast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

import com.brivevio.caster.R;
import com.brivevio.caster.util.ViewUtils;

public class CastButton extends MediaRouteButton {

    public CastButton(Context context) {
        this(context, null);
    }

    public CastButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable connected = ViewUtils.getDrawableCompat(context.getResources(), R.drawable.dark_cast_button);
        setRemoteIndicatorDrawable(connected);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The scale is set again on every layout pass and applies around the view's pivot, so the
        // button shrinks visually without changing its measured bounds.
        setScaleX(0.85f);
        setScaleY(0.85f);
    }
}
