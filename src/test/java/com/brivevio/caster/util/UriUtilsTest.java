/*
 * Writes five bytes to a temporary file, then checks how UriUtils classifies file and web URIs. It
 * also checks that openUriStream returns the file's bytes for a file URI, but null for a web URI
 * or for a file that does not exist. The caller closes the returned stream, as the
 * try-with-resources does here.
 */
package com.brivevio.caster.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The media server opens what it serves through UriUtils: file URIs are read, web URIs are not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UriUtilsTest {

    @Test
    public void opensFileUriAndRefusesWebUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = File.createTempFile("clip", ".mp4");
        byte[] data = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        Uri uri = Uri.fromFile(file);
        assertEquals(UriUtils.URI_FILE, UriUtils.getUriType(uri));
        // The scheme is matched regardless of case, so HTTPS in capitals still counts as a URL.
        assertEquals(UriUtils.URI_URL, UriUtils.getUriType(Uri.parse("HTTPS://example.org/a.mp4")));
        try (InputStream in = UriUtils.openUriStream(context, uri)) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[16];
            // Reads 16-byte chunks until read returns zero or less; the five bytes arrive in one
            // chunk.
            for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
            assertArrayEquals(data, read.toByteArray());
        }
        // A web URI is not opened; null comes back rather than an exception.
        assertNull(UriUtils.openUriStream(context, Uri.parse("http://127.0.0.1/a.mp4")));
        // A missing file also yields null rather than throwing.
        assertNull(UriUtils.openUriStream(context, Uri.fromFile(new File(file.getPath() + ".gone"))));
    }
}
