/*
 * Binds a MediaItem to a card with a circular thumbnail, a title and secondary text, and passes
 * taps on the card or the remove button to a FavouritesFragment.GroupListener. bind stores the
 * item and listener in fields, and both click listeners read those fields when a tap happens, so a
 * recycled holder reports the item it most recently bound. destroy clears the listener, so later
 * taps do nothing. The thumbnail comes from MediaTypes.getItemIcon: an icon with a zero color and
 * non-null text is loaded through the ImageLoader, and any other icon is shown as a padded
 * drawable resource. As a MovableViewHolder it can be dragged but not swiped.
 */
package com.brivevio.caster.mediacards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

public class MediaRecordCircleViewHolder extends MovableViewHolder {

    private final CircleImageView thumb;
    private final CardView card;
    private final TextView titleText;
    private final TextView secondaryText;
    private final ImageView removeButton;
    private final RelativeLayout padContainer;
    private FavouritesFragment.GroupListener listener;
    private MediaItem item;

    /**
     * Reads item and listener when the tap happens instead of capturing them, so one instance
     * serves every rebinding; it does nothing before the first bind or after destroy.
     */
    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null && item != null) {
                listener.onItemRemoved(item);
            }
        }
    };

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null && item != null) {
                listener.onItemClicked(item);
            }
        }
    };

    /**
     * Only the listener is cleared; the stale item is harmless because both click handlers also
     * require a non-null listener.
     */
    @Override
    public void destroy() {
        listener = null;
    }

    public MediaRecordCircleViewHolder(View view) {
        super(view);
        card = (CardView) view;
        thumb = (CircleImageView) view.findViewById(R.id.media_record_thumb);
        titleText = (TextView) view.findViewById(R.id.media_record_title);
        secondaryText = (TextView) view.findViewById(R.id.media_record_secondary);
        removeButton = (ImageView) view.findViewById(R.id.media_record_remove_button);
        padContainer = (RelativeLayout) view.findViewById(R.id.media_record_pad_container);
    }

    /**
     * A null item or a null card makes this a no-op, leaving the previous binding in place. Null
     * display name or secondary text becomes an empty string, so a recycled row never keeps the
     * old item's text.
     */
    public void bind(boolean isTablet, ImageLoader loader, MediaItem item, Context context, Resources resources, FavouritesFragment.GroupListener listener, boolean isInFavourites) {
        if (item != null && card != null) {
            ViewUtils.styleCard(card, ScreenUtils.dpToPx(context, 2), Color.WHITE, 2.0f);
            if (padContainer != null) {
                try {
                    // Top margin is 16dp on tablets and 8dp otherwise; a params object that is not
                    // RelativeLayout params, or is null, throws here and is swallowed so binding
                    // continues without the margin change.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) padContainer.getLayoutParams();
                    params.topMargin = ScreenUtils.dpToPx(resources, (isTablet ? 16 : 8));
                    padContainer.setLayoutParams(params);
                } catch (Exception ignored) {}
            }

            // The click listeners have no other source for these values, so they must be stored on
            // every bind.
            this.item = item;
            this.listener = listener;
            loadThumbnail(context, loader, item);
            titleText.setText((item.displayName != null ? item.displayName : ""));
            secondaryText.setText((item.secondary != null ? item.secondary : ""));
            card.setOnClickListener(itemClickListener);

            // Both branches set visibility explicitly because a recycled view may carry the other
            // state from its last item.
            if (isInFavourites) {
                removeButton.setVisibility(View.GONE);
            } else {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(removeClickListener);
            }
        }
    }

    /**
     * Zero color with non-null text loads icon.text edge to edge with no callback; otherwise the
     * drawable gets 8dp padding, and a zero drawable leaves whatever image the view already
     * showed.
     */
    private void loadThumbnail(Context context, ImageLoader loader, MediaItem item) {
        if (context != null && loader != null && item != null) {
            MediaTypes.ItemIcon icon = MediaTypes.getItemIcon(context, item);
            if (icon.color == 0 && icon.text != null) {
                thumb.setPadding(0, 0, 0, 0);
                loader.loadWithCallback(icon.text, thumb, null);
            } else {
                int padding = ScreenUtils.dpToPx(context, 8);
                thumb.setPadding(padding, padding, padding, padding);
                if (icon.drawable != 0) {
                    thumb.setImageResource(icon.drawable);
                }
            }
        }
    }

    /**
     * Dragging is allowed and swiping is not; the movement and display hooks below are empty, so
     * moving changes nothing in this holder's own views.
     */
    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    @Override
    public boolean canSwipe() {
        return false;
    }

    @Override
    public void onStartedMoving() {}

    @Override
    public void onStoppedMoving() {}

    @Override
    public void bindInvalidDataSet() {}

    @Override
    public void setInitialDisplay(int position) {}
}
