/*
 * Pages a playlist-style feed for the signed-in user. The playlist base calls loadNextPage with a
 * token and the previous page. A FeedLoader, built with the access token read from the application
 * at construction, loads feed type 2 on the executor. Its listener passes the page, or null on
 * failure, to updatePlaylist.
 */
package com.brivevio.caster.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.HqcpPlaylistAdapter;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.FeedLoader;
import com.brivevio.caster.youtube.feed.FeedLoader.FeedListener;

import java.util.concurrent.ExecutorService;

/**
 * Extended playlist adapter which provides auto-paging of its data
 */
public class SubscriptionAdapter extends HqcpPlaylistAdapter {
    private final Context context;
    private final String accessToken;
    private final IdFilters filters;
    private final byte loadMode;
    private final ExecutorService executor;
    private final Handler handler;

    public SubscriptionAdapter(final ExecutorService executorService,
                               final Handler handler,
                               final Context context,
                               final ResultPage page,
                               final PageFragment.Listener listener,
                               final IdFilters idFilters) {
        super(context, page, listener);

        this.context = context;
        // Read once at construction, so a token the application stores later is not used by this
        // adapter. The application object must be an ExtendedApp or the cast throws.
        accessToken = ((ExtendedApp)context.getApplicationContext()).getYoutubeAccessToken();
        filters = idFilters;
        // Fixed at 1, so loadNextPage always takes its single branch.
        loadMode = 1;
        this.executor = executorService;
        this.handler = handler;
    }

    @Override
    public void loadNextPage(String pageToken, ResultPage vitals) {
        // A new FeedLoader is built for each page, and all of them share the one listener below.
        final FeedLoader feedLoader = new FeedLoader(context, accessToken, listener);

        if (loadMode == 1) {
            feedLoader.loadFeed((byte)2,
                    pageToken,
                    vitals,
                    false,
                    filters,
                    handler,
                    executor);
        }
    }

    private final FeedListener listener = new FeedListener() {
        @Override
        public void onLoaded(final ResultPage results) {
            updatePlaylist(results);
        }

        @Override
        public void onFailure() {
            // A failure reaches updatePlaylist as null instead of a page.
            updatePlaylist(null);
        }
    };
}
