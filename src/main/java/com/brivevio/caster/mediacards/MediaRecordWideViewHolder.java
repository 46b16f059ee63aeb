/*
 * Binds a MediaItem to a wide card with a rectangular thumbnail, an optional duration badge and
 * optional secondary text, and passes card and remove-button taps to a
 * FavouritesFragment.GroupListener. bind saves the item, resources and listener in fields. The
 * click listeners and the image-load callback read those fields later, and destroy clears the
 * listener and resources so late clicks and callbacks do nothing. A loaded bitmap is resized once
 * it arrives, from the layout type BaseViewHolder derives from its width and height. Drawable
 * icons are resized from the icon's own layout, and sizeThumb turns that layout into a width and
 * height at 70% scale.
 */
package com.brivevio.caster.mediacards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

public class MediaRecordWideViewHolder extends MovableViewHolder {

    private final ImageView thumb;
    private final TextView lengthText;
    private final CardView card;
    private final TextView titleText;
    private final TextView secondaryText;
    private final ImageView removeButton;
    private final RelativeLayout padContainer;
    private FavouritesFragment.GroupListener listener;
    private MediaItem item;
    /**
     * Kept so the asynchronous load callback, which can run after bind returns, can size the
     * thumbnail; destroy nulls it so a late callback skips resizing.
     */
    private Resources resources;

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
     * Clearing resources as well as the listener makes both pending image callbacks and taps do
     * nothing.
     */
    @Override
    public void destroy() {
        listener = null;
        resources = null;
    }

    public MediaRecordWideViewHolder(View view) {
        super(view);
        card = (CardView) view;
        thumb = (ImageView) view.findViewById(R.id.media_record_thumb);
        lengthText = (TextView) view.findViewById(R.id.media_record_length);
        titleText = (TextView) view.findViewById(R.id.media_record_title);
        secondaryText = (TextView) view.findViewById(R.id.media_record_secondary);
        removeButton = (ImageView) view.findViewById(R.id.media_record_remove_button);
        padContainer = (RelativeLayout) view.findViewById(R.id.media_record_pad_container);
    }

    /**
     * A null item or card makes this a no-op. Unlike the other card holders, it also stores
     * resources for the image callback.
     */
    public void bind(boolean isTablet, ImageLoader loader, MediaItem item, Context context, Resources resources, FavouritesFragment.GroupListener listener, boolean isInFavourites) {
        if (item != null && card != null) {
            ViewUtils.styleCard(card, ScreenUtils.dpToPx(context, 2), Color.WHITE, 2.0f);
            if (padContainer != null) {
                try {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) padContainer.getLayoutParams();
                    params.topMargin = ScreenUtils.dpToPx(resources, (isTablet ? 16 : 8));
                    padContainer.setLayoutParams(params);
                } catch (Exception ignored) {}
            }

            this.item = item;
            this.resources = resources;
            this.listener = listener;
            loadThumbnail(context, loader, item);
            // A null or empty duration hides the badge instead of showing a blank one; VISIBLE is
            // set explicitly because a recycled row may have hidden it.
            if (item.duration != null && item.duration.length() > 0) {
                lengthText.setText(item.duration);
                lengthText.setVisibility(View.VISIBLE);
            } else {
                lengthText.setVisibility(View.GONE);
            }

            titleText.setText((item.displayName != null ? item.displayName : ""));

            // The secondary line is hidden when it is empty, so no blank line is left under the
            // title.
            if (item.secondary != null && item.secondary.length() > 0) {
                secondaryText.setText(item.secondary);
                secondaryText.setVisibility(View.VISIBLE);
            } else {
                secondaryText.setVisibility(View.GONE);
            }

            card.setOnClickListener(itemClickListener);

            if (isInFavourites) {
                removeButton.setVisibility(View.GONE);
            } else {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(removeClickListener);
            }
        }
    }

    private void loadThumbnail(Context context, ImageLoader loader, MediaItem item) {
        if (context != null && loader != null && item != null) {
            MediaTypes.ItemIcon icon = MediaTypes.getItemIcon(context, item);
            if (icon.color == 0 && icon.text != null) {
                thumb.setPadding(0, 0, 0, 0);
                // The callback reads the resources field rather than the parameter, so it stops
                // resizing after destroy. It resizes only when a non-null bitmap arrives.
                loader.loadWithCallback(icon.text, thumb, new ImageLoader.LoadListener() {
                    @Override
                    public void onImageLoaded(ImageView imageView, Bitmap image) {
                        if (image != null && resources != null) {
                            byte layout = BaseViewHolder.imageLayoutType(image.getWidth(), image.getHeight());
                            sizeThumb(resources, thumb, layout);
                        }
                    }
                });
            } else {
                // 16dp padding plus a background resolved from icon.color. The size changes only
                // when there is a drawable, so a zero drawable keeps the previous image and size.
                int padding = ScreenUtils.dpToPx(context, 16);
                thumb.setPadding(padding, padding, padding, padding);
                thumb.setBackgroundColor(ViewUtils.resolveColor(resources, icon.color));
                if (icon.drawable != 0) {
                    thumb.setImageResource(icon.drawable);
                    sizeThumb(resources, thumb, icon.layout);
                }
            }
        }
    }

    // Sizes the thumbnail to 70% of the focused wide image dimensions for the given aspect layout.
    private static void sizeThumb(Resources resources, ImageView thumb, byte layout) {
        // Height by layout: 0 gives focused width plus 32dp (portrait), 1 gives focused height, 2
        // gives focused width (square), and any other value leaves 0. For example, with a focused
        // width of 200px and 32dp converted to 64px, layout 0 gives a height of round(264 × 0.7) =
        // 185 and a width of round(200 × 0.7) = 140.
        if (thumb != null && resources != null) {
            float height = 0;

            switch (layout) {
                case 0: {
                    float width = resources.getDimension(R.dimen.material_image_wide_width_focused);
                    height = ScreenUtils.dpToPx(resources, 32) + width;
                    break;
                }
                case 1:
                    height = (resources.getDimension(R.dimen.material_image_wide_height_focused));
                    break;
                case 2:
                    height = (resources.getDimension(R.dimen.material_image_wide_width_focused));
                    break;
                default:
                    break;
            }

            // Width does not depend on layout; only the height varies. Both values are written
            // straight into the existing LayoutParams.
            thumb.getLayoutParams().width = Math.round(
                    resources.getDimension(R.dimen.material_image_wide_width_focused) * 0.7f);

            thumb.getLayoutParams().height = Math.round(height * 0.7f);
        }
    }

    /**
     * Drag-only holder: it can be moved but not swiped, and the movement and display hooks are
     * empty.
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
