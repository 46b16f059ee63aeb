/*
 * Fills BaseVideoAdapter with one playlist and loads further pages through FeedLoader on a shared
 * executor. FeedLoader reports to loadListener, which keeps the page and posts the rest of the
 * work to a Handler created with the adapter. On the posted thread the results are copied to the
 * application object and passed to replaceItems. A failure clears the list.
 */
package com.brivevio.caster.youtube.adapter;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.callback.ActionListener;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.FeedLoader;

import java.util.concurrent.ExecutorService;

public class PlaylistAdapter extends BaseVideoAdapter {

    private final YouTubeParser.IdFilters config;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final Context context;
    private final String playlistId;

    /**
     * Bound to the looper of the thread that constructs the adapter, so list changes from loader
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Most recent page. It starts as the constructor's page and is passed to FeedLoader with the
     * next request.
     */
    private YouTubeParser.ResultPage playlist;

    private final FeedLoader.FeedListener loadListener = new FeedLoader.FeedListener() {
        @Override
        public void onLoaded(final YouTubeParser.ResultPage page) {

            playlist = page;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (context != null) {

                        try {

                            final ExtendedApp application = (ExtendedApp) context.getApplicationContext();
                            // Any exception, including a failed cast of the application context,
                            // is ignored so replaceItems below still runs.
                            application.setMediaItems(page.results);
                        } catch (Exception x) {

                            // fail silently
                        }
                    }

                    // The new page replaces the rows shown so far, and a placeholder reappears if
                    // this page has a non-empty nextPageToken.
                    replaceItems(page.nextPageToken, page.results);
                }
            });

        }

        @Override
        public void onFailure() {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Empties the list and clears the loading flag.
                    replaceItems(null, null);
                }
            });
        }
    };

    /**
     * page must be non-null because its fields are read in the super call.
     */
    public PlaylistAdapter(ExecutorService executor, Handler handler, Context context, String playlistId, YouTubeParser.ResultPage page, ActionListener listener, YouTubeParser.IdFilters config, int accentColor) {
        super(context, page.results, page.nextPageToken, listener, accentColor);
        this.context = context;
        this.playlist = page;
        this.config = config;
        this.playlistId = playlistId;
        this.executor = executor;
        this.mainHandler = handler;
    }

    @Override
    public void loadNextPage(String pageToken) {

        // load next page if available
        final FeedLoader loader = new FeedLoader(this.context, this.playlistId, this.loadListener);
        // Passes the token received from the base class together with the last page; the outcome
        // comes back through loadListener.
        loader.loadFeed((byte) 3, pageToken, this.playlist, false, this.config, this.mainHandler, this.executor);
    }
}
