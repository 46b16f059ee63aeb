/*
 * A `RecyclerView` adapter that shows a list of `FileInfoBase` items as file rows (list or grid),
 * device rows, share rows or blank rows, with an optional search-progress row on top. Ordinary
 * rows all use the single `itemType` given to the constructor. Checked items instead become blank
 * `TYPE_EMPTY` rows. When `itemType` is `TYPE_DEVICE` and `searching` is on, position 0 is the
 * searching row and data indices shift by one. Setters change flags, the share item or progress
 * and redraw the whole list. `setItems` replaces data while holding the `items` lock and rebuilds
 * the selection array. Holder clicks go through `itemListener`, which forwards them to the outer
 * listener when one is set.
 */
package com.brivevio.caster.files.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.files.holder.DeviceSearchViewHolder;
import com.brivevio.caster.files.holder.DeviceViewHolder;
import com.brivevio.caster.files.holder.FileViewHolder;
import com.brivevio.caster.files.holder.FileViewHolder2;
import com.brivevio.caster.files.holder.NoRippleViewHolder;
import com.brivevio.caster.files.holder.ShareViewHolder;
import com.brivevio.caster.files.model.FileInfoBase;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.files.model.PlainFileInfo;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code FileListAdapter}
 * <br>
 * the {@link RecyclerView.Adapter} implementation for the local files module.
 * supports displaying devices, files and folders.
 */
public class FileListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    // view types
    private static final int TYPE_FILE = 0;
    /**
     * View types; ordinary rows use whichever of these the constructor's `type` names, and
     * `TYPE_EMPTY` and `TYPE_SEARCHING` are chosen per position.
     */
    private static final int TYPE_DEVICE = 2;
    private static final int TYPE_SHARE = 3;
    private static final int TYPE_SEARCHING = 4;
    private static final int TYPE_EMPTY = 5;

    // view mode showing files as a list rather than a grid
    private static final byte VIEW_MODE_LIST = 0;

    /**
     * Thumbnail loader owned by this adapter, shared by all file holders and released only through
     * `release()`.
     */
    private final ImageLoader thumbLoader;

    // Context, system services, resources, etc
    private final Resources resources;
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Fixed to false by the constructor and passed to each file holder.
     */
    private final boolean selectable;

    // states of all views in the file browser
    private boolean searching;
    /**
     * Passed inverted to the search row holder.
     */
    private boolean compact;

    // current modes
    private byte viewMode;
    /**
     * View type used for every row that is not the search row or a checked item.
     */
    private byte itemType;

    // indicates span count
    private int spanCount;
    /**
     * While this is zero or negative, `onBindViewHolder` binds nothing.
     */
    private int gridColumns;

    // boolean values for selections
    private boolean[] selected;

    // data items
    private final ArrayList<FileInfoBase> items = new ArrayList<>();
    /**
     * The device equal to this item is flagged when its row is bound.
     */
    private FileInfoBase shareItem;

    // progress values for device searching holder
    private int progressCurrent;
    /**
     * Progress values are shown only by the search row.
     */
    private int progressMax;

    /**
     * Forwards holder clicks to the outer listener and ignores them when it is null; the search
     * row holder gets the outer listener directly instead.
     */
    private final ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemClicked(LocalFileInfo item) {
            if (listener != null) listener.onItemClicked(item);
        }

        @Override
        public void onDeviceClicked(FileItem device) {
            if (listener != null) listener.onDeviceClicked(device);
        }

        @Override
        public void onExtraClicked(PlainFileInfo info) {
            if (listener != null) listener.onExtraClicked(info);
        }

        @Override
        public void onDeviceSelected(FileItem device) {
            if (listener != null) listener.onDeviceSelected(device);
        }
    };

    private final ItemActionListener listener;
    private final AnimationConfig.Timings config;

    /**
     * Items are copied into the adapter's own list before `resetSelections`, so the selection
     * array matches their count; stable ids come from `getItemId`.
     */
    public FileListAdapter(Context context, ArrayList<FileInfoBase> items, byte type, int spanCount,
                           ItemActionListener listener, int gridColumns) {
        this.viewMode = VIEW_MODE_LIST;
        this.context = context;
        this.selectable = false;
        this.resources = context.getResources();
        this.items.addAll(items);
        this.config = AnimationConfig.getInstance().getTimings();

        resetSelections();
        this.itemType = type;
        this.spanCount = spanCount;
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        this.thumbLoader = new ImageLoader(context);
        this.gridColumns = gridColumns;
        setHasStableIds(true);
    }

    /**
     * Redraws everything so the matching device row picks up the flag.
     */
    public void setShareItem(FileInfoBase item) {
        shareItem = item;
        notifyDataSetChanged();
    }

    /**
     * A mode change redraws all rows, and `onCreateViewHolder` then chooses the list or grid
     * layout.
     */
    public void setViewMode(byte mode) {
        if (viewMode != mode) {
            viewMode = mode;
            notifyDataSetChanged();
        }
    }

    public void setSearching(boolean searching) {
        if (this.searching != searching) {
            this.searching = searching;
            notifyDataSetChanged();
        }
    }

    public void setCompact(boolean compact) {
        if (this.compact != compact) {
            this.compact = compact;
            notifyDataSetChanged();
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Progress is ignored unless searching, because only then is the search row visible.
     */
    public void setProgress(int current, int max) {
        if (searching) {
            progressCurrent = current;
            progressMax = max;
            notifyDataSetChanged();
        }
    }

    /**
     * Frees the thumbnail loader.
     */
    public void release() {

        // here we should release all resources used in the adapter
        if (thumbLoader != null) {
            thumbLoader.release();
        }
    }

    /**
     * updates the inner data collection of this {@code FileListAdapter} and calls
     * {@link #notifyDataSetChanged()} to trigger an adapter-wide update. this method guards
     * modifying the collection by acquiring a synchronization lock
     */
    public void setItems(List<? extends FileInfoBase> items) {
        // Clearing, copying, resizing selections and notifying all happen under the same lock used
        // by `getItemCount`.
        synchronized (this.items) {
            this.items.clear();
            this.items.addAll(items);
            resetSelections();
            notifyDataSetChanged();
        }
    }

    /**
     * A fresh boolean array already holds false; the loop sets each entry to false again.
     */
    private void resetSelections() {
        synchronized (items) {
            int length = items.size();
            selected = new boolean[length];

            for (int i = 0; i < length; i++) {
                selected[i] = false;
            }
        }
    }

    /**
     * The search row exists only for device lists while a search is running.
     */
    private boolean isSearchVisible() {
        return itemType == TYPE_DEVICE && searching;
    }

    @Override
    public int getItemCount() {
        int size;
        synchronized (items) {
            size = items.size();
        }
        // The search row adds one, for example three devices while searching give a count of four.
        return size + (isSearchVisible() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Checked items get a blank row instead of their normal holder.
        if (isSearchVisible() && position == 0) return TYPE_SEARCHING;

        if (position >= 0 && position < items.size() && items.get(position) != null &&
                items.get(position).checked) {
            return TYPE_EMPTY;
        } else {
            return itemType;
        }
    }

    @Override
    public long getItemId(int position) {
        // The search row has the fixed id 1; other rows use their path's hash, and a missing path
        // or out-of-range position gives 0.
        if (isSearchVisible() && position == 0) return 1;

        if (position >= 0 && position < items.size() && items.get(position).path != null) {
            return items.get(position).path.hashCode();
        } else {
            return 0;
        }
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // create a new view
        if (viewType == TYPE_FILE) {
            // File rows use the list layout and holder in list mode and the grid layout and
            // holder, sized with `spanCount`, otherwise.
            View v = inflater.inflate(viewMode == VIEW_MODE_LIST ?
                    R.layout.file_list_view_holder :
                    R.layout.file_grid_view_holder, parent, false);
            return viewMode == VIEW_MODE_LIST ? new FileViewHolder2(v, config) :
                    new FileViewHolder(v, config, spanCount);
        } else if (viewType == TYPE_DEVICE) {
            View v = inflater.inflate(R.layout.file_device_view_holder, parent, false);
            return new DeviceViewHolder(v);
        } else if (viewType == TYPE_EMPTY) {
            // Blank rows are a bare view that takes the full width and wraps its content height.
            View v = new View(parent.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            return new NoRippleViewHolder(v);
        } else if (viewType == TYPE_SHARE) {
            View v = inflater.inflate(R.layout.file_share_view_holder, parent, false);
            return new ShareViewHolder(v);
        } else if (viewType == TYPE_SEARCHING) {
            View v = inflater.inflate(R.layout.device_searching_view_holder, parent, false);
            return new DeviceSearchViewHolder(v);
        }

        return null;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, final int position) {

        // get (potentially expensive) element from dataset at this position and replace the
        // contents of the view with that element
        if (getItemCount() <= 0 || gridColumns <= 0) return;

        // The search row shows the current progress pair and receives the outer listener itself.
        if (holder instanceof DeviceSearchViewHolder) {
            ((DeviceSearchViewHolder) holder).bindSearch(resources, progressCurrent,
                    progressMax, !compact, listener);
        } else {
            // search will be position 0 in this case
            int index = (isSearchVisible() ? position - 1 :
                    position);
            // When the search row is visible, positions shift back by one, for example position 1
            // binds `items[0]`.
            FileInfoBase item = items.get(index);

            // A row is bound only when both the holder class and the item class match; any other
            // pairing leaves the holder unbound.
            if (holder instanceof FileViewHolder2 && item instanceof LocalFileInfo) {
                ((FileViewHolder2) holder).bindFile(context, thumbLoader, index,
                        (LocalFileInfo) item, selected[index], itemListener, selectable);
            } else if (holder instanceof FileViewHolder && item instanceof LocalFileInfo) {
                ((FileViewHolder) holder).bindFile(context, thumbLoader, index,
                        (LocalFileInfo) item, selected[index], itemListener, selectable);
            } else if (holder instanceof DeviceViewHolder && item instanceof FileItem) {
                // here we will flag this item as the device that is being browsed
                ((DeviceViewHolder) holder).bindDevice(resources, (FileItem) item, itemListener,
                        shareItem != null && shareItem.equals(item));
            } else if (holder instanceof ShareViewHolder && item instanceof PlainFileInfo) {
                ((ShareViewHolder) holder).bindShare(resources, (PlainFileInfo) item, itemListener);
            }
        }
    }

    /**
     * Out-of-range positions are ignored; the given name is stored in the item's `thumbnailUrl`
     * and only that row is redrawn.
     */
    public void renameItem(int position, String name) {
        if (position >= 0 && position < items.size()) {
            items.get(position).thumbnailUrl = name;
            notifyItemChanged(position);
        }
    }

    /**
     * Outer callbacks supplied by the owner, including `onActionCleared`, which `itemListener`
     * does not forward.
     */
    public interface ItemActionListener {
        void onItemClicked(LocalFileInfo item);
        void onDeviceClicked(FileItem device);
        void onExtraClicked(PlainFileInfo info);
        void onActionCleared();
        void onDeviceSelected(FileItem device);
    }

    /**
     * Callbacks given to file, device and share holders through `itemListener`.
     */
    public interface ItemClickListener {
        void onItemClicked(LocalFileInfo item);
        void onDeviceClicked(FileItem device);
        void onExtraClicked(PlainFileInfo info);
        void onDeviceSelected(FileItem device);
    }
}
