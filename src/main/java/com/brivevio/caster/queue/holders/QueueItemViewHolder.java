/*
 * Fills one queue row from a MediaItem with its title, secondary text, duration and thumbnail, and
 * tags the row with its position. The thumbnail either loads from the item icon's text through the
 * ImageLoader or shows a padded placeholder drawable on a colored background. A row click hands
 * the bound item to the MediaRecordClickListener passed into bind. The drag callbacks tint the row
 * with the Resources kept from bind, so bind must run before a drag starts.
 */
package com.brivevio.caster.queue.holders;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * View holder for a movable and swipeable queue item row
 */

public class QueueItemViewHolder extends MovableViewHolder {

    private final RelativeLayout root;
    private final ImageView thumb;
    private final TextView titleView;
    private final TextView secondaryView;
    private final TextView lengthView;

    /**
     * Listener, item and resources are set only in bind and read later by the click listener and
     * the drag callbacks.
     */
    private BaseViewHolder.MediaRecordClickListener listener;
    private MediaItem item;
    private Resources resources;

    @Override
    public void destroy() {
        // Clearing the listener makes a click on a recycled row do nothing, because the click
        // listener checks it for null; the item reference is kept.
        this.listener = null;
        this.resources = null;
    }

    /**
     * Constructor allowing a reference to the bound object
     * @param itemView View - the relative layout that represents this row
     */
    public QueueItemViewHolder(View itemView) {
        super(itemView);
        this.root = (RelativeLayout) itemView;
        this.thumb = (ImageView) itemView.findViewById(R.id.queue_item_micro_thumb);
        this.titleView = (TextView) itemView.findViewById(R.id.queue_item_title);
        this.secondaryView = (TextView) itemView.findViewById(R.id.queue_item_secondary);
        this.lengthView = (TextView) itemView.findViewById(R.id.queue_item_length);
    }

    public void bind(@NonNull Context context,
                     @NonNull ImageLoader imageLoader,
                     @NonNull MediaItem item,
                     int position,
                     @NonNull Resources resources,
                     @NonNull BaseViewHolder.MediaRecordClickListener listener) {
        // When root or item is null the whole bind is skipped, and the holder keeps whatever it
        // held from its last bind.
        if ((root != null) && (item != null)) {
            this.resources = resources;
            this.item = item;
            this.listener = listener;

            titleView.setText((item.displayName != null) ? item.displayName : "");
            secondaryView.setText((item.secondary != null) ? item.secondary : "");
            // A duration of "00:00" counts as unknown and blanks the length field, so "03:15" is
            // shown but "00:00" shows an empty string.
            lengthView.setText((item.duration != null && !item.duration.equals("00:00")) ? item.duration : "");
            root.setTag(new BaseViewHolder.RefTag(position, 0));
            root.setOnClickListener(clickListener);
            loadThumb(context, imageLoader, item);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click reports the item rather than the position, and QueueAdapter finds its
            // index by matching group and path.
            if (listener != null && item != null) {
                listener.onClick(item);
            }
        }
    };

    private void loadThumb(Context context, ImageLoader imageLoader, MediaItem item) {
        if (context != null && imageLoader != null && item != null) {
            final Resources resources = context.getResources();
            final MediaTypes.ItemIcon itemIcon = MediaTypes.getItemIcon(context, item);

            // load the thumbnail when there is no placeholder color, otherwise show the placeholder icon
            if (itemIcon.color == 0 && itemIcon.text != null) {
                // Padding is cleared because a recycled holder may still carry the placeholder
                // padding.
                thumb.setPadding(0, 0, 0, 0);
                imageLoader.loadAnimated(itemIcon.text, thumb, false);
            } else {
                // With p pixels of padding the placeholder becomes a 4p by 4p square, so 8 px of
                // padding gives 32 by 32 px.
                final int padding = ScreenUtils.dpToPx(context, 8);
                thumb.setPadding(padding, padding, padding, padding);
                thumb.setBackgroundColor(ViewUtils.resolveColor(resources, itemIcon.color));
                // A drawable id of 0 means no icon, so only the background color and padding are
                // applied.
                if (itemIcon.drawable != 0) {
                    thumb.setImageResource(itemIcon.drawable);
                }
                thumb.getLayoutParams().width = padding * 4;
                thumb.getLayoutParams().height = padding * 4;
            }
        }
    }

    @Override
    public void onStartedMoving() {
        // The row turns grey while it is dragged; onStoppedMoving restores white, the same as the
        // idle background.
        root.setBackgroundColor(ViewUtils.resolveColor(resources, R.color.negative_grey));
    }

    @Override
    public void onStoppedMoving() {
        root.setBackgroundColor(ViewUtils.resolveColor(resources, R.color.full_white));
    }

    @Override
    public boolean canMove() {
        // Every queue row allows both drag reordering and swipe dismissal.
        return true;
    }

    @Override
    public boolean canSwipe() {
        return true;
    }

    @Override
    public void setInitialDisplay(int offset) {
        // override to do nothing here
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void bindInvalidDataSet() {
        // override to do nothing here
    }
}
