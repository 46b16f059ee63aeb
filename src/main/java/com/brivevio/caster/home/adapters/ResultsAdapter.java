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
import com.brivevio.caster.home.fragment.FavouritesFragment.GroupListener;
import com.brivevio.caster.home.fragment.HomeSearchFragment.CastingListener;
import com.brivevio.caster.home.viewholders.SearchHeaderViewHolder;
import com.brivevio.caster.home.viewholders.SearchHeaderViewHolder.SearchListener;
import com.brivevio.caster.util.MediaTypes;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.mediacards.MediaRecordsCircleViewHolder;
import com.brivevio.caster.mediacards.MediaRecordsIconViewHolder;
import com.brivevio.caster.mediacards.MediaRecordsImageViewHolder;
import com.brivevio.caster.mediatypes.MediaTypes.MediaGroup;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.ArrayList;

/**
 * Custom RecyclerView adapter that displays a search
 * header followed by a list of grouped media records.
 */
public class ResultsAdapter extends RecyclerView.Adapter {

    /**
     * The context, resources and inflater are null after releaseReferences or when built with a
     * null context. createHolder uses the inflater without a check, so a context must be attached
     * before new rows are created.
     */
    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    /**
     * Kept so the header gets the current value whenever it is bound. Later changes reach an
     * already bound header through searchListener.
     */
    private int scrollPosition;

    // listeners shared for caster items
    private ImageLoader imageLoader;
    private GroupListener recordListener;
    private CastingListener playlistListener;
    /**
     * Set only when the header row is bound, from the value its bind returns. Until then the
     * setters below only store their values, and the header reads them at bind time.
     */
    private SearchListener searchListener;

    // search term displayed in the header
    private String query;

    // flag indicating the displayed items should be selectable
    private boolean selectable;

    // list of records avaiable for display
    private final ArrayList<MediaGroup> records;

    /**
     * Default Constructor
     *
     * @param context caller's context
     * @param selectable flag indicating items should be toggleable at this time
     * @param imageLoader shared image loader
     * @param records records to added to the adapter for display
     * @param recordListener click listener for results
     * @param playlistListener listener handed to the header
     */
    public ResultsAdapter(final Context context,
                          final boolean selectable,
                          final ImageLoader imageLoader,
                          final ArrayList<MediaGroup> records,
                          final GroupListener recordListener,
                          final CastingListener playlistListener) {
        this.context = context;
        this.resources = context != null ? context.getResources() : null;
        // The caller's list is stored as given, so the caller's later changes appear here after a
        // notify. Every read in this adapter locks on this list, so code that mutates it needs the
        // same lock for that locking to hold.
        this.records = records;
        this.recordListener = recordListener;
        this.inflater = context != null ? (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) : null;
        this.imageLoader = imageLoader;
        this.playlistListener = playlistListener;
        this.selectable = selectable;
    }

    /**
     * Update method used to apply contextual changes to
     * the UI based on the state of it's parent view.
     *
     * @param selectable flag indicating parent
     *                   view can support selection
     */
    public void setSelectable(boolean selectable) {
        // This does not notify. The new value reaches the header only the next time it is bound.
        this.selectable = selectable;
    }

    /**
     * Method used to update the data within the
     * header of this view, specifically the item
     * count.
     *
     * @param currentPosition scrolled position of the associated list
     */
    public void setScrollPosition(int currentPosition) {
        // The scroll position is passed to the header as its count.
        scrollPosition = currentPosition;
        if (searchListener != null) {
            searchListener.onCountChanged(scrollPosition);
        }
    }

    /**
     * Method used to update the data within the
     * header of this view, specifically the search
     * term that provided the backing list.
     *
     * @param term current term of the search
     */
    public void setQuery(final String term) {
        query = term;
        if (searchListener != null) {
            searchListener.onTermChanged(query);
        }
    }

    /**
     * Method used to update the header
     * items to reflect the current state
     * of the search.
     *
     * @param isLocalSearch flag that indicates a local
     *                      search is supposed to occur
     * @param autoSwitch flag that indicates the tab should
     *                   be automatically switched
     */
    public void updateHeader(boolean isLocalSearch, boolean autoSwitch) {
        // This has an effect only once a header has been bound and has supplied searchListener.
        if (searchListener != null) {
            searchListener.onOnlineChanged(isLocalSearch, autoSwitch);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // The cast holds because createHolder only produces BaseViewHolder subclasses.
        releaseHolder((BaseViewHolder) holder);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    /**
     * Method used to attach a new
     * context and listeners to this
     * adapter.
     *
     * @param context caller context
     * @param resources caller resources
     * @param imageLoader image loader
     * @param recordListener global listener to be used
     * @param playlistListener global listener to be used
     */
    public void attachContext(final Context context,
                              final Resources resources,
                              final ImageLoader imageLoader,
                              final GroupListener recordListener,
                              final CastingListener playlistListener) {
        this.context = context;
        this.resources = resources;
        this.imageLoader = imageLoader;
        this.inflater = context != null ? (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) : null;
        this.recordListener = recordListener;
        this.playlistListener = playlistListener;
    }

    /**
     * Method used to clean up the this adapter
     * prior to release.
     */
    public void releaseReferences() {
        // The image loader is released here, and attachContext must supply a new one before rows
        // bind again.
        this.context = null;
        this.resources = null;
        if (imageLoader != null) {
            imageLoader.release();
        }
        this.imageLoader = null;
        this.inflater = null;
        this.recordListener = null;
        this.playlistListener = null;
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // 100 is the header. 0, 1 and 2 must match the values MediaTypes.getCategory returns,
        // since getItemViewType passes those through unchanged.
        switch (viewType) {
            case 100: { // header
                final View view = inflater.inflate(R.layout.home_search_header_view_holder, parent, false);
                return new SearchHeaderViewHolder(view);
            }
            case 0: { // media image
                final View view = inflater.inflate(R.layout.grouped_media_records_media_view_holder, parent, false);
                return new MediaRecordsImageViewHolder(view);
            }
            case 2: { // meta fallback
                final View view = inflater.inflate(R.layout.grouped_media_records_meta_fallback_view_holder, parent, false);
                return new MediaRecordsIconViewHolder(view);
            }
            case 1: { // meta image
                final View view = inflater.inflate(R.layout.grouped_media_records_meta_image_view_holder, parent, false);
                return new MediaRecordsCircleViewHolder(view);
            }
        }
        return null;
    }

    /**
     * Method used to clear the existing
     * records in an attempt to force
     * a redraw.
     */
    public void clearRecords() {
        if (records != null) {
            synchronized (records) {
                // Clearing and notifying happen under the list lock, so a count read in between
                // cannot see a partly changed list. Afterwards the count is 1, which leaves only
                // the header.
                records.clear();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Method used to bind information to
     * the view at the current adapter position.
     *
     * @param viewHolder retains a visual representation of the data in this item
     * @param position current adapter position
     */
    public void bindHolder(@NonNull BaseViewHolder viewHolder, int position) {
        if (records != null) {
            synchronized (records) {

                // Adapter positions are one ahead of list indices because of the header. For
                // example, position 3 binds records.get(2). For the header, currentPosition is -1
                // but it is never used.
                final int holderType = getItemViewType(position);
                final int currentPosition = position - 1;
                switch (holderType) {
                    case 0: {
                        ((MediaRecordsImageViewHolder) viewHolder)
                                .bind(context,
                                        imageLoader,
                                        resources,
                                        records.get(currentPosition),
                                        records.get(currentPosition).kind,
                                        recordListener,
                                        true);
                        break;
                    }
                    case 2: {
                        ((MediaRecordsIconViewHolder) viewHolder)
                                .bind(resources,
                                        records.get(currentPosition),
                                        records.get(currentPosition).kind,
                                        recordListener,
                                        true);
                        break;
                    }
                    case 1: {
                        ((MediaRecordsCircleViewHolder) viewHolder)
                                .bind(context,
                                        imageLoader,
                                        resources,
                                        records.get(currentPosition),
                                        records.get(currentPosition).kind,
                                        recordListener,
                                        true);
                        break;
                    }
                    case 100: {
                        // The listener returned by the header is kept so that setQuery,
                        // setScrollPosition and updateHeader can update it without rebinding.
                        searchListener = ((SearchHeaderViewHolder) viewHolder)
                                .bind(context,
                                selectable,
                                query,
                                scrollPosition,
                                playlistListener);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Method used to notify the adapter
     * that an item was inserted directly
     * below the header.
     */
    public void notifyHeaderInserted() {
        if (records != null) {
            synchronized (records) {
                try {
                    // Position 1 is the first record slot, directly below the header at position
                    // 0.
                    notifyItemInserted(1);
                }
                catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Method called when the data set has had a
     * new record added to it and it needs to be
     * animated into the view.
     */
    public void notifyRecordAppended() {
        if (records != null) {
            synchronized (records) {
                // After appending to a list of size n, the new record is at index n - 1. Shifted
                // by the header, that is adapter position n; with 5 records after the append,
                // position 5 is inserted.
                notifyItemInserted(records.size());
            }
        }
    }

    /**
     * Return the view type of the item at position for the purposes
     * of view recycling.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     *                 position. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        if (records != null) {
            // Position 0 is the header whatever the list holds. Positions past the end fall back
            // to type 0.
            if (position == 0) {
                // first position is always the header
                return 100;
            }
            else {
                // -1 to account for header
                final int currentPosition = position - 1;
                synchronized (records) {
                    if (currentPosition >= 0 && currentPosition < records.size()) {
                        return MediaTypes.getCategory(records.get(currentPosition).kind);
                    }
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        // An empty list still shows the header, giving a count of 1. A null list shows nothing,
        // not even the header.
        if (records != null) {
            synchronized (records) {
                // + 1 to account for header
                return records.size() + 1;
            }
        }
        return 0;
    }

    /**
     * Called when a view created by this adapter has been recycled.
     *
     * <p>A view is recycled when a {@link android.support.v7.widget.RecyclerView.LayoutManager} decides that it
     * no longer needs to be attached to its parent {@link android.support.v7.widget.RecyclerView}. This can
     * be because it has fallen out of visibility or a set of cached views represented
     * by views currently attached to the parent RecyclerView. This does not necessarily
     * mean that the view has been or will be discarded.</p>
     *
     * <p>The RecyclerView will call {@link #onViewRecycled(RecyclerView.ViewHolder)}
     * when the association between a ViewHolder and its child View is broken. This can
     * happen when a view is recycled and placed in a RecycledViewPool awaiting completely
     * abandonment, or when a view is removed from the RecyclerView in preparation for
     * future item animations. For this reason it is expected that any state associated
     * with the ViewHolder be discarded in this method unless needed for animation.</p>
     *
     * <p>The RecyclerView will not use a view once it has been recycled until its previous
     * position has been rebound.</p>
     *
     * @param holder The ViewHolder containing the view that was recycled
     */
    public void releaseHolder(@NonNull BaseViewHolder holder) {
        // Holders are destroyed on every recycle. They are reused only after being bound again.
        if (holder != null) {
            holder.destroy();
        }
    }
}
