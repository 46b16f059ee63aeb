/*
 * Serves media to HTTP clients by reading a three-character command at the start of the request
 * path and picking what to return from the shared MediaState singleton: the current media file, a
 * video found by index, id or hash, a gallery image, a file under external storage, a content Uri,
 * or a plain text body. A request is served only when its token query parameter equals the value
 * given to setToken; otherwise, and on any exception, the response gets status 404. handle first
 * strips and splits the path and parses an optional Range header. A command switch then sets a
 * numeric response action and stores paths in instance fields, and a second step turns that action
 * into an HTTP entity.
 */
package com.brivevio.caster.services.media.http;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;

import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.services.media.entity.BitmapEntity;
import com.brivevio.caster.services.media.entity.FileEntity2;
import com.brivevio.caster.services.media.entity.ResolverEntity;
import com.brivevio.caster.services.media.control.MediaState;
import com.brivevio.caster.services.media.helpers.BitmapUtils;
import com.brivevio.caster.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class MediaFileHandler implements HttpRequestHandler {

    /**
     * Used only for response action 5, where it supplies the MIME type or the stream; when it is
     * null those requests end in 404.
     */
    private final ContentResolver contentResolver;
    /**
     * Written by the cvt, art, rly and img commands and read for action 1 and for type-1 Uris. As
     * an instance field it keeps its value between requests.
     */
    private String filePath;
    /**
     * File path for action 4, filled from the index or id lookup and also used to derive the
     * content type.
     */
    private String resolvedPath;
    /**
     * Body text for action 100, reset to "" at the start of each request and again after it is
     * written.
     */
    private String pendingText;
    /**
     * Until this is set, every request fails the token comparison.
     */
    private String token;

    public MediaFileHandler(final ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. For
     * example, base "/sdcard" with file "/sdcard/../etc/x" canonicalizes to "/etc/x", which lacks
     * the "/sdcard/" prefix and gives false. Appending the separator stops "/sdcard2/x" from
     * matching base "/sdcard".
     */
    private static boolean isWithinDirectory(final File baseDir, final File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    @Override
    public void handle(final HttpRequest request, HttpResponse response, final HttpContext context) {

        boolean validAuth = false;
        AbstractHttpEntity entity = null;
        String imagePath;
        byte[] bytes = null;
        // Action codes: 1 is BitmapEntity on filePath, 2 is JPEG bytes, 3 is the current media
        // title as a file, 4 is resolvedPath as a file, 5 is the current media Uri, 100 is
        // pendingText and 404 is not found. 0 leaves the entity null.
        int responseAction = 0;
        String path;
        String command;
        String subCommand;
        String contentType;
        boolean isRangeRequest = false;
        long rangeStart = 0;
        long rangeEnd = 0;
        long fileSize;
        final String leftSplit = "=";
        final String rightSplit = "-";
        final String videoRequest = "vid";
        final String audioRequest = "aud";
        final String playlistRequest = "apl";
        final String fileRequest = "ext";
        final String transcodeRequest = "cvt";
        final String artworkRequest = "art";
        final String videoUriRequest = "uri";
        final String audioUriRequest = "aur";
        final String resolverRequest = "rly";
        final String imageRequest = "img";
        final String imageIdRequest = "iid";
        final String videoIdRequest = "aid";
        final String authTokenParam = "token";
        final Uri uri = Uri.parse(request.getRequestLine().getUri());
        String[] args;
        Header[] headers;

        int idx;
        pendingText = "";
        path = uri.getPath();
        final String uriToken = uri.getQueryParameter(authTokenParam);

        // If either token is null, validAuth stays false.
        if (uriToken != null && this.token != null) {
            validAuth = uriToken.equals(this.token);
        }

        try {

            if (validAuth) {

                // Dropping the leading slash makes the first three characters the command.
                if (path != null && path.charAt(0) == '/') {
                    path = path.substring(1);
                }
                command = "";
                subCommand = "";

                // For example, "aud/7" gives command "aud" and subCommand "/7". A path shorter
                // than three characters throws here and ends in the outer catch with 404.
                if (path != null && path.length() > 0) {
                    command = path.substring(0, 3);
                    subCommand = path.substring(3);
                }
                // An OPTIONS preflight gets the CORS headers and still runs through the command
                // switch below.
                if (request.getRequestLine().getMethod().equals("OPTIONS")) {
                    response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
                    response.setHeader("Access-Control-Allow-Headers", "Range");
                    response.setHeader("Access-Control-Max-Age", "86400");
                }
                response.setHeader("Access-Control-Allow-Origin", "*");
                response.setHeader("Accept-Ranges", "bytes");

                // For "bytes=100-199", splitting on "=" and then "-" gives rangeStart 100 and
                // rangeEnd 199. For "bytes=100-", split drops the trailing empty piece, so
                // rangeEnd stays 0. For "bytes=-500", the first piece is "", and Long.parseLong
                // throws, which leads to 404.
                headers = request.getHeaders("Range");

                if (headers.length > 0) {
                    args = headers[0].getValue().split(leftSplit);

                    if (args.length >= 2) {
                        args = args[1].split(rightSplit);

                        if (args.length > 0) {
                            isRangeRequest = true;
                            rangeStart = Long.parseLong(args[0]);

                            if (args.length >= 2) {
                                rangeEnd = Long.parseLong(args[1]);
                            }
                        }
                    }
                }

                switch (command) {

                    case videoRequest:
                        responseAction = 3;
                        // The title doubles as the file path opened in action 3.
                        if (MediaState.getInstance().getMediaTitle() == null) {
                            responseAction = 404;
                        }
                        break;

                    // AUDIO File Requests
                    case audioRequest:
                        // "/7" becomes 7. A non-numeric value throws and ends as 404 through the
                        // outer catch.
                        idx = Integer.parseInt(subCommand.replace("/", ""));
                        resolvedPath = MediaState.getInstance().getVideoNameByIndex(idx);

                        if (resolvedPath.length() > 0) {
                            responseAction = 4;
                        } else {
                            responseAction = 404;
                        }

                        break;

                    // Video File Requests
                    case videoIdRequest:
                        long id;

                        try {
                            id = Long.parseLong(subCommand.replace("/", ""));
                        } catch (Exception e) {
                            // Unlike the index case, a parse failure is absorbed here.
                            // responseAction stays 0, so no entity is set and no 404 status is
                            // applied.
                            id = -1;
                        }

                        if (id >= 0) {
                            resolvedPath = MediaState.getInstance().getVideoNameById(id);

                            if (resolvedPath.length() > 0) {
                                responseAction = 4;
                            } else {
                                responseAction = 404;
                            }
                        }

                        break;

                    // Transcoded Video Requests
                    case transcodeRequest:
                        // The subtitle string is served as a file path through action 1.
                        if (MediaState.getInstance().getMediaSubtitle() != null) {
                            filePath = MediaState.getInstance().getMediaSubtitle();
                            responseAction = 1;
                        }
                        break;

                    // video playlist
                    case playlistRequest:
                        if (MediaState.getInstance().getArtworkUrl() != null) {
                            // This text becomes the response body through action 100.
                            pendingText = MediaState.getInstance().getArtworkUrl();
                            responseAction = 100;
                        }
                        break;

                    case artworkRequest:
                        idx = Integer.parseInt(subCommand.replace("/", ""));
                        filePath = MediaState.getInstance().getAudioNameById(idx);

                        // The path is checked for existence before it is served; a missing file
                        // gives 404.
                        if ((new File(filePath)).exists()) {
                            responseAction = 1;
                        } else {
                            responseAction = 404;
                        }

                        break;

                    // serves the current media Uri
                    case videoUriRequest:
                        if (MediaState.getInstance().getMediaUri() != null) responseAction = 5;
                        break;
                    case resolverRequest:
                        // This path is used as it stands, with no existence check.
                        filePath = MediaState.getInstance().getTitle();
                        responseAction = 1;
                        break;
                    case audioUriRequest:
                        // A found Uri replaces the current media Uri, so later "uri" requests
                        // serve it as well.
                        if (subCommand.charAt(0) == '/') subCommand = subCommand.substring(1);
                        Uri audio = MediaState.getInstance().getVideoUriByHash(subCommand);

                        if (audio != null) {
                            MediaState.getInstance().setMediaUri(audio);
                            responseAction = 5;
                        }
                        break;
                    case imageRequest:
                        String cmd;

                        // For "img/iid/42.jpg", subCommand "/iid/42.jpg" becomes cmd "iid" and
                        // subCommand "/42.jpg".
                        if (subCommand.charAt(0) == '/') {
                            subCommand = subCommand.substring(1);
                        }
                        cmd = subCommand.substring(0, 3);
                        subCommand = subCommand.substring(3);
                        switch (cmd) {
                            case imageIdRequest:
                                // "/42.jpg" becomes 42. The loop keeps the last gallery item whose
                                // id, cast to int, matches.
                                idx = Integer.parseInt(subCommand.replace(".jpg", "").replace("/", ""));
                                imagePath = "";
                                for (GalleryLoader.ImageItem item : MediaState.getInstance().getGalleryItems()) {
                                    if ((int) item.id == idx) imagePath = item.path;
                                }

                                if (imagePath != null && !imagePath.equals("")) {
                                    if (imagePath.equals("")) {
                                        responseAction = 1;
                                        bytes = null;
                                    } else {
                                        // Files with a jpg or jpeg extension are streamed from
                                        // disk. Any other image is converted by
                                        // BitmapUtils.readJpegBytes, and a null result gives 404.
                                        String ext = imagePath.substring(imagePath.lastIndexOf('.') + 1);
                                        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                                            filePath = imagePath;
                                            responseAction = 1;
                                        } else {
                                            bytes = BitmapUtils.readJpegBytes(imagePath);
                                            if (bytes != null) {
                                                responseAction = 2;
                                            } else {
                                                responseAction = 404;
                                            }
                                        }
                                    }
                                } else {
                                    bytes = null;
                                    responseAction = 404;
                                }
                                break;
                            case fileRequest:
                                File storageRoot = Environment.getExternalStorageDirectory();
                                // The subCommand is appended to the storage root, so
                                // "/Music/a.mp3" becomes "<root>/Music/a.mp3". The result is then
                                // checked with isWithinDirectory.
                                String requestedPath = storageRoot.getAbsolutePath() + subCommand;

                                if (isWithinDirectory(storageRoot, new File(requestedPath))) {
                                    filePath = requestedPath;
                                    responseAction = 1;
                                } else {
                                    responseAction = 404;
                                }
                                break;
                            default:
                                // Any other sub-command serves whatever filePath holds from an
                                // earlier request.
                                responseAction = 1;
                                break;
                        }
                        break;
                }

                if (responseAction == 1) {
                    entity = new BitmapEntity(filePath);
                } else if (responseAction == 2) {
                    response.setHeader("Content-Type", "image/jpeg");
                    entity = new ByteArrayEntity(bytes);
                } else if (responseAction == 3 || responseAction == 4) {
                    String title;

                    if (responseAction == 3) {
                        title = MediaState.getInstance().getMediaTitle();
                        // end > 0 means a title that has no dot, or only a leading dot, gets an
                        // empty extension.
                        int end = MediaState.getInstance().getMediaTitle().lastIndexOf('.');
                        String ext = "";

                        if (end > 0) {
                            ext = MediaState.getInstance().getMediaTitle().substring(end + 1);
                        }

                        if (ext.equalsIgnoreCase("mkv")) {
                            contentType = "video/x-msvideo";
                        } else {
                            // The file name map looks the type up by extension and may return
                            // null.
                            contentType = URLConnection.getFileNameMap().getContentTypeFor(MediaState.getInstance().getMediaTitle());
                        }

                    } else {
                        title = resolvedPath;
                        contentType = URLConnection.getFileNameMap().getContentTypeFor(resolvedPath);
                    }

                    // Partial content is sent only when rangeStart > 0, so "bytes=0-" gets the
                    // whole file with the default status. For a 1000-byte file and "bytes=200-",
                    // rangeEnd 0 becomes 999, the header reads "bytes 200-999/1000", and
                    // FileEntity2 starts at offset 200.
                    if (isRangeRequest && rangeStart > 0) {
                        fileSize = (new File(title)).length();
                        response.setStatusCode(206);

                        if (rangeEnd == 0) {
                            rangeEnd = fileSize - 1;
                        }
                        response.setHeader("Content-Range", "bytes " + Long.toString(rangeStart) + "-" + Long.toString(rangeEnd) + "/" + Long.toString(fileSize));
                        entity = new FileEntity2(new File(title), contentType, rangeStart);
                    } else {
                        entity = new FileEntity(new File(title), contentType);
                    }
                } else if (responseAction == 100) {
                    // The text is written as UTF-8 only when the entity is sent. pendingText is
                    // then cleared, the stream is closed, and IOExceptions are ignored.
                    entity = new EntityTemplate(new ContentProducer() {
                        @Override
                        public void writeTo(final OutputStream outStream) {
                            OutputStreamWriter writer;
                            try {
                                writer = new OutputStreamWriter(outStream, "UTF-8");
                                writer.write(pendingText);
                                writer.flush();
                                pendingText = "";
                                outStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    });
                } else if (responseAction == 5) {

                    Uri uri3 = MediaState.getInstance().getMediaUri();

                    if (uri3 != null) {
                        byte type = UriUtils.getUriType(uri3);

                        // 0: unusable, 1: served as a file, 2: served through the content resolver
                        if (type == 0 || contentResolver == null) {
                            responseAction = 404;
                        } else if (type == 1) {
                            // For type 1, the file comes from filePath rather than from the Uri,
                            // and only the MIME type is taken from the resolver.
                            File resolvedFile = new File(filePath);
                            String resolvedType = contentResolver.getType(uri3);
                            entity = new FileEntity(resolvedFile, resolvedType);
                        } else if (type == 2) {
                            // A type outside 0–2 leaves the entity null without a 404 status.
                            entity = new ResolverEntity(contentResolver, uri3);
                        }

                    } else {
                        responseAction = 404;
                    }
                }
            }

            if (!validAuth) {
                // pendingText is still the "" set at the start, so unauthenticated requests get an
                // empty body.
                entity = new EntityTemplate(new ContentProducer() {
                    @Override
                    public void writeTo(final OutputStream outStream) {
                        OutputStreamWriter writer;
                        try {
                            writer = new OutputStreamWriter(outStream, "UTF-8");
                            writer.write(pendingText);
                            writer.flush();
                            pendingText = "";
                            outStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
                responseAction = 404;
            }

            // The status changes here, but whatever entity was built, possibly null, is still
            // attached.
            if (responseAction == 404) {
                response.setStatusCode(404);
            }

            response.setEntity(entity);
        } catch (Exception ignored) {
            response.setStatusCode(404);
        }
    }
}
