/*
 * Builds a results page by hand with a video, a channel and a playlist, and binds it through
 * ItemAdapter into a RecyclerView hosted by a YouTubeActivity from YouTubeActivityTest.open. It
 * then checks each row's text and drives the video row's overflow, favourite star and tap. The
 * adapter is given the activity's own listener, pulled out by reflection, so the star and the tap
 * run the activity's real handlers. The favourite write is polled with YouTubeActivityTest.await
 * rather than checked at once, because its result can land after the click returns.
 */
package com.brivevio.caster.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.loader.ItemAdapter;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Executors;

/** A YouTube feed page's rows (ItemAdapter over HQCPItemAdapter) as SectionFragment and HomeFragment build them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class FeedRowsTest {

    @Test
    public void feedRowsShowTheirItemsAndActOnThem() throws Exception {
        // Permissions are granted on the application shadow before the activity opens, so nothing
        // it starts during setup runs without storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final YouTubeActivity activity = YouTubeActivityTest.open();

        YouTubeParser.ResultPage page = new YouTubeParser.ResultPage();
        YouTubeParser.MediaItem video = new YouTubeParser.MediaItem();
        // The type codes follow the parser's mapping shown in YouTubeParserTest: 3 for a video, 1
        // for a channel and 2 for a playlist.
        video.type = 3;
        video.videoId = "vid12345678";
        video.title = "A video";
        video.channelName = "A channel";
        video.duration = "3:05";
        YouTubeParser.MediaItem channel = new YouTubeParser.MediaItem();
        channel.type = 1;
        channel.channelId = "UCchannel";
        channel.title = "A channel";
        YouTubeParser.MediaItem playlist = new YouTubeParser.MediaItem();
        playlist.type = 2;
        playlist.playlistId = "PLlist";
        playlist.title = "A playlist";
        page.results = new YouTubeParser.MediaItem[] {video, channel, playlist};

        // The adapter is given a background executor and a main-looper Handler. Anything it posts
        // back to that Handler only runs when the test idles the main looper, as await and idleFor
        // do.
        ItemAdapter adapter = new ItemAdapter(activity, page, YouTubeActivityTest.listener(activity), (byte) 6, "x",
                new SettingsStore(activity, "youtube_feed_rows", true, (byte) 0), new YouTubeParser.IdFilters(), 0xFF37474F,
                Executors.newSingleThreadExecutor(), new Handler(Looper.getMainLooper()));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The list is never attached to a window, so nothing lays it out by itself. Without this
        // exact 1080 by 1920 measure and layout it has no size, creates no rows, and getChildCount
        // would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // All three rows must fit in the 1920 px height. The later height bound, above 0 and below
        // 600, confirms the video row is a compact row and not a full-screen page.
        assertEquals(3, list.getChildCount());
        View videoRow = list.getChildAt(0);
        assertEquals("A video", ((TextView) videoRow.findViewById(R.id.hqcp_section_title)).getText().toString());
        assertEquals("3:05", ((TextView) videoRow.findViewById(R.id.hqcp_section_length)).getText().toString());
        assertTrue(videoRow.getHeight() > 0 && videoRow.getHeight() < 600);
        assertEquals("A channel", ((TextView) list.getChildAt(1).findViewById(R.id.hqcp_section_title)).getText().toString());
        assertEquals("A playlist", ((TextView) list.getChildAt(2).findViewById(R.id.hqcp_section_title)).getText().toString());

        // the overflow opens the row's actions; its favourite star stores the video
        videoRow.findViewById(R.id.hqcp_overflow_button_1).performClick();
        videoRow.findViewById(R.id.hqcp_favourite_1).performClick();
        // The star is polled against favourites list 7, the same list YouTubeActivityTest and the
        // player tests read.
        YouTubeActivityTest.await(() -> FavoritesStore.containsString(FavoritesStore.loadNames(activity, (byte) 7), "vid12345678"));

        // a tap on the row plays the video
        videoRow.performClick();
        // This idles 500 ms of looper time so a delayed start of the player can run before the
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), next.getComponent().getClassName());
    }
}
