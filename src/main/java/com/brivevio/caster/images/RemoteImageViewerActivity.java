/*
 * Fetches remote images for the pager on a two-thread pool, choosing the loader task by the media
 * type stored in GalleryState. Three parallel lists, indexed by page position, track each page's
 * item, its loaded path (null until ready) and whether a load has been submitted. A finished load
 * comes back through imageCallback, which records the path, pushes the image to the cast device if
 * that page is current or was requested, and hands the path to the base adapter. Access to
 * imageUrls is serialized by synchronizing on the list itself.
 */
package com.brivevio.caster.images;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivevio.caster.R;
import com.brivevio.caster.playback.GalleryImageBridge;
import com.brivevio.caster.cloud.files.CloudResolver;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.images.loaders.RemoteImageTask;
import com.brivevio.caster.images.loaders.UriImageTask;
import com.brivevio.caster.images.loaders.UrlImageTask;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.animconfig.CastSession;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Retrieves remote image data and sends it along to be displayed by the media player
 * on the chromecast device.
 */
public class RemoteImageViewerActivity extends BaseImageViewerActivity {

    /**
     * Created with the activity and passed to every loader task.
     */
    private final Handler handler = new Handler();
    /**
     * Set to true once a load is submitted for a page, so onImageLoad does not submit a second
     * load for the same page.
     */
    private final ArrayList<Boolean> loadedFlags = new ArrayList<>();
    private final ArrayList<GalleryLoader.ImageItem> mediaItems2 = new ArrayList<>();
    /**
     * Holds null until the image for that page is loaded; read and written under its own lock.
     */
    private final ArrayList<String> imageUrls = new ArrayList<>();
    private ViewPager viewPager;

    /**
     * Executor instance. Declared as instance variable so we can shut it down
     * as needed.
     */
    private ExecutorService executor;
    /**
     * Selects the task class that startLoad uses.
     */
    private byte loaderType;
    /**
     * Taken from GalleryState's title and passed only to RemoteImageTask.
     */
    private String serverAddress;
    /**
     * A value of -1 means no page is waiting to be shown on the cast device.
     */
    private int pendingPosition = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // super.onCreate may already reach bindSearchListeners and onMediaChanged through
        // initViewer; the lists are field-initialized, so they exist by then.
        super.onCreate(savedInstanceState);

        // init the thread loader fixed pool
        executor = Executors.newFixedThreadPool(2);

        final GalleryState instance = GalleryState.getInstance();
        loaderType = instance.getMediaType();
        serverAddress = instance.getTitle();
        viewPager = (ViewPager) findViewById(R.id.image_viewer_pager);

        // check if we're showing a specific image.
        final Intent intent = getIntent();

        // The extra is removed after reading, so a later read of this intent finds no show
        // request.
        if (intent != null && intent.hasExtra("imageviewer:showimage")) {

            pendingPosition = intent.getIntExtra("imageviewer:showimage", -1);
            intent.removeExtra("imageviewer:showimage");
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        final ExecutorService service = executor;

        if (service != null) {

            // Queued or running loads are not interrupted here; the pool only stops accepting new
            // tasks.
            service.shutdown();
        }
    }

    /**
     * Populates the item, path and loaded-flag lists and hands the items to the pager.
     */
    @Override
    public void bindSearchListeners() {

        // The lists are cleared so a repeat call refills them rather than appending to old data.
        mediaItems2.clear();
        loadedFlags.clear();
        imageUrls.clear();

        final GalleryLoader.ImageItem[] items = GalleryState.getInstance().getItems();

        if (items != null) {

            final int itemSize = items.length;
            // All three lists get one entry per item, with paths set to null and flags set to
            // FALSE, so any position indexes them consistently.
            final String[] imageUrlArray = new String[itemSize];

            for (int i = 0; i < itemSize; i++) {

                imageUrlArray[i] = null;
            }

            final Boolean[] loadedFlagsArray = new Boolean[itemSize];

            for (int i = 0; i < itemSize; i++) {

                loadedFlagsArray[i] = Boolean.FALSE;
            }

            Collections.addAll(mediaItems2, items);
            Collections.addAll(imageUrls, imageUrlArray);
            Collections.addAll(loadedFlags, loadedFlagsArray);
        }

        // Called even for null items; the base class then leaves the pager unset.
        setItems(items);
    }

    /**
     * Trigger the loading element when the item is flipped into view.
     */
    @Override
    public void onImageLoad(final int position, final ImageView imageView, final ProgressBar loadingIndicator) {

        if (position >= 0 && position < mediaItems2.size()) {

            synchronized (imageUrls) {

                // An already-loaded path goes straight to the callback without downloading again.
                if (imageUrls.get(position) != null) {

                    imageCallback.onImageReady(imageUrls.get(position), position, imageView, loadingIndicator);

                } else if (!loadedFlags.get(position)) {

                    final GalleryLoader.ImageItem item = mediaItems2.get(position);

                    // For type 4 the path is first resolved to a URL by CloudResolver, and the
                    // load starts inside its callback.
                    if (loaderType == 4) {

                        CloudResolver.resolveUrl(mediaItems2.get(position).path, new CloudResolver.CloudUrlCallback() {

                            @Override
                            public void onUrlResolved(final String url) {

                                startLoad(position, url, imageView, loadingIndicator);
                            }
                        });

                    } else {

                        startLoad(position, item.path, imageView, loadingIndicator);
                    }
                }
            }
        }
    }

    /**
     * Triggers the executor to start the download.
     */
    public void startLoad(final int position, final String path, final ImageView imageView, final ProgressBar loadingIndicator) {

        // A pool shut down by onDestroy is replaced, so a late request can still submit its task.
        if (executor.isShutdown()) {

            executor = Executors.newFixedThreadPool(2);
        }

        final GalleryLoader.ImageItem item = mediaItems2.get(position);

        // Types 1 and 4 load the given path as a URL, type 2 loads through serverAddress, and type
        // 3 uses the item's uri and ignores path. Any other type submits nothing but is still
        // marked loaded.
        if (loaderType != 1 && loaderType != 4) {

            if (loaderType == 2) {

                final RemoteImageTask task = new RemoteImageTask(this, handler, path, position, serverAddress, imageView, loadingIndicator, imageCallback);
                executor.submit(task);

            } else if (loaderType == 3) {

                final UriImageTask task = new UriImageTask(this, handler, item.uri, position, imageView, loadingIndicator, imageCallback);
                executor.submit(task);
            }

        } else {

            final UrlImageTask task = new UrlImageTask(this, handler, path, position, imageView, loadingIndicator, imageCallback);
            executor.submit(task);
        }

        loadedFlags.set(position, true);
    }

    /**
     * Interface used to call down the loaded paths so that we can track the path and data.
     */
    public interface ImageLoadCallback {

        void onImageReady(final String path, final int position, final ImageView image, final ProgressBar loadingIndicator);
    }

    /**
     * Called on successful load of the file to the view.
     */
    private final ImageLoadCallback imageCallback = new ImageLoadCallback() {

        @Override
        public void onImageReady(final String path, final int position, final ImageView image, final ProgressBar spinner) {

            // Null paths and positions outside the list are dropped.
            if (path != null && position >= 0 && position < imageUrls.size()) {

                synchronized (imageUrls) {

                    imageUrls.set(position, path);
                }

                // For example, if the intent asked for page 5 while the pager shows page 0,
                // loading page 5 sends it to the cast device and clears the request.
                if ((pendingPosition >= 0 && pendingPosition == position) || position == viewPager.getCurrentItem()) {

                    MediaItem mediaItem = new MediaItem();

                    // Falls back to an empty MediaItem when the position or item is missing.
                    if (position < mediaItems2.size()) {

                        final GalleryLoader.ImageItem item = mediaItems2.get(position);

                        if (item != null) {

                            mediaItem = MediaItem.fromGalleryItem(item);
                        }
                    }

                    onMediaChanged(position, mediaItem);
                    pendingPosition = -1;
                }

                // The loaded path is always passed on to the base adapter so the page can show it.
                loadImage(position, path, image, spinner);
            }
        }
    };

    /**
     * Allows for showing individual pages on the chromecast side.
     */
    @Override
    protected void onMediaChanged(final int position, final MediaItem item) {

        if (CastSession.getInstance().isCasting()) {

            synchronized (imageUrls) {

                // An out-of-range position means items are still loading, so the request is kept
                // as pendingPosition. A page in range with no path yet sends nothing here;
                // imageCallback sends it when it finishes, if it is then current or pending.
                if (position >= 0 && position < imageUrls.size()) {

                    final String path = imageUrls.get(position);

                    if (path != null && path.length() > 0) {

                        // check if we will even be able to cast.
                        final String[] serverList = app.getLocalAddresses();
                        // This local variable shadows the serverAddress field, which is only used
                        // by the loader tasks.
                        String serverAddress = "";

                        if (serverList != null && serverList.length > 0) {

                            serverAddress = serverList[0];
                        }

                        if (serverAddress != null) {

                            MediaServiceController.getInstance().playWithName(this, path, 5);
                            // send the image over to the chromecast device.
                            final JSONObject nextImageReq = new JSONObject();

                            try {

                                // The path is URL-encoded, so "/a b.jpg" becomes "%2Fa+b.jpg" and
                                // is carried as a query parameter to the relay endpoint.
                                final String baseUrl = "http://" + serverAddress + ":" + Integer.toString(MediaServiceController.getInstance().getServerVersion()) + "/rly?path=";
                                nextImageReq.put("path", baseUrl + URLEncoder.encode(path, "UTF-8") + "&image=true&token=" + CastSession.getInstance().getToken());
                                nextImageReq.put("media", MediaItem.toJson(item));
                                GalleryImageBridge.showProxyImage(nextImageReq);

                            } catch (Exception e) {

                            }
                        }
                    }

                } else {

                    // the data is loading. Queue the show request.
                    pendingPosition = position;
                }
            }
        }
    }

    @Override
    public boolean updateOrientation() {

        // The base class passes this value to ImagePagerAdapter.
        return true;
    }

    @Override
    public boolean registerReceivers() {

        // Returning true makes the base class mark GalleryState as loading and skip sending the
        // full image set; pages are instead sent one at a time through onMediaChanged.
        return true;
    }

    /**
     * No top bar.
     */
    @Override
    public boolean hasTopBar() {

        return false;
    }

    @Override
    protected boolean supportsTranslucentBars() {

        return false;
    }
}
