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
 * Feature card for vimeo records on the home page.  It displays up to three records and
 * allows the user to navigate to the Vimeo screen
 * (see {@link com.brivevio.caster.home.fragment.BaseHomeFragment.HomeListener#onDisplayTypeChanged(byte)}).
 */
public class VimeoFeatureViewHolder extends BaseCardHolder {

    // listener instance for teh home fragment
    private BaseHomeFragment.HomeListener listener;

    /**
     * Holds the array passed to the last bindRecords call. It is null until a non-empty array is
     * bound. Clicks index into it, so later changes to that array change which item a click
     * delivers.
     */
    private FeedJson.MediaItem[] records;

    /**
     * Maps a tapped slot back to its item through the RefTag set in bindRecords. Nothing happens
     * unless a listener is attached and records are bound.
     */
    private final View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A click can arrive after destroy() has cleared the listener or before any records
            // are bound, so each of these must be checked.
            if (view != null && listener != null && records != null && records.length > 0) {
                final Object tag = view.getTag();
                if (tag instanceof BaseViewHolder.RefTag) {
                    BaseViewHolder.RefTag ref = (BaseViewHolder.RefTag)tag;
                    // The position comes from the view tag, not from records. This check keeps a
                    // stale tag from reading past the end of a shorter array bound later.
                    if (ref.pos >= 0 && ref.pos < records.length) {
                        listener.onTrackRemoved(records[ref.pos]);
                    }
                }
            }
        }
    };

    /**
     * Shared by every bind. It reads the listener field at click time, so it stops firing once
     * destroy() runs.
     */
    private final View.OnClickListener browseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onDisplayTypeChanged((byte)3);
            }
        }
    };

    // top level view of the card, styled when the feature is bound
    private final CardView card;

    // top level container; clicking it switches the home display type
    private final RelativeLayout topContainer;

    // loading progress bar shown when records are being loaded
    private final ProgressBar loading;
    // secondary text below the loading spinner
    private final TextView secondary;

    // container for all records that are displayed to the user
    private final RelativeLayout recordsContainer;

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

    // browse button, shown once loading is done
    private final TextView browseButton;

    /**
     * itemView must be the CardView root of the vimeo feature layout. Any other view type fails
     * the cast below.
     */
    public VimeoFeatureViewHolder(View itemView) {
        super(itemView);

        // The same view is used as itemView, so lookups through card or itemView search the same
        // tree.
        card = (CardView)itemView;
        topContainer = (RelativeLayout)card.findViewById(R.id.home_feature_vimeo_top_container);
        loading = (ProgressBar)card.findViewById(R.id.home_feature_vimeo_loading);
        secondary = (TextView)card.findViewById(R.id.home_feature_vimeo_secondary);

        recordsContainer = (RelativeLayout)card.findViewById(R.id.home_feature_vimeo_records_container);
        firstRecordContainer = (RelativeLayout)card.findViewById(R.id.home_feature_vimeo_first_record_container);
        secondRecordContainer = (RelativeLayout)card.findViewById(R.id.home_feature_vimeo_second_record_container);
        thirdRecordContainer = (RelativeLayout)card.findViewById(R.id.home_feature_vimeo_third_record_container);
        firstThumb = (ImageView)card.findViewById(R.id.home_feature_vimeo_first_record_thumb);
        secondThumb = (ImageView)card.findViewById(R.id.home_feature_vimeo_second_record_thumb);
        thirdThumb = (ImageView)card.findViewById(R.id.home_feature_vimeo_third_record_thumb);
        firstLength = (TextView)card.findViewById(R.id.home_feature_vimeo_first_record_length);
        secondLength = (TextView)card.findViewById(R.id.home_feature_vimeo_second_record_length);
        thirdLength = (TextView)card.findViewById(R.id.home_feature_vimeo_third_record_length);
        firstTitle = (TextView)card.findViewById(R.id.home_feature_vimeo_first_record_title);
        secondTitle = (TextView)card.findViewById(R.id.home_feature_vimeo_second_record_title);
        thirdTitle = (TextView)card.findViewById(R.id.home_feature_vimeo_third_record_title);
        firstSecondary = (TextView)card.findViewById(R.id.home_feature_vimeo_first_record_secondary);
        secondSecondary = (TextView)card.findViewById(R.id.home_feature_vimeo_second_record_secondary);
        thirdSecondary = (TextView)card.findViewById(R.id.home_feature_vimeo_third_record_secondary);

        // itemView and card are the same object, so this matches the other lookups.
        browseButton = (TextView)itemView.findViewById(R.id.home_feature_vimeo_browse_button);
    }

    @Override
    public void bindInvalidDataSet() {
    }

    /**
     * Bind the feature card for vimeo records including styling.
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

        // With no card or resources the whole bind is skipped, including storing the listener, so
        // clicks stay inert.
        if (card != null && resources != null) {

            // Both click listeners read this field, so it must be set before they can deliver
            // anything.
            this.listener = listener;

            tintLoading(resources);

            final int margin = ScreenUtils.dpToPx(resources, 2);
            ViewUtils.styleCard(card, margin, Color.WHITE, 2.0f);

            // The ripple is added here on the top container, which is why useRipple returns false.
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
        // The records container is hidden at once here, not animated.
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
        // untouched. Every item up to index 2 must be non-null, and loader must be non-null.
        if (items != null && items.length > 0 && card != null) {

            // This is stored before the slots are wired, so any click on them already finds the
            // items.
            records = items;

            // THIS IS THE FIRST RECORD
            loader.loadAnimated(items[0].largeThumb != null ? items[0].largeThumb : items[0].defaultThumb, firstThumb, false);

            // A blank or "00:00" duration hides the length badge instead of showing a zero length.
            if (items[0].duration != null && items[0].duration.length() > 0 && !items[0].duration.equals("00:00")) {
                firstLength.setVisibility(View.VISIBLE);
                firstLength.setText(items[0].duration);
            } else {
                // hide; we don't have a length or the length is 0
                firstLength.setVisibility(View.GONE);
            }

            // Null fields become empty strings so a recycled slot never keeps text from an earlier
            // item.
            firstTitle.setText(items[0].title != null ? items[0].title : "");
            firstSecondary.setText(items[0].userName != null ? items[0].userName : "");
            // The first RefTag argument is the index that recordClickListener checks against
            // records.
            firstRecordContainer.setTag(new BaseViewHolder.RefTag(0, 0));
            firstRecordContainer.setOnClickListener(recordClickListener);

            // THIS IS THE SECOND RECORD
            if (items.length > 1) {

                loader.loadAnimated(items[1].largeThumb != null ? items[1].largeThumb : items[1].defaultThumb, secondThumb, false);

                if (items[1].duration != null && items[1].duration.length() > 0 && !items[1].duration.equals("00:00")) {
                    secondLength.setVisibility(View.VISIBLE);
                    secondLength.setText(items[1].duration);
                } else {
                    // hide; we don't have a length or the length is 0
                    secondLength.setVisibility(View.GONE);
                }

                secondTitle.setText(items[1].title != null ? items[1].title : "");
                secondSecondary.setText(items[1].userName != null ? items[1].userName : "");
                secondRecordContainer.setTag(new BaseViewHolder.RefTag(1, 0));
                secondRecordContainer.setOnClickListener(recordClickListener);

                // THIS IS THE THIRD RECORD
                if (items.length > 2) {

                    loader.loadAnimated(items[2].largeThumb != null ? items[2].largeThumb : items[2].defaultThumb, thirdThumb, false);

                    if (items[2].duration != null && items[2].duration.length() > 0 && !items[2].duration.equals("00:00")) {
                        thirdLength.setVisibility(View.VISIBLE);
                        thirdLength.setText(items[2].duration);
                    } else {
                        // hide; we don't have a length or the length is 0
                        thirdLength.setVisibility(View.GONE);
                    }

                    thirdTitle.setText(items[2].title != null ? items[2].title : "");
                    thirdSecondary.setText(items[2].userName != null ? items[2].userName : "");
                    thirdRecordContainer.setTag(new BaseViewHolder.RefTag(2, 0));
                    thirdRecordContainer.setOnClickListener(recordClickListener);
                } else {
                    // only first and second records loaded
                    thirdRecordContainer.setVisibility(View.GONE);
                }

            } else {
                // only the first record is loaded
                secondRecordContainer.setVisibility(View.GONE);
                // Unused slots are set to GONE before measuring so they add no height to the
                // container.
                thirdRecordContainer.setVisibility(View.GONE);
            }

            // When animating, timings must be non-null, because its shortDuration is read
            // directly.
            if (animate) {

                // measure the new height so the animation is on point
                recordsContainer.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // The height runs from 0 to the measured height taken just above. Measuring first
                // is what gives the end value.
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

        // Without a progress bar nothing changes, and the browse button is left in its current
        // state as well.
        if (loading != null) {
            if (visible) {
                Animations.alpha(loading, 1, 0, null, timings.shortDuration,timings);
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
        // The runtime check is what keeps the call off devices older than API 21. The annotations
        // only silence lint.
        if (Build.VERSION.SDK_INT >= 21 && res != null) {
            ViewUtils.tintProgressBar(loading, ViewUtils.resolveColor(res, R.color.primary_vimeo));
        }
    }

    /**
     * The card adds its own ripple to the top container in bindFeature.
     */
    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * Dropping the listener makes both click listeners no-ops, and the holder no longer keeps a
     * reference to it.
     */
    @Override
    public void destroy() {
        listener = null;
    }
}
