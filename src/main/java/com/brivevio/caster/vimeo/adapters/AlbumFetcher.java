/*
 * Loads a short preview for each channel row of the inherited ChannelsAdapter. fetchItem builds a
 * Vimeo feed request for one channel, runs it on the shared executor, and hands the outcome back
 * through onItemLoaded under the row's position. Results are posted through the handler, so
 * onItemLoaded runs on the thread that built the fetcher, not on the worker thread. A shut-down
 * executor is replaced on the next fetch, so later rows can still load.
 */
package com.brivevio.caster.vimeo.adapters;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.ChannelsAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ResultPage;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AlbumFetcher - used for fetching albums
 */
public class AlbumFetcher extends ChannelsAdapter {

    /**
     * private members
     */
    private final VimeoJsonParser.SubCategory repository;
    private final SettingsStore settings;
    private final Context context;
    /**
     * Not final because fetchItem swaps in a new three-thread pool when this one has been shut
     * down.
     */
    private ExecutorService executor;
    /**
     * Created with no arguments, so it posts to the Looper of the thread that constructs the
     * fetcher.
     */
    private final Handler handler = new Handler();

    /**
     * AlbumFetcher - constructor
     *
     * @param executor ExecutorService
     * @param context Context
     * @param channels Channel[]
     * @param listener Listener
     * @param login SettingsStore
     * @param subcat VimeoJsonParser.SubCategory
     * @param fallback Callback
     */
    public AlbumFetcher(final ExecutorService executor, final Context context, final Channel[] channels,
        final PageFragment.Listener listener, final SettingsStore login, final VimeoJsonParser.SubCategory subcat,
        final PageFragment.Callback fallback) {

        super(context, channels, listener, fallback);

        this.context = context;
        this.executor = executor;
        this.settings = login;
        this.repository = subcat;
    }

    /**
     * fetchItem
     *
     * @param position int
     * @param channel Channel
     */
    @Override
    public void fetchItem(final int position, final Channel channel) {

        /**
         * private vars
         */
        final Listeners.VimeoListener callback;
        final VimeoFeedLoader feedLoader = new VimeoFeedLoader(this.context);

        /**
         * build request
         */
        feedLoader.setPageSize(3);
        // Asks for a page of three entries for this channel id, starting at the first page since
        // no next-page token or previous result is passed.
        feedLoader.buildRequest(this.settings, (byte) 2, channel.id, null, null, true);

        /**
         * the callback
         */
        callback = new Listeners.VimeoListener() {

            /**
             * onVimeoVideo
             * video exists here
             *
             * @param page ResultPage
             */
            @Override
            public void onVimeoVideo(final ResultPage page) {

                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The position captured when the request was built routes the result
                            // to its own row, even while several requests are in flight.
                            onItemLoaded(position, page.channels);
                        }
                    });
                }
            }

            /**
             * onComplete
             * notifies caller on empty feed load
             */
            @Override
            public void onComplete() {

                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The cast picks the MediaItem[] overload of onItemLoaded; an empty
                            // feed still reports back, so the row gets a result for its position.
                            onItemLoaded(position, (FeedJson.MediaItem[])null);
                        }
                    });
                }
            }
        };

        /**
         * build task and call execute
         */
        final Runnable task = feedLoader.createTask(this.settings, callback, this.repository);
        // Nothing runs when the loader gave no task or no executor was supplied.
        if (task != null && executor != null) {
            if (executor.isShutdown()) {
                // The pool is only replaced after shutdown; a null executor is left as it is.
                executor = Executors.newFixedThreadPool(3);
            }
            executor.submit(task);
        }
    }
}
