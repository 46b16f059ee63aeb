/*
 * Fills the rows of a channel page one section at a time. The multi-section base calls
 * requestSection with each section's index and description. The section type picks a YouTubeLoader
 * mode, a load code and an id: the channel, a comma-joined list of up to three channel or playlist
 * ids, or the first playlist. A task built with a listener then runs on the executor and posts
 * results to the handler's thread through onSectionLoaded. getSectionTitle derives each header
 * from the section's own title, from an entry in the ChannelData, or from a FeedTypes default.
 */
package com.brivevio.caster.youtube.loader;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.adapters.HQCPMultiSectionAdapter;
import com.brivevio.caster.hqcp.json.FeedJson.ChannelInfo;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.json.FeedJson.Section;
import com.brivevio.caster.hqcp.json.FeedTypes;
import com.brivevio.caster.hqcp.json.Listeners.YoutubeListener;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.pages2.ChannelsPageFragment;
import com.brivevio.caster.youtube.pages2.ChannelsPageFragment.ChannelData;
import com.brivevio.caster.youtube.feed.YouTubeLoader;

import java.util.concurrent.ExecutorService;

/**
 * Page adapter used to build the sections of a channel
 */
public class ChannelSectionsAdapter extends HQCPMultiSectionAdapter {
    private final ExecutorService executor;
    private final Handler handler;
    private final Context context;
    /**
     * Kept so getSectionTitle can index the sections by the same position the base uses.
     */
    private final Section[] sections;
    /**
     * Read only by findChannel when titling type-14 sections.
     */
    private final ChannelData channelData;
    private final IdFilters filters;
    private final SettingsStore settings;
    private final int accentColor;

    public ChannelSectionsAdapter(final ExecutorService executorService,
                                  final Handler handler,
                                  final Context context,
                                  final Section[] sections,
                                  final ChannelData channels,
                                  final PageFragment.Listener listener,
                                  final ChannelInfo channelInfo,
                                  final SettingsStore settings,
                                  final IdFilters idFilters) {
        super(context, sections, listener, channelInfo);

        executor = executorService;
        this.handler = handler;
        this.context = context;
        this.sections = sections;
        channelData = channels;
        filters = idFilters;
        this.settings = settings;
        // Resolved once from resources at construction; getSectionCount returns this stored value.
        accentColor = ViewUtils.resolveColor(context.getResources(), R.color.primary_red);
    }

    /**
     * Each call builds its own loader and listener, so several sections can be loading at once.
     * Their results are told apart by the captured index.
     */
    @Override
    public void requestSection(final int index, final Section info) {
        final YouTubeLoader youTubeLoader = new YouTubeLoader(context, null);
        // Caps every section preview at three items, whatever the section type.
        youTubeLoader.setMaxResults(3);

        // Types 1 to 5 map to load codes 9 to 13 under mode 6 with the channel id.
        // ItemAdapter.loadChannelFeed uses the same type-to-code mapping. These load calls pass no
        // executor or handler, so they only set up the request; the work starts when the task from
        // createTask is executed.
        if (info.type == 1) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    9,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 2) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    10,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 3) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    11,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 4) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    12,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 5) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    13,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 6) {
            // grab a max of 3 channels
            int count = info.channels.length <= 3 ? info.channels.length : 3;
            // count is the smaller of the array length and 3. Five channels a, b, c, d, e give
            // count 3 and the id "a,b,c". A single channel a skips the loop below and gives just
            // "a".
            String id = "";

            // The loop stops one short of count, so commas go only between ids. The last id is
            // appended after the loop without a trailing comma.
            for (int i = 0; i < count - 1; i++) {
                id += info.channels[i] + ",";
            }

            // finally append the last Id
            id += info.channels[count - 1];

            // The joined channel ids are loaded with mode 6 and code 7 instead of a single channel
            // id.
            youTubeLoader.load(settings,
                    (byte)6,
                    id,
                    7,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 7) {
            // grab a max of 3 playlists
            int count = info.playlists.length <= 3 ? info.playlists.length : 3;
            // This is the same join as type 6, applied to playlists. With two playlists p1 and p2,
            // count is 2, the loop adds "p1," and the tail adds "p2", giving "p1,p2".
            String id = "";

            for (int i = 0; i < count - 1; i++) {
                id += info.playlists[i] + ",";
            }

            // finally append the last Id
            id += info.playlists[count - 1];

            // The joined playlist ids use loader mode 3 with code 100.
            youTubeLoader.load(settings,
                    (byte)3,
                    id,
                    100,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 8) {
            // Types 8 to 13 continue the mapping with codes 14 to 19 under mode 6.
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    14,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 9) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    15,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 10) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    16,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 11) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    17,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 12) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    18,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 13) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    19,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 14) {
            // Type 14 loads only the section's first playlist through mode 4 with code 100, so
            // playlists must hold at least one id.
            youTubeLoader.load(settings,
                    (byte)4,
                    info.playlists[0],
                    100,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 15) {
            // Types 15 and 16 use codes 21 and 22. Types outside 1 to 16 match no branch, so no
            // load call is made before the task is built.
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    21,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        } else if (info.type == 16) {
            youTubeLoader.load(settings,
                    (byte)6,
                    info.channelId,
                    22,
                    null,
                    null,
                    true,
                    filters,
                    true,
                    null,
                    null);
        }

        // The listener captures index so each result is routed to the section that requested it.
        // Both callbacks post to the handler, so onSectionLoaded runs on that thread; with no
        // handler the result is dropped.
        final YoutubeListener listener = new YoutubeListener() {
            @Override
            public void onYoutubeItem(final ResultPage page) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSectionLoaded(index, page.results);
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
                            // onComplete reports a null item array for the section; the cast
                            // selects the MediaItem[] overload.
                            onSectionLoaded(index, (MediaItem[])null);
                        }
                    });
                }
            }
        };

        final Runnable runnable = youTubeLoader.createTask(settings,
                listener,
                filters);

        // The task runs only when createTask returns one and an executor was supplied.
        if (runnable != null &&
                executor != null) {
            executor.execute(runnable);
        }
    }

    /**
     * A null sections array or a position outside it gives null.
     */
    @Override
    public String getSectionTitle(int position) {
        if (sections != null &&
                position >= 0 &&
                position < sections.length) {
            String result = null;
            Section section = sections[position];

            // For type 14 the header is the channelImageUrl field of the entry found for the first
            // playlist id. Other types use their own title when it is non-empty.
            if (section.type == 14) {
                if (section.playlists != null &&
                        section.playlists.length > 0) {
                    final ChannelsPageFragment.ChannelInfo info = findChannel(section.playlists[0]);

                    if (info != null) {
                        result = info.channelImageUrl;
                    }
                }
            } else if (section.title != null &&
                    section.title.length() > 0) {
                result = section.title;
            }

            // Falls back to the FeedTypes name for the section type. This happens, for example,
            // for a type-14 section with no matching entry, or for any section whose title is null
            // or empty.
            if (result == null) {
                result = FeedTypes.feedTitle(context, section.type, null);
            }

            return result;
        }

        return null;
    }

    @Override
    protected int getSectionCount() {
        return accentColor;
    }

    // finds the channel entry matching the given id
    private ChannelsPageFragment.ChannelInfo findChannel(String playlistId) {

        // Returns the first entry whose channelTitle equals the given id. It returns null when the
        // data, its array or the id is null, or when no entry matches.
        if (channelData != null &&
                channelData.channels != null &&
                playlistId != null) {
            for (int i = 0, length = channelData.channels.length; i < length; i++) {
                if (channelData.channels[i].channelTitle.equals(playlistId)) {
                    return channelData.channels[i];
                }
            }
        }

        return null;
    }
}
