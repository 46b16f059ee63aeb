/*
 * Spreads small round icons evenly around a circle centered in a RelativeLayout and fades them in
 * one after another as progress goes from 0 to 1. addIcon creates each icon fully transparent and
 * recomputes the angle between icons. Icons are attached and placed only after the first onMeasure
 * sets the measured flag, so icons added earlier wait in the list until then. setFixedRadius,
 * setStartAngle and setRadiusOffset re-place the icons right away, while setProgress changes only
 * their alpha.
 */
package com.brivevio.caster.onboard.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.ui.views.CircleIconView;

import java.util.ArrayList;

public class CircularViewGroup
        extends RelativeLayout {

    /**
     * Icons in the order they were added; this order sets both their place on the circle and the
     * order they fade in.
     */
    private final ArrayList<View> views;
    private float angleStep;
    private float startAngle;
    private float radiusOffset;
    /**
     * Set by the first onMeasure; until then layoutChildren does nothing.
     */
    private boolean measured;
    /**
     * Zero or less means the radius is derived from the view width instead.
     */
    private float fixedRadius;

    public CircularViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        views = new ArrayList<>();
        startAngle = 0f;
        radiusOffset = 0f;
        measured = false;
        fixedRadius = 0f;
    }

    public CircularViewGroup(Context context) {
        this(context, null, 0);
    }

    public CircularViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void addIcon(final int res, final int backgroundColor) {

        final CircleIconView icon = new CircleIconView(getContext());
        final int size = ScreenUtils.dpToPx(getContext(), 32);
        icon.setLayoutParams(new LayoutParams(size, size));
        icon.setCircleBackgroundColor(backgroundColor);
        icon.setAlpha(0f);
        views.add(icon);
        icon.setBlackOrWhiteVectorIcon(res, true);

        final int padding = ScreenUtils.dpToPx(getContext(), 6);
        icon.setPadding(padding, padding, padding, padding);
        // Integer division: 7 icons give 360 / 7 = 51, so the icons cover 357 degrees.
        angleStep = 360 / views.size();
        layoutChildren();
    }

    private void layoutChildren() {
        // don't layout if the view isn't ready
        if (!measured) {
            return;
        }
        for (View view : views) {
            // Icons that already have a parent are skipped, so repeated measure passes do not add
            // them twice.
            if (view.getParent() == null) {
                addView(view);
            }
        }
        positionChildren();
    }

    private void positionChildren() {

        float startAngle = this.startAngle;
        float layoutRadius;

        // get the size of an icon
        final float size = ScreenUtils.dpToPx(getContext(), 32);

        // center the children based on the icon size
        float x = (getWidth() / 2f) - (size / 2f);
        float y = (getHeight() / 2f) - (size / 2f);

        if (fixedRadius > 0) {
            layoutRadius = fixedRadius;
        } else {
            // The default radius lets icons reach the side edges. Example: width 400, size 64
            // gives x = 168 and radius 168, so an icon at 0 degrees spans 336 to 400.
            layoutRadius = (getWidth() / 2f) - (size / 2f);
        }
        layoutRadius += radiusOffset;
        for(View view : views) {
            // The angle is stepped before its first use, so the first icon sits at startAngle +
            // angleStep. With 4 icons and start 0, the icons sit at 90, 180, 270 and 360, going
            // clockwise on screen because y grows downward.
            startAngle += angleStep;
            final float[] position = polarToCartesian(layoutRadius, startAngle, x, y);
            view.setX(position[0]);
            view.setY(position[1]);
        }
    }

    public void setFixedRadius(final float radius) {
        fixedRadius = radius;
        positionChildren();
    }

    public void setStartAngle(final float startAngle) {
        this.startAngle = startAngle;
        positionChildren();
    }

    /**
     * Each icon owns an equal slice of progress. Example: 4 icons at progress 0.6 gives slice 0.25
     * and index 2, so icons 0 and 1 are opaque, icon 2 gets (0.6 - 0.5) / 0.25 = 0.4 and icon 3 is
     * hidden. At progress 1 the index equals size, so all icons are opaque.
     */
    public void setProgress(final float progress) {
        final int size = views.size();
        float width = 1f / (float) size;
        int index = (int) Math.floor(size * progress);
        for (int x = 0; x < index; x++) {
            views.get(x).setAlpha(1f);
        }
        if (index < size) {
            final float offset = progress - (index * width);
            views.get(index).setAlpha(offset / width);
        }
        for (int x = index + 1; x < size; x++) {
            views.get(x).setAlpha(0f);
        }
    }

    public void setRadiusOffset(final float offset) {
        this.radiusOffset = offset;
        positionChildren();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The flag is set before layoutChildren so that this first measure attaches and places the
        // pending icons.
        measured = true;
        layoutChildren();
    }

    /**
     * conversion utility to convert polar coords to cartesian.
     *
     * @param radius - radius relative to the center point
     * @param angleInDegrees - angle or theta in degrees
     * @param centerX - x offset added to the result
     * @param centerY - y offset added to the result
     * @return the float[2] containing x and y values
     */
    private static float[] polarToCartesian(float radius, float angleInDegrees, float centerX, float centerY) {
        double angleInRadians = angleInDegrees * Math.PI / 180.0;
        return new float[] {
                (float) (radius * Math.cos(angleInRadians)) + centerX,
                (float) (radius * Math.sin(angleInRadians)) + centerY
        };
    }
}
