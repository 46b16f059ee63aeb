package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Feed row for a channel activity: header icon and text, channel thumb, name and an optional
 * subscriber count. The whole row is the click target.
 */
public class HQCPActivityChannelViewHolder extends BaseViewHolder {

    // event listener
    private SingleViewHolderEventListener eventListener;

    // views
    private final View rootView;
    private final IconView headIcon;
    private final TextView headText;
    /**
     * The thumb's on-screen bounds are what a click reports, so clicks are dropped if it is
     * missing from the layout.
     */
    private final CircleImageView thumb;
    private final TextView channelName;
    private final TextView details;

    /*
        Releases the event listener

     */

    @Override
    public void destroy() {

        // event listener is no longer required
        this.eventListener = null;
    }

    /**
     * The click listener is attached once here. bindData only swaps the event listener it reads.
     */
    public HQCPActivityChannelViewHolder(View itemView) {
        super(itemView);

        // set the root
        this.rootView = itemView;

        // a click handler
        this.rootView.setOnClickListener(new View.OnClickListener() {
            // Ignored until bindData sets currentState to 1; bindInvalidDataSet only hides the row
            // and leaves currentState as it was. The position comes from the RefTag stored at bind
            // time, not from the adapter when the tap happens.
            @Override
            public void onClick(View view) {

                // check for valid data
                if(currentState == 1 && view != null && eventListener != null && thumb != null) {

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
        });

        // find the views
        this.headIcon = (IconView)this.rootView.findViewById(R.id.hqcp_activity_channel_header_icon);
        this.headText = (TextView)this.rootView.findViewById(R.id.hqcp_activity_channel_header_text);
        this.thumb = (CircleImageView) this.rootView.findViewById(R.id.hqcp_activity_channel_thumb);
        this.channelName = (TextView)this.rootView.findViewById(R.id.hqcp_activity_channel_title);
        // Shows the subscriberCount text as given. The view is hidden only when it is null, so an
        // empty string still leaves it visible and blank.
        this.details = (TextView)this.rootView.findViewById(R.id.hqcp_activity_channel_subscribers);
    }

    /*
        Main method for binding data.

     */

    public void bindData(int position, ImageLoader imageLoader, FeedJson.MediaItem mediaItem, int thumbWidth, FeedJson.ActivityDisplay displayType, SingleViewHolderEventListener eventListener) {

        // confirm valid
        boolean validData = mediaItem != null;

        // continue
        if(validData) {

            // save the listener
            this.eventListener = eventListener;

            // set the icon for the subscription type
            this.headIcon.setBlackOrWhiteVectorIcon(displayType.iconRes, false);

            // header text (i.e. x_bold subscribed to)
            this.headText.setText(displayType.text);

            // load the thumb
            String thumbUrl = FeedJson.pickThumbnail(thumbWidth, mediaItem);

            // check for valid url
            if(thumbUrl != null && thumbUrl.length() > 0) {

                // load the image
                imageLoader.loadAnimated(thumbUrl, this.thumb, false);
            }

            // channel or playlist name
            String title = mediaItem.title != null ? mediaItem.title : "";

            // set the text
            this.channelName.setText(title);



            // check if we have a subscriber count
            if(mediaItem.subscriberCount != null) {

                // show
                this.details.setVisibility(View.VISIBLE);

                // show the subscriber string
                this.details.setText(mediaItem.subscriberCount);
            }

            // hide the sub views
            else {

                // hide the details
                this.details.setVisibility(View.GONE);
            }

            // store the position reference in the tag object
            this.rootView.setTag(new RefTag(position, 0));

            // show the parent
            this.rootView.setVisibility(View.VISIBLE);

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
        // Ripple on because the whole row is clickable.
        return true;
    }
}
