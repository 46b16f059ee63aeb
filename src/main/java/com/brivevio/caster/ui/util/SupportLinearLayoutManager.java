/*
 * A LinearLayoutManager that swallows index errors during child layout and measures its own size
 * from its items. onMeasure gets each item's view from the recycler, measures it including
 * margins, and sums the sizes along the orientation. The first item's size is used across the
 * orientation. A dimension the parent fixes with an exact spec keeps the parent's size.
 */
package com.brivevio.caster.ui.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Custom linear layout manager that adds various supports.
 */
public class SupportLinearLayoutManager extends LinearLayoutManager {

    public SupportLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is caught, and it ends that layout pass quietly; any
        // other exception still propagates.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // index errors during layout are ignored
        }
    }

    @Override
    public void onMeasure(
            @NonNull RecyclerView.Recycler recycler,
            @NonNull RecyclerView.State state,
            final int widthSpec,
            final int heightSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        // Every adapter item is fetched and measured, not only the visible ones, so measuring cost
        // grows with the item count.
        final int count = getItemCount();
        int measuredWidth = 0, measuredHeight = 0;

        final int[] measuredSize = new int[2];
        for (int i = 0; i < count; i++) {
            try {
                final int specWidth = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
                final int specHeight = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
                measureScrapChild(recycler, i, specWidth, specHeight, measuredSize);

                if (measuredSize != null && measuredSize.length > 1) {
                    // Record the cumulative sum of the child sizes in the appropriate dimension and the first child's
                    // size in the perpendicular dimension
                    if (getOrientation() == HORIZONTAL) {
                        // For example, a horizontal list with items 100, 120 and 80 pixels wide
                        // (margins included), whose first item is 40 high, measures 300 by 40.
                        measuredWidth = measuredWidth + measuredSize[0];
                        if (i == 0) {
                            measuredHeight = measuredSize[1];
                        }
                    } else {
                        measuredHeight = measuredHeight + measuredSize[1];
                        if (i == 0) {
                            measuredWidth = measuredSize[0];
                        }
                    }
                }

            } catch (Exception e) {
                // fail silently for any encountered issues
            }
        }

        // In EXACTLY mode the parent's size is used. In AT_MOST or UNSPECIFIED mode the summed
        // content size is used, and it is not clamped to an AT_MOST limit.
        setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? widthSize
                : measuredWidth, heightMode == View.MeasureSpec.EXACTLY ? heightSize
                : measuredHeight);

    }

    /**
     * Fetches the view for a position and measures it using child specs built from the given
     * specs, this manager's padding and the view's own layout width and height. It then writes the
     * measured size plus margins into dimensions in place and returns the same array.
     */
    private int[] measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
            int heightSpec, int[] dimensions) {

        final View view = recycler.getViewForPosition(position);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

        view.measure(ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(),
                lp.width), ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(),
                lp.height));

        dimensions[0] = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        dimensions[1] = view.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
        // After measuring, the view goes back to the recycler so it can be reused for a later
        // position.
        recycler.recycleView(view);
        return dimensions;

    }

}
