package com.brivevio.caster.viewholders;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import com.brivevio.caster.R;
import com.brivevio.caster.util.ViewUtils;

/**
 * the viewholder used by the adapters as a section loader.
 */

public class LoadingViewHolder extends BaseViewHolder {

    /**
     * Kept so setColor can find the spinner later. Below Lollipop setColor does nothing and the
     * spinner keeps its default tint.
     */
    private final View rootView;

    public LoadingViewHolder(final View itemView) {
        //the view
        super(itemView);
        //assign the view to the mainview for external access
        rootView = itemView;
    }

    //override the default tint
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setColor(final int color) {
        //apply a new tint to the loading spinner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && rootView != null) {
            //find the spinner
            final ProgressBar spinner = (ProgressBar) rootView.findViewById(R.id.hqcp_section_loading);
            //tint the progressbar
            ViewUtils.tintProgressBar(spinner, color);
        }
    }

    /**
     * Left empty, so a loader never hides itself on invalid data the way the image holders do.
     */
    @Override
    public void bindInvalidDataSet() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void setInitialDisplay(final int viewType) {

    }

    //no ripple for the loading indicator
    @Override
    public boolean useRipple() {
        // Same as the base default, so the constructor never adds a ripple here.
        return false;
    }
}
