/*
 * Keeps a map of color results keyed by media type and title. loadThumbnail downloads a thumbnail
 * into the external cache directory and extracts its average color and a light-base flag. It falls
 * back to the caller's default color and flag when there is no thumbnail URL, external storage is
 * not mounted, the download or extraction yields nothing, or anything throws. Default results are
 * returned but not stored. Writes go through putEntry, which locks the map while it puts.
 */
package com.brivevio.caster.animconfig;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.image.loader.ImageLoader;

import java.io.File;
import java.util.HashMap;

/**
 * caches colors extracted from image thumbnails
 */
public class ThumbnailCache {
    private static final ThumbnailCache instance = new ThumbnailCache();
    /**
     * Keyed by buildKey, so a second put with the same type and title replaces the earlier entry.
     */
    private final HashMap<String, ThumbnailEntry> entries = new HashMap<>();

    private ThumbnailCache() {
    }

    public static synchronized ThumbnailCache getInstance() {
        return instance;
    }

    /**
     * stores extracted data
     */
    public ThumbnailEntry putEntry(final byte mediaType, final @NonNull String title, @ColorInt final int color, final boolean hasAlpha) {
        synchronized (entries) {
            final ThumbnailEntry entry = new ThumbnailEntry(color, hasAlpha);
            entries.put(buildKey(mediaType, title), entry);
            return entry;
        }
    }

    /**
     * create unique key for data entry
     */
    @NonNull
    private static String buildKey(final byte mediaType, final @NonNull String title) {
        // Example: type 3 and title "Song" give the key "3_Song".
        return Byte.toString(mediaType) + "_" + title;
    }

    /**
     * extracts thumbnail data and stores it
     */
    public ThumbnailEntry loadThumbnail(final @NonNull Context context, final byte type, final @NonNull String title, final @Nullable String thumb, @ColorInt int defColor, boolean defAlpha) {
        ThumbnailEntry result = null;

        // Checks that the URL is non-empty and that external storage is mounted before any
        // download, because the file goes into the external cache directory.
        if (thumb != null && thumb.length() > 0 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                final File dir = context.getExternalCacheDir();
                // The file name is the URL's hashCode, so repeated loads of the same URL write to
                // the same file.
                final File readFile = new File(dir, String.valueOf(thumb.hashCode()));
                final File output = ImageLoader.downloadToFile(((ExtendedApp) context.getApplicationContext()).getHttpClient(), thumb, readFile);

                if (output != null) {
                    // The helper receives the type as a name from typeName, together with the path
                    // of the downloaded file.
                    final ThumbnailHelper.IconInfo data = ThumbnailHelper.getIconInfo(context, typeName(type), output.getAbsolutePath(), (byte) 0);

                    if (data != null) {
                        putEntry(type, title, data.average, data.isLightBase());
                        // The returned entry is a separate object holding the same values as the
                        // one stored in the map.
                        result = new ThumbnailEntry(data.average, data.isLightBase());
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // use default if necessary
        if (result == null) {
            result = new ThumbnailEntry(defColor, defAlpha);
        }

        return result;
    }

    /**
     * Maps the type byte to a name. For example, 4 gives youtube, and any value not listed, such
     * as 0, gives unknown.
     */
    private static String typeName(final byte type) {
        String result = "unknown";

        switch (type) {
            case 3:
                result = "audio";
                break;
            case 1:
                result = "image";
                break;
            case 6:
                result = "remote";
                break;
            case 2:
                result = "video";
                break;
            case 4:
                result = "youtube";
                break;
            case 5:
                result = "vimeo";
                break;
        }

        return result;
    }

    /**
     * holds thumbnail data
     */
    public class ThumbnailEntry {
        /**
         * A packed ARGB color, as the ColorInt annotation on the constructor requires.
         */
        public final int color;
        public final boolean hasAlpha;

        public ThumbnailEntry(final @ColorInt int color, boolean hasAlpha) {
            this.color = color;
            this.hasAlpha = hasAlpha;
        }
    }
}
