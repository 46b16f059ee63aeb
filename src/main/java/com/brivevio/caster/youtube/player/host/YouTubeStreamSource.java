package com.brivevio.caster.youtube.player.host;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.adapters.BaseResultsAdapter;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.YouTubeLoader;

import java.util.concurrent.ExecutorService;

/**
 * Results adapter that loads further pages of youtube channel or search results for the player.
 */
public class YouTubeStreamSource extends BaseResultsAdapter {

    private final SettingsStore dataStore;
    private final YouTubeParser.IdFilters apiSource;
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;

    private final BaseHQCPPlayerActivity.HQCPPlayerParams playerInfo;
    private final String streamUrl;
    private YouTubeParser.ResultPage videoInfo;
    private final byte playMode;

    /**
     * Creation.
     *
     * @param service used to execute streaming runnables.
     * @param p_handler properly associated with the calling activity.
     * @param p_context valid calling activity context.
     * @param p_playMode play mode of the player.
     * @param cards any cards to populate this adapter with when no video info is given.
     * @param p_videoInfo current result page, whose results populate this adapter.
     * @param playerInfo describing the current video, and its information used to play it.
     * @param selectedIndex item that is used to highlight and scroll to the appropriate
     *                      item on the layout.
     * @param player player controls passed on to the base adapter.
     * @param streamUrl query used to load further search results.
     */
    public YouTubeStreamSource(final ExecutorService service, final Handler p_handler,
                               final Context p_context, final byte p_playMode,
                               final FeedJson.MediaItem[] cards,
                               final YouTubeParser.ResultPage p_videoInfo,
                               final BaseHQCPPlayerActivity.HQCPPlayerParams playerInfo,
                               final int selectedIndex,
                               final BaseHQCPPlayerActivity.PlayerControls player,
                               final String streamUrl) {

        // Given a page, the adapter starts with its results and next page token. Given only cards,
        // it has no token and videoInfo stays null, so loadMore never fetches.
        super(p_context, p_playMode, (p_videoInfo != null) ? p_videoInfo.results : cards,
                (p_videoInfo != null) ? p_videoInfo.nextPageToken : null,
                selectedIndex, player);

        // Kept so that loaded pages in play mode 2 also feed the app's playback items.
        playMode = p_playMode;
        executor = service;
        handler = p_handler;
        context = p_context;
        videoInfo = p_videoInfo;
        final ExtendedApp app = (ExtendedApp)p_context.getApplicationContext();
        dataStore = app.getYoutubeStore();
        apiSource = app.getIdFilters();
        this.playerInfo = playerInfo;
        this.streamUrl = streamUrl;
    }

    /**
     * Callback when youtube finishes loading media data completes.
     */
    private final YouTubeLoader.Callback listener6 = new YouTubeLoader.Callback() {
        @Override
        public void onLoaded(final YouTubeParser.ResultPage info) {

            // In play mode 2, each newly loaded page is also handed to the app as its playback
            // items.
            if (context != null && playMode == 2 && info != null) {
                ((ExtendedApp)context.getApplicationContext()).setMediaItems(info.results);
            }
            if (info != null) {
                videoInfo = info;
                updateResults(info.results, info.nextPageToken);
            }
            else {
                // Clearing videoInfo makes every later loadMore call a no-op.
                videoInfo = null;
                onEmpty();
            }
        }

        @Override
        public void onEmpty() {
            // Null results and null token tell the base adapter that nothing more was loaded.
            updateResults(null, null);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadMore(final byte type) {

        //mode 2 pages through the channel's videos, mode 1 through the results for streamUrl.
        if (type == 2 && playerInfo != null &&
            playerInfo.channel != null && context != null && videoInfo != null &&
            videoInfo.nextPageToken != null && videoInfo.nextPageToken.length() > 0) {

            // Type 2 pages through the current item's channel, and type 1 through streamUrl. Both
            // pass the last page and its non-empty next token, and an empty token ends paging.
            new YouTubeLoader(context, listener6).load(dataStore, (byte) 26,
                    playerInfo.channel, 30, videoInfo.nextPageToken, videoInfo,
                    false, apiSource, true, executor, handler);
        }
        else if (type == 1 && context != null &&
                streamUrl != null && streamUrl.length() > 0 && videoInfo != null &&
                videoInfo.nextPageToken != null && videoInfo.nextPageToken.length() > 0) {

            new YouTubeLoader(context, listener6).load(dataStore, (byte) 4,
                    streamUrl, 100, videoInfo.nextPageToken, videoInfo,
                    false, apiSource, true, executor, handler);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte resolveMode(final ExtendedApp app) {
        // Without an app the mode falls back to 0.
        return (app != null) ? app.getPlaybackMode() : 0;
    }
}
