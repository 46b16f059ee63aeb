package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedTypes;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.FeedJson.ActivityDisplay;
import com.brivevio.caster.hqcp.json.FeedJson.ChannelInfo;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.viewholders.HQCPActivityChannelViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPActivityMediaViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPChannelHeaderViewHolder;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ScreenUtils.ViewBounds;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.BaseViewHolder.HeaderViewHolderEventListener;
import com.brivevio.caster.viewholders.BaseViewHolder.SingleViewHolderEventListener;
import com.brivevio.caster.viewholders.BaseViewHolder.TransitionReadyListener;
import com.brivevio.caster.viewholders.LoadingViewHolder;
import com.brivevio.caster.youtube.api.YouTubeParser;

import java.util.ArrayList;

/**
 * Adapter for a channel's activity feed: a channel header, the activity items and, when there is
 * a next page, a loading item that requests it.
 */

public abstract class BaseActivityAdapter extends RecyclerView.Adapter {

    /**
     * The context is cleared by release(), and feed titles and headlines are built from it, so
     * nothing may be populated or bound after release.
     */
    private Context context;
    private LayoutInflater inflater;
    private PageFragment.Listener eventCallback;
    private ImageLoader imageCache;
    private YouTubeParser.ResultPage channelData;
    private AnimationConfig.Timings requestManager;

    /**
     * Holds one flag per backing-store entry, header and loading item included, so it is indexed
     * by adapter position and rebuilt whenever populateItems runs.
     */
    private boolean[] overflowStates;

    private final boolean isTablet;
    private final int densityDpi;
    private final ChannelInfo headerData;
    private final ArrayList<YouTubeParser.ActivityItem> items = new ArrayList<>();

    /**
     * Holds the next page token from the last populated page, which bindHolder hands to
     * requestData; it is not shown as a title.
     */
    private String headerTitle;

    /**
     * Set when the loading item is bound and cleared only in setChannelData, so one page is
     * requested at most once no matmatter how often the loading item is rebound.
     */
    private boolean isLoading;

    // the listener that we'll use to capture events from our viewholders
    private final SingleViewHolderEventListener itemListener =
            new SingleViewHolderEventListener() {
                @Override
                public void onActionClick(byte which_action, int position) {

                    // Taken on the same list that setChannelData locks while repopulating, so a
                    // click can't read the list halfway through a rebuild.
                    synchronized (items) {

                        // Stale positions and clicks after release() are dropped, since release()
                        // nulls the callback.
                        if (position >= 0 && position < items.size() && eventCallback != null) {

                            // Action codes are 4 add to playlist, 2 add to queue, 0 share and 1
                            // play; any other value does nothing.
                            if (which_action == 4) {
                                eventCallback.
                                        onItemSelected(FeedJson.youtubeToMedia(items.get(position)));
                            } else if (which_action == 2) {
                                eventCallback.
                                        onItemRemoved(FeedJson.youtubeToMedia(items.get(position)));
                            } else if (which_action == 0) {
                                eventCallback.
                                        onItemAdded(FeedJson.youtubeToMedia(items.get(position)));
                            } else if (which_action == 1) {
                                eventCallback.
                                        onItemShown(FeedJson.youtubeToMedia(items.get(position)));
                            }
                        }
                    } // end synchronized block
                } // end onActionClick()

                @Override
                public void onItemClick(int position) {

                    // A plain click is the transition-aware click with no extras.
                    onItemClick(position, null);
                }

                @Override
                public void onItemClick(int position, ViewBounds extras) {

                    synchronized (items) {

                        if (position >= 0 && position < items.size() && eventCallback != null) {

                            // grab the item at position
                            final YouTubeParser.ActivityItem item = items.get(position);

                            // if the item is valid...
                            if (item != null) {

                                // convert our item to a MediaItem
                                final MediaItem media_item = FeedJson.youtubeToMedia(item);
                                // A conversion that yields null produces no event.
                                if (media_item != null) {

                                    // populate the channel id
                                    media_item.channelId = getChannelId();

                                    // based on the type of activity...
                                    if (item.subType == 1) {

                                        // Activity type 1 is a channel, 2 a playlist and 3 a
                                        // video; only the video branch forwards the transition
                                        // extras, and other types do nothing.
                                        eventCallback.onItemHidden(media_item);
                                    } else if (item.subType == 2) {

                                        eventCallback.onItemFocused(media_item);
                                    } else if (item.subType == 3) {

                                        eventCallback.onItemAction(media_item, extras);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onItemClick(final int position,
                                        final ViewBounds extras,
                                        final TransitionReadyListener callback) {

                    // not in use
                }

                @Override
                public void onOverflowStateChange(boolean is_expanded, int position) {

                    // Positions past the current array are ignored, because populateItems can
                    // replace it with a shorter one.
                    if (overflowStates != null &&
                            position >= 0 && position < overflowStates.length) {
                        overflowStates[position] = is_expanded;
                    }
                }
            };

    // the header listener that we'll use to capture events from the channel header viewholder
    private final HeaderViewHolderEventListener headerListener =
            new HeaderViewHolderEventListener() {
                @Override
                public void onSignout() {
                    if (eventCallback != null) {
                        eventCallback.onRefreshed();
                    }
                }

                @Override
                public boolean onSubscriptionToggle() {

                    if (eventCallback != null && headerData != null) {

                        // The header only has one thumbnail, so it fills all three sizes.
                        MediaItem media_item = new MediaItem();
                        media_item.channelId = headerData.id;
                        media_item.title = headerData.title;
                        media_item.description = headerData.description;
                        media_item.defaultThumb = headerData.channelIconHD;
                        media_item.mediumThumb = headerData.channelIconHD;
                        media_item.largeThumb = headerData.channelIconHD;

                        return eventCallback.isItemEnabled(media_item);
                    }

                    // False is returned when there is no callback or header to toggle.
                    return false;
                }
            };

    // rebuild the backing store: a base item for the header, the feed items and, when there is a
    // next page, a loading item
    private void populateItems(YouTubeParser.ResultPage channel_data,
                               YouTubeParser.ActivityItem[] items_array) {

        // A null array leaves the previous items and flags in place.
        if (items_array != null) {

            final int length = items_array.length;

            items.clear();

            // add a base item for the header
            YouTubeParser.ActivityItem base_item = new YouTubeParser.ActivityItem();
            // This placeholder keeps position 0 for the header, so items_array[i] ends up at
            // adapter position i + 1.
            items.add(base_item);

            // loop through all items and add them to our array-based backing store
            for (YouTubeParser.ActivityItem item : items_array) {

                // Titles are rewritten on the caller's objects, and a null element throws here.
                item.title = FeedTypes.
                        feedTitle(context, item.type, item.title);
                items.add(item);
            }

            // set a flag if we need to append the "next page".
            final boolean needs_next_page = channel_data.nextPageToken != null &&
                    channel_data.nextPageToken.length() > 0;

            // store the page token for later use
            headerTitle = channel_data.nextPageToken;

            // channel_data must be non-null whenever items_array is, since its token is read
            // above; a null or empty token means no loading item.
            if (needs_next_page) {

                // append the loading item
                YouTubeParser.ActivityItem loader =
                        new YouTubeParser.ActivityItem();

                loader.selected = true;
                items.add(loader);
            }

            // build our overflow state array and initialize the items to false
            final int array_length = needs_next_page ? length + 2 : length + 1;
            overflowStates = new boolean[array_length];
            for (int i = 0; i < array_length; i++) {

                overflowStates[i] = false;
            }
        }
    } // end populateItems()

    /**
     * The context is stored before populateItems because feed titles need it; the callback and
     * header data are assigned afterwards, and populateItems doesn't use them.
     */
    protected BaseActivityAdapter(Context context,
                                  YouTubeParser.ResultPage channel_data,
                                  YouTubeParser.ActivityItem items[],
                                  PageFragment.Listener event_callback,
                                  ChannelInfo header_data) {

        // grab the context so that we can apply it to our image cache
        this.context = context;

        // keep track of our channel data
        this.channelData = channel_data;

        // populate our items
        populateItems(channel_data, items);

        // save the callback for use
        eventCallback = event_callback;

        // store the data for the channel header
        headerData = header_data;

        // check to see if this is a tablet
        isTablet = this.context.getResources().getBoolean(R.bool.isTablet);

        // create the new image loader
        imageCache = new ImageLoader(context);

        // store the layout inflater
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // fetch the density once so that we don't have to do the lookup for every
        // viewholder that gets created
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        // The density is read once here, so later display changes are not picked up by this
        // adapter.
        densityDpi = metrics.densityDpi;

        // grab the shared timings instance that is handed to the media viewholders
        requestManager = AnimationConfig.getInstance().getTimings();
    }

    /**
     * Release all local resources from memory.
     */
    public void release() {

        // After this, the inflater, context and image loader are gone, so the adapter must not
        // create or bind holders again.
        if (imageCache != null) {
            imageCache.release();
        }
        imageCache = null;

        context = null;
        inflater = null;
        eventCallback = null;
        requestManager = null;
    }

    public void setEventCallback(PageFragment.Listener event_callback) {

        this.eventCallback = event_callback;
    }

    @Override
    public int getItemCount() {

        if (items != null) {
            synchronized (items) {
                return items.size();
            }
        } else {
            return 0;
        }
    }

    /**
     * Position 0 and any negative position map to the header type.
     */
    @Override
    public int getItemViewType(int position) {

        // if the position is less than or equal to zero then this is the header.
        return position > 0 ? resolveViewType(position) : 0;
    }

    // view types: 0 header, 1 media activity, 2 channel activity, 3 loading item
    private int resolveViewType(int position) {

        // Positions must be within the list, since items.get throws otherwise.
        int type = 0;
        if (items != null) {

            synchronized (items) {

                // determine which type of viewholder this is.
                byte activity_type = items.get(position).subType;
                // The loading flag is checked first, so a loader item never becomes an activity
                // view; activity type 1 maps to view type 2 and everything else to 1.
                if (items.get(position).selected) {
                    type = 3;
                } else if (activity_type == 1) {
                    type = 2;
                } else {
                    type = 1;
                }
            }
        }

        return type;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        recycleHolder((BaseViewHolder) holder);
    }

    /**
     * Release all listeners and images from the ViewHolder.
     *
     * @param holder Valid ViewHolder.
     */
    public void recycleHolder(@NonNull BaseViewHolder holder) {

        holder.destroy();
    }

    // load the appropriate viewholders
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int view_type) {

        return createHolder(parent, view_type);
    }

    // load the appropriate viewholders
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int view_type) {

        BaseViewHolder holder = null;
        if (view_type == 0) {
            View v = inflater.inflate(R.layout.hqcp_header_view_holder, parent, false);
            holder = new HQCPChannelHeaderViewHolder(v, isTablet);
        } else if (view_type == 2) {

            View v = inflater.inflate(R.layout.hqcp_activity_channel_view_holder, parent, false);

            holder = new HQCPActivityChannelViewHolder(v);
        } else if (view_type == 1) {

            View v = inflater.inflate(R.layout.hqcp_activity_media_view_holder, parent, false);
            holder = new HQCPActivityMediaViewHolder(v);
        } else if (view_type == 3) {

            // load a layout with a progress bar
            View v = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            holder = new LoadingViewHolder(v);
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        bindHolder((BaseViewHolder) holder, position);
    }

    // populate the viewholders
    public void bindHolder(@NonNull BaseViewHolder holder, final int position) {

        // grab the view type so that we can determine if we need to initialize the
        // real viewholders
        final int view_type = getItemViewType(position);


        // Each branch also checks the holder class, so a holder that doesn't match its view type
        // binds nothing.
        if (view_type == 0 &&
                holder instanceof HQCPChannelHeaderViewHolder) {

            // bind the header data
            ((HQCPChannelHeaderViewHolder) holder).
                    bindData(context, headerData, imageCache, headerListener, getViewMode());
            return;
        } else if (view_type == 2 &&
                holder instanceof HQCPActivityChannelViewHolder) {

            // build an ActivityDisplay to handle the headings
            final ActivityDisplay headline = FeedJson.
                    buildActivityDisplay(context, items.get(position));

            final HQCPActivityChannelViewHolder player_holder =
                    (HQCPActivityChannelViewHolder) holder;

            player_holder.bindData(position,
                    imageCache,
                    FeedJson.youtubeToMedia(items.get(position)),
                    densityDpi,
                    headline,
                    itemListener);
        } else if (view_type == 1 &&
                holder instanceof HQCPActivityMediaViewHolder) {

            final ActivityDisplay headline = FeedJson.
                    buildActivityDisplay(context, items.get(position));

            final HQCPActivityMediaViewHolder media_holder =
                    (HQCPActivityMediaViewHolder) holder;

            // The holder receives a one-element copy of the stored flag; changes reach
            // overflowStates only through onOverflowStateChange.
            final boolean[] was_expanded = {overflowStates[position]};

            media_holder.bindData(requestManager,
                    position,
                    imageCache,
                    FeedJson.youtubeToMedia(items.get(position)),
                    densityDpi,
                    headline,
                    was_expanded,
                    itemListener);
        } else if (view_type == 3 &&
                holder instanceof LoadingViewHolder) {

            // Until setChannelData clears the flag, rebinding the loading item requests nothing
            // more.
            if (!isLoading) {

                isLoading = true;
                synchronized (items) {

                    // The token passed here is always non-empty, since the loading item only
                    // exists when the last page had one.
                    requestData(headerTitle, channelData);
                }
            }
        }
    } // end bindHolder()

    // replace our data store with a new page of results
    protected void setChannelData(final YouTubeParser.ResultPage channel_data) {

        // The new page replaces the current items rather than being added after them.
        channelData = channel_data;

        synchronized (items) {

            // channel_data must be non-null; if its items are null the list stays as it was but is
            // still redrawn, and loading is re-enabled.
            populateItems(channel_data, channel_data.activities);
            notifyDataSetChanged();
        } // end synchronized block

        // Cleared after the rebuild, so the new loading item can request the following page when
        // it is bound.
        isLoading = false;
    }

    /**
     * page_token is the non-empty token of the page shown, and results are expected back through
     * setChannelData.
     */
    protected abstract void requestData(String page_token, YouTubeParser.ResultPage channel_data);

    /**
     * Written into every media item produced by an item click.
     */
    protected abstract String getChannelId();

    /**
     * Passed to the header holder on each bind.
     */
    protected abstract int getViewMode();
}
