/*
 * Supplies a channel's activity list to the shared activity adapter base by loading pages through
 * YouTubeLoader. The base class calls requestData with a page token and the previous page. The
 * load runs on the given executor and posts back through the handler. The callback then hands the
 * loaded page, or null when nothing came back, to setChannelData. The channel id is taken once
 * from the ChannelInfo given at construction, and the color is resolved once from resources.
 */
package com.brivevio.caster.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.BaseActivityAdapter;
import com.brivevio.caster.hqcp.json.FeedJson.ChannelInfo;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.youtube.api.YouTubeParser.ActivityItem;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.YouTubeLoader;
import com.brivevio.caster.youtube.feed.YouTubeLoader.Callback;

import java.util.concurrent.ExecutorService;

/**
 * Activity adapter used to fetch and display channel data
 */
public class ChannelActivityAdapter extends BaseActivityAdapter {
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;
    private final String channelId;
    private final IdFilters filters;
    private final SettingsStore settings;
    private final int accentColor;

    /**
     * channelInfo must be non-null, because its id is read here and reused for every later load.
     */
    public ChannelActivityAdapter(final ExecutorService executorService,
                                  final Handler handler,
                                  final Context context,
                                  final ResultPage page,
                                  final ActivityItem[] editors,
                                  final PageFragment.Listener listener,
                                  final ChannelInfo channelInfo,
                                  final IdFilters idFilters,
                                  final SettingsStore settings) {
        super(context, page, editors, listener, channelInfo);

        executor = executorService;
        this.handler = handler;
        this.context = context;
        channelId = channelInfo.id;
        filters = idFilters;
        this.settings = settings;
        // Resolved once from resources, so each getViewMode call returns the same stored value
        // without another lookup.
        accentColor = ViewUtils.resolveColor(context.getResources(), R.color.primary_red);
    }

    @Override
    protected void requestData(final String pageToken, final ResultPage extras) {
        // Each request uses loader mode 6 with code 23 for this channel. Passing false together
        // with the executor and handler starts an asynchronous load, whose result arrives through
        // the callback below rather than as a return value.
        new YouTubeLoader(context, callback)
                .load(settings,
                        (byte)6,
                        channelId,
                        23,
                        pageToken,
                        extras,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
    }

    @Override
    protected String getChannelId() {
        return channelId;
    }

    @Override
    protected int getViewMode() {
        return accentColor;
    }

    /**
     * One callback serves every request. onEmpty passes null, so the base gets a single signal for
     * a load that brought nothing back.
     */
    private final Callback callback = new Callback() {
        @Override
        public void onLoaded(final ResultPage info) {
            setChannelData(info);
        }

        @Override
        public void onEmpty() {
            setChannelData(null);
        }
    };
}
