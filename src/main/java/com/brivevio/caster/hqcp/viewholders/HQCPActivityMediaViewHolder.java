package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Feed row for a media activity with one action row. mediaItem.type 2 is treated as a playlist:
 * the overflow is disabled and the playlist container is shown. setOverflowDisabled never turns
 * the overflow back on, so this holder keeps it off for later binds. bindData restores the saved
 * overflow state without animation before assigning action references.
 */
public class HQCPActivityMediaViewHolder extends HQCPActionViewHolder {

    // event listener
    private SingleViewHolderEventListener eventListener;

    // views
    private final View rootView;
    /**
     * Visible only when mediaItem.type is 2.
     */
    private final RelativeLayout playlistContainer;
    private final IconView headIcon;
    private final TextView headText;
    private final ImageView thumb;
    /**
     * May be absent from the layout, so it is null-checked. It is hidden when the duration is null
     * or empty.
     */
    private final TextView duration;
    private final TextView description;

    /*
        Releases the references held by this viewholder

     */

    @Override
    public void destroy() {

        // call super
        super.destroy();

        // event listener is no longer required
        this.eventListener = null;
    }

    public HQCPActivityMediaViewHolder(View itemView) {
        // One row, so overflowStates passed to bindData needs at least one entry; only index 0 is
        // read.
        super(itemView, 1, true); // use a single overflow row

        // set the root
        this.rootView = itemView;

        // find the views
        this.playlistContainer = (RelativeLayout)this.rootView.findViewById(R.id.hqcp_activity_media_playlist);
        this.headIcon = (IconView)this.rootView.findViewById(R.id.hqcp_activity_media_header_icon);
        this.headText = (TextView)this.rootView.findViewById(R.id.hqcp_activity_media_header_text);
        this.thumb = (ImageView)this.rootView.findViewById(R.id.hqcp_activity_media_thumb);
        this.duration = (TextView)this.rootView.findViewById(R.id.hqcp_activity_media_length);
        this.description = (TextView)this.rootView.findViewById(R.id.hqcp_activity_media_description);
    }

    /*
        Main method for binding data.

     */

    public void bindData(AnimationConfig.Timings animTimes, int position, ImageLoader imageLoader, FeedJson.MediaItem mediaItem, int thumbWidth, FeedJson.ActivityDisplay displayType, boolean[] overflowStates, SingleViewHolderEventListener eventListener) {

        // call super
        super.bindData(animTimes);

        // confirm valid
        boolean validData = mediaItem != null;

        // continue
        if(validData) {

            // check if we have a playlist and disable the overflow
            if(mediaItem.type == 2) {

                // disable the overflow
                this.setOverflowDisabled();
            }

            // save the listener
            this.eventListener = eventListener;

            // assign
            this.onHaveEventListener(eventListener);

            // set the icon for the subscription type
            if(displayType.iconRes != 0) {

                // set the icon
                this.headIcon.setBlackOrWhiteVectorIcon(displayType.iconRes, false);
            }

            // header text (i.e. x_bold subscribed to)
            this.headText.setText(displayType.text);

            // load the thumb
            String thumbUrl = FeedJson.pickThumbnail(thumbWidth, mediaItem);

            // check for valid url
            if(thumbUrl != null && thumbUrl.length() > 0) {

                // load the image
                imageLoader.loadAnimated(thumbUrl, this.thumb, false);
            }

            // show the duration
            if(this.duration != null) {

                // check if we have a duration
                if (mediaItem.duration != null && mediaItem.duration.length() > 0) {

                    // set the duration text
                    this.duration.setText(mediaItem.duration);

                    // ensure the view is visible
                    this.duration.setVisibility(View.VISIBLE);
                }

                // no duration
                else {

                    // hide the duration text view
                    this.duration.setVisibility(View.GONE);
                }
            }

            // check if its a playlist
            if(mediaItem.type == 2) {

                // show the container
                this.playlistContainer.setVisibility(View.VISIBLE);
            }

            // hide the container
            else {

                // hide the container
                this.playlistContainer.setVisibility(View.GONE);
            }

            // description
            String description = mediaItem.description != null ? mediaItem.description : "";

            // set the description
            this.description.setText(description);

            // check the overflow state
            this.setOverflowDisplayState(0, overflowStates[0], false);

            // show the parent
            this.rootView.setVisibility(View.VISIBLE);

            // store the position reference in the tag object
            this.rootView.setTag(new RefTag(position, 0));

            // assign the click handler
            this.rootView.setOnClickListener(this.itemClick);

            // assign the action clicks
            this.actionClickAssignments(position);

            // assign to valid
            this.currentState = 1;
        }

        // bind invalid
        else {

            // bind invalid
            bindInvalidDataSet();
        }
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
        // No ripple on this row.
        return false;
    }

    /*
        Base click listener for this viewholder

     */

    private final View.OnClickListener itemClick = new View.OnClickListener() {
        // Same guards as the channel row: it reports the RefTag position and the thumb's bounds,
        // and does nothing before bindData has set currentState to 1.
        @Override
        public void onClick(View view) {

            // check for valid data
            if(currentState == 1 && eventListener != null && view != null && thumb != null) {

                // get the referenced position of the view
                Object tag = view.getTag();

                // check for tag
                if(tag instanceof RefTag) {

                    // get the view tag
                    RefTag refTag = (RefTag)tag;

                    // get the view location and callback
                    ScreenUtils.ViewBounds viewLocation = ScreenUtils.getViewBounds(thumb, null, false);

                    // callback with the view location
                    eventListener.onItemClick(refTag.pos, viewLocation);
                }
            }
        }
    };
}
