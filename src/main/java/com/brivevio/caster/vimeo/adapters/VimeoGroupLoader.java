/*
 * Loads further pages of a Vimeo feed section for the section adapter it extends. When the parent
 * calls loadMore, it builds a VimeoFeedLoader request from the stored type, the section id, the
 * page path and the last page. It runs that request on a new single-thread executor. The listener
 * keeps each returned page in data and hands the page's next path and items to updateSection on
 * the handler's thread.
 */
package com.brivevio.caster.vimeo.adapters;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.util.concurrent.Executors;

public class VimeoGroupLoader extends HqcpSectionAdapter {

    private final Context context3;
    private final SettingsStore cache;
    private final byte type2;
    private final String query;
    private final VimeoJsonParser.SubCategory feedSource;
    /**
     * Built with no Looper, so it posts to the thread that constructed the adapter; both callbacks
     * use it so updateSection is not called from the worker thread.
     */
    private final Handler handler = new Handler();
    private final Listeners.VimeoListener loadListener = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

            // Stored on the worker thread before posting, so the next loadMore passes this newest
            // page to buildRequest.
            data = page;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateSection(page.nextPage, page.channels);
                }
            });
        }

        @Override
        public void onComplete() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null page path and null items tell the section that loading has ended.
                    updateSection(null, null);
                }
            });
        }
    };

    // paging
    private VimeoJsonParser.ResultPage data;

    public VimeoGroupLoader(final byte type, final byte layout, final Context context,
                            final String titleText, final SettingsStore cache,
                            final VimeoJsonParser.SubCategory feedSource,
                            final FeedJson.ChannelInfo info, final String filter,
                            final VimeoJsonParser.ResultPage data, final ItemActionListener listener,
                            final int position) {

        // data must not be null here, because its channels seed the section's first items.
        super(context, layout, titleText, info, filter, data.channels, listener, position);

        this.data = data;
        this.type2 = type;
        // The section id from info becomes the query that every page request uses.
        this.query = info.id;
        this.context3 = context;
        this.feedSource = feedSource;
        this.cache = cache;
    }

    @Override
    protected void loadMore(final String pagePath) {

        final VimeoFeedLoader loader = new VimeoFeedLoader(context3);
        loader.buildRequest(cache, type2, query, pagePath,
                data, true);

        final Runnable task = loader.createTask(cache, loadListener, feedSource);
        Executors.newSingleThreadExecutor().execute(task);
    }
}
