package com.brivevio.caster.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.views.CircleImageView;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary card with a header and up to three group slots. A header click reports the list
 * position. A slot click also reports the slot index (0 to 2) and the bounds of that slot's
 * thumbnail.
 */
public class HQCPGroupsViewHolder extends BaseViewHolder {

    // event handling
    private MultiViewHolderEventListener eventListener;

    // display
    private final View rootView;
    private final RelativeLayout headerContainer;
    private final ImageView headThumb;
    private final TextView headText;

    private final RelativeLayout itemContainer1;
    private final CircleImageView thumb1;
    private final TextView title1;
    private final TextView subscribers1;

    private final RelativeLayout itemContainer2;
    private final CircleImageView thumb2;
    private final TextView title2;
    private final TextView subscribers2;

    private final RelativeLayout itemContainer3;
    private final CircleImageView thumb3;
    private final TextView title3;
    private final TextView subscribers3;

    // view state
    private byte currentState;

    @Override
    public void destroy() {
        eventListener = null;
    }

    public HQCPGroupsViewHolder(View itemView) {
        super(itemView);

        // hold a reference to the view
        rootView = itemView;

        // head
        headerContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_group_summary_header);
        // The header tag is written only in setHeaderText. Until that has run, header clicks find
        // no RefTag and report nothing.
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only on click events when view is data is present
                if (currentState == 1) {
                    if (eventListener != null && v != null) {
                        Object tag = v.getTag();
                        // on click event will always come from the container and the container will houses the tag
                        if (tag instanceof RefTag) {
                            RefTag ref = (RefTag) tag;
                            eventListener.onHeadClick(ref.pos);
                        }
                    }
                }
            }
        });
        ViewUtils.addRippleForeground(headerContainer);
        headThumb = (ImageView) itemView.findViewById(R.id.hqcp_group_summary_header_thumb);
        headText = (TextView) itemView.findViewById(R.id.hqcp_group_summary_header_title);

        // content
        final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only on click events when view is data is present
                if (currentState == 1) {
                    if (eventListener != null && v != null) {
                        Object tag = v.getTag();
                        // on click event will always come from the container and the container will houses the tag
                        if (tag instanceof RefTag) {
                            RefTag ref = (RefTag) tag;
                            CircleImageView thumb = null;
                            // Only subPos 0, 1 and 2 map to a thumbnail. Any other value leaves
                            // the bounds null.
                            if (ref.subPos == 0) {
                                thumb = HQCPGroupsViewHolder.this.thumb1;
                            } else if (ref.subPos == 1) {
                                thumb = HQCPGroupsViewHolder.this.thumb2;
                            } else if (ref.subPos == 2) {
                                thumb = HQCPGroupsViewHolder.this.thumb3;
                            }
                            ScreenUtils.ViewBounds bounds = null;
                            if (thumb != null) {
                                // The bounds are taken when the click happens, from the clicked
                                // slot's own thumbnail.
                                bounds = ScreenUtils.getViewBounds(thumb, null, false);
                            }
                            eventListener.onItemClick(ref.pos, ref.subPos, bounds);
                        }
                    }
                }
            }
        };

        itemContainer1 = (RelativeLayout) itemView.findViewById(R.id.hqcp_group_summary_item_1);
        itemContainer1.setOnClickListener(itemClickListener);
        ViewUtils.addRippleForeground(itemContainer1);
        thumb1 = (CircleImageView) itemView.findViewById(R.id.hqcp_group_summary_item_1_thumb);
        title1 = (TextView) itemView.findViewById(R.id.hqcp_group_summary_item_1_title);
        subscribers1 = (TextView) itemView.findViewById(R.id.hqcp_group_summary_item_1_subscribers);

        itemContainer2 = (RelativeLayout) itemView.findViewById(R.id.hqcp_group_summary_item_2);
        itemContainer2.setOnClickListener(itemClickListener);
        ViewUtils.addRippleForeground(itemContainer2);
        thumb2 = (CircleImageView) itemView.findViewById(R.id.hqcp_group_summary_item_2_thumb);
        title2 = (TextView) itemView.findViewById(R.id.hqcp_group_summary_item_2_title);
        subscribers2 = (TextView) itemView.findViewById(R.id.hqcp_group_summary_item_2_subscribers);

        itemContainer3 = (RelativeLayout) itemView.findViewById(R.id.hqcp_group_summary_item_3);
        itemContainer3.setOnClickListener(itemClickListener);
        ViewUtils.addRippleForeground(itemContainer3);
        thumb3 = (CircleImageView) itemView.findViewById(R.id.hqcp_group_summary_item_3_thumb);
        title3 = (TextView) itemView.findViewById(R.id.hqcp_group_summary_item_3_title);
        subscribers3 = (TextView) itemView.findViewById(R.id.hqcp_group_summary_item_3_subscribers);
    }

    @Override
    public void setHeaderText(int position, String headerText) {
        // The header uses subPos 0. The header listener reads only pos.
        headerContainer.setTag(new RefTag(position, 0));
        this.headText.setText(headerText);
    }

    @Override
    public void setInitialDisplay(int position) {
        // Only the three slots are hidden. The header and the root view keep their current
        // visibility.
        currentState = 0;
        itemContainer1.setVisibility(View.INVISIBLE);
        itemContainer2.setVisibility(View.INVISIBLE);
        itemContainer3.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * Sometimes a view could be assigned to a bad item. If that item
     * provides a bad dataset, calling this will remove it out of view.
     */
    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Fill the inflated views with their associated api content for this list.
     *
     * @param position List position.
     * @param imageLoader Image loader.
     * @param data Group summary data.
     * @param eventListener Event listener.
     * @param showEmpty Flag indicating if unused item slots keep their layout space.
     */
    public void bindData(Resources resources,
                         int position,
                         ImageLoader imageLoader,
                         String headThumbUrl,
                         VimeoJsonParser.GroupDetails[] data,
                         MultiViewHolderEventListener eventListener,
                         boolean showEmpty) {

        // validate we have a reference to the root view before proceeding
        if (data == null || rootView == null) {
            // A null array returns without touching any view. currentState stays 0, so clicks
            // remain ignored.
            return;
        }

        // items available in this dataset
        int count = data.length;
        // An empty array is treated the same way as null data.
        if (count <= 0) {
            return;
        }

        // When showEmpty is true, empty slots keep their space (INVISIBLE). When it is false, they
        // collapse (GONE). For example, two groups with showEmpty false leave slot 3 GONE.
        int preventVisibility = showEmpty ? View.INVISIBLE : View.GONE;

        // list of images to be loaded together
        List<ImageLoader.ImageRequest> images = new ArrayList<>();

        // the event listener
        this.eventListener = eventListener;

        // set up the first item
        title1.setText(data[0].name);
        // Slot 1 is always filled once count is at least 1. The subscriber count is passed into
        // the count_subscribers string.
        subscribers1.setText(resources.getString(R.string.count_subscribers, data[0].subscriberCount));
        itemContainer1.setTag(new RefTag(position, 0));
        itemContainer1.setVisibility(View.VISIBLE);

        // add image 1 request
        images.add(new ImageLoader.ImageRequest(data[0].defaultThumb, thumb1, null, false));

        // set up the second item
        if (count > 1) {
            // Slots fill strictly in order, and slot 3 is considered only inside the branch where
            // slot 2 exists.
            title2.setText(data[1].name);
            subscribers2.setText(resources.getString(R.string.count_subscribers, data[1].subscriberCount));
            itemContainer2.setTag(new RefTag(position, 1));
            itemContainer2.setVisibility(View.VISIBLE);

            // add image 2 request
            images.add(new ImageLoader.ImageRequest(data[1].defaultThumb, thumb2, null, false));

            // set up the third item
            if (count > 2) {
                title3.setText(data[2].name);
                subscribers3.setText(resources.getString(R.string.count_subscribers, data[2].subscriberCount));
                itemContainer3.setTag(new RefTag(position, 2));
                itemContainer3.setVisibility(View.VISIBLE);

                // add image 3 request
                images.add(new ImageLoader.ImageRequest(data[2].defaultThumb, thumb3, null, false));
            } else {
                // nothing in the third spot
                itemContainer3.setVisibility(preventVisibility);

            }
        } else {
            // nothing in the second nor third spots
            itemContainer2.setVisibility(preventVisibility);
            // With a single group, both trailing slots get the same showEmpty treatment.
            itemContainer3.setVisibility(preventVisibility);
        }

        // the header image gets applied if configured
        if (headThumbUrl != null && headThumb != null) {
            // The header image is reset to the trans drawable first, so a recycled holder's
            // previous header image does not show while the new one loads. A null URL leaves the
            // header image unchanged.
            headThumb.setImageResource(R.drawable.trans);
            images.add(new ImageLoader.ImageRequest(headThumbUrl, headThumb, null, false));
        }

        // load thumbnail images
        count = images.size();
        // The list is copied into an array because loadBatch takes one. The requests follow slot
        // order, with the header last.
        ImageLoader.ImageRequest[] requests = new ImageLoader.ImageRequest[count];
        for (int n = 0; n < count; n++) {
            requests[n] = images.get(n);
        }
        imageLoader.loadBatch(requests);

        // Making the root visible here restores a card hidden by bindInvalidDataSet. Clicks are
        // enabled only after that.
        rootView.setVisibility(View.VISIBLE);
        currentState = 1;
    }

}
