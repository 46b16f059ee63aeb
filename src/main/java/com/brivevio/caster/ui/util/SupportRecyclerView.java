/*
 * A RecyclerView with helpers that call destroy on attached BaseViewHolder items, set one padding
 * edge at a time without clipping, and suppress any Throwable from stopScroll.
 */
package com.brivevio.caster.ui.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.brivevio.caster.viewholders.BaseViewHolder;

public class SupportRecyclerView extends RecyclerView {

    public SupportRecyclerView(Context context) {
        this(context, null);
    }

    public SupportRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SupportRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * flush reaches only children the layout manager currently has attached, so pooled or detached
     * holders get no destroy call. Without a layout manager it does nothing.
     */
    public void flush() {
        doFlush(getLayoutManager(), this);
    }

    private static void doFlush(final LayoutManager manager, final SupportRecyclerView supportRecyclerView) {

        if (manager != null && supportRecyclerView != null) {

            final int count = manager.getChildCount();
            if (count > 0) {

                // loop through views and destroy
                for (int i = 0; i < count; i++) {
                    final View childView = manager.getChildAt(i);
                    if (childView != null) {
                        final ViewHolder viewHolder = supportRecyclerView.getChildViewHolder(childView);
                        // Holders of other types are skipped. The views stay in place, and only
                        // destroy is called on the holder.
                        if (viewHolder instanceof BaseViewHolder) {
                            ((BaseViewHolder) viewHolder).destroy();
                        }
                    }
                }

            }

        }

    }

    /**
     * Only the top edge changes, and the other three keep their current values. Clip-to-padding is
     * turned off on every call, and none of these helpers turns it back on.
     */
    public void setTopPadding(int size) {
        setPadding(getPaddingLeft(), size, getPaddingRight(), getPaddingBottom());
        // let children draw into the padding area
        setClipToPadding(false);
    }

    public void setBottomPadding(int size) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), size);
        // let children draw into the padding area
        setClipToPadding(false);
    }

    public void setRightPadding(int size) {
        setPadding(getPaddingLeft(), getPaddingTop(), size, getPaddingBottom());
        // let children draw into the padding area
        setClipToPadding(false);
    }

    /**
     * Any Throwable from the base stopScroll, Errors included, is discarded, so callers never see
     * a failure from this call.
     */
    @Override
    public void stopScroll() {
        try {
            super.stopScroll();
        } catch (Throwable throwable) {

        }
    }

}
