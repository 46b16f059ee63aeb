package com.brivevio.caster.queue.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.addtoplaylist.QueueFragment.QueueItemListener;
import com.brivevio.caster.addtoplaylist.QueueFragment.QueueListener;
import com.brivevio.caster.queue.holders.QueueItemViewHolder;
import com.brivevio.caster.ui.recyclerviewdragdrop.TouchHelperCallback;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for providing to display the queue
 */
public class QueueAdapter extends RecyclerView.Adapter implements TouchHelperCallback.TouchHelperAdapter {

    private Resources resources;
    private ArrayList<MediaItem> records;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private Context context;
    private QueueListener listener;
    private QueueItemListener moveListener;

    /**
     * when this click listener is associated with a recyclerview item
     * and it is clicked, notify the queue listener of the position
     * of the selected item
     */
    private final BaseViewHolder.MediaRecordClickListener clickListener = new BaseViewHolder.MediaRecordClickListener() {

        @Override
        public void onClick(MediaItem record) {
            if (record != null) {
                // The position is looked up from the record by group and path, not taken from the
                // row's tag, so it reflects the record's current index after moves and removals.
                int position = indexOf(record);
                // A record no longer in the list gives -1 and the click is ignored.
                if ((listener != null) &&
                        (records != null && records.size() > 0) &&
                        (position >= 0 && position < records.size())) {
                    listener.onItemSelected(position);
                }
            }
        }
    };

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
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
        records                 = null;
        context                 = null;
        resources               = null;

        // The image loader is owned by this adapter, so releasing it here is the only release it
        // gets.
        if (imageLoader != null) {
            imageLoader.release();
        }
        imageLoader             = null;
        inflater                = null;

        // listeners
        listener                = null;
        moveListener            = null;
    }


    /**
     * Constructor
     * @param context Context - app or activity context
     * @param resources Resources - the application resources
     * @param records ArrayList<MediaItem> - the queue records to configure in the adapter
     */
    public QueueAdapter(Context context, Resources resources, ArrayList<MediaItem> records, LayoutInflater inflater,
                        QueueListener listener, QueueItemListener moveListener) {
        this.context                = context;
        // The list is held by reference, so adding, swapping and removing records also changes the
        // caller's list.
        this.records                = records;
        this.resources              = resources;
        // The adapter creates its own image loader and releases it in releaseResources.
        this.imageLoader            = new ImageLoader(context);
        this.inflater               = inflater;
        this.listener               = listener;
        this.moveListener           = moveListener;
    }

    /**
     * Get the index of the specified media record
     * @param record MediaItem - the item to search for, matching group and path
     * @return int - the index if the item exists in the list, otherwise -1
     */
    private int indexOf(MediaItem record) {
        // Returns the first match, so duplicates with the same group and path resolve to the
        // earliest index. A null list, record or path yields -1.
        int index = -1;
        if (records != null && record != null && record.path != null) {
            int count = records.size();
            for (int i = 0; i < count; i++ ) {
                MediaItem temp = records.get(i);
                if ((temp != null) &&
                        (temp.group == record.group) &&
                        (temp.path != null) &&
                        (temp.path.equals(record.path))) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Used to recycler view holder and release any encapsulated resources
     * @param holder BaseViewHolder - the view holder to release resources of
     */
    public void recycleHolder(@NonNull BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    /**
     * Create a new ViewHolder object
     * @param parent ViewGroup - the parent view to create the viewholder with
     * @return ViewHolder - the new object
     */
    public @NonNull BaseViewHolder createHolder(final @NonNull ViewGroup parent, int viewType) {
        View view =  inflater.inflate(R.layout.queue_item_text, parent, false);
        return new QueueItemViewHolder(view);
    }

    /**
     * Bind the viewholder with the data at the specified position
     * @param holder BaseViewHolder - the view holder to bind data to at the specified position
     * @param position int - the adapter data position
     */
    public void bindHolder(@NonNull BaseViewHolder holder, int position) {
        // Once records is null getItemCount returns 0, so binds only reach this line while the
        // list exists.
        if (holder instanceof QueueItemViewHolder) {
            ((QueueItemViewHolder) holder).bind(
                    context,
                    imageLoader,
                    records.get(position),
                    position,
                    resources,
                    clickListener);
        }
    }

    /**
     * Used by the RecyclerView to inflated the proper number of rows
     * @return int - the number of items to be displayed in the recyclerview
     */
    @Override
    public int getItemCount() {
        return (records != null) ? records.size() : 0;
    }

    /**
     * Returns the currently encapsulated list of records
     * @return MediaItem[] - the currently encapsulated list of records
     */
    public MediaItem[] getRecords() {
        if (records != null) {
            // The array is a fresh copy, so reordering it leaves the adapter's list alone. The
            // MediaItem objects themselves are shared. Returns null after release.
            MediaItem[] temp = new MediaItem[records.size()];
            int count = temp.length;
            for (int i = 0; i < count; i++) {
                temp[i] = records.get(i);
            }
            return temp;
        }
        return null;
    }

    public void addRecord(MediaItem record) {
        // The record is appended at the end and only that last row is announced. After release,
        // the call does nothing.
        if (records != null) {
            records.add(record);
            notifyItemInserted(records.size() - 1);
        }
    }

    /**
     * Event that is invoked when an item is moved during drag-and-drop.
     * Will notify the backing adapter of the move and move the corresponding item
     * based on positions
     * @param fromPosition int - the position (index) the item is moving from
     * @param toPosition int - the position (index) the item was move to
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
        // The list is only reordered when a move listener is set, which keeps the list and the
        // listener in step.
        if ((moveListener != null) && (records != null)) {
            if ((fromPosition >= 0 && fromPosition < records.size()) &&
                    (toPosition >= 0 && toPosition < records.size())) {
                // Exchanges the two entries. For example, moving 2 to 3 swaps records[2] and
                // records[3].
                Collections.swap(records, fromPosition, toPosition);
            }
            moveListener.onItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Event that is invoked when an item is swiped and dismissed
     * Will notify the backing adapter of the removal based on position index
     * @param position int - the position (index) of the item that was dismissed.
     */
    @Override
    public void onItemDismiss(int position) {
        notifyItemRemoved(position);
        // The listener is told the index the item had before it was removed.
        if ((moveListener != null) && (records != null) && (position >= 0 && position < records.size())) {
            records.remove(position);
            moveListener.onItemRemoved(position);
        }
    }
}
