package com.brivevio.caster.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContentResolverCompat;

import com.brivevio.caster.ui.util.UnifiedListItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * threading / background loader / initializer of thumbnails, that searches for and marks up all items / entries in the
 * item list with thumbnail access abilities.
 */
class ThumbnailLoader {

    /**
     * threading / background loader / initializer of thumbnails, that searches for and marks up all items / entries in the
     * item list with thumbnail access abilities.
     */
    ThumbnailLoader(@NonNull Context context, @NonNull ItemList list, @NonNull ThumbnailListener listener) {
        // Work starts as soon as the object is constructed. Any failure here is swallowed, and the
        // listener then hears nothing.
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            ContentResolver resolver = context.getContentResolver();

            // a pool of six threads works through the items
            ExecutorService pool = Executors.newFixedThreadPool(6);
            // One task per item, run on a pool of six threads.
            for (UnifiedListItem item : list.items) {
                pool.execute(new ThumbnailTask(handler, resolver, item, listener));
            }
            // Shutdown only stops new submissions; the queued tasks still run, and the threads end
            // once the queue drains.
            pool.shutdown();
        } catch (Throwable e) {
            // don't need this for now
        }
    }

    /**
     * value class used for transporting data between threads in a safe manner
     */
    static class ItemList {
        UnifiedListItem[] items;

        /**
         * Copies references only. The items themselves are shared, and tasks modify them.
         */
        ItemList(@NonNull ArrayList<UnifiedListItem> selections) {
            int sz = selections.size();
            this.items = new UnifiedListItem[sz];

            for (int nCtr = 0; nCtr < sz; nCtr++) {
                this.items[nCtr] = selections.get(nCtr);
            }
        }
    }

    /**
     * interface assist in notifying whenever the thumbnails updates / loads
     */
    public interface ThumbnailListener {
        /**
         * Called on the main thread, and only for items whose thumbnail bitmap was returned.
         */
        public void onThumbnailReady(UnifiedListItem item);
    }

    /**
     * task implement that drives and intermediary between the os and the native android os thumbnail access.
     */
    private static class ThumbnailTask implements Runnable {
        @NonNull
        private final Handler handler;

        @NonNull
        private final ContentResolver resolver;

        @NonNull
        private final UnifiedListItem item;

        @NonNull
        private final ThumbnailListener callback;

        /**
         * constructor, automatically inits all data that's required to perform work.
         * @param sync holds the main thread handler for utilizing the app's primary looper
         * @param resolver utility for os level access to thumbnail data
         * @param item instance for which we're acquiring information for
         * @param listener process
         */
        ThumbnailTask(@NonNull Handler sync, @NonNull ContentResolver resolver, @NonNull UnifiedListItem item,
                      @NonNull ThumbnailListener listener) {
            this.handler = sync;
            this.resolver = resolver;
            this.item = item;
            this.callback = listener;
        }
 
        @Override
        public void run() {
            try {
                // The bitmap only signals success and is not stored. Asking for MINI_KIND may make
                // the media store create the thumbnail.
                Bitmap pictureInfo = MediaStore.Images.Thumbnails.getThumbnail(
                        this.resolver,
                        this.item.refID,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null
                );

                // look up the thumbnail file that belongs to the image
                Cursor cursor = ContentResolverCompat.query(
                        this.resolver,
                        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Thumbnails.DATA },
                        MediaStore.Images.Thumbnails.IMAGE_ID + " = " + Long.toString(this.item.refID),
                        null,
                        null,
                        null
                );

                // check to see if we can pull a thumbnail related file, by pulling its data column out and processing
                try {
                    // Only the first matching row is used.
                    if (cursor != null && cursor.moveToFirst()) {
                        String thumbURL = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));

                        // A null or empty path keeps the item's previous displayImage.
                        if (thumbURL != null && thumbURL.length() > 0) {
                            // Written on the worker thread; the posted callback runs later on the
                            // main thread and sees the new value.
                            this.item.displayImage = thumbURL;
                        }
                    }
                } catch (Exception e) {
                    // acquiring thumbnail url has failed, try not to do anything too outrageous
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // on the main thread
                if (pictureInfo != null) {
                    // Nothing is reported when the bitmap is null, even if displayImage was
                    // updated.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ThumbnailTask.this.callback.onThumbnailReady(item);
                        }
                    });
                }
            } catch (Throwable e) {
                // thumbnail loading failed, nothing to report
            }
        }
    }
}
