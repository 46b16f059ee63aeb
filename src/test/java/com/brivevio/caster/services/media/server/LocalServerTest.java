/*
 * Starts a real LocalServer on a free local port around each test and sends it requests through
 * HttpURLConnection. Each test first puts what should be served into the MediaState singleton: the
 * title for /vid, the tracks for /aid and /aur, the artwork url for /apl and the media uri for
 * /uri. It then checks the status code, headers and body. Requests must carry the token set on the
 * handler, and a missing or wrong token gets 404. A second server built with the proxy mode checks
 * /smb. After each test the server is stopped and the temp file deleted.
 */
package com.brivevio.caster.services.media.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.services.media.control.MediaState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The media server casts local files, music tracks, content URIs and the queue playlist to a TV, for token holders only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalServerTest {

    /**
     * Five bytes, so an open range from byte 2 covers bytes 2 to 4 out of 5.
     */
    private static final byte[] DATA = {10, 11, 12, 13, 14};
    private File file;
    private int port;
    private LocalServer server;

    /** Hands the temp file out as a content URI, as another app's provider would. */
    public static class ClipProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. The test assigns the file before
         * registering the provider.
         */
        static File clip;
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        /**
         * The uri is ignored, so every content uri under this authority serves the same file, both
         * /7 and /8 below.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only getType and openFile take part in these tests.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start() throws Exception {
        file = File.createTempFile("clip", ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(DATA);
        }
        port = freePort();
        // This server is built in media mode with the application's content resolver. The token
        // set on its media handler is the one every request below must carry.
        server = new LocalServer(port, "media", RuntimeEnvironment.getApplication().getContentResolver());
        server.mediaHandler.setToken("secret");
    }

    @After
    public void stop() throws Exception {
        stopServer(server, port);
        file.delete();
    }

    @Test
    public void servesCurrentVideoWholeAndByRangeToTokenHolderOnly() throws Exception {
        // The /vid route serves whichever file path is stored as the media title.
        MediaState.getInstance().setMediaTitle(file.getPath());

        Reply whole = get(port, "/vid?token=secret", null);
        assertEquals(200, whole.code);
        assertArrayEquals(DATA, whole.body);

        // An open-ended range gets 206 with Content-Range bytes 2-4/5 and only the last three
        // bytes.
        Reply tail = get(port, "/vid?token=secret", "bytes=2-");
        assertEquals(206, tail.code);
        assertEquals("bytes 2-4/5", tail.contentRange);
        assertArrayEquals(new byte[] {12, 13, 14}, tail.body);

        // A missing token and a wrong token both get 404, not an authorization status.
        assertEquals(404, get(port, "/vid", null).code);
        assertEquals(404, get(port, "/vid?token=other", null).code);
    }

    @Test
    public void servesMusicTrackByMediaIdAndRefusesUnknownId() throws Exception {
        MediaQueries.MediaItem track = new MediaQueries.MediaItem();
        track.mediaId = 42;
        track.path = file.getPath();
        // /aid looks tracks up in this array by mediaId, so 42 is served and 43 gets 404.
        MediaState.getInstance().setVideoTracks(new MediaQueries.MediaItem[] {track});

        Reply reply = get(port, "/aid/42?token=secret", null);
        assertEquals(200, reply.code);
        assertArrayEquals(DATA, reply.body);
        assertEquals(404, get(port, "/aid/43?token=secret", null).code);
    }

    @Test
    public void servesQueuePlaylistText() throws Exception {
        // The playlist JSON is stored as the artwork url. The é makes the round trip show the body
        // is sent as UTF-8 bytes.
        String playlist = "{\"current\":0,\"items\":[{\"title\":\"Café\"}]}";
        MediaState.getInstance().setArtworkUrl(playlist);

        Reply reply = get(port, "/apl?token=secret", null);
        assertEquals(200, reply.code);
        assertEquals(playlist, new String(reply.body, StandardCharsets.UTF_8));
    }

    @Test
    public void servesContentUriThroughResolver() throws Exception {
        ClipProvider.clip = file;
        // Registers the provider under the authority, so the resolver sends content uris for it to
        // ClipProvider.
        Robolectric.setupContentProvider(ClipProvider.class, "com.example.clips");
        MediaState.getInstance().setMediaUri(Uri.parse("content://com.example.clips/7"));

        Reply reply = get(port, "/uri?token=secret", null);
        assertEquals(200, reply.code);
        // The content type comes from the provider's getType and not from the file name.
        assertEquals("video/mp4", reply.contentType);
        assertArrayEquals(DATA, reply.body);

        // queued music found by the hash of its content uri
        MediaQueries.MediaItem track = new MediaQueries.MediaItem();
        track.uri = Uri.parse("content://com.example.clips/8");
        MediaState.getInstance().setVideoTracks(new MediaQueries.MediaItem[] {track});
        // The /aur path segment is the uri's hashCode. Serving the track also makes it the current
        // media uri, as the next assertion shows.
        assertArrayEquals(DATA, get(port, "/aur/" + track.uri.hashCode() + "?token=secret", null).body);
        assertEquals(track.uri, MediaState.getInstance().getMediaUri());
    }

    @Test
    public void storageFilesServedOnlyInsideStorageRoot() throws Exception {
        // mkdirs makes sure Robolectric's external storage directory exists before the file is
        // written into it.
        File root = android.os.Environment.getExternalStorageDirectory();
        root.mkdirs();
        File photo = new File(root, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(DATA);
        }
        assertEquals(200, get(port, "/img/ext/photo.png?token=secret", null).code);
        File outside = new File(root.getParentFile(), "outside.png");
        try (FileOutputStream out = new FileOutputStream(outside)) {
            out.write(DATA);
        }
        // outside.png really exists one level up, so the 404 comes from the escape being refused,
        // not from a missing file.
        assertEquals(404, get(port, "/img/ext/../outside.png?token=secret", null).code);
        photo.delete();
        outside.delete();
    }

    @Test
    public void smbProxyRefusesTokenlessAndUnknownItems() throws Exception {
        int proxyPort = freePort();
        // The proxy server is given no content resolver because its /smb route does not need one
        // here.
        LocalServer proxy = new LocalServer(proxyPort, "proxy", null);
        try {
            proxy.proxyHandler.setToken("secret");
            // Without the token the request gets 404. With the token but no cached item of that
            // name it also gets 404.
            assertEquals(404, get(proxyPort, "/smb?path=song.mp3", null).code);
            assertEquals(404, get(proxyPort, "/smb?path=song.mp3&token=secret", null).code);
        } finally {
            stopServer(proxy, proxyPort);
        }
    }

    /**
     * Holds the parts of a response the tests check: status, full body and two headers.
     */
    private static final class Reply {
        int code;
        byte[] body;
        String contentRange;
        String contentType;
    }

    /**
     * Sends the Range header only when one is given, and reads the status and headers before the
     * body.
     */
    private static Reply get(int port, String path, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (range != null) connection.setRequestProperty("Range", range);
        Reply reply = new Reply();
        reply.code = connection.getResponseCode();
        reply.contentRange = connection.getHeaderField("Content-Range");
        reply.contentType = connection.getContentType();
        // For status codes of 400 and above, HttpURLConnection throws from getInputStream, so the
        // body is read from the error stream, which may be null.
        InputStream in = reply.code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
        }
        reply.body = body.toByteArray();
        connection.disconnect();
        return reply;
    }

    /**
     * Binding to port 0 lets the system pick a free port. The socket is closed on return, so the
     * server can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The listener checks its stop flag after each accept, so one more connection lets it end. */
    private static void stopServer(LocalServer server, int port) throws Exception {
        server.stop();
        new Socket("127.0.0.1", port).close();
    }
}
