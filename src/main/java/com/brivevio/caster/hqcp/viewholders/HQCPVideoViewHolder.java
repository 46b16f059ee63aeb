package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Shows one feed media item. Taps reach the listener only while currentState is 1. bindData sets
 * that as its last step, and setInitialDisplay resets it to 0.
 */
public class HQCPVideoViewHolder extends HQCPActionViewHolder {

    // region constructor and initialisers

    private BaseViewHolder.SingleViewHolderEventListener eventListener;

    @Override
    public void destroy() {
        super.destroy();
        // Clears the listener so a destroyed holder forwards no clicks, since itemClick returns
        // early while the listener is null.
        eventListener = null;
    }

    public HQCPVideoViewHolder(View itemView) {
        super(itemView, 1, true);

        rootView = itemView;

        thumb = itemView.findViewById(R.id.hqcp_section_thumb);

        duration = itemView.findViewById(R.id.hqcp_section_length);

        title = itemView.findViewById(R.id.hqcp_section_title);

        channel = itemView.findViewById(R.id.hqcp_section_channel);

        details = itemView.findViewById(R.id.hqcp_section_details);
    }

    // endregion constructor and initialisers

    // region private data

    private final View rootView;

    private final ImageView thumb;

    private final TextView duration;

    private final TextView title;

    private final TextView channel;

    private final TextView details;

    // endregion private data

    /**
     * set the intial state of the view holder souch that it does not
     * display data at a time where it is inappropriate to do so.
     *
     * @param startPos represents this holder within the recyclerview.
     */
    @Override
    public void setInitialDisplay(int startPos) {

        // With zero, itemClick ignores taps until bindData finishes. INVISIBLE keeps the item's
        // space in the list while no data is shown.
        currentState = 0;

        // set an empty trans image
        thumb.setImageResource(R.drawable.trans);

        // set the root view visibility to invisible.
        rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * sets the information contained within the parameters to the views it
     * is meant to populate.
     *
     * @param timings contains timing information for the object.
     * @param absPos         as it is currently located in the family adapter.
     * @param imageLoader    to handle image requests intelligently.
     * @param item           the feed object which represents the video item.
     * @param thumbnailSize  the size of the thumbnail to be used.
     * @param approveOptions an array of booleans where a true value means
     *                       the options will be approved.
     * @param singleListener the listener to pass click events to.
     */
    public void bindData(AnimationConfig.Timings timings,
                         int absPos,
                         ImageLoader imageLoader,
                         FeedJson.MediaItem item,
                         int thumbnailSize,
                         boolean[] approveOptions,
                         BaseViewHolder.SingleViewHolderEventListener singleListener) {

        // Timings reach the base class even when item is null and binding stops just after.
        // approveOptions must hold at least one entry, because index 0 is read below.
        super.bindData(timings);

        // if we have null data, we don't want to show anything for this
        // view, fail immediately
        if (item == null) {

            bindInvalidDataSet();
            // The listener, tag and state are left as they were. Rebinding with a non-null item
            // makes the root view visible again.
            return;
        }

        this.eventListener = singleListener;
        this.onHaveEventListener(this.eventListener);

        // region load the thumbnail
        String thumbSize = FeedJson.pickThumbnail(thumbnailSize, item);

        if (thumbSize != null && thumbSize.length() > 0) {
            // With no thumbnail URL the view keeps its previous image, which is the transparent
            // drawable after setInitialDisplay.
            imageLoader.loadAnimated(thumbSize, this.thumb, false);
        }
        // endregion load the thumbnail

        if (this.duration != null) {

            // The length view is null-checked because findViewById returns null when the layout
            // lacks that id. An empty duration hides the view.
            if (item.duration != null && item.duration.length() > 0) {

                this.duration.setText(item.duration);
                this.duration.setVisibility(View.VISIBLE);

            } else {

                this.duration.setVisibility(View.GONE);
            }
        }

        // title
        final String titleStr = (item.title != null) ? item.title : "";
        // A null title becomes an empty string so a reused holder never keeps the previous item's
        // title.
        this.title.setText(titleStr);

        // channel name and details
        if (item.channelName != null && item.channelName.length() > 0) {

            channel.setText(item.channelName);
            channel.setVisibility(View.VISIBLE);

        } else {

            channel.setVisibility(View.GONE);
        }

        // set the details field to the available details.
        String detailsStr = item.viewCount;

        // viewCount takes precedence, and userName is used only when viewCount is null or empty.
        if ((detailsStr == null || detailsStr.length() == 0) && item.userName != null)
            detailsStr = item.userName;

        if (detailsStr != null)
            details.setText(detailsStr);

        // set the visibility state of the overflow icon given the approved options.
        setOverflowDisplayState(0, approveOptions[0], false);

        // set the visibility value of the root view to visible.
        rootView.setVisibility(View.VISIBLE);

        // further include in the root view the absPos (absolute position this
        // holder represents inside the rv) and the sub position (sub meaning
        // there is more than one item that this view holder represents). This
        // can later be referenced from the root view within a click event
        // to determine which item the click originated from.
        rootView.setTag(new BaseViewHolder.RefTag(absPos, 0));

        // set the root view OnClickListener.
        rootView.setOnClickListener(itemClick);

        // assign click listeners to the action buttons
        actionClickAssignments(absPos);

        // the current state of this viewholder is now data display.
        currentState = 1;
    }

    /**
     * called by bindData() but only for when invoked with a "rejectable"
     * dataset.
     */
    @Override
    public void bindInvalidDataSet() {

        if (rootView != null)
            rootView.setVisibility(View.GONE);
    }

    /**
     * notify the listener of a tap on the item, passing the bounds of the
     * thumbnail.
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // if the currentState is not display, we don't want to do anything.
            if (currentState != 1
                    || eventListener == null || v == null || thumb == null)
                return;

            // pay attention to the tag assigned in bindData()
            final Object tagObject = v.getTag();

            // A tag other than a RefTag is ignored. refTag.pos is the absPos stored by bindData.
            if (tagObject instanceof BaseViewHolder.RefTag) {

                final BaseViewHolder.RefTag refTag = (BaseViewHolder.RefTag) tagObject;

                // now notify our listener that someone tapped on the item.
                final ScreenUtils.ViewBounds bounds = ScreenUtils.getViewBounds(thumb, null, false);
                // The thumbnail's screen bounds are passed along with the position.
                eventListener.onItemClick(refTag.pos, bounds);
            }
        }
    };

    /**
     * the video view holder does not wish to display a ripple
     * effect.
     *
     * @return false in all cases.
     */
    @Override
    public boolean useRipple() {

        return false;
    }
}
