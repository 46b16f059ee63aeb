package com.brivevio.caster.home.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.home.fragment.QueueTab;
import com.brivevio.caster.home.viewholders.PlaylistItemViewHolder;
import com.brivevio.caster.home.viewholders.QueueHeaderViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.ArrayList;

/**
 * Position 0 is the queue header, and positions 1..n show items[0..n-1]. Moves and removals go
 * through the application object, which returns the new list.
 */
public class QueueAdapter extends RecyclerView.Adapter implements TouchHelperCallback.TouchHelperAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<MediaItem> items;
    private QueueTab.QueueTabCallback callback;
    private ImageLoader helper;
    private QueueHeaderViewHolder.CountListener countListener;
    private boolean showHeader;
    private final Resources resources;
    private final AnimationConfig.Timings timings;
    /**
     * Items are located by isSameItem rather than by holder position, so the index reflects the
     * current list order.
     */
    private final PlaylistItemViewHolder.PlaylistItemListener itemListener = new PlaylistItemViewHolder.PlaylistItemListener() {
        @Override
        public void onItemClicked(MediaItem item) {
            // The index is into items, with no header offset.
            int index = indexOfItem(item);
            if(callback != null && index >= 0) {
                callback.onItemRemoved(index);
            }
        }

        @Override
        public void onItemRemoved(MediaItem item) {
            int index = indexOfItem(item);
            if(index >= 0) {
                removeItem(index);
            }
        }
    };

    /**
     * CONTEXT must be non-null. resources is final and survives clear().
     */
    public QueueAdapter(final AnimationConfig.Timings TIMINGS, final Context CONTEXT, final ArrayList<MediaItem> ITEMS, final QueueTab.QueueTabCallback CALLBACK, boolean showHeader) {
        this.timings = TIMINGS;
        context = CONTEXT;
        resources = CONTEXT.getResources();
        inflater = (LayoutInflater)CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = ITEMS;
        callback = CALLBACK;
        this.showHeader = showHeader;
        // This adapter owns its image loader, and clear() releases it.
        helper = new ImageLoader(CONTEXT);
    }

    /**
     * After this call, bindItem skips queue rows and moves or removals no longer reach the
     * application object.
     */
    public void clear() {
        context = null;
        inflater = null;
        callback = null;
        if(helper != null) {
            helper.release();
        }
        helper = null;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /**
     * Called when RecyclerView needs a new view holder of the given type to represent
     * an item.
     *
     * @param holder   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup holder, int viewType) {
        return createHolder(holder, viewType);
    }

    /**
     * Called by RecyclerView when a ViewHolder is recycled.
     *
     * @param holder  The ViewHolder for the view being recycled
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        recycleViewHolder((BaseViewHolder) holder);
    }


    /**
     * Binds the holder at the given position.
     * @param holder viewholder being bound
     * @param position int, current bind position
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    /**
     * Returns the stable ID for the item at <code>position</code>.
     *
     * @param position The position of the item within the adapter's data set.
     * @return The stable ID of the item, -1 for the header, 0 for an out-of-range position
     */
    @Override
    public long getItemId(int position) {
        if(position == 0) {
            // The header's id is -1, which keeps it distinct from the 0 returned for an
            // out-of-range position.
            return -1;
        }
        position -= 1;
        return items != null && position < items.size() ? MediaItem.stableKey(items.get(position)) : 0L;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        // A null list gives 0 rows with no header; an empty list still shows the header.
        return items != null ? items.size() + 1 : 0;
    }

    @NonNull
    public BaseViewHolder createHolder(@NonNull final ViewGroup holder, final int type) {
        // Type 1 is the header, and any other type gets an item card.
        if(type == 1) {
            View view = inflater.inflate(R.layout.home_queue_header_view_holder, holder, false);
            return new QueueHeaderViewHolder(view);
        } else {
            CardView view = (CardView)inflater.inflate(R.layout.movable_media_item_view_holder, holder, false);
            return new PlaylistItemViewHolder(view);
        }
    }

    /**
     * Linear scan that returns the first match. It returns -1 for a null item, a null list or no
     * match.
     */
    private int indexOfItem(MediaItem item) {
        if(item != null && items != null) {
            int size = items.size();
            if(size > 0) {
                for (int i = 0; i < size; i++) {
                    if (MediaTypes.isSameItem(items.get(i), item)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public void bindItem(@NonNull final BaseViewHolder holder, int position) {
        int holderType = getItemViewType(position);
        if(holderType == 1) {
            // Keeps the listener of the most recently bound header, so later removals push the new
            // count to it.
            countListener = ((QueueHeaderViewHolder)holder).bind(timings, resources, items != null ? items.size() : 0, callback, showHeader);
        } else if(holderType == 0) {
            position = position > 0 ? position - 1 : 0;
            // Skipped when clear() has nulled the helper or context.
            if(items != null && position < items.size() && helper != null && resources != null && context != null && itemListener != null) {
                ((PlaylistItemViewHolder) holder).bind(helper, items.get(position), context, resources, itemListener);
            }
        }
    }

    /**
     * Called by touchHelper when the list is being reordered.
     * @param oldPosition int
     * @param newPosition int
     */
    @Override
    public void onItemMove(int oldPosition, int newPosition) {
        // Moves from or onto the header leave the queue alone.
        if(oldPosition > 0 && newPosition > 0 && items != null) {
            //shift past the header
            int from = oldPosition - 1;
            if(from < items.size()) {
                int to = newPosition - 1;
                if(to < items.size() && context != null) {
                    try {
                        // The application performs the move and returns the new list. If it
                        // throws, items keeps its old order.
                        items = ((ExtendedApp) context.getApplicationContext()).swapQueueItems(from, to);
                    } catch(Exception er) { }
                }
            }
        }
        notifyItemMoved(oldPosition, newPosition);
    }

    private void removeItem(int position) {
        if(position >= 0 && position < items.size()) {
            if(context != null) {
                // Removal happens in the application's queue, and the returned list replaces
                // items.
                try {
                    //remove from queue
                    items = ((ExtendedApp) context.getApplicationContext()).removeFromQueue(position, false);
                } catch(Exception er) { }
            }
            // Row index is list index + 1 because of the header.
            notifyItemRemoved(position + 1);
            // The size is read after items has been replaced.
            if(countListener != null) {
                countListener.onCountChanged(items.size());
            }
        }
    }

    /**
     * Called when a view created by this adapter has been recycled.
     */
    public void recycleViewHolder(@NonNull final BaseViewHolder HOLDER) {
        if (HOLDER != null) {
            HOLDER.destroy();
        }
    }

    /**
     * Returns the view type of the item at <code>position</code>: 1 for the header, 0 for a queue item.
     *
     * @param position position to query
     * @return integer value identifying the type of the view.
     */
    @Override
    public int getItemViewType(int position) {
        // The numbering is opposite to HomeMediaAdapter: here the header is type 1 and rows are
        // type 0.
        return position > 0 ? 0 : 1;
    }

    /**
     * Called by the touch helper when an item is dismissed; nothing happens here.
     * @param position int, position of the dismissed item
     */
    @Override
    public void onItemDismiss(int position) { }
}
