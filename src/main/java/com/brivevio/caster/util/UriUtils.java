/*
 * Sorts a Uri into byte codes by its scheme and opens input streams for file and content Uris.
 * getUriType and openUriStream each read the scheme on their own, and only the file and content
 * schemes can be opened.
 */
package com.brivevio.caster.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class UriUtils {
    /**
     * basic files/url
     */
    public static final byte URI_UNKNOWN = 0;
    public static final byte URI_FILE = 1;
    public static final byte URI_URL = 3;
    public static final byte URI_CONTENT = 2;

    public static byte getUriType(final Uri sourceIn) {
        byte returnVal = URI_UNKNOWN;

        if (sourceIn != null && sourceIn.getScheme() != null) {
            // Lowercased first, so "HTTPS" counts as a URL; any scheme not listed stays
            // URI_UNKNOWN.
            String uriType = sourceIn.getScheme().toLowerCase();

            switch (uriType) {
                case "file":
                    returnVal = URI_FILE;
                    break;
                case "content":
                    returnVal = URI_CONTENT;
                    break;
                case "http":
                case "https":
                    returnVal = URI_URL;
                    break;
                default:
                    break;
            }
        }

        return returnVal;
    }

    public static String getUriPath(final Uri sourceIn) {
        // A null Uri gives null.
        return (sourceIn != null) ? sourceIn.getPath() : null;
    }

    public static InputStream openUriStream(final Context contextIn, final Uri sourceIn) {
        InputStream returnStream = null;

        if (contextIn != null && sourceIn != null && sourceIn.getScheme() != null) {
            final String scheme = sourceIn.getScheme();

            // The scheme is compared as given, without lowercasing.
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                try {
                    File file = new File(sourceIn.getPath());
                    returnStream = new FileInputStream(file);
                } catch (Exception e) {

                }
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {

                try {
                    // Content Uris are opened through the ContentResolver, which asks the owning
                    // provider for the data.
                    returnStream = contextIn.getContentResolver().openInputStream(sourceIn);
                } catch (Exception e) {

                }
            }
        }

        // Null when an input is missing, when the scheme is neither file nor content, or when
        // opening failed; the caller must close any stream returned.
        return returnStream;
    }
}
