/*
 * Binds one draggable card of a playlist management list: a thumbnail, an optional duration label,
 * a title, secondary text and a remove button. bind stores the item, resources and listener in
 * fields. The card's click listener and the shared remove listener read those fields at tap time,
 * so they act on the most recently bound item. The thumbnail is either a local drawable or an
 * image fetched through ImageLoader and sized once the bitmap arrives. While the card is dragged
 * it turns grey, it returns to white when released, and destroy clears the resources and the
 * listener.
 */
package com.brivevio.caster.home.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.recyclerviewdragdrop.MovableViewHolder;

public class PlaylistItemViewHolder extends MovableViewHolder {

    private final CardView card;
    private final ImageView thumb;
    private final ImageView removeButton;
    private final TextView length;
    private final TextView title;
    private final TextView secondary;

    private MediaItem item;
    private Resources resources;
    private PlaylistItemListener callback;

    /**
     * Callbacks for the two actions a row offers: removing its item and opening it.
     */
    public interface PlaylistItemListener {
        void onItemRemoved(MediaItem item);
        void onItemClicked(MediaItem item);
    }

    @Override
    public void destroy() {
        this.resources = null;
        this.callback = null;
    }

    public PlaylistItemViewHolder(CardView card) {
        super(card);

        this.card = card;
        this.thumb = (ImageView) card.findViewById(R.id.single_playlist_management_item_thumb);
        this.removeButton = (ImageView) card.findViewById(R.id.single_playlist_management_item_remove_button);
        this.length = (TextView) card.findViewById(R.id.single_playlist_management_item_length);
        this.title = (TextView) card.findViewById(R.id.single_playlist_management_item_title);
        this.secondary = (TextView) card.findViewById(R.id.single_playlist_management_item_secondary);
    }

    public void bind(final ImageLoader imageLoader, final MediaItem item, final Context context,
                     Resources resources, final PlaylistItemListener callback) {

        if (item != null) {
            ViewUtils.styleCard(this.card, ScreenUtils.dpToPx(context, 2), Color.WHITE, 4);
            // These fields are set before loadThumb runs, because loadThumb and its size callback
            // read this.resources.
            this.item = item;
            this.resources = resources;
            this.callback = callback;

            this.loadThumb(context, imageLoader, item);

            // A null or empty duration hides the label instead of showing blank space.
            if (item.duration != null && item.duration.length() > 0) {
                this.length.setText(item.duration);
                this.length.setVisibility(View.VISIBLE);
            } else {
                this.length.setVisibility(View.GONE);
            }

            this.removeButton.setOnClickListener(this.removeClickListener);
            this.title.setText((item.displayName != null) ? item.displayName: "");
            this.secondary.setText((item.secondary != null) ? item.secondary : "");

            this.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PlaylistItemViewHolder.this.callback != null && PlaylistItemViewHolder.this.item != null) {
                        PlaylistItemViewHolder.this.callback.onItemClicked(PlaylistItemViewHolder.this.item);
                    }
                }
            });
        }
    }

    private void loadThumb(Context context, ImageLoader imageLoader, MediaItem item) {
        if (context == null || imageLoader == null || item == null) {
            return;
        }

        MediaTypes.ItemIcon itemIcon = MediaTypes.getItemIcon(context, item);

        // A non-zero color or a missing text sends the item down the drawable path: 8dp padding, a
        // background color and, when a drawable is given, that image sized by the icon's layout.
        // Otherwise the text is the source handed to the image loader.
        if (itemIcon.color != 0 || itemIcon.text == null) {
            int padding = ScreenUtils.dpToPx(context, 8);

            this.thumb.setPadding(padding, padding, padding, padding);
            this.thumb.setBackgroundColor(
                    ViewUtils.resolveColor(this.resources, itemIcon.color));

            if (itemIcon.drawable != 0) {
                this.thumb.setImageResource(itemIcon.drawable);
                applyThumbSize(this.resources, this.thumb, itemIcon.layout);
            }
        } else {
            // Padding is cleared so the loaded image fills the thumbnail, undoing padding left by
            // an earlier drawable bind.
            this.thumb.setPadding(0, 0, 0, 0);

            imageLoader.loadWithCallback(itemIcon.text,
                    this.thumb, new ImageLoader.LoadListener() {
                        @Override
                        public void onImageLoaded(ImageView view, Bitmap bmp) {
                            if (bmp != null) {
                                int width = bmp.getWidth();
                                int height = bmp.getHeight();
                                // The bitmap's dimensions decide the layout type, which then sets
                                // the thumbnail size; a null bitmap leaves the size unchanged.
                                final byte layoutType = BaseViewHolder.imageLayoutType(width, height);

                                applyThumbSize(resources, thumb, layoutType);
                            }
                        }
                    });
        }
    }

    // The width is fixed; the height depends on the layout type (0, 1 or 2).
    private static void applyThumbSize(Resources resources, ImageView thumb, byte layoutType) {
        // The load callback passes the resources field, which destroy sets to null; in that case
        // no size change happens.
        if (thumb != null && resources != null) {
            float height = 0;
            float width = resources.getDimension(R.dimen.material_image_wide_width_grouped);

            // Any other layout type leaves the height at 0.
            switch (layoutType) {
                case 0:
                    height = width + ScreenUtils.dpToPx(resources, 32);
                    break;
                case 1:
                    height = resources.getDimension(R.dimen.material_image_wide_height_grouped);
                    break;
                case 2:
                    height = width;
                    break;
            }

            // Both sides are scaled to 70% and rounded. For example, a width of 100px with case 0
            // at a density of 2 gives a height of 164px, so the thumbnail becomes 70 by 115 (114.8
            // rounded).
            thumb.getLayoutParams().width = Math.round(width * .7f);
            thumb.getLayoutParams().height = Math.round(height * .7f);
        }
    }

    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing is removed until a bind has supplied both an item and a listener, and
            // nothing is removed after destroy has cleared the listener.
            if (view != null && callback != null && item != null) {
                callback.onItemRemoved(item);
            }
        }
    };

    @Override
    public boolean canSwipe() {
        return false; // we use a special action to let the user remove items.
    }

    @Override
    public boolean canMove() {
        // Rows can be reordered by dragging, and onStartedMoving and onStoppedMoving mark the drag
        // with a background color.
        return true;
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void onStartedMoving() {
        this.card.setBackgroundColor(
                ViewUtils.resolveColor(this.resources, R.color.negative_grey));
    }

    @Override
    public void onStoppedMoving() {
        this.card.setBackgroundColor(
                ViewUtils.resolveColor(this.resources, R.color.full_white));
    }

    @Override
    public void setInitialDisplay(int i) {}

    @Override
    public void bindInvalidDataSet() {}
}
