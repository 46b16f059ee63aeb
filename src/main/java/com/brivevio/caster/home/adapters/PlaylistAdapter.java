package com.brivevio.caster.home.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.home.viewholders.LocalPlaylistItemViewHolder;
import com.brivevio.caster.ui.util.UnifiedListItem;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Custom {@link android.support.v7.widget.RecyclerView.Adapter} that provides
 * support for interactions between the user and their available playlists.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {

    private Context context;
    private Resources resources;
    private LayoutInflater inflater;

    /**
     * The array reference never changes, but its elements are edited in place by setDisplayText.
     * There is no header row, so adapter positions equal array indices.
     */
    private final UnifiedListItem[] items;
    private PlaylistSelectListener positionListener;

    /**
     * Default Constructor
     */
    public PlaylistAdapter(final Context context,
                           final UnifiedListItem[] data,
                           final PlaylistSelectListener positionListener) {
        super();
        this.items = data;
        // Unlike attachContext, the constructor calls the context without a null check, so a null
        // context here fails at once.
        this.inflater = (LayoutInflater) context.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        this.positionListener = positionListener;
        this.context = context;
        this.resources = context.getResources();
    }


    /**
     * The listener receives the array index of the chosen playlist.
     */
    public interface PlaylistSelectListener {
        void onItemSelected(final int index);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        releaseHolder((BaseViewHolder) holder);
    }

    /**
     * Method used to attach a new
     * context and listeners to this
     * adapter.
     *
     * @param context caller context
     * @param positionListener global listener
     */
    public void attachContext(final Context context,
                              final PlaylistSelectListener positionListener) {
        this.context = context;
        this.positionListener = positionListener;
        this.resources = context != null ? context.getResources() : null;
        this.inflater = context != null ? (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) : null;
    }

    /**
     * Method used to clean up the this adapter
     * prior to release.
     */
    public void releaseReferences() {
        // The items are kept, so a later attachContext can show the same data again.
        this.inflater = null;
        this.context = null;
        this.resources = null;
        this.positionListener = null;
    }

    /**
     * Method used to update the display name
     * of an item safely, and issue the alert
     * necessary for an update.
     *
     * @param position to change
     * @param displayName to change it to
     */
    public void setDisplayText(final int position, final String displayName) {
        // A null name or an out-of-range position is ignored, and no change is notified.
        if (items != null && displayName != null
                && position >= 0 && position < items.length) {
            items[position].displayText = displayName;
            notifyItemChanged(position);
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
        // There is only one row type, so viewType is not read. The inflater must be attached
        // first.
        final View view = inflater.inflate(R.layout.home_playlist_view_holder, parent, false);
        return new LocalPlaylistItemViewHolder(view);
    }

    /**
     * Method used to bind the supplied
     * view holder to this adapter.
     *
     * @param holder to bind with
     * @param position for the item
     */
    public void bindHolder(@NonNull BaseViewHolder holder, int position) {
        // The first and last flags let the row style the ends of the list. With a single item,
        // both are true.
        if (items != null && position >= 0 && position < items.length) {
            ((LocalPlaylistItemViewHolder) holder).bindItem(context,
                            resources,
                            position,
                            items[position],
                            position == 0,
                            position == items.length - 1,
                            positionListener);
        }
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return items != null ? items.length : 0;
    }
}
