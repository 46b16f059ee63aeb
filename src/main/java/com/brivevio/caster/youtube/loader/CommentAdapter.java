/*
 * Shows a video's comments and pages through more of them. The constructor hands the first page's
 * comments to the comment adapter base and reads the YouTube settings and id filters from the
 * application object. loadMore asks YouTubeLoader for the next page using the stored page's token.
 * The callback then passes the new comments and token to setComments, or nulls when empty.
 */
package com.brivevio.caster.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.json.FeedJson.ChannelInfo;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.YouTubeLoader;
import com.brivevio.caster.youtube.feed.YouTubeLoader.Callback;

import java.util.concurrent.ExecutorService;

/**
 * An adapter for comment data.
 */
public class CommentAdapter extends HQCPCommentAdapter {
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;
    private final BaseHQCPPlayerActivity.HQCPPlayerParams mediaItem;
    private final IdFilters filters;
    private final SettingsStore settings;

    /**
     * The first page is kept for its next page token and to be passed as extras. Because the field
     * is final, later loads never replace it.
     */
    private final ResultPage page;

    public CommentAdapter(final ExecutorService executorService,
                          final Handler handler,
                          final Context context,
                          final ResultPage page,
                          final String loadMode,
                          int adapterMode,
                          final ChannelInfo channelInfo,
                          final ItemListener listener) {
        // inherit the defaults
        super(context, page != null ?
                page.comments : null,
                loadMode,
                1,
                adapterMode,
                true,
                channelInfo,
                true);

        setListener(listener);

        // set the loaders modes and data
        executor = executorService;
        this.handler = handler;
        this.context = context;
        this.page = page;

        // get the youtube settings
        final ExtendedApp app = (ExtendedApp)(context.getApplicationContext());

        // The cast above requires the context's application object to be an ExtendedApp, or it
        // throws ClassCastException. The settings and filters are read once here and reused for
        // every later load.
        settings = app.getYoutubeStore();
        filters = app.getIdFilters();
        mediaItem = null;
    }

    @Override
    protected void loadMore() {
        // A further page is requested only when the stored page has a non-empty next page token.
        if (page != null && page.nextPageToken != null &&
                page.nextPageToken.length() > 0 && mediaItem != null &&
                mediaItem.videoId != null) {

            // Uses mode 6 with code 27 and the video id. The executor and handler make the call
            // asynchronous, and the answer arrives in the callback.
            new YouTubeLoader(context, callback).load(settings,
                    (byte)6,
                    mediaItem.videoId,
                    27,
                    page.nextPageToken,
                    page,
                    false,
                    filters,
                    true,
                    executor,
                    handler);
        }
    }

    /**
     * A null page is handled like onEmpty, so setComments(null, null) is the single signal that no
     * comments were loaded.
     */
    private final Callback callback = new Callback() {
        @Override
        public void onLoaded(final ResultPage loaded) {
            if (loaded != null) {
                setComments(loaded.comments, loaded.nextPageToken);
            } else {
                onEmpty();
            }
        }

        @Override
        public void onEmpty() {
            setComments(null, null);
        }
    };
}
