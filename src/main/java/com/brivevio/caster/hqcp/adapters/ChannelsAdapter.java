package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.viewholders.HQCPChannelsViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Part of Caster
 * <p>
 * FileName: ChannelsAdapter
 * <p>
 * Description: An adapter of channel rows that is used by the HQCP view.
 */
public abstract class ChannelsAdapter extends RecyclerView.Adapter<HQCPChannelsViewHolder> {
    /**
     * The array is never replaced and doubles as the lock for every read and write of row state,
     * including from the click listener and the fetch callbacks.
     */
    private final Channel[] items;
    private final BaseViewHolder.MultiViewHolderEventListener itemListener;
    private PageFragment.Listener channelListener;
    private PageFragment.Callback groupListener;
    private ImageLoader imageCache;
    private boolean paused;
    private boolean dataReadyNotified = false;
    private boolean isTabletLandscape = false;

    protected ChannelsAdapter(final Context context, final Channel[] items, final PageFragment
            .Listener
            channelListener, final PageFragment.Callback groupListener) {
        // Clicks are honored only for rows that were requested and whose fetch result has arrived,
        // which is what loading marks.
        this.itemListener = new BaseViewHolder.MultiViewHolderEventListener() {
            @Override
            public void onHeadClick(final int mainPosition) {
                // forward the row's id once its data has been requested and loaded
                if (ChannelsAdapter.this.items != null) {
                    synchronized (ChannelsAdapter.this.items) {
                        if (mainPosition >= 0 && mainPosition < ChannelsAdapter.this.items.length &&
                                ChannelsAdapter.this.channelListener != null &&
                                ChannelsAdapter.this.items[mainPosition] != null && ChannelsAdapter
                                .this.items[mainPosition].requested &&
                                ChannelsAdapter.this.items[mainPosition].loading) {
                            ChannelsAdapter.this.channelListener.onQueryChanged(
                                    ChannelsAdapter.this.items[mainPosition].id);
                        }
                    }
                }
            }

            @Override
            public void onItemClick(final int rowPosition, final int columnPosition, final
            ScreenUtils.ViewBounds viewBounds) {
                if (ChannelsAdapter.this.items != null) {
                    synchronized (ChannelsAdapter.this.items) {
                        // The entry's title is copied into its channelName before it is handed to
                        // onItemHidden, replacing any previous value.
                        if (rowPosition >= 0 && rowPosition < ChannelsAdapter.this.items.length &&
                                columnPosition >= 0 && ChannelsAdapter.this.channelListener != null
                                && ChannelsAdapter.this.items[rowPosition].requested &&
                                ChannelsAdapter
                                        .this.items[rowPosition].loading &&
                                ChannelsAdapter.this.items[rowPosition].entries != null &&
                                ChannelsAdapter
                                        .this.items[rowPosition].entries.length > 0 && columnPosition
                                < ChannelsAdapter
                                .this.items[rowPosition].entries.length) {
                            // set the channel name of the selected item
                            ChannelsAdapter.this.items[rowPosition].entries[columnPosition]
                                    .channelName = ChannelsAdapter.this.items[rowPosition].entries
                                    [columnPosition].title;

                            // this item was selected
                            ChannelsAdapter.this.channelListener.onItemHidden
                                    (ChannelsAdapter.this.items[rowPosition].entries[columnPosition]);
                        }
                    }
                }
            }

            @Override
            public void onActionClick(final byte action, final int mainPosition, final int
                    actionPosition) {
                // not used
            }

            @Override
            public void onOverflowStateChange(final boolean expanded, final int mainPosition, final
            int actionPosition) {
                // not used
            }
        };

        // save a reference to the items array so that
        // we can determine what is updated or needed
        this.items = items;

        this.channelListener = channelListener;
        this.groupListener = groupListener;
        // Without a context there is no image loader, and isTabletLandscape stays false.
        if (context != null) {
            this.imageCache = new ImageLoader(context);

            // get current orientation
            final Resources resources = context.getResources();
            // Orientation is read once here, so a later rotation is not seen by this adapter
            // instance.
            final int orientation = resources.getConfiguration().orientation;

            // determine if landscape
            this.isTabletLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    resources.getBoolean(R.bool.isTablet);
        }
    }

    /**
     * Fetch results that arrive after release still update rows, but no onDone is sent because the
     * group listener is gone.
     */
    public void release() {
        // clear references
        this.channelListener = null;
        this.groupListener = null;

        // release the image loader
        if (this.imageCache != null)
            this.imageCache.release();
        this.imageCache = null;
    }

    public void setChannelListener(final PageFragment.Listener channelListener) {
        this.channelListener = channelListener;
    }

    @NonNull
    @Override
    public HQCPChannelsViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int
            viewType) {
        return createChannelViewHolder(parent, viewType);
    }

    public void pause() {
        paused = true;
    }

    /**
     * This clears the pause and loads the inclusive range: start 2 and end 4 loads rows 2, 3 and
     * 4. Both ends must be valid indexes or nothing loads, and start greater than end loads
     * nothing.
     */
    public void bindRange(final int start, final int end) {
        paused = false;

        if (items != null) {
            synchronized (items) {
                if (start >= 0 && start < items.length && end >= 0 && end < items.length) {
                    for (int i = start; i < end + 1; i++) {
                        // loadItem takes the same lock again. Java monitors are reentrant, so this
                        // does not block.
                        loadItem(i);
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final HQCPChannelsViewHolder holder, final int position) {
        bindChannelViewHolder(holder, position);
    }

    @NonNull
    public HQCPChannelsViewHolder createChannelViewHolder(@NonNull final ViewGroup parent, final int
            viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.hqcp_channels_view_holder, parent, false);
        return new HQCPChannelsViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * A row is untouched (no entries, not requested, not loading), waiting (requested only), or
     * done (loading set, with entries or failed). A row that failed without entries matches
     * neither branch and shows only its header. Position must be a valid index.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    public void bindChannelViewHolder(@NonNull final HQCPChannelsViewHolder holder, final int position) {
        // used for blocking so that
        // order can be ensured inside
        // this method
        synchronized (items) {
            // determine initial checks
            final boolean active = items[position].entries != null || items[position].loading ||
                    items[position].requested;

            // set the header name
            holder.setHeaderText(position, items[position].title);

            // bind the data
            if (!active) {
                // set the initial display and fetch data if the app
                // is currently not in paused state
                holder.setInitialDisplay(position);

                // While paused, the row shows its initial display without a request and is fetched
                // later by bindRange or a fresh bind.
                if (!paused) {
                    // mark the current item as requested
                    items[position].requested = true;

                    // fetch new items
                    fetchItem(position, items[position]);
                }
            } else if (items[position].entries != null && items[position].loading) {
                // items are available
                if (!items[position].failed) {
                    bindItemData(position, holder);
                } else {
                    // details failed to load (media items)
                    holder.bindInvalidDataSet();
                }
            }
        }
    }

    /**
     * Used to load an item at a specified position that is inside the filtered list of
     * data items
     *
     * @param position the position to load an item for
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private void loadItem(final int position) {
        // This uses the same state test as binding, but it ignores the pause flag and never
        // touches a view holder.
        if (items != null) {
            synchronized (items) {
                if (position >= 0 && position < items.length) {
                    // determine initial checks
                    final boolean active = items[position].entries != null ||
                            items[position].loading ||
                            items[position].requested;

                    // load the item if needed
                    if (!active) {
                        // mark the current item as requested
                        items[position].requested = true;

                        // fetch new items
                        fetchItem(position, items[position]);
                    }
                }
            }
        }
    }

    /**
     * Binds item data to a view holder using the adapter items array and
     * a position
     *
     * @param position the position in the filtered list of data items to bind data to
     * @param holder   the view holder to bind data to
     */
    private void bindItemData(final int position, final HQCPChannelsViewHolder holder) {
        if (holder != null) {
            holder.bindData(position, this.imageCache, items[position].description,
                    items[position].entries, this.itemListener, isTabletLandscape);
        }
    }

    /**
     * Sets the data of a channel object at a specified position node to active and also
     * triggers an update of the view holder
     *
     * @param position the position in the filtered list of data items to bind data to
     * @param sets     what data items the item is associated to
     */
    private void setItemData(final int position, final FeedJson.MediaItem[] sets) {
        // Setting loading marks the result as arrived. The data-ready check runs before the item
        // change is posted.
        if (this.items != null) {
            synchronized (this.items) {
                // only update if within bounds
                if (position >= 0 && position < items.length) {
                    // set loading state & new data sets
                    items[position].loading = true;
                    items[position].entries = sets;

                    // send a notification for the data ready event if the main
                    // fetch is complete
                    notifyDataReady();

                    // notify holder of data being updated
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Checks if the callback needs to fire a data ready event.
     */
    private void notifyDataReady() {
        // onDone fires at most once: as soon as row 0 has a result, or on the first result when
        // there are zero or one rows. With five rows, a result for row 3 arriving first fires
        // nothing, and the later result for row 0 does.
        if (!dataReadyNotified && groupListener != null && (items == null || items.length <= 1 ||
                items[0].loading)) {
            dataReadyNotified = true;
            groupListener.onDone();
        }
    }

    /**
     * Sets the error state of a channel at a specified position to active and also
     * triggers an update of the view holder
     *
     * @param position the position of the filtered list of data items to bind data to
     */
    private void setItemError(final int position) {
        if (this.items != null) {
            synchronized (this.items) {
                // only update if within bounds
                if (position >= 0 && position < items.length) {
                    // set loading state & failure
                    items[position].loading = true;
                    // A failure still sets loading, so the row counts as done and is not fetched
                    // again, and a failure on row 0 still releases onDone.
                    items[position].failed = true;

                    // notify holder of change and data set ready
                    notifyItemChanged(position);
                    notifyDataReady();
                }
            }
        }
    }

    /**
     * Default handler for fetched items data; this will handle errors and call completion
     * when complete.
     *
     * @param position position of the row the items belong to
     * @param items    the fetched items
     */
    protected void onItemLoaded(final int position, final FeedJson.MediaItem[] items) {
        // A null or empty result is treated as a failure.
        if (items != null && items.length >= 1) {
            // items were fetched
            setItemData(position, items);
        } else {
            // nothing was fetched, set to failed
            setItemError(position);
        }
    }

    /**
     * Subclasses start the fetch here and report back through onItemLoaded with the same position.
     * It runs while the items lock is held, so a result delivered on another thread waits until
     * the calling bind or load returns.
     */
    protected abstract void fetchItem(final int mainPosition, final Channel item);

    /**
     * requested is set when a fetch starts, loading when any result arrives, and failed when that
     * result was empty. Once any of these or entries is set, the row is not fetched again.
     */
    public static final class Channel {
        public String title;
        public String id;
        public String description;
        FeedJson.MediaItem[] entries;
        boolean loading = false;
        boolean requested = false;
        public boolean failed = false;
    }
}
