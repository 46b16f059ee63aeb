package com.brivevio.caster.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.ArrayList;

/**
 * Shows a header plus up to three media items in fixed slots. Slot n uses thumbn, lengthn, titlen,
 * channeln, detailsn and itemContainern. Taps are forwarded only while currentState is 1.
 */
public class HQCPVideosViewHolder extends HQCPActionViewHolder {

    // region constructor and initialisers

    private BaseViewHolder.MultiViewHolderEventListener eventListener;

    @Override
    public void destroy() {
        super.destroy();
        eventListener = null;
    }

    /**
     * When canUseThumb is false the header thumb starts hidden. bindData still shows it again
     * whenever headThumbUrl is non-empty.
     */
    public HQCPVideosViewHolder(View itemView, boolean canUseThumb) {
        super(itemView, 3, true);

        rootView = itemView;

        headContainer = itemView.findViewById(R.id.hqcp_summary_header);
        headThumb = itemView.findViewById(R.id.hqcp_summary_header_thumb);
        headText = itemView.findViewById(R.id.hqcp_summary_header_title);

        itemContainer1 = itemView.findViewById(R.id.hqcp_summary_item_1);
        thumb1 = itemView.findViewById(R.id.hqcp_summary_item_1_thumb);
        length1 = itemView.findViewById(R.id.hqcp_summary_item_1_length);
        title1 = itemView.findViewById(R.id.hqcp_summary_item_1_title);
        channel1 = itemView.findViewById(R.id.hqcp_summary_item_1_channel);
        details1 = itemView.findViewById(R.id.hqcp_summary_item_1_details);

        itemContainer2 = itemView.findViewById(R.id.hqcp_summary_item_2);
        thumb2 = itemView.findViewById(R.id.hqcp_summary_item_2_thumb);
        length2 = itemView.findViewById(R.id.hqcp_summary_item_2_length);
        title2 = itemView.findViewById(R.id.hqcp_summary_item_2_title);
        channel2 = itemView.findViewById(R.id.hqcp_summary_item_2_channel);
        details2 = itemView.findViewById(R.id.hqcp_summary_item_2_details);

        itemContainer3 = itemView.findViewById(R.id.hqcp_summary_item_3);
        thumb3 = itemView.findViewById(R.id.hqcp_summary_item_3_thumb);
        length3 = itemView.findViewById(R.id.hqcp_summary_item_3_length);
        title3 = itemView.findViewById(R.id.hqcp_summary_item_3_title);
        channel3 = itemView.findViewById(R.id.hqcp_summary_item_3_channel);
        details3 = itemView.findViewById(R.id.hqcp_summary_item_3_details);

        // The header tag comes from setHeaderText and is replaced by clickAssignments(headRefId)
        // during bindData, so the position reported here is headRefId after binding.
        headContainer.setOnClickListener(new View.OnClickListener() {

            /**
             * notify the listener of a tap on the header.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {

                // only react while data is displayed.
                if (currentState != 1
                        || eventListener == null || v == null)
                    return;

                // pay attention to the tag assigned in clickAssignments(int)
                final Object tagObject = v.getTag();

                if (tagObject instanceof BaseViewHolder.RefTag) {

                    final BaseViewHolder.RefTag refTag = (BaseViewHolder.RefTag) tagObject;

                    // now notify our listener that someone tapped on the item.
                    eventListener.onHeadClick(refTag.pos);
                }
            }
        });

        // One listener serves all three containers. The subPos in each container's tag, set in
        // clickAssignments, tells the slots apart.
        final View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // only react while data is displayed.
                if (currentState != 1
                        || eventListener == null || v == null)
                    return;

                // pay attention to the tag assigned in clickAssignments(int), we must
                // determine which item was clicked.
                final Object tagObject = v.getTag();

                if (tagObject instanceof BaseViewHolder.RefTag) {

                    final BaseViewHolder.RefTag refTag = (BaseViewHolder.RefTag) tagObject;
                    ImageView thumb = null;

                    // subPos 0, 1 and 2 map to thumb1, thumb2 and thumb3. This mapping must match
                    // the tags set in clickAssignments.
                    if (refTag.subPos == 0) {
                        thumb = thumb1;
                    } else if (refTag.subPos == 1) {
                        thumb = thumb2;
                    } else if (refTag.subPos == 2) {
                        thumb = thumb3;
                    }

                    // Any other subPos leaves bounds null, and the listener is still notified with
                    // a null value.
                    ScreenUtils.ViewBounds bounds = null;
                    if (thumb != null) {
                        bounds = ScreenUtils.getViewBounds(thumb, null, false);
                    }

                    // now notify our listener that someone tapped on the item.
                    eventListener.onItemClick(refTag.pos, refTag.subPos, bounds);
                }
            }
        };

        itemContainer1.setOnClickListener(itemClick);
        itemContainer2.setOnClickListener(itemClick);
        itemContainer3.setOnClickListener(itemClick);

        if (!canUseThumb)
            headThumb.setVisibility(View.GONE);
    }

    // endregion constructor and initialisers

    // region private data

    private final View rootView;

    private final RelativeLayout headContainer;

    private final CircleImageView headThumb;

    private final TextView headText;

    private final RelativeLayout itemContainer1;

    private final ImageView thumb1;

    private final TextView length1;

    private final TextView title1;

    private final TextView channel1;

    private final TextView details1;

    private final RelativeLayout itemContainer2;

    private final ImageView thumb2;

    private final TextView length2;

    private final TextView title2;

    private final TextView channel2;

    private final TextView details2;

    private final RelativeLayout itemContainer3;

    private final ImageView thumb3;

    private final TextView length3;

    private final TextView title3;

    private final TextView channel3;

    private final TextView details3;

    // endregion private data

    /**
     * set the appropriate text for the provided textview
     *
     * @param headTitle     string to display.
     * @param absolutePos representing the section within the rv.
     */
    @Override
    public void setHeaderText(int absolutePos, String headTitle) {

        // This tag holds only until bindData runs, because clickAssignments then overwrites it
        // with headRefId.
        headContainer.setTag(new BaseViewHolder.RefTag(absolutePos, 0));
        headText.setText(headTitle);
    }

    /**
     * set the intial state of the view holder souch that it does not
     * display data at a time where it is inappropriate to do so.
     *
     * @param absolutePos represents this holder within the recyclerview.
     */
    @Override
    public void setInitialDisplay(int absolutePos) {

        // Zero makes the click listeners ignore taps. INVISIBLE containers keep their space, and
        // the header stays as it was.
        currentState = 0;

        // set an empty trans image
        headThumb.setImageResource(R.drawable.trans);

        // set the item containers to invisible.
        itemContainer1.setVisibility(View.INVISIBLE);
        itemContainer2.setVisibility(View.INVISIBLE);
        itemContainer3.setVisibility(View.INVISIBLE);
    }

    /**
     * performs the necessary operations to load the item data onto the
     * given views.
     *
     * @param res            used to format the details text.
     * @param absolutePos    passed on to pick the thumbnail.
     * @param item           the json object to handle.
     * @param imageView      the view to assign image data to.
     * @param duration       the view to assign data to.
     * @param title          the view to assign data to.
     * @param channel        the view to assign data to.
     * @param details        the view to assign data to.
     * @param bindingView    the view to assign data to.
     * @return an image request handler for the imageloader
     */
    private static ImageLoader.ImageRequest handleItem(Resources res,
                                                       int absolutePos,
                                                       FeedJson.MediaItem item,
                                                       ImageView imageView,
                                                       TextView duration,
                                                       TextView title,
                                                       TextView channel,
                                                       TextView details,
                                                       RelativeLayout bindingView) {

        // Stays null when the item has no thumbnail URL. The image view is then GONE and nothing
        // is added to the batch.
        ImageLoader.ImageRequest imageRequest = null;

        // region load the thumbnail
        final String thumb = FeedJson.pickThumbnail(absolutePos, item);

        if (thumb != null && thumb.length() > 0) {

            imageView.setVisibility(View.VISIBLE);
            imageRequest = new ImageLoader.ImageRequest(thumb, imageView, null, false);

        } else {

            imageView.setVisibility(View.GONE);
        }
        // endregion load the thumbnail

        // length
        if (item.duration != null && !item.duration.equals("")) {

            duration.setText(item.duration);
            duration.setVisibility(View.VISIBLE);

        } else {

            duration.setVisibility(View.GONE);
        }

        // title
        final String titleStr = (item.title != null) ? item.title : "";
        title.setText(titleStr);

        // channel name
        if (item.channelName != null && item.channelName.length() > 0) {
            channel.setVisibility(View.VISIBLE);
            channel.setText(item.channelName);

        } else {

            channel.setVisibility(View.GONE);
        }

        // details depend on the item type
        String detailsStr = "";

        // Other type values leave details as the empty string. For type 1 the channel name is
        // preferred and the formatted likeCount is used only when it is missing. For type 3,
        // userName stands in for an empty viewCount.
        if (item.type == 1) {

            detailsStr = item.channelName;

            if ((detailsStr == null || detailsStr.length() == 0)
                    && item.likeCount != null && item.likeCount.length() > 0)
                detailsStr = res.getString(R.string.count_subscribers, item.likeCount);

        } else if (item.type == 2) {

            // playlistItemCount is an int, so it is converted to text before formatting. A count
            // of 12 becomes "12".
            detailsStr = res.getString(R.string.count_videos, Integer.toString(item.playlistItemCount));

        } else if (item.type == 3) {

            detailsStr = item.viewCount;

            if ((detailsStr == null || detailsStr.length() == 0) && item.userName != null)
                detailsStr = item.userName;
        }

        details.setText(detailsStr);

        // set the bindingView visibility to visible
        bindingView.setVisibility(View.VISIBLE);

        // The binding container has just been made VISIBLE, undoing INVISIBLE from
        // setInitialDisplay or the hiding done in bindData.
        return imageRequest;
    }


    /**
     * sets the information contained within the parameters to the views it
     * is meant to populate.
     *
     * @param animationTimings contains timing information for the object.
     * @param res              used to format the details text.
     * @param absolutePos      passed on to pick the thumbnails.
     * @param headRefId        the position assigned to the click tags.
     * @param headThumbUrl     the url for the thumbnail to use.
     * @param imageLoader      to handle image requests intelligently.
     * @param items            the array of feed objects which represent the items.
     * @param approveOptions   an array of booleans where true means options approved.
     * @param singleListener   the listener interface to pass notifications to
     * @param empties          if true, missing items are made invisible rather
     *                         than gone.
     */
    public void bindData(AnimationConfig.Timings animationTimings,
                         Resources res,
                         int absolutePos,
                         int headRefId,
                         String headThumbUrl,
                         ImageLoader imageLoader,
                         FeedJson.MediaItem[] items,
                         boolean[] approveOptions,
                         BaseViewHolder.MultiViewHolderEventListener singleListener,
                         boolean empties) {

        // Timings reach the base class even when binding stops at the check below.
        super.bindData(animationTimings);

        // if we have a null array, we don't want to show anything for this
        // view, fail immediately
        if (items == null || items.length <= 0 || rootView == null) {

            // Nothing else changes here. After setInitialDisplay the containers stay invisible and
            // taps stay ignored, because currentState remains 0.
            return;
        }

        // restore the root view's height to wrap content
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        // This undoes the zero height from bindInvalidDataSet. The LayoutParams are changed in
        // place, so requestLayout is needed for the new height to apply.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rootView.requestLayout();

        // INVISIBLE keeps an empty slot's space so the card's height stays fixed. GONE collapses
        // the slot.
        final int itemVis = empties ? View.INVISIBLE : View.GONE;

        this.eventListener = singleListener;
        this.onHaveEventListener(this.eventListener);

        // Only items[0] to items[2] are shown, and later entries are ignored. Each shown item must
        // be non-null, and approveOptions needs an entry for each shown slot.
        final int size = items.length;

        // Requests are collected so the header and item images load in one loadBatch call, in
        // header, slot 1, 2, 3 order.
        final ArrayList<ImageLoader.ImageRequest> imageRequests = new ArrayList<>();

        // region header thumb
        if (headThumbUrl != null && headThumbUrl.length() > 0) {

            headThumb.setVisibility(View.VISIBLE);
            imageRequests.add(new ImageLoader.ImageRequest(headThumbUrl, headThumb, null, false));

        } else {

            headThumb.setVisibility(View.GONE);
        }
        // endregion header thumb

        // region first item
        // get the current item and decipher how we should go about populating it.
        ImageLoader.ImageRequest imageRequest = handleItem(res, absolutePos, items[0],
                thumb1, length1, title1, channel1, details1, itemContainer1);

        // if there was an image request, grab the imagerequest in order to handle
        // it in the imageloader batch load.
        if (imageRequest != null)
            imageRequests.add(imageRequest);

        // check if the item is marked as a favourite
        final int favIcon = (items[0].isFavourite)
                ? R.drawable.vector_favourite_marked : R.drawable.vector_favourite_outline;
        // set the favourite drawable for the item
        setFavouriteDrawable(0, favIcon);

        if (items[0].isFavourite)
            setIsFavourite1();

        // set the visibility state of the overflow icon given the approved options.
        setOverflowDisplayState(0, approveOptions[0], false);
        // endregion first item

        // region second item
        if (size > 1) {

            imageRequest = handleItem(res, absolutePos, items[1],
                    thumb2, length2, title2, channel2, details2, itemContainer2);

            if (imageRequest != null)
                imageRequests.add(imageRequest);

            // check if the item is marked as a favourite
            final int favIcon2 = (items[1].isFavourite)
                    ? R.drawable.vector_favourite_marked : R.drawable.vector_favourite_outline;
            // set the favourite drawable for the item
            setFavouriteDrawable(1, favIcon2);

            setOverflowDisplayState(1, approveOptions[1], false);

            if (items[1].isFavourite)
                setIsFavourite2();

        } else {

            // in this scenario, there was no data available for the container,
            // we need to hide the container.
            itemContainer2.setVisibility(itemVis);
            // With a single item both lower slots are hidden here. The third-slot branch below
            // hides slot 3 again with the same value.
            itemContainer3.setVisibility(itemVis);
        }
        // endregion second item

        // region third item
        if (size > 2) {

            imageRequest = handleItem(res, absolutePos, items[2],
                    thumb3, length3, title3, channel3, details3, itemContainer3);

            if (imageRequest != null)
                imageRequests.add(imageRequest);

            // check if the item is marked as a favourite
            final int favIcon3 = (items[2].isFavourite)
                    ? R.drawable.vector_favourite_marked : R.drawable.vector_favourite_outline;

            // set the favourite drawable for the item
            setFavouriteDrawable(2, favIcon3);

            if (items[2].isFavourite)
                setIsFavourite3();

            setOverflowDisplayState(2, approveOptions[2], false);

        } else {

            // in this scenario, there was no data available for the container,
            // we need to hide the container.
            itemContainer3.setVisibility(itemVis);
        }
        // endregion third item

        // handle the image requests
        final int imageSize = imageRequests.size();

        // When no image URLs were present, the loader is not called.
        if (imageSize > 0) {

            // create an array of the appropriate size for the imagereques
            final ImageLoader.ImageRequest imageArray[] = new ImageLoader.ImageRequest[imageSize];

            // populate the array with the current contents of the arraylist
            for (int i = 0; i < imageSize; i++) {

                imageArray[i] = imageRequests.get(i);
            }

            // use the imageload to handle the batch process.
            imageLoader.loadBatch(imageArray);
        }

        // the current state of this viewholder is now data display.
        currentState = 1;

        // Tags use headRefId rather than absolutePos, so the header and item clicks report
        // headRefId.
        clickAssignments(headRefId);
    }

    /**
     * collapses the root view to zero height for a "rejectable" dataset.
     */
    @Override
    public void bindInvalidDataSet() {

        if (rootView != null) {

            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            // A zero height keeps the view in the list but takes no space. bindData restores
            // WRAP_CONTENT for valid data.
            params.height = 0;
            rootView.requestLayout();
        }
    }

    /**
     * assign the position tags used by the click listeners of the
     * header and the item containers.
     */
    private void clickAssignments(int absolutePos) {

        this.headContainer.setTag(new BaseViewHolder.RefTag(absolutePos, 0));

        // tag the item containers with their sub positions
        this.itemContainer1.setTag(new BaseViewHolder.RefTag(absolutePos, 0));
        // Sub positions 0 to 2 follow slot order and must match the thumb lookup in itemClick.
        this.itemContainer2.setTag(new BaseViewHolder.RefTag(absolutePos, 1));
        this.itemContainer3.setTag(new BaseViewHolder.RefTag(absolutePos, 2));

        // assign click listeners to the action buttons
        actionClickAssignments(absolutePos);
    }

    /**
     * the summary view holder does not display a ripple effect.
     *
     * @return false always.
     */
    @Override
    public boolean useRipple() {

        return false;
    }
}
