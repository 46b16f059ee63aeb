/*
 * Adapter that pages in further YouTube comments for the player. The constructor fills the base
 * adapter with the comments of the given result page. Each loadMore call starts a YouTubeLoader
 * from that page's next-page token. The listener then stores the new page and passes its comments
 * and token to setComments, or clears the comments when no page arrives.
 */
package com.brivevio.caster.youtube.player.host;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.YouTubeLoader;

import java.util.concurrent.ExecutorService;

/**
 * Comment adapter that loads further pages of youtube comments for the player.
 */
public class YouTubeDetailSource extends HQCPCommentAdapter {

    private final ExecutorService executor;
    private final Handler handler;

    private final Context context;
    private final SettingsStore dataStore;
    private final YouTubeParser.IdFilters apiSource;
    private final BaseHQCPPlayerActivity.HQCPPlayerParams playerInfo;

    /**
     * Replaced by every loaded page, so its nextPageToken decides whether the next loadMore call
     * fetches anything.
     */
    private YouTubeParser.ResultPage videoInfo;

    public YouTubeDetailSource(final ExecutorService exeService, final Handler p_handler,
                               final Context p_context, final YouTubeParser.ResultPage p_videoInfo,
                               final String p_commentParams,
                               final BaseHQCPPlayerActivity.HQCPPlayerParams playerInfo, final int itemId,
                               final int parentId, final ItemListener listener,
                               final boolean commentsEnabled) {

        // p_videoInfo is dereferenced here, so callers must pass a non-null page.
        super(p_context, p_videoInfo.comments, p_commentParams, itemId,
                parentId, false, null, commentsEnabled);

        setListener(listener);
        executor = exeService;
        handler = p_handler;
        videoInfo = p_videoInfo;
        context = p_context;
        this.playerInfo = playerInfo;
        final ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        dataStore = app.getYoutubeStore();
        apiSource = app.getIdFilters();
    }

    /**
     * Callback loaded after youtube finishes loading a set of comments.
     */
    private final YouTubeLoader.Callback listener = new YouTubeLoader.Callback() {

        @Override
        public void onLoaded(final YouTubeParser.ResultPage info) {

            // Stored before the null check, so a failed load leaves videoInfo null and stops all
            // later paging in loadMore.
            videoInfo = info;

            if (info != null) {
                setComments(info.comments, info.nextPageToken);
            }
            else {
                onEmpty();
            }
        }

        @Override
        public void onEmpty() {
            // The typed null casts select the (Comment[], String) form of setComments for an empty
            // result.
            setComments((FeedJson.Comment[]) null, (String) null);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadMore() {

        // Fetches only with a non-empty next-page token and a known channel; otherwise nothing
        // loads and the listener is never called.
        if (videoInfo != null && videoInfo.nextPageToken != null && videoInfo.nextPageToken.length() > 0 &&
            playerInfo != null && playerInfo.channel != null) {

            // The loaded page comes back through listener, which updates videoInfo for the
            // following call.
            new YouTubeLoader(context, listener).load(dataStore, (byte) 26,
                    playerInfo.channel, 28, videoInfo.nextPageToken,
                    videoInfo, false, apiSource, true, executor, handler);
        }
    }
}
