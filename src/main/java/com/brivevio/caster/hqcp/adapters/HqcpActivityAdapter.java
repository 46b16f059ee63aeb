package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.FeedTypes;
import com.brivevio.caster.hqcp.viewholders.HQCPAccountHeaderViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPActivityChannelViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPActivityMediaViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;
import com.brivevio.caster.youtube.api.YouTubeParser.ActivityItem;
import com.brivevio.caster.youtube.api.YouTubeParser.ChannelInfo;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;

import java.util.ArrayList;

/**
 * Adapter used to list a users authorized channel activity.
 * View types: 0 account header, 1 media activity, 2 channel activity, 3 loading row.
 */
public abstract class HqcpActivityAdapter extends RecyclerView.Adapter
{
    /**
     * Row list shared by all positions and used as the lock. Index 0 is a blank header placeholder
     * and an optional last entry with selected marks the loading row.
     */
    private final ArrayList<ActivityItem> items = new ArrayList<>();
    private Context context;
    private ResultPage playlist;
    private LayoutInflater inflater;
    private boolean loadRequested = false;
    private final ChannelInfo accountInfo;
    private ImageLoader imageLoader;
    private PageFragment.Listener listener;
    private String pageToken;
    private AnimationConfig.Timings cacheStore;
    /**
     * One overflow flag per row, including the header and loading rows, so indexes match adapter
     * positions.
     */
    private boolean[] overflowStates;
    private final int accentColor;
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
     * Constructor that builds a new HqcpActivityAdapter object
     *
     * @param context context used to create layout inflater, image loader, and obtain resources for the adapter.
     * @param resultPage the page holding the activity items plus pagination token.
     * @param list    list of ActivityItems for this account.
     * @param account account information to display to user.
     * @param gridListener listener for item events.
     * @param accentColor the accent color for this app (material properties).
     */
    protected HqcpActivityAdapter(Context context,
                                  ResultPage resultPage,
                                  ActivityItem[] list,
                                  ChannelInfo account,
                                  PageFragment.Listener gridListener,
                                  int accentColor)
    {
        this.accentColor = accentColor;
        this.context = context;
        this.playlist = resultPage;
        // Must run after context is assigned, because populateItems passes context to
        // FeedTypes.feedTitle.
        populateItems(resultPage, list);
        this.accountInfo = account;
        this.listener = gridListener;
        imageLoader = new ImageLoader(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        cacheStore = AnimationConfig.getInstance().getTimings();
    }


    /**
     * Call to release listeners, image loader and views.
     */
    public void release()
    {
        context = null;
        inflater = null;
        if (imageLoader != null)
            imageLoader.release();

        imageLoader = null;
        listener = null;
        cacheStore = null;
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
     * Generate ActivityItem list.
     *
     * @param dataList ActivityItem[] list.
     * @param resultPage the page holding all activity items plus pagination token.
     */
    private void populateItems(ResultPage resultPage, ActivityItem[] dataList)
    {
        // A null list leaves items, pageToken and overflowStates unchanged. When the list is
        // non-null, resultPage must be non-null too.
        if (dataList != null)
        {
            int entries = 0;
            boolean hasPaging;

            entries = dataList.length;

            // Items are rebuilt from this page alone, so earlier rows are replaced rather than
            // kept.
            items.clear();

            // first entry is the account header.
            ActivityItem account = new ActivityItem();
            // The placeholder keeps each activity at the same index as its adapter position, so
            // data rows start at position 1.
            items.add(account);

            for (ActivityItem entry : dataList)
            {
                // set feed title.
                entry.title = FeedTypes.feedTitle(context, entry.type, entry.title);
                items.add(entry);
            }

            // An empty token counts as no further pages, so no loading row is added.
            hasPaging = resultPage.nextPageToken != null && resultPage.nextPageToken.length() > 0;
            pageToken = resultPage.nextPageToken;

            if (hasPaging)
            {
                ActivityItem paging = new ActivityItem();
                paging.selected = true;

                items.add(paging);
            }

            // Adds the header row and the optional loading row. For example, 10 activities with a
            // token give 12, which equals items.size().
            entries += hasPaging ? 2 : 1;

            overflowStates = new boolean[entries];

            for (int index = 0; index < entries; ++index)
                overflowStates[index] = false;
        }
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
     * Provides the type of view for a position.
     * @param position child at a location within the list.
     * @return view type.
     */
    @Override
    public int getItemViewType(int position)
    {
        // Position 0 is always the account header and never reads items.
        return position > 0 ? viewTypeAt(position) : 0;
    }


    private int viewTypeAt(int position)
    {
        if (items != null)
        {
            synchronized (items)
            {
                // selected is checked first, so the loading row is type 3 whatever its subType. Any
                // subType other than 1 is shown as media.
                if (items.get(position).selected)
                    return 3;
                else
                    return items.get(position).subType == 1 ? 2 : 1;
            }
        }

        return 0;
    }


    /**
     * Call to create a view holder.
     *
     * @param parent parent containing view.
     * @return BaseViewHolder instance.
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent,
                                       int viewType)
    {
        BaseViewHolder baseViewHolder = null;

        // Every value getItemViewType can return, 0 to 3, has a branch here.
        if (viewType == 0)
        {
            View view = inflater.inflate(R.layout.hqcp_account_header_view_holder,
                    parent, false);
            baseViewHolder = new HQCPAccountHeaderViewHolder(view);
        }
        else if (viewType == 2)
        {
            View view = inflater.inflate(R.layout.hqcp_activity_channel_view_holder,
                    parent, false);
            baseViewHolder = new HQCPActivityChannelViewHolder(view);
        }
        else if (viewType == 1)
        {
            View view = inflater.inflate(R.layout.hqcp_activity_media_view_holder,
                    parent, false);
            baseViewHolder = new HQCPActivityMediaViewHolder(view);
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
     * Call to bind the view to a ViewHolder.
     *
     * @param viewHolder view holder
     * @param position   position of item in list
     */
    public void bindHolder(@NonNull BaseViewHolder viewHolder, int position)
    {
        // The type comes from the position and is checked against the holder class. A holder of
        // another class is left unbound.
        int viewType = getItemViewType(position);

        if (viewType == 0 && viewHolder instanceof HQCPAccountHeaderViewHolder)
        {
            HQCPAccountHeaderViewHolder holder = (HQCPAccountHeaderViewHolder) viewHolder;
            // The header binds accountInfo, not the placeholder item at index 0.
            holder.bindData(accountInfo, imageLoader, headerListener);
        }
        else if (viewType == 2 && viewHolder instanceof HQCPActivityChannelViewHolder)
        {
            HQCPActivityChannelViewHolder holder = (HQCPActivityChannelViewHolder) viewHolder;
            FeedJson.ActivityDisplay display = FeedJson.buildActivityDisplay(context, items.get(position));
            holder.bindData(position, imageLoader, FeedJson.youtubeToMedia(items.get(position)), densityDpi, display, itemListener);
        }
        else if (viewType == 1 && viewHolder instanceof HQCPActivityMediaViewHolder)
        {
            HQCPActivityMediaViewHolder holder = (HQCPActivityMediaViewHolder) viewHolder;
            FeedJson.ActivityDisplay display = FeedJson.buildActivityDisplay(context, items.get(position));
            // The state goes in as a new one-element array. overflowStates changes only through
            // onOverflowStateChange.
            boolean[] overflow = {overflowStates[position]};
            holder.bindData(cacheStore, position, imageLoader, FeedJson.youtubeToMedia(items.get(position)), densityDpi, display, overflow, itemListener);
        }
        else if (viewType == 3 && viewHolder instanceof LoadingViewHolder)
        {
            LoadingViewHolder holder = (LoadingViewHolder) viewHolder;
            holder.setColor(this.accentColor);

            // Rebinding the loading row while scrolling must not request the same page twice. The
            // flag is cleared only in updatePlaylist.
            if (!loadRequested)
            {
                loadRequested = true;

                synchronized (items)
                {
                    // loadNextPage runs while holding the items lock.
                    loadNextPage(pageToken, playlist);
                }
            }
        }
    }

    /**
     * Called once per pending page with the stored token and the current page. updatePlaylist must
     * follow before another request can start.
     */
    protected abstract void loadNextPage(String nextPageToken, ResultPage resultPage);

    /**
     * Called when the view holder has been recycled so that the holder can reset its views
     * and release resources.
     * @param viewHolder view holder
     */
    public void destroyHolder(@NonNull BaseViewHolder viewHolder)
    {
        viewHolder.destroy();
    }


    /**
     * Call to update the adapter with a new page of activity. Typically this method is called
     * when additional content is prepared for the adapter.
     *
     * @param resultPage page of activity results.
     */
    protected void updatePlaylist(ResultPage resultPage)
    {
        if (resultPage != null)
        {
            this.playlist = resultPage;

            synchronized (items)
            {
                // A page with null activities leaves the rows unchanged, but the
                // data-set-changed notice is still sent.
                populateItems(resultPage, resultPage.activities);
                notifyDataSetChanged();
            }
        }

        // Cleared even for a null page, so the next bind of the loading row retries the request.
        loadRequested = false;
    }


    /**
     * Call to handle actions associated with a HeaderViewHolder.
     */
    private final BaseViewHolder.HeaderViewHolderEventListener headerListener = new BaseViewHolder.HeaderViewHolderEventListener()
    {
        @Override
        public boolean onSubscriptionToggle()
        {
            // Toggling subscription is not handled for this list and always reports false.
            return false;
        }


        @Override
        public void onSignout()
        {
            // Signing out is reported to the listener as a refresh.
            if (listener != null)
                listener.onRefreshed();
       }
    };

    /**
     * Handler called when various item actions occur.
     */
    private final BaseViewHolder.SingleViewHolderEventListener itemListener = new BaseViewHolder.SingleViewHolderEventListener()
    {
        /**
         * Called to perform an action by type from an item at a known location.
         *
         * @param actionByte action type
         * @param location location into items array.
         */
        @Override
        public void onActionClick(byte actionByte, int location)
        {
            synchronized (items)
            {
                // listener is null after release, and the location may be stale after a new page
                // arrives, so both are checked.
                if (location >= 0 && location < items.size() && listener != null)
                {
                    // Action codes: 4 select, 2 remove, 0 add, 1 show. Any other code is ignored.
                    if (actionByte == 4)
                    {
                        listener.onItemSelected(FeedJson.youtubeToMedia(items.get(location)));
                    }
                    else if (actionByte == 2)
                    {
                        listener.onItemRemoved(FeedJson.youtubeToMedia(items.get(location)));
                    }
                    else if (actionByte == 0)
                    {
                        listener.onItemAdded(FeedJson.youtubeToMedia(items.get(location)));
                    }
                    else if (actionByte == 1)
                    {
                        listener.onItemShown(FeedJson.youtubeToMedia(items.get(location)));
                    }
                }
            }
        }


        /**
         * Called to perform an action from an item at a known location.
         *
         * @param location location into items array.
         * @param viewBounds bounds of the view relative to the device window.
         */
        @Override
        public void onItemClick(int location, ScreenUtils.ViewBounds viewBounds)
        {
            synchronized (items)
            {
                if (location >= 0 && location < items.size() && listener != null)
                {
                    ActivityItem item = items.get(location);

                    // subType 1 hides, 2 focuses and 3 acts with the view bounds. Other subTypes
                    // do nothing.
                    if (item.subType == 1)
                        listener.onItemHidden(FeedJson.youtubeToMedia(item));
                    else if (item.subType == 2)
                        listener.onItemFocused(FeedJson.youtubeToMedia(item));
                    else if (item.subType == 3)
                        listener.onItemAction(FeedJson.youtubeToMedia(item), viewBounds);
                }
            }
        }


        /**
         * Called to perform an action from an item at a known location.
         *
         * @param location location into items array.
         * @param readyListener listener to callback when transition is complete.
         * @param viewBounds bounds of the view relative to the device window.
         */
        @Override
        public void onItemClick(int location, ScreenUtils.ViewBounds viewBounds, BaseViewHolder.TransitionReadyListener readyListener)
        {
            // readyListener is not called here. The click is handled like a plain bounds click.
            onItemClick(location, viewBounds);
        }


        @Override
        public void onItemClick(int location)
        {
            // A click without bounds passes null bounds, which reach onItemAction for subType 3.
            onItemClick(location, null);
        }


        /**
         * Called to process an overflow action from an item.
         *
         * @param state new state.
         *              true is shown and false for hidden
         * @param location position of item in list.
         */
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
