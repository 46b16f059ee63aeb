/*
 * Shows one user profile as a card with a portrait, a name and a detail line, plus a
 * stop-following button, and reports taps to a UserListener. A tap on the card calls onUserClick
 * and a tap on the button calls onStopFollowing. Both handlers act only once bindData has set the
 * inherited currentState to 1 and a listener is present. setInitialDisplay puts the card back to
 * hidden state 0, and destroy clears the listener.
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
 * View holder for user cards.
 */
public class UserViewHolder extends BaseViewHolder {

    /**
     * Callbacks used to perform user actions.
     */
    public interface UserListener {
        /**
         * Called when user item is clicked.
         *
         * @param user profile
         */
        void onUserClick(VimeoJsonParser.UserProfile user);

        /**
         * Called when user is to be unfollowed.
         *
         * @param user profile
         */
        void onStopFollowing(VimeoJsonParser.UserProfile user);
    }

    private final View rootView;
    private final CircleImageView thumb;
    private final TextView titleView;
    private final TextView detailsView;

    /**
     * Replaced on each valid bind and not cleared by destroy.
     */
    private VimeoJsonParser.UserProfile user;
    private UserListener listener;

    @Override
    public void destroy() {
        listener = null;
    }

    public UserViewHolder(View rootView) {
        super(rootView);

        this.rootView = rootView;

        final View.OnClickListener openClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == 1 && listener != null && user != null) {
                    listener.onUserClick(user);
                }
            }
        };

        final View.OnClickListener stopFollowingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == 1 && listener != null && user != null) {
                    listener.onStopFollowing(user);
                }
            }
        };

        thumb = (CircleImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        final ImageView removeButton =
                (ImageView) rootView.findViewById(R.id.hqcp_stop_following_button);
        titleView = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        detailsView = (TextView) rootView.findViewById(R.id.hqcp_section_details);

        // The button has its own listener, so tapping it reports onStopFollowing without also
        // opening the user.
        removeButton.setOnClickListener(stopFollowingClickListener);
        rootView.setOnClickListener(openClickListener);
    }

    @Override
    public void setInitialDisplay(int position) {
        // The tag records the position for this view; state 0 blocks both handlers until the next
        // bind.
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
        rootView.setTag(new RefTag(position, 0));
    }

    /**
     * Binds user profile.
     *
     * @param imageLoader for thumb views
     * @param user profile
     * @param listener for callbacks
     */
    public void bindData(ImageLoader imageLoader,
                         VimeoJsonParser.UserProfile user,
                         UserListener listener) {
        // Both arguments are required; if either is null the card is hidden and the previous user
        // and listener stay.
        if (user != null && imageLoader != null) {
            this.user = user;
            this.listener = listener;
            // Without a portrait URL the default drawable replaces any image left from an earlier
            // bind.
            if (user.portrait != null && user.portrait.length() > 0) {
                imageLoader.loadAnimated(user.portrait, thumb, false);
            } else {
                thumb.setImageResource(R.drawable.default_user_vimeo);
            }
            titleView.setText(user.name != null ? user.name : "");
            // The detail line prefers location, falls back to metaVideos, and is hidden when both
            // are null.
            if (user.location != null) {
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(user.location);
            } else {
                if (user.metaVideos != null) {
                    detailsView.setVisibility(View.VISIBLE);
                    detailsView.setText(user.metaVideos);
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
