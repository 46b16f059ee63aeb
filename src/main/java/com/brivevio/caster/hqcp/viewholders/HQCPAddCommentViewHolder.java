package com.brivevio.caster.hqcp.viewholders;

import android.view.View;

import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Row that forwards a tap to ViewCallbacks.onHeaderClicked. There is no currentState check, so
 * taps go through whenever a listener is bound.
 */
public class HQCPAddCommentViewHolder extends BaseViewHolder {

    // views
    private final View rootView;

    // event listener
    private HQCPCommentAdapter.ViewCallbacks eventListener;

    /*
        Releases the event listener

     */

    @Override
    public void destroy() {

        // event listener is no longer required
        this.eventListener = null;
    }

    /**
     * The click listener is attached in bindData, not here, so the row does not react to taps
     * until it is bound.
     */
    public HQCPAddCommentViewHolder(View rootView) {
        super(rootView);

        // save reference to root view
        this.rootView = rootView;
    }

    /*
        Main method for binding data.

     */

    public void bindData(HQCPCommentAdapter.ViewCallbacks eventListener) {

        // setup the display
        this.eventListener = eventListener;

        // assign the click handler
        this.rootView.setOnClickListener(this.addClick);
    }

    /*
        Bind the invalid state for this viewholder

     */

    @Override
    public void bindInvalidDataSet() {

        // just hide the view
        if(this.rootView != null) {

            // treat the root view as a placeholder
            this.rootView.setVisibility(View.GONE);
        }
    }

    /*
        Set the initial display

     */

    @Override
    public void setInitialDisplay(int index) {

    }

    /*
        Notify if we have a ripple

     */

    @Override
    public boolean useRipple() {
        // Ripple on because the whole row is the tap target.
        return true;
    }

    /*
        Base click listener for this viewholder

     */

    private final View.OnClickListener addClick = new View.OnClickListener() {
        // The listener is read at tap time, so taps after destroy() are dropped.
        @Override
        public void onClick(View view) {

            // now here is where we make the call back
            if(eventListener != null) {

                // let the caller know what has happened.
                eventListener.onHeaderClicked();
            }
        }
    };
}
