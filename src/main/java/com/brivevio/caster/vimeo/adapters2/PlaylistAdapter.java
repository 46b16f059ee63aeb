/*
 * Lists the videos of one playlist under a header row and pages through further videos on demand.
 * Adapter position 0 is always the header bound to the playlist; later positions map to items at
 * position minus one, where items holds the current page's videos plus, when a next-page value
 * exists, a blank MediaItem flagged isSelected that renders as a loading row. Binding that row
 * calls loadNextPage, which runs a request on a new single-thread executor; fetchListener posts
 * the result to the handler's thread and onPageLoaded replaces page and items. Video rows take
 * their data from page.channels, while items drives the row count, the view types and removal.
 * itemListener sits between the video holders and the outer listener.
 */
package com.brivevio.caster.vimeo.adapters2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.fragments.AccountPlaylistsFragment;
import com.brivevio.caster.vimeo.viewholders.PlaylistHeaderViewHolder;
import com.brivevio.caster.vimeo.viewholders.PlaylistHeaderViewHolder.CountListener;
import com.brivevio.caster.vimeo.viewholders.PlaylistSectionViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.AlbumEntry;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.SubCategory;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

public class PlaylistAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final Resources resources;
    private final AlbumEntry playlist;
    private final ImageLoader imageLoader;
    private final Handler handler = new Handler();
    private VimeoJsonParser.ResultPage page;
    private String playlistId;
    private final LayoutInflater inflater;
    /**
     * Rows after the header: one page of videos and an optional loader placeholder; guarded by
     * synchronizing on the list.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * Set once the loader row requests a page; bindItem only calls loadNextPage while it is false.
     */
    private boolean loading;
    private final AnimationConfig.Timings headerListener;
    private final SubCategory options;
    /**
     * Screen density read once at construction and handed to each video holder when it is bound.
     */
    private final int densityDpi;
    /**
     * Count callback returned when the header is bound; it is null until then, so updateHeader
     * does nothing before the header row has been shown.
     */
    private CountListener header;
    /**
     * Listener given to video holders; each event is forwarded only when listener is set, with
     * extra null checks for selection and edits, where an edit also needs a non-null name.
     */
    private final AccountPlaylistsFragment.PlaylistListener itemListener = new AccountPlaylistsFragment.PlaylistListener() {
        @Override
        public void onPlaylistSelected(AlbumEntry playlist) {
            if (PlaylistAdapter.this.listener != null && playlist != null) {
                listener.onPlaylistSelected(playlist);
            }
        }

        @Override
        public void onPlaylistEdited(AlbumEntry playlist, String name, String description) {
            if (PlaylistAdapter.this.listener != null && playlist != null && name != null) {
                listener.onPlaylistEdited(playlist, name, description);
            }
        }

        @Override
        public void onPlaylistDeleted(AlbumEntry playlist) {
            if (PlaylistAdapter.this.listener != null) {
                listener.onPlaylistDeleted(playlist);
            }
        }

        @Override
        public void onVideosReordered(MediaItem[] items, MediaItem selectedVideo,
                                      ScreenUtils.ViewBounds targetBounds) {
            if (PlaylistAdapter.this.listener != null) {
                // The reorder event sends a copy of the adapter's own items in their current
                // order, not the array the holder passed; a loader placeholder, if present, is
                // copied too.
                int length = PlaylistAdapter.this.items.size();
                MediaItem[] items2 = new MediaItem[length];
                for (int i = 0; i < length; i++) {
                    items2[i] = PlaylistAdapter.this.items.get(i);
                }
                listener.onVideosReordered(items2, selectedVideo, targetBounds);
            }
        }

        @Override
        public void onVideoSelected(MediaItem item) {
            if (PlaylistAdapter.this.listener != null) {
                listener.onVideoSelected(item);
            }
        }
    };
    /**
     * Outer listener given at construction; it is also handed to the header holder.
     */
    private final AccountPlaylistsFragment.PlaylistListener listener;

    /**
     * listener used for api requests
     */
    private final Listeners.VimeoListener fetchListener = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the handler, so onPageLoaded runs on the thread that created the
                    // adapter.
                    onPageLoaded(result);
                }
            });
        }

        @Override
        public void onComplete() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null page is ignored by onPageLoaded, so completion leaves the current
                    // rows as they are.
                    onPageLoaded(null);
                }
            });
        }
    };

    /**
     * item adapter used for playlist videos
     */
    public PlaylistAdapter(Context context, AlbumEntry playlist,
                           VimeoJsonParser.ResultPage page,
                           AccountPlaylistsFragment.PlaylistListener listener,
                           AnimationConfig.Timings headerListener,
                           SubCategory options) {
        this.context = context;
        this.resources = context.getResources();
        this.playlist = playlist;
        this.imageLoader = new ImageLoader(context);
        this.page = page;
        this.listener = listener;
        this.options = options;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.headerListener = headerListener;
        this.densityDpi = this.resources.getDisplayMetrics().densityDpi;
        // page must not be null; its next-page value becomes playlistId and its channels the first
        // rows.
        this.updateItems(page.nextPage, page.channels);
    }

    /**
     * update items based on parameters passed
     */
    private void updateItems(String playlistId, MediaItem[] items) {
        // A null array leaves both items and playlistId untouched.
        if (items != null) {
            if (this.items != null) {
                // Stored before the lock and even when the array is empty; getItemCount and
                // loadNextPage both read it.
                this.playlistId = playlistId;
                synchronized (this.items) {
                    this.items.clear();
                    // True when the next-page value has non-zero length; it adds the loader
                    // placeholder only when the array holds at least one video.
                    boolean isPlaylistNull = (playlistId != null && playlistId.length() > 0);
                    int length = items.length;
                    // An empty array leaves items cleared, with no placeholder.
                    if (length > 0) {
                        Collections.addAll(this.items, items);
                        if (isPlaylistNull) {
                            MediaItem item = new MediaItem();
                            item.isSelected = true;
                            this.items.add(item);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (this.items != null) {
            synchronized (this.items) {
                // Type 1 is the header, type 2 the placeholder flagged isSelected, and type 0 a
                // video.
                if (position == 0) {
                    return 1;
                }
                else {
                    int fixedPosition = position - 1;
                    // Positions past the end of items skip this branch and reach the fallback
                    // below, which gives type 0.
                    if (fixedPosition < this.items.size()) {
                        MediaItem item = this.items.get(fixedPosition);
                        // the loading placeholder is flagged with isSelected
                        if (item != null) {
                            if (this.items.get(fixedPosition).isSelected) {
                                return 2;
                            } else {
                                return 0;
                            }
                        } else {
                            return 0;
                        }
                    }
                }
            }
        }

        // The same header-at-zero rule applies when items cannot be read.
        if (position == 0) {
            return 1;
        } else {
            return 0;
        }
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

    @NonNull
    public BaseViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;

        // Each type inflates its own RelativeLayout; the header holder also gets the animation
        // timings, and any other value leaves holder null.
        if (viewType == 0) {
            // video entry
            RelativeLayout view = (RelativeLayout) this.inflater.inflate(R.layout.hqcp_modifiable_playlist_item_view_holder,
                    parent, false);
            holder = new PlaylistSectionViewHolder(view);
        } else if (viewType == 1) {
            // header
            RelativeLayout view = (RelativeLayout) this.inflater.inflate(R.layout.hqcp_playlist_management_header_view_holder,
                    parent, false);
            holder = new PlaylistHeaderViewHolder(view, this.headerListener);
        } else if (viewType == 2) {
            // loader
            RelativeLayout view = (RelativeLayout) this.inflater.inflate(R.layout.hqcp_section_item_loading,
                    parent, false);
            holder = new LoadingViewHolder(view);
        }

        return holder;
    }

    /**
     * updates header item count
     */
    public void updateHeader(int count) {
        if (this.header != null) {
            this.header.onCountChanged(count);
        }
    }

    public void bindItem(@NonNull BaseViewHolder holder, int position) {
        if (position == 0) {
            if (holder instanceof PlaylistHeaderViewHolder) {
                // The header holder returns the count callback that updateHeader uses;
                // R.color.negative_deep_grey is passed as a resource id, not a resolved color.
                this.header = ((PlaylistHeaderViewHolder) holder).bind(this.context,
                        this.playlist, this.resources, this.listener,
                        R.color.negative_deep_grey);
            }
        } else {
            // account for the header
            int fixedPosition = position - 1;

            // Rows are told apart by holder class here rather than by view type.
            if (holder instanceof LoadingViewHolder) {
                // loader
                ((LoadingViewHolder) holder).setColor(ViewUtils.resolveColor(this.resources,
                        R.color.primary_vimeo));

                // request more data if not already loading/downloading
                if (!this.loading) {
                    // loadNextPage only starts the request; the result arrives later through
                    // fetchListener and onPageLoaded.
                    this.loadNextPage();
                    this.loading = true;
                }
            } else if (holder instanceof PlaylistSectionViewHolder) {
                // video entry
                if (this.page != null) {
                    if (this.page.channels != null) {
                        // Video data is read from page.channels at the row index minus the header,
                        // not from items; a row whose index lies outside that array is left
                        // unbound.
                        if (fixedPosition >= 0 && fixedPosition < this.page.channels.length) {
                            ((PlaylistSectionViewHolder) holder).bind(this.imageLoader,
                                               this.page.channels[fixedPosition], this.densityDpi,
                                               this.itemListener);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            synchronized (this.items) {
                // account for the header as well
                boolean isPlaylistNull = (playlistId != null && playlistId.length() > 0);

                // always add one
                int size = this.items.size() + 1;

                if (isPlaylistNull) {
                    size++;
                }

                return size;
            }
        }
        return 0;
    }

    /**
     * load the next page in our feed
     */
    private void loadNextPage() {
        // All three fields are needed: playlist.uri identifies the playlist, and playlistId is
        // sent as the page value along with the current page.
        if (this.playlistId != null && this.page != null && this.playlist != null) {
            SettingsStore store = ((ExtendedApp) this.context.getApplicationContext()).getVimeoStore();

            VimeoRequestLoader loader = new VimeoRequestLoader(this.context);

            loader.prepareRequest(store, (byte) 10,
                    this.playlist.uri, this.playlistId, page, true);

            // The task is built only once the loader reports the request prepared, and run only
            // when a task comes back.
            if (loader.isPrepared()) {
                Runnable task = loader.createTask(store, fetchListener, this.options);
                if (task != null) {
                    Executors.newSingleThreadExecutor().execute(task);
                }
            }
        }
    }

    /**
     * called when the requested page load operation has been completed
     */
    private void onPageLoaded(VimeoJsonParser.ResultPage page) {
        // Like the constructor, this replaces items with the new page's videos rather than
        // appending, then redraws every row.
        if (page != null) {
            this.page = page;
            this.updateItems(this.page.nextPage, page.channels);
            this.notifyDataSetChanged();
        }
    }

    /**
     * removes a given item from the adapter
     */
    public void removeItem(MediaItem item) {
        if (item != null && this.items != null) {
            // Matched by videoId with equals; the first match wins and null entries are passed
            // over.
            if (item.videoId != null) {
                synchronized (this.items) {
                    int index = -1;
                    int size = this.items.size();
                    for (int i = 0; i < size; i++) {
                        if (this.items.get(i) != null) {
                            if (item.videoId.equals(this.items.get(i).videoId)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    if (index >= 0) {
                        this.items.remove(index);
                        // Shifted by one because the header occupies adapter position 0.
                        this.notifyItemRemoved(index + 1);
                    }
                }
            }
        }
    }

    /**
     * called when a view holder will be recycled
     */
    public void recycleViewHolder(@NonNull BaseViewHolder holder) {
        // Releases the holder's resources through destroy before RecyclerView reuses it.
        if (holder != null) {
            holder.destroy();
        }
    }
}
