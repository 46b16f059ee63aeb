/*
 * Checks the adapter that manages one of the user's playlists. It binds a playlist, given as a
 * FeedJson item, and a one-entry results page into a RecyclerView hosted by a YouTubeActivity.
 * Every ActionListener callback is recorded as a short string in calls. The header sits at
 * position 0 and the entries follow it. The test edits the name through the header's form, taps
 * the entry row and taps its remove button. It asserts only at the end, on the recorded strings,
 * so what is checked is the adapter's mapping from views to callbacks, and each failure message
 * prints the whole list.
 */
package com.brivevio.caster.youtube.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.hqcp.callback.ActionListener;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.youtube.YouTubeActivity;
import com.brivevio.caster.youtube.api.YouTubeParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** One of my playlists opened on the account page (PlaylistManagerAdapter) as AccountPlaylistsFragment builds it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class PlaylistManagerRowsTest {

    @Test
    public void playlistRenamesAndItsItemsOpenAndRemove() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity only hosts the views. It is not idled, since none of its own displays are
        // checked.
        Activity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();

        FeedJson.MediaItem playlist = new FeedJson.MediaItem();
        playlist.type = 2;
        playlist.playlistId = "PLmine";
        playlist.title = "My list";
        playlist.description = "Songs";
        // The description "Songs" is expected to flow unchanged into the rename callback next to
        // the new title.
        playlist.privacy = 1;
        YouTubeParser.MediaItem entry = new YouTubeParser.MediaItem();
        entry.type = 3;
        entry.videoId = "vid12345678";
        entry.title = "A video";
        // Remove is expected to report this playlistItemId, "pi1", not the videoId.
        entry.playlistItemId = "pi1";
        YouTubeParser.ResultPage page = new YouTubeParser.ResultPage();
        page.results = new YouTubeParser.MediaItem[] {entry};

        final List<String> calls = new ArrayList<>();
        // Each overridden callback appends one label. "open" and "delete" are recorded but never
        // asserted, so only rename, play and remove are required to fire.
        ActionListener listener = new ActionListener() {
            @Override public void onItemSelected(FeedJson.MediaItem item) { calls.add("open"); }
            @Override public void onItemAction(FeedJson.MediaItem item, String title, byte privacy, String description) {
                calls.add("rename " + item.playlistId + " " + title + " " + description);
            }
            @Override public void onItemsAction(FeedJson.MediaItem[] items, FeedJson.MediaItem item, ScreenUtils.ViewBounds bounds) {
                calls.add("play " + item.videoId);
            }
            @Override public void onItemLiked(FeedJson.MediaItem item) { calls.add("delete " + item.playlistId); }
            @Override public void onItemRemoved(FeedJson.MediaItem item) { calls.add("remove " + item.playlistItemId); }
        };

        PlaylistManagerAdapter adapter = new PlaylistManagerAdapter(activity, playlist, page, listener,
                AnimationConfig.getInstance().getTimings(), new YouTubeParser.IdFilters());
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        layout(list);

        // Children are read right after the first layout. The header is child 0 and the single
        // entry is child 1.
        View header = list.getChildAt(0);
        assertEquals("My list", ((TextView) header.findViewById(R.id.hqcp_playlist_management_header_name)).getText().toString());
        View row = list.getChildAt(1);
        assertEquals("A video", ((TextView) row.findViewById(R.id.hqcp_section_title)).getText().toString());

        header.findViewById(R.id.hqcp_playlist_management_action_edit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list needs a new layout pass after the edit click before the edit container gets a
        // height. A height above 0 shows the form opened.
        layout(list);
        assertTrue(header.findViewById(R.id.hqcp_playlist_management_header_edit_container).getHeight() > 0);
        ((EditText) header.findViewById(R.id.hqcp_playlist_management_header_edit_name_edittext)).setText("Renamed");
        header.findViewById(R.id.hqcp_playlist_management_header_edit_okay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The row tap is expected to reach onItemsAction with this entry as the chosen item,
        // recorded as "play vid12345678".
        row.performClick();
        row.findViewById(R.id.hqcp_section_remove_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calls.toString(), calls.contains("rename PLmine Renamed Songs"));
        assertTrue(calls.toString(), calls.contains("play vid12345678"));
        assertTrue(calls.toString(), calls.contains("remove pi1"));
    }

    /**
     * Lays the list out at an exact 1080 by 1920. It is called again after each change because the
     * list is not attached to a window, so nothing else triggers layout.
     */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
}
