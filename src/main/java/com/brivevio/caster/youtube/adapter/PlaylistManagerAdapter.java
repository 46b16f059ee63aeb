/*
 * Manages one playlist as a RecyclerView: a header at position 0, the playlist's videos after it,
 * and a placeholder row when more pages exist. Adapter position p maps to list index p - 1.
 * createHolder uses type 1 for the header, 2 for the placeholder and 0 for videos. Binding the
 * placeholder calls loadNextPage, which runs a FeedLoader task on a new single-thread executor.
 * Its result reaches applyPlaylist, which replaces the rows and clears the loading flag. Row taps
 * and remove actions are passed to the ActionListener given to the constructor. The header's count
 * binding is kept so updateHeader can change it later.
 */
package com.brivevio.caster.youtube.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.callback.ActionListener;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.hqcp.holders.PlaylistHeaderViewHolder;
import com.brivevio.caster.hqcp.holders.SectionViewHolder;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.FeedLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PlaylistManagerAdapter extends RecyclerView.Adapter {

    /**
     * Holds the current page's videos plus a trailing placeholder flagged isPlaceholder; it does
     * not include the header row.
     */
    private final ArrayList<YouTubeParser.MediaItem> items = new ArrayList<>();
    private final YouTubeParser.IdFilters config;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final Resources resources;
    private final int densityDpi;
    private final int accentColor;
    private final Context context;
    /**
     * Animation timings passed only to the header holder.
     */
    private final AnimationConfig.Timings controller;
    private final ActionListener loadListener;
    /**
     * Playlist shown in the header.
     */
    private final FeedJson.MediaItem item;

    /**
     * Created on the constructing thread and given to the fetch task built in loadNextPage.
     */
    private final Handler handler = new Handler();
    /**
     * Last page received; bindItem reads video data from its results array by index.
     */
    private YouTubeParser.ResultPage playlist;

    /**
     * Returned by bindHeader and used by updateHeader; it stays null until the header has been
     * bound.
     */
    private PlaylistHeaderViewHolder.VideoCountListener headerBinding;
    private String pageToken;
    /**
     * Set when the placeholder is bound and cleared only when applyPlaylist receives a non-null
     * page.
     */
    private boolean loading;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        this.bindItem((BaseViewHolder) holder, pos);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {

        return createHolder(parent, type);
    }

    public @Override
    void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        // Lets the recycled holder release its resources through releaseHolder.
        this.releaseHolder((BaseViewHolder) holder);
    }

    public PlaylistManagerAdapter(Context context, FeedJson.MediaItem collection, YouTubeParser.ResultPage page, ActionListener listener, AnimationConfig.Timings controller, YouTubeParser.IdFilters config) {

        this.context = context;
        this.resources = context.getResources();
        this.item = collection;
        this.imageLoader = new ImageLoader(context);
        this.playlist = page;
        this.loadListener = listener;
        this.config = config;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.controller = controller;
        this.densityDpi = resources.getDisplayMetrics().densityDpi;
        // The accent colour is always primary_red.
        this.accentColor = ViewUtils.resolveColor(this.resources, R.color.primary_red);
        // page must be non-null because its fields are read here.
        this.setItems(page.nextPageToken, page.results);
    }

    /**
     * A null array changes nothing, including pageToken. An empty array clears the list and adds
     * no placeholder. Otherwise the results are copied in order, so list index i matches
     * playlist.results[i].
     */
    private void setItems(String pageToken, YouTubeParser.MediaItem[] items) {

        if (items != null && this.items != null) {

            this.pageToken = pageToken;

            synchronized (this.items) {

                this.items.clear();

                boolean hasNext = pageToken != null && pageToken.length() > 0;

                if (items.length > 0) {

                    Collections.addAll(this.items, items);

                    // placeholder row that triggers loading the next page
                    if (hasNext) {

                        final YouTubeParser.MediaItem loading = new YouTubeParser.MediaItem();
                        loading.isPlaceholder = true;
                        this.items.add(loading);
                    }
                }
            }
        }
    }

    /**
     * Returns null for any type other than 0, 1 or 2.
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == 0) {

            final RelativeLayout body = (RelativeLayout) this.inflater.inflate(R.layout.hqcp_modifiable_playlist_item_view_holder, parent, false);
            return new SectionViewHolder(body);
        } else if (viewType == 1) {

            final RelativeLayout header = (RelativeLayout) this.inflater.inflate(R.layout.hqcp_playlist_management_header_view_holder, parent, false);
            return new PlaylistHeaderViewHolder(header, this.controller);
        } else if (viewType == 2) {

            final RelativeLayout loading = (RelativeLayout) this.inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);
            return new LoadingViewHolder(loading);
        }

        return null;
    }

    /**
     * Has no effect until the header has been bound at least once.
     */
    public void updateHeader(int count) {

        if (this.headerBinding != null) {

            this.headerBinding.onVideoCountChanged(count);
        }
    }

    public void bindItem(@NonNull BaseViewHolder holder, int position) {

        if (position == 0) {

            if (holder instanceof PlaylistHeaderViewHolder) {

                final PlaylistHeaderViewHolder header = (PlaylistHeaderViewHolder) holder;
                // Keeps the count binding so later calls to updateHeader reach the header that is
                // currently bound.
                this.headerBinding = header.bindHeader(this.context, this.item, this.resources, this.loadListener, YouTubeParser.getFormatOrder());
            }
        } else {

            // Converts an adapter position to a list index by removing the header row.
            int index = position - 1;

            if (holder instanceof LoadingViewHolder) {

                ((LoadingViewHolder) holder).setColor(ViewUtils.resolveColor(resources, R.color.primary_red));

                if (!this.loading) {

                    this.loadNextPage();
                    // loading is set even if loadNextPage returns early for a null token or
                    // playlist, so no retry happens until applyPlaylist receives a page.
                    this.loading = true;
                }
            } else if (holder instanceof SectionViewHolder && this.playlist != null && this.playlist.results != null && index >= 0 && index < this.playlist.results.length) {

                final SectionViewHolder section = (SectionViewHolder) holder;
                // Example: adapter position 3 gives index 2 and binds playlist.results[2]; indexes
                // outside results are skipped.
                section.bindSection(this.imageLoader, this.playlist.results[index], this.densityDpi, this.itemListener, this.accentColor);
            }
        }
    }

    @Override
    public int getItemCount() {

        if (this.items != null) {

            synchronized (this.items) {

                return 1 + this.items.size() + ((this.pageToken != null && this.pageToken.length() > 0) ? 1 : 0);
            }
        }

        return 0;
    }

    /**
     * Position 0 is always the header (1). Other rows are the placeholder (2) when flagged
     * isPlaceholder, and a video (0) otherwise, including positions past the list.
     */
    @Override
    public int getItemViewType(int pos) {

        if (this.items != null) {

            synchronized (this.items) {

                if (pos == 0) {

                    return 1;
                }

                int index = pos - 1;

                if (index < this.items.size() && this.items.get(index) != null) {

                    return this.items.get(index).isPlaceholder ? 2 : 0;
                }
            }
        }

        return pos == 0 ? 1 : 0;
    }

    /**
     * Needs both a page token and a previous page, otherwise it does nothing.
     */
    private void loadNextPage() {

        if (this.pageToken != null && this.playlist != null) {

            final ExtendedApp application = (ExtendedApp) this.context.getApplicationContext();

            // load next page if available
            final FeedLoader loader = new FeedLoader(this.context, application.getPlaylistKey());
            // This call gets no handler or executor; the results reach playlistListener only
            // through the task created below.
            loader.loadFeed((byte) 3, this.pageToken, this.playlist, true, config, null, null);

            final Runnable task = loader.newFetchTask(this.handler, this.playlistListener, config);
            // A new single-thread executor is created for every page request.
            final Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
        }
    }

    private final Listeners.YoutubeListener playlistListener = new Listeners.YoutubeListener() {
        @Override
        public void onYoutubeItem(final YouTubeParser.ResultPage page) {

            applyPlaylist(page);
        }

        @Override
        public void onComplete() {

            // onComplete passes null, which applyPlaylist ignores, so the rows and the loading
            // flag stay as they are.
            applyPlaylist(null);
        }
    };

    /**
     * Replaces the rows with the received page, clears loading so a new placeholder can start the
     * next request, then redraws every row.
     */
    private void applyPlaylist(final YouTubeParser.ResultPage page) {

        if (page != null) {

            this.playlist = page;
            this.setItems(this.playlist.nextPageToken, page.results);
            this.loading = false;
            // refresh collection
            this.notifyDataSetChanged();
        }
    }

    // section listener
    private final SectionViewHolder.SectionActionListener itemListener = new SectionViewHolder.SectionActionListener() {
        // Forwards removal to the outer listener; the list itself changes only through removeItem.
        @Override
        public void onSectionRemove(FeedJson.MediaItem media) {

            if (loadListener != null) {

                loadListener.onItemRemoved(media);
            }
        }

        @Override
        public void onSectionClick(FeedJson.MediaItem media, ScreenUtils.ViewBounds bounds) {

            // Passes a snapshot of every row together with the tapped item and its on-screen
            // bounds; the array assignment relies on YouTubeParser.MediaItem being usable as a
            // FeedJson.MediaItem.
            if (loadListener != null && items != null) {

                final int size = items.size();
                final FeedJson.MediaItem allMedia [] = new FeedJson.MediaItem[size];

                for (int index = 0; index < size; index++ ) {

                    allMedia[index] = items.get(index);
                }

                loadListener.onItemsAction(allMedia, media, bounds);
            }
        }
    };

    /**
     * Finds the first row whose playlistItemId matches; items with a null playlistItemId are
     * ignored.
     */
    public void removeItem(final FeedJson.MediaItem item) {

        if (item != null && this.items != null && item.playlistItemId != null) {

            synchronized (this.items) {

                int index = -1;
                int size = this.items.size();

                for (int position = 0; position < size; position++) {

                    if (this.items.get(position) != null && item.playlistItemId.equals(this.items.get(position).playlistItemId)) {

                        index = position;
                        break;
                    }
                }

                if (index >= 0) {

                    this.items.remove(index);

                    // account for the header item
                    index += 1;

                    this.notifyItemRemoved(index);
                }
            }
        }
    }

    public void releaseHolder(final BaseViewHolder holder) {

        if (holder != null) {

            // Called from onViewRecycled for every recycled holder.
            holder.destroy();
        }
    }
}
