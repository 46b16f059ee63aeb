package com.brivevio.caster.vimeo.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.viewholders.HQCPChannelViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPPlaylistViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPVideoViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;
import com.brivevio.caster.vimeo.holders.HeaderViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base adapter for one feed section. Position 0 is always the header, and positions 1..n map to
 * items[0..n-1]. When the title is non-empty, the list ends with a sentinel item flagged
 * isSelected. That sentinel renders as the loading row, and binding it calls loadMore(). New data
 * comes back through updateSection().
 */
public abstract class HqcpSectionAdapter extends RecyclerView.Adapter
{
    // constants
    static final byte TYPE_PREVIEW = 0;
    static final byte TYPE_VIDEO = 1;
    static final byte TYPE_CHANNEL = 2;
    static final byte TYPE_PLAYLIST = 3;
    static final byte TYPE_LOADING = 4;

    // data
    private final ArrayList<FeedJson.MediaItem> items = new ArrayList<>();
    private final String sectionKey;
    private String sectionTitle;
    private final FeedJson.ChannelInfo section;

    // other
    private final AnimationConfig.Timings config;
    private LayoutInflater inflater;
    private ItemActionListener listener;
    private ImageLoader imageLoader;

    // resources and data
    private final int loadingColor;
    private final boolean isTablet;
    private final Context context;
    private final byte type;
    private final Resources resources;
    /**
     * Set when the loading row starts loadMore() and cleared only by updateSection(), so only one
     * request runs at a time.
     */
    private boolean loading = false;
    private final int displayDensity;

    // tracks if an overflow is enabled or disabled for respective view holders
    private boolean[] overflowStates;

    /*
        Handles click, action and overflow state events coming from the
        item view holders.
     */
    private final BaseViewHolder.SingleViewHolderEventListener viewHolderListener = new BaseViewHolder.SingleViewHolderEventListener()
    {
        @Override
        public void onItemClick(int index)
        {
            // Without bounds, onVideoClick receives null bounds.
            onItemClick(index, null);
        }

        @Override
        public void onActionClick(byte action, int index)
        {
            synchronized(items)
            {
                // Indexes handed to the holders are already header-adjusted, so they address items
                // directly. A stale index from before a data swap is ignored.
                if (index < 0 || index >= items.size())
                {
                    return;
                }

                FeedJson.MediaItem item = items.get(index);

                // action ids: 4 pin, 2 favorite, 0 hide, 1 download
                if (action == 4)
                {
                    if (listener != null)
                    {
                        listener.onItemPin(item);
                    }
                }
                else if (action == 2)
                {
                    if (listener != null)
                    {
                        listener.onItemFavorite(item);
                    }
                }
                else if (action == 0)
                {
                    if (listener != null)
                    {
                        listener.onItemHide(item);
                    }
                }
                else if (action == 1)
                {
                    if (listener != null)
                    {
                        listener.onItemDownload(item);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int index, ScreenUtils.ViewBounds bounds)
        {
            synchronized(items)
            {
                if (index < 0 || index >= items.size())
                {
                    return;
                }

                if (listener != null)
                {
                    FeedJson.MediaItem item = items.get(index);

                    // item types: 1 channel, 2 playlist, 3 video
                    if (item.type == 1)
                    {
                        listener.onChannelClick(item);
                    }
                    else if (item.type == 2)
                    {
                        listener.onPlaylistClick(item);
                    }
                    else if (item.type == 3)
                    {
                        listener.onVideoClick(item, bounds);
                    }
                }
            }
        }

        @Override
        public void onOverflowStateChange(boolean state, int index)
        {
            // overflowStates stays null until the first non-empty data set, and its size includes
            // the loading slot.
            if (overflowStates == null || index < 0 || index >= overflowStates.length)
            {
                return;
            }

            overflowStates[index] = state;
        }

        @Override
        public void onItemClick(int index, ScreenUtils.ViewBounds bounds, BaseViewHolder.TransitionReadyListener transitionReadyListener)
        {
            // The transition listener is not used; the click is handled like a plain click with
            // bounds.
            onItemClick(index, bounds);
        }
    };

    /*
        Override of the method called when a view holder is about to be
        rendered on user display.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position)
    {
        bindViewHolder((BaseViewHolder) rawHolder, position);
    }

    /*
        Called when the RecyclerView wants a view created.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup collection, int type)
    {
        return buildViewHolder(collection, type);
    }

    /*
        Override for handling view holder recycle operations.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
        recycleViewHolder((BaseViewHolder) holder);
    }

    /*
        Constructor.
     */
    HqcpSectionAdapter(Context context, byte type, String sectionTitle, FeedJson.ChannelInfo section, String channelId, FeedJson.MediaItem[] items, ItemActionListener listener, int loadingPrimaryColor)
    {
        super();

        // applyItems only touches items, sectionTitle and overflowStates, so it does not depend on
        // the fields assigned below.
        applyItems(sectionTitle, items);

        this.context = context;
        this.resources = context.getResources();
        this.section = section;
        this.type = type;
        this.sectionKey = channelId;
        // Owned by this adapter and freed in release().
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.isTablet = context.getResources().getBoolean(R.bool.isTablet);
        this.displayDensity = context.getResources().getDisplayMetrics().densityDpi;
        this.config = AnimationConfig.getInstance().getTimings();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadingColor = loadingPrimaryColor;
    }

    /*
        Called when needing to break object bindings to app Context to
        prevent memory leaks. Also helps clean up some memory objects.
     */
    public void release()
    {
        // inflater is null after this, so buildViewHolder() must not be called again.
        this.listener = null;
        this.inflater = null;

        if (imageLoader != null)
        {
            imageLoader.release();
        }

        this.imageLoader = null;
    }

    /*
        Setup method for updating the listener.

        @param listener used to handle click events.
     */
    public void setListener(ItemActionListener listener)
    {
        this.listener = listener;
    }

    /*
        Internal method for updating the internal data set.
    */
    private void applyItems(String sectionTitle, FeedJson.MediaItem[] raw)
    {
        boolean bad = true;
        int length = 0, offset = 0;

        if (raw != null)
        {
            length = raw.length;
            // A non-empty title reserves one extra slot for the loading sentinel.
            offset = sectionTitle != null && sectionTitle.length() > 0 ? 1 : 0;
            bad = false;

            this.sectionTitle = sectionTitle;

            // apply the data
            length += offset;

            // Only a non-empty array replaces the data. A null or empty array clears items but
            // leaves overflowStates as it was. Example: 5 items with a title give length 6, so
            // items holds 5 media entries plus the sentinel, overflowStates has 6 slots, and
            // getItemCount() reports 7 with the header.
            if ((length - offset) > 0)
            {
                // clear out the items, add the new data
                this.items.clear();
                Collections.addAll(this.items, raw);

                // update overflow states
                this.overflowStates = new boolean[length];

                for (int i=0; i<length; i++)
                {
                    this.overflowStates[i] = false;
                }

                if (offset > 0)
                {
                    // getItemViewType() maps isSelected to TYPE_LOADING. The sentinel is added
                    // after the media items, so the loading row is always last.
                    FeedJson.MediaItem loadingPreview = new FeedJson.MediaItem();
                    loadingPreview.isSelected = true;

                    this.items.add(loadingPreview);
                }
            }
            else
            {
                bad = true;
            }
        }

        if (bad)
        {
            this.items.clear();
        }
    }

    /*
        Override for getting the view type at a certain index in the
        data set.
     */
    @Override
    public int getItemViewType(int index)
    {
        // the header is the first view part of the viewer
        if (index == 0)
        {
            return TYPE_PREVIEW;
        }

        // otherwise, subst size by 1 for index
        index--;

        // Items whose type is not 1, 2 or 3 fall through to TYPE_PREVIEW and are built and bound
        // as a header.
        if (items != null)
        {
            synchronized(items)
            {
                // index now addresses items. getItemCount() is items.size() + 1, so positions
                // 1..size map to 0..size-1.
                FeedJson.MediaItem item = items.get(index);

                // item types: 1 channel, 2 playlist, 3 video
                if (item.isSelected)
                {
                    // isSelected is checked before type, so the sentinel becomes the loading row
                    // whatever its type.
                    return TYPE_LOADING;
                }
                else if (item.type == 3)
                {
                    return TYPE_VIDEO;
                }
                else if (item.type == 1)
                {
                    return TYPE_CHANNEL;
                }
                else if (item.type == 2)
                {
                    return TYPE_PLAYLIST;
                }
            }
        }

        // default type, will just display header
        return TYPE_PREVIEW;
    }

    /*
        Override to get the adapters item count.
     */
    @Override
    public int getItemCount()
    {
        if (items != null)
        {
            synchronized(items)
            {
                // +1 for the header row, which is counted even when items is empty.
                return items.size() + 1;
            }
        }

        return 0;
    }

    /*
        Reassigns data to the view holder, or rather any view
        connected to the view holder.
     */
    public void bindViewHolder(@NonNull BaseViewHolder holder, int index)
    {
        // extract the type
        int type = getItemViewType(index);

        // account for the header
        index--;

        // extract the item
        FeedJson.MediaItem item = null;

        synchronized(items)
        {
            // The header is bound with this.type, the section type given to the constructor, not
            // the local view type.
            if (type != TYPE_PREVIEW)
            {
                // index has already been shifted past the header, so it addresses items directly.
                item = items.get(index);
            }
        }

        // handle header view creation
        if (type == TYPE_PREVIEW)
        {
            ((HeaderViewHolder) holder).bind(context, this.type, section, sectionKey, imageLoader, listener, isTablet);
        }
        else if (type == TYPE_VIDEO)
        {
            HQCPVideoViewHolder videoHolder = (HQCPVideoViewHolder) holder;
            boolean[] data = new boolean[1];
            // The holder receives a fresh one-element array holding its overflow flag. Changes
            // come back through onOverflowStateChange(), which writes overflowStates.
            data[0] = overflowStates[index];

            videoHolder.bindData(config, index, imageLoader, item, displayDensity, data, viewHolderListener);
        }
        else if (type == TYPE_CHANNEL)
        {
            ((HQCPChannelViewHolder) holder).bindData(index, imageLoader, item, displayDensity, viewHolderListener);
        }
        else if (type == TYPE_PLAYLIST)
        {
            ((HQCPPlaylistViewHolder) holder).bindData(resources, config, index, imageLoader, item, displayDensity, viewHolderListener);
        }
        else if (type == TYPE_LOADING)
        {
            // update end view
            ((LoadingViewHolder) holder).setColor(loadingColor);

            // check if needing to load more
            if (( ! loading))
            {
                // Set before loadMore() so rebinding the loading row does not start a second
                // request.
                loading = true;

                synchronized(items)
                {
                    // loadMore() runs while holding the items lock. Java locks are reentrant, so a
                    // subclass that answers on the same thread can call updateSection() without
                    // blocking.
                    loadMore(sectionTitle);
                }
            }
        }
    }

    /*
        Unassigns extra information and views from the view
        holders.
     */
    public void recycleViewHolder(@NonNull BaseViewHolder holder)
    {
        // release all views nested underneath the view holder to avoid memory leaks
        holder.destroy();
    }

    /*
        Updates the data within the adapter.

        @param title - section title, a non-empty value adds a loading item
        @param items - the items that appear in the viewer
     */
    void updateSection(String title, FeedJson.MediaItem[] items)
    {
        synchronized(this.items)
        {
            applyItems(title, items);
            // Notified inside the lock, so a bind cannot run between the swap and the
            // notification.
            notifyDataSetChanged();
        }

        // Cleared only after the new data is in place, so the next bound loading row can request
        // more.
        loading = false;
    }

    /*
        Called when a new view holder is needed.

        @param parent - the parent ViewGroup
        @param type - the view type, see above
     */
    @NonNull
    public BaseViewHolder buildViewHolder(@NonNull ViewGroup parent, int type)
    {
        BaseViewHolder base = null;
        View view;

        if (type == TYPE_PREVIEW)
        {
            view = inflater.inflate(R.layout.vimeo_header_view_holder, parent, false);

            base = new HeaderViewHolder(view);
        }
        else if (type == TYPE_VIDEO)
        {
            view = inflater.inflate(R.layout.hqcp_video_view_holder, parent, false);

            base = new HQCPVideoViewHolder(view);
        }
        else if (type == TYPE_CHANNEL)
        {
            view = inflater.inflate(R.layout.hqcp_channel_view_holder, parent, false);

            base = new HQCPChannelViewHolder((view));
        }
        else if (type == TYPE_PLAYLIST)
        {
            view = inflater.inflate(R.layout.hqcp_playlist_view_holder, parent, false);

            base = new HQCPPlaylistViewHolder((view));
        }
        else if (type == TYPE_LOADING)
        {
            view = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);

            base = new LoadingViewHolder((view));
        }

        return base;
    }

    /*
        Called when a need to load more items arises.

        @param title - current section title
     */
    protected abstract void loadMore(String title);

    /*
        Interface for handing out item action events to implementers like a
        Fragment or Activity.
     */
    public interface ItemActionListener
    {
        boolean isOverflowEnabled();
        boolean canLoadMore();

        void onChannelClick(FeedJson.MediaItem channel);
        void onPlaylistClick(FeedJson.MediaItem playlist);
        void onVideoClick(FeedJson.MediaItem video, ScreenUtils.ViewBounds data);

        void onItemPin(FeedJson.MediaItem item);
        void onItemFavorite(FeedJson.MediaItem item);
        void onItemHide(FeedJson.MediaItem item);
        void onItemDownload(FeedJson.MediaItem item);
    }
}
