/*
 * Feeds the parser's static functions JSON through RequestState.resultSet, the same way its
 * callers do. The tests cover video pages (privacy filtering, thumbs, paging, appending,
 * favourites), comments, and the round trip of a request state through serialization.
 * executeRequest is run against OneShotServer, a loopback socket that answers one request with
 * fixed headers and a fixed body, to check the status, the body, the bearer header and the
 * rate-limit cutoff.
 */
package com.brivevio.caster.vimeo.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.hqcp.json.FeedJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

/** The Vimeo API's JSON as the parser's callers hand it over (the body of a request state). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class VimeoJsonParserTest {

    /**
     * Three videos: 101 is complete and public, 102 has password privacy, and 103 has no privacy,
     * pictures or stats. VimeoScreensTest reuses this body for every video list.
     */
    public static final String VIDEOS = "{\"paging\":{\"next\":\"/channels/staffpicks/videos?page=2\"},\"data\":["
            + "{\"uri\":\"/videos/101\",\"name\":\"Night ride\",\"description\":\"City lights\",\"duration\":125,"
            + "\"privacy\":{\"view\":\"anybody\"},"
            + "\"pictures\":{\"sizes\":[{\"width\":100,\"link\":\"http://i/100\"},{\"width\":295,\"link\":\"http://i/295\"},"
            + "{\"width\":640,\"link\":\"http://i/640\"},{\"width\":1280,\"link\":\"http://i/1280\"}]},"
            + "\"stats\":{\"plays\":1500},\"user\":{\"uri\":\"/users/7\",\"name\":\"Ann\",\"location\":null}},"
            + "{\"uri\":\"/videos/102\",\"name\":\"Private cut\",\"privacy\":{\"view\":\"password\"}},"
            + "{\"uri\":\"/videos/103\",\"name\":\"Morning\"}]}";

    @Test
    public void videosPageKeepsPublicVideosWithOwnerThumbsPagingAndFavourites() {
        VimeoJsonParser.RequestState rs = new VimeoJsonParser.RequestState(null);
        rs.resultSet = VIDEOS;
        // The second argument is the previous page (none here), and the third lists favourite ids,
        // which marks video 103.
        VimeoJsonParser.ResultPage page = VimeoJsonParser.parseVideosPage(rs, null, new String[]{"/videos/103"});

        assertEquals("/channels/staffpicks/videos?page=2", page.nextPage);
        // Three videos minus the password-protected one leaves 2.
        assertEquals("the password-protected video is left out", 2, page.channels.length);
        FeedJson.MediaItem first = page.channels[0];
        assertEquals("/videos/101", first.videoId);
        assertEquals("Night ride", first.title);
        assertEquals("City lights", first.description);
        // The plays count of 1500 is kept as the string "1500".
        assertEquals("1500", first.viewCount);
        // The default thumb is the 295-wide picture among the widths 100, 295, 640 and 1280.
        assertEquals("http://i/295", first.defaultThumb);
        assertEquals("the widest picture is the large one", "http://i/1280", first.largeThumb);
        assertEquals("/users/7", first.userId);
        assertEquals("Ann", first.userName);
        assertEquals("a JSON null location reads empty", "", first.userLocation);
        assertFalse(first.isFavourite);
        assertTrue("a stored favourite is marked", page.channels[1].isFavourite);

        // the next page is appended after the first one's items when the request says so
        rs.appendResults = true;
        rs.resultSet = "{\"paging\":{\"next\":null},\"data\":[{\"uri\":\"/videos/104\",\"name\":\"Dusk\"}]}";
        VimeoJsonParser.ResultPage next = VimeoJsonParser.parseVideosPage(rs, page, null);
        assertNull("a null next link ends the paging", next.nextPage);
        assertEquals(3, next.channels.length);
        assertEquals("/videos/104", next.channels[2].videoId);

        // Malformed JSON makes the parse return null.
        rs.resultSet = "{not json";
        assertNull(VimeoJsonParser.parseVideosPage(rs, null, null));
    }

    @Test
    public void commentsKeepAuthorAndSkipEmptyText() {
        // The avatar widths are 30, 75 and 300. Since 300 exceeds 100, the 75-wide link is chosen.
        FeedJson.Comment posted = VimeoJsonParser.parseComment("{\"uri\":\"/videos/101/comments/9\",\"text\":\"Lovely\","
                + "\"created_on\":\"2015-03-05T10:00:00+00:00\",\"user\":{\"name\":\"Bo\",\"pictures\":{\"sizes\":"
                + "[{\"width\":30,\"link\":\"http://p/30\"},{\"width\":75,\"link\":\"http://p/75\"},{\"width\":300,\"link\":\"http://p/300\"}]}}}");
        assertEquals("/videos/101/comments/9", posted.commentId);
        assertEquals("Lovely", posted.commentBody);
        assertEquals("Bo", posted.authorName);
        assertEquals("the last avatar up to 100 px wins", "http://p/75", posted.authorProfileUrl);
        // Only the trailing year is checked, so the rest of the date format is not tested.
        assertTrue(posted.timestamp, posted.timestamp.endsWith("2015"));
        assertNull("a comment without its user is dropped", VimeoJsonParser.parseComment("{\"text\":\"x\"}"));

        VimeoJsonParser.RequestState rs = new VimeoJsonParser.RequestState(null);
        // The empty text and the comment with no user are both dropped, leaving only C.
        rs.resultSet = "{\"data\":[{\"text\":\"\",\"user\":{\"name\":\"A\"}},{\"text\":\"Hi\",\"user\":{\"name\":\"C\"}},{\"text\":\"No user\"}]}";
        VimeoJsonParser.ResultPage page = VimeoJsonParser.parseCommentsPage(rs, null);
        assertEquals(1, page.comments.length);
        assertEquals("C", page.comments[0].authorName);
    }

    @Test
    public void requestStateSurvivesTheCacheRoundTrip() {
        VimeoJsonParser.RequestState rs = new VimeoJsonParser.RequestState("videos");
        rs.operation = 25;
        rs.keyword = "surf";
        rs.albumId = "/albums/3";
        rs.pageToken = "/videos?page=2";
        rs.resultSet = VIDEOS;
        rs.appendResults = true;
        // Serializing and parsing back keeps the operation, keyword, album, page token and body.
        VimeoJsonParser.RequestState back = VimeoJsonParser.parseState(VimeoJsonParser.serializeState(rs));
        assertEquals(25, back.operation);
        assertEquals("surf", back.keyword);
        assertEquals("/albums/3", back.albumId);
        assertEquals("/videos?page=2", back.pageToken);
        assertEquals(VIDEOS, back.resultSet);
        // appendResults is not carried through the round trip and comes back false.
        assertFalse(back.appendResults);
        assertEquals("a group id never set comes back empty", "", back.groupId);
        // A non-numeric operation makes parseState return null.
        assertNull(VimeoJsonParser.parseState("{\"operation\":\"x\"}"));
    }

    @Test
    public void executeRequestKeepsStatusAndBodyAndStopsWhenRateLimitIsSpent() throws Exception {
        // A plain client with no interceptor, so the request really goes to the loopback socket.
        OkHttpClient client = new OkHttpClient();
        // A remaining limit of 12 lets the call succeed, and executeRequest returns the same
        // RequestState object it was given.
        try (OneShotServer server = new OneShotServer("HTTP/1.1 200 OK\r\nX-RateLimit-Remaining: 12\r\n", "{\"data\":[]}")) {
            VimeoJsonParser.RequestState rs = new VimeoJsonParser.RequestState(null);
            assertEquals(rs, VimeoJsonParser.executeRequest(client, rs, server.url(), "tok"));
            assertEquals(200, rs.statusCode);
            assertEquals("{\"data\":[]}", rs.resultSet);
            assertTrue(server.request().contains("Authorization: Bearer tok"));
        }
        // A lower-case header name with a value of 0 still stops the request, and the call returns
        // null.
        try (OneShotServer server = new OneShotServer("HTTP/1.1 200 OK\r\nx-ratelimit-remaining: 0\r\n", "{}")) {
            assertNull(VimeoJsonParser.executeRequest(client, new VimeoJsonParser.RequestState(null), server.url(), "tok"));
        }
        // An empty URL makes the call return null.
        assertNull(VimeoJsonParser.executeRequest(client, new VimeoJsonParser.RequestState(null), "", "tok"));
    }

    /** Answers one HTTP request on the loopback address with a fixed response. */
    static final class OneShotServer implements AutoCloseable {
        /**
         * Bound to port 0 on the loopback address, so the system picks a free port. The backlog is
         * 1.
         */
        final ServerSocket socket;
        final Thread thread;
        /**
         * Volatile because the server thread writes it and the test thread reads it after the
         * join.
         */
        volatile String request = "";

        OneShotServer(final String head, final String body) throws IOException {
            socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            thread = new Thread(() -> {
                try (Socket s = socket.accept()) {
                    InputStream in = s.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    // Reads one byte at a time until the blank line that ends the headers. Any
                    // request body is not read, and each byte is taken as one char.
                    while (!sb.toString().endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) break;
                        sb.append((char) c);
                    }
                    request = sb.toString();
                    byte[] b = body.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = s.getOutputStream();
                    // Content-Length is counted in UTF-8 bytes, and Connection: close keeps the
                    // client from reusing the socket.
                    out.write((head + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(b);
                    out.flush();
                } catch (IOException ignored) {
                }
            });
            thread.start();
        }

        String url() {
            // The path is /videos on whatever port the system assigned.
            return "http://127.0.0.1:" + socket.getLocalPort() + "/videos";
        }

        String request() throws InterruptedException {
            // Waits up to 5 s for the server thread, so the returned text is whatever was read by
            // then.
            thread.join(5000);
            return request;
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also ends a pending accept when no request arrived. The server
            // thread's IOException is caught and ignored.
            socket.close();
        }
    }
}
