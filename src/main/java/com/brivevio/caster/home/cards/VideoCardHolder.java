/*
 * Home card showing a video count and a background thumbnail that rotates through the given
 * videos. bindVideos stores context, resources and listener, styles the card, sizes and tints the
 * image, then calls startRotation. rotateThumbnail runs a task on a new single-thread executor
 * that searches for the next video with a thumbnail, posts the load to the main thread, and posts
 * another rotateThumbnail 8 seconds later. The chain continues until rotating, destroyed or paused
 * stops it; a tap reports display type 0.
 */
package com.brivevio.caster.home.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.BaseHomeFragment;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.ui.views.SwitchableImageView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.videos.VideoQuery;

import java.util.concurrent.Executors;

public class VideoCardHolder extends BaseCardHolder {

    private final AnimationConfig.Timings videoSource;
    private final SwitchableImageView image;
    private final ImageLoader imageLoader;
    private final View background;

    /**
     * May be null or empty; then the placeholder look is used and rotation never starts.
     */
    private final VideoQuery.Video[] videos;

    private final RelativeLayout topContainer;
    private final TextView title;
    private final TextView subtitle;
    private final CardView card;
    private final int cardWidth;

    private Context context;
    private Resources resources;
    private Runnable rotationTask;
    private BaseHomeFragment.HomeListener actionListener;
    /**
     * Guards against a second loop: startRotation only begins one while this is false, and destroy
     * clears it.
     */
    private boolean rotating;
    /**
     * Stops the rotation chain and blocks image loads after destroy, until bindVideos clears it
     * again.
     */
    private boolean destroyed;
    /**
     * Index of the next video to try; the background task advances it and wraps it to 0 after the
     * last entry. It is seeded from lastIndex, but bindVideos resets it to 0 when there are
     * videos.
     */
    private int videoIndex;
    /**
     * While true, the next rotateThumbnail returns at once, which ends the scheduled chain;
     * setPaused itself starts nothing.
     */
    private boolean paused = false;

    public VideoCardHolder(ImageLoader imageLoader,
                           AnimationConfig.Timings videoSource,
                           int cardWidth,
                           View view,
                           int lastIndex,
                           VideoQuery.Video[] videos) {

        super(view);
        this.imageLoader = imageLoader;
        this.videoSource = videoSource;
        this.cardWidth = cardWidth;
        this.videos = videos;
        this.videoIndex = lastIndex;

        // init view
        card = (CardView) view;
        topContainer = (RelativeLayout) card.findViewById(R.id.home_feature_video_top_container);
        image = (SwitchableImageView) card.findViewById(R.id.home_feature_video_image);
        title = (TextView) card.findViewById(R.id.home_feature_video_title);
        subtitle = (TextView) card.findViewById(R.id.home_feature_video_secondary);
        background = card.findViewById(R.id.home_feature_video_background);
    }

    @Override
    public void destroy() {
        actionListener = null;
        context = null;
        resources = null;
        // With destroyed set and rotating cleared, the next scheduled rotateThumbnail returns and
        // any pending load is skipped.
        destroyed = true;
        rotating = false;
    }

    public void setPaused(boolean pause) {
        if (pause != paused) {
            paused = pause;
        }
    }

    public void bindVideos(int color,
                           Context context,
                           Resources resources,
                           BaseHomeFragment.HomeListener actionListener) {

        if (card != null) {
            // init
            this.context = context;
            this.resources = resources;
            this.actionListener = actionListener;
            // Clearing destroyed lets a rebound holder rotate and load images again.
            this.destroyed = false;

            // set listeners
            card.setOnClickListener(clickListener);

            // style
            ViewUtils.styleCard(card,
                    ScreenUtils.dpToPx(resources, 2),
                    Color.WHITE,
                    2);

            // subtext
            subtitle.setText(resources.getString(R.string.count_videos,
                    Integer.toString(videos != null ? videos.length : 0)));

            // show view
            int width = cardWidth;
            // Integer division happens before rounding: a 1000px card gives iWidth 333 and an
            // image height of 666, about two thirds of the width.
            int iWidth = Math.round(width / 3);

            if (videos != null && videos.length > 0) {
                videoIndex = 0;
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setSize(ViewGroup.LayoutParams.MATCH_PARENT, (iWidth * 2));
                image.setMinimumHeight(iWidth * 2);
                // An alpha of 10 out of 255 lays only a faint tint of the given color over the
                // thumbnail.
                image.setColorFilter(Color.argb(10,
                        Color.red(color),
                        Color.green(color),
                        Color.blue(color)));
                image.setTransitionType();
                background.setVisibility(View.VISIBLE);
            } else {
                background.setVisibility(View.GONE);
                showPlaceholder();
            }

            // move along
            startRotation();
        }
    }

    private void showPlaceholder() {
        if (image != null && title != null && subtitle != null) {
            image.setVisibility(View.GONE);
            if (resources != null) {
                title.setTextColor(ViewUtils.resolveColor(resources, R.color.primary_black));
                subtitle.setTextColor(ViewUtils.resolveColor(resources, R.color.secondary_black));
            }
        }
    }

    private void loadImage(String path,
                           boolean waitFinish) {

        // Runs on the main thread after the background search, so it checks the state again, since
        // destroy may have run in between.
        if (destroyed ||
                resources == null ||
                card == null ||
                path == null ||
                topContainer == null ||
                image == null ||
                title == null ||
                subtitle == null ||
                imageLoader == null) {
            return;
        }

        // set image
        image.swapImage(imageLoader, 400, path, null, !waitFinish);
    }

    private void startRotation() {
        if (!rotating &&
                videos != null && videos.length > 0 &&
                !destroyed &&
                videoSource != null &&
                videoSource.isEnabled()) {

            rotating = true;
            rotateThumbnail(true);
        }
    }

    private void rotateThumbnail(final boolean waitFinish) {

        // A new main-thread Handler is made on each call; it posts both the image load and the
        // next rotation.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        if (!rotating || destroyed || paused) {
            return;
        }

        if (rotationTask != null) {
            mainHandler.removeCallbacks(rotationTask);
        }

        rotationTask = new Runnable() {
            @Override
            public void run() {

                if (videos == null || videos.length <= 0) {
                    return;
                }

                boolean done = false;
                int maxRuns = 0;
                VideoQuery.Video temp2 = null;

                // look for next available thumbnail
                while (maxRuns < videos.length && !done) {
                    if (videoIndex < videos.length &&
                            videos[videoIndex] != null) {
                        temp2 = VideoQuery.loadThumbnail(context,
                                false, videos[videoIndex], true);
                    }

                    if ((videoIndex + 1) < videos.length) {
                        videoIndex++;
                    } else {
                        videoIndex = 0;
                    }

                    // run check
                    if (temp2 != null && temp2.thumbPath != null) {
                        done = true;
                    }

                    maxRuns++;
                }

                // handle result
                final VideoQuery.Video finalVideo = temp2;

                // load image on ui thread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalVideo != null) {
                            loadImage(finalVideo.thumbPath, waitFinish);
                        }
                    }
                });

                // schedule another call in 8 seconds
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateThumbnail(false);
                    }
                }, 8 * 1000);
            }
        };

        // A fresh executor runs each rotation, which keeps thumbnail loading off the main thread.
        Executors.newSingleThreadExecutor().execute(rotationTask);
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void setInitialDisplay(int animationIndex) {
        // nothing
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (actionListener != null) {
                // video display type
                actionListener.onDisplayTypeChanged((byte) 0);
            }
        }
    };

    @Override
    public void bindInvalidDataSet() {
        // nothing
    }
}
