/*
 * Streams a file reached through jcifs SmbFile to an HTTP response, starting at the entity's byte
 * offset. The credentials come from resource.source.server and the path from resource.title, and
 * the connection is retried before reading. A failure at any step is swallowed, leaving a short or
 * empty response.
 */
package com.brivevio.caster.services.media.entity;

import jcifs.smb.SmbFile;
import jcifs.smb.NtlmPasswordAuthentication;

import android.support.annotation.NonNull;

import com.brivevio.caster.localnetwork.model.MediaShare;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Network file entity read through a remote file connection
 */

public class UrlStreamEntity extends BaseMediaEntity implements Cloneable {

    public UrlStreamEntity(@NonNull final MediaShare resource, final long offset) {
        super(resource, offset);
    }

    /**
     * Opens resource.title through SmbFile, skips offset bytes and copies the rest. The output stream
     * is always closed and the entity released at the end, whether or not the copy finished.
     */
    @Override
    public void writeTo(final OutputStream outputStream) {

        BufferedInputStream inputStream = null;
        SmbFile connection;
        boolean connected;
        int stream;
        final NtlmPasswordAuthentication auth;

        // NTLM credentials are used only when both username and password are set, with
        // resource.detail as the domain; otherwise SmbFile gets no explicit credentials.
        if (this.resource.source.server.username == null || this.resource.source.server.password == null) {
            auth = null;
        } else {
            auth = new NtlmPasswordAuthentication(this.resource.detail, this.resource.source.server.username, this.resource.source.server.password);
        }

        try {

            // Removes a single leading slash from the path before connecting.
            String link = this.resource.title;
            if (link.length() > 0) {
                if (link.charAt(0) == '/') {
                    link = link.substring(1);
                }
            }

            // timeTracking counts the bytes still to skip, starting at offset.
            long timeTracking = this.offset;
            if (auth != null) {
                connection = new SmbFile(link, auth);
            } else {
                connection = new SmbFile(link);
            }

            // Both timeouts are in milliseconds, 10 s each.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);

            connected = false;
            int total = 0;

            // up to 20 connection attempts, one second apart
            while (connected == false && total < 20) {

                try {
                    connection.connect();
                    connected = true;
                } catch (Exception ex) {
                    // failed
                }

                try {
                    // The sleep follows every attempt, including a successful one, so connecting
                    // takes at least one second; if all 20 attempts fail it takes about 20 s plus
                    // any timeouts.
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                    // swallow
                }

                total += 1;

            }

            if (!connected) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    // handled
                }
            }

            inputStream = new BufferedInputStream(connection.getInputStream());

            if (timeTracking > 0) {

                boolean localCompleted = false;

                while (!localCompleted) {

                    // Partial skips are retried with the remainder. Example: offset 10,000 and a
                    // skip of 8,192 leave 1,808 for the next pass.
                    long skipped = inputStream.skip(timeTracking);

                    if (skipped < timeTracking) {
                        timeTracking = timeTracking - (int) skipped;
                    } else {
                        localCompleted = true;
                    }

                }

            }

            byte[] bytes = new byte[4096];

            try {
                // Stops on a read returning 0 or -1. An IOException mid-copy is swallowed and ends
                // the copy.
                while ((stream = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, stream);
                }
            } catch (IOException ex) {
                // handled
            }

            inputStream.close();

        } catch (Exception ex) {
            // handled
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    // handled
                }
            }
            // inputStream may already be closed above, and a second close on a BufferedInputStream
            // has no effect.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    // handled
                }
            }
        }

        // Runs after the finally on every path, removing the entity from MediaRecordCache.
        this.release();

    }

}
