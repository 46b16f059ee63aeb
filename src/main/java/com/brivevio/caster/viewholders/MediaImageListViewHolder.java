package com.brivevio.caster.viewholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.gallery.GalleryAdapter;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.ui.views.ActionButton;

/**
 * the viewholder for a list item that is a image search result.
 */

public class MediaImageListViewHolder extends BaseViewHolder {

    //the listener to the event
    private GalleryAdapter.ViewHolderListener eventListener;
    //a favourite resource
    private final ActionButton favourite;
    /**
     * primary shows rec.displayText and secondary shows rec.secondary.
     */
    private final TextView primary, secondary;
    //thumbnail that is shown for this item
    private final ImageView thumb;
    //the main view
    private final View rootView;
    //whether or not this is a favourite
    private boolean isFavourite = false;

    /**
     * Unlike the grid holder, the thumbnail width is read from a dimension resource on each bind,
     * not passed in.
     */
    public MediaImageListViewHolder(final View itemView) {
        super(itemView);
        //main view
        rootView = itemView;
        //the thumbail image for the media
        thumb = (ImageView) rootView.findViewById(R.id.media_image_thumb);
        //the display fields
        primary = (TextView) rootView.findViewById(R.id.media_image_title);
        secondary = (TextView) rootView.findViewById(R.id.media_image_secondary);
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
     * INVISIBLE keeps the item's space in the list while hiding its content.
     */
    @Override
    public void bindInvalidDataSet() {
        if(rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same as the base default, so list items get no ripple.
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
    public void bindData(final Context context, final ImageLoader api,
                         final int index,
                         final UnifiedListItem rec, final boolean isLast,
                         final GalleryAdapter.ViewHolderListener eventListener) {
        //bind the data
        if (rec != null) {
            //assign the listener
            this.eventListener = eventListener;
            //obtain the url that will be used to retrieve the image
            final String url = rec.displayImage;
            //fetch the width of the thumbnail
            final int actualImageWidth = (int) context.getResources()
                    .getDimension(R.dimen.material_image_wide_width_grouped);
            //set the fixed size of the thumbnail
            thumb.getLayoutParams().width = actualImageWidth;
            //finis the ViewHolder mods based on the type of image data
            //we have to utilize
            if(rec.width > 0 && rec.height > 0) {
                //get the layout type for the image
                final byte layoutType = imageLayoutType(rec.width, rec.height);
                //width and height match.
                if(layoutType == IMAGE_BOX) {
                    // Only rec must be non-null in this holder. With a null eventListener, image
                    // callbacks are skipped and clicks are ignored. getDimension returns float
                    // pixels and the int cast truncates them.
                    thumb.getLayoutParams().height = actualImageWidth;
                //we allow vertical stretching for these items
                } else if(layoutType == IMAGE_LANDSCAPE) {
                    // Aspect ratio kept at the resource width. For example, a width of 200 with
                    // 1600x900 gives round(0.5625*200) = 113.
                    thumb.getLayoutParams().height = Math.round(((float) rec.height /
                            (float) rec.width) * actualImageWidth);
                } else if(layoutType == IMAGE_PORTRAIT) {
                    // Same formula, so portrait thumbs end up taller than their width.
                    thumb.getLayoutParams().height = Math.round(((float) rec.height /
                            (float) rec.width) * actualImageWidth);
                }
            //fallback to the default, no tricks
            } else {
                //set the default imageactual height
                thumb.getLayoutParams().height = (int) context.getResources()
                        .getDimension(R.dimen.material_image_wide_height_grouped);
            }
            //we have an image to retrieve
            if (url != null && url.length() > 0) {
                //load the image into the view
                api.loadFull(url, thumb, 160,
                        new ImageLoader.LoadListener() {
                            // The listener is read again at load time, so nothing is reported
                            // after destroy().
                            @Override
                            public void onImageLoaded(ImageView view, Bitmap result) {
                                //tell the listener that the image was loaded into the imageview
                                if (MediaImageListViewHolder.this.eventListener != null) {
                                    MediaImageListViewHolder.this.eventListener.onImageShown(index);
                                }
                            }
                        }, false);
            //no image url is available, tell the listener right away
            } else if (this.eventListener != null) {
                // Without a URL, onImageShown is reported immediately.
                this.eventListener.onImageShown(index);
            }
            //the title displayed below the image
            primary.setText(rec.displayText);
            //secondary thumbnail information being displayed
            secondary.setText(rec.secondary);
            //the listener for the favourite button clicking
            favourite.setTag(new BaseViewHolder.RefTag(index, 0));
            // Tags are replaced on each bind, so a recycled holder reports its new index.
            favourite.setOnClickListener(favClick);
            //listener for the entire main container
            rootView.setTag(new BaseViewHolder.RefTag(index, 0));
            // The last item gets a bottom padding equal to its top padding; every other item gets
            // none.
            rootView.setOnClickListener(itemClick);
            //adjust the main containers bottom padding if this is the last item
            //in the list groupping.
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(),
                    rootView.getPaddingRight(), (isLast) ? rootView.getPaddingTop() : 0);
            //set whether or not this is a favourite
            isFavourite = rec.isFavourite;
            //replace the icon for the favourite button
            applyFavouriteDisplayState();
            //indicate that this instance is ready
            currentState = STATE_BOUND;
        //indicate that the data set was invalid
        } else {
            // Reached only when rec is null. eventListener and currentState keep their values from
            // any earlier bind.
            bindInvalidDataSet();
        }
    }

    /**
     * sets the favourite icon for the current state
     */
    private void applyFavouriteDisplayState() {
        // Always drawn with false, whatever the colour scheme. bindData calls this, so the icon
        // matches rec.isFavourite on every bind.
        favourite.setBlackOrWhiteVectorIcon((isFavourite) ? R.drawable.vector_favourite_marked :
                R.drawable.vector_favourite_outline, false);
    }

    /**
     * the favourite button was clicked by the user, this toggles the fav image
     * and sends the event data back to the listener.
     */
    private final View.OnClickListener favClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored until the holder is bound, and whenever no listener is set.
            if (currentState == STATE_BOUND && eventListener != null && view != null) {
                //get the reference tag infomation from the view that was clicked.
                final Object tag = view.getTag();
                // Sends the pre-click state (1 when currently a favourite), then flips the flag
                // and redraws the icon.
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
     * Runs at creation. Only bindData sets STATE_BOUND, so clicks before the first bind with a
     * non-null rec are ignored.
     */
    @Override
    public void setInitialDisplay(final int viewType) {
        //indicate that this viewholder wasnot bound to vaild data
        //during creation stage
        currentState = STATE_WAITING;
    }
}
