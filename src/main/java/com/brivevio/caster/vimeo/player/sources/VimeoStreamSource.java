/*
 * A results adapter for channel items that can page in further results from a feed. It is built
 * either from an item array held in memory or from a result page, and only type 2 with a page
 * receives a next-page token. On loadMore for type 2 it requests the next page on the executor.
 * The listener then stores the returned page, hands its channels to the application and posts
 * updateResults to the handler. A completion clears the stored page and passes nulls, which ends
 * paging.
 */
package com.brivevio.caster.vimeo.player.sources;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.adapters.BaseResultsAdapter;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoStreamSource extends BaseResultsAdapter {

    private final ExecutorService executor;
    private final Handler handler;

    private final SettingsStore settings;
    private final BaseHQCPPlayerActivity.HQCPPlayerParams config;
    private final VimeoJsonParser.SubCategory repository;

    private final Context context;

    /**
     * Holds the page whose nextPage token the next request uses. A null value stops paging.
     */
    private VimeoJsonParser.ResultPage media;

    private final Listeners.VimeoListener loadListener = new Listeners.VimeoListener() {

        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
            media = page;

            // Each received page's channels go to the application before the adapter is updated,
            // and this happens on the background thread that delivered the page.
            if(context != null && page != null) {
                ((ExtendedApp)context.getApplicationContext()).setMediaItems(page.channels);
            }

            if(handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if(page != null) {
                            updateResults(page.channels, page.nextPage);
                        } else {
                            onComplete();
                        }

                    }
                });

            }
        }

        @Override
        public void onComplete() {
            // With the page cleared, a later loadMore finds no token and makes no request.
            media = null;

            if(handler != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateResults(null, null);
                    }
                });

            }
        }
    };

    public VimeoStreamSource(ExecutorService executor, final Handler handler, Context context, byte type, FeedJson.MediaItem[] results, VimeoJsonParser.ResultPage page, BaseHQCPPlayerActivity.HQCPPlayerParams config, int themeColor, BaseHQCPPlayerActivity.PlayerControls callback) {
        // Items and token are chosen here. For example, type 2 with a page gives page.channels
        // plus page.nextPage; type 0 with a page gives page.channels and a null token; a null page
        // gives the results array and a null token.
        super(context, type, page != null ? page.channels : results, type == 2 && page != null ? page.nextPage : null, themeColor, callback);

        this.executor = executor;
        this.handler = handler;
        this.context = context;

        this.media = page;

        final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        this.settings = app.getVimeoStore();
        this.repository = app.getSubCategory();

        this.config = config;
    }

    /*
    loads the next page of results for the paged type
     */
    @Override
    protected void loadMore(byte type) {

        // Only type 2 pages, and calls for any other type are ignored.
        if(type == 2) {

            if(config != null && config.channel != null && context != null) {

                // An empty token also counts as the end, so no request is made.
                if(media != null && media.nextPage != null && media.nextPage.length() > 0) {

                    byte flags = (byte) 29;
                    VimeoFeedLoader task = new VimeoFeedLoader(context);
                    task.buildRequest(settings, flags, config.channel, media.nextPage, media, true);
                    Runnable async = task.createTask(settings, loadListener, repository );

                    if(executor != null) {
                        executor.submit(async);
                    } else {
                        // no executor available, so run on a new single thread executor
                        Executors.newSingleThreadExecutor().execute(async);
                    }
                }

            }

        }

    }

    @Override
    protected byte resolveMode(ExtendedApp app) {

        // Without an application the mode falls back to 0.
        if(app != null) {
            return app.getQueueMode();
        } else {
            return 0;
        }

    }
}
