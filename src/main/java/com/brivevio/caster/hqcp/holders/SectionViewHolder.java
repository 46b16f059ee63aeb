/*
 * Binds a draggable section row showing a thumbnail, an optional duration, a title, an optional
 * channel name and a remove button, and reports actions through its own SectionActionListener.
 * setInitialDisplay clears the thumbnail, hides the row and sets currentState to 0. A successful
 * bindSection sets currentState to 1, which both click handlers require. The row can be moved but
 * not swiped, and a row click measures the thumbnail's on-screen bounds for the listener.
 */
package com.brivevio.caster.hqcp.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;

/**
 * View holder for sections screen
 */


public class SectionViewHolder extends MovableViewHolder {

    /**
     * onSectionClick also receives the thumbnail's bounds, computed with ScreenUtils.getViewBounds
     * when the click happens.
     */
    public interface SectionActionListener {
        void onSectionRemove(FeedJson.MediaItem section);
        void onSectionClick(FeedJson.MediaItem section, ScreenUtils.ViewBounds bounds);
    }

    private final View rootView;
    private final ImageView thumb;
    private final TextView lengthText;
    private final TextView titleText;
    private final TextView channelText;
    private final IconView removeButton;

    private FeedJson.MediaItem section;
    private SectionActionListener listener;

    public SectionViewHolder(View root) {
        super(root);
        this.rootView = root;
        this.thumb = (ImageView) this.rootView.findViewById(R.id.hqcp_section_thumb);
        this.lengthText = (TextView) this.rootView.findViewById(R.id.hqcp_section_length);
        this.titleText = (TextView) this.rootView.findViewById(R.id.hqcp_section_title);
        this.channelText = (TextView) this.rootView.findViewById(R.id.hqcp_section_channel);
        this.removeButton = (IconView) this.rootView.findViewById(R.id.hqcp_section_remove_button);
    }

    @Override
    public void destroy() {
        listener = null;
    }

    @Override
    public void setInitialDisplay(int layoutType) {
        currentState = 0;
        // Replacing the image with the trans drawable keeps a reused row from showing the previous
        // section's thumbnail before a new one loads.
        this.thumb.setImageResource(R.drawable.trans);
        this.rootView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindInvalidDataSet() {
        if (this.rootView != null) {
            this.rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Dragging is allowed, the start and stop of a move do nothing here, and swipe gestures are
     * refused.
     */
    @Override
    public boolean canMove() { return true; }
    @Override
    public void onStartedMoving() {}
    @Override
    public void onStoppedMoving() {}
    @Override
    public boolean canSwipe() { return false; }
    @Override
    public boolean useRipple() { return false; }

    public void bindSection(ImageLoader loader, FeedJson.MediaItem section, int rotation,
                            SectionActionListener actionListener, int removeColor) {

        if (section != null) {
            this.section = section;
            this.listener = actionListener;
            // A null or empty URL from pickThumbnail skips loading, leaving the cleared or
            // previous image in place.
            String url = FeedJson.pickThumbnail(rotation, section);
            if (url != null && url.length() > 0) {
                loader.loadAnimated(url, this.thumb, false);
            }
            // lengthText is the only view null-checked before use; a null or empty duration hides
            // the label instead of showing blank text.
            if (this.lengthText != null) {
                if (section.duration != null && section.duration.length() > 0) {
                    this.lengthText.setText(section.duration);
                    this.lengthText.setVisibility(View.VISIBLE);
                } else {
                    this.lengthText.setVisibility(View.GONE);
                }
            }
            this.titleText.setText((section.title != null) ? section.title : "");
            // The channel label is shown only for a non-empty name and is otherwise removed from
            // the layout.
            if (section.channelName != null && section.channelName.length() > 0) {
                this.channelText.setText(section.channelName);
                this.channelText.setVisibility(View.VISIBLE);
            } else {
                this.channelText.setVisibility(View.GONE);
            }
            this.removeButton.setVectorIcon(R.drawable.vector_remove, removeColor);
            this.removeButton.setOnClickListener(removeClickListener);
            this.rootView.setVisibility(View.VISIBLE);
            this.rootView.setOnClickListener(itemClickListener);
            currentState = 1;
        } else {
            // Hides the row without resetting currentState, the listener or the section from any
            // earlier bind.
            bindInvalidDataSet();
        }
    }

    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == 1
                    && listener != null
                    && section != null) {
                listener.onSectionRemove(section);
            }
        }
    };

    /**
     * Also requires the thumbnail view, because its bounds are measured at click time and so
     * reflect where it sits on screen at that moment.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentState == 1
                    && listener != null
                    && section != null
                    && thumb != null) {
                ScreenUtils.ViewBounds bounds = ScreenUtils.getViewBounds(thumb, null, false);
                listener.onSectionClick(section, bounds);
            }
        }
    };
}
