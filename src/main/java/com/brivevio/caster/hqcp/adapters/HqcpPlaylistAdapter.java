package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.holders.SubscriptionViewHolder;
import com.brivevio.caster.hqcp.listeners.SectionClickListener;
import com.brivevio.caster.hqcp.viewholders.HQCPPlaylistViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPVideoViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Provides hqcp youtube playlist support.
 * View types: 0 video, 1 channel, 2 playlist, 3 loading row.
 */
public abstract class HqcpPlaylistAdapter extends RecyclerView.Adapter
{
    /**
     * Result rows plus an optional last entry with isPlaceholder for the loading row. This list has no
     * header row.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();
    private ResultPage playlist;
    private ImageLoader imageLoader;
    private PageFragment.Listener listener;
    private LayoutInflater inflater;
    private String pageToken;
    private boolean loadRequested = false;
    private final AnimationConfig.Timings cacheStore;
    private boolean[] overflowStates;
    private final Resources resources;
    private final int densityDpi;


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((BaseViewHolder) holder, position);
    }


    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }


    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
        destroyHolder((BaseViewHolder) holder);
    }


    /**
     * Constructor that builds a new HqcpPlaylistAdapter object
     *
     * @param context context used to create layout inflater, image loader, and obtain resources for the adapter.
     * @param resultPage page of results.
     * @param listener listener for item events.
     */
    protected HqcpPlaylistAdapter(Context context,
                                  ResultPage resultPage,
                                  PageFragment.Listener listener)
    {
        this.playlist = resultPage;
        this.resources = context.getResources();
        // populateItems uses only the page, so it may run before the loader and inflater exist.
        populateItems(resultPage);
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        this.cacheStore = AnimationConfig.getInstance().getTimings();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Call to release listeners and views.
     */
    public void release()
    {
        this.listener = null;
        if (this.imageLoader != null)
            this.imageLoader.release();

        this.imageLoader = null;
        inflater = null;
    }


    /**
     * Call to set a listener for this adapter.
     *
     * @param listener implementation of listener.
     */
    public void setListener(PageFragment.Listener listener)
    {
        this.listener = listener;
    }


    /**
     * Generate items list for the adapter and list view.
     *
     * @param resultPage page of results.
     */
    private void populateItems(ResultPage resultPage)
    {
        // A null page or zero results empties the list, dropping the loading row even when a token
        // exists. overflowStates then keeps its previous contents.
        boolean needsClear = true;

        if (resultPage != null)
        {
            // Null results count as zero.
            int length = resultPage.results != null ? resultPage.results.length : 0;
            boolean hasPaging = resultPage.nextPageToken != null && resultPage.nextPageToken.length() > 0;

            pageToken = resultPage.nextPageToken;
            // For example, 20 results with a token give 21 entries, one per row including the
            // loading row.
            int entries = length + (hasPaging ? 1 : 0);

            if (length > 0)
            {
                items.clear();
                Collections.addAll(items, resultPage.results);

                overflowStates = new boolean[entries];

                for (int index = 0; index < entries; ++index)
                    overflowStates[index] = false;

                if (hasPaging)
                {
                    MediaItem pagingItem = new MediaItem();
                    pagingItem.isPlaceholder = true;
                    items.add(pagingItem);
                }

                needsClear = false;
            }
        }

        if (needsClear)
            items.clear();
    }


    /**
     * Provides the type of view for a position.
     * @param position child at a location within the list.
     * @return view type.
     */
    @Override
    public int getItemViewType(int position)
    {
        // Type 3 items show as video rows (view type 0). An item that is not isPlaceholder and has an
        // unlisted type also falls back to 0.
        int viewType = 0;

        if (items != null)
        {
            synchronized (items)
            {
                MediaItem item = items.get(position);

                if (item.isPlaceholder)
                    viewType = 3;
                else if (item.type == 1)
                    viewType = 1;
                else if (item.type == 2)
                    viewType = 2;
                else if (item.type == 3)
                    viewType = 0;
            }
        }

        return viewType;
    }


    /**
     * Call to get the number of items in the list.
     *
     * @return  integer.
     */
    @Override
    public int getItemCount()
    {
        if (items != null)
        {
            synchronized (items)
            {
                return items.size();
            }
        }

        return 0;
    }


    /**
     * Called to create a view holder type for a row in the list.  Depending on the view type a
     * different holder type is generated.
     *
     * @param parent parent containing view.
     * @return BaseViewHolder instance.
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType)
    {
        BaseViewHolder baseViewHolder = null;

        if (viewType == 0)
        {
            View view = inflater.inflate(R.layout.hqcp_video_view_holder,
                    parent, false);
            baseViewHolder = new HQCPVideoViewHolder(view);
        }
        else if (viewType == 1)
        {
            View view = inflater.inflate(R.layout.hqcp_auth_channel_view_holder,
                    parent, false);
            baseViewHolder = new SubscriptionViewHolder(view);
        }
        else if (viewType == 2)
        {
            View view = inflater.inflate(R.layout.hqcp_playlist_view_holder,
                    parent, false);
            baseViewHolder = new HQCPPlaylistViewHolder(view);
        }
        else if (viewType == 3)
        {
            View view = inflater.inflate(R.layout.hqcp_section_item_loading,
                    parent, false);
            baseViewHolder = new LoadingViewHolder(view);
        }

        return baseViewHolder;
    }


    /**
     * Called to bind a view to a ViewHolder object (which is managed by RecyclerView).
     *
     * @param viewHolder view holder
     * @param position   position of item in list
     */
    public void bindHolder(@NonNull BaseViewHolder viewHolder, int position)
    {
        int viewType = getItemViewType(position);

        // Holders are cast without a class check. This relies on RecyclerView giving back a holder
        // made for the same view type.
        if (viewType == 0)
        {
            HQCPVideoViewHolder holder = (HQCPVideoViewHolder) viewHolder;
            // The state goes in as a new one-element array. overflowStates changes only through
            // onOverflowStateChange.
            boolean[] overflow = {overflowStates[position]};
            holder.bindData(cacheStore, position, imageLoader, items.get(position), densityDpi, overflow, itemListener);
        }
        else if (viewType == 1)
        {
            SubscriptionViewHolder holder = (SubscriptionViewHolder) viewHolder;
            holder.bindData(imageLoader, items.get(position), densityDpi, entryActionListener);
        }
        else if (viewType == 2)
        {
            HQCPPlaylistViewHolder holder = (HQCPPlaylistViewHolder) viewHolder;
            holder.bindData(resources, cacheStore, position, imageLoader, items.get(position), densityDpi, itemListener);
        }
        else if (viewType == 3 && !loadRequested)
        {
            loadRequested = true;

            synchronized (items)
            {
                // loadNextPage runs while holding the items lock.
                loadNextPage(pageToken, playlist);
            }
        }
    }

    protected abstract void loadNextPage(String nextPageToken, ResultPage resultPage);

    /**
     * Called when a ViewHolder is recycled so that the holder can reset its views and
     * release resources.
     *
     * @param viewHolder view holder
     */
    public void destroyHolder(@NonNull BaseViewHolder viewHolder)
    {
        viewHolder.destroy();
    }


    /**
     * Call to update the adapter with a new page of results.
     *
     * @param resultPage new page of results.
     */
    protected void updatePlaylist(ResultPage resultPage)
    {
        // A null page is stored and empties the list. loadRequested is still cleared afterwards so
        // the loading row can retry.
        this.playlist = resultPage;

        synchronized (items)
        {
            populateItems(resultPage);
            notifyDataSetChanged();
        }

        loadRequested = false;
    }


    /**
     * Call to remove a media item.
     *
     * @param location   item location to remove.
     */
    private void removeItem(int location)
    {
        if (this.items != null)
        {
            synchronized (this.items)
            {
                if (location >= 0 && location < this.items.size())
                {
                    // Only items shrinks, and rows after location shift down by one.
                    this.items.remove(location);
                    notifyItemRemoved(location);
                }
            }
        }
    }


    /**
     * Relays clicks from channel view holders to the adapter listener.
     */
    private final SectionClickListener entryActionListener = new SectionClickListener()
    {
        /**
         * Called when the thumbnail of an item is clicked.
         * @param mediaItem object.
         */
        @Override
        public void onSectionThumbClick(MediaItem mediaItem, ScreenUtils.ViewBounds bounds)
        {
            // Clicking a channel thumbnail reports the item as hidden.
            if (mediaItem != null && listener != null)
                listener.onItemHidden(mediaItem);
        }

        /**
         * Called when an item is clicked.
         * @param mediaItem item to process.
         */
        @Override
        public void onSectionClick(MediaItem mediaItem)
        {
            // Clicking a channel row pins it, but unlike action 11 the row stays in the list.
            if (mediaItem != null && listener != null)
                listener.onItemPinned(mediaItem);
        }
    };


    /**
     * Handler called when various item actions occur.
     */
    private final BaseViewHolder.SingleViewHolderEventListener itemListener = new BaseViewHolder.SingleViewHolderEventListener()
    {
        @Override
        public void onActionClick(byte actionByte, int location)
        {
            synchronized (items)
            {
                if (location >= 0 && location < items.size() && listener != null)
                {
                    // Action codes: 4 select, 2 remove, 0 add, 1 show, 11 pin and remove. Any
                    // other code is ignored.
                    if (actionByte == 4)
                    {
                        listener.onItemSelected(items.get(location));
                    }
                    else if (actionByte == 2)
                    {
                        listener.onItemRemoved(items.get(location));
                    }
                    else if (actionByte == 0)
                    {
                        listener.onItemAdded(items.get(location));
                    }
                    else if (actionByte == 1)
                    {
                        listener.onItemShown(items.get(location));
                    }
                    else if (actionByte == 11)
                    {
                        listener.onItemPinned(items.get(location));
                        // The listener sees the item before it leaves the list. Java locks are
                        // reentrant, so removeItem can take the items lock again here.
                        removeItem(location);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int location)
        {
            onItemClick(location, null);
        }

        @Override
        public void onItemClick(int location, ScreenUtils.ViewBounds viewBounds)
        {
            synchronized (items)
            {
                if (location >= 0 && location < items.size() && listener != null)
                {
                    MediaItem item = items.get(location);

                    // Type 1 hides, 2 focuses and 3 acts with the view bounds. Other types do
                    // nothing.
                    if (item.type == 1)
                        listener.onItemHidden(item);
                    else if (item.type == 2)
                        listener.onItemFocused(item);
                    else if (item.type == 3)
                        listener.onItemAction(item, viewBounds);
                }
            }
        }


        @Override
        public void onItemClick(int location, ScreenUtils.ViewBounds viewBounds, BaseViewHolder.TransitionReadyListener readyListener)
        {
            // readyListener is not called here. The click is handled like a plain bounds click.
            onItemClick(location, viewBounds);
        }


        @Override
        public void onOverflowStateChange(boolean state, int location)
        {
            // The array is replaced when a page loads, so a location from an older page may be out
            // of range.
            if (overflowStates != null && location >= 0 && location < overflowStates.length)
                overflowStates[location] = state;
        }
    };
}
