package com.brivevio.caster.queue.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.queue.holders.CreateNewViewHolder;
import com.brivevio.caster.queue.holders.PlaylistItemViewHolder;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Adapter for displaying the playlists to add to in a recyclerview.
 * Internal resources are nullified on release
 * and so this adapter must be discarded once released
 * and a new one must be instantiated
 */
public class AddToPlaylistAdapter extends RecyclerView.Adapter {

    private final int offset = 0;

    private final UnifiedListItem[] items;
    private AddToPlaylistListener listener;
    private Context context;
    private LayoutInflater inflater;
    private Resources resources;

    private boolean showCreateNew;

    /**
     * Constructor
     * @param context Context - app or activity context
     * @param items UnifiedListItem[] - the playlists to configure in the adapter
     * @param listener AddToPlaylistListener - notified of playlist and create new clicks
     * @param showCreateNew boolean - whether the first row offers to create a new playlist
     */
    public AddToPlaylistAdapter(Context context, UnifiedListItem[] items, AddToPlaylistListener listener, boolean showCreateNew) {
        this.items                  = items;
        this.inflater               = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener               = listener;
        this.context                = context;
        this.showCreateNew          = showCreateNew;
        this.resources              = context.getResources();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns BaseViewHolder subclasses.
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        recycleHolder((BaseViewHolder) holder);
    }

    /**
     * call this method to release the internal resources
     */
    public void releaseResources() {
        // resources
        inflater                    = null;
        // After release, createHolder fails on the null inflater and new binds receive null
        // context, resources and listener, so the adapter must not be attached again.
        context                     = null;
        resources                   = null;

        // listeners
        this.listener               = null;
    }

    /**
     * Used to recycler view holder and release any encapsulated resources
     * @param holder BaseViewHolder - the view holder to release resources of
     */
    public void recycleHolder(@NonNull BaseViewHolder holder) {
        holder.destroy();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the create-new row, which exists only at position 0 and only when
        // showCreateNew is set. Every other row is type 1, and createHolder and bindHolder rely on
        // the same split.
        if (showCreateNew && position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Create a new ViewHolder object
     * @param parent ViewGroup - the parent view to create the viewholder with
     * @return ViewHolder - the new object
     */
    public @NonNull BaseViewHolder createHolder(final @NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view =  inflater.inflate(R.layout.add_to_local_playlist_create_new_view_holder, parent, false);
            return new CreateNewViewHolder(view);
        } else {
            View view =  inflater.inflate(R.layout.add_to_local_playlist_view_holder, parent, false);
            return new PlaylistItemViewHolder(view);
        }
    }

    /**
     * Bind the viewholder with the data at the specified position
     * @param holder BaseViewHolder - the view holder to bind data to at the specified position
     * @param position int - the adapter data position
     */
    public void bindHolder(@NonNull BaseViewHolder holder, int position) {
        if (showCreateNew && position == 0) {
            ((CreateNewViewHolder) holder).bind(
                    resources,
                    listener);
        } else {
            // Skip past the create-new row. With showCreateNew, adapter position 3 maps to
            // playlist index 2.
            int playlistIndex = showCreateNew ? position - 1 : position;
            // A missing array or an out-of-range index leaves the holder unbound instead of
            // throwing. Only the top row gets isFirst, so no first-row margin is applied when the
            // create-new row sits above the playlists.
            if ((items != null) && (playlistIndex >= 0 && playlistIndex < items.length)) {
                ((PlaylistItemViewHolder) holder).bind(
                        context,
                        resources,
                        playlistIndex,
                        items[playlistIndex],
                        playlistIndex == 0 && !showCreateNew,
                        playlistIndex == items.length - 1,
                        listener
                );
            }
        }
    }

    /**
     * Used by the RecyclerView to inflated the proper number of rows
     * @return int - the number of items to be displayed in the recyclerview
     */
    @Override
    public int getItemCount() {
        // The create-new row adds one to the count. A null items array yields zero rows, so the
        // create-new row is not shown either.
        return (items != null) ? (items.length + (showCreateNew ? 1 : 0)) : 0;
    }

    /**
     * onPlaylistClick receives the playlist index, already shifted past the create-new row, not
     * the adapter position.
     */
    public interface AddToPlaylistListener {
        void onPlaylistClick(int position);
        void onNewPlaylistClick();
    }
}
