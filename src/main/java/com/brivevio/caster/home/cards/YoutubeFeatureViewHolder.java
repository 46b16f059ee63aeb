package com.brivevio.caster.home.cards;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.home.fragment.BaseHomeFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Feature card for youtube records on the home page.  It displays up to three records and
 * allows the user to navigate to the YouTube screen.
 */
public class YoutubeFeatureViewHolder extends BaseCardHolder {

    /**
     * Maps a tapped slot back to its item through the RefTag set in bindRecord. Nothing happens
     * unless a listener is attached and records are bound.
     */
    private final View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A click can arrive after destroy() has cleared the listener or before any records
            // are bound.
            if (view != null && listener != null && records != null && records.length > 0) {
                final Object tag = view.getTag();
                if (tag instanceof BaseViewHolder.RefTag) {
                    BaseViewHolder.RefTag ref = (BaseViewHolder.RefTag)tag;
                    // The position comes from the view tag. This check keeps a stale tag from
                    // reading past the end of a shorter array bound later.
                    if (ref.pos >= 0 && ref.pos < records.length) {
                        listener.onTrackSelected(records[ref.pos]);
                    }
                }
            }
        }
    };

    /**
     * It reads the listener at click time, so it stops firing after destroy().
     */
    private final View.OnClickListener browseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onDisplayTypeChanged((byte)2);
            }
        }
    };

    // listener instance for teh home fragment
    private BaseHomeFragment.HomeListener listener;

    /**
     * Holds the array from the last bindRecords call. It is null until a non-empty array is bound,
     * and clicks index into it.
     */
    private FeedJson.MediaItem[] records;

    // top level view of the card, styled when the feature is bound
    private final CardView card;

    // top level container; clicking it switches the home display type
    private final RelativeLayout topContainer;

    // containers for the 3 records that might be displayed
    private final RelativeLayout firstRecordContainer, secondRecordContainer, thirdRecordContainer;

    // thumbnails for the 3 records that might be displayed
    private final ImageView firstThumb, secondThumb, thirdThumb;

    // the length of playback for the 3 records
    private final TextView firstLength, secondLength, thirdLength;

    // titles for the 3 records
    private final TextView firstTitle, secondTitle, thirdTitle;

    // secondary content for the 3 records
    private final TextView firstSecondary, secondSecondary, thirdSecondary;

    // loading progress bar shown when records are being loaded
    private final ProgressBar loading;

    // secondary text below the loading spinner
    private final TextView secondary;

    // container for all records that are displayed to the user
    private final RelativeLayout recordsContainer;

    // browse button, shown once loading is done
    private final TextView browseButton;

    /**
     * itemView must be the CardView root of the youtube feature layout, or the cast below fails.
     */
    public YoutubeFeatureViewHolder(View itemView) {
        super(itemView);

        card = (CardView)itemView;
        topContainer = (RelativeLayout)card.findViewById(R.id.home_feature_youtube_top_container);
        firstRecordContainer = (RelativeLayout)card.findViewById(R.id.home_feature_youtube_first_record_container);
        secondRecordContainer = (RelativeLayout)card.findViewById(R.id.home_feature_youtube_second_record_container);
        thirdRecordContainer = (RelativeLayout)card.findViewById(R.id.home_feature_youtube_third_record_container);
        firstThumb = (ImageView)card.findViewById(R.id.home_feature_youtube_first_record_thumb);
        secondThumb = (ImageView)card.findViewById(R.id.home_feature_youtube_second_record_thumb);
        thirdThumb = (ImageView)card.findViewById(R.id.home_feature_youtube_third_record_thumb);
        firstLength = (TextView)card.findViewById(R.id.home_feature_youtube_first_record_length);
        secondLength = (TextView)card.findViewById(R.id.home_feature_youtube_second_record_length);
        thirdLength = (TextView)card.findViewById(R.id.home_feature_youtube_third_record_length);
        firstTitle = (TextView)card.findViewById(R.id.home_feature_youtube_first_record_title);
        secondTitle = (TextView)card.findViewById(R.id.home_feature_youtube_second_record_title);
        thirdTitle = (TextView)card.findViewById(R.id.home_feature_youtube_third_record_title);
        firstSecondary = (TextView)card.findViewById(R.id.home_feature_youtube_first_record_secondary);
        secondSecondary = (TextView)card.findViewById(R.id.home_feature_youtube_second_record_secondary);
        thirdSecondary = (TextView)card.findViewById(R.id.home_feature_youtube_third_record_secondary);

        loading = (ProgressBar)card.findViewById(R.id.home_feature_youtube_loading);
        secondary = (TextView)card.findViewById(R.id.home_feature_youtube_secondary);

        recordsContainer = (RelativeLayout)card.findViewById(R.id.home_feature_youtube_records_container);
        browseButton = (TextView)card.findViewById(R.id.home_feature_youtube_browse_button);
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void bindInvalidDataSet() {
    }

    /**
     * Bind the feature card for youtube records including styling.
     *
     * @param resources holder for resources used to style various components of the card
     * @param secondaryContent text to put in the <code>TextVIew</code> under the
     *                         loading progress bar
     * @param listener <code>Object</code> instance used to deliver events when the
     *                  user interacts with the feature card
     */
    public void bindFeature(Resources resources,
                            String secondaryContent,
                            BaseHomeFragment.HomeListener listener) {

        // With no card or resources the bind is skipped, including storing the listener.
        if (card != null && resources != null) {

            this.listener = listener;

            tintLoading(resources);

            final int margin = ScreenUtils.dpToPx(resources, 2);
            ViewUtils.styleCard(card, margin, Color.WHITE, 2.0f);

            topContainer.setOnClickListener(browseClickListener);
            ViewUtils.addRippleForeground(topContainer);

            // set secondary content
            if (secondary != null && secondaryContent != null) {
                secondary.setText(secondaryContent);
            }
        }
    }

    /**
     * Reset the loading state by hiding the records container.
     *
     * @param timings configuration holder for timinings of animations
     */
    public void resetLoading(AnimationConfig.Timings timings) {
        if (recordsContainer != null) {
            recordsContainer.setVisibility(View.GONE);
        }

        setLoadingVisible(true, timings);
    }

    @Override
    public void setInitialDisplay(int height) {
        // nothing to do in this case
    }

    /**
     * Bind a single record to one of the three available data display slots.
     *
     * @param loader image loader for handling loading images from uris
     * @param ref <code>MediaItem</code> instance to reference for media information
     * @param index position of the record in the bound records
     * @param thumb <code>ImageView</code> instance for holding the thumbnail of the record
     * @param len <code>TextView</code> instance for holding the length of the record
     * @param title container for the title of the record to display to the use
     * @param sec container for the secondary info for the record to display to the use
     * @param container the <code>ViewGroup</code> instance that holds the views that
     *                  display to the user and should receive the click event
     */
    private void bindRecord(FeedJson.MediaItem ref,
                            int index,
                            ImageLoader loader,
                            ImageView thumb,
                            TextView len,
                            TextView title,
                            TextView sec,
                            RelativeLayout container) {

        // A null item or view skips the slot entirely. The slot keeps whatever it showed before,
        // and it gets no new tag or click listener.
        if (ref != null && loader != null && thumb != null && len != null && title != null && sec != null && container != null) {

            // This falls back to the small thumbnail when there is no large one.
            loader.loadAnimated(ref.largeThumb != null ? ref.largeThumb : ref.defaultThumb, thumb, false);

            // A blank or "00:00" duration hides the length badge.
            if (ref.duration != null && ref.duration.length() > 0 && !ref.duration.equals("00:00")) {
                len.setVisibility(View.VISIBLE);
                len.setText(ref.duration);
            } else {
                // hide; we don't have a length or the length is 0
                len.setVisibility(View.GONE);
            }

            // Null fields become empty strings so a recycled slot does not keep older text.
            title.setText(ref.title != null ? ref.title : "");
            sec.setText(ref.channelName != null ? ref.channelName : "");
            // The index here must match the item's position in the array stored in records,
            // because the click listener looks it up there.
            container.setTag(new BaseViewHolder.RefTag(index, 0));
            container.setOnClickListener(recordClickListener);
        }
    }

    /**
     * Bind records to each of the three available data display slots.
     *
     * @param loader image loader for handling loading images from uris
     * @param items items to display in the slots.  This needs to be at least 1 otherwise
     *              nothing happens
     * @param animate <code>true</code> to animate the height of the records container and
     *                fade out the loading indicator.  If <code>false</code> the loading
     *                indicator is hidden and the records are shown without animation
     * @param timings configuration holder of timings for any animation
     */
    public void bindRecords(ImageLoader loader,
                            FeedJson.MediaItem[] items,
                            boolean animate,
                            AnimationConfig.Timings timings) {

        // An empty or null array leaves the card, the records field and the loading state
        // untouched.
        if (items != null && items.length > 0 && card != null) {

            // This is stored before the slots are wired, so their clicks resolve against these
            // items.
            records = items;

            // THIS IS THE FIRST RECORD
            bindRecord(items[0], 0, loader, firstThumb, firstLength, firstTitle, firstSecondary, firstRecordContainer);

            // THIS IS THE SECOND RECORD
            if (items.length > 1) {

                bindRecord(items[1], 1, loader, secondThumb, secondLength, secondTitle, secondSecondary, secondRecordContainer);

                if (items.length > 2) {

                    bindRecord(items[2], 2, loader, thirdThumb, thirdLength, thirdTitle, thirdSecondary, thirdRecordContainer);

                } else {
                    // only first and second records loaded
                    thirdRecordContainer.setVisibility(View.GONE);
                }

            } else {
                // only the first record is loaded
                secondRecordContainer.setVisibility(View.GONE);
                // Unused slots are set to GONE before measuring so they add no height.
                thirdRecordContainer.setVisibility(View.GONE);
            }

            // When animating, timings must be non-null.
            if (animate) {

                // measure the new height so the animation is on point
                recordsContainer.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // The height runs from 0 to the height measured just above. Measuring must happen
                // first to produce that end value.
                Animations.height(recordsContainer,
                        0,
                        recordsContainer.getMeasuredHeight(),
                        null,
                        timings.shortDuration,
                        recordsContainer.getMeasuredHeight(),
                        timings);

                setLoadingVisible(true, timings);
            } else {
                setLoadingVisible(false, timings);
                recordsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    // Helper method that hides the loading indicator and shows the browse button,
    // fading them when the flag is set and switching visibility at once otherwise.
    private void setLoadingVisible(boolean visible, AnimationConfig.Timings timings) {

        // Without a progress bar the browse button is not changed either.
        if (loading != null) {
            if (visible) {
                Animations.alpha(loading, 1, 0, null, timings.shortDuration, timings);
                Animations.alpha(browseButton, 0, 1, null, timings.shortDuration, timings);
            } else {
                loading.setVisibility(View.GONE);
                browseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Helper Method for tinting progress bars
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void tintLoading(Resources res) {
        // The runtime check keeps the call off devices older than API 21. The annotations only
        // silence lint.
        if (Build.VERSION.SDK_INT >= 21 && res != null) {
            ViewUtils.tintProgressBar(loading, ViewUtils.resolveColor(res, R.color.primary_red));
        }
    }

    /**
     * Clearing the listener turns both click listeners into no-ops.
     */
    @Override
    public void destroy() {
        listener = null;
    }
}
