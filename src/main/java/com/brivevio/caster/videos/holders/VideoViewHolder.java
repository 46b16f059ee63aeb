/*
 * Binds a MediaItem into a list row showing a thumbnail, a title and a length line, and forwards
 * row taps to a listener by position. The constructor looks up the three child views once. bind
 * fills them and sets currentState to 1, which the shared click listener requires before it
 * reports a tap; setInitialDisplay resets it to 0. The row position travels in a RefTag stored as
 * the view tag, so the click handler reads it at click time rather than capturing it.
 */
package com.brivevio.caster.videos.holders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

public class VideoViewHolder extends BaseViewHolder {
    /**
     * Cleared by destroy so the holder drops its reference after teardown; while null, clicks do
     * nothing.
     */
    private SingleViewHolderEventListener listener;
    private final View itemView;
    private final ImageView thumb;
    private final TextView title;
    private final TextView length;

    @Override
    public void destroy() {
        listener = null;
    }

    public VideoViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.thumb = (ImageView) this.itemView.findViewById(R.id.media_video_thumb);
        this.title = (TextView) this.itemView.findViewById(R.id.media_video_title);
        this.length = (TextView) this.itemView.findViewById(R.id.media_video_length);
    }

    @Override
    public void setInitialDisplay(int type) {
        this.currentState = 0;
    }

    public void bind(Resources r, int position, ImageLoader loader, MediaItem item, SingleViewHolderEventListener listener) {
        if(item != null) {
            this.listener = listener;
            // A non-empty thumb path with a loader gets the real image with zero padding. Padding
            // is reset here because a recycled holder may still carry the 16dp padding from the
            // placeholder branch below.
            if(item.thumb != null && item.thumb.length() > 0 && loader != null) {
                this.thumb.setPadding(0, 0, 0, 0);
                loader.loadAnimated(item.thumb, this.thumb, false);
            }
            else{
                int padding = ScreenUtils.dpToPx(r, 16);
                this.thumb.setPadding(padding, padding, padding, padding);
                this.thumb.setBackgroundColor(ViewUtils.resolveColor(r, R.color.primary_black));
                this.thumb.setImageResource(R.drawable.video_large_inverted);
            }
            this.title.setText(item.displayName != null ? item.displayName : "");
            // Group 1 items show the secondary text in the length slot and every other group shows
            // the duration; in both cases a null or empty value hides the view with GONE so it
            // takes no space.
            if(item.group == 1) {
                if (item.secondary != null && item.secondary.length() > 0) {
                    this.length.setText(item.secondary);
                    this.length.setVisibility(View.VISIBLE);
                } else {
                    this.length.setVisibility(View.GONE);
                }
            }
            else{
                if(item.duration != null && item.duration.length() > 0) {
                    this.length.setText(item.duration);
                    this.length.setVisibility(View.VISIBLE);
                }
                else{
                    this.length.setVisibility(View.GONE);
                }
            }
            this.itemView.setVisibility(View.VISIBLE);
            // The position is re-tagged on every bind so a recycled view reports its current
            // position, not one from an earlier bind.
            this.itemView.setTag(new RefTag(position, 0));
            this.itemView.setOnClickListener(clickListener);
            this.currentState = 1;
        }
        else{
            // if the data set is null / invalid, hide the views appropriately
            bindInvalidDataSet();
        }
    }

    @Override
    public void bindInvalidDataSet() {
        if(this.itemView != null) {
            this.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are ignored before bind has run, after destroy clears the listener, or when the
            // tag is not a RefTag.
            if((currentState == 1) && (listener != null) && (view != null)) {
                Object tagData = view.getTag();
                if (tagData instanceof RefTag) {
                    RefTag refTag = (RefTag) tagData;
                    listener.onItemClick(refTag.pos);
                }
            }
        }
    };
}
