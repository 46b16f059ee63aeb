/*
 * Builds ChannelSectionsAdapter directly from a channel's branding and three loaded sections
 * (uploads with three videos, playlists, featured channels) and lays it out in a RecyclerView. It
 * expects four rows: the channel header first, then one row per section in the given order. The
 * list is measured and laid out, the main looper is idled for a second, and then it is laid out
 * again, so that work the adapter posts is reflected before the rows are read. Titles are gathered
 * from each row's item title views with NowPlayingPageTest.collect.
 */
package com.brivevio.caster.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.loader.ChannelSectionsAdapter;
import com.brivevio.caster.youtube.pages2.ChannelsPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** A channel page's sections (ChannelSectionsAdapter over HQCPMultiSectionAdapter) as ChannelsPageFragment builds them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class ChannelPageRowsTest {

    /**
     * Builds a type 3 MediaItem with the given id and title and a fixed channel name; the three
     * uploads are made this way.
     */
    static FeedJson.MediaItem video(String id, String title) {
        FeedJson.MediaItem item = new FeedJson.MediaItem();
        item.type = 3;
        item.videoId = id;
        item.title = title;
        item.channelName = "A channel";
        return item;
    }

    @Test
    public void headerAndVideoSectionShow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        YouTubeActivity activity = YouTubeActivityTest.open();

        // The branding feeds the header row; its title is what the header's channel name view
        // shows.
        FeedJson.ChannelInfo branding = new FeedJson.ChannelInfo();
        branding.id = "UCchannel";
        branding.title = "A channel";
        branding.subscriberCount = "1,000 subscribers";
        FeedJson.Section uploads = new FeedJson.Section();
        // Each section's row uses a different layout, as the view ids read below show: summary
        // items for the uploads, a single-playlist item for the playlists and a channel summary
        // item for the featured channels.
        uploads.type = 4;
        uploads.title = "Uploads";
        uploads.items = new FeedJson.MediaItem[] {video("v1", "First upload"), video("v2", "Second upload"),
                video("v3", "Third upload")};
        uploads.selected = true; // loaded, as setSectionItems marks a section once its items arrive
        FeedJson.Section lists = new FeedJson.Section();
        lists.type = 1;
        lists.title = "Playlists";
        FeedJson.MediaItem list1 = new FeedJson.MediaItem();
        list1.type = 2;
        list1.playlistId = "PL1";
        list1.title = "Best of";
        lists.items = new FeedJson.MediaItem[] {list1};
        // The playlists and featured sections are marked selected too, so all three sections count
        // as loaded.
        lists.selected = true;
        FeedJson.Section featured = new FeedJson.Section();
        featured.type = 6;
        featured.title = "Featured channels";
        FeedJson.MediaItem other = new FeedJson.MediaItem();
        other.type = 1;
        other.channelId = "UCother";
        other.title = "Other channel";
        other.channelName = "Other channel";
        featured.items = new FeedJson.MediaItem[] {other};
        featured.selected = true;

        // Along with the sections and branding, the adapter takes an executor, a main-looper
        // Handler, the activity, an empty ChannelData, the activity's listener, a SettingsStore
        // named youtube_channel_rows and empty id filters.
        ChannelSectionsAdapter adapter = new ChannelSectionsAdapter(Executors.newSingleThreadExecutor(),
                new Handler(Looper.getMainLooper()), activity, new FeedJson.Section[] {uploads, lists, featured},
                new ChannelsPageFragment.ChannelData(), YouTubeActivityTest.listener(activity), branding,
                new SettingsStore(activity, "youtube_channel_rows", true, (byte) 0), new YouTubeParser.IdFilters());
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // One second of looper time lets work posted during the first layout run; the second
        // measure and layout then picks up whatever it changed before the children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // Index 0 is the header, 1 the uploads, 2 the playlists and 3 the featured channels.
        assertEquals(4, list.getChildCount());
        assertEquals("A channel", ((TextView) list.getChildAt(0).findViewById(R.id.hqcp_header_summary_channel_name)).getText().toString());
        View section = list.getChildAt(1);
        assertEquals("Uploads", ((TextView) section.findViewById(R.id.hqcp_summary_header_title)).getText().toString());
        List<String> titles = new ArrayList<>();
        // Titles of items 1 and 3 are collected from the uploads row, so the first and third of
        // the three videos must both be bound.
        com.brivevio.caster.youtube.player.host.NowPlayingPageTest.collect(section, R.id.hqcp_summary_item_1_title, titles);
        com.brivevio.caster.youtube.player.host.NowPlayingPageTest.collect(section, R.id.hqcp_summary_item_3_title, titles);
        assertTrue(titles.toString(), titles.contains("First upload") && titles.contains("Third upload"));
        // The uploads row must be taller than 0 and shorter than 1200 of the 1920 pixels, so it
        // neither collapses nor takes most of the screen.
        assertTrue(section.getHeight() > 0 && section.getHeight() < 1200);
        List<String> more = new ArrayList<>();
        // The playlist title is read from the first item of the playlists row, and the channel
        // title from the first item of the featured row.
        com.brivevio.caster.youtube.player.host.NowPlayingPageTest.collect(list.getChildAt(2),
                R.id.hqcp_channel_section_single_playlist_item_1_title, more);
        com.brivevio.caster.youtube.player.host.NowPlayingPageTest.collect(list.getChildAt(3),
                R.id.hqcp_channel_summary_item_1_title, more);
        assertTrue(more.toString(), more.contains("Best of") && more.contains("Other channel"));
    }
}
