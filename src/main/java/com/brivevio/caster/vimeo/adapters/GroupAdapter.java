package com.brivevio.caster.vimeo.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.hqcp.viewholders.HQCPGroupViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.GroupDetails;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ResultPage;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A recycler view adapter that displays groups
 * in the form of cards.
 */
public class GroupAdapter extends RecyclerView.Adapter {

    final private Context context;
    final private LayoutInflater inflater;
    final private ImageLoader imageLoader;
    final private int loadingColor;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the adapter. Page results reach onGroupsLoaded on that thread, which must be the one the
     * RecyclerView runs on.
     */
    final private Handler handler = new Handler();
    /**
     * Set when the loading row is bound and cleared in onGroupsLoaded, so only one next-page
     * request runs per load cycle.
     */
    private boolean loading = false;
    private ResultPage group;
    /**
     * Token for the following page. A null or empty value means no loading row is appended.
     */
    private String nextPage;
    final private byte sourceType;
    final private String sourceId;
    private PageFragment.Listener listener;
    /**
     * These are the rows on screen. When more pages exist, the last entry is a blank placeholder
     * with isPinned set, and it is shown as the loading row. Every read and write locks on this
     * list.
     */
    final private ArrayList<VimeoJsonParser.GroupDetails> groups = new ArrayList<>();

    /**
     * GroupAdapter : Constructor
     *
     * @param context Context
     * @param sourceType byte
     * @param sourceId String
     * @param nextPage String
     * @param group ResultPage
     * @param listener PageFragment.Listener
     * @param loadingColor int
     */
    public GroupAdapter(final Context context, final byte sourceType, final String sourceId, final String nextPage,
        final ResultPage group, final PageFragment.Listener listener, final int loadingColor) {

        /**
         * set private members
         */
        this.updateGroups(nextPage, group.groups);
        // The updateGroups call above runs before these fields are assigned. This only works
        // because it touches just groups, set at declaration, and nextPage. group must not be
        // null, since group.groups is read first.
        this.context = context;
        this.group = group;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadingColor = loadingColor;
    }

    /**
     * Replaces the receiver of group clicks. With a null listener, clicks do nothing.
     */
    public void setListener(final PageFragment.Listener listener) {
        this.listener = listener;
    }

    /**
     * updateGroups
     *
     * @param mNextPage String
     * @param groups GroupDetails[]
     */
    private void updateGroups(final String mNextPage, final GroupDetails[] groups) {

        final boolean isEmpty;
        final int mSize;
        final boolean mHasNextPage;

        // A null array clears the list, the same as an empty one.
        if (groups != null && this.groups != null) {

            /**
             * check if the group size is 0
             */
            mSize = groups.length;
            mHasNextPage = (mNextPage != null && mNextPage.length() > 0);
            // nextPage is stored even when the array is empty and the list ends up cleared.
            this.nextPage = mNextPage;
            if (mSize > 0) {
                synchronized (this.groups) {
                    // Each call replaces the contents rather than appending, so the list holds
                    // only the latest page. Example: 10 groups plus a next-page token give 11
                    // rows, the last being the loading row.
                    this.groups.clear();
                    Collections.addAll(this.groups, groups);

                    /**
                     *
                     * if a next page exists, add a final item with the loading symbol
                     */
                    if (mHasNextPage) {
                        // This blank entry stands in for the loading row. getItemViewType reads
                        // isPinned to tell it apart from a real group.
                        final GroupDetails group = new GroupDetails();
                        group.isPinned = true;
                        this.groups.add(group);
                    }
                    isEmpty = false;
                }
            } else {
                isEmpty = true;
            }
        } else {
            isEmpty = true;
        }

        /**
         * clear the feed
         */
        if (isEmpty) {
            if (this.groups != null) {
                synchronized (this.groups) {
                    this.groups.clear();
                }
            }
        }
    }

    /********************************************************************************************************
     *
     * Overridden Adapter Methods
     *
     ********************************************************************************************************/

    @Override
    public int getItemViewType(final int position) {

        boolean isLoadingItem = false;

        if (this.groups != null) {
            synchronized (this.groups) {
                // The position must lie in 0 to getItemCount() - 1. Type 1 means the loading row
                // and 0 a group card, and these values must match createHolder.
                isLoadingItem = this.groups.get(position).isPinned;
            }
        }
        return (isLoadingItem) ? 1 : 0;
    }

    /**
     * Fetches a set of groups given the next page
     *
     * @param nextPage String
     */
    private void fetchGroups(final String nextPage) {

        final ExtendedApp app;

        // With a null context nothing is requested and loading stays set, so the loading row never
        // starts another fetch.
        if (this.context != null) {
            app = (ExtendedApp)this.context.getApplicationContext();
            final VimeoFeedLoader loader = new VimeoFeedLoader(this.context);
            loader.buildRequest(app.getVimeoStore(), sourceType, sourceId, nextPage, this.group, true);
            final Runnable task = loader.createTask(app.getVimeoStore(), groupCallback, app.getSubCategory());
            // Each fetch gets its own single-thread executor, so the request runs off the UI
            // thread. Results return through groupCallback.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
        }
    }

    /**
     * returns number of items
     *
     * @return int
     */
    @Override
    public int getItemCount() {
        int mCount = 0;

        if (this.groups != null) {
            synchronized (this.groups) {
                mCount = this.groups.size();
            }
        }
        return mCount;
    }

    /**
     * onBindViewHolder - binds the view holder based on view type
     *
     * @param holder RecyclerView.ViewHolder
     * @param position int
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because createHolder only builds BaseViewHolder subclasses.
        this.bindItem((BaseViewHolder)holder, position);
    }

    /**
     * onCreateViewHolder
     *
     * @param parent ViewGroup
     * @param viewType int
     * @return RecyclerView.ViewHolder
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return this.createHolder(parent, viewType);
    }

    /**
     * onViewRecycled - destroys the recycled holder
     *
     * @param holder RecyclerView.ViewHolder
     */
    @Override
    public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {
        // Lets the holder release what it holds each time RecyclerView recycles it.
        this.destroyHolder((BaseViewHolder)holder);
    }

    /************************************************************************************
     *
     * ViewHolder Methods
     *
     ************************************************************************************/

    /**
     * bindItem - binds data to the view holder if it exists
     *
     * @param holder BaseViewHolder
     * @param position int
     */
    public void bindItem(@NonNull final BaseViewHolder holder, final int position) {

        // Out-of-range positions bind nothing.
        if (this.groups != null && (position >= 0 && position < this.groups.size())) {

            final GroupDetails group;
            final int type;

            synchronized (this.groups) {
                // This re-locks the list already held here, which is allowed because Java monitors
                // are reentrant.
                type = getItemViewType(position);

                /**
                 *
                 * bind and show on screen from here on
                 */
                group = this.groups.get(position);

                /**
                 *
                 * show one or bind other
                 */
                if (type == 0) {
                    ((HQCPGroupViewHolder)holder).bindData(position, this.imageLoader, group, this.clickListener);
                } else if (type == 1) {
                    ((LoadingViewHolder)holder).setColor(this.loadingColor);
                    // Binding the loading row is what triggers the next page. The flag stops
                    // rebinds of that row from starting a second request.
                    if (!this.loading) {
                        this.loading = true;
                        this.fetchGroups(this.nextPage);
                    }
                }
            }
        }
    }

    /****
     * destroyHolder - destroys a holder
     *
     * @param holder BaseViewHolder
     */
    public void destroyHolder(@NonNull final BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    /***
     * createHolder - creates a view holder for the given view type
     *
     * @param parent ViewGroup
     * @param viewType int
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull final ViewGroup parent, final int viewType) {

        View view;
        // Only view types 0 and 1, as returned by getItemViewType, produce a holder.
        BaseViewHolder channelsViewHolder = null;

        /**
         * inflate view holder
         */
        if (viewType == 0) {

            /**
             * inflate view
             */
            view = this.inflater.inflate(R.layout.hqcp_group_view_holder, parent, false);

            /**
             * assign to view holder
             */
            channelsViewHolder = new HQCPGroupViewHolder(view);

        } else if (viewType == 1) {

            /**
             * inflate view
             */
            view = this.inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);

            /**
             * assign to view holder
             */
            channelsViewHolder = new LoadingViewHolder(view);
        }

        return channelsViewHolder;
    }

    /****************************************************************
     *
     * Listeners
     *
     ***************************************************************/

    /**
     *
     * onGroupsLoaded
     *
     * @param nextPage String
     * @param results ResultPage
     */
    private void onGroupsLoaded(final String nextPage, final ResultPage results) {

        /**
         * set group
         */
        this.group = results;

        /**
         * update roster
         */
        synchronized (this.groups) {
            // The whole list is replaced by the new page. Null results, which come from
            // onComplete, empty it and drop the loading row.
            this.updateGroups(nextPage, (results != null) ? results.groups : null);
            // Called while still holding the lock, so no other update can land between the list
            // change and the refresh.
            this.notifyDataSetChanged();
        }

        // Cleared after the list is updated, so a loading row in the new page can start the
        // following fetch once it is bound.
        this.loading = false;
    }

    /**
     * private listener for page requests
     */
    final private Listeners.VimeoListener groupCallback = new Listeners.VimeoListener() {
        // Runs on the loader's thread. group is set here, then set again on the UI thread in
        // onGroupsLoaded.
        @Override
        public void onVimeoVideo(final ResultPage page) {

            /**
             * set and update
             */
            group = page;

            /**
             * update ui thread
             */
            handler.post(new Runnable() {

                @Override
                public void run() {

                    /**
                     * fire on complete
                     */
                    onGroupsLoaded(page.nextPage, page);
                }
            });
        }

        @Override
        public void onComplete() {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Passing nulls empties the list and removes the loading row, so no further
                    // pages are requested.
                    onGroupsLoaded(null, null);
                }
            });
        }
    };

    /**
     * holder click handler
     */
    final private BaseViewHolder.SimpleItemClickListener clickListener = new BaseViewHolder.SimpleItemClickListener() {

        /**
         * onClick
         *
         * @param position int
         */
        @Override
        public void onClick(final int position) {

            // Locked and range-checked because the list may have been replaced since the holder
            // was bound.
            synchronized (groups) {
                if (position >= 0 && position < groups.size() && listener != null) {
                    listener.onVimeoGroupSelected(groups.get(position));
                }
            }
        }
    };
}
