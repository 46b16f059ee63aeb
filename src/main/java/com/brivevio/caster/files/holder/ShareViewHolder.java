/*
 * Shows a shared folder as a white card labeled with its name and reports taps through
 * listener.onExtraClicked. bindShare restyles the card, stores the share and listener and sets
 * currentState to 1. A null share hides the card instead. The single click handler checks the
 * state and the listener each time, so after destroy clears the listener, taps do nothing.
 */
package com.brivevio.caster.files.holder;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.files.adapter.FileListAdapter;
import com.brivevio.caster.files.model.PlainFileInfo;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * shared folder view holder implementation.
 */
public class ShareViewHolder
        extends BaseViewHolder {

    /**
     * The root view itself; the constructor casts itemView, so the layout root must be a CardView
     * or construction throws ClassCastException.
     */
    private final CardView cardView;
    private final TextView nameView;
    private FileListAdapter.ItemClickListener listener;
    private PlainFileInfo share;
    /**
     * One handler is reused across binds; it reads share and listener when the tap happens, so it
     * always reports the most recently bound share.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both conditions are needed: state 1 means a share is bound, and listener becomes
            // null after destroy.
            if (currentState == 1 && listener != null) {
                listener.onExtraClicked(share);
            }
        }
    };


    /**
     * default constructor
     *
     * @param itemView view to bind
     */
    public ShareViewHolder(View itemView) {
        super(itemView);
        this.cardView = (CardView) itemView;
        this.nameView = (TextView) cardView.findViewById(R.id.file_share_name);
    }


    @Override
    public boolean useRipple() {
        return true;
    }


    @Override
    public void setInitialDisplay(int initial) {
        // The argument is ignored; clicks stay inert until bindShare sets state 1.
        currentState = 0;
    }


    /**
     * binds a share to this holder.
     *
     * @param resources resources to use when styling the root card view.
     * @param shareInfo share info
     * @param listener  click listener reference
     */
    public void bindShare(Resources resources, PlainFileInfo shareInfo, final FileListAdapter.ItemClickListener listener) {

        if (shareInfo != null) {
            // Restyled on every bind with 2 dp converted to pixels for the current display
            // density, a white background and 4f.
            ViewUtils.styleCard(cardView, ScreenUtils.dpToPx(resources, 2), Color.WHITE, 4f);
            this.share = shareInfo;
            this.listener = listener;
            // A trailing slash on the share name is removed before it is shown.
            nameView.setText(GeneralUtils.trimTrailingSlash(shareInfo.name));
            cardView.setOnClickListener(clickListener);
            currentState = 1;

        } else {
            // A null share hides the card and leaves the previous share, listener and state as
            // they were.
            bindInvalidDataSet();
        }

    }


    @Override
    public void bindInvalidDataSet() {
        if (cardView != null) {
            cardView.setVisibility(View.GONE);
        }
    }


    /**
     * performs cleanup operations
     */
    @Override
    public void destroy() {
        // Only the listener is dropped; after this the click handler's null check turns every tap
        // into a no-op.
        listener = null;
    }


}
