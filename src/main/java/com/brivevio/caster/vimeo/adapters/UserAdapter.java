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
import com.brivevio.caster.hqcp.viewholders.HQCPUserViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * adapter used to display a list of users
 * including support for pagination
 */
public class UserAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final byte sourceType;
    private final String sourceId;
    private final ImageLoader imageLoader;
    private final LayoutInflater inflater;
    private String cursor;
    private VimeoJsonParser.ResultPage page;
    private final ArrayList<VimeoJsonParser.UserProfile> items = new ArrayList<>();
    private PageFragment.Listener selectionListener;
    private final int color;
    /**
     * Handler() binds to the Looper of the thread that builds the adapter. Fetch results are
     * posted through it, so list changes and notifications happen on that thread, not on the
     * executor.
     */
    private final Handler handler = new Handler();
    private ExecutorService executor;
    private boolean loading = false;

    /**
     * called when a vimeo video fetch update occurs
     */
    private final Listeners.VimeoListener fetchListener = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage result) {
            // Runs on the executor thread. page is stored before posting so that the next loadPage
            // builds its request from the latest page.
            page = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onItemsLoaded(result.nextPage, result.userProfiles);
                }
            });
        }

        @Override
        public void onComplete() {
            // Passing nulls makes setItems clear the list, and onItemsLoaded then resets loading.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // update signal -> reset loading flag
                    onItemsLoaded(null, null);
                }
            });
        }
    };

    /**
     * listener to receive item click events
     */
    private final BaseViewHolder.SimpleItemClickListener clickListener = new BaseViewHolder.SimpleItemClickListener() {
        @Override
        public void onClick(int position) {
            // notify the selection listener of the clicked item
            synchronized (items) {
                // The position comes from a view holder and may be stale after the list was
                // replaced, so it is range-checked under the lock before get().
                if (position >= 0 && position < items.size()) {
                    if (selectionListener != null) {
                        selectionListener.onVimeoListSelected(items.get(position));
                    }
                }
            }
        }
    };

    /**
     * Simple adapter used to inflate and bind view holders
     *
     * @param executor executor service to use to fetch next pages
     * @param context activity context
     * @param sourceType request type used to fetch next pages
     * @param sourceId request id used to fetch next pages
     * @param cursor next page id
     * @param page current feed page
     * @param listener listener for UI events
     * @param color color to use with the loader
     */
    public UserAdapter(ExecutorService executor, Context context, byte sourceType,
                       String sourceId, String cursor, VimeoJsonParser.ResultPage page,
                       PageFragment.Listener listener, int color) {
        super();
        this.executor = executor;
        this.page = page;
        // page must not be null, since its userProfiles seed the list. setItems touches only items
        // and cursor, so it can run before the remaining fields are assigned.
        this.setItems(cursor, page.userProfiles);
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        this.selectionListener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.color = color;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
    }

    /**
     * set a page fragment listener to notify about relevant events
     */
    public void setSelectionListener(PageFragment.Listener listener) {
        this.selectionListener = listener;
    }

    /**
     * sets items based on the params provided
     *
     * allows for nulls and forces a sane state
     */
    private void setItems(String cursor, VimeoJsonParser.UserProfile[] items) {
        // Replaces the list rather than appending. Afterwards it holds exactly the given profiles
        // plus at most one placeholder. Null or empty input clears it, and cursor is updated only
        // when the array is non-null.
        boolean clear = true;
        if (items != null) {
            if (this.items != null) {
                int length = items.length;
                boolean isLoadingNext = (cursor != null && cursor.length() > 0);
                this.cursor = cursor;
                if (length > 0) {
                    synchronized (this.items) {
                        this.items.clear();
                        Collections.addAll(this.items, items);
                        if (isLoadingNext) {
                            // With a non-empty cursor, a blank profile flagged isVerified is
                            // appended as the loading row. For example, 20 profiles and a cursor
                            // give 21 entries. getItemViewType maps that flag to type 1.
                            VimeoJsonParser.UserProfile loader = new VimeoJsonParser.UserProfile();
                            loader.isVerified = true;
                            this.items.add(loader);
                        }
                        clear = false;
                    }
                }
            }
        }

        if (clear && this.items != null) {
            // no items set -> clear the list
            synchronized (this.items) {
                this.items.clear();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (this.items != null) {
            synchronized (this.items) {
                // position must lie within getItemCount(), otherwise get() throws
                // IndexOutOfBoundsException.
                VimeoJsonParser.UserProfile item = this.items.get(position);
                if (item.isVerified) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        recycleViewHolder((BaseViewHolder) holder);
    }

    /**
     * called when another list must be fetched
     *
     * used for pagination
     */
    private void loadPage(String cursor) {
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();

            // prepare the feed loader with the next page cursor and the current page
            VimeoFeedLoader loader = new VimeoFeedLoader(context);
            loader.buildRequest(app.getVimeoStore(), this.sourceType, this.sourceId,
                    cursor, this.page, true);

            Runnable task = loader.createTask(app.getVimeoStore(), this.fetchListener, app.getSubCategory());

            // When no executor was passed in, a single-thread executor is created on first use and
            // kept for later pages.
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }
            this.executor.execute(task);
        }
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            synchronized (this.items) {
                return this.items.size();
            }
        }
        return 0;
    }

    /**
     * Bind values in view holder based on position
     *
     * @param holder view holder
     */
    public void bindItem(@NonNull BaseViewHolder holder, int position) {
        if (this.items != null) {
            if (position >= 0 && position < items.size()) {
                synchronized (this.items) {
                    int type = getItemViewType(position);
                    VimeoJsonParser.UserProfile item = this.items.get(position);
                    if (type == 0) {
                        ((HQCPUserViewHolder) holder).bindData(position, this.imageLoader, item,
                                clickListener);
                    }
                    else if (type == 1) {
                        // request more data if not already loading/downloading
                        ((LoadingViewHolder) holder).setColor(this.color);

                        // Binding the placeholder row is what starts the next page fetch. The flag
                        // is set before loadPage so that rebinding the row while the fetch runs
                        // does not start a second one.
                        if (!this.loading) {
                            this.loading = true;
                            this.loadPage(this.cursor);
                        }
                    }
                }
            }
        }
    }

    /**
     * called when a view holder will be recycled
     */
    public void recycleViewHolder(@NonNull BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    /**
     * called when loading has been completed for another page
     */
    private void onItemsLoaded(String cursor, VimeoJsonParser.UserProfile[] items) {
        // update items; if items were null then the page fetch failed
        this.setItems(cursor, items);
        // Runs on the handler thread both after a page arrives and after completion. Either way
        // loading is cleared, so the placeholder can request again when next bound.
        this.notifyDataSetChanged();
        this.loading = false;
    }

    /**
     * inflates and creates the view holder needed based on viewType
     *
     * @param parent   parent view group
     * @param viewType view type to determine which to create/return
     * @return view holder instance
     */
    @NonNull
    public BaseViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;

        if (viewType == 0) {
            // user entry
            View view = this.inflater.inflate(R.layout.hqcp_user_view_holder,
                    parent, false);

            holder = new HQCPUserViewHolder(view);
        }
        else if (viewType == 1) {
            // loader
            View view = this.inflater.inflate(R.layout.hqcp_section_item_loading,
                    parent, false);

            holder = new LoadingViewHolder(view);
        }

        // getItemViewType only returns 0 or 1, so holder is not null for any type this adapter
        // produces.
        return holder;
    }
}
