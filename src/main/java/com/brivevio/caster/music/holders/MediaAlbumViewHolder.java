/*
 * Holds one album card in a grid. bindItem sizes the thumb to a fixed container size, loads album
 * art or a fallback, sets text, padding and visibility, and marks the holder valid so that clicks
 * are honoured. A click reports the position and the thumb's on-screen bounds to the listener;
 * when transitions are enabled it also passes a callback that hides the card once the transition
 * is ready. Colours are applied separately through applyColorScheme.
 */
package com.brivevio.caster.music.holders;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.views.SwitchableImageView;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.MediaActionViewHolder;

public class MediaAlbumViewHolder extends MediaActionViewHolder {

    private final CardView card;
    private final SwitchableImageView thumb;
    private final TextView title;
    private final TextView secondary;
    private final RelativeLayout colorContainer;
    /**
     * Replaced on each bind and cleared by destroy; while it is null, clicks do nothing.
     */
    private BaseViewHolder.SingleViewHolderEventListener listener;

    // thumb width and height
    private final int size;

    // whether this view holder should animate
    private boolean animateTransition;

    // whether this view has secondary padding
    private boolean secondaryPadding = false;

    // bottom padding
    private float bottomPadding = 24;

    /**
     * containerSize becomes both thumb dimensions on every bind. animate decides whether binding
     * changes visibility and whether clicks carry a transition callback.
     */
    public MediaAlbumViewHolder(CardView cardIn, AnimationConfig.Timings timings, int containerSize, boolean animate) {
        super(cardIn, timings, true, true);
        this.card = cardIn;
        this.size = containerSize;
        this.animateTransition = animate;
        this.thumb = (SwitchableImageView) card.findViewById(R.id.media_audio_thumb);
        this.title = (TextView) card.findViewById(R.id.media_audio_title);
        this.secondary = (TextView) card.findViewById(R.id.media_audio_secondary);
        this.colorContainer = (RelativeLayout) card.findViewById(R.id.media_audio_color_container);
    }

    @Override
    public void destroy() {
        super.destroy();
        thumb.flush();
        // Dropping the listener means a click that arrives later reaches nothing.
        listener = null;
    }

    @Override
    public void setInitialDisplay(int visibility) {
        // The requested visibility is ignored; state 0 makes the click listener ignore taps until
        // bindItem succeeds.
        currentState = 0;
    }

    public void bindItem(Context c, ImageLoader imageLoader, int targetFlag, int pos, MediaQueries.MediaItem item, boolean padSecondary, boolean actionMenu, BaseViewHolder.SingleViewHolderEventListener l) {
        if (item != null) {
            // style card
            ViewUtils.styleCard(card, ScreenUtils.dpToPx(c, 2), 268435455, 4);

            // update bottom padding
            bottomPadding = ScreenUtils.dpToPx(c, 8);

            // cache
            this.listener = l;
            // bottomPadding is reset to 8 dp in pixels on every bind, and the click listener later
            // uses it as the offset.
            onHaveEventListener(l);
            // The art path is looked up by albumId; a null or empty path selects the fallback
            // branch.
            String artPath = MusicLibrary.getInstance().getAlbumArt(c, item.albumId);

            // update the view's size
            thumb.getLayoutParams().height = size;
            thumb.getLayoutParams().width = size;
            // Both the layout parameters and the thumb's own size are set, so every bind gives the
            // same square whatever the art.
            thumb.setSize(size, size);

            // check for artwork
            if (artPath != null && artPath.length() > 0) {
                // remove color and padding
                thumb.setBackgroundColor(0);
                // Background and padding are cleared because a reused holder may still carry
                // fallback styling from an earlier item.
                thumb.setPadding(0,0,0,0);

                // load art
                thumb.swapImage(imageLoader, targetFlag, artPath, null, false);
            } else {
                // The fallback is drawn on the thumb's current inner view.
                AudioViewBuilder.showFallbackArt(c.getResources(), thumb.getCurrentView());
            }

            // set text
            title.setText(item.title != null ? item.title : "");
            secondary.setText(item.subtitle != null ? item.subtitle : "");

            // setup click listener
            card.setTag(new RefTag(pos, 0));
            // The RefTag stores the adapter position that the click listener reports.
            card.setOnClickListener(clickListener);

            // fix padding
            card.setPadding(card.getPaddingLeft(), card.getPaddingTop(), card.getPaddingRight(), (padSecondary ? card.getPaddingTop() : 0));

            // set visibility
            if (animateTransition) {
                // Only when transitions are enabled: items flagged visible are hidden and all
                // others are shown.
                card.setVisibility(item.visible ? View.INVISIBLE : View.VISIBLE);
            }

            // cache secondary padding
            this.secondaryPadding = padSecondary;

            // set favourite and overflow state
            setIsFavourite(item.expanded);
            // The item's expanded flag drives the favourite state, and the overflow state is set
            // from actionMenu.
            setOverflowState(actionMenu, false);

            // bind actions
            actionClickAssignments(pos);

            // valid state
            currentState = 1;

            // invalid dataset
        } else {
            // A null item hides the card.
            bindInvalidDataSet();
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are ignored until a successful bind has set the state to 1, and also when the
            // tag is not a RefTag.
            if (currentState == 1 && view != null && view.getTag() instanceof BaseViewHolder.RefTag) {
                RefTag tag = (RefTag) view.getTag();
                if (listener != null) {
                    ScreenUtils.ViewBounds bounds = ScreenUtils.getViewBounds(card, thumb, true);
                    // With secondary padding the reported y moves up by bottomPadding. For
                    // example, at density 2 the 8 dp offset is 16 px, so a thumb at y 500 is
                    // reported at y 484.
                    if (secondaryPadding) {
                        // adjust for offset
                        bounds.y -= bottomPadding;
                    }

                    // check for transition animations
                    if (animateTransition) {
                        // Once the receiver's transition is ready the card is made invisible, so
                        // only the transitioning copy stays on screen.
                        BaseViewHolder.TransitionReadyListener readyListener = new BaseViewHolder.TransitionReadyListener() {
                            @Override
                            public void onReady() {
                                // hide the view once the transition is ready
                                bindInvalidDataSet();
                            }
                        };
                        listener.onItemClick(tag.pos, bounds, readyListener);
                    } else {
                        listener.onItemClick(tag.pos, bounds);
                    }
                }
            }
        }
    };

    /**
     * A dark scheme gives dark secondary text and a light one gives white text; the container
     * takes the given colour, and the action icons follow the same flag.
     */
    public void applyColorScheme(Context c, int color, boolean isDark) {
        setIsDarkScheme(isDark);
        Resources res = c.getResources();
        title.setTextColor(ViewUtils.resolveColor(res, isDark ? R.color.secondary_black : R.color.primary_white));
        secondary.setTextColor(ViewUtils.resolveColor(res, isDark ? R.color.secondary_black : R.color.primary_white));
        colorContainer.setBackgroundColor(color);

        // update actions
        setActionsColorScheme(c, isDark, false);
    }

    public void applyDefaultColorScheme(Context c) {
        // The default is a primary black container with the light (white text) scheme.
        applyColorScheme(c, ViewUtils.resolveColor(c.getResources(), R.color.primary_black), false);
    }

    @Override
    public void bindInvalidDataSet() {
        if (card != null) {
            // INVISIBLE keeps the card's space in the grid, unlike GONE.
            card.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean useRipple() {
        return false;
    }
}
