/*
 * Loads bitmaps into ImageViews in the background, checking a local file path, then a disk cache
 * file, then the network through OkHttp, and shrinks each decode by a power-of-two sample size.
 * loadFull records the url against the view in viewKeys, serves a cache hit at once, or submits a
 * NetworkLoadTask to a five-thread pool that posts a BitmapDisplayTask back through the handler.
 * Before a result is shown, isOutdated compares the request with viewKeys, so a view rebound to a
 * newer url drops the older result. maxSize is shared state: each load call writes it and worker
 * threads read it through decodeFile. release() nulls diskCache, which marks the loader released
 * until something rebuilds it.
 */
package com.brivevio.caster.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.util.BitmapCache;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.ui.animation.Animations;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Name: ImageLoader
 * Description: Async image loader with disk caching.
 */

public class ImageLoader {

    /**
     * When true, loadFull puts R.drawable.trans into the view for an empty url and while a
     * download is pending.
     */
    private boolean showPlaceholder = true;

    /**
     * Holds the url most recently requested for each view. Weak keys let discarded views be
     * collected, and the synchronized wrapper is needed because worker threads read it through
     * isOutdated while load calls write it.
     */
    private final Map<ImageView, String> viewKeys =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Supplies shortDuration for the fade-in in display.
     */
    private final AnimationConfig.Timings animConfig;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the loader, and
     * every bitmap display is posted to it.
     */
    private final Handler handler = new Handler();

    /**
     * When above zero, display forces both layout width and height of the view to this value; the
     * one-argument constructor passes -1, which turns this off.
     */
    private int imageSize = 0;
    /**
     * Read by decodeFile on worker threads after load calls have overwritten it, so a decode uses
     * the value from the latest call, not from the call that queued it.
     */
    private int maxSize = 120;

    /**
     * Fixed pool of five threads, rebuilt by loadAsync and loadBatch if release() has shut it
     * down.
     */
    private ExecutorService executor;
    private final OkHttpClient httpClient;
    /**
     * A null value here is what isReleased reports as released.
     */
    private BitmapCache diskCache;
    private final File cacheDir;

    /**
     * Set once from the storage permission check; while false, every load path returns null or
     * notifies empty.
     */
    private final boolean connected;
    /**
     * Controls only the cache lookup in loadFull, the cache write after a download and the cache
     * wipes on failure. fetchBitmap still reads and writes its cache file either way.
     */
    private final boolean useDiskCache;

    /** Common interface for image loading events */
    public interface LoadListener {
        /**
         * Receives null for both arguments when a load is skipped or fails.
         */
        void onImageLoaded(ImageView view, Bitmap bitmap);
    }

    /** bitmap loading callback */
    public interface BitmapCallback {

        /**
         * Runs on the handler's thread; bmp is null when nothing could be loaded.
         */
        void onBitmapLoaded(Bitmap bmp);
    }

    /** Request class for image loading requests */
    public final static class ImageRequest {

        /**
         * Filled in by a batch worker and read later by RetryBatchTask.
         */
        public Bitmap bitmap;
        public final String url;
        public final ImageView view;

        final LoadListener callback;
        final boolean animate;

        public ImageRequest(String url, ImageView view, LoadListener callback,
                            boolean animate) {
            this.url = url;
            this.view = view;
            this.callback = callback;
            this.animate = animate;
        }

    }

    /** Bitmap retrieval task that posts the result to the given handler */
    public static class FileBitmapTask implements Runnable {

        private final Context context;
        private final String fileName;
        private final BitmapCallback callback;
        private final OkHttpClient client;
        private final Handler handler;

        public FileBitmapTask(Context context, String filename, OkHttpClient client,
                              Handler handler, BitmapCallback callback) {

            this.context = context;
            this.fileName = filename;
            this.client = client;
            this.handler = handler;
            this.callback = callback;

        }

        @Override
        public void run() {

            final File cacheDir = context.getExternalCacheDir();
            // Runs on whatever thread executes the task and always caps the decode at 120 pixels.
            final Bitmap bitmap = fetchCached(client, cacheDir, fileName);

            // With a null handler the bitmap is fetched and then discarded.
            if (handler != null) handler.post(new Runnable() {

                @Override
                public void run() {

                    if (callback != null) callback.onBitmapLoaded(bitmap);

                }

            });

        }

    }

    /** Task for loading a single bitmap. */
    private final class NetworkLoadTask implements Runnable {

        private final OkHttpClient client;
        private final ImageRequest request;

        NetworkLoadTask(OkHttpClient client, ImageRequest request) {

            this.client = client;
            this.request = request;

        }

        @Override
        public void run() {

            Bitmap bitmap;

            try {

                // Skips the network call when the view has already been bound to a different url.
                if (request.view != null && isOutdated(request)) return;

                bitmap = fetchBitmap(client, request.url);

                if (bitmap != null) {

                    // If release() ran while this task was queued, a new cache and pool are built.
                    // The non-null diskCache then makes isReleased false at the next check, so the
                    // result is still shown.
                    if (isReleased() && cacheDir != null) {

                        diskCache = new BitmapCache(cacheDir);
                        executor = Executors.newFixedThreadPool(5);

                    }

                    if (isReleased()) notifyEmpty(request.callback);
                    else {

                        // A failed cache write is ignored; the bitmap is displayed anyway.
                        if (useDiskCache) try {

                            diskCache.putBitmap(request.url, bitmap);

                        } catch (Exception e) { /*
                         * ignore, issues caching bitmap
						 */ }

                        // Checked again because the download can take long enough for the view to
                        // be rebound.
                        if (request.view != null && isOutdated(request)) return;
                        final BitmapDisplayTask bd = new BitmapDisplayTask(bitmap, request);
                        handler.post(bd);

                    }

                } else notifyEmpty(request.callback);

            } catch (Throwable th) {

                // Any failure, including decode errors, wipes the whole disk cache when caching is
                // on, then notifies empty.
                if (useDiskCache) diskCache.clear();
                notifyEmpty(request.callback);

            }

        }

    }

    /** Uses the external cache directory for the disk cache */
    public ImageLoader(Context context, int imageSize, boolean includeDisk) {

        // The same directory is used by the cache built here and by the cache NetworkLoadTask
        // builds after a release.
        this.cacheDir = context.getExternalCacheDir();
        this.diskCache = new BitmapCache(cacheDir);
        this.executor = Executors.newFixedThreadPool(5);
        this.imageSize = imageSize;
        this.useDiskCache = includeDisk;

        // The application context must be an ExtendedApp, or this cast throws ClassCastException.
        final ExtendedApp extendedApp = (ExtendedApp) context.getApplicationContext();
        animConfig = AnimationConfig.getInstance().getTimings();
        connected = GeneralUtils.hasStoragePermission(context);
        httpClient = extendedApp.getHttpClient();

    }

    /** @return the "img" folder inside the external cache directory, created if missing */
    public static File getImageCacheDir(Context context) {

        // Returns null when the context or its external cache directory is null. The results of
        // mkdirs are ignored, so the returned folder may still be missing.
        if (context != null) {

            final File externalCacheDir = context.getExternalCacheDir();

            if (externalCacheDir != null) {

                if (!externalCacheDir.exists()) externalCacheDir.mkdirs();

                final File imageDir = new File(externalCacheDir, "img");
                if (!imageDir.exists()) imageDir.mkdirs();

                return imageDir;

            }

        }

        return null;

    }

    /** No fixed image size, disk cache enabled */
    public ImageLoader(Context context) {
        this(context, -1, true);
    }

    public void disablePlaceholder() {
        showPlaceholder = false;
    }

    /** Shuts down the Executor and clears the image cache. */
    public void release() {

        // shutdown() stops new work but lets tasks already queued run to the end.
        if (executor != null) executor.shutdown();
        if (diskCache != null) diskCache.clear();
        // While this is null, loadFull rejects new requests; a queued NetworkLoadTask that
        // finishes later can rebuild it.
        diskCache = null;

    }

    /** @return true if the cache has been cleared and the Executor service shutdown */
    public boolean isReleased() {
        return diskCache == null;
    }

    /** any images loaded with this call have a maximum size of 120 */
    public void load(@NonNull String url, @NonNull ImageView recyclerView) {

        loadAnimated(url, recyclerView, false);

    }

    /** any images loaded with this call have a maximum size of 120 */
    public void loadAnimated(String url, ImageView recyclerView, boolean animate) {

        // Passing -1 makes loadFull use the 120-pixel default.
        loadFull(url, recyclerView, -1, null, animate);

    }

    /** load any image with a specific maximum pixel size with this call. */
    public void loadSized(String url, ImageView recyclerView, int sizePixels) {

        loadFull(url, recyclerView, sizePixels, null, false);

    }

    /** Load an image and pass the view and bitmap to the specified callback once it is displayed */
    public void loadWithCallback(String url, ImageView recyclerView, LoadListener callback) {

        // The listener is also called, with nulls, when the load is skipped or fails.
        loadFull(url, recyclerView, -1, callback, false);

    }

    /** Full load request call */
    public void loadFull(String url, ImageView view, int sizePixels, LoadListener callback,
                         boolean animate) {

        Bitmap bitmap;

        if (!connected) {

            notifyEmpty(callback);
            return;

        }

        // For example, 0 or -1 gives 120 and 300 stays 300. This runs before the checks below, so
        // even a rejected call changes the size that pending decodes will use.
        maxSize = sizePixels <= 0 ? 120 : sizePixels;

        if (viewKeys == null || diskCache == null) {

            notifyEmpty(callback);
            return;

        }

        if (view == null) {

            notifyEmpty(callback);
            return;

        }

        // An empty url leaves the view's entry in viewKeys unchanged.
        if (url == null || url.length() <= 0) {

            if (showPlaceholder) view.setImageResource(R.drawable.trans);
            notifyEmpty(callback);
            return;

        }

        // Recording the url before the lookup makes any earlier in-flight request for this view
        // outdated.
        viewKeys.put(view, url);

        bitmap = null;
        if (useDiskCache) bitmap = diskCache.getBitmap(url);

        // A cache hit is displayed at once on the calling thread; a miss returns after only
        // queueing the download.
        if (bitmap != null) display(view, bitmap, callback, animate);
        else {

            loadAsync(url, view, callback, animate);
            if (showPlaceholder) view.setImageResource(R.drawable.trans);

        }

    }

    /** Displays an image */
    private void display(ImageView view, Bitmap bitmap, LoadListener callback, boolean animate) {

        if (!connected) {

            notifyEmpty(callback);
            return;

        }

        if (view != null && bitmap != null) {

            if (imageSize > 0) {

                view.getLayoutParams().width = imageSize;
                view.getLayoutParams().height = imageSize;

            }

            // If animate is set, the view fades from 0 to 1 alpha over this duration.
            final int duration = animConfig.shortDuration;
            view.setImageBitmap(bitmap);

            if (animate) Animations.alpha(view, 0, 1, null, duration, animConfig);

        } else notifyEmpty(callback);
        // Runs after both branches, so the listener gets whatever view and bitmap were passed in,
        // nulls included.
        if (callback != null) callback.onImageLoaded(view, bitmap);

    }

    /** Call back for empty image notifications */
    private void notifyEmpty(LoadListener callback) {

        if (callback != null) callback.onImageLoaded(null, null);

    }

    private void loadAsync(String url, ImageView view, LoadListener callback,
                           boolean animate) {

        if (!connected) {

            notifyEmpty(callback);
            return;

        }

        final ImageRequest request = new ImageRequest(url, view, callback, animate);

        if (executor != null) {

            // A pool shut down by release() is replaced so loads can resume.
            if (executor.isShutdown()) {

                executor = Executors.newFixedThreadPool(5);

            }

            executor.submit(new NetworkLoadTask(httpClient, request));

        } else notifyEmpty(callback);
    }

    /** Loads a bitmap from a local file, the disk cache or the network */
    private Bitmap fetchBitmap(OkHttpClient client, String url) {

        Bitmap result;
        if (!connected) return null;
        File cache;

        // The url is first tried as a local path, so an existing file such as an on-device image
        // is decoded directly with no download.
        final File localImage = new File(url);

        if (localImage.exists()) return decodeFile(localImage);

        // A missing or unreadable cache file gives null from decodeFile, which moves the flow on
        // to the download.
        cache = diskCache.getCacheFile(url);

        result = decodeFile(cache);
        if (result != null) return result;

        try {

            // The download is written into the cache file and decoded from there, so the next
            // request for this url skips the network.
            cache = downloadToFile(client, url, cache);
            if (cache != null) return decodeFile(cache);

        } catch (Throwable th) {

            if (useDiskCache) diskCache.clear();

        }

        return null;

    }

    /**
     * Static call for loading an image scaled to a maximum size of 120. Includes
     * caching of the loaded image in the passed cache directory.
     */
    public static Bitmap fetchCached(OkHttpClient client, File cacheDir, String url) {

        File cache;

        final File localImage = new File(url);

        if (localImage.exists()) return decodeSampled(localImage, 120);
        // The cache file name is the decimal hashCode of the url, inside the given directory.
        cache = new File(cacheDir, String.valueOf(url.hashCode()));

        final Bitmap result = decodeSampled(cache, 120);
        if (result != null) return result;

        try {

            cache = downloadToFile(client, url, cache);
            if (cache != null) return decodeSampled(cache, 120);

        } catch (Throwable th) { /* ignore the error */ }

        return null;

    }

    /**
     * Loads an image scaled to the passed max image size. Includes
     * caching of the loaded image.
     */
    public Bitmap fetchScaled(Context context, OkHttpClient client, String url, int maxSize) {

        File cache;
        // Returns null at once if any argument is null or storage permission is missing.
        if (!connected || client == null || url == null || context == null) return null;

        // Building the cache here also makes isReleased return false again.
        if (diskCache == null) diskCache = new BitmapCache(context.getExternalCacheDir());
        final File localImage = new File(url);

        if (localImage.exists())
            return decodeSampled(localImage, maxSize);

        // The "_fs" suffix keeps this cache entry apart from the one fetchBitmap uses for the same
        // url.
        cache = diskCache.getCacheFile(url + "_fs");
        final Bitmap result = decodeSampled(cache, maxSize);
        if (result != null) return result;

        try {

            cache = downloadToFile(client, url, cache);
            if (cache != null) return decodeSampled(cache, maxSize);

        } catch (Throwable th) {

            if (useDiskCache) diskCache.clear();

        }

        return null;

    }

    /**
     * Blocks until the response body is copied. It returns destination on success and null on an
     * IOException; a url that OkHttp cannot parse throws from the builder instead.
     */
    public static File downloadToFile(OkHttpClient client, String url, File destination) {

        BufferedInputStream is;
        FileOutputStream fos;
        final Request request =
                new Request.Builder().url(url).build();
        File resultFile = null;

        try {

            final Response response = client.newCall(request).execute();

            // Any response with a body is written whatever its status code; if the bytes are not
            // an image, decoding them later returns null.
            if (response != null && response.body() != null) {

                is = new BufferedInputStream(response.body().byteStream());
                fos = new FileOutputStream(destination);

                GeneralUtils.copyStream(is, fos);
                fos.close();

                resultFile = destination;

            }

        } catch (IOException ioe) { /* ignore exceptions */ }

        return resultFile;

    }

    /** Decodes a file using the max size specified. */
    public static Bitmap decodeSampled(File file, int maxSize) {

        Bitmap result;

        try {

            final BitmapFactory.Options options = new BitmapFactory.Options();

            // This first pass reads only the image dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);

            fis.close();

            int scale = 1;
            int width = options.outWidth;
            int height = options.outHeight;

            // Doubles the sample size while both halved dimensions stay at or above maxSize. For
            // 1000x800 with maxSize 120: 500x400 gives scale 2, 250x200 gives scale 4, then
            // 125x100 stops because 100 < 120, so the decode is about 250x200.
            while (true) {

                if (width / 2 < maxSize || height / 2 < maxSize)
                    break;

                width /= 2;
                height /= 2;

                scale *= 2;

            }

            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            fis = new FileInputStream(file);
            result = BitmapFactory.decodeStream(fis, null, decodeOptions);
            fis.close();

            // A missing file or any decode error ends in the catch and returns null.
            return result;

        } catch (Throwable th) { return null; }

    }

    /** Decodes an image file using the current maximum size */
    private Bitmap decodeFile(File file) {

        if (connected) return decodeSampled(file, maxSize);
        else return null;

    }

    /** returns true if this load request is no longer valid */
    private boolean isOutdated(ImageRequest request) {

        // A null request, a view with no entry, or an entry holding another url all count as
        // outdated.
        final String value;

        if (request != null && viewKeys != null) {

            value = viewKeys.get(request.view);
            return value == null || !value.equals(request.url);

        } else return true;

    }

    /** Task for displaying image requests */
    private class BitmapDisplayTask implements Runnable {

        private final Bitmap bitmap;
        private final ImageRequest request;

        BitmapDisplayTask(Bitmap bmp, ImageRequest req) {
            this.bitmap = bmp;
            this.request = req;
        }

        @Override
        public void run() {

            // Without a view, the listener gets the bitmap alone.
            if (request.view == null) {

                if (request.callback != null)
                    request.callback.onImageLoaded(null, bitmap);

            } else if (!isOutdated(request)) {

                if (bitmap != null)
                    display(request.view, bitmap, request.callback, request.animate);
                else notifyEmpty(request.callback);

            } else notifyEmpty(request.callback);

        }

    }

    /** Displays the loaded bitmaps of a batch once all of its requests are done */
    private class RetryBatchTask implements Runnable {

        private final ImageRequest[] batch;

        RetryBatchTask(ImageRequest[] batch) {
            this.batch = batch;
        }

        @Override
        public void run() {

            // Null entries count as outdated and are skipped. Requests with no bitmap get no
            // display and no callback.
            for (int i = 0, length = batch.length; i < length; i++) {

                if (!isOutdated(batch[i])) {

                    if (batch[i] != null && batch[i].bitmap != null) {

                        display(batch[i].view, batch[i].bitmap, batch[i].callback,
                                false);

                    }

                }

            }

        }

    }

    /**
     * Fetches every request of a batch in parallel and posts one RetryBatchTask once all of them
     * have finished; completedCount is guarded by the requests array's monitor.
     */
    private class BatchLoadTask implements Runnable {

        private int completedCount = 0;
        private final ImageRequest[] requests;
        private final OkHttpClient client;

        BatchLoadTask(OkHttpClient httpClient, ImageRequest[] imageRequests) {

            this.requests = imageRequests;
            this.client = httpClient;

        }

        @Override
        public void run() {

            // Each batch gets its own four-thread pool, separate from the loader's executor.
            final Executor executor = Executors.newFixedThreadPool(4);
            // onRequestDone locks the same monitor, so no completion is counted until every task
            // has been handed to the pool.
            synchronized (requests) {

                for (ImageRequest request : requests) {

                    executor.execute(new SingleLoadTask(request));

                }

            }

        }

        private void onRequestDone() {

            synchronized (requests) {

                completedCount++;
                // With three requests, the third completion posts the display task once. An empty
                // array submits nothing, so nothing is ever posted.
                if (completedCount >= requests.length) {

                    final RetryBatchTask retry = new RetryBatchTask(requests);
                    handler.post(retry);

                }
            }

        }

        private final class SingleLoadTask implements Runnable {

            private final ImageRequest request;

            SingleLoadTask(ImageRequest request) {
                this.request = request;
            }

            @Override
            public void run() {

                // An outdated request keeps a null bitmap but is still counted, so one rebound
                // view cannot stall the batch.
                if (!isOutdated(request)) request.bitmap = fetchBitmap(client, request.url);
                onRequestDone();

            }

        }

    }

    /**
     * Gives no callback when permission is missing. Every request needs a non-null view, because
     * each one gets the placeholder whatever showPlaceholder says.
     */
    public void loadBatch(ImageRequest[] requests) {

        if (!connected) return;
        maxSize = 120;

        for (ImageRequest request : requests) {

            // Registering every url before submitting makes earlier loads for these views
            // outdated.
            viewKeys.put(request.view, request.url);
            request.view.setImageResource(R.drawable.trans);

        }

        if (executor != null) {

            if (executor.isShutdown()) {

                executor = Executors.newFixedThreadPool(5);

            }

            // When executor is null the batch is silently dropped.
            executor.submit(new BatchLoadTask(httpClient, requests));

        }

    }

}
