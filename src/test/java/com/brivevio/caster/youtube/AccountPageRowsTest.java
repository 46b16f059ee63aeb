/*
 * Builds VideoAdapter directly from one account and two activity items and lays it out in a
 * RecyclerView of 1080 by 1920, so the rows are bound without any loading. The test opens
 * YouTubeActivity through YouTubeActivityTest.open and sets an access token. It then checks the
 * header row and the two activity rows, and finally that the header's sign-out button ends the
 * session.
 */
package com.brivevio.caster.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.loader.VideoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Executors;

/** The account page's activity feed (VideoAdapter over HqcpActivityAdapter) as LoadablePageFragment builds it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class AccountPageRowsTest {

    @Test
    public void accountHeaderAndActivitiesShowAndSignOutEndsTheSession() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExtendedApp app = (ExtendedApp) RuntimeEnvironment.getApplication();
        YouTubeActivity activity = YouTubeActivityTest.open();
        // The access token makes the app signed in; the sign-out click at the end must undo this.
        app.setYoutubeAccessToken("token");

        // The account's displayName and title fill the header's name and email fields.
        YouTubeParser.ChannelInfo account = new YouTubeParser.ChannelInfo();
        account.displayName = "Ann Example";
        account.title = "ann@example.com";
        // The item with type 10 and subType 3 shows its title in the media header text; the one
        // with type 9 and subType 1 shows its title as a channel title.
        YouTubeParser.ActivityItem upload = new YouTubeParser.ActivityItem();
        upload.type = 10;
        upload.subType = 3;
        upload.title = "New upload";
        upload.channelName = "A channel";
        upload.videoId = "vid12345678";
        YouTubeParser.ActivityItem subscription = new YouTubeParser.ActivityItem();
        subscription.type = 9;
        subscription.subType = 1;
        subscription.title = "Other channel";
        subscription.channelName = "Ann Example";
        subscription.channelId = "UCother";
        YouTubeParser.ResultPage page = new YouTubeParser.ResultPage();
        page.activities = new YouTubeParser.ActivityItem[] {upload, subscription};

        // Besides the page, its activities and the account, the adapter gets a single-thread
        // executor, a main-looper Handler, the activity, its listener, empty id filters and an int
        // value. The account becomes the header and each activity a row after it, giving 3
        // children.
        VideoAdapter adapter = new VideoAdapter(Executors.newSingleThreadExecutor(), new Handler(Looper.getMainLooper()),
                activity, page, page.activities, account, YouTubeActivityTest.listener(activity),
                new YouTubeParser.IdFilters(), 0xFFD32F2F);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Measuring and laying out by hand makes the RecyclerView create and bind its children
        // without being shown; 1080 by 1920 leaves room for all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertEquals(3, list.getChildCount());
        View header = list.getChildAt(0);
        assertEquals("Ann Example", ((TextView) header.findViewById(R.id.hqcp_account_header_display_name)).getText().toString());
        assertEquals("ann@example.com", ((TextView) header.findViewById(R.id.hqcp_account_header_display_email)).getText().toString());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.hqcp_activity_media_header_text)).getText().toString()
                .contains("New upload"));
        assertEquals("Other channel", ((TextView) list.getChildAt(2).findViewById(R.id.hqcp_activity_channel_title)).getText().toString());

        // After the click, one second of looper time lets posted work run before isYoutubeLoggedIn
        // is checked.
        header.findViewById(R.id.hqcp_account_header_signout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("signing out drops the account token", app.isYoutubeLoggedIn());
    }
}
