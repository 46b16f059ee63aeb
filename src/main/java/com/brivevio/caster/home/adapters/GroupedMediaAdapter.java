package com.brivevio.caster.home.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.mediacards.MediaRecordsCircleViewHolder;
import com.brivevio.caster.mediacards.MediaRecordsIconViewHolder;
import com.brivevio.caster.mediacards.MediaRecordsImageViewHolder;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * One row per group, with no header. A row's view type comes from its group's kind.
 */
public class GroupedMediaAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private final MediaTypes.MediaGroup[] mediaArray;
    private ImageLoader helper;
    private Context context;
    private Resources resources;
    private FavouritesFragment.GroupListener listener;

    /**
     * @param context context
     * @param HELPER image loader
     * @param MEDIA_ARRAY media groups
     * @param LISTENER favourites fragment listener
     */
    public GroupedMediaAdapter(final Context context, final ImageLoader HELPER, final MediaTypes.MediaGroup[] MEDIA_ARRAY, final FavouritesFragment.GroupListener LISTENER) {
        // context may be null, which leaves resources and inflater null until attach supplies a
        // context.
        this.context = context;
        resources = context != null ? context.getResources() : null;
        this.mediaArray = MEDIA_ARRAY;
        listener = LISTENER;
        inflater = context != null ? (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
        this.helper = HELPER;
    }

    /**
     * mediaArray is final, so attach only replaces the context-bound references.
     */
    public void attach(final Context CONTEXT, final ImageLoader HELPER, final FavouritesFragment.GroupListener LISTENER) {
        context = CONTEXT;
        resources = CONTEXT != null ? CONTEXT.getResources() : null;
        inflater = CONTEXT != null ? (LayoutInflater)CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE) : null;
        listener = LISTENER;
        helper = HELPER;
    }

    /**
     * Called when RecyclerView needs a new view holder of the given type to represent
     * an item.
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
        recycleViewHolder((BaseViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    //positions double as stable IDs
    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they stay stable only while the array order stays fixed.
        return position;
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
     * Returns the view type of the item at <code>position</code>, taken from the kind of its group.
     *
     * @param position position to query
     * @return 1, 2 or 3 for a known kind, 0 otherwise.
     */
    @Override
    public int getItemViewType(int position) {
        //maps the group's media kind to one of the three holder types
        if(mediaArray != null && position >= 0 && position < mediaArray.length) {
            // Kinds 9, 13 and 14 map to type 2. Kinds 10, 11, 21, 22 and 25 map to type 3. The
            // other listed kinds map to type 1, and kinds 15, 16 or any unlisted kind fall through
            // to 0. Each array element must be non-null.
            switch(mediaArray[position].kind) {
                case 0: return 1;
                case 1: return 1;
                case 2: return 1;
                case 3: return 1;
                case 4: return 1;
                case 5: return 1;
                case 6: return 1;
                case 7: return 1;
                case 8: return 1;
                case 9: return 2;
                case 10: return 3;
                case 11: return 3;
                case 12: return 1;
                case 13: return 2;
                case 14: return 2;
                case 17: return 1;
                case 18: return 1;
                case 19: return 1;
                case 20: return 1;
                case 21: return 3;
                case 22: return 3;
                case 23: return 1;
                case 24: return 1;
                case 25: return 3;
            }
        }
        // Type 0 has no case in createHolder or bindItem.
        return 0;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return mediaArray != null ? mediaArray.length : 0;
    }

    /**
     * @param holder parent view group
     * @param type type of holder to create
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull final ViewGroup holder, final int type) {
        // These cases must match the values returned by getItemViewType.
        switch(type) {
            case 1:
                View view = inflater.inflate(R.layout.grouped_media_records_media_view_holder, holder, false);
                return new MediaRecordsImageViewHolder(view);
            case 2:
                view = inflater.inflate(R.layout.grouped_media_records_meta_image_view_holder, holder, false);
                return new MediaRecordsCircleViewHolder(view);
            case 3:
                view = inflater.inflate(R.layout.grouped_media_records_meta_fallback_view_holder, holder, false);
                return new MediaRecordsIconViewHolder(view);
            default:
                return null;
        }
    }

    /**
     * Binds the holder with the supplied data and position.
     * @param holder viewholder being bound.
     * @param position int, position in list.
     */
    public void bindItem(@NonNull final BaseViewHolder holder, int position) {
        // getItemViewType returns a non-zero type only for an in-range position, so the array
        // index below is always valid, and type 0 binds nothing.
        if(mediaArray != null) {
            switch (getItemViewType(position)) {
                // The row position doubles as the group index, and false is passed to all three
                // holder types.
                case 1: ((MediaRecordsImageViewHolder) holder).bind(context, helper, resources, mediaArray[position], position, listener, false); break;
                case 2: ((MediaRecordsCircleViewHolder) holder).bind(context, helper, resources, mediaArray[position], position, listener, false); break;
                case 3: ((MediaRecordsIconViewHolder) holder).bind(resources, mediaArray[position], position, listener, false); break;
            }
        }
    }
}
