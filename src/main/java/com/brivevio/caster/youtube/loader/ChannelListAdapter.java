/*
 * Loads a short preview for each channel in a list. For each position the base adapter asks about,
 * fetchItem configures a YouTubeLoader for at most three results of that channel, builds a task
 * with a listener and submits it to the executor. Results are posted to the handler's thread.
 * There, thumbnails are stored in the application's string cache keyed by channel id, and the
 * items go to onItemLoaded for that position. A completion signal reports null for the same
 * position.
 */
package com.brivevio.caster.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.ChannelsAdapter;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.json.Listeners.YoutubeListener;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.YouTubeLoader;

import java.util.concurrent.ExecutorService;

/**
 * Adapter for fetching and displaying channel information
 */
public class ChannelListAdapter extends ChannelsAdapter {
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;
    private final SettingsStore settings;
    private final IdFilters filters;

    public ChannelListAdapter(final ExecutorService executorService,
                              final Handler handler,
                              final Context context,
                              final Channel[] channels,
                              final PageFragment.Listener listener,
                              final SettingsStore settings,
                              final IdFilters idFilters,
                              final PageFragment.Callback callback) {
        // inherit defaults
        super(context, channels, listener, callback);

        executor = executorService;
        this.handler = handler;
        this.context = context;
        this.settings = settings;
        filters = idFilters;
    }

    /**
     * The position is captured by the listener, so each answer reaches the row that asked for it
     * even when several loads finish out of order.
     */
    @Override
    public void fetchItem(final int position, final Channel channel) {
        // No callback is given here; results arrive through the listener passed to createTask
        // below.
        final YouTubeLoader youTubeLoader = new YouTubeLoader(context, null);
        youTubeLoader.setMaxResults(3);

        // This call passes no executor or handler, so it only sets up mode 5, the channel id and
        // the filters on the loader. The work starts when the task from createTask is submitted.
        youTubeLoader.load(settings,
                (byte)5,
                channel.id,
                0,
                null,
                null,
                true,
                filters,
                true,
                null,
                null);

        final YoutubeListener listener = new YoutubeListener() {
            @Override
            public void onYoutubeItem(final ResultPage page) {
                // Without a handler the result is dropped, since onItemLoaded is only reached
                // through a posted Runnable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null page posts nothing here; the null case for a position is
                            // reported by onComplete.
                            if (page != null) {
                                cacheThumbnails(page.results);
                                onItemLoaded(position, page.results);
                            }
                        }
                    });
                }
            }

            @Override
            public void onComplete() {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The cast selects the MediaItem[] overload of onItemLoaded for the
                            // null argument.
                            onItemLoaded(position, (MediaItem[])null);
                        }
                    });
                }
            }
        };

        final Runnable runnable = youTubeLoader.createTask(settings,
                listener,
                filters);

        // Nothing runs when createTask returns no task or when no executor was supplied.
        if (runnable != null &&
                executor != null) {
            executor.submit(runnable);
        }
    }

    //////////////////////////////////////////////////
    ////////////////////helpers///////////////////////
    //////////////////////////////////////////////////
    private void cacheThumbnails(final MediaItem[] items) {
        // check requirements
        if (items != null && context != null) {
            // save off thumbnails for later use
            final ExtendedApp app = (ExtendedApp)(context.getApplicationContext());

            // The cast above requires the application object to be an ExtendedApp. Items lacking a
            // channel id or a thumbnail are skipped, because the id is the cache key and the
            // thumbnail is the value.
            if (app != null) {
                for (MediaItem item : items) {
                    if (item != null && item.channelId != null && item.defaultThumb != null) {
                        app.cacheString(item.channelId, item.defaultThumb);
                    }
                }
            }
        }
    }
}
