/*
 * Binds the header row of the player screen. bind copies fields from the player params into the
 * title, date, channel, count and description texts, sets up the cast button and the subscribe
 * icon, and stores the listener and resources that later taps rely on. Like, dislike and subscribe
 * taps go to the listener; subscribe first flips a local flag and redraws the icon. Tapping the
 * description animates it between a collapsed and a full line count. When the image view or the
 * video id is missing, the channel image is requested through the listener, which answers via a
 * callback that loads the url.
 */
package com.brivevio.caster.hqcp.player.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.ui.cast.CastButton;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.google.android.gms.cast.framework.SessionManager;

public class PlayerHeaderViewHolder extends BaseViewHolder {
    private final CircleImageView channelImage;
    private final ImageView likeButton;
    private final ImageView dislikeButton;
    private final IconView subscribeIcon;
    private final RelativeLayout subscribeContainer;
    private final TextView titleView;
    private final TextView dateView;
    private final TextView channelNameView;
    private final CastButton castButton;
    private final TextView viewCountView;
    private final TextView descriptionView;
    private final TextView breakView;
    /**
     * Seeded from item.isVideo in bind and flipped locally on each subscribe tap; it picks the
     * remove or the add icon.
     */
    private boolean subscribed;
    /**
     * Copied from item.type. Value 1 selects full_black and 0 selects primary_red; any other value
     * yields colour resource 0.
     */
    private byte type;
    /**
     * Starts false, so the first tap on the description expands it to its full line count.
     */
    private boolean descriptionExpanded;
    private PlayerHeaderListener listener;
    private Resources resources;

    public PlayerHeaderViewHolder(View itemView) {
        super(itemView);

        channelImage = (CircleImageView) itemView.findViewById(R.id.hqcp_player_video_header_channel_image);
        likeButton = (ImageView) itemView.findViewById(R.id.hqcp_player_video_header_like_video);
        dislikeButton = (ImageView) itemView.findViewById(R.id.hqcp_player_video_header_dislike_video);
        subscribeIcon = (IconView) itemView.findViewById(R.id.hqcp_player_video_header_subscribe_toggle_icon);
        subscribeContainer = (RelativeLayout) itemView.findViewById(R.id.hqcp_player_video_header_subscribe_toggle_container);
        titleView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_title);
        dateView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_date);
        channelNameView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_channel_name);
        castButton = (CastButton) itemView.findViewById(R.id.hqcp_player_video_header_cast_button);
        viewCountView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_view_count);
        descriptionView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_description);
        breakView = (TextView) itemView.findViewById(R.id.hqcp_player_video_header_break);
    }

    // Animates the description between at most three lines and its full height.
    private void toggleDescription() {
        if (descriptionView != null) {
            int maxLines = descriptionView.getLineCount();
            int min = 3;
            // With three or fewer lines, the collapsed and expanded targets are equal; for
            // example, a 2-line text animates from 2 to 2.
            if (maxLines <= 3) {
                min = maxLines;
            }

            // ObjectAnimator drives setMaxLines. The target is chosen before the flag flips: with
            // 10 lines and the flag false, it animates to 10 and sets the flag true, and the next
            // tap animates back to 3.
            ObjectAnimator animator = ObjectAnimator.ofInt(descriptionView, "maxLines", descriptionExpanded ? min : maxLines);
            animator.setDuration(200L).start();
            descriptionExpanded = !descriptionExpanded;
        }
    }

    public void bind(Context context, Resources res, ImageLoader loader, BaseHQCPPlayerActivity.HQCPPlayerParams item, PlayerHeaderListener listener) {
        // If any of these is null the whole bind is skipped, and the views keep whatever they
        // showed before.
        if (res != null && loader != null && item != null && listener != null) {
            com.google.android.gms.cast.framework.CastContext sessionManager = null;
            // Any failure while setting up casting is swallowed. If getSharedInstance itself
            // throws, sessionManager stays null, and the date row then skips the casting branch.
            try {
                sessionManager = com.google.android.gms.cast.framework.CastContext.getSharedInstance(context);
                BaseActivity.applyCastIcons(res, castButton, sessionManager.getCastState(), R.drawable.dark_cast_button, R.drawable.cast_connected);
                com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(context.getApplicationContext(), castButton);
                castButton.jumpDrawablesToCurrentState();
            } catch (Exception ignored) {
            }

            if (context instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) context;
                // Called on every bind whose context is a BaseActivity, after the cast button has
                // been set up.
                activity.initCastContext();
            }

            this.resources = res;
            this.listener = listener;
            this.type = item.type;
            this.subscribed = item.isVideo;

            // Loads videoId straight into the channel image when both exist. Otherwise the
            // listener is asked for an image for thumbnailUrl and answers through imageCallback.
            if (null != channelImage && item.videoId != null) {
                loader.loadAnimated(item.videoId, channelImage, false);
            } else {
                listener.loadChannelImage(item.thumbnailUrl, imageCallback);
            }

            if (null != titleView && item.title != null) {
                titleView.setText(item.title);
            }

            ExtendedApp app = (ExtendedApp) context.getApplicationContext();

            if (dateView != null) {
                // While casting, the date line shows the device's friendly name, or the literal
                // "Cast Device" when any link of the session chain is null, and the separator is
                // hidden. Otherwise publishedDate is shown with the separator. With neither, the
                // text is left unchanged.
                if (CastSession.getInstance().isCasting() && sessionManager != null) {
                    SessionManager session = sessionManager.getSessionManager();
                    String text = "Cast Device";
                    if (session != null && session.getCurrentCastSession() != null && session.getCurrentCastSession().getCastDevice() != null && session.getCurrentCastSession().getCastDevice().getFriendlyName() != null) {
                        text = context.getResources().getString(R.string.cast_casting_to_device, session.getCurrentCastSession().getCastDevice().getFriendlyName());
                    }

                    dateView.setText(text);
                    breakView.setVisibility(View.GONE);
                } else if (item.publishedDate != null) {
                    breakView.setVisibility(View.VISIBLE);
                    dateView.setText(item.publishedDate);
                }

                // Nested inside the dateView check, so it is also skipped when the date view is
                // missing.
                if (channelNameView != null && item.viewCount != null) {
                    channelNameView.setText(item.viewCount);
                }
            }

            if (viewCountView != null) {
                // Hidden while casting, but its text is still set, so it is current when it shows
                // again.
                viewCountView.setVisibility(CastSession.getInstance().isCasting() ? View.GONE : View.VISIBLE);
                viewCountView.setText(item.description != null ? item.description : "");
            }

            if (null != descriptionView) {
                // The literal string "null" is treated like a missing value and hides the view.
                if (null != item.duration && !item.duration.equals("null")) {
                    descriptionView.setOnClickListener(descriptionClickListener);
                    descriptionView.setText(item.duration);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }
            }

            // Runs after resources, type and subscribed are stored, since the icon depends on all
            // three.
            updateSubscribeIcon();

            // Click listeners are attached only when all three views exist.
            if (null != likeButton && null != dislikeButton && null != subscribeContainer) {
                likeButton.setOnClickListener(likeClickListener);
                dislikeButton.setOnClickListener(dislikeClickListener);
                subscribeContainer.setOnClickListener(subscribeClickListener);
            }
        }
    }

    /**
     * Returns a colour resource id, not a colour; callers pass it through ViewUtils.resolveColor.
     */
    private int getThemeColorRes() {
        int color = 0;
        if (type == 1) {
            color = R.color.full_black;
        } else if (type == 0) {
            color = R.color.primary_red;
        }

        return color;
    }

    private void updateSubscribeIcon() {
        if (resources != null && subscribeIcon != null) {
            if (subscribed) {
                subscribeIcon.setVectorIcon(R.drawable.vector_remove, ViewUtils.resolveColor(resources, getThemeColorRes()));
            } else {
                subscribeIcon.setVectorIcon(R.drawable.vector_add, ViewUtils.resolveColor(resources, getThemeColorRes()));
            }
        }
    }

    private final ImageLoadCallback imageCallback = new ImageLoadCallback() {
        @Override
        public void onImageLoaded(String url, ImageLoader loader) {
            // Null or empty urls are ignored, so the image keeps its current content.
            if (null != url && url.length() > 0 && channelImage != null && loader != null) {
                loader.loadAnimated(url, channelImage, false);
            }
        }
    };

    private final View.OnClickListener descriptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleDescription();
        }
    };

    private final View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onLikeClicked();
            }
        }
    };

    private final View.OnClickListener dislikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onDislikeClicked();
            }
        }
    };

    private final View.OnClickListener subscribeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The flag and icon change before the listener is called, so the icon already
                // shows the new state when onSubscribeClicked runs.
                subscribed = !subscribed;
                updateSubscribeIcon();
                listener.onSubscribeClicked();
            }
        }
    };

    @Override
    protected boolean useRipple() {
        return false;
    }

    /**
     * Nothing is released here; the listener and click handlers set in bind stay attached.
     */
    @Override
    public void destroy() {

    }

    @Override
    public void setInitialDisplay(int state) {

    }

    public interface PlayerHeaderListener {
        void loadChannelImage(String url, ImageLoadCallback callback);

        void onSubscribeClicked();

        void onLikeClicked();

        void onDislikeClicked();
    }

    /**
     * Receives a url and the loader to use; imageCallback ignores null or empty urls.
     */
    public interface ImageLoadCallback {
        void onImageLoaded(String videoId, ImageLoader loader);
    }

    @Override
    public void bindInvalidDataSet() {

    }
}
