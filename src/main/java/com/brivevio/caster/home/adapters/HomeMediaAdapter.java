package com.brivevio.caster.home.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.home.viewholders.FavouritesHeaderViewHolder;
import com.brivevio.caster.mediacards.MediaRecordCircleViewHolder;
import com.brivevio.caster.mediacards.MediaRecordFabViewHolder;
import com.brivevio.caster.mediacards.MediaRecordWideViewHolder;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Shows one favourites group. Position 0 is a header, and positions 1..n show entries[0..n-1].
 * Entries can be reordered by dragging unless readOnly is set.
 */
public class HomeMediaAdapter extends RecyclerView.Adapter implements TouchHelperCallback.TouchHelperAdapter {
    private LayoutInflater inflater;
    private ImageLoader helper;
    private MediaTypes.MediaGroup mediaList;
    private Context context;
    private Resources resources;
    private byte mediaType;
    private final boolean readOnly;
    private FavouritesFragment.GroupListener listener;
    /**
     * LIST and CONTEXT must be non-null here, because both are dereferenced. The layout type is
     * resolved once from the group's kind and decides which entry holder createHolder builds.
     */
    public HomeMediaAdapter(final Context CONTEXT, final Resources RESOURCES, final ImageLoader HELPER, final MediaTypes.MediaGroup LIST, final FavouritesFragment.GroupListener LISTENER, boolean immutable) {
        context = CONTEXT;
        resources = RESOURCES;
        mediaList = LIST;
        listener = LISTENER;
        helper = HELPER;
        readOnly = immutable;
        this.mediaType = com.brivevio.caster.util.MediaTypes.getCategory(LIST.kind);
        this.inflater = (LayoutInflater)CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rebinds the adapter after clear(). CONTEXT may be null here, which leaves inflater null, so
     * holders can't be created until a later attach supplies a context. LIST must be non-null, and
     * mediaType is recomputed because the new group may have a different kind.
     */
    public void attach(final Context CONTEXT, final Resources RESOURCES, final ImageLoader HELPER, final FavouritesFragment.GroupListener LISTENER, final MediaTypes.MediaGroup LIST) {
        context = CONTEXT;
        resources = RESOURCES;
        helper = HELPER;
        listener = LISTENER;
        mediaList = LIST;
        mediaType = com.brivevio.caster.util.MediaTypes.getCategory(mediaList.kind);
        inflater = CONTEXT != null ? (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
    }

    /**
     * Drops the context-bound references and releases the image loader. mediaList and readOnly are
     * kept, so getItemCount still answers; bound holders receive null helper, resources and
     * listener until attach is called.
     */
    public void clear() {
        context = null;
        resources = null;
        inflater = null;
        if (helper != null) {
            helper.release();
        }
        helper = null;
        listener = null;
    }

    /**
     * Called when RecyclerView needs a new view holder of the given type.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Called by RecyclerView when a ViewHolder is recycled.
     *
     * @param holder  The ViewHolder for the view being recycled
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Every holder this adapter creates is a BaseViewHolder, so the cast holds.
        recycleViewHolder((BaseViewHolder) holder);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    /**
     * Called by the touch helper when an item is dismissed; nothing happens here.
     * @param position int, position of the dismissed item
     */
    @Override
    public void onItemDismiss(int position) { }

    /**
     * Called by touchHelper when the list is being reordered.
     * @param oldPosition int
     * @param newPosition int
     */
    @Override
    public void onItemMove(int oldPosition, int newPosition) {
        // In a read-only group the stored order is never changed.
        if(!readOnly) {
            // Position 0 is the header, so a move from or onto it leaves the data alone.
            if (oldPosition > 0 && newPosition > 0) {
                //shift past the header
                int from = oldPosition - 1;
                int to = newPosition - 1;
                // A null entries array counts as empty, which blocks any store call.
                int entriesLength = mediaList.entries != null ? mediaList.entries.length : 0;
                if (entriesLength > 0 && from < entriesLength && to < entriesLength) {
                    // The store returns the reordered array, or null to keep the current one. For
                    // example, dragging row 3 onto row 1 passes from=2, to=0.
                    MediaItem[] clipped = FavoritesStore.swapEntries(context, mediaList.kind, from, to);
                    if (clipped != null) {
                        mediaList.entries = clipped;
                        if (listener != null) {
                            // The listener receives the same array the group now holds.
                            listener.onGroupsChanged(clipped);
                        }
                    }
                }
            }
        }
        notifyItemMoved(oldPosition, newPosition);
    }

    /**
     * Updates the entries after the item at the given position was removed.
     */
    public void updateMedia(final int POSITION, final MediaItem[] UPDATED) {
        // Row index is entry index + 1 because of the header; for example, POSITION 2 removes row
        // 3. The removal is notified even when readOnly.
        notifyItemRemoved(POSITION + 1);
        if(!readOnly) {
            mediaList.entries = UPDATED;
            //if the entries are null or empty, call back to the listener
            if ((mediaList.entries == null || mediaList.entries.length == 0) && listener != null) {
                // An emptied group returns to the group list instead of showing a header with no
                // rows.
                listener.onBackToGroups();
            } else {
                //otherwise refresh the header
                notifyItemChanged(0);
            }
        }
    }

    /**
     * Returns the stable ID for the item at <code>position</code>.
     *
     * @param position The position of the item within the adapter's data set.
     * @return The stable ID of the item, 0 for the header or an out-of-range position.
     */
    @Override
    public long getItemId(int position) {
        //if position is higher than 0, then were on an entry, shift accordingly
        if(position == 0) {
            // The header's id is 0, and an out-of-range position also yields 0.
            return 0L;
        }
        position -= 1;
        //get item if not null and in range, otherwise 0
        if(mediaList != null && mediaList.entries != null && position >= 0 && position < mediaList.entries.length) {
            // Ids come from the item itself, so they follow an entry through moves.
            return MediaItem.stableKey(mediaList.entries[position]);
        }
        return 0L;
    }


    /**
     * Recycles the view holder
     */
    public void recycleViewHolder(@NonNull final BaseViewHolder HOLDER) {
        if (HOLDER != null) {
            HOLDER.destroy();
        }
    }

    /**
     * Returns the view type of the item at <code>position</code>: 0 for the header, 1 for an entry.
     *
     * @param position position to query
     * @return integer value identifying the type of the view.
     */
    @Override
    public int getItemViewType(int position) {
        // Every position above 0 is an entry row.
        return position > 0 ? 1 : 0;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        // A null entries array gives 0 rows with no header; an empty array gives 1 row, the header
        // alone.
        return mediaList.entries != null ? mediaList.entries.length + 1 : 0;
    }

    /**
     * Creates the header holder or an entry holder matching the layout type of the group.
     * @param holder parent view group
     * @param type type of holder to create
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull final ViewGroup holder, final int type) {
        // Type 0 is the header. Type 1 picks its layout by mediaType: 0 wide, 1 circle, 2 fab.
        if(type == 0) {
            View view = inflater.inflate(R.layout.home_favourites_group_header_view_holder, holder, false);
            return new FavouritesHeaderViewHolder(view);
        } else if(type == 1) {
            if(mediaType == 0) {
                View view = inflater.inflate(R.layout.media_record_view_holder, holder, false);
                return new MediaRecordWideViewHolder(view);
            } else if(mediaType == 1) {
                View view = inflater.inflate(R.layout.media_record_meta_image_view_holder, holder, false);
                return new MediaRecordCircleViewHolder(view);
            } else if(mediaType == 2) {
                View view = inflater.inflate(R.layout.media_record_meta_fallback_view_holder, holder, false);
                return new MediaRecordFabViewHolder(view);
            }
        }
        return null;
    }

    /**
     * Binds the holder with the supplied data and position.
     * @param holder viewholder being bound.
     * @param position int, position in list.
     */
    public void bindItem(@NonNull final BaseViewHolder holder, int position) {
        // Nothing is bound while entries is null.
        int holderType = getItemViewType(position);
        if(mediaList.entries != null) {
            if(holderType == 0) {
                ((FavouritesHeaderViewHolder)holder).bind(resources, mediaList, listener, readOnly);
            } else if(holderType == 1 && position > 0) {
                // This converts to an entry index. The first entry (index 0) is bound with the
                // first flag set to true.
                position -= 1;
                //make sure we in range
                if(position >= 0 && position < mediaList.entries.length) {
                    // The holder class depends on the mediaType in effect when it was created, so
                    // the cast only holds while mediaType is unchanged.
                    if (mediaType == 0) {
                        ((MediaRecordWideViewHolder) holder).bind(position == 0, helper, mediaList.entries[position], context, resources, listener, readOnly);
                    } else if (mediaType == 1) {
                        ((MediaRecordCircleViewHolder) holder).bind(position == 0, helper, mediaList.entries[position], context, resources, listener, readOnly);
                    } else if (mediaType == 2) {
                        ((MediaRecordFabViewHolder) holder).bind(position == 0, mediaList.entries[position], resources, listener, readOnly);
                    }
                }
            }
        }
    }
}
