/*
 * Shows one group as a card with a thumbnail, a name and a detail line, and reports taps on the
 * card and on its leave button to a GroupListener. bindData stores the group and listener and sets
 * the inherited currentState to 1. Both click handlers act only in that state, so taps on a card
 * that setInitialDisplay has reset, or that was never bound, are ignored. destroy drops the
 * listener so later taps do nothing.
 */
package com.brivevio.caster.hqcp.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * This view holder is for binding groups.
 */
public class GroupViewHolder extends BaseViewHolder {
    /**
     * For receiving callbacks from group actions.
     */
    public interface GroupListener {
        /**
         * Called when group is entered.
         *
         * @param group details
         */
        void onGroupClick(VimeoJsonParser.GroupDetails group);

        /**
         * Called when group is to be left.
         *
         * @param group details
         */
        void onLeaveGroup(VimeoJsonParser.GroupDetails group);
    }

    private final View rootView;
    private final CircleImageView thumb;
    private final TextView titleView;
    private final TextView detailsView;

    /**
     * Replaced on each valid bind and not cleared by destroy; taps still need a listener.
     */
    private VimeoJsonParser.GroupDetails group;
    private GroupListener listener;

    @Override
    public void destroy() {
        listener = null;
    }

    public GroupViewHolder(View rootView) {
        super(rootView);

        this.rootView = rootView;

        final View.OnClickListener openClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == 1 && listener != null && group != null) {
                    listener.onGroupClick(group);
                }
            }
        };

        final View.OnClickListener leaveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == 1 && listener != null && group != null) {
                    listener.onLeaveGroup(group);
                }
            }
        };

        rootView.setOnClickListener(openClickListener);

        thumb = (CircleImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        titleView = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView) rootView.findViewById(R.id.hqcp_section_details);
        // The leave button has its own listener, so a tap on it reports onLeaveGroup rather than
        // the card's onGroupClick.
        ImageView removeButton = (ImageView) rootView.findViewById(R.id.hqcp_leave_group_button);
        removeButton.setOnClickListener(leaveClickListener);
    }

    @Override
    public void setInitialDisplay(int position) {
        // State 0 disables both click handlers until the next successful bind; the tag records the
        // position for this view.
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
        rootView.setTag(new RefTag(position, 0));
    }

    /**
     * Binds group details.
     *
     * @param imageLoader bitmap loader
     * @param group details
     * @param listener for callbacks
     */
    public void bindData(ImageLoader imageLoader, VimeoJsonParser.GroupDetails group,
                         GroupListener listener) {
        // Both arguments are required; if either is null the whole card is hidden, and the
        // previous group and listener stay in place.
        if (group != null && imageLoader != null) {
            this.group = group;
            this.listener = listener;
            // With no thumbnail URL the image view keeps whatever it showed before.
            if (group.defaultThumb != null && group.defaultThumb.length() > 0) {
                imageLoader.loadAnimated(group.defaultThumb, thumb, false);
            }
            titleView.setText(group.name != null ? group.name : "");
            // The detail line prefers subscriberCount, falls back to videoCount, and is hidden
            // when both are null; an empty string is still shown.
            if (group.subscriberCount != null) {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(group.subscriberCount);
            } else {
                if (group.videoCount != null) {
                    detailsView.setVisibility(View.VISIBLE);
                    detailsView.setText(group.videoCount);
                } else {
                    detailsView.setVisibility(View.GONE);
                }
            }
            rootView.setVisibility(View.VISIBLE);
            currentState = 1;
        } else {
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            // GONE rather than INVISIBLE, so the hidden card takes no space.
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return true;
    }
}
