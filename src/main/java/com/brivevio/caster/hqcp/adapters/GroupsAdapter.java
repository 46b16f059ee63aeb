package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.viewholders.HQCPGroupsViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * Part of Caster
 * <p>
 * FileName: GroupsAdapter
 * <p>
 * Description: An adapter of Vimeo group rows that is used by the HQCP view.
 */
public abstract class GroupsAdapter extends RecyclerView.Adapter<HQCPGroupsViewHolder> {
    /**
     * The array is never replaced and is the lock for all row state, including from the click
     * listener and the fetch callbacks.
     */
    private final Group[] groups;
    private final ImageLoader imageCache;
    private final Resources resources;
    private final PageFragment.Callback completionCallback;
    private final BaseViewHolder.MultiViewHolderEventListener itemListener;
    private PageFragment.Listener selectionListener;
    private boolean paused;
    private boolean notified = false;
    private boolean isTablet;

    /**
     * Context and resources are used directly, so neither may be null. The image loader is always
     * created.
     */
    protected GroupsAdapter(final Context context, final Resources resources, final Group[]
            groups, final
                            PageFragment.Listener selectionListener, final PageFragment.Callback
                                    completionCallback) {
        // Clicks are honored only after a row was requested and its data has arrived.
        this.itemListener = new BaseViewHolder.MultiViewHolderEventListener() {
            @Override
            public void onHeadClick(final int mainPosition) {
                // forward the row's id once its data has been requested and loaded
                if (GroupsAdapter.this.groups != null) {
                    synchronized (GroupsAdapter.this.groups) {
                        if (mainPosition >= 0 && mainPosition < GroupsAdapter.this.groups.length &&
                                GroupsAdapter.this.selectionListener != null &&
                                GroupsAdapter.this.groups[mainPosition].requested &&
                                GroupsAdapter.this
                                        .groups[mainPosition].loading) {
                            // A head click forwards the group's id through onMessage.
                            GroupsAdapter.this.selectionListener.onMessage(GroupsAdapter.this
                                    .groups[mainPosition].id);
                        }
                    }
                }
            }

            @Override
            public void onItemClick(final int rowPosition, final int columnPosition, final
            ScreenUtils.ViewBounds viewBounds) {
                if (GroupsAdapter.this.groups != null) {
                    synchronized (GroupsAdapter.this.groups) {
                        if (rowPosition >= 0 && rowPosition < GroupsAdapter.this.groups.length &&
                                columnPosition >= 0 && GroupsAdapter.this.groups[rowPosition]
                                .requested && GroupsAdapter.this
                                .groups[rowPosition].loading &&
                                GroupsAdapter.this.groups[rowPosition].entries != null &&
                                GroupsAdapter.this
                                        .groups[rowPosition].entries.length > 0 && columnPosition <
                                GroupsAdapter
                                        .this.groups[rowPosition].entries.length &&
                                GroupsAdapter.this.selectionListener != null) {
                            // The selected group details are passed on unchanged.
                            GroupsAdapter.this.selectionListener.onVimeoGroupSelected(GroupsAdapter
                                    .this
                                    .groups[rowPosition].entries[columnPosition]);
                        }
                    }
                }
            }

            @Override
            public void onActionClick(final byte action, final int mainPosition, final int
                    actionPosition) {
                // not used
            }

            @Override
            public void onOverflowStateChange(final boolean expanded, final int mainPosition, final
            int actionPosition) {
                // not used
            }
        };

        this.groups = groups;
        this.resources = resources;
        this.selectionListener = selectionListener;
        this.completionCallback = completionCallback;

        // initialize image loader
        this.imageCache = new ImageLoader(context);

        // get orientation and set if device is a tablet in landscape
        final int orientation = resources.getConfiguration().orientation;
        // This is true only for a tablet in landscape, and it is read once at construction.
        this.isTablet = orientation == Configuration.ORIENTATION_LANDSCAPE && resources
                .getBoolean(R.bool.isTablet);
    }

    public void setSelectionListener(final PageFragment.Listener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @NonNull
    @Override
    public HQCPGroupsViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int
            viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    public void pause() {
        paused = true;
    }

    /**
     * This clears the pause and loads rows start through end inclusive. If either end is out of
     * range, nothing is loaded.
     */
    public void bindRange(final int start, final int end) {
        paused = false;

        if (groups != null) {
            synchronized (groups) {
                if (start >= 0 && start < groups.length && end >= 0 && end < groups.length) {
                    for (int i = start; i < end + 1; i++) {
                        loadItem(i);
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final HQCPGroupsViewHolder holder, final int position) {
        bindGroupViewHolder(holder, position);
    }

    @NonNull
    public HQCPGroupsViewHolder createGroupViewHolder(@NonNull final ViewGroup parent, final int
            viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.hqcp_groups_view_holder, parent, false);
        return new HQCPGroupsViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return groups.length;
    }

    /**
     * A row whose fetch failed has no entries and loading unset, so it matches neither branch and
     * shows only its header text. Position must be a valid index.
     */
    public void bindGroupViewHolder(@NonNull final HQCPGroupsViewHolder holder, final int position) {
        // used for blocking so that
        // order can be ensured inside
        // this method
        synchronized (groups) {
            // determine initial checks
            final boolean active = groups[position].entries != null || groups[position].loading ||
                    groups[position].requested;

            // set the header name
            holder.setHeaderText(position, groups[position].title);

            // bind the data
            if (!active) {
                // set the initial display and fetch data if the app
                // is currently not in paused state
                holder.setInitialDisplay(position);

                // While paused, the row gets its initial display but no request, and bindRange
                // fetches it later.
                if (!paused) {
                    // mark the current item as requested
                    groups[position].requested = true;

                    // fetch new items
                    fetchItem(position, groups[position]);
                }
            } else if (groups[position].entries != null && groups[position].loading) {
                // items are available
                if (!groups[position].failed) {
                    bindItemData(position, holder);
                } else {
                    // details failed to load (media items)
                    holder.bindInvalidDataSet();
                }
            }
        }
    }

    /**
     * Used to load an item at a specified position that is inside the filtered list of
     * data items
     *
     * @param position the position to load an item for
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private void loadItem(final int position) {
        // This ignores the pause flag. A row is fetched at most once because requested is never
        // cleared.
        if (groups != null) {
            synchronized (groups) {
                if (position >= 0 && position < groups.length) {
                    // determine initial checks
                    final boolean active = groups[position].entries != null ||
                            groups[position].loading ||
                            groups[position].requested;

                    // load the item if needed
                    if (!active) {
                        // mark the current item as requested
                        groups[position].requested = true;

                        // fetch new items
                        fetchItem(position, groups[position]);
                    }
                }
            }
        }
    }

    /**
     * Binds item data to a view holder using the adapter items array and
     * a position
     *
     * @param position the position in the filtered list of data items to bind data to
     * @param holder   the view holder to bind data to
     */
    private void bindItemData(final int position, final HQCPGroupsViewHolder holder) {
        if (holder != null) {
            holder.bindData(this.resources, position, this.imageCache, groups[position]
                    .description, groups[position].entries, this.itemListener, this.isTablet);
        }
    }

    /**
     * Sets the data of a group object at a specified position node to active and also
     * triggers an update of the view holder
     *
     * @param position the position in the filtered list of data items to bind data to
     * @param sets     what data items the item is associated to
     */
    private void setItemData(final int position, final VimeoJsonParser.GroupDetails[] sets) {
        // Setting loading marks data as arrived. The data-ready check runs before the item change
        // is posted.
        if (this.groups != null) {
            synchronized (this.groups) {
                // only update if within bounds
                if (position >= 0 && position < groups.length) {
                    // set loading state & new data sets
                    groups[position].loading = true;
                    groups[position].entries = sets;

                    // send a notification for the data ready event if the main
                    // fetch is complete
                    notifyDataReady();

                    // notify holder of data being updated
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Checks if the callback needs to fire a data ready event.
     */
    private void notifyDataReady() {
        // onDone fires at most once, when row 0 has data or when there are zero or one rows. With
        // four rows, data for row 2 alone fires nothing.
        if (!notified && this.completionCallback != null && (groups == null || groups.length <= 1
                || groups[0].loading)) {
            notified = true;
            this.completionCallback.onDone();
        }
    }

    /**
     * Sets the error state of a group at a specified position to active and also
     * triggers an update of the view holder
     *
     * @param position the position of the filtered list of data items to bind data to
     */
    private void setItemError(final int position) {
        // A failure only sets failed: loading stays false and the completion check is not run.
        // With two or more rows, onDone therefore depends on row 0 loading data.
        if (this.groups != null) {
            synchronized (this.groups) {
                // only update if within bounds
                if (position >= 0 && position < groups.length) {
                    // only mark the failure and notify of change
                    groups[position].failed = true;
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Default handler for fetched items data; this will handle errors and call completion
     * when complete.
     *
     * @param position position of the row the items belong to
     * @param items    the fetched groups
     */
    protected void onItemLoaded(final int position, final VimeoJsonParser.GroupDetails[] items) {
        // A null or empty result counts as a failure.
        if (items != null && items.length >= 1) {
            // groups were fetched
            setItemData(position, items);
        } else {
            // nothing was fetched, set to failed
            setItemError(position);
        }
    }

    /**
     * This runs with the groups lock held. Subclasses report through onItemLoaded with the same
     * position, and a result from another thread waits for the lock.
     */
    protected abstract void fetchItem(final int mainPosition, final Group item);

    /**
     * requested is set when a fetch starts, loading only when data arrives, and failed when the
     * result was empty.
     */
    public static final class Group {
        public String title;
        public String id;
        public String description;
        VimeoJsonParser.GroupDetails[] entries;
        boolean loading = false;
        public boolean requested = false;
        public boolean failed = false;
    }
}
