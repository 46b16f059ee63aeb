package com.brivevio.caster.viewholders;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.gallery.GalleryAdapter;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.ui.views.ActionButton;

/**
 * the viewholder for a grid list item
 */

public class MediaImageGridViewHolder extends BaseViewHolder {

    //the listener to the event, this viewholder expects a listener
    private GalleryAdapter.ViewHolderListener eventListener;
    //a favourite resource
    private final ActionButton favourite;
    //layout resources
    private final TextView primary;
    //thumbnail that is shown for this item
    private final ImageView thumb;
    //the container for the image, holds it's background color
    private final RelativeLayout colorContainer;
    /**
     * Kept to hide the whole item on invalid data and to carry the item's RefTag and click
     * listener.
     */
    private final View rootView;
    //set the display width
    private final int fixedSize;
    //whether or not this is a favourite
    private boolean isFavourite = false;
    //whether or not thescheme is a dark theme
    private boolean currentSchemeIsDark = false;

    /**
     * fixedSize is the thumbnail width in pixels for every grid item; all heights are derived from
     * it.
     */
    public MediaImageGridViewHolder(final View itemView,
                                      final int fixedSize) {
        super(itemView);
        //main view
        rootView = itemView;
        //the fixed size of a grid item
        this.fixedSize = fixedSize;
        //the thumbail image for the media
        thumb = (ImageView) rootView.findViewById(R.id.media_image_thumb);
        //the display fields
        primary = (TextView) rootView.findViewById(R.id.media_image_title);
        //the container that displays the background color for the image
        colorContainer = (RelativeLayout) rootView.findViewById(R.id.media_image_color_container);
        //the favourite button
        favourite = (ActionButton) rootView.findViewById(R.id.media_image_favourite_button);
    }

    /**
     * releases the event listener
     */
    @Override
    public void destroy() {
        //remove the listener
        eventListener = null;
    }

    /**
     * INVISIBLE keeps the item's space in the layout while hiding it.
     */
    @Override
    public void bindInvalidDataSet() {
        if(rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same as the base default, so grid items get no ripple.
     */
    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * called by the Adapter when it needs to bind a ViewHolder with an image.
     * the Adapter expects that the necessary image parts will be updated in the
     * ViewHodler as it is the responsibility of the ViewHolder to do so to avoid
     * overhead being placed on the Adapter.
     * @param api the image retrieval api
     */
    public void bindData(final ImageLoader api, final int index,
                         final UnifiedListItem rec, final boolean isLast,
                         final GalleryAdapter.ViewHolderListener eventListener) {
        //bind the data
        if (rec != null && api != null && eventListener != null) {
            //assign the listener
            this.eventListener = eventListener;
            //obtain the url that will be used to retrieve the image
            final String url = rec.displayImage;
            //set the fixed size of the image
            thumb.getLayoutParams().width = fixedSize;
            //if the image has a width/height to work with we can resize the thumbnail
            //just that little bit better
            if(rec.width > 0 && rec.height > 0) {
                //get the image layout needed for this image
                final byte layoutType = imageLayoutType(rec.width, rec.height);
                //the thumbnail will be a square now, square the thumb
                if(layoutType == IMAGE_BOX) {
                    // Near-square images get a fixedSize x fixedSize thumb.
                    thumb.getLayoutParams().height = fixedSize;
                //landscape image, scale the height to the fixed width
                } else if(layoutType == IMAGE_LANDSCAPE) {
                    // Height keeps the aspect ratio at the fixed width. For example, 1600x900 with
                    // fixedSize 240 gives round(0.5625*240) = 135.
                    thumb.getLayoutParams().height = Math.round(((float) rec.height /
                            (float) rec.width) * fixedSize);
                //portrait image, scale the height to the fixed width
                } else if(layoutType == IMAGE_PORTRAIT) {
                    // Same formula, so portrait thumbs come out taller than wide. For example,
                    // 900x1600 at 240 gives round(1.7778*240) = 427.
                    thumb.getLayoutParams().height = Math.round(((float) rec.height /
                            (float) rec.width) * fixedSize);
                }
            //no image dimensions to be acted upon, use default measurements
            } else {
                // Missing or zero dimensions fall back to a square thumb.
                thumb.getLayoutParams().height = fixedSize;
            }
            //we have an image to retrieve
            if (url != null && url.length() > 0) {
                //load the image into the view
                api.loadFull(url, thumb, 240,
                        new ImageLoader.LoadListener() {
                            // The listener is read again when the load finishes, so once destroy()
                            // has nulled it no callback is sent. index is the value captured at
                            // bind time.
                            @Override
                            public void onImageLoaded(ImageView view, Bitmap result) {
                                //tell the listener that the image was loaded into the imageview
                                if (MediaImageGridViewHolder.this.eventListener != null) {
                                    MediaImageGridViewHolder.this.eventListener.onImageShown(index);
                                }
                            }
                        }, false);
            //no image url is available, tell the listener right away
            } else if (this.eventListener != null) {
                // Without a URL the listener is told right away, so items without an image still
                // report onImageShown.
                this.eventListener.onImageShown(index);
            }
            //the title displayed below the image
            primary.setText(rec.displayText);
            //the listener for the favourite button clicking
            favourite.setTag(new BaseViewHolder.RefTag(index, 0));
            // Tags are replaced on every bind, so a recycled holder reports its new index.
            favourite.setOnClickListener(favClick);
            //listener for the entire main container
            rootView.setTag(new BaseViewHolder.RefTag(index, 0));
            // Same for the whole item. The padding set next gives the last item a bottom padding
            // equal to its top padding and every other item none.
            rootView.setOnClickListener(itemClick);
            //adjust the main containers bottom padding if this is the last item
            //in the list groupping.
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(),
                    rootView.getPaddingRight(), (isLast) ? rootView.getPaddingTop() : 0);
            //set whether or not this is a favourite
            isFavourite = rec.isFavourite;
            //indicate that this instance is ready
            currentState = STATE_BOUND;
        //indicate that the data set was invalid
        } else {
            // Reached when rec, api or eventListener is null. The item is hidden and currentState
            // keeps its previous value.
            bindInvalidDataSet();
        }
    }

    /**
     * assign the colors to the numerous views. when switching between color schemes
     * it's easy to simply change these values and not a lot of views.
     * @param res resources to retrieve the colors
     * @param color the color to use for the background of the viewholder if any part
     *              of the thumbnail is showing
     * @param isDarkScheme if the tint should be dark or not
     */
    public void assignColoring(final Resources res,
                               final int color,
                               final boolean isDarkScheme) {
        // Also redraws the favourite icon. bindData stores isFavourite without redrawing, so the
        // icon matches the bound item only after this runs or after a click.
        primary.setTextColor(ViewUtils.resolveColor(res,
                (isDarkScheme) ? R.color.secondary_black : R.color.primary_white));
        colorContainer.setBackgroundColor(color);
        //get the current color scheme for favs and changing
        currentSchemeIsDark = isDarkScheme;
        //replace the icon for the favourite button
        applyFavouriteDisplayState();
    }

    /**
     * sets the favourite icon for the current state and color scheme
     */
    private void applyFavouriteDisplayState() {
        // The second argument follows the scheme stored by assignColoring. Before the first call,
        // currentSchemeIsDark is false.
        favourite.setBlackOrWhiteVectorIcon((isFavourite) ? R.drawable.vector_favourite_marked :
                R.drawable.vector_favourite_outline, !currentSchemeIsDark);
    }

    /**
     * the favourite button was clicked by the user, this toggles the fav image
     * and sends the event data back to the listener.
     */
    private final View.OnClickListener favClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored until the holder is bound, and whenever no listener is set, as after
            // destroy().
            if (currentState == STATE_BOUND && eventListener != null && view != null) {
                //get the reference tag infomation from the view that was clicked.
                final Object tag = view.getTag();
                // Sends the code for the state before the click (1 when currently a favourite),
                // then flips the local flag and redraws the icon.
                if (tag instanceof RefTag) {
                    //the position of the item that was clicked
                    final RefTag refTag = (RefTag) tag;
                    //transmit the favourite action back to the listener
                    eventListener.onActionClick((isFavourite) ? (byte) 1 :
                            (byte) 0, refTag.pos);
                    //toggle the favourite button
                    isFavourite = !isFavourite;
                    //change the image for the favourite button
                    applyFavouriteDisplayState();
                }
            }
        }
    };

    /**
     * the item was clicked by the user and has been directed to open.
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Same guard as favClick. Only pos is taken from the tag.
            if (currentState == STATE_BOUND && eventListener != null && view != null) {
                //get the reference tag infomation from the view that was clicked.
                final Object tag = view.getTag();
                if (tag instanceof RefTag) {
                    //the position of the item that was clicked
                    final RefTag refTag = (RefTag) tag;
                    //transmit the user click back to the listener
                    eventListener.onItemClick(refTag.pos);
                }
            }
        }
    };

    /**
     * Runs at creation. Only bindData sets STATE_BOUND, so clicks before the first valid bind are
     * ignored.
     */
    @Override
    public void setInitialDisplay(final int viewType) {
        //indicate that this viewholder wasnot bound to vaild data
        //during creation stage
        currentState = STATE_WAITING;
    }
}
