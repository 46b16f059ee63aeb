/*
 * Runs the VimeoTasks account tasks against an OkHttp client placed in the app, so each request is
 * recorded and answered locally. The @Before method sets the token and writes ExtendedApp's
 * private httpClient field by reflection. The new client's interceptor logs the method, URL, body
 * and Authorization header, and answers with answerCode and an empty JSON object. run attaches a
 * listener that records each outcome and then runs the task on the test thread, so sent and
 * reports can be checked right after. Each test checks the requests in order and the app state the
 * answers leave.
 */
package com.brivevio.caster.vimeo.videotasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.ui.util.WorkingToaster;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * The account actions build their Vimeo API request (method, URL, body) and change the app's state by the answer.
 * The app's HTTP client answers from here instead of api.vimeo.com.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class VimeoTasksTest {

    ExtendedApp app;
    /**
     * One entry per request: method, URL, body and Authorization header joined by spaces; a
     * request without a body leaves an empty field, which is why the DELETE lines have two spaces.
     */
    final List<String> sent = new ArrayList<>();
    /**
     * The HTTP status every request is answered with; a test sets it before running its tasks, for
     * example 403 to make the action fail.
     */
    int answerCode = 200;
    /**
     * Outcomes in the order the tasks report them, each "ok: " or "error: " followed by the
     * message.
     */
    final List<String> reports = new ArrayList<>();

    @Before
    public void signedInWithAnsweringClient() throws Exception {
        app = (ExtendedApp) RuntimeEnvironment.getApplication();
        app.setVimeoToken("tok");
        // The interceptor never calls chain.proceed, so no request goes past it; it builds and
        // returns the response itself.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request r = chain.request();
            String body = "";
            // The body is copied into an okio Buffer and read as UTF-8 for the log; a null body
            // gives the empty string.
            if (r.body() != null) {
                Buffer b = new Buffer();
                r.body().writeTo(b);
                body = b.readUtf8();
            }
            sent.add(r.method() + " " + r.url() + " " + body + " " + r.header("Authorization"));
            return new Response.Builder().request(r).protocol(Protocol.HTTP_1_1).code(answerCode).message("-")
                    .body(ResponseBody.create(MediaType.parse("application/json"), "{}")).build();
        }).build();
        // Writes this client into ExtendedApp's private httpClient field by reflection.
        Field f = ExtendedApp.class.getDeclaredField("httpClient");
        f.setAccessible(true);
        f.set(app, client);
    }

    void run(WorkingToaster.WorkingRunnable task) {
        // The listener is attached before run, so every report from the task reaches reports; run
        // executes on the calling thread.
        task.onAttachEventListener((message, error) -> reports.add((error ? "error: " : "ok: ") + message));
        task.run();
    }

    @Test
    public void followSubscribeAndJoinAndTheirReverse() {
        // The byte chooses the request. Byte 4 POSTs and byte 5 DELETEs /me/following/7 for the
        // uri /users/7. Byte 0 POSTs /me/channels/55, byte 2 POSTs /me/groups/9 and byte 3 DELETEs
        // it. In each URL the id is the last part of the uri.
        run(new VimeoTasks.SetVideoFlagTask(app, app, (byte) 4, "/users/7", "following", "failed"));
        // A POST here carries the body {} and the header "Bearer " followed by the token.
        assertEquals("POST https://api.vimeo.com/me/following/7 {} Bearer tok", sent.get(0));
        assertTrue(app.isFollowingVimeoUser("/users/7"));
        run(new VimeoTasks.SetVideoFlagTask(app, app, (byte) 5, "/users/7", "stopped", "failed"));
        assertEquals("DELETE https://api.vimeo.com/me/following/7  Bearer tok", sent.get(1));
        assertFalse(app.isFollowingVimeoUser("/users/7"));

        run(new VimeoTasks.SetVideoFlagTask(app, app, (byte) 0, "/channels/55", "subscribed", "failed"));
        assertTrue(sent.get(2).startsWith("POST https://api.vimeo.com/me/channels/55 "));
        assertTrue(app.isSubscribedToVimeoChannel("/channels/55"));
        run(new VimeoTasks.SetVideoFlagTask(app, app, (byte) 2, "/groups/9", "joined", "failed"));
        assertTrue(sent.get(3).startsWith("POST https://api.vimeo.com/me/groups/9 "));
        assertTrue(app.isSubscribedToVimeoGroup("/groups/9"));
        run(new VimeoTasks.SetVideoFlagTask(app, app, (byte) 3, "/groups/9", "left", "failed"));
        assertTrue(sent.get(4).startsWith("DELETE https://api.vimeo.com/me/groups/9 "));
        assertFalse(app.isSubscribedToVimeoGroup("/groups/9"));
        assertEquals("[ok: following, ok: stopped, ok: subscribed, ok: joined, ok: left]", reports.toString());
    }

    @Test
    public void refusedOrSignedOutActionsReportErrorAndKeepState() {
        // A 403 answer makes the task report an error and leaves the user unfollowed. With the
        // token cleared, the task reports an error without sending, so sent keeps only the first
        // request.
        answerCode = 403;
        run(new VimeoTasks.SetVideoFlagTask(app, app, (byte) 4, "/users/8", "following", "failed"));
        assertFalse(app.isFollowingVimeoUser("/users/8"));
        app.setVimeoToken(null);
        run(new VimeoTasks.SetVideoFlagTask(app, app, (byte) 4, "/users/8", "following", "failed"));
        assertEquals("nothing is sent without a token", 1, sent.size());
        assertEquals("[error: failed, error: failed]", reports.toString());
    }

    @Test
    public void albumRenameDeleteAndVideoRemoval() {
        // An album with an empty description and two videos is stored in the app for the tasks to
        // update.
        VimeoJsonParser.AlbumEntry album = new VimeoJsonParser.AlbumEntry();
        album.uri = "/users/7/albums/3";
        album.name = "Trips";
        album.description = "";
        album.videoCount = 2;
        app.setAlbums(new VimeoJsonParser.AlbumEntry[]{album});

        // For the uri /users/7/albums/3, LikeVideoTask PATCHes /me/albums/3. The JSON body holds
        // only the name while the description is empty, and gains a description field once it is
        // set.
        run(new VimeoTasks.LikeVideoTask(app, app, album, "renamed", "failed"));
        assertEquals("PATCH https://api.vimeo.com/me/albums/3 {\"name\":\"Trips\"} Bearer tok", sent.get(0));
        album.description = "Summer";
        run(new VimeoTasks.LikeVideoTask(app, app, album, "renamed", "failed"));
        assertEquals("PATCH https://api.vimeo.com/me/albums/3 {\"name\":\"Trips\",\"description\":\"Summer\"} Bearer tok", sent.get(1));

        FeedJson.MediaItem video = new FeedJson.MediaItem();
        video.videoId = "/videos/101";
        video.title = "Night ride";
        // BlockUserTask DELETEs /me/albums/3/videos/101, and the album stored in the app drops
        // from 2 videos to 1.
        run(new VimeoTasks.BlockUserTask(app, app, album, video, "removed", "failed"));
        assertTrue(sent.get(2), sent.get(2).startsWith("DELETE https://api.vimeo.com/me/albums/3/videos/101 "));
        assertEquals("the album counts one video less", 1, app.getAlbums()[0].videoCount);

        // FollowChannelTask sends a DELETE for the whole album.
        run(new VimeoTasks.FollowChannelTask(app, app, album, "deleted", "failed"));
        assertTrue(sent.get(3).startsWith("DELETE https://api.vimeo.com/me/albums/3 "));
        assertEquals("[ok: renamed, ok: renamed, ok: removed, ok: deleted]", reports.toString());
    }

    @Test
    public void watchLaterLikesAndAlbumsOfTheCurrentVideo() {
        // Each of these tasks takes the path /videos/101 and puts 101 in its URL. ReportVideoTask
        // POSTs it to watch later, UnfollowChannelTask DELETEs it from there, and UnfollowUserTask
        // DELETEs it from likes.
        run(new VimeoTasks.ReportVideoTask(app, app, "/videos/101", "added", "failed"));
        assertTrue(sent.get(0), sent.get(0).startsWith("POST https://api.vimeo.com/me/watchlater/101 "));
        run(new VimeoTasks.UnfollowChannelTask(app, app, "/videos/101", "removed", "failed"));
        assertTrue(sent.get(1).startsWith("DELETE https://api.vimeo.com/me/watchlater/101 "));
        run(new VimeoTasks.UnfollowUserTask(app, app, "/videos/101", "unliked", "failed"));
        assertTrue(sent.get(2).startsWith("DELETE https://api.vimeo.com/me/likes/101 "));
        // the current video goes into an album: the album uri and the playing video's path, as notifyItemChanged passes them
        run(new VimeoTasks.HideVideoTask(app, app, "/users/7/albums/3", "/videos/101", "added", "failed"));
        // The album id 3 and the video id 101 must both appear in the one POST URL.
        assertTrue(sent.get(3), sent.get(3).startsWith("POST https://api.vimeo.com/me/albums/3/videos/101 "));
        assertEquals("[ok: added, ok: removed, ok: unliked, ok: added]", reports.toString());
    }
}
