/*
 * Shows the account's albums in a RecyclerView and pages through them on demand. The albums list
 * holds the current page's entries plus, when a next-page cursor exists, a trailing blank entry
 * flagged with isRestricted that renders as a loading row. Binding that row calls fetchPage, which
 * runs a request on a new single-thread executor. The result comes back through fetchListener, is
 * posted to the handler's thread and handed to onPageLoaded, which replaces the list, stores the
 * albums in the application and clears the loading flag. Reads and writes of albums synchronize on
 * the list itself.
 */
package com.brivevio.caster.vimeo.adapters2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.fragments.AccountPlaylistsFragment;
import com.brivevio.caster.vimeo.viewholders.VideoViewHolder;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.AlbumEntry;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlbumAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final Resources resources;
    private final ImageLoader imageLoader;
    private final LayoutInflater inflater;
    /**
     * Backing rows; every read and write locks this list, and the lock is reentrant, so nested
     * lookups such as bindItem calling getItemViewType do not block themselves.
     */
    private final ArrayList<AlbumEntry> albums = new ArrayList<>();
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * adapter; results from the fetch thread reach onPageLoaded through it.
     */
    private final Handler handler = new Handler();
    private final int loadingColor;
    /**
     * Last result page; it is sent with the next fetch request and replaced on every load,
     * becoming null when a load completes with no page.
     */
    private VimeoJsonParser.ResultPage page;
    private String cursor;
    /**
     * Set when the loader row starts a fetch and cleared in onPageLoaded, so rebinding the loader
     * row while a request is running does not start a second one.
     */
    private boolean loading = false;
    private AccountPlaylistsFragment.PlaylistListener listener;
    /**
     * called when a new page of albums is fetched from the api
     */
    private final Listeners.VimeoListener fetchListener = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage result) {
            // Assigned on the fetch thread before the post; onPageLoaded assigns the same page
            // again on the handler thread.
            page = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPageLoaded(result.nextPage, result);
                }
            });
        }

        @Override
        public void onComplete() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Completion is passed on as a null page: onPageLoaded then sets page to null
                    // and updateItems clears the albums.
                    onPageLoaded(null, null);
                }
            });
        }
    };

    /**
     * adapter used to display a list of albums
     * @param context activity context
     * @param resources used for styling
     * @param cursor next page cursor value for api access
     * @param page most recently loaded result page
     * @param listener event listener
     * @param loadingColor color to use for loading indicator
     */
    public AlbumAdapter(Context context, Resources resources, String cursor,
                        VimeoJsonParser.ResultPage page,
                        AccountPlaylistsFragment.PlaylistListener listener,
                        int loadingColor) {
        super();
        // Runs before the other fields are set; it only touches albums and cursor, which are ready
        // by then. page must not be null here, since page.albums is read directly.
        this.updateItems(cursor, page.albums);
        this.context = context;
        this.resources = resources;
        this.page = page;
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadingColor = loadingColor;
    }

    /**
     * update the playlist listener
     */
    public void setListener(AccountPlaylistsFragment.PlaylistListener listener) {
        this.listener = listener;
    }

    /**
     * sets items based on the params provided
     * allows for nulls and forces a sane state
     */
    private void updateItems(String cursor, AlbumEntry[] items) {
        // Starts true, so a null array or an empty array leaves the list cleared.
        boolean clear = true;
        if (items != null) {
            if (this.albums != null) {
                int length = items.length;
                boolean isLoadingNext = (cursor != null && cursor.length() > 0);
                // The cursor is stored for any non-null array, even an empty one; with a null
                // array the previous cursor is kept.
                this.cursor = cursor;

                if (length > 0) {
                    synchronized (this.albums) {
                        this.albums.clear();
                        Collections.addAll(this.albums, items);

                        // Example: three albums and a cursor of non-zero length give four rows,
                        // the last a blank entry with isRestricted set, which getItemViewType
                        // reports as the loader.
                        if (isLoadingNext) {
                            AlbumEntry loader = new AlbumEntry();
                            loader.isRestricted = true;
                            this.albums.add(loader);
                        }
                        clear = false;
                    }
                }
            }
        }

        if (clear && this.albums != null) {
            // no items set -> clear the list
            synchronized (this.albums) {
                this.albums.clear();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (this.albums != null) {
            synchronized (this.albums) {
                // Type 1 is the loading row and type 0 a normal album; the position is not
                // range-checked here, so it must lie within getItemCount.
                AlbumEntry item = this.albums.get(position);
                if (item.isRestricted) {
                    return 1;
                } else {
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
     * fetch the next album page
     */
    private void fetchPage(String cursor) {
        if (this.context != null) {
            ExtendedApp app = (ExtendedApp) this.context.getApplicationContext();

            // prepare the request loader with the next page cursor and the current page
            VimeoRequestLoader loader = new VimeoRequestLoader(this.context);
            // The request carries the stored page and the given cursor with a null id; the request
            // type value is passed as it stands.
            loader.prepareRequest(app.getVimeoStore(), (byte) 8,
                    null, cursor, this.page, true);

            Runnable task = loader.createTask(app.getVimeoStore(), this.fetchListener, app.getSubCategory());

            // A new executor is created for each fetch, so the task runs off the calling thread;
            // the result returns through fetchListener.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(task);
        }
    }

    @Override
    public int getItemCount() {
        if (this.albums != null) {
            synchronized (this.albums) {
                return this.albums.size();
            }
        }
        return 0;
    }

    public void bindItem(@NonNull BaseViewHolder holder, int position) {
        if (this.albums != null) {
            // The bounds check is made before the lock is taken, and the list is then read again
            // under the lock.
            if (position >= 0 && position < this.albums.size()) {
                synchronized (this.albums) {
                    int type = getItemViewType(position);
                    AlbumEntry item = this.albums.get(position);
                    if (type == 0) {
                        ((VideoViewHolder) holder).bind(this.resources, this.imageLoader, item,
                                this.listener);
                    } else if (type == 1) {
                        // request more data if not already loading/downloading
                        ((LoadingViewHolder) holder).setColor(this.loadingColor);

                        // loading is raised before fetchPage, so bindings of the loader row before
                        // the page arrives skip the request.
                        if (!this.loading) {
                            this.loading = true;
                            this.fetchPage(this.cursor);
                        }
                    }
                }
            }
        }
    }

    /**
     * called when a view holder will be recycled
     * destroys the view holder
     */
    public void recycleViewHolder(@NonNull BaseViewHolder holder) {
        if (holder != null) {
            holder.destroy();
        }
    }

    /**
     * called when loading has been completed for another page
     */
    private void onPageLoaded(String cursor, VimeoJsonParser.ResultPage page) {
        this.page = page;

        if (this.context != null) {
            // When page is null, page.albums throws and the catch swallows it, leaving the
            // application's albums untouched; a failure from the cast or from setAlbums is dropped
            // the same way.
            try {
                ((ExtendedApp) this.context.getApplicationContext()).setAlbums(page.albums);
            }
            catch (Exception ignored) { }
        }

        synchronized (this.albums) {
            // The list is replaced by the new page's albums rather than appended to, and the
            // adapter is told the whole data set changed.
            this.updateItems(cursor, page != null ? page.albums : null);
            this.notifyDataSetChanged();
        }
        // Cleared after the update, so the next loader row bound can request the following page.
        this.loading = false;
    }

    /**
     * removes album from the current list
     * will only remove album if the uri is valid and matches
     */
    public void removeAlbum(AlbumEntry item) {
        if (this.albums != null) {
            // Entries are matched by uri with equals, so a null uri on the argument skips removal
            // entirely; null list entries are passed over.
            if (item != null && item.uri != null) {
                synchronized (this.albums) {
                    int index = -1;
                    int length = this.albums.size();
                    for (int i = 0; i < length; i++) {
                        if (this.albums.get(i) != null) {
                            if (item.uri.equals(this.albums.get(i).uri)) {
                                index = i;
                                // Only the first matching entry is removed.
                                break;
                            }
                        }
                    }

                    if (index >= 0 && index < this.albums.size()) {
                        this.albums.remove(index);
                        // There is no header row, so the list index is also the adapter position.
                        this.notifyItemRemoved(index);
                    }
                }
            }
        }
    }

    @NonNull
    public BaseViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;

        // Type 0 uses the album layout with VideoViewHolder, type 1 the shared loading layout; any
        // other value leaves holder null.
        if (viewType == 0) {
            // album entry
            View view = this.inflater.inflate(R.layout.vimeo_auth_album_view_holder,
                    parent, false);

            holder = new VideoViewHolder(view);
        } else if (viewType == 1) {
            // loader
            View view = this.inflater.inflate(R.layout.hqcp_section_item_loading,
                    parent, false);

            holder = new LoadingViewHolder(view);
        }

        return holder;
    }
}
