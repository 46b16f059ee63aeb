/*
 * Builds a real YouTubeActivity under Robolectric, fills a result page with two comments and a set
 * of player params, and feeds them to a YouTubeDetailSource placed as the adapter of a
 * RecyclerView. The list is laid out by hand at 1080x1920. The test then checks that the first row
 * shows the header texts and that both comment bodies appear somewhere in the view tree. Clicks on
 * the like and subscribe views must reach the header listener. Both listeners write into one
 * shared list, so a single assertion can tell which callbacks fired.
 */
package com.brivevio.caster.youtube.player.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.caster.youtube.YouTubeActivity;
import com.brivevio.caster.youtube.api.YouTubeParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The player's now-playing page (YouTubeDetailSource over HQCPCommentAdapter) as YouTubeMultiPageFragment builds it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class NowPlayingPageTest {

    @Test
    public void headerAndCommentsShowAndTheHeaderButtonsReachThePlayer() {
        // Both storage permissions are granted on the shadow application before the activity is
        // built, so its setup runs with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() drives the activity through create, start and resume, so its views and resources
        // are ready for the adapter below.
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();

        YouTubeParser.ResultPage page = new YouTubeParser.ResultPage();
        FeedJson.Comment first = new FeedJson.Comment();
        first.commentId = "c1";
        first.authorName = "Ann";
        first.commentBody = "First!";
        // Only the first comment can be replied to and has a reply count, given as the string "2".
        // The second keeps the field defaults, so both shapes of comment are rendered.
        first.canReply = true;
        first.replyCount = "2";
        FeedJson.Comment second = new FeedJson.Comment();
        second.commentId = "c2";
        second.authorName = "Bob";
        second.commentBody = "Nice video";
        page.comments = new FeedJson.Comment[] {first, second};

        BaseHQCPPlayerActivity.HQCPPlayerParams params = new BaseHQCPPlayerActivity.HQCPPlayerParams();
        params.title = "A video";
        params.channel = "vid12345678";
        params.viewCount = "A channel";
        params.publishedDate = "1 May 2020";
        final List<String> clicks = new ArrayList<>();
        PlayerHeaderViewHolder.PlayerHeaderListener header = new PlayerHeaderViewHolder.PlayerHeaderListener() {
            // The image callback is never invoked, so no channel image is loaded and no network is
            // touched.
            @Override public void loadChannelImage(String url, PlayerHeaderViewHolder.ImageLoadCallback callback) { }
            @Override public void onSubscribeClicked() { clicks.add("subscribe"); }
            @Override public void onLikeClicked() { clicks.add("like"); }
            @Override public void onDislikeClicked() { clicks.add("dislike"); }
        };
        HQCPCommentAdapter.ItemListener rows = new HQCPCommentAdapter.ItemListener() {
            // A selected row would record, for example, "comment c1". This test clicks no comment
            // row, so that entry is not asserted.
            @Override public void onItemSelected(FeedJson.Comment id) { clicks.add("comment " + id.commentId); }
            @Override public void onListChanged() { clicks.add("add comment"); }
        };

        YouTubeDetailSource adapter = new YouTubeDetailSource(Executors.newSingleThreadExecutor(),
                new Handler(Looper.getMainLooper()), activity, page, null, params, 2, 0xFFD32F2F, rows, true);
        // The header listener is attached before setAdapter and layout, which is when the rows get
        // bound.
        adapter.setPlayerListeners(params, header);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The list is not attached to a window, so it has to be measured and laid out explicitly.
        // Without this, RecyclerView creates no children and getChildAt(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // The test takes the header to be the row at position 0.
        View top = list.getChildAt(0);
        assertEquals("A video", ((TextView) top.findViewById(R.id.hqcp_player_video_header_title)).getText().toString());
        assertEquals("A channel", ((TextView) top.findViewById(R.id.hqcp_player_video_header_channel_name)).getText().toString());
        assertEquals("1 May 2020", ((TextView) top.findViewById(R.id.hqcp_player_video_header_date)).getText().toString());
        List<String> bodies = new ArrayList<>();
        // The whole list is searched because the comment rows may sit at any position after the
        // header.
        collect(list, R.id.hqcp_comment_body, bodies);
        assertTrue(bodies.toString(), bodies.contains("First!") && bodies.contains("Nice video"));

        top.findViewById(R.id.hqcp_player_video_header_like_video).performClick();
        top.findViewById(R.id.hqcp_player_video_header_subscribe_toggle_container).performClick();
        // This checks only that each click arrived, not their order or count. The dislike view is
        // not clicked.
        assertTrue(clicks.toString(), clicks.contains("like") && clicks.contains("subscribe"));
    }

    /**
     * Walks the tree depth-first in pre-order. It appends the text of every TextView whose id
     * matches, keeping duplicates in tree order. A matching ViewGroup adds nothing itself, since
     * it is not a TextView, but its children are still searched.
     */
    public static void collect(View view, int id, List<String> texts) {
        if (view.getId() == id && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }
}
