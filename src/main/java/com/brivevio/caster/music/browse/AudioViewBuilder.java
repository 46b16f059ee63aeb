/*
 * Builds and binds album views for the audio browser. A focus header or a grid card is inflated,
 * its child views are collected into a plain holder object, and a bind step then sizes, positions
 * and colours them from an ItemBinding. The bind steps read the binding's bounds, album and item
 * without null checks, so all three must be set. The sized grid path binds first and then resizes,
 * so the card position, card height and thumb size it computes replace the ones set during
 * binding.
 */
package com.brivevio.caster.music.browse;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.SwitchableImageView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

public final class AudioViewBuilder {

    /**
     * Snapshot used to lay out one item; createLayoutState fills only item, album and orientation,
     * and the other fields keep their defaults.
     */
    public static final class LayoutState {
        public int orientation;
        public CellMetrics album;
        public MediaQueries.MediaItem item;
        public MediaQueries.MediaItem[] items;
        public boolean expanded = false;
        public ScreenUtils.ViewBounds bounds;
    }

    public static final class ItemBinding {
        public MediaQueries.MediaItem item;
        public CellMetrics album;
        public ScreenUtils.ViewBounds bounds;
    }

    public static final class GridViews {
        public CardView card;
        public SwitchableImageView thumb;
        public TextView title;
        public TextView secondary;
        public RelativeLayout colorContainer;
        public IconView overflowButton;
        public SupportRecyclerView recycler;
    }

    public static final class FocusHeaderViews {
        public RelativeLayout root;
        public ImageView thumb;
        public TextView title;
        public TextView secondary;
        public RelativeLayout colorContainer;
    }

    /**
     * Returns null when either the item or the array is null; otherwise builds album metrics from
     * the item's albumId and records the current configuration orientation.
     */
    public static LayoutState createLayoutState(Resources res, MediaQueries.MediaItem item, MediaQueries.MediaItem[] items) {
        if (item == null || items == null) {
            return null;
        } else {
            LayoutState c = new LayoutState();
            c.item = item;
            c.album = CellMetrics.create(res, (item.albumId));
            c.orientation = res.getConfiguration().orientation;

            return c;
        }
    }

    /**
     * Applies the large audio fallback drawable with a padding converted from 0 dp, and does
     * nothing when either argument is null.
     */
    public static void showFallbackArt(Resources res, ImageView image) {
        if (res != null && image != null) {
            styleFallbackImage(res, image, ScreenUtils.dpToPx(res, 0), R.drawable.audio_fallback_large);
        }
    }

    /**
     * Does nothing when a resource or view is missing or when fallbackId is 0. Otherwise the image
     * gets a black background, the fallback drawable and the same padding on all four sides.
     */
    public static void styleFallbackImage(Resources res, ImageView image, int padding, int fallbackId) {
        if (res != null && image != null && fallbackId != 0) {
            image.setBackgroundColor(ViewUtils.resolveColor(res, R.color.full_black));
            image.setImageResource(fallbackId);
            image.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Returns null when any argument is null. The layout is inflated with attachToRoot false, so
     * the parent only supplies layout parameters and the caller decides where the header goes.
     */
    public static FocusHeaderViews createFocusHeader(ViewGroup parent, Context context, ItemBinding b) {
        if (parent == null || context == null || b == null) {
            return null;
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FocusHeaderViews h = new FocusHeaderViews();
            h.root = (RelativeLayout) inflater.inflate(R.layout.media_audio_album_focus_header_view_holder, parent, false);
            h.thumb = (ImageView) h.root.findViewById(R.id.media_audio_thumb);
            h.title = (TextView) h.root.findViewById(R.id.media_audio_title);
            h.secondary = (TextView) h.root.findViewById(R.id.media_audio_secondary);
            h.colorContainer = (RelativeLayout) h.root.findViewById(R.id.media_audio_color_container);

            return bindFocusHeader(context.getResources(), h, b);
        }
    }

    private static FocusHeaderViews bindFocusHeader(Resources res, FocusHeaderViews h, ItemBinding b) {
        if (h != null) {
            // The header gets new size parameters and absolute X/Y offsets from the bounds. The 8
            // dp bottom margin set next is written into these new parameters, so it has to come
            // after this call or it would be discarded.
            h.root.setLayoutParams(new RelativeLayout.LayoutParams(b.bounds.width, b.bounds.height));
            h.root.setPadding(0, 0, 0, 0);
            h.root.setX(b.bounds.x);
            h.root.setY(b.bounds.y);
            ((RelativeLayout.LayoutParams) h.root.getLayoutParams()).bottomMargin = ScreenUtils.dpToPx(res, 8);

            int width = b.bounds.width;

            // set thumb size
            if (b.bounds.hasOther) {
                // A second size in the bounds is used for the thumb when present. Otherwise the
                // thumb is a square of the bounds width: bounds 300 px wide give a 300 × 300 thumb
                // whatever the bounds height.
                h.thumb.setLayoutParams(new RelativeLayout.LayoutParams(b.bounds.otherWidth, b.bounds.otherHeight));
            } else {
                h.thumb.setLayoutParams(new RelativeLayout.LayoutParams(b.bounds.width, width));
            }

            // set color container
            ((RelativeLayout.LayoutParams) h.colorContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
            // The anchor of 0 above clears the BELOW rule, so the colour container is not stacked
            // under the thumb. Selected albums get dark secondary text and unselected ones white
            // text. A null subtitle becomes an empty string.
            h.colorContainer.setBackgroundColor(b.album.backgroundColor);
            h.title.setTextColor(ViewUtils.resolveColor(res, b.album.selected ? R.color.secondary_black : R.color.primary_white));
            h.secondary.setTextColor(ViewUtils.resolveColor(res, b.album.selected ? R.color.secondary_black : R.color.primary_white));

            h.title.setText(b.item.title);
            h.secondary.setText(b.item.subtitle != null ? b.item.subtitle : "");
        }

        return h;
    }

    public static GridViews createGridHolderSized(ViewGroup parent, Context context, ItemBinding b, int padding) {
        GridViews h = createGridHolder(context, parent, b);
        return sizeGridHolder(context, h, b, padding);
    }

    /**
     * Recomputes card and thumb geometry from the bounds width, using padding as the card width.
     * At a density of 2 (8, 16 and 32 dp are 16, 32 and 64 px), a 400 px width in portrait gives
     * card height 400 − 64 = 336, thumb 400 − 64 − 64 = 272 and the container at x 272 + 32 = 304,
     * y 16. A landscape phone first halves the width to 200, which gives card height 200, thumb
     * 136 and container x 168.
     */
    private static GridViews sizeGridHolder(Context context, GridViews h, ItemBinding b, int padding) {
        Resources r = context.getResources();

        int orientation = r.getConfiguration().orientation;
        // Only phones count as landscape, so a tablet keeps the full width. An orientation that is
        // neither portrait nor landscape leaves both flags false, and then no reductions apply.
        boolean landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE) && !r.getBoolean(R.bool.isTablet);
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final int dpMargin8 = ScreenUtils.dpToPx(context, 8);
        final int dpMargin16 = ScreenUtils.dpToPx(context, 16);
        final int dpMargin32 = ScreenUtils.dpToPx(context, 32);

        int width = b.bounds.width;

        // if we have a landscape phone we want width/height to be halved
        if (landscape) {
            width = Math.round(width / 2f);
        }

        // card
        int cardHeight = width - (portrait ? dpMargin32 : 0);

        // set thumb size
        int thumbSize = width - dpMargin32 - (portrait ? dpMargin32 : 0);

        // set color and title container positions
        float containerX = thumbSize + dpMargin16;
        float containerY = dpMargin8;

        // set the card, thumb and container position and size
        h.card.setX(0);
        h.card.setY(0);
        // The card is moved back to 0,0, replacing the bounds offsets set while binding. Its width
        // is the padding argument, less 32 dp when not in portrait.
        h.card.getLayoutParams().width = padding - (portrait ? 0 : dpMargin32);
        h.card.getLayoutParams().height = cardHeight;
        h.thumb.setSize(thumbSize, thumbSize);

        // container
        RelativeLayout.LayoutParams containerLp = (RelativeLayout.LayoutParams) h.colorContainer.getLayoutParams();
        containerLp.addRule(RelativeLayout.BELOW, 0);
        h.colorContainer.setLayoutParams(containerLp);

        // set children (nested) positions
        h.thumb.setChildrenX(dpMargin16);
        // Inner views sit 16 dp in from the thumb edge, matching the 32 dp already taken off the
        // thumb size.
        h.thumb.setChildrenY(dpMargin16);
        h.colorContainer.setX(containerX);
        h.colorContainer.setY(containerY);

        // hide the overflow button
        if (h.overflowButton != null) {
            // The overflow button is made fully transparent rather than removed, and only when the
            // layout has one.
            ViewUtils.setAlphaCompat(h.overflowButton, 0);
        }

        return h;
    }

    /**
     * Inflates the card without attaching it, styles it through ViewUtils.styleCard, collects its
     * children and binds them from the binding.
     */
    public static GridViews createGridHolder(Context context, ViewGroup parent, ItemBinding b) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GridViews h = new GridViews();
        h.card = (CardView) inflater.inflate(R.layout.media_audio_grid_view_holder, parent, false);
        ViewUtils.styleCard(h.card, ScreenUtils.dpToPx(context, 2), 0xFFFFFFFF, 4);
        h.thumb = (SwitchableImageView) h.card.findViewById(R.id.media_audio_thumb);
        h.title = (TextView) h.card.findViewById(R.id.media_audio_title);
        h.secondary = (TextView) h.card.findViewById(R.id.media_audio_secondary);
        h.colorContainer = (RelativeLayout) h.card.findViewById(R.id.media_audio_color_container);
        h.overflowButton = (IconView) h.card.findViewById(R.id.media_overflow_button);

        return bindGridHolder(context.getResources(), h, b);
    }

    private static GridViews bindGridHolder(Resources res, GridViews h, ItemBinding b) {
        if (h != null) {
            h.card.setLayoutParams(new RelativeLayout.LayoutParams(b.bounds.width, b.bounds.height));
            h.card.setPadding(0, 0, 0, 0);
            h.card.setX(b.bounds.x);
            h.card.setY(b.bounds.y);

            int width = b.bounds.width;

            // set thumb size
            if (b.bounds.hasOther) {
                // Same thumb sizing rule as the focus header. The overflow icon variant below is
                // chosen from the inverse of the selected flag.
                h.thumb.setSize(b.bounds.otherWidth, b.bounds.otherHeight);
            } else {
                h.thumb.setSize(b.bounds.width, width);
            }

            // set item button
            h.overflowButton.setBlackOrWhiteVectorIcon(R.drawable.vector_overflow, !b.album.selected);

            // set color container
            h.colorContainer.setBackgroundColor(b.album.backgroundColor);
            // Same text colour rule as the focus header; the colour container takes the album's
            // background colour.
            h.title.setTextColor(ViewUtils.resolveColor(res, b.album.selected ? R.color.secondary_black : R.color.primary_white));
            h.secondary.setTextColor(ViewUtils.resolveColor(res, b.album.selected ? R.color.secondary_black : R.color.primary_white));

            h.title.setText(b.item.title);
            h.secondary.setText(b.item.subtitle != null ? b.item.subtitle : "");
        }

        return h;
    }
}
