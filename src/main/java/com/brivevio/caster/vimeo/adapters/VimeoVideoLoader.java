/*
 * Loads pages of Vimeo videos for the item adapter it extends. loadItems turns the adapter's type
 * into a request kind and builds a VimeoFeedLoader request from the query, the page path and the
 * last page. It runs the request on the executor it was given, creating a single-thread one when
 * none was passed. The listener stores each returned page and posts the page's next path and items
 * to updateItems on the handler's thread; completion posts nulls.
 */
package com.brivevio.caster.vimeo.adapters;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.HQCPItemAdapter;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoVideoLoader extends HQCPItemAdapter {

    private final Context context;
    private final SettingsStore cache;
    private final String query2;
    private final byte type;
    private final VimeoJsonParser.SubCategory feedSource;
    /**
     * Created with no Looper, so updateItems runs on the thread that constructed this adapter.
     */
    private final Handler handler = new Handler();
    private final Listeners.VimeoListener loadListener = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

            // Stored before posting, so the next loadItems builds on the newest page.
            data = page;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateItems(page.nextPage, page.channels);
                }
            });
        }

        @Override
        public void onComplete() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateItems(null, null);
                }
            });
        }
    };

    // paging
    private VimeoJsonParser.ResultPage data;
    /**
     * Not final, so loadItems can create an executor when the constructor received null.
     */
    private ExecutorService executor;

    public VimeoVideoLoader(final ExecutorService executor, final Context context,
                            final VimeoJsonParser.ResultPage data, final PageFragment.Listener listener,
                            final byte type, final String query, final SettingsStore cache,
                            final VimeoJsonParser.SubCategory feedSource, final int position) {

        // data must not be null here; its next page path and items seed the adapter.
        super(context, data.nextPage, data.channels, listener, position);

        this.executor = executor;
        this.context = context;
        this.data = data;
        this.cache = cache;
        this.feedSource = feedSource;
        this.query2 = query;
        this.type = type;
    }

    @Override
    protected boolean isAuthRequired() { return false; }

    @Override
    public void loadItems(final String pagePath) {

        // build the correct type of feed source
        final VimeoFeedLoader loader = new VimeoFeedLoader(context);

        // Types 0 to 6 map to request kinds 1, 12, 15, 19, 20, 23 and 24; for example, type 3
        // sends kind 19. Any other type builds nothing, so the isBuilt check below skips the load
        // and updateItems is not called.
        if (type == 0) {
            loader.buildRequest(cache, (byte) 1, query2, pagePath,
                    data, true);
        } else if (type == 1) {
            loader.buildRequest(cache, (byte) 12, query2, pagePath,
                    data, true);
        } else if (type == 2) {
            loader.buildRequest(cache, (byte) 15, query2, pagePath,
                    data, true);
        } else if (type == 3) {
            loader.buildRequest(cache, (byte) 19, query2, pagePath,
                    data, true);
        } else if (type == 4) {
            loader.buildRequest(cache, (byte) 20, query2, pagePath,
                    data, true);
        } else if (type == 5) {
            loader.buildRequest(cache, (byte) 23, query2, pagePath,
                    data, true);
        } else if (type == 6) {
            loader.buildRequest(cache, (byte) 24, query2, pagePath,
                    data, true);
        }

        // only run when a request was built
        if (loader.isBuilt()) {

            final Runnable task = loader.createTask(cache, loadListener, feedSource);

            if (task != null) {

                // Created on first use when none was supplied, then reused by later calls.
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }

                executor.execute(task);
            }
        }
    }
}
