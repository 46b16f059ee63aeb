/*
 * Shows a flat list of feed media items in a RecyclerView and turns taps on the rows into
 * PageFragment.Listener calls. Items come in through the constructor or updateItems, both via
 * setItems. When the query is non-empty, setItems appends a placeholder item flagged isSelected,
 * which shows as a loading row. Binding that row calls the subclass's loadItems once, and the
 * loading flag stays set until updateItems delivers the next batch. The item's type picks the
 * holder layout; authRequired or isAuthRequired() then picks the auth or plain variant. The auth
 * listeners remove the tapped item from the list, and every reader and writer of the shared list
 * locks on it.
 */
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
import com.brivevio.caster.hqcp.holders.SubscriptionViewHolder;
import com.brivevio.caster.hqcp.holders.VideoViewHolder;
import com.brivevio.caster.hqcp.listeners.SectionClickListener;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.viewholders.HQCPChannelViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPPlaylistViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPVideoViewHolder;
import com.brivevio.caster.util.ScreenUtils.ViewBounds;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Subclasses supply isAuthRequired and loadItems; loadItems is expected to hand its results back
 * through updateItems.
 */
public abstract class HQCPItemAdapter extends RecyclerView.Adapter {

    // *********************************************************************************************
    // Fields

    private final ArrayList<FeedJson.MediaItem> items;
    /**
     * Used only when binding playlist holders.
     */
    private final Resources resources;
    private final int color;
    /**
     * The screen's densityDpi, read once in the constructor and passed to every holder bind.
     */
    private final int displayDensity;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private PageFragment.Listener listener;
    /**
     * Animation timings from AnimationConfig, passed to video and playlist holders; release sets
     * it to null.
     */
    private AnimationConfig.Timings mediaCache;
    /**
     * Makes the loading row request loadItems at most once per batch: bindHolder sets it and
     * updateItems clears it.
     */
    private boolean loading;
    /**
     * Set only by setMode (true for modes 1 and 2); it picks the video layout, while channel rows
     * ask isAuthRequired() instead.
     */
    private boolean authRequired;
    /**
     * One overflow flag per row position, sized to the list including the loading row, so a
     * recycled holder gets its expanded state back on rebind.
     */
    private boolean[] overflowStates;
    private String query;
    /**
     * 0 makes itemListener ignore row clicks; 1 routes them to onItemShared and 2 to
     * onItemReported, and both remove the item.
     */
    private byte mode;

    // *********************************************************************************************
    // internal interface

    private final SectionClickListener actionListener = new SectionClickListener() {

        // Serves the auth channel (SubscriptionViewHolder) rows; a section click pins the item and
        // drops it from the list.
        @Override
        public void onSectionClick(final FeedJson.MediaItem item) {

            // The listener is told before the item is looked up, so it still gets the pin even
            // when the item is no longer in the list.
            if (item != null && listener != null) {

                listener.onItemPinned(item);
                int index = findItemIndex(item);

                if (index >= 0) {

                    // The remove and the notify share the lock, so getItemCount never reports a
                    // size the RecyclerView hasn't been told about.
                    synchronized (items) {

                        items.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            }
        }

        @Override
        public void onSectionThumbClick(final FeedJson.MediaItem item,
                                            final ViewBounds extras) {

            if (item != null && listener != null) {

                listener.onItemHidden(item);
            }
        }
    };
    /**
     * Serves the auth video (VideoViewHolder) rows; its behaviour depends on mode.
     */
    private final SectionClickListener itemListener = new SectionClickListener() {

        @Override
        public void onSectionClick(final FeedJson.MediaItem item) {

            if (listener != null && mode != 0 && item != null) {

                boolean remove = false;

                if (mode == 1) {

                    listener.onItemShared(item);
                    remove = true;

                } else if (mode == 2) {

                    listener.onItemReported(item);
                    remove = true;
                }

                if (remove) {

                    // Finds the first element equal to the item; on -1 nothing is removed, though
                    // the listener has already been called.
                    int index = indexOfItem(item);

                    if (index >= 0) {

                        synchronized (items) {

                            items.remove(index);
                            notifyItemRemoved(index);
                        }
                    }
                }
            }
        }

        @Override
        public void onSectionThumbClick(final FeedJson.MediaItem item,
                                        final ViewBounds extras) {

            if (item != null && listener != null) {

                listener.onItemAction(item, extras);
            }
        }
    };
    /**
     * Serves the plain video, channel and playlist holders, which report positions rather than
     * items, so each call looks the item up by index.
     */
    private final BaseViewHolder.SingleViewHolderEventListener viewHolderListener =
            new BaseViewHolder.SingleViewHolderEventListener() {

        @Override
        public void onItemClick(final int index) {

            // A plain click goes through the same routing as a click with bounds, but with no
            // bounds.
            onItemClick(index, null);
        }

        @Override
        public void onActionClick(final byte action, final int index) {

            synchronized (items) {

                // The index comes from the holder and may be stale after a removal; out-of-range
                // indexes are dropped.
                if (index >= 0 && index < items.size()){

                    final FeedJson.MediaItem item = items.get(index);

                    // Action codes map as 4 → selected, 2 → removed, 0 → added, 1 → shown; any
                    // other code does nothing.
                    if (action == 4) {

                        if (listener != null) {

                            listener.onItemSelected(item);
                        }

                    } else if (action == 2) {

                        if (listener != null) {

                            listener.onItemRemoved(item);
                        }

                    } else if (action == 0) {

                        if (listener != null) {

                            listener.onItemAdded(item);
                        }

                    } else if (action == 1) {

                        if (listener != null) {

                            listener.onItemShown(item);
                        }
                    }
                }
            }
        }

        @Override
        public void onItemClick(final int index, final ViewBounds extras) {

            synchronized (items) {

                if (index >= 0 && index < items.size() && listener != null) {

                    final FeedJson.MediaItem item = items.get(index);

                    // The item's own type picks the callback: 1 → hidden, 2 → focused, 3 → action
                    // with the view bounds; other types are ignored.
                    if (item.type == 1) {

                        listener.onItemHidden(item);

                    } else if (item.type == 2) {

                        listener.onItemFocused(item);

                    } else if (item.type == 3) {

                        listener.onItemAction(item, extras);
                    }
                }
            }
        }

        @Override
        public void onOverflowStateChange(final boolean overflow, final int index) {

            // Stores the holder's overflow toggle so bindHolder can restore it later; positions
            // outside the array are ignored.
            if (overflowStates != null && index >= 0 && index < overflowStates.length) {

                overflowStates[index] = overflow;
            }
        }

        @Override
        public void onItemClick(final int index, final ViewBounds extras,
                                final BaseViewHolder.TransitionReadyListener listener) {

            // The transition-ready listener is dropped and the click is handled like a click with
            // bounds.
            onItemClick(index, extras);
        }
    };

    // *********************************************************************************************
    // RecyclerView.Adapter overrides

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        // Assumes every holder came from createHolder, all of which extend BaseViewHolder.
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                      final int viewType) {

        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {

        // Lets the holder free its own resources through destroy before reuse.
        recycleHolder((BaseViewHolder) holder);
    }

    // *********************************************************************************************
    // Ctor

    protected HQCPItemAdapter(final Context context,
                           final String query,
                           final FeedJson.MediaItem[] items,
                           final PageFragment.Listener listener,
                           final int color) {

        // The list must exist before setItems runs, because setItems writes into it.
        this.items = new ArrayList<>();
        this.loading = false;
        this.authRequired = false;
        this.mode = 0;
        // setItems needs neither the inflater nor the image loader, so it can run before they are
        // assigned.
        this.setItems(query, items);
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.resources = context.getResources();
        this.displayDensity = context.getResources().getDisplayMetrics().densityDpi;
        this.mediaCache = AnimationConfig.getInstance().getTimings();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.color = color;
    }

    // *********************************************************************************************
    // release

    public void release() {

        // Drops references; createHolder uses inflater and binding uses imageLoader, so this
        // belongs after the adapter is detached from its RecyclerView.
        this.listener = null;
        this.inflater = null;

        if (this.imageLoader != null) {

            imageLoader.release();
        }

        this.imageLoader = null;
        this.mediaCache = null;
    }

    // *********************************************************************************************
    // set mode

    protected void setMode(final byte mode) {

        // Any value other than 1 or 2 falls back to 0, which turns off both auth layouts and the
        // itemListener clicks.
        if (mode == 1 || mode == 2) {

            this.authRequired = true;
            this.mode = mode;

        } else {

            this.authRequired = false;
            this.mode = 0;
        }
    }

    // *********************************************************************************************
    // set listener

    public void setListener(final PageFragment.Listener listener) {

        this.listener = listener;
    }

    // *********************************************************************************************
    // set items

    private void setItems(final String query, final FeedJson.MediaItem[] items) {

        // Stays true for a null or empty array, and the list is then emptied.
        boolean clear = true;

        if (items != null) {

            final int itemLength = items.length;
            // A non-empty query adds a trailing loading row. For example, 5 items with query "x"
            // give 6 list entries and a 6-slot overflowStates, and index 5 is the placeholder.
            final boolean creatable = (query != null && query.length() > 0);
            // The query is stored whenever items is non-null, even an empty array, so a later
            // loadItems uses it.
            this.query = query;
            final int length = itemLength + ((creatable) ? 1 : 0);

            // An empty array clears the list with no loading row and leaves the old overflowStates
            // in place.
            if (itemLength > 0) {

                clear = false;
                this.items.clear();
                Collections.addAll(this.items, items);

                this.overflowStates = new boolean[length];

                for (int i = 0; i < length; i++) {

                    this.overflowStates[i] = false;
                }

                if (creatable) {

                    // Only isSelected is set, and getItemViewType checks that flag first, so the
                    // placeholder becomes view type 3.
                    final FeedJson.MediaItem createItem = new FeedJson.MediaItem();
                    createItem.isSelected = true;
                    this.items.add(createItem);
                }
            }
        }

        if (clear) {

            this.items.clear();
        }
    }

    // *********************************************************************************************
    // item view type
    // Defines the view type for a specific index within the adapter.

    @Override
    public int getItemViewType(int position) {

        if (items != null) {

            synchronized (items) {

                // isSelected wins over type. Otherwise item type 3 → view 0 (video), 1 → 1
                // (channel), 2 → 2 (playlist), and any other type falls to view 0.
                final FeedJson.MediaItem item = items.get(position);

                if (item.isSelected) {

                    return 3;

                } else if (item.type == 1) {

                    return 1;

                } else if (item.type == 2) {

                    return 2;

                } else if (item.type == 3) {

                    return 0;
                }
            }
        }

        return 0;
    }

    // *********************************************************************************************
    // getItemCount

    @Override
    public int getItemCount() {

        if (items != null) {

            synchronized (items) {

                return items.size();
            }
        }

        return  0;
    }

    // *********************************************************************************************
    // create item view holders.

    @NonNull
    public BaseViewHolder createHolder(@NonNull final ViewGroup parent, final int viewType) {

        // View 0 reads the authRequired field, while view 1 calls the subclass's isAuthRequired().
        if (viewType == 0) {

            if (authRequired) {

                final View view = inflater.inflate(R.layout.hqcp_auth_video_view_holder,
                        parent, false);
                return new VideoViewHolder(view);

            } else {

                final View view = inflater.inflate(R.layout.hqcp_video_view_holder,
                        parent, false);
                return new HQCPVideoViewHolder(view);
            }

        } else if (viewType == 1) {

            if (isAuthRequired()) {

                final View view = inflater.inflate(R.layout.hqcp_auth_channel_view_holder,
                        parent, false);
                return new SubscriptionViewHolder(view);

            } else {

                final View view = inflater.inflate(R.layout.hqcp_channel_view_holder,
                        parent, false);
                return new HQCPChannelViewHolder(view);
            }

        } else if (viewType == 2) {

            final View view = inflater.inflate(R.layout.hqcp_playlist_view_holder,
                    parent, false);
            return new HQCPPlaylistViewHolder(view);

        } else if (viewType == 3) {

            final View view = inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            return new LoadingViewHolder(view);
        }

        // getItemViewType returns only 0 to 3, so this line isn't reached for types it produced.
        return null;
    }

    // *********************************************************************************************
    // Bind holders

    public void bindHolder(@NonNull final BaseViewHolder holder, final int position){

        // The type is worked out again from the item. The instanceof checks skip binding when the
        // holder doesn't match, for example when authRequired differs from when the holder was
        // created.
        final int type = getItemViewType(position);
        final FeedJson.MediaItem item = items.get(position);

        if (type == 0) {

            if (authRequired) {

                if (holder instanceof VideoViewHolder) {

                    ((VideoViewHolder) holder).bindData(imageLoader, item, this.displayDensity,
                            this.itemListener);
                }

            } else {

                if (holder instanceof HQCPVideoViewHolder) {

                    // The stored flag is passed in a one-element array; when the position is
                    // outside overflowStates, the video holder is not bound at all.
                    final boolean[] overflowed = new boolean[1];

                    if (this.overflowStates != null && position >= 0 &&
                            position < this.overflowStates.length) {

                        overflowed[0] = this.overflowStates[position];

                        ((HQCPVideoViewHolder) holder).bindData(this.mediaCache,
                                position,
                                this.imageLoader,
                                item,
                                this.displayDensity,
                                overflowed,
                                this.viewHolderListener);
                    }
                }
            }

        } else if (type == 1) {

            if (isAuthRequired()) {

                if (holder instanceof SubscriptionViewHolder) {

                    ((SubscriptionViewHolder) holder).bindData(this.imageLoader, item,
                            this.displayDensity, this.actionListener);
                }

            } else {

                if (holder instanceof HQCPChannelViewHolder) {

                    ((HQCPChannelViewHolder) holder).bindData(position, this.imageLoader, item,
                            this.displayDensity, this.viewHolderListener);
                }
            }

        } else if (type == 2) {

            ((HQCPPlaylistViewHolder) holder).bindData(this.resources,
                    this.mediaCache,
                    position,
                    this.imageLoader,
                    item,
                    this.displayDensity,
                    this.viewHolderListener);

        } else if (type == 3) {

            ((LoadingViewHolder) holder).setColor(this.color);

            // Only the first bind of the loading row starts a load; later binds are skipped until
            // updateItems clears loading.
            if (!loading) {

                loading = true;

                // loadItems runs while holding the items lock, so it blocks the other locked
                // readers until it returns.
                synchronized (items) {

                    loadItems(this.query);
                }
            }
        }
    }

    // *********************************************************************************************
    // Recycle holder.

    public void recycleHolder(@NonNull final BaseViewHolder holder) {

        // holder.destroy() releases whatever the holder was using before the RecyclerView reuses
        // it.
        if (holder != null) {

            holder.destroy();
        }
    }

    // *********************************************************************************************
    // indexOf

    private int indexOfItem(final FeedJson.MediaItem item) {

        // Finds the first element equal to the given item, or returns -1; a null item gives -1.
        if (item != null && items != null) {

            synchronized (items) {

                final int itemCount = items.size();

                for (int i = 0; i < itemCount; i++) {

                    if (item.equals(items.get(i))) {

                        return i;
                    }
                }
            }
        }

        return -1;
    }

    // *********************************************************************************************
    // findItemIndex

    private int findItemIndex(final FeedJson.MediaItem item) {

        // Same search as indexOfItem; actionListener uses this one.
        if (item != null && items != null) {

            synchronized (items) {

                final int itemCount = items.size();

                for (int i = 0; i < itemCount; i++) {

                    if (item.equals(items.get(i))) {

                        return i;
                    }
                }
            }
        }

        return -1;
    }

    // *********************************************************************************************
    // update with all new items and refresh view.

    protected void updateItems(final String query, final FeedJson.MediaItem[] items) {

        // Replacing and notifying under the lock keeps the count consistent for readers on other
        // threads.
        synchronized (this.items) {

            setItems(query, items);
            notifyDataSetChanged();
        }

        // Cleared after the swap, so binding the new loading row can request the next batch.
        loading = false;
    }

    // *********************************************************************************************
    // auth check, and loading more items when the loading item at the end of the list is bound.

    protected abstract boolean isAuthRequired();

    /**
     * Called from bindHolder with the items lock held; loading stays true until updateItems runs.
     */
    protected abstract void loadItems(final String query);
}
