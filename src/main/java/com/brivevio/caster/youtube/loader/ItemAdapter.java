/*
 * Loads and pages a YouTube feed chosen by a feed type and value given at construction. The base
 * item adapter calls loadItems with a page token, and the feed type picks a YouTubeLoader mode.
 * Feed type 4 goes through loadChannelFeed instead. That method reads the current channel and
 * section from the application object and parses the feed value as a channel section type. Every
 * load passes the last ResultPage as extras. The callback stores each newly loaded page there and
 * hands its token and results to updateItems, or nulls when empty.
 */
package com.brivevio.caster.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.HQCPItemAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.youtube.api.YouTubeParser.ChannelBundle;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.YouTubeLoader;
import com.brivevio.caster.youtube.feed.YouTubeLoader.Callback;

import java.util.concurrent.ExecutorService;

/**
 * HQCPItemAdapter designed for YouTube data
 */
public class ItemAdapter extends HQCPItemAdapter {
    private final SettingsStore settings;
    private final IdFilters filters;
    /**
     * Selects the branch in loadItems; values other than 0 to 4 and 6 to 8 start no load.
     */
    private final byte feedType;
    /**
     * For feed type 4 this holds a channel section type as decimal text. For every other feed type
     * it is the id passed straight to the loader.
     */
    private final String feedValue;
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;

    // resolved lazily for channel section feeds
    private String channelId;
    /**
     * channelId and section are filled together from the application on the first channel feed
     * load and reused afterwards.
     */
    private FeedJson.Section section;

    public ItemAdapter(Context context,
                       ResultPage page,
                       final PageFragment.Listener listener,
                       byte feed,
                       String feedValue,
                       final SettingsStore settings,
                       final IdFilters idFilters,
                       final int adapterMode,
                       final ExecutorService executorService,
                       final Handler handler) {
        // inherit the defaults
        super(context, page != null ? page.nextPageToken : null,
                page != null ? page.results : new MediaItem[0], listener, adapterMode);

        // Stored because each loadItems passes it as extras. With a null page, the base starts
        // from an empty array and no token.
        this.page = page;
        this.context = context;
        this.settings = settings;
        filters = idFilters;
        this.feedValue = feedValue;
        feedType = feed;
        executor = executorService;
        this.handler = handler;
    }

    @Override
    protected boolean isAuthRequired() {
        return false;
    }

    /**
     * extras is the page token supplied by the base and goes in the token position. The stored
     * page goes in the extras position.
     */
    @Override
    public void loadItems(String extras) {

        final YouTubeLoader youTubeLoader = new YouTubeLoader(context, callback);

        // Feed types 0 to 3 use loader modes 1, 5, 4 and 2 with code 100, and the feed value as
        // the id.
        if (feedType == 0) {
            youTubeLoader.load(settings,
                    (byte)1,
                    feedValue,
                    100,
                    extras,
                    page,
                    false,
                    filters,
                    true,
                    executor,
                    handler);
        } else if (feedType == 1) {
            youTubeLoader.load(settings,
                    (byte)5,
                    feedValue,
                    100,
                    extras,
                    page,
                    false,
                    filters,
                    true,
                    executor,
                    handler);
        } else if (feedType == 2) {
            youTubeLoader.load(settings,
                    (byte)4,
                    feedValue,
                    100,
                    extras,
                    page,
                    false,
                    filters,
                    true,
                    executor,
                    handler);
        } else if (feedType == 3) {
            youTubeLoader.load(settings,
                    (byte)2,
                    feedValue,
                    100,
                    extras,
                    page,
                    false,
                    filters,
                    true,
                    executor,
                    handler);
        } else if (feedType == 4) {
            loadChannelFeed(youTubeLoader, extras, page);
        } else if (feedType == 6) {
            // Feed types 6, 7 and 8 use mode 6 with codes 16, 15 and 21. These are the codes
            // channel section types 10, 9 and 15 use in loadChannelFeed.
            youTubeLoader.load(settings,
                    (byte)6,
                    feedValue,
                    16,
                    extras,
                    page,
                    false,
                    filters,
                    true,
                    executor,
                    handler);
        } else if (feedType == 7) {
            youTubeLoader.load(settings,
                    (byte)6,
                    feedValue,
                    15,
                    extras,
                    page,
                    false,
                    filters,
                    true,
                    executor,
                    handler);
        } else if (feedType == 8) {
            youTubeLoader.load(settings,
                    (byte)6,
                    feedValue,
                    21,
                    extras,
                    page,
                    false,
                    filters,
                    true,
                    executor,
                    handler);
        }
    }

    /**
     * Maps a channel section type to the same mode and code as
     * ChannelSectionsAdapter.requestSection. Unlike that method, it carries the paging token and
     * extras and loads asynchronously on the executor and handler.
     */
    private void loadChannelFeed(final YouTubeLoader youTubeLoader,
                                 final String extras,
                                 final ResultPage page) {
        // The lookup runs only while either field is null. Once both are set they are kept for the
        // life of the adapter, even if the application later holds another channel.
        if (channelId == null ||
                section == null) {
            if (context != null) {
                ExtendedApp app = (ExtendedApp)(context.getApplicationContext());

                if (app != null) {
                    ChannelBundle bundle = app.getChannelBundle();

                    if (bundle != null) {
                        // The channel id comes from the bundle's branding, and the section is read
                        // in the same step. Without a bundle both fields stay null, and no channel
                        // load is made.
                        channelId = bundle.branding.id;
                        section = app.getSection();
                    }
                }
            }
        }

        // create our load bundle
        if (channelId != null) {
            // feedValue must be a decimal number in byte range, for example "9". Anything else
            // makes parseByte throw NumberFormatException.
            byte loadMode = Byte.parseByte(feedValue);

            // Modes 1 to 5 use codes 9 to 13, and modes 8 to 13 use codes 14 to 19, all under
            // loader mode 6 with the channel id. Modes 6, 7 and any value not listed start no
            // load.
            if (loadMode == 1) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        9,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 2) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        10,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 3) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        11,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 4) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        12,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 5) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        13,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 8) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        14,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 9) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        15,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 10) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        16,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 11) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        17,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 12) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        18,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 13) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        19,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 14) {
                // Mode 14 loads the section's first playlist with loader mode 4. It loads nothing
                // when the section or its playlists are missing.
                if (section != null &&
                    section.playlists != null &&
                    section.playlists.length > 0) {
                    youTubeLoader.load(settings,
                            (byte)4,
                            section.playlists[0],
                            100,
                            extras,
                            page,
                            false,
                            filters,
                            true,
                            executor,
                            handler);
                }
            } else if (loadMode == 15) {
                // Modes 15 and 16 use codes 21 and 22.
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        21,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            } else if (loadMode == 16) {
                youTubeLoader.load(settings,
                        (byte)6,
                        channelId,
                        22,
                        extras,
                        page,
                        false,
                        filters,
                        true,
                        executor,
                        handler);
            }
        }
    }

    /**
     * Replaced on every successful load, so the next loadItems passes the newest page as extras.
     */
    private ResultPage page;

    private final Callback callback = new Callback() {
        @Override
        public void onLoaded(final ResultPage loaded) {
            // The page is stored before updateItems, so a load started from within that update
            // already sees the new page.
            page = loaded;
            updateItems(loaded.nextPageToken, loaded.results);
        }

        @Override
        public void onEmpty() {
            // Nulls give the base no token and no items for a load that brought nothing back.
            updateItems(null, null);
        }
    };
}
