package com.brivevio.caster.hqcp.viewholders;

import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * View holder for a single group row. A click reports only the list position stored in the root
 * view's tag.
 */
public class HQCPGroupViewHolder extends BaseViewHolder {

    // data
    private SimpleItemClickListener eventListener;

    // display
    private final View rootView;
    private final CircleImageView thumb;
    private final TextView channelName;
    private final TextView details;

    @Override
    public void destroy() {
        eventListener = null;
    }

    public HQCPGroupViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        // The position is read from the tag when the click happens, not captured here, so a
        // recycled holder reports the position it was last bound to.
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // allow on click events only when the item is displayed
                if (currentState == 1) {
                    // view is assigned a tag associated with it's bound data
                    if (view != null && eventListener != null) {
                        Object tag = view.getTag();
                        if (tag instanceof RefTag) {
                            // the tag is used to return the click that occurred
                            RefTag tagRef = (RefTag) tag;
                            eventListener.onClick(tagRef.pos);
                        }
                    }
                }
            }
        });
        thumb = (CircleImageView) this.rootView.findViewById(R.id.hqcp_section_thumb);
        channelName = (TextView) this.rootView.findViewById(R.id.hqcp_section_title);
        details = (TextView) this.rootView.findViewById(R.id.hqcp_section_details);
    }

    /**
     * This should be called when receiving positional data as a view is
     * loading. If a view is currently in the process of loading, it will
     * have it's display settings set to Invisible until it is prepared to
     * be fully displayed.
     *
     * @param position View position in it's container
     */
    @Override
    public void setInitialDisplay(int position) {
        // Resetting the state to 0 makes the click listener ignore taps until bindData sets it
        // back to 1. The tag already holds the new position.
        currentState = 0;
        rootView.setVisibility(View.INVISIBLE);
        rootView.setTag(new RefTag(position, 0));
    }

    /**
     * Fill the inflated views with their associated api content for this list.
     *
     * @param position List position.
     * @param imageLoader Image loader.
     * @param data Group Data.
     * @param listener Click listener.
     */
    public void bindData(int position,
                         ImageLoader imageLoader,
                         VimeoJsonParser.GroupDetails data,
                         SimpleItemClickListener listener) {

        // Null data or a null loader hides the whole row and returns early, so the state is not
        // set to 1.
        if (data == null || imageLoader == null) {
            bindInvalidDataSet();
            return;
        }

        eventListener = listener;

        // set up the image view and the text view
        if (data.defaultThumb != null && data.defaultThumb.length() > 0) {
            // A null or empty thumbnail URL skips loading, and the image view keeps whatever it
            // last showed.
            imageLoader.loadAnimated(data.defaultThumb, thumb, false);
        }

        // set up the channel name
        channelName.setText(data.name != null ? data.name : "");

        // choose subscriber or video count for details
        if (data.subscriberCount != null) {
            // The subscriber count takes priority over the video count. With neither, the details
            // line is removed from the layout.
            details.setVisibility(View.VISIBLE);
            details.setText(data.subscriberCount);
        } else if (data.videoCount != null) {
            details.setVisibility(View.VISIBLE);
            details.setText(data.videoCount);
        } else {
            details.setVisibility(View.GONE);
        }

        rootView.setTag(new RefTag(position, 0));

        rootView.setVisibility(View.VISIBLE);
        // The state becomes 1 only after every view is filled and shown, and the click listener
        // checks exactly this value.
        currentState = 1;
    }

    @Override
    public boolean useRipple() {
        // This row asks for a ripple. The multi-item holders return false and add ripples to their
        // own containers.
        return true;
    }

    /**
     * Sometimes a view could be assigned to a bad item. If that item
     * provides a bad dataset, calling this will remove it out of view.
     */
    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

}
