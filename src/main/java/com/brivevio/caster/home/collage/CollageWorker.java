/*
 * Builds a collage of gallery thumbnails on a worker thread and hands its file path to a callback
 * through a Handler. run first checks the "home" settings for a stored collage path and, if that
 * file still exists, delivers it without rebuilding. Otherwise it measures every thumbnail, sorts
 * them into small and large, and paints them into a bitmap three cells wide and two rows high. It
 * then writes the bitmap as a PNG to the external cache and stores its path. Every failure path
 * ends with a single deliverResult(null, null) call.
 */
package com.brivevio.caster.home.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.image.loader.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class CollageWorker implements Runnable {

    private final Context context;
    /**
     * Target width in pixels; a third of it, rounded down, becomes the edge length of each grid
     * cell.
     */
    private final int size;
    private final GalleryLoader.ImageItem[] items;
    /**
     * Results are posted to this handler so the callback runs on the handler's thread rather than
     * the worker's.
     */
    private final Handler handler;
    private final CollageLoader.CollageCallback listener;

    public CollageWorker(Context context, int size, GalleryLoader.ImageItem[] items, Handler handler, CollageLoader.CollageCallback listener) {
        this.context = context;
        this.size = size;
        this.items = items;
        this.handler = handler;
        this.listener = listener;
    }

    public void run() {

        if (GeneralUtils.hasStoragePermission(context)) {

            SettingsStore settings = new SettingsStore(context, "home", true, (byte) 0);
            // Set once a stored collage file is found to exist and has been delivered; it skips
            // the whole rebuild.
            boolean remove = false;

            if (settings.find("gallery_collage", true) != null) {
                String path = settings.getString("gallery_collage", true);
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        deliverResult(path, null);
                        remove = true;
                    }
                }
            }

            // Without a reusable file, a collage needs at least six items; fewer items deliver a
            // null result.
            if (!remove) {

                // assert that we have some data
                if (items != null && items.length > 5) {

                    int count = items.length;

                    ArrayList<GalleryLoader.ImageItem> arrayList = new ArrayList<GalleryLoader.ImageItem>(count);
                    arrayList.addAll(Arrays.asList(items).subList(0, count));

                    // Example: size 1000 gives itemSize 333 and a 999 by 666 collage, made of two
                    // rows that are each 333 pixels high.
                    int itemSize = Math.round(size / 3);
                    int width = itemSize * 3;
                    int height = itemSize * 2;
                    Bitmap collage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    // we are going to only decode the bounds first, this will collect data about the original size of the images
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // lists to sort the items
                    ArrayList<GalleryLoader.ImageItem> large = new ArrayList<GalleryLoader.ImageItem>();
                    ArrayList<GalleryLoader.ImageItem> small = new ArrayList<GalleryLoader.ImageItem>();

                    // Items both narrower and shorter than one cell go to small, and anything
                    // reaching a cell in either dimension goes to large. The measured width and
                    // height are written back onto each item so indexOfNextItem can compare them.
                    for (int i = 0; i < count; i++) {
                        GalleryLoader.ImageItem item = arrayList.get(i);
                        BitmapFactory.decodeFile(item.thumbnailPath, options);
                        item.width = options.outWidth;
                        item.height = options.outHeight;
                        if (item.width < itemSize && item.height < itemSize) {
                            small.add(item);
                        } else {
                            large.add(item);
                        }
                    }

                    // now place the images row by row
                    GalleryLoader.ImageItem current = null;
                    boolean skip = false;
                    boolean rendered = false;
                    boolean failed = false;
                    int offsetX = 0;
                    int offsetY = 0;
                    // Each pass takes one item, large ones first until none remain, and removes it
                    // from its list, so the loop ends no later than when both lists are empty.
                    while (!skip) {
                        // Any Throwable from one pass, errors such as OutOfMemoryError included,
                        // ends the whole loop with the build marked as failed.
                        try {

                            int sizeLarge = large.size();
                            int sizeSmall = small.size();

                            GalleryLoader.ImageItem next;

                            // if we have some large items, always try to render with them first
                            if (sizeLarge > 0) {
                                // indexOfNextItem prefers an item whose measured size differs from
                                // the one placed before it.
                                int pos = indexOfNextItem(large, current);
                                next = large.remove(pos);
                            } else if (sizeSmall > 0) {
                                int pos = indexOfNextItem(small, current);
                                next = small.remove(pos);
                            } else {
                                next = null;
                                skip = true;
                            }

                            // assert we have a valid source file
                            if (next != null && next.thumbnailPath != null && next.thumbnailPath.length() > 0) {
                                // Items with a missing or empty path, or whose file is gone, are
                                // consumed without drawing anything.
                                File file = new File(next.thumbnailPath);
                                if (file.exists()) {

                                    // load a sampled bitmap of the source file
                                    Bitmap source = ImageLoader.decodeSampled(file, itemSize);
                                    if (source != null) {

                                        float bWidth = source.getWidth();
                                        float bHeight = source.getHeight();

                                        if (bWidth > 0 && bHeight > 0) {

                                            int nWidth;
                                            int nBarSize = BaseViewHolder.imageLayoutType((int) bWidth, (int) bHeight);
                                            // When imageLayoutType returns 2 the image is scaled
                                            // to a square cell; otherwise it keeps its aspect
                                            // ratio at cell height. For example, a 400 by 300
                                            // source with itemSize 333 gets width round(1.333 *
                                            // 333) = 444.
                                            if (nBarSize == 2) {
                                                nWidth = itemSize;
                                            } else {
                                                float ratio = bWidth / bHeight;
                                                nWidth = Math.round(ratio * itemSize);
                                            }

                                            // create a scaled version of the file
                                            Bitmap bmpScaled = Bitmap.createScaledBitmap(source, nWidth, itemSize, true);
                                            if (bmpScaled != null) {

                                                // measure the image
                                                int nStepped = offsetX + nWidth;

                                                // An image that overruns the row is cropped to the
                                                // columns left. With width 999 and 444-wide images,
                                                // the first two end at 888, the third is cut to 111
                                                // columns, and drawing moves down to offsetY 333;
                                                // the same overrun on the second row finishes the
                                                // collage.
                                                if (nStepped > width) {

                                                    // image is larger than what remains
                                                    int nWidthDiff = width - offsetX;
                                                    int nPxs[] = new int[nWidthDiff * (itemSize)];
                                                    bmpScaled.getPixels(nPxs, 0, nWidthDiff, 0, 0, nWidthDiff, itemSize);
                                                    collage.setPixels(nPxs, 0, nWidthDiff, offsetX, offsetY, nWidthDiff, itemSize);

                                                    if (offsetY > 0) {
                                                        // we will exit the loop
                                                        skip = true;
                                                        // rendered is set only here, so the collage counts
                                                        // as done only once the second row is filled to its
                                                        // right edge; running out of images before that
                                                        // gives a null result.
                                                        rendered = true;
                                                    } else {
                                                        // reset the row and start a new row
                                                        offsetX = 0;
                                                        offsetY += itemSize;
                                                    }

                                                } else {

                                                    int nPxs[] = new int[nWidth * (itemSize)];
                                                    bmpScaled.getPixels(nPxs, 0, nWidth, 0, 0, nWidth, itemSize);
                                                    collage.setPixels(nPxs, 0, nWidth, offsetX, offsetY, nWidth, itemSize);
                                                    offsetX += nWidth;

                                                }

                                                // free resources
                                                bmpScaled.recycle();
                                                source.recycle();
                                            }
                                        }
                                    }
                                }
                                // current changes only for items that have a path, and it carries
                                // their measured size into the next indexOfNextItem call.
                                current = next;
                            }

                        } catch (Throwable e) {
                            // exit loop
                            failed = true;
                            skip = true;
                        }
                    }

                    String path = null;
                    if (collage != null && rendered && !failed) {

                        // The file name is fixed, so each build replaces the previous collage in
                        // the img folder of the external cache.
                        File directory = new File(context.getExternalCacheDir(), "img");
                        // When external storage is not mounted, the build counts as failed and a
                        // null result is delivered.
                        String state = Environment.getExternalStorageState();
                        File file = new File(directory, "gallery_collage.png");

                        // we always want to override the current file
                        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
                            try {
                                if (!directory.exists()) {
                                    directory.mkdirs();
                                }
                                if (file.exists()) {
                                    file.delete();
                                }
                                FileOutputStream stream = new FileOutputStream(file);
                                collage.compress(Bitmap.CompressFormat.PNG, 0, stream);
                                path = file.getAbsolutePath();
                                stream.close();

                            } catch (Exception ex) {
                                failed = true;
                            }
                        } else {
                            failed = true;
                        }

                        // if something went wrong in attempting to save the collage, null out the path
                        if (failed) {
                            path = null;
                        } else {
                            // The path is saved under the same key that run checks first, so a
                            // later run can reuse this file while it exists.
                            settings.putString("gallery_collage", path, -4L);
                            deliverResult(path, collage);
                            // exit execution
                            return;
                        }
                    }

                    // failed to render the image successfully
                    deliverResult(null, null);

                } else {
                    // not enough items were found
                    deliverResult(null, null);
                }
            }
        } else {
            // no permission
            deliverResult(null, null);
        }
    }

    /**
     * get the index of the next item in the list, preferring the first item whose dimensions differ
     * from the last rendered item, otherwise a random one
     */
    private static int indexOfNextItem(ArrayList<GalleryLoader.ImageItem> list, GalleryLoader.ImageItem item) {
        // Only the first entry in list order with a different width or height is chosen. For
        // example, a previous item of 333 by 333 and a list of [333x333, 400x300] gives index 1. A
        // null previous item, as on the first pass, or a list where every entry matches, falls
        // back to a random index.
        if (item != null && list != null && list.size() > 0) {

            // while iterating over the items, make sure they are different from the last rendered file
            // the algorithm wont' be perfect but should provide the best possible results
            // in which images are different from one another (and larger photos vs smaller photos
            // are somewhat different)
            int width = item.width;
            int height = item.height;
            int count = list.size();

            for (int i = 0; i < count; i++) {
                GalleryLoader.ImageItem listItem = list.get(i);
                if (listItem != null && (listItem.width != width || listItem.height != height)) {
                    // get first value that is different
                    return i;
                }
            }
        }

        // all items are similar
        if (list != null && list.size() > 0) {
            // item is null or no data is available to be sorted
            return new Random().nextInt(list.size());
        } else {
            // 0 is returned for a null or empty list; run never reaches this, since it checks the
            // list size before calling.
            return 0;
        }
    }

    /**
     * Nothing is posted when either the handler or the callback is null, so the result is dropped;
     * path and bitmap are final so the posted Runnable can capture them.
     */
    private void deliverResult(final String path, final Bitmap file) {
        if (handler != null && listener != null) {
            if (file != null) {
                try {
                    file.recycle();
                } catch (Throwable ex) {
                    // tried to free resources
                }
            }
            handler.post(new Runnable() {
                public void run() {
                    listener.onCollageReady(path, file);
                }
            });
        }
    }
}
