/*
 * Pages an activity-style video feed. The activity base calls loadNextPage with the next token and
 * the previous page. Each call builds a FeedLoader with the access token that was read once from
 * the application at construction. The loader fetches feed type 0 on the executor and posts back
 * through the handler. The shared listener passes the page, or null on failure, to updatePlaylist.
 */
package com.brivevio.caster.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.HqcpActivityAdapter;
import com.brivevio.caster.youtube.api.YouTubeParser.ActivityItem;
import com.brivevio.caster.youtube.api.YouTubeParser.ChannelInfo;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.FeedLoader;
import com.brivevio.caster.youtube.feed.FeedLoader.FeedListener;

import java.util.concurrent.ExecutorService;

/**
 * Extended video adapter which provides auto-paging of the data for a video feed
 */
public class VideoAdapter extends HqcpActivityAdapter {
    private final Context context;
    private final String accessToken;
    private final IdFilters filters;
    private final ExecutorService executor;
    private final Handler handler;

    public VideoAdapter(final ExecutorService executorService,
                        final Handler handler,
                        final Context context,
                        final ResultPage page,
                        final ActivityItem[] editors,
                        final ChannelInfo channel,
                        final PageFragment.Listener listener,
                        final IdFilters idFilters,
                        final int adapterMode) {
        super(context, page, editors, channel, listener, adapterMode);

        this.context = context;
        // Read once and reused for every page. The context's application object must be an
        // ExtendedApp, or the cast throws ClassCastException.
        accessToken = ((ExtendedApp)context.getApplicationContext()).getYoutubeAccessToken();
        filters = idFilters;
        this.executor = executorService;
        this.handler = handler;
    }

    @Override
    protected void loadNextPage(final String pageToken, final ResultPage vitals) {
        // The previous page goes as extras beside the token. This is the same call
        // SubscriptionAdapter makes with feed type 2.
        new FeedLoader(context, accessToken, listener)
                .loadFeed((byte)0,
                        pageToken,
                        vitals,
                        false,
                        filters,
                        handler,
                        executor);
    }

    private final FeedListener listener = new FeedListener() {
        @Override
        public void onLoaded(final ResultPage results) {
            updatePlaylist(results);
        }

        @Override
        public void onFailure() {
            // A failed load reaches updatePlaylist as null, so the base receives no page for it.
            updatePlaylist(null);
        }
    };
}
