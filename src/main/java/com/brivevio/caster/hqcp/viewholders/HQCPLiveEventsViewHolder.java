package com.brivevio.caster.hqcp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Card with a header and up to three live-event slots. A header click reports the list position. A
 * slot click reports the position, the slot index and the bounds of that slot's thumbnail.
 */
public class HQCPLiveEventsViewHolder extends BaseViewHolder {

    // display type passed as an argument
    private final int SCREEN_DENSITY;

    // data
    private MultiViewHolderEventListener eventListener;

    // display
    private final View rootView;

    private final RelativeLayout headContainer;
    private final TextView headText;

    private final RelativeLayout itemContainer1;
    private final ImageView thumb1;
    private final TextView title1;
    private final TextView details1;

    private final RelativeLayout itemContainer2;
    private final ImageView thumb2;
    private final TextView title2;
    private final TextView details2;

    private final RelativeLayout itemContainer3;
    private final ImageView thumb3;
    private final TextView title3;
    private final TextView details3;

    @Override
    public void destroy() {
        eventListener = null;
    }

    public HQCPLiveEventsViewHolder(View rootView, int displayType) {
        super(rootView);
        // The display type is handed to FeedJson.pickThumbnail to choose each item's thumbnail
        // URL.
        SCREEN_DENSITY = displayType;
        this.rootView = rootView;
        headContainer = (RelativeLayout) rootView.findViewById(R.id.hqcp_live_events_header_container);
        headText = (TextView) rootView.findViewById(R.id.hqcp_live_events_header_title);
        itemContainer1 = (RelativeLayout) rootView.findViewById(R.id.hqcp_live_events_item_1_container);
        thumb1 = (ImageView) rootView.findViewById(R.id.hqcp_live_events_item_1_thumb);
        title1 = (TextView) rootView.findViewById(R.id.hqcp_live_events_item_1_title);
        details1 = (TextView) rootView.findViewById(R.id.hqcp_live_events_item_1_details);

        itemContainer2 = (RelativeLayout) rootView.findViewById(R.id.hqcp_live_events_item_2_container);
        thumb2 = (ImageView) rootView.findViewById(R.id.hqcp_live_events_item_2_thumb);
        title2 = (TextView) rootView.findViewById(R.id.hqcp_live_events_item_2_title);
        details2 = (TextView) rootView.findViewById(R.id.hqcp_live_events_item_2_details);

        itemContainer3 = (RelativeLayout) rootView.findViewById(R.id.hqcp_live_events_item_3_container);
        thumb3 = (ImageView) rootView.findViewById(R.id.hqcp_live_events_item_3_thumb);
        title3 = (TextView) rootView.findViewById(R.id.hqcp_live_events_item_3_title);
        details3 = (TextView) rootView.findViewById(R.id.hqcp_live_events_item_3_details);

        headContainer.setOnClickListener(new View.OnClickListener() {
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
        // One listener is shared by the three containers. subPos in the tag decides which
        // thumbnail's bounds go with the event.
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only on click events when view is data is present
                if (currentState == 1) {
                    if (eventListener != null && v != null) {
                        Object tag = v.getTag();
                        // on click event will always come from the container and the container will houses the tag
                        if (tag instanceof RefTag) {
                            RefTag ref = (RefTag) tag;
                            ImageView thumb = null;
                            // Only subPos 0 to 2 map to a thumbnail. Any other value sends null
                            // bounds.
                            if (ref.subPos == 0) {
                                thumb = HQCPLiveEventsViewHolder.this.thumb1;
                            } else if (ref.subPos == 1) {
                                thumb = HQCPLiveEventsViewHolder.this.thumb2;
                            } else if (ref.subPos == 2) {
                                thumb = HQCPLiveEventsViewHolder.this.thumb3;
                            }
                            ScreenUtils.ViewBounds bounds = null;
                            if (thumb != null) {
                                bounds = ScreenUtils.getViewBounds(thumb, null, false);
                            }
                            eventListener.onItemClick(ref.pos, ref.subPos, bounds);
                        }
                    }
                }
            }
        };
        itemContainer1.setOnClickListener(itemClickListener);
        itemContainer2.setOnClickListener(itemClickListener);
        itemContainer3.setOnClickListener(itemClickListener);
    }

    /**
     * Set the view header text, if configured.
     *
     * @param position The view position.
     * @param headerText The header text.
     */
    @Override
    public void setHeaderText(int position, String headerText) {
        // clickAssignments writes this same header tag again on every bind.
        headContainer.setTag(new RefTag(position, 0));
        // A null header is shown as empty text.
        this.headText.setText(headerText != null ? headerText : "");
    }

    /**
     * This should be called when receiving positional data as a view is
     * loading. If a view is currently in the process of loading, it will
     * have it's display settings set to Invisible until it is prepared to
     * be fully displayed.
     *
     * @param position View position in it's container
     */
    @Override
    public void setInitialDisplay(int position) {
        // Only the slots are hidden. The header and the root view keep their current visibility.
        currentState = 0;
        itemContainer1.setVisibility(View.INVISIBLE);
        itemContainer2.setVisibility(View.INVISIBLE);
        itemContainer3.setVisibility(View.INVISIBLE);
    }

    /**
     * Fill the inflated views with their associated api content for this list.
     *
     * @param resources Resources.
     * @param position List position.
     * @param imageLoader Image loader.
     * @param data The live event items.
     * @param eventListener Event listener.
     */
    public void bindData(Resources resources,
                         int position,
                         ImageLoader imageLoader,
                         FeedJson.MediaItem[] data,
                         MultiViewHolderEventListener eventListener) {

        // Null or empty data returns before any view or tag is touched, and clicks stay ignored.
        if (data == null || data.length <= 0 || rootView == null) {
            return;
        }

        // set the view listeners
        this.eventListener = eventListener;

        String imageUrl;
        List<ImageLoader.ImageRequest> imageRequests = new ArrayList<>();

        // set up the first view
        imageUrl = FeedJson.pickThumbnail(SCREEN_DENSITY, data[0]);
        if (imageUrl != null) {
            thumb1.setVisibility(View.VISIBLE);
            imageRequests.add(new ImageLoader.ImageRequest(imageUrl, thumb1, null, false));
        } else {
            thumb1.setVisibility(View.INVISIBLE);
        }

        // A null or empty title is hidden the same way and keeps its space.
        if (data[0].title != null && data[0].title.length() > 0) {
            // add title
            title1.setVisibility(View.VISIBLE);
            title1.setText(data[0].title);
        } else {
            title1.setVisibility(View.INVISIBLE);
        }
        // playlistItemCount is an int turned into text before formatting, so 12 becomes "12". The details
        // line is shown even when the title is hidden.
        details1.setText(resources.getString(R.string.count_videos, Integer.toString(data[0].playlistItemCount)));

        itemContainer1.setVisibility(View.VISIBLE);

        // Slots fill strictly in order, and slot 3 is considered only when slot 2 exists.
        if (data.length > 1) {
            // set up the second view
            imageUrl = FeedJson.pickThumbnail(SCREEN_DENSITY, data[1]);
            if (imageUrl != null) {
                thumb2.setVisibility(View.VISIBLE);
                imageRequests.add(new ImageLoader.ImageRequest(imageUrl, thumb2, null, false));
            } else {
                thumb2.setVisibility(View.INVISIBLE);
            }
            if (data[1].title != null && data[1].title.length() > 0) {
                // add title
                title2.setVisibility(View.VISIBLE);
                title2.setText(data[1].title);
            } else {
                title2.setVisibility(View.INVISIBLE);
            }
            details2.setText(resources.getString(R.string.count_videos, Integer.toString(data[1].playlistItemCount)));

            itemContainer2.setVisibility(View.VISIBLE);

            if (data.length > 2) {
                // set up the third view
                imageUrl = FeedJson.pickThumbnail(SCREEN_DENSITY, data[2]);
                if (imageUrl != null) {
                    thumb3.setVisibility(View.VISIBLE);
                    imageRequests.add(new ImageLoader.ImageRequest(imageUrl, thumb3, null, false));
                } else {
                    thumb3.setVisibility(View.INVISIBLE);
                }
                if (data[2].title != null && data[2].title.length() > 0) {
                    // add title
                    title3.setVisibility(View.VISIBLE);
                    title3.setText(data[2].title);
                } else {
                    title3.setVisibility(View.INVISIBLE);
                }
                details3.setText(resources.getString(R.string.count_videos, Integer.toString(data[2].playlistItemCount)));

                itemContainer3.setVisibility(View.VISIBLE);
            } else {
                // Missing slots are always removed from the layout. This holder has no option to
                // keep their space.
                itemContainer3.setVisibility(View.GONE);
            }
        } else {
            itemContainer2.setVisibility(View.GONE);
            itemContainer3.setVisibility(View.GONE);
        }

        // The loader is called only when at least one slot produced a URL. The requests follow
        // slot order.
        if (imageRequests.size() > 0) {
            ImageLoader.ImageRequest[] requests = new ImageLoader.ImageRequest[imageRequests.size()];
            for (int n = 0, count = requests.length; n < count; n++) {
                requests[n] = imageRequests.get(n);
            }
            imageLoader.loadBatch(requests);
        }

        // The tags are written after the slots are filled. All three containers get a tag even
        // when a slot is GONE.
        currentState = 1;
        clickAssignments(position);
    }

    @Override
    public void bindInvalidDataSet() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    /**
     * Writes the position into every container's tag. subPos 0, 1 and 2 match the thumbnail choice
     * in the item listener, and the header reuses subPos 0.
     */
    private void clickAssignments(int position) {
        headContainer.setTag(new RefTag(position, 0));
        itemContainer1.setTag(new RefTag(position, 0));
        itemContainer2.setTag(new RefTag(position, 1));
        itemContainer3.setTag(new RefTag(position, 2));
    }

}
