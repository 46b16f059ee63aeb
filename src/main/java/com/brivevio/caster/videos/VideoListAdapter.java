/*
 * Backs a RecyclerView of video items, choosing between two holder classes from the layout mode
 * and, once known, each video's dimensions. The constructor or reset installs the items through
 * setItems, which sizes the per-position arrays for overflow state, video details, loaded and
 * bound flags to match. setDisplayImage stores details as they arrive and calls notifyItemChanged,
 * which can change an item's view type and rebinds it with the new details. Holder events come
 * back through the internal ItemBindListener, which updates overflow and loaded state and forwards
 * actions and clicks to the activity's VideoActionListener. release drops the inflater and loader,
 * so reset must run before holders are created or bound again.
 */
package com.brivevio.caster.videos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.videos.holders.VideoCardViewHolder;
import com.brivevio.caster.videos.holders.VideoListViewHolder;
import com.brivevio.caster.videos.thumbs.VideoInfoTask;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Adapter for the video browser, switching between grid and list layouts.
 * Item events are forwarded to the activity through
 * VideoBrowserActivity.VideoActionListener.
 */
public class VideoListAdapter extends RecyclerView.Adapter {

    // handle events from the current view holder.
    public interface ItemBindListener extends BaseViewHolder.SingleViewHolderEventListener {

        /**
         * Called when the item at the given position has finished loading.
         */
        void onItemBound(int position);
    }

    // Internal callbacks from the view holder.
    private final ItemBindListener callbacks = new ItemBindListener() {

        // Holders report here when their item has loaded; markLoaded range-checks the position.
        @Override
        public void onItemBound(int position) {
            markLoaded(position);
        }

        @Override
        public void onActionClick(byte actionType, int position) {

            // A null item array or an out-of-range position is ignored, so no listener sees an
            // invalid index.
            if (items != null && position >= 0 && position < items.length) {

                // Any action closes the item's overflow menu first, so a later rebind shows it
                // closed.
                onOverflowStateChange(false, position);

                // Action codes map to listener calls: 4 to onRemoveFromLibrary, 2 to
                // onAddToLibrary, 0 to onFavouriteAdded and 1 to onFavouriteRemoved; any other
                // code only closes the overflow.
                if (actionType == 4) {

                    if (browserListener != null) {
                        browserListener.onRemoveFromLibrary(position);
                    }

                } else if (actionType == 2) {

                    if (browserListener != null) {
                        browserListener.onAddToLibrary(position);
                    }

                } else if (actionType == 0) {

                    if (browserListener != null) {
                        browserListener.onFavouriteAdded(position);
                    }

                } else if (actionType == 1) {

                    if (browserListener != null) {
                        browserListener.onFavouriteRemoved(position);
                    }
                }
            }
        }

        @Override
        public void onItemClick(int position) {
            // The shorter overloads delegate here with null bounds and a null transition listener.
            onItemClick(position, null, null);
        }

        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds pos) {
            onItemClick(position, pos, null);
        }

        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds pos, BaseViewHolder.TransitionReadyListener transfer) {

            // Playback is handed to the activity with the position and the clicked view's bounds.
            if (browserListener != null) {
                browserListener.onPlayVideo(position, pos);
            }
        }

        @Override
        public void onOverflowStateChange(boolean open, int position) {

            // Overflow state is kept per position so bindHolder can restore an open menu when a
            // card holder is rebound; out-of-range positions are dropped.
            if (overflowOpen != null) {

                if (position >= 0 && position < overflowOpen.length) {
                    overflowOpen[position] = open;
                }
            }
        }
    };

    private Context context;
    private LayoutInflater inflater;
    /**
     * Mode 0 uses the landscape grid and may switch items to the portrait grid; any other mode
     * uses the list layout.
     */
    private byte layoutMode;
    private byte columns;
    private VideoBrowserActivity.VideoActionListener browserListener;
    private ImageLoader thumbnailLoader;

    // video details per item, filled in as they arrive
    private VideoInfoTask.VideoInfo[] itemDetails;
    /**
     * overflowOpen, itemDetails, loaded and bound all have one entry per item, rebuilt together by
     * setItems.
     */
    private boolean[] overflowOpen;
    private UnifiedListItem[] items;

    // Is loaded?
    private boolean[] loaded;

    // Have we been bound yet?
    private boolean[] bound;

    /**
     * Timings are read once in the constructor and shared by every holder; reset does not refresh
     * them.
     */
    private final AnimationConfig.Timings imageOptions;
    /**
     * Positions below this count are bound as featured, so a count of 3 marks positions 0 to 2;
     * reset keeps it.
     */
    private final int featuredCount;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from inflateViewHolder.
        bindHolder((BaseViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Recycled holders go to recycleViewHolder, which destroys them.
        recycleViewHolder((BaseViewHolder) holder);
    }

    /**
     * Adapter for the content of the video view.
     *
     * @param layer Context used for inflating and loading.
     * @param items Array of unified items.
     * @param columns Column setting passed on to the view holders.
     * @param layoutMode Layout mode deciding which views are used.
     * @param featuredCount Featured items count.
     * @param listener Callback interface.
     */
    VideoListAdapter(Context layer, UnifiedListItem[] items, byte columns, byte layoutMode,
                     int featuredCount, VideoBrowserActivity.VideoActionListener listener) {

        // The context must be set before the inflater and thumbnail loader are obtained from it at
        // the end.
        this.context = layer;

        setItems(items);

        imageOptions = AnimationConfig.getInstance().getTimings();

        this.columns = columns;
        this.layoutMode = layoutMode;

        // activity contains callbacks for actual actions on items.
        this.browserListener = listener;

        this.featuredCount = featuredCount;

        // Both the inflater and thumbnailLoader are dropped by release and recreated by reset.
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbnailLoader = new ImageLoader(this.context);
    }

    private void setItems(UnifiedListItem[] items) {

        int count;

        this.items = items;
        // A null array is accepted and gives zero-length state arrays, matching getItemCount of 0.
        count = this.items != null ? this.items.length : 0;

        // Every per-position array is rebuilt, so flags and details from a previous item set are
        // discarded; new arrays already hold false and null, and the loops make that explicit.
        overflowOpen = new boolean[count];

        for (int i = 0; i < count; i++) {
            overflowOpen[i] = false;
        }

        itemDetails = new VideoInfoTask.VideoInfo[count];

        for (int i = 0; i < count; i++) {
            itemDetails[i] = null;
        }

        loaded = new boolean[count];

        for (int i = 0; i < count; i++) {
            loaded[i] = false;
        }

        bound = new boolean[count];

        for (int i = 0; i < count; i++) {
            bound[i] = false;
        }
    }

    public void release() {

        context = null;
        browserListener = null;
        inflater = null;

        // Items are left in place, so getItemCount still reports the old count after release.
        thumbnailLoader.release();
        thumbnailLoader = null;
    }

    public void reset(UnifiedListItem[] items, Context context, VideoBrowserActivity.VideoActionListener callbacks,
                      byte layout, byte columns) {

        // Unlike the constructor, reset keeps imageOptions and featuredCount; context is set first
        // because the inflater and loader below depend on it.
        this.context = context;
        setItems(items);
        this.browserListener = callbacks;

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbnailLoader = new ImageLoader(this.context);

        this.layoutMode = layout;
        this.columns = columns;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.length : 0;
    }

    private void markLoaded(int position) {

        boolean ready;

        // Positions come from holders, so both loaded and bound are range-checked before the
        // position is marked loaded and onLoadingRequested is sent to the activity while ready
        // stays true.
        if (loaded != null && position >= 0 && position < loaded.length && position < bound.length) {

            loaded[position] = true;
            ready = true;

            for (boolean l : bound) {

                if (l && !loaded[position]) {
                    ready = false;
                    break;
                }
            }

            if (ready) {

                if (browserListener != null) {
                    browserListener.onLoadingRequested();
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        // in layout mode 0, items with known details may use the second view type
        if (layoutMode == 0 && itemDetails[position] != null) {

            // Type 1 is chosen only when imageLayoutType returns 0 for the known width and height;
            // until setDisplayImage supplies details, every item is type 0.
            if (BaseViewHolder.imageLayoutType(itemDetails[position].width, itemDetails[position].height)
                    == 0) {
                return 1;
            } else {
                return 0;
            }


        } else {
            return 0;
        }
    }

    @NonNull
    public BaseViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View base;

        // the second view type always uses the portrait grid layout, except in layout mode 1.
        if (viewType != 0 && layoutMode != 1) {

            // Reached only in layout mode 0, since other modes never produce a nonzero view type;
            // this gives a VideoListViewHolder on the portrait grid.
            base = inflater.inflate(R.layout.media_video_port_grid_view_holder, parent,
                    false);

            return new VideoListViewHolder(base, imageOptions,
                    ViewUtils.resolveColor(context.getResources(), R.color.primary_white),
                    false, columns);
        }

        // Type 0 uses the landscape grid in mode 0 and the list layout otherwise, and the card
        // holder also receives layoutMode.
        base = inflater.inflate(layoutMode == 0 ? R.layout.media_video_land_grid_view_holder
                : R.layout.media_video_list_view_holder, parent, false);

        return new VideoCardViewHolder(base, imageOptions,
                ViewUtils.resolveColor(context.getResources(), R.color.primary_white),
                false, layoutMode, columns);
    }

    // binds the item and, once known, its video details to the holder.
    public void bindHolder(@NonNull BaseViewHolder holder, int position) {

        // The type is recomputed here, and a holder whose class does not match that type is left
        // unbound.
        int type = getItemViewType(position);

        if (type == 0 && holder instanceof VideoCardViewHolder) {

            final boolean featured;
            VideoCardViewHolder reference;

            reference = (VideoCardViewHolder)holder;

            // mark item as bound.
            if (bound != null && position >= 0 && position < bound.length) {
                // bound is set before bindItem runs, so markLoaded already sees it set when this
                // holder reports its load.
                bound[position] = true;
            }

            featured =  position < featuredCount;

            // The last-position flag is true only at items.length - 1, such as position 9 of 10
            // items, and the stored overflow state lets the holder reopen a menu left open.
            reference.bindItem(context, position, thumbnailLoader,
                    items[position], featured,
                    position == (items.length - 1), overflowOpen[position], callbacks);

            // Details are applied only when they have already arrived; later arrivals rebind
            // through notifyItemChanged in setDisplayImage.
            if (itemDetails != null && position < itemDetails.length && itemDetails[position] != null) {
                reference.bindVideoInfo(context, itemDetails[position]);
            }

        } else if (type == 1 && holder instanceof VideoListViewHolder) {

            final boolean featured;
            VideoListViewHolder reference;

            reference = (VideoListViewHolder)holder;

            if (bound != null && position >= 0 && position < bound.length) {
                bound[position] = true;
            }

            featured =  position < featuredCount;

            // The list holder receives no overflow state, unlike the card holder.
            reference.bindItem(context, position, thumbnailLoader, items[position],
                    featured, position == (items.length - 1), callbacks);

            if (itemDetails != null && position < itemDetails.length && itemDetails[position] != null) {
                reference.bindVideoInfo(context, itemDetails[position]);
            }
        }
    }

    void setDisplayImage(VideoInfoTask.VideoInfo info, String imagePath) {

        if (info != null) {

            // An image path already on the item is kept, so only the first non-null path is
            // stored.
            if (items != null && info.position >= 0 && info.position < items.length &&
                    imagePath != null && items[info.position].displayImage == null) {

                items[info.position].displayImage = imagePath;
            }

            if (itemDetails != null && info.position >= 0 && info.position < itemDetails.length) {

                // Details are stored even when imagePath is null, and the rebind can switch the
                // item to view type 1 in layout mode 0.
                itemDetails[info.position] = info;
                notifyItemChanged(info.position);
            }
        }
    }

    public void recycleViewHolder(@NonNull BaseViewHolder holder) {
        // Called from onViewRecycled for each holder that RecyclerView recycles.
        holder.destroy();
    }
}
