/*
 * Streams network-share media over HTTP for paths that start with "smb". It looks the item up by
 * the path query parameter in MediaRecordCache and wraps it in a URL-based or SMB-based entity
 * that begins at the requested byte offset. Requests count only when the token query parameter
 * matches the value given to setToken. The Range header supplies the start offset and the
 * Content-Range values. A failed token check, an unknown command or an unmatched record gets an
 * empty body and status 404.
 */
package com.brivevio.caster.services.media.http;

import android.net.Uri;

import com.brivevio.caster.localnetwork.model.MediaShare;
import com.brivevio.caster.services.media.entity.SmbEntity;
import com.brivevio.caster.services.media.entity.UrlStreamEntity;
import com.brivevio.caster.services.media.control.MediaRecordCache;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class SmbStreamHandler implements HttpRequestHandler {

    /**
     * While this is null, every request is rejected.
     */
    private String token;

    public void setToken(final String token) {
        this.token = token;
    }

    @Override
    public void handle(final HttpRequest request, HttpResponse response, final HttpContext context) {
        boolean validAuth;
        AbstractHttpEntity entity = null;
        String path;
        boolean isRangeRequest = false;
        long rangeStart = 0;
        long rangeEnd = 0;
        String command = "";
        long streamLength = 0;
        final String smbStreamRequest = "smb";
        final String authTokenParam = "token";
        final String rangeStatement = "Range";
        final String leftSplit = "=";
        final String rightSplit = "-";
        final String pathParam = "path";
        final Uri uri = Uri.parse(request.getRequestLine().getUri());
        Header[] headers;

        int code;
        path = uri.getPath();
        // There is no catch in this method, so a path shorter than three characters, or a
        // non-numeric Range value, ends handle with an exception instead of a 404.
        if (path != null && path.charAt(0) == '/') {
            path = path.substring(1);
        }

        if (path != null && path.length() > 0) {
            command = path.substring(0, 3);
        }

        final String uriToken = uri.getQueryParameter(authTokenParam);

        if (uriToken != null && this.token != null) {
            validAuth = uriToken.equals(this.token);
        } else {
            validAuth = false;
        }

        if (validAuth) {

            if (request.getRequestLine().getMethod().equals("OPTIONS")) {
                response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
                response.setHeader("Access-Control-Allow-Headers", "Range");
                response.setHeader("Access-Control-Max-Age", "86400");
            }

            // Only the "smb" command gives code 1; anything else skips the stream lookup and ends
            // in 404.
            switch (command) {
                case smbStreamRequest:
                    code = 1;
                    break;
                default:
                    code = 0;
                    break;
            }

            if (code > 0) {
                MediaShare record = null;
                headers = request.getHeaders(rangeStatement);

                // "bytes=300-" gives rangeStart 300 with rangeEnd left at 0, and "bytes=300-999"
                // sets both.
                if (headers.length > 0) {
                    String[] args = headers[0].getValue().split(leftSplit);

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

                response.setHeader("Accept-Ranges", "bytes");

                if (code == 1) {
                    String queries = uri.getQueryParameter(pathParam);

                    if (queries != null) {
                        record = MediaRecordCache.getInstance().findNetworkItemByName(queries);

                        if (record != null) {

                            // A source type of 1 is read through UrlStreamEntity and any other
                            // type through SmbEntity, and both start at rangeStart.
                            if (record.source.type == 1) {
                                entity = new UrlStreamEntity(record, rangeStart);
                            } else {
                                entity = new SmbEntity(record, rangeStart);
                            }

                            // The record's timestamp field is used as the total stream length in
                            // Content-Range.
                            streamLength = record.timestamp;
                        } else {
                            streamLength = 0;
                        }
                    } else {
                        streamLength = 0;
                    }
                }

                // Content-Range is set for any parsed Range header, but status 206 only when
                // rangeStart > 0. With a length of 5000, "bytes=0-" keeps the default status and
                // sends "bytes 0-4999/5000". An unmatched record gives length 0 and rangeEnd -1.
                if (isRangeRequest) {
                    if (rangeStart > 0) {
                        response.setStatusCode(206);
                    }
                    response.setHeader("Keep-Alive", "timeout=5, max=100");
                    if (rangeEnd <= 0) {
                        rangeEnd = streamLength - 1;
                    }
                    response.setHeader("Content-Range", "bytes " + Long.toString(rangeStart) + "-" + Long.toString(rangeEnd) + "/" + Long.toString(streamLength));
                }
            }
        }

        // A null entity here means the path parameter was missing, no record matched, or the
        // command was not "smb".
        if (!validAuth || entity == null) {

            entity = new EntityTemplate(new ContentProducer() {
                @Override
                public void writeTo(final OutputStream outStream) {
                    OutputStreamWriter writer;
                    try {
                        writer = new OutputStreamWriter(outStream, "UTF-8");
                        writer.write("");
                        writer.flush();
                        outStream.close();
                    } catch (IOException ignored) {
                    }
                }
            });

            response.setStatusCode(404);
        }

        response.setEntity(entity);
    }
}
