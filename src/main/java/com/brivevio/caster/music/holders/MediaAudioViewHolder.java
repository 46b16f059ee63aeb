package com.brivevio.caster.music.holders;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.animconfig.Fonts;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.viewholders.MediaActionViewHolder;

/**
 * Holds UI elements for a generalized audio item that could be in any list
 */
public class MediaAudioViewHolder extends MediaActionViewHolder {
    /**
     * Views within root root view. Do not require recycling however they are
     * member variables to avoid continuously having to hit the heap
     */
    private final View rootView;
    private final TextView titleView;
    private final TextView secondaryView;
    private final TextView trackNumberView;

    /**
     * event listener holding onto necessary click event data for OnClickListener
     */
    private SingleViewHolderEventListener eventListener;

    /**
     * click listener for when user selects media item
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        // Clicks are forwarded only while the holder is bound (state 1) and the root view carries
        // a RefTag. The position reported is the one stored at the last bind.
        @Override public void onClick(View v) {
            // state 1: holder is bound to valid data
            if (MediaAudioViewHolder.this.currentState == 1) {
                if (v != null) {
                    Object tag = v.getTag();
                    if (tag instanceof RefTag) {
                        RefTag rTag = (RefTag) tag;

                        if (eventListener != null) {
                            eventListener.onItemClick(rTag.pos);
                        }
                    }
                }
            }
        }
    };

    /**
     * Dropping the listener means clicks that arrive after destroy reach no one.
     */
    @Override public void destroy() {
        super.destroy();

        eventListener = null;
    }

    /**
     * constructor that initializes views from root view
     *
     * @param rootView root view for MediaAudioViewHolder
     * @param timings  animation timings config
     */
    public MediaAudioViewHolder(View rootView, final AnimationConfig.Timings timings) {
        super(rootView, timings, true, true);

        this.rootView = rootView;

        // The views are looked up once here and reused on every bind.
        this.titleView = this.rootView.findViewById(R.id.media_audio_title);
        this.secondaryView = this.rootView.findViewById(R.id.media_audio_secondary);
        this.trackNumberView = this.rootView.findViewById(R.id.media_audio_track_number);
    }


    @Override public boolean useRipple() {
        return false;
    }

    /**
     * sets default values for views
     *
     * @param viewType type of view to display
     */
    @Override
    public void setInitialDisplay(int viewType) {
        // State 0 makes clickListener ignore clicks until bindItem sets state 1 again.
        super.currentState = 0;
    }

    /**
     * binds view data for this view holder.
     * In this case, the item could potentially already be playing.
     * Therefore we display the font as being "bold" if it is the
     * song being played. The final parameter is the click event listener
     *
     * @param context         context
     * @param layoutPosition  layout position for item
     * @param mediaItem       media item for view
     * @param shouldPadBottom should pad bottom of view holder
     * @param canShowOverflow whether the overflow menu can be shown
     * @param eventListener   click event listener
     */
    public void bind(Context context, int layoutPosition, MediaQueries.MediaItem mediaItem, boolean shouldPadBottom, boolean canShowOverflow, SingleViewHolderEventListener eventListener) {
        // A null item or context hides the row instead of binding it.
        if (mediaItem != null && context != null) {
            boolean isPlayingItem = false;

            ExtendedApp app = (ExtendedApp) context.getApplicationContext();

            // The row is only checked against the current song while playback is in STATE_PLAYING.
            // When paused, every row uses the light font.
            if (PlaybackState2.getInstance().getState() == PlaybackStateCompat.STATE_PLAYING) {
                String currentSong = app.getCurrentItemPath();

                // Rows match the current song by comparing path with getCurrentItemPath(). A null path
                // never matches.
                isPlayingItem = mediaItem != null && mediaItem.path != null && mediaItem.path.equals(currentSong);
            }

            this.bindItem(context, layoutPosition, mediaItem, shouldPadBottom, canShowOverflow, isPlayingItem, eventListener);
        } else {
            this.bindInvalidDataSet();
        }
    }

    /**
     * Unlike bind, this takes the bold choice straight from the caller and does not check the
     * playback state.
     */
    public void bindItem(Context context, int layoutPosition, MediaQueries.MediaItem mediaItem, boolean shouldPadBottom, boolean canShowOverflow, boolean forceBold, SingleViewHolderEventListener eventListener) {
        if (mediaItem != null && context != null) {
            this.eventListener = eventListener;

            super.onHaveEventListener(eventListener);

            this.titleView.setText(mediaItem.title != null ? mediaItem.title : "");

            // A null or empty subtitle hides the secondary line entirely.
            if (mediaItem.subtitle != null && mediaItem.subtitle.length() > 0) {
                this.secondaryView.setText(mediaItem.subtitle);
                this.secondaryView.setVisibility(View.VISIBLE);
            } else {
                this.secondaryView.setVisibility(View.GONE);
            }

            // if playing, use the bold fonts instead
            if (forceBold) {
                // Both branches set all three typefaces, so a recycled holder never keeps the font
                // from its previous item.
                Typeface boldFont = Fonts.getInstance().getBoldFont(context);

                this.titleView.setTypeface(boldFont);
                this.secondaryView.setTypeface(boldFont);
                this.trackNumberView.setTypeface(boldFont);
            } else {
                // if not, use the light fonts
                Typeface lightFont = Fonts.getInstance().getLightFont(context);

                this.trackNumberView.setTypeface(lightFont);
                this.titleView.setTypeface(lightFont);
                this.secondaryView.setTypeface(lightFont);
            }

            // index value, displayed starting at 1
            String indexValue = layoutPosition < 9 ? (" " + Integer.toString(layoutPosition + 1) + " ") : Integer.toString(layoutPosition + 1);

            this.trackNumberView.setText(indexValue);

            // set the root view visible
            this.rootView.setVisibility(View.VISIBLE);

            // set item click extras
            RefTag iClickRef = new RefTag(layoutPosition, 0);

            // clickListener reads this tag to get the position to report.
            this.rootView.setTag(iClickRef);
            this.rootView.setOnClickListener(this.clickListener);

            // pad out the bottom if requested
            this.rootView.setPadding(this.rootView.getPaddingLeft(), this.rootView.getPaddingTop(), this.rootView.getPaddingRight(),
                    shouldPadBottom ? this.rootView.getPaddingTop() : 0);

            // set the overflow display state
            super.setOverflowDisplayState(canShowOverflow, false);

            // set quick actions
            super.setIsFavourite(mediaItem.expanded);
            super.actionClickAssignments(layoutPosition);

            // update internal state
            super.currentState = 1;
        } else {
            this.bindInvalidDataSet();
        }
    }

    /**
     * displays an invalid set of data
     */
    @Override
    public void bindInvalidDataSet() {
        // This only hides the row. currentState and the listener keep their previous values.
        if (this.rootView != null) {
            this.rootView.setVisibility(View.GONE);
        }
    }
}
