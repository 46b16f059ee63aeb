/*
 * A RecyclerView adapter showing one kind of Vimeo list, chosen by type. Types 0 and 3 share the
 * channels list, type 1 uses users and type 2 uses groups. populateItems fills the active list
 * from a ResultPage and, when a next page path exists, appends a marker entry flagged as loading.
 * Binding that marker calls fetchPage, whose listener posts the result to onDataLoaded on the
 * handler's thread; onDataLoaded repopulates the list, notifies the view and clears
 * loadingInProgress. Clicks reach the PageFragment listener through viewHolderListener for types 0
 * and 3, and itemClickListener for types 1 and 2.
 */
package com.brivevio.caster.vimeo.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.hqcp.viewholders.HQCPChannelViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPGroupViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPUserViewHolder;
import com.brivevio.caster.hqcp.viewholders.HQCPVideoViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

public class VimeoListAdapter extends RecyclerView.Adapter {

    // private finals
    private final ArrayList<VimeoJsonParser.UserProfile> users = new ArrayList<>();
    /**
     * Each list is locked on itself while it is replaced, cleared, or read for counts, view types
     * and user or group clicks.
     */
    private final ArrayList<VimeoJsonParser.GroupDetails> groups = new ArrayList<>();
    private final ArrayList<FeedJson.MediaItem> channels = new ArrayList<>();
    private final LayoutInflater layoutInflater;
    private final ImageLoader cache;
    private final AnimationConfig.Timings settings;
    private final Context context;
    private final int densityDpi;
    private final int color;
    private final byte type;
    private final String sourceId;
    /**
     * Created with no Looper, so posts run on the thread that built the adapter, where
     * notifyDataSetChanged must be called.
     */
    private final Handler handler = new Handler();

    // keep track of loading state
    private boolean loadingInProgress = false;

    // paging
    private String query;
    /**
     * The latest page, passed to buildRequest so the next request continues from it; the listener
     * replaces it on the worker thread before posting.
     */
    private VimeoJsonParser.ResultPage feedData;

    private final Listeners.VimeoListener loadListener = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

            feedData = page;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDataLoaded(page.nextPage, page);
                }
            });
        }

        @Override
        public void onComplete() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // nothing was returned, so the lists get cleared
                    onDataLoaded(null, null);
                }
            });
        }
    };

    // overflow expansion state per item
    private boolean[] overflowStates;
    private PageFragment.Listener eventListener;

    public VimeoListAdapter(final Context context, final AnimationConfig.Timings settings,
                            final String sourceId, final String query,
                            final VimeoJsonParser.ResultPage feedData,
                            final PageFragment.Listener listener, final int color,
                            final byte type) {

        this.feedData = feedData;
        this.context = context;
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        this.settings = settings;
        this.cache = new ImageLoader(context);
        this.eventListener = listener;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.color = color;
        this.sourceId = sourceId;
        this.type = type;

        // add items to the correct list
        populateItems(query, feedData);
    }

    public void setListener(PageFragment.Listener listener) {
        eventListener = listener;
    }

    /**
     * Replaces the active list with the page's items rather than appending to it. For example,
     * type 2 with 5 groups and a non-empty query gives 5 groups plus a marker with isPinned set,
     * so count is 6 and overflowStates gets length 6. When data is null or the active list's array
     * is empty, clear stays true and all three lists are emptied while overflowStates keeps its
     * old size.
     */
    private void populateItems(final String query,
                               final VimeoJsonParser.ResultPage data) {

        int count = -1;
        boolean clear = true;

        if (data != null) {

            // add items and remove the loading item + add a new loading item if we need to support paging
            final boolean hasNextPage = query != null && query.length() > 0;

            this.query = query;

            // Types 1 and 2 use their own lists; any other type that is neither 0 nor 3 reaches
            // the final else below.
            if (type != 3 && type != 0) {

                if (type == 2) {

                    if (groups != null && data.groups.length > 0) {

                        clear = false;

                        synchronized (groups) {
                            groups.clear();
                            Collections.addAll(groups, data.groups);

                            if (hasNextPage) {
                                // The marker is an empty GroupDetails told apart only by isPinned,
                                // for which getItemViewType returns 2.
                                final VimeoJsonParser.GroupDetails loadingItem = new VimeoJsonParser.GroupDetails();
                                loadingItem.isPinned = true;
                                groups.add(loadingItem);
                            }

                            count = groups.size();
                        }
                    }
                } else if (type == 1) {

                    if (users != null && data.userProfiles.length > 0) {

                        clear = false;

                        synchronized (users) {
                            users.clear();
                            Collections.addAll(users, data.userProfiles);

                            if (hasNextPage) {
                                // For users, isVerified marks the loading entry.
                                final VimeoJsonParser.UserProfile loadingItem = new VimeoJsonParser.UserProfile();
                                loadingItem.isVerified = true;
                                users.add(loadingItem);
                            }

                            count = users.size();
                        }
                    }
                } else {

                    // For types without a list, clear is false and count stays -1, so no list is
                    // cleared and overflowStates is left alone.
                    clear = false;
                }
            } else {
                if (channels != null && data.channels.length > 0) {

                    clear = false;

                    synchronized (channels) {
                        channels.clear();
                        Collections.addAll(channels, data.channels);

                        if (hasNextPage) {
                            // For channels, isSelected marks the loading entry.
                            final FeedJson.MediaItem loadingItem = new FeedJson.MediaItem();
                            loadingItem.isSelected = true;
                            channels.add(loadingItem);
                        }

                        count = channels.size();
                    }
                }
            }
        }

        if (clear && channels != null) {

            synchronized (channels) {
                channels.clear();
            }
        }

        if (clear && users != null) {

            synchronized (users) {
                users.clear();
            }
        }

        if (clear && groups != null) {

            synchronized (groups) {
                groups.clear();
            }
        }

        // count is 0 or more only when a list was filled just above.
        if (!clear && count >= 0) {

            // repopulate overflow states
            overflowStates = new boolean[count];

            for (int i = 0; i < count; i++) {
                overflowStates[i] = false;
            }
        }
    }

    /**
     * Returns 0 when the position is past the end of the active list or when the type has no list;
     * createItemViewHolder builds nothing for view type 0.
     */
    @Override
    public int getItemViewType(final int itemPosition) {

        FeedJson.MediaItem item = null;
        VimeoJsonParser.UserProfile user = null;
        VimeoJsonParser.GroupDetails group = null;

        // 2 = loading item, 1 = content item
        if (type != 3 && type != 0) {

            if (type == 2) {

                if (groups != null) {

                    synchronized (groups) {

                        if (itemPosition < groups.size()) {
                            group = groups.get(itemPosition);
                        }

                        if (group != null) {

                            if (group.isPinned) {
                                return 2;
                            }

                            return 1;
                        }
                    }
                }
            } else if (type == 1) {

                if (users != null) {

                    synchronized (users) {

                        if (itemPosition < users.size()) {
                            user = users.get(itemPosition);
                        }

                        if (user != null) {

                            if (user.isVerified) {
                                return 2;
                            }

                            return 1;
                        }
                    }
                }
            }
        } else if (channels != null) {

            synchronized (channels) {

                if (itemPosition < channels.size()) {
                    item = channels.get(itemPosition);
                }

                if (item != null) {

                    if (item.isSelected) {
                        return 2;
                    }

                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Maps type to a request kind: 1 gives 27, 2 gives 28, 3 gives 26, and every other type, 0
     * included, gives 25. Each call starts its own single-thread executor, and the results come
     * back through loadListener.
     */
    private void fetchPage(final String query) {

        if (context != null) {

            // The application context must be an ExtendedApp, which supplies the Vimeo store and
            // the subcategory for the request.
            final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
            final VimeoFeedLoader loader = new VimeoFeedLoader(context);
            int feedSource;

            if (type == 1) {
                feedSource = 27;
            } else if (type == 2) {
                feedSource = 28;
            } else if (type == 3) {
                feedSource = 26;
            } else {
                feedSource = 25;
            }

            loader.buildRequest(app.getVimeoStore(), (byte) feedSource, sourceId,
                    query, feedData, true);

            final Runnable task = loader.createTask(app.getVimeoStore(), loadListener, app.getSubCategory());
            Executors.newSingleThreadExecutor().execute(task);
        }
    }

    @Override
    public int getItemCount() {

        if (type != 3 && type != 0) {

            if (type == 2) {

                if (groups != null) {

                    synchronized (groups) {
                        return groups.size();
                    }
                }
            } else if (type == 1) {

                if (users != null) {

                    synchronized (users) {
                        return users.size();
                    }
                }
            }
        } else if (channels != null) {

            synchronized (channels) {
                return channels.size();
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        bindItemViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {

        recycleViewHolder((BaseViewHolder) holder);
    }

    /**
     * Binding the marker colours it and, unless a load is already running, fetches the page at
     * query. Scrolling the marker into view is therefore what triggers paging. For content
     * entries, both the type and the holder class are checked, so a holder of the wrong class is
     * left unbound.
     */
    public void bindItemViewHolder(@NonNull final BaseViewHolder holder, final int position) {

        final int viewType = getItemViewType(position);

        if (viewType == 2) {

            ((LoadingViewHolder)holder).setColor(color);

            // Without this guard, each rebind of the marker would start another request for the
            // same page.
            if (!loadingInProgress) {

                loadingInProgress = true;
                fetchPage(query);
            }
        }
        else if (viewType == 1) {

            int oldPosition = position - 1;

            if (oldPosition < 0) {
                oldPosition = 0;
            }

            if (type == 3 && holder instanceof HQCPChannelViewHolder) {

                final HQCPChannelViewHolder viewHolder = (HQCPChannelViewHolder)holder;

                if (oldPosition >= 0 && oldPosition < channels.size()) {
                    viewHolder.bindData(oldPosition, cache, channels.get(oldPosition), densityDpi,
                            viewHolderListener);
                }
            } else if (type == 0 && holder instanceof HQCPVideoViewHolder) {

                final HQCPVideoViewHolder viewHolder = (HQCPVideoViewHolder)holder;

                if (oldPosition >= 0 && oldPosition < channels.size()) {

                    // A one-element array carrying the stored expansion flag; positions past the
                    // end of overflowStates are shown collapsed.
                    final boolean[] expanded = new boolean[1];

                    if (oldPosition < overflowStates.length) {
                        expanded[0] = overflowStates[oldPosition];
                    } else {
                        expanded[0] = false;
                    }

                    viewHolder.bindData(settings, oldPosition, cache, channels.get(oldPosition), densityDpi,
                            expanded, viewHolderListener);
                }
            } else if (type == 2 && holder instanceof HQCPGroupViewHolder) {

                final HQCPGroupViewHolder viewHolder = (HQCPGroupViewHolder)holder;

                if (oldPosition >= 0 && oldPosition < groups.size()) {
                    viewHolder.bindData(oldPosition, cache, groups.get(oldPosition), itemClickListener);
                }
            } else if (type == 1 && holder instanceof HQCPUserViewHolder) {

                final HQCPUserViewHolder viewHolder = (HQCPUserViewHolder)holder;

                if (oldPosition >= 0 && oldPosition < users.size()) {
                    viewHolder.bindData(oldPosition, cache, users.get(oldPosition), itemClickListener);
                }
            }
        }
    }

    public void recycleViewHolder(@NonNull final BaseViewHolder holder) {

        holder.destroy();
    }

    /**
     * Runs on the handler's thread. populateItems runs before notifyDataSetChanged so the view
     * reads the new counts and view types. Clearing loadingInProgress afterwards lets the next
     * bound marker start another page.
     */
    private void onDataLoaded(final String query, final VimeoJsonParser.ResultPage data) {

        // add items to the correct list
        populateItems(query, data);
        notifyDataSetChanged();

        // stop loading
        loadingInProgress = false;
    }

    /**
     * View type 1 picks the layout and holder class from type; view type 2 gets the loading holder
     * for every type.
     */
    @NonNull
    public BaseViewHolder createItemViewHolder(@NonNull final ViewGroup itemView, final int viewType) {

        if (viewType == 1) {

            if (type == 3) {

                final View view = layoutInflater.inflate(R.layout.hqcp_channel_view_holder, itemView, false);
                return new HQCPChannelViewHolder(view);
            } else if (type == 2) {

                final View view = layoutInflater.inflate(R.layout.hqcp_group_view_holder, itemView, false);
                return new HQCPGroupViewHolder(view);
            } else if (type == 1) {

                final View view = layoutInflater.inflate(R.layout.hqcp_user_view_holder, itemView, false);
                return new HQCPUserViewHolder(view);
            } else if (type == 0) {

                final View view = layoutInflater.inflate(R.layout.hqcp_video_view_holder, itemView, false);
                return new HQCPVideoViewHolder(view);
            }
        } else if (viewType == 2) {

            // create new loading view holder
            final View view = layoutInflater.inflate(R.layout.hqcp_section_item_loading, itemView, false);
            return new LoadingViewHolder(view);
        }

        return null;
    }

    /**
     * Used by the channel and video holders, so every position here indexes the channels list.
     */
    private final BaseViewHolder.SingleViewHolderEventListener viewHolderListener = new BaseViewHolder.SingleViewHolderEventListener() {
        @Override
        public void onItemClick(int position) {

            // forwarded with position 0 and no bounds
            onItemClick(0, null);
        }

        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds) {

            // Type 3 reports the item as hidden, and type 0 reports an action with the item's
            // bounds; other types ignore the click.
            if (position >= 0 && position < channels.size() &&
                    eventListener != null) {

                if (type == 3) {

                    eventListener.onItemHidden(channels.get(position));
                } else if (type == 0) {

                    eventListener.onItemAction(channels.get(position), bounds);
                }
            }
        }

        @Override
        public void onItemClick(int position, ScreenUtils.ViewBounds bounds, BaseViewHolder.TransitionReadyListener listener) {

            // same as above
            this.onItemClick(position, bounds);
        }

        @Override
        public void onActionClick(byte id, int position) {

            // Action id 4 selects, 0 adds and 2 removes the item; any other id is ignored.
            if (position >= 0 && position < channels.size() &&
                    eventListener != null) {

                if (id == 4) {

                    eventListener.onItemSelected(channels.get(position));
                } else if (id == 0) {

                    eventListener.onItemAdded(channels.get(position));
                } else if (id == 2) {

                    eventListener.onItemRemoved(channels.get(position));
                }
            }
        }

        @Override
        public void onOverflowStateChange(boolean expanded, int position) {

            // Positions outside the array are ignored, as are all positions before the array has
            // been created.
            if (overflowStates != null && position >= 0 && position < overflowStates.length) {
                overflowStates[position] = expanded;
            }
        }
    };

    /**
     * Used by the user and group holders. Each click looks up the entry under the same lock that
     * populateItems uses when it replaces the list.
     */
    private final BaseViewHolder.SimpleItemClickListener itemClickListener = new BaseViewHolder.SimpleItemClickListener() {
        @Override
        public void onClick(final int position) {

            if (type == 1) {

                synchronized (users) {

                    if (position >= 0 && position < users.size() &&
                            eventListener != null) {

                        eventListener.onVimeoListSelected(users.get(position));
                    }
                }
            } else if (type == 2) {

                synchronized (groups) {

                    if (position >= 0 && position < groups.size() &&
                            eventListener != null) {

                        eventListener.onVimeoGroupSelected(groups.get(position));
                    }
                }
            }
        }
    };
}
