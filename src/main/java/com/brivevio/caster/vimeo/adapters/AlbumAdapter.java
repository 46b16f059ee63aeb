package com.brivevio.caster.vimeo.adapters;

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
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ResultPage;
import com.brivevio.caster.vimeo.browse.VimeoBrowseFragment2;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.holders.AlbumViewHolder;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.viewholders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A recycler view adapter that displays albums
 * in the form of cards.
 */
public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * private members
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final int loadingColor;
    private final Resources resources;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the adapter. Page results reach onAlbumsLoaded on that thread, which must be the one the
     * RecyclerView runs on.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the loading row is bound and cleared in onAlbumsLoaded, so only one next-page
     * request runs per load cycle.
     */
    private boolean loading = false;
    private ResultPage album;
    /**
     * Token for the following page. A null or empty value means no loading row is appended.
     */
    private String nextPage;
    private final byte sourceType;
    private final String sourceId;
    private VimeoBrowseFragment2.PageResultListener listener;
    /**
     * These are the rows on screen. When more pages exist, the last entry is a blank placeholder
     * with isRestricted set, and it is shown as the loading row. Every read and write locks on
     * this list.
     */
    private final ArrayList<VimeoJsonParser.AlbumEntry> albums = new ArrayList<>();

    /**
     * AlbumAdapter : Constructor
     *
     * @param context Context
     * @param resources Resources
     * @param sourceType byte
     * @param sourceId String
     * @param nextPage String
     * @param album ResultPage
     * @param listener VimeoBrowseFragment2.PageResultListener
     * @param loadingColor int
     */
    public AlbumAdapter(final Context context, final Resources resources, final byte sourceType, final String sourceId,
        final String nextPage, final ResultPage album, final VimeoBrowseFragment2.PageResultListener listener,
        final int loadingColor) {

        /**
         * set private members
         */
        this.updateAlbums(nextPage, album.albums);
        // The updateAlbums call above runs before these fields are assigned. This only works
        // because it touches just albums, set at declaration, and nextPage. album must not be
        // null, since album.albums is read first.
        this.context = context;
        this.resources = resources;
        this.album = album;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.imageLoader = new ImageLoader(context);
        this.listener = listener;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loadingColor = loadingColor;
    }

    /**
     * Replaces the receiver of album clicks. With a null listener, clicks do nothing.
     */
    public void setListener(final VimeoBrowseFragment2.PageResultListener listener) {
        this.listener = listener;
    }

    /**
     * updateAlbums
     *
     * @param mNextPage String
     * @param albums VimeoJsonParser.AlbumEntry[]
     */
    private void updateAlbums(final String mNextPage, final VimeoJsonParser.AlbumEntry[] albums) {

        final boolean isEmpty;
        final int mSize;
        final boolean mHasNextPage;

        // A null array clears the list, the same as an empty one.
        if (albums != null && this.albums != null) {

            /**
             * check if the album size is 0
             */
            mSize = albums.length;
            mHasNextPage = (mNextPage != null && mNextPage.length() > 0);
            // nextPage is stored even when the array is empty and the list ends up cleared.
            this.nextPage = mNextPage;
            if (mSize > 0) {
                synchronized (this.albums) {
                    // Each call replaces the contents rather than appending, so the list holds
                    // only the latest page. Example: 20 albums plus a next-page token give 21
                    // rows, the last being the loading row.
                    this.albums.clear();
                    Collections.addAll(this.albums, albums);

                    /**
                     *
                     * if a next page exists, add a final item with the loading symbol
                     */
                    if (mHasNextPage) {
                        // This blank entry stands in for the loading row. getItemViewType reads
                        // isRestricted to tell it apart from a real album.
                        final VimeoJsonParser.AlbumEntry album1 = new VimeoJsonParser.AlbumEntry();
                        album1.isRestricted = true;
                        this.albums.add(album1);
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
            if (this.albums != null) {
                synchronized (this.albums) {
                    this.albums.clear();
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

        if (this.albums != null) {
            synchronized (this.albums) {
                // The position must lie in 0 to getItemCount() - 1. Type 1 means the loading row
                // and 0 an album card, and these values must match createHolder.
                isLoadingItem = this.albums.get(position).isRestricted;
            }
        }
        return (isLoadingItem) ? 1 : 0;
    }

    /**
     * Fetches a set of albums given the next page
     *
     * @param nextPage String
     */
    private void fetchAlbums(final String nextPage) {

        final ExtendedApp app;

        // With a null context nothing is requested and loading stays set, so the loading row never
        // starts another fetch.
        if (this.context != null) {
            app = (ExtendedApp)this.context.getApplicationContext();
            final VimeoFeedLoader loader = new VimeoFeedLoader(this.context);
            // Both the page token and the last page received are handed to the loader.
            loader.buildRequest(app.getVimeoStore(), sourceType, sourceId, nextPage, this.album, true);
            final Runnable task = loader.createTask(app.getVimeoStore(), albumCallback, app.getSubCategory());
            // Each fetch gets its own single-thread executor, so the request runs off the UI
            // thread. Results return through albumCallback.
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

        if (this.albums != null) {
            synchronized (this.albums) {
                mCount = this.albums.size();
            }
        }
        return mCount;
    }

    /**
     * onBindViewHolder - binds the view holder based on view type
     *
     * @param viewHolder RecyclerView.ViewHolder
     * @param position int
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because createHolder only builds BaseViewHolder subclasses.
        this.bindItem((BaseViewHolder)viewHolder, position);
    }

    /**
     * onCreateViewHolder
     *
     * @param viewGroup ViewGroup
     * @param viewType int
     * @return RecyclerView.ViewHolder
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int viewType) {
        return this.createHolder(viewGroup, viewType);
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
        if (this.albums != null && (position >= 0 && position < this.albums.size())) {

            final VimeoJsonParser.AlbumEntry channel;
            final int type;

            synchronized (this.albums) {
                // This re-locks the list already held here, which is allowed because Java monitors
                // are reentrant.
                type = getItemViewType(position);

                /**
                 *
                 * bind and show on screen from here on
                 */
                channel = this.albums.get(position);

                /**
                 *
                 * show one or bind other
                 */
                if (type == 0) {
                    ((AlbumViewHolder)holder).bind(this.resources, this.imageLoader, position, channel, this.clickListener);
                } else if (type == 1) {
                    ((LoadingViewHolder)holder).setColor(this.loadingColor);
                    // Binding the loading row is what triggers the next page. The flag stops
                    // rebinds of that row from starting a second request.
                    if (!this.loading) {
                        this.loading = true;
                        this.fetchAlbums(this.nextPage);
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
        BaseViewHolder albumViewHolder = null;

        /**
         * inflate view holder
         */
        if (viewType == 0) {

            /**
             * inflate view
             */
            view = this.inflater.inflate(R.layout.vimeo_album_view_holder, parent, false);

            /**
             * assign to view holder
             */
            albumViewHolder = new AlbumViewHolder(view);

        } else if (viewType == 1) {

            /**
             * inflate view
             */
            view = this.inflater.inflate(R.layout.hqcp_section_item_loading, parent, false);

            /**
             * assign to view holder
             */
            albumViewHolder = new LoadingViewHolder(view);
        }

        return albumViewHolder;
    }

    /**
     *
     * onAlbumsLoaded
     *
     * @param nextPage String
     * @param results ResultPage
     */
    private void onAlbumsLoaded(final String nextPage, final ResultPage results) {

        /**
         * set album
         */
        this.album = results;

        /**
         * update roster
         */
        synchronized (this.albums) {
            // The whole list is replaced by the new page. Null results, which come from
            // onComplete, empty it and drop the loading row.
            this.updateAlbums(nextPage, (results != null) ? results.albums : null);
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
    private final Listeners.VimeoListener albumCallback = new Listeners.VimeoListener() {
        // Runs on the loader's thread. album is set here, then set again on the UI thread in
        // onAlbumsLoaded.
        @Override
        public void onVimeoVideo(final ResultPage page) {

            /**
             * set and update
             */
            album = page;

            /**
             * update ui thread
             */
            handler.post(new Runnable() {

                @Override
                public void run() {

                    /**
                     * fire on complete
                     */
                    onAlbumsLoaded(page.nextPage, page);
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
                    onAlbumsLoaded(null, null);
                }
            });
        }
    };

    /**
     * holder click handler
     */
    private final BaseViewHolder.SimpleItemClickListener clickListener = new BaseViewHolder.SimpleItemClickListener() {

        /**
         * onClick
         *
         * @param position int
         */
        @Override
        public void onClick(final int position) {

            // Locked and range-checked because the list may have been replaced since the holder
            // was bound.
            synchronized (albums) {
                if (position >= 0 && position < albums.size() && listener != null) {
                    listener.onFirstPageResult(albums.get(position));
                }
            }
        }
    };
}
