/*
 * Shows a subscribed media item as a card with a round thumbnail, a title, a detail line and an
 * unsubscribe button, reporting taps to a SectionClickListener. A tap on the card reports
 * onSectionThumbClick with the thumbnail's screen bounds, while a tap on the unsubscribe button
 * reports onSectionClick. Both act only after bindData has set the inherited currentState to 1;
 * setInitialDisplay resets it to 0, and destroy clears the listener.
 */
package com.brivevio.caster.hqcp.holders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.listeners.SectionClickListener;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.ActionButton;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * View holder for subscription cards.
 */
public class SubscriptionViewHolder extends BaseViewHolder {

    /**
     * A single shared instance, attached to the unsubscribe button on each bind.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == 1 && listener != null && item != null) {
                listener.onSectionClick(item);
            }
        }
    };

    private final View rootView;
    private final CircleImageView thumb;
    private final TextView titleView;
    private final TextView detailsView;
    private final ActionButton unsubscribeButton;

    private FeedJson.MediaItem item;
    private SectionClickListener listener;

    @Override
    public void destroy() {
        listener = null;
    }

    public SubscriptionViewHolder(View rootView) {
        super(rootView);

        this.rootView = rootView;
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // thumb is read when the tap happens, so assigning it after this listener is
                // attached is fine.
                if (currentState == 1 && v != null && listener != null && thumb != null &&
                        item != null) {
                    // The thumbnail's bounds are measured at tap time, so they reflect its current
                    // on-screen position.
                    ScreenUtils.ViewBounds bounds = ScreenUtils.getViewBounds(thumb, null, false);
                    listener.onSectionThumbClick(item, bounds);
                }
            }
        });

        thumb = (CircleImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView) rootView.findViewById(R.id.hqcp_section_details);
        unsubscribeButton = (ActionButton) rootView.findViewById(R.id.hqcp_unsubscribe_button);
    }

    @Override
    public void setInitialDisplay(int position) {
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
        // The tag records the position for this view; state 0 blocks both click handlers until the
        // next bind.
        rootView.setTag(new RefTag(position, 0));
    }

    /**
     * Binds data to holder.
     *
     * @param imageLoader bitmap loader
     * @param item section
     * @param listener callback
     */
    public void bindData(ImageLoader imageLoader,
                         FeedJson.MediaItem item,
                         int position,
                         final SectionClickListener listener) {
        // A null item hides the card and leaves the previous item and listener in place.
        if (item != null) {
            this.item = item;
            this.listener = listener;
            // The URL is chosen by FeedJson.pickThumbnail from the position as well as the item; a
            // null or empty result skips loading and leaves the old image.
            String url = FeedJson.pickThumbnail(position, item);
            if (url != null && url.length() > 0) {
                imageLoader.loadAnimated(url, thumb, false);
            }

            titleView.setText(item.title != null ? item.title : "");
            // The detail line prefers subscriberCount, then subscriptionVideoCount, and is hidden
            // when both are null.
            if (item.subscriberCount != null) {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(item.subscriberCount);
            } else {
                if (item.subscriptionVideoCount != null) {
                    detailsView.setVisibility(View.VISIBLE);
                    detailsView.setText(item.subscriptionVideoCount);
                } else {
                    detailsView.setVisibility(View.GONE);
                }
            }
            // The icon and listener are set again on every bind.
            unsubscribeButton.setBlackOrWhiteVectorIcon(R.drawable.vector_remove, false);
            unsubscribeButton.setOnClickListener(clickListener);

            rootView.setVisibility(View.VISIBLE);
            currentState = 1;
        } else {
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet() {
        // GONE rather than INVISIBLE, so the hidden card takes no space.
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return true;
    }
}
