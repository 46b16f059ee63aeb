package com.brivevio.caster.home.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig.Timings;
import com.brivevio.caster.home.fragment.PlaylistTab.PlaylistTabListener;
import com.brivevio.caster.home.viewholders.PlaylistHeaderViewHolder;
import com.brivevio.caster.home.viewholders.PlaylistItemViewHolder;
import com.brivevio.caster.home.viewholders.PlaylistItemViewHolder.PlaylistItemListener;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.caster.userdata.storage.PlaylistStore;
import com.brivevio.caster.userdata.storage.PlaylistStore.Playlist;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Custom {@link android.support.v7.widget.RecyclerView} adapter responsible
 * for the management of movable tracks within different playlists.
 */
public class TrackAdapter extends RecyclerView.Adapter
        implements TouchHelperCallback.TouchHelperAdapter {

    private Context context;
    private Resources resources;
    private LayoutInflater inflater;

    private ImageLoader imageLoader;
    private PlaylistTabListener changeListener;
    private Timings headerCallbacks;
    /**
     * This is replaced by the playlist returned from PlaylistStore on every move or remove, so
     * later index lookups use the current order.
     */
    private Playlist playlist;

    /**
     * Default Constructor
     */
    public TrackAdapter(final Context context,
                        final Resources resources,
                        final Playlist playlist,
                        PlaylistTabListener changeListener,
                        final Timings headerCallbacks) {
        this.context = context;
        this.resources = resources;
        // A fresh ImageLoader is created here and in attachContext. releaseReferences releases the
        // current one.
        this.imageLoader = new ImageLoader(context);
        this.playlist = playlist;
        this.changeListener = changeListener;
        this.inflater = (LayoutInflater) context.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        this.headerCallbacks = headerCallbacks;
    }

    /**
     * Method used to attach a new
     * context and listeners to this
     * adapter.
     *
     * @param context caller context
     * @param resources caller resources
     * @param playlist to display
     * @param changeListener global listener
     * @param headerCallbacks associated with the header position
     */
    public void attachContext(final Context context,
                              final Resources resources,
                              final Playlist playlist,
                              final PlaylistTabListener changeListener,
                              final Timings headerCallbacks) {
        this.context = context;
        this.resources = resources;
        this.playlist = playlist;
        this.imageLoader = new ImageLoader(context);
        this.changeListener = changeListener;
        this.headerCallbacks = headerCallbacks;
        this.inflater = context != null ? (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) : null;
    }

    /**
     * Method used to clean up the this adapter
     * prior to release.
     */
    public void releaseReferences() {
        this.context = null;
        this.resources = null;
        if (imageLoader != null) {
            imageLoader.release();
        }
        this.imageLoader = null;
        this.playlist = null;
        this.changeListener = null;
        this.inflater = null;
        this.headerCallbacks = null;
    }

    /**
     * Method used to create retrieve a new view
     * holder based on the passed in view type.
     *
     * @param parent of the view
     * @param viewType to create
     *
     * @return holder
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is a track. Any other value builds the header, which getItemViewType reports as
        // 1.
        if (viewType == 0) {
            final CardView row = (CardView) inflater.inflate(R.layout.movable_media_item_view_holder,
                    parent, false);
            return new PlaylistItemViewHolder(row);
        }
        else {
            final RelativeLayout header = (RelativeLayout) inflater
                    .inflate(R.layout.single_playlist_management_header_view_holder,
                    parent, false);
            return new PlaylistHeaderViewHolder(header, headerCallbacks);
        }
    }

    /**
     * Method used to retrieve the index representing
     * an item's position within an {@link Playlist}.
     *
     * @param currentItem to search for
     * @return index if it exists, otherwise -1
     */
    private int indexOfItem(final MediaItem currentItem) {
        // Matching uses equals, and the first match wins, so duplicate entries always resolve to
        // the lowest index.
        if (currentItem != null && playlist != null && playlist.entries != null) {
            final int durations = playlist.entries.length;
            if (durations > 0) {
                for (int i = 0; i < durations; i++) {
                    if (currentItem.equals(playlist.entries[i])) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Method used to bind the supplied
     * view holder to this adapter.
     *
     * @param holder to bind with
     * @param position for the item
     */
    public void bindHolder(@NonNull BaseViewHolder holder, int position) {
        // The header reads its resources from the context, so a context must be attached when
        // position 0 is bound.
        if (position == 0) {
            // bind header
            if (holder instanceof PlaylistHeaderViewHolder) {
                ((PlaylistHeaderViewHolder)holder).bind(context,
                        playlist,
                        context.getResources(),
                        changeListener);
            }
        }
        else {
            // bind track
            final int currentPosition = position - 1;
            // Track rows sit one position below the header. An out-of-range position leaves the
            // holder unbound.
            if (holder instanceof PlaylistItemViewHolder && playlist != null &&
                    playlist.entries != null && currentPosition >= 0 &&
                    currentPosition < playlist.entries.length) {
                ((PlaylistItemViewHolder)holder).bind(imageLoader,
                        playlist.entries[currentPosition],
                        context,
                        resources,
                        itemListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        // + 1 for header
        return playlist != null && playlist.entries != null ? playlist.entries.length + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // header is always 1
        return position == 0 ? 1 : 0;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // position 0 is reserved for the header
        if (fromPosition > 0 && toPosition > 0) {
            // Drag positions are adapter positions, so both are shifted past the header before
            // reaching the store.
            final int actualFrom = fromPosition - 1;
            final int actualTo = toPosition - 1;
            final int durations = playlist != null && playlist.entries != null
                    ? playlist.entries.length : 0;

            // Both indices must fall inside the entries. For example, dragging from 3 to 1 passes
            // entries 2 and 0 to swapEntries.
            if (durations > 0 && actualFrom < durations
                    && actualTo < durations) {
                playlist = PlaylistStore.swapEntries(context,
                        playlist,
                        actualFrom,
                        actualTo);
                if (changeListener != null) {
                    // The returned playlist is handed on, so the listener holds the same instance
                    // as this adapter.
                    changeListener.onPlaylistUpdated(playlist);
                }
            }
        }
        // This runs for every call, including those that did not pass the checks above.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Method used to remove an item from the
     * adapter at the specified position.
     *
     * @param position to remove
     */
    public void removeItem(final int position) {
        // The position here is a playlist index, not an adapter position. The +1 below converts it
        // for the header row.
        playlist = PlaylistStore.removeEntry(context, playlist, position);
        notifyItemRemoved(position + 1); // account for header
        if (changeListener != null) {
            // If removal empties the playlist, the user is sent back to the playlist list. A null
            // result falls through to onTrackListChanged.
            if (playlist != null && playlist.entries != null && playlist.entries.length == 0) {
                changeListener.onBackToPlaylists();
            }
            else {
                changeListener.onTrackListChanged();
            }
        }
    }

    /**
     * Method used to release the view holder
     * thereby preventing memory leaks.
     *
     * @param viewHolder to release
     */
    public void releaseHolder(@NonNull BaseViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.destroy();
        }
    }

    /**
     * Listener for the track rows, forwarding
     * clicks and removals to the change listener
     * by the item's index within the playlist.
     */
    private final PlaylistItemListener itemListener = new PlaylistItemListener() {
        @Override
        public void onItemClicked(MediaItem item) {
            // An item no longer in the playlist gives -1 and the click is ignored.
            final int index = indexOfItem(item);
            if (changeListener != null && index >= 0) {
                changeListener.onTrackSelected(playlist, index);
            }
        }

        @Override
        public void onItemRemoved(MediaItem item) {
            // The index is taken from the current playlist at the moment of removal, not from the
            // row's bound position.
            final int index = indexOfItem(item);
            if (changeListener != null && index >= 0) {
                changeListener.onTrackRemoved(index);
            }
        }
    };

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder)holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        releaseHolder((BaseViewHolder)holder);
    }
}
