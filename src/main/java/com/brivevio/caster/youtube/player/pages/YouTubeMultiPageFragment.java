/*
 * Loads the comments of the video named by config.channel and shows them as the page's adapter,
 * and loads the replies of a comment when it is selected. Both lists are built as
 * YouTubeDetailSource objects that share loadCallback, so a selection in either list fetches
 * replies again. pendingSelection carries the selected comment from fetchReplies to
 * repliesListener, which tags the replies source with it. onAttach must run before loadPage,
 * because the loaders read the store, filters and theme colour it sets. Header taps go to the host
 * through playbackListener, and channel thumbnails come from the app cache or a channel lookup.
 */
package com.brivevio.caster.youtube.player.pages;

import android.content.Context;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.fragments.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.YouTubeLoader;
import com.brivevio.caster.youtube.player.host.YouTubeDetailSource;

/**
 * Player page with the video header and its comments. The comments of the current video are
 * loaded into a {@link YouTubeDetailSource}; selecting a comment loads its replies into a detail
 * adapter.
 */
public class YouTubeMultiPageFragment extends LoadableMultiPageFragment {

    private int themeColor;
    private SettingsStore settings;
    private YouTubeParser.IdFilters filters;
    /**
     * Holds the comment whose replies are being fetched. It is cleared when the fetch yields no
     * page.
     */
    private FeedJson.Comment pendingSelection;

    /**
     * Fills settings, filters and themeColor from the application; until this runs they are null
     * or zero, and every loader call passes them on.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires the application to be an ExtendedApp; any other application class
        // throws ClassCastException here.
        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.settings = app.getYoutubeStore();
        this.filters = app.getIdFilters();
        this.themeColor = ViewUtils.resolveColor(context.getResources(), R.color.primary_red);
    }

    @Override
    protected void loadPage(BaseHQCPPlayerActivity.HQCPPlayerParams config) {

        // Without a context, config or video id, nothing is requested and no adapter is shown.
        if (context != null && config != null && config.channel != null) {
            // The result arrives in commentsListener, which builds and applies the comments
            // adapter.
            new YouTubeLoader(context, commentsListener).load(settings, (byte) 26, config.channel, 28,
                    null, null, false, filters, false, executor, handler);
        }
    }

    /**
     * Shared by the comments and replies sources: selecting any comment fetches its replies, and a
     * list change asks the host to stop.
     */
    private final HQCPCommentAdapter.ItemListener loadCallback = new HQCPCommentAdapter.ItemListener() {
        @Override
        public void onItemSelected(FeedJson.Comment item) {
            fetchReplies(item);
        }

        @Override
        public void onListChanged() {
            if (host != null) {
                host.onStopClicked();
            }
        }
    };

    // loads the replies of the selected comment
    private void fetchReplies(FeedJson.Comment item) {

        // A comment without an id is ignored and leaves pendingSelection as it was.
        if (context != null && item != null && item.commentId != null) {
            // Each selection overwrites the field, so a page is tagged with whichever comment was
            // selected last when that page arrives.
            pendingSelection = item;
            new YouTubeLoader(context, repliesListener).load(settings, (byte) 25, item.commentId, 29,
                    null, null, false, filters, false, executor, handler);
        }
    }

    private final YouTubeLoader.Callback repliesListener = new YouTubeLoader.Callback() {
        @Override
        public void onLoaded(YouTubeParser.ResultPage page) {
            // A page that arrives with no pending selection goes to onEmpty, the same as a missing
            // page.
            if (page != null && pendingSelection != null) {
                // Unlike the comments source, this one gets false where the comments source gets
                // ready, and it gets no player listeners.
                final YouTubeDetailSource replies = new YouTubeDetailSource(executor, handler, context, page,
                        page.nextPageToken, callback, 3, themeColor, loadCallback, false);
                replies.setSelectedComment(pendingSelection);
                applyPendingAdapter(replies);
            } else {
                onEmpty();
            }
        }

        @Override
        public void onEmpty() {
            pendingSelection = null;
        }
    };

    private final YouTubeLoader.Callback commentsListener = new YouTubeLoader.Callback() {
        @Override
        public void onLoaded(YouTubeParser.ResultPage page) {
            // A null page leaves the current adapter in place, and onEmpty does nothing either.
            if (page != null) {
                final YouTubeDetailSource comments = new YouTubeDetailSource(executor, handler, context, page,
                        page.nextPageToken, callback, 2, themeColor, loadCallback, ready);
                // Only the comments source is given playbackListener, which carries header taps on
                // to the host.
                comments.setPlayerListeners(callback, playbackListener);
                applyAdapter(comments);
            }
        }

        @Override
        public void onEmpty() {
        }
    };

    /**
     * The header's like, dislike and subscribe taps are forwarded to the host as play, pause and
     * skip-next; a null host drops the tap.
     */
    private final PlayerHeaderViewHolder.PlayerHeaderListener playbackListener = new PlayerHeaderViewHolder.PlayerHeaderListener() {
        @Override
        public void onLikeClicked() {
            if (host != null) {
                host.onPlayClicked();
            }
        }

        @Override
        public void onDislikeClicked() {
            if (host != null) {
                host.onPauseClicked();
            }
        }

        @Override
        public void onSubscribeClicked() {
            if (host != null) {
                host.onSkipNext();
            }
        }

        @Override
        public void loadChannelImage(String channelId, PlayerHeaderViewHolder.ImageLoadCallback callback) {
            loadChannelThumb(channelId, callback);
        }
    };

    // hands the channel thumbnail to the callback, from the app cache or from the channel's details
    private void loadChannelThumb(final String channelId, final PlayerHeaderViewHolder.ImageLoadCallback callback) {

        if (channelId != null && context != null && callback != null) {
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            final String cached = app.getCachedString(channelId);

            // A cache hit calls back at once. A miss looks up the channel, caches the first
            // result's default thumbnail under the channel id, and then calls back.
            if (cached != null) {
                callback.onImageLoaded(cached, new ImageLoader(context));
            } else {
                new YouTubeLoader(context, new YouTubeLoader.Callback() {
                    @Override
                    public void onLoaded(YouTubeParser.ResultPage page) {
                        // An empty result, or one whose first entry has no thumbnail, never
                        // reaches the callback. context is checked again because this runs after
                        // the load.
                        if (page != null && page.results != null && page.results.length > 0 &&
                                page.results[0].defaultThumb != null && context != null) {
                            app.cacheString(channelId, page.results[0].defaultThumb);
                            callback.onImageLoaded(page.results[0].defaultThumb, new ImageLoader(context));
                        }
                    }

                    @Override
                    public void onEmpty() {
                    }
                }).load(settings, (byte) 6, channelId, 7, null, null, false, filters, false, executor, handler);
            }
        }
    }
}
