package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.addtoplaylist.AddToRemotePlaylistFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.holders.CreatePlaylistViewHolder;
import com.brivevio.caster.hqcp.holders.RemotePlaylistViewHolder;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.viewholders.AlbumActionsViewHolder;

/**
 * Adapter used to display list of remote playlists.
 * View types: 0 remote playlist, 1 create new entry (first row).
 */
public class PlaylistPickerAdapter extends RecyclerView.Adapter
{
    /**
     * One entry per playlist. Row 0 holds the create or actions entry, so entry i is shown at row
     * i + 1.
     */
    private final MediaItem[] entries;
    private final LayoutInflater inflater;
    private final AddToRemotePlaylistFragment.RemotePlaylistListener selectionListener;
    private final Context context;
    private final Resources resources;
    private final boolean vimeoEnabled;
    private final ImageLoader imageLoader;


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


    /**
     * Constructor that builds a new PlaylistPickerAdapter object
     *
     * @param context   context used to create layout inflater, image loader, and obtain resources for the adapter.
     * @param playlists playlists to display.
     * @param listener  an event listener for remote playlists.
     */
    public PlaylistPickerAdapter(Context context,
                                 FeedJson.MediaItem[] playlists,
                                 AddToRemotePlaylistFragment.RemotePlaylistListener listener,
                                 byte presentationType,
                                 boolean vimeoEnabled)
    {
        this.resources = context.getResources();
        // The entries are built once here and never change for the life of the adapter.
        this.entries = MediaItem.fromHqcpEntries(resources, playlists, presentationType);
        this.selectionListener = listener;
        this.context = context;
        this.vimeoEnabled = vimeoEnabled;
        this.imageLoader = new ImageLoader(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        // Row 1 type uses one of two layouts, chosen by vimeoEnabled. Because the flag is final,
        // creating and binding always agree.
        if (viewType == 1)
        {
            if (vimeoEnabled)
            {
                View view = inflater.inflate(R.layout.vimeo_albums_new_watchlater_view_holder,
                        parent, false);
                baseViewHolder = new AlbumActionsViewHolder(view);
            }
            else
            {
                View view = inflater.inflate(R.layout.add_to_local_playlist_create_new_view_holder,
                        parent, false);
                baseViewHolder = new CreatePlaylistViewHolder(view);
            }
        }
        else if (viewType == 0)
        {
            View view = inflater.inflate(R.layout.remote_playlist_view_holder,
                    parent, false);
            baseViewHolder = new RemotePlaylistViewHolder(view);
        }

        return baseViewHolder;
    }


    /**
     * Call to bind to a holder.
     *
     * @param viewHolder view holder
     * @param position   position of item in list
     */
    public void bindHolder(@NonNull BaseViewHolder viewHolder, int position)
    {
        int viewType = getItemViewType(position);

        if (viewType == 1)
        {
            if (vimeoEnabled)
            {
                // If the holder class does not match the flag, the row is left unbound.
                if (viewHolder instanceof AlbumActionsViewHolder)
                {
                    AlbumActionsViewHolder holder = (AlbumActionsViewHolder) viewHolder;
                    holder.bind(context.getResources(), selectionListener);
                }
            }
            else if (viewHolder instanceof CreatePlaylistViewHolder)
            {
                CreatePlaylistViewHolder holder = (CreatePlaylistViewHolder) viewHolder;
                holder.bindCreateNew(context, selectionListener);
            }
        }
        else if (viewType == 0)
        {
            // Only row positions above 0 reach this branch, so the cast relies on type 0 always
            // getting a RemotePlaylistViewHolder.
            RemotePlaylistViewHolder holder = (RemotePlaylistViewHolder) viewHolder;
            // first row is the create entry, so playlists start at index 1.
            position--;
            // The holder receives the entry index, not the row position. For example, row 3 binds
            // entries[2] with index 2.
            holder.bindRemotePlaylist(resources, imageLoader, entries[position], position, clickListener);
        }
    }

    //--------------------------//
    // Adapter Methods
    //--------------------------//


    /**
     * Call to get the number of items in the list.
     *
     * @return  integer.
     */
    @Override
    public int getItemCount()
    {
        // Null entries give no rows at all, not even the create row. Four playlists give 5 rows.
        return entries != null ? entries.length + 1 : 0;
    }


    /**
     * Provides the type of view for a position.
     * @param position child at a location within the list.
     * @return view type.
     */
    @Override
    public int getItemViewType(int position)
    {
        // Only the first row is the create or actions entry. Every later row is a playlist.
        return position > 0 ? 0 : 1;
    }


    //-------------------------//
    // Click Listeners
    //-------------------------//

    private final BaseViewHolder.SimpleItemClickListener clickListener = new BaseViewHolder.SimpleItemClickListener()
    {
        @Override
        public void onClick(int location)
        {
            // The location is forwarded unchanged as received from the holder.
            if (selectionListener != null)
                selectionListener.onItemSelected(location);
        }
    };
}
