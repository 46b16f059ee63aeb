package com.brivevio.caster.youtube.player.pages;

import android.content.Context;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.fragments.LoadablePageFragment;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.YouTubeLoader;
import com.brivevio.caster.youtube.player.host.YouTubeStreamSource;

/**
 * Player page for the grid (0, the queue), list (1, the playlist) and paged (2, related videos)
 * types. Types 0 and 1 show the items the app holds; type 2 loads the videos related to the
 * current video and pages through them with {@link YouTubeStreamSource}.
 */
public class YouTubePageFragment extends LoadablePageFragment {

    private int themeColor;
    private SettingsStore settings;
    private YouTubeParser.IdFilters filters;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.themeColor = ViewUtils.resolveColor(context.getResources(), R.color.primary_red);

        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.settings = app.getYoutubeStore();
        this.filters = app.getIdFilters();
    }

    @Override
    protected int getProgressColor() {
        return this.themeColor;
    }

    @Override
    protected void loadPage(byte type, BaseHQCPPlayerActivity.HQCPPlayerParams config) {

        if (context != null) {
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();

            switch (type) {
                case 0:
                case 1:
                    // the queue for the grid, the playing list for the list
                    final FeedJson.MediaItem[] results =
                            (type == 0) ? app.getYouTubeItems() : app.getActiveYouTubeItems();

                    // With no items, no adapter is shown.
                    if (results != null) {
                        showAdapter(new YouTubeStreamSource(executor, handler, context, type, results, null,
                                config, (type == 1) ? app.getYouTubeIndex() : -1, host, app.getPlaylistKey()));
                    }
                    break;
                case 2:
                    // videos related to the current video (its id is the params' channel)
                    if (config != null && config.channel != null) {
                        new YouTubeLoader(context, relatedListener).load(settings, (byte) 26, config.channel, 30,
                                null, null, false, filters, false, executor, handler);
                    }
                    break;
            }
        }
    }

    @Override
    protected boolean hasPageData(byte type) {
        // Only type 2 reports page data.
        return (type == 2);
    }

    private final YouTubeLoader.Callback relatedListener = new YouTubeLoader.Callback() {
        @Override
        public void onLoaded(YouTubeParser.ResultPage page) {
            if (page != null) {
                // Built as type 2 with the page, so the adapter continues paging from its token.
                showAdapter(new YouTubeStreamSource(executor, handler, context, (byte) 2, null, page,
                        callback, -1, host, null));
            } else {
                onEmpty();
            }
        }

        @Override
        public void onEmpty() {
            setLoadingState(false, true);
        }
    };
}
