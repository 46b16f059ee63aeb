/*
 * Shows a video item with a thumbnail, optional duration, title, channel name and detail line, and
 * reports taps to a SectionClickListener. A tap on the card sends onSectionThumbClick with the
 * thumbnail's screen bounds; a tap on the remove button, where the layout has one, sends
 * onSectionClick. Listeners are attached only in bindData, and both check the inherited
 * currentState, which bindData sets to 1 and setInitialDisplay resets to 0.
 */
package com.brivevio.caster.hqcp.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.listeners.SectionClickListener;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * View holder specific for video cards.
 */
public class VideoViewHolder extends BaseViewHolder {

    /**
     * Attached to the remove button on each bind.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == 1 && listener != null && item != null) {
                listener.onSectionClick(item);
            }
        }
    };

    /**
     * Attached to the whole card on each bind; measures the thumbnail at tap time.
     */
    private final View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == 1 && listener != null && thumb != null && item != null) {
                ScreenUtils.ViewBounds bounds = ScreenUtils.getViewBounds(thumb, null, false);
                listener.onSectionThumbClick(item, bounds);
            }
        }
    };

    private final View rootView;
    private final ImageView thumb;
    private final TextView lengthView;
    private final TextView titleView;
    private final TextView channelView;
    private final TextView detailsView;
    private final ImageView removeButton;

    private FeedJson.MediaItem item;
    private SectionClickListener listener;

    @Override
    public void destroy() {
        listener = null;
    }

    public VideoViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;

        // bindData null-checks lengthView and removeButton, so a layout without those views still
        // binds.
        thumb = (ImageView) rootView.findViewById(R.id.hqcp_section_thumb);
        lengthView = (TextView) rootView.findViewById(R.id.hqcp_section_length);
        titleView = (TextView) rootView.findViewById(R.id.hqcp_section_title);
        channelView = (TextView) rootView.findViewById(R.id.hqcp_section_channel);
        detailsView = (TextView) rootView.findViewById(R.id.hqcp_section_details);
        removeButton = (ImageView) rootView.findViewById(R.id.hqcp_section_remove_button);
    }

    @Override
    public void setInitialDisplay(int position) {
        currentState = 0;
        // Replaces the previous thumbnail with R.drawable.trans before the next load; unlike the
        // other holders, no tag is set here.
        thumb.setImageResource(R.drawable.trans);
        rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds data to holder.
     *
     * @param imageLoader bitmap loader
     * @param item section
     * @param listener callback
     */
    public void bindData(ImageLoader imageLoader,
                         FeedJson.MediaItem item,
                         int position,
                         final SectionClickListener listener) {
        // A null item hides the card and leaves the previous item and listener in place.
        if (item != null) {
            this.listener = listener;
            this.item = item;
            // A null or empty URL from FeedJson.pickThumbnail skips loading, leaving the reset or
            // previous image.
            String url = FeedJson.pickThumbnail(position, item);
            if (url != null && url.length() > 0) {
                imageLoader.loadAnimated(url, thumb, false);
            }

            if (lengthView != null) {
                // The duration is hidden when it is null or empty.
                if (item.duration != null && item.duration.length() > 0) {
                    lengthView.setText(item.duration);
                    lengthView.setVisibility(View.VISIBLE);
                } else {
                    lengthView.setVisibility(View.GONE);
                }
            }

            titleView.setText(item.title != null ? item.title : "");

            // The channel line is hidden when the name is null or empty.
            if (item.channelName != null && item.channelName.length() > 0) {
                channelView.setText(item.channelName);
                channelView.setVisibility(View.VISIBLE);
            } else {
                channelView.setVisibility(View.GONE);
            }

            // Uses viewCount, or userName when viewCount is null or empty. If both are null the
            // view keeps its old text, while an empty viewCount with no userName sets empty text.
            String text = item.viewCount;
            if (text == null || text.length() == 0) {
                if (item.userName != null) {
                    text = item.userName;
                }
            }
            if (text != null) {
                detailsView.setText(text);
            }

            if (removeButton != null) {
                removeButton.setOnClickListener(clickListener);
            }

            rootView.setVisibility(View.VISIBLE);
            // Set here rather than in the constructor, so taps before the first bind have no
            // handler.
            rootView.setOnClickListener(thumbClickListener);
            currentState = 1;
        } else {
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet() {
        // GONE rather than INVISIBLE, so the hidden card takes no space.
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return false;
    }
}
