/*
 * Binds a MediaItem to a card whose thumbnail is a floating action button, tinted from a color
 * scheme chosen by the item's display name, with the name's first letter drawn as text next to it.
 * As in the other card holders, bind stores the item and listener that the click listeners read
 * later, and destroy clears the listener so later taps are ignored. Card taps report
 * onItemClicked, and the remove button reports onItemRemoved when it is shown. This variant does
 * not restyle the card and needs no Context or image loader.
 */
package com.brivevio.caster.mediacards;

import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.ui.recyclerviewdragdrop.MovableViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;

public class MediaRecordFabViewHolder extends MovableViewHolder {

    private final CardView card;
    private final FloatingActionButton thumb;
    private final ImageView removeButton;
    private final TextView thumbText;
    private final TextView titleText;
    private final TextView secondaryText;
    private final RelativeLayout padContainer;
    private FavouritesFragment.GroupListener listener;
    private MediaItem item;

    /**
     * Looks up listener and item at click time; it is inert until bind has run with a non-null
     * item and again after destroy.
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
     * Clearing the listener alone is enough to silence both click handlers.
     */
    @Override
    public void destroy() {
        listener = null;
    }

    public MediaRecordFabViewHolder(View view) {
        super(view);
        card = (CardView) view;
        thumb = (FloatingActionButton) view.findViewById(R.id.media_record_thumb);
        removeButton = (ImageView) view.findViewById(R.id.media_record_remove_button);
        thumbText = (TextView) view.findViewById(R.id.media_record_thumb_text);
        titleText = (TextView) view.findViewById(R.id.media_record_title);
        secondaryText = (TextView) view.findViewById(R.id.media_record_secondary);
        padContainer = (RelativeLayout) view.findViewById(R.id.media_record_pad_container);
    }

    /**
     * Does nothing when item or card is null. Resources feeds both the margin conversion and the
     * color scheme lookup.
     */
    public void bind(boolean isTablet, MediaItem item, Resources resources, FavouritesFragment.GroupListener listener, boolean isInFavourites) {
        if (item != null && card != null) {
            if (padContainer != null) {
                try {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) padContainer.getLayoutParams();
                    params.topMargin = ScreenUtils.dpToPx(resources, (isTablet ? 16 : 8));
                    padContainer.setLayoutParams(params);
                } catch (Exception ignored) {}
            }

            this.item = item;
            this.listener = listener;

            // The thumbnail styling is skipped, but the rest of bind still runs, if either view is
            // missing. letterToGroup picks the scheme from the display name, and all three entries
            // of the array passed to styleFab are that scheme's primary color; itemClickListener
            // is handed over as well.
            if (thumb != null && thumbText != null) {
                ThumbnailHelper.ColorScheme scheme = ThumbnailHelper.loadColorScheme(resources, ThumbnailHelper.letterToGroup(item.displayName));
                ViewUtils.styleFab(thumb, new int[] {scheme.primaryColor, scheme.primaryColor, scheme.primaryColor} , null, itemClickListener);
                // Takes only the first character, so "jazz mix" shows "J". A null or empty name
                // shows an empty string, which also keeps substring from running on an empty name.
                thumbText.setText((item.displayName != null && item.displayName.length() > 0 ? item.displayName.substring(0, 1).toUpperCase() : ""));
            }

            titleText.setText((item.displayName != null ? item.displayName : ""));
            secondaryText.setText((item.secondary != null ? item.secondary : ""));
            card.setOnClickListener(itemClickListener);

            // Visibility is set in both branches because recycled views keep whatever state the
            // previous item left.
            if (isInFavourites) {
                removeButton.setVisibility(View.GONE);
            } else {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(removeClickListener);
            }
        }
    }

    /**
     * Drag-only holder: it can be moved but not swiped, and the movement hooks are no-ops.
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
