/*
 * Shows a gallery in a ViewPager and keeps cast, playback and notification state in step with the
 * page on screen. The pager is built in initViewer, either from onCreate when storage permission
 * is already granted or later from onDataReady. Subclasses supply items through
 * bindSearchListeners, which calls setItems, and fill each page through onImageLoad, which calls
 * loadImage. On every page selection, applyCastState records the position in GalleryState,
 * refreshes the playback state and the notification, and calls the subclass's onMediaChanged hook.
 * While casting, and only when the subclass's registerReceivers returns false, the whole image set
 * is sent once to the cast device.
 */
package com.brivevio.caster.images;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.playback.GalleryImageBridge;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.services.media.MediaServices;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.brivevio.caster.services.media.control.MediaState;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the image viewer activities.
 */
public abstract class BaseImageViewerActivity extends BaseActivity {

    private ImagePagerAdapter imagePagerAdapter;
    private GalleryLoader.ImageItem[] mediaItems;
    private String[] pageUrls;
    private int currentPosition;
    private boolean imageSetSent = false;
    private boolean viewerReady = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Android requires requestWindowFeature before any content is added, so this call must
        // stay ahead of setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_viewer);

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            // Restoring the flag keeps a recreated activity from sending the image set to the cast
            // device a second time.
            imageSetSent = savedInstanceState.getBoolean("imageSetSent");
        }

        // The starting page comes from the shared GalleryState singleton; applyCastState writes it
        // back on every page change.
        currentPosition = GalleryState.getInstance().getPosition();

        // Without permission the viewer is not built here; onDataReady builds it later.
        if (GeneralUtils.hasStoragePermission(this)) {

            initViewer();
        }

        if (CastSession.getInstance().isCasting()) {

            MediaNotificationManager.getInstance().cancelNotification(this);
        }
    }

    @Override
    protected void onCastModeChanged(final int type, final int result) {

        // Only change type 4 re-sends the image set, and the result argument is ignored.
        if (type == 4) {

            initAds();
        }
    }

    @Override
    protected void onDataReady() {

        // The viewerReady guard stops a second build when onCreate has already run initViewer.
        if (!viewerReady) {

            initViewer();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putBoolean("imageSetSent", imageSetSent);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (imagePagerAdapter != null) {

            imagePagerAdapter.shutdown();
        }
    }

    /**
     * Returns {width, height} of the screen less a 32dp margin and the system bars. For example,
     * on a 1080x1920 screen where dipToPx(32) is 96, the navigation bar is 0 wide and 144 high,
     * and the status bar is 72, this gives {984, 1608}.
     */
    private int[] computeImageSize() {

        final int[] screenSize = ScreenUtils.getScreenSize(this, getWindowManager());
        return new int[]{
                screenSize[0] - dipToPx(32) - getNavigationBarWidth(),
                screenSize[1] - dipToPx(32) - getNavigationBarHeight() - getStatusBarHeight()};
    }

    /**
     * Sets the initial pager items and sends initialization to Chromecast.
     */
    void setItems(final GalleryLoader.ImageItem[] items) {

        // Null items leave the pager and cast state untouched.
        mediaItems = items;

        if (mediaItems != null) {

            // The set is sent at most once per activity, including across recreation through the
            // saved flag, and only for subclasses whose registerReceivers returns false. The flag
            // is set even when initAds sends nothing because no cast session is active.
            if (!imageSetSent) {

                if (!registerReceivers()) {

                    initAds();
                    imageSetSent = true;
                }
            }

            final int size = mediaItems.length;
            // Every page starts with a null URL. The array length matches the items, and
            // applyCastState bounds-checks positions against it.
            pageUrls = new String[size];

            for (int i = 0; i < size; i++) {

                pageUrls[i] = null;
            }

            // This rebuilds the adapter even if refreshViewer already created one, and it shuts
            // the old one down.
            setupPager();
            applyCastState(currentPosition);
        }
    }

    /**
     * Passes image paths to the adapter for loading into the views.
     */
    void loadImage(final int position, final String path, final ImageView image, final ProgressBar loadingIndicator) {

        if (imagePagerAdapter != null) {

            // The call does nothing until setupPager has created the adapter.
            imagePagerAdapter.setItemPath(position, path, image, loadingIndicator);
        }
    }

    /**
     * Connects the listener elements.
     */
    private final ImagePagerAdapter.OnItemLoadListener imageLoadListener = new ImagePagerAdapter.OnItemLoadListener() {

        // The adapter requests page content here, and the subclass answers by calling loadImage.
        @Override
        public void onItemRequested(final int position, final ImageView image, final ProgressBar loadingIndicator) {

            onImageLoad(position, image, loadingIndicator);
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {

            // Each newly selected page becomes the current position and is pushed to the cast,
            // playback and notification state.
            applyCastState(position);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {

        }
    };

    /**
     * Sets up the pager feature.
     */
    private void setupPager() {

        final int[] imageSize = computeImageSize();

        if (imageSize != null) {

            // The previous adapter is shut down before it is replaced, so its loading work does
            // not outlive it.
            if (imagePagerAdapter != null) {

                imagePagerAdapter.shutdown();
            }

            // construct the image pager.
            imagePagerAdapter = new ImagePagerAdapter(this, pageUrls, imageSize[0], imageSize[1], updateOrientation(), imageLoadListener, animationTimings);

            // bind the views. Set current to selected position as given by the global state.
            final ViewPager pager = (ViewPager) findViewById(R.id.image_viewer_pager);
            pager.setAdapter(imagePagerAdapter);
            // Clearing first stops repeated setupPager calls from stacking listeners, which would
            // run applyCastState several times per swipe.
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(pageChangeListener);
            // The pager opens at the position taken from GalleryState.
            pager.setCurrentItem(currentPosition);
        }
    }

    /**
     * Initializes the viewer.
     */
    private void initViewer() {

        // The flag is set first so that onDataReady cannot start a second build.
        viewerReady = true;
        // The subclass's registerReceivers result decides whether GalleryState is marked as
        // loading.
        GalleryState.getInstance().setLoading(registerReceivers());

        // The layout and pager are prepared before bindSearchListeners hands the subclass's items
        // to setItems.
        refreshViewer();
        bindSearchListeners();
    }

    /**
     * Refreshes the current view with the correct layout, and orientation.
     */
    private void refreshViewer() {

        final RelativeLayout actionContainer = (RelativeLayout) findViewById(R.id.activity_action_container);
        final ViewPager pager = (ViewPager) findViewById(R.id.image_viewer_pager);

        if (pager != null && actionContainer != null) {

            actionContainer.setBackgroundColor(ViewUtils.resolveColor(getResources(), R.color.alt_nearly_transparent_dark_bg));

            // check for a first run.
            if (imagePagerAdapter == null) {

                // On the first run there is no adapter yet, so one is created. Otherwise the
                // existing one only gets new image sizes, which keeps the current page.
                setupPager();

            } else {
                // resize the images in the pager.
                final int[] imageSize = computeImageSize();

                if (imageSize != null) {

                    try {

                        // The current item is passed so the adapter can resize the visible page;
                        // any exception thrown here is swallowed.
                        imagePagerAdapter.updateSizes(pager.getCurrentItem(), imageSize[0], imageSize[1]);

                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Sends the image set to the cast device.
     */
    private void initAds() {

        // Nothing is built or sent unless a cast session is active.
        if (CastSession.getInstance().isCasting()) {

            final JSONArray jsonImageArray = new JSONArray();
            final String[] address = app.getLocalAddresses();
            // The host is the first local address, or empty when there is none, and the port is
            // the value of getServerVersion. An item with id 42 gets a path ending
            // "/img/iid/42.jpg?token=" followed by the session token.
            final String baseUrl = "http://" + ((address != null && address.length > 0) ? address[0] : "") + ":" + Integer.toString(MediaServiceController.getInstance().getServerVersion()) + "/img/iid/";

            for (GalleryLoader.ImageItem item : mediaItems) {

                final JSONObject jsonPath = new JSONObject();

                try {

                    jsonPath.put("path", baseUrl + Long.toString(item.id) + ".jpg?token=" + CastSession.getInstance().getToken());

                } catch (JSONException e) {

                }

                jsonImageArray.put(jsonPath);
            }

            final JSONObject imageReq = new JSONObject();

            try {

                imageReq.put("data", jsonImageArray);
                // The receiver is told which index to open first, taken from the current pager
                // position.
                imageReq.put("init_pos", currentPosition);

            } catch (JSONException e) {

            }

            // Runs after the media service connects. It stores the items in MediaState, sends the
            // request built above, then reapplies the current page so the cast device shows it.
            final MediaServiceController.ServiceCallback callback = new MediaServiceController.ServiceCallback() {

                @Override
                public void onReady(final MediaServices mediaServices) {

                    MediaState.getInstance().setGalleryItems(mediaItems);
                    GalleryImageBridge.sendImageSet(imageReq);
                    applyCastState(currentPosition);
                }
            };

            MediaServiceController.getInstance().connectService(this, callback, 1);
        }
    }

    /**
     * Adjusts playback state information when the position has changed.
     */
    private void applyCastState(final int position) {

        // Out-of-range or pre-setItems positions are ignored. mediaItems has the same length as
        // pageUrls, so indexing it here stays in range.
        if (pageUrls != null && position >= 0 && position < pageUrls.length) {

            currentPosition = position;
            // Two different PlaybackState2 classes are used: the notification package's one is
            // reset and given title, URL and artwork, while the imported playback2 one only
            // receives state 1.
            com.brivevio.caster.notification.PlaybackState2.getInstance().reset();
            GalleryState.getInstance().setPosition(position);
            PlaybackState2.getInstance().setState((byte) 1, this);

            com.brivevio.caster.notification.PlaybackState2.getInstance().setTitle(mediaItems[position].thumbnailPath);
            com.brivevio.caster.notification.PlaybackState2.getInstance().setUrl(getResources().getString(R.string.home_item_gallery));
            com.brivevio.caster.notification.PlaybackState2.getInstance().setArtwork(null);

            final MediaItem mediaItem = MediaItem.fromGalleryItem(mediaItems[position]);
            // This subclass hook is where each subclass sends the newly selected image to the cast
            // device.
            onMediaChanged(currentPosition, mediaItem);

            MediaNotificationManager.getInstance().showMedia(this, MediaItem.fromGalleryItem(mediaItems[position]), true, null);
        }
    }

    /**
     * Overwrites the title getter.
     */
    @Override
    public String getWindowTitle() {

        // The title is the file name of the current item's path, for example "a.jpg" for
        // "/sdcard/DCIM/a.jpg". It is an empty string when the path is null or empty, and the
        // gallery label when there is no valid current item.
        if (mediaItems != null && currentPosition >= 0 && currentPosition < mediaItems.length) {

            return mediaItems[currentPosition].path != null && mediaItems[currentPosition].path.length() > 0 ? (new File(mediaItems[currentPosition].path)).getName() : "";
        }

        return getResources().getString(R.string.home_item_gallery);
    }

    @Override
    public boolean isMediaAvailable() {

        return false;
    }

    @Override
    public boolean isModeSupported(final byte mode) {

        return false;
    }

    @Override
    public boolean hasPlayableQueue() {

        return false;
    }

    /*
    abstract members that may differ in execution between sub classes
     */
    protected abstract void bindSearchListeners();

    /**
     * These hooks are the subclass's part of the flow: onImageLoad answers adapter requests,
     * onMediaChanged follows page changes, updateOrientation is passed to the adapter, and
     * registerReceivers selects loading mode and whether the full set is sent.
     */
    protected abstract void onImageLoad(final int position, final ImageView image, final ProgressBar loadingIndicator);

    protected abstract void onMediaChanged(final int position, final MediaItem item);

    protected abstract boolean updateOrientation();

    protected abstract boolean registerReceivers();

    /**
     * Empty call.
     */
    @Override
    @SuppressLint("NewApi")
    @TargetApi(21)
    public void refreshLayout() {

    }

    /**
     * Always false.
     */
    @Override
    protected boolean isCastEnabled() {

        // Cast controls are reported as disabled for these viewers.
        return false;
    }

    @Override
    protected byte getCastMode() {

        return 0;
    }

    @Override
    public int getCastIconRes() {

        return R.drawable.cast_button;
    }

    @Override
    public int getCastConnectedIconRes() {

        return R.drawable.cast_connected_light;
    }
}
