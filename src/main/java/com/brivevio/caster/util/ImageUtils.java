package com.brivevio.caster.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.brivevio.caster.media.MediaItem;

/**
 * Media scanning for downloaded images, and the favourite change that a screen hands to a
 * worker thread and gets back through a FavouriteListener.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Hands a file to the media scanner so it shows up in the MediaStore. A null path is ignored.
     */
    public static void scanFile(final Context context, final String path) {
        if (context != null && path != null) {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        }
    }

    /**
     * A favourite action on an item: 0 add, 1 remove; callers use further values of their own
     * (2 device, 3 open).
     */
    public static class FavouriteChange {
        public byte action;
        public MediaItem entry;
    }

    public interface FavouriteListener {
        void onFavouriteChanged(FavouriteChange change);
    }

    /**
     * Runs on a worker thread and hands the change to the listener there; the listener applies it
     * (usually after posting to the UI thread).
     */
    public static class FavouriteTask implements Runnable {

        private final FavouriteChange change;
        private final FavouriteListener listener;

        public FavouriteTask(final Context context, final FavouriteChange change, final FavouriteListener listener) {
            this.change = change;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (this.listener != null) {
                this.listener.onFavouriteChanged(this.change);
            }
        }
    }
}
