package com.brivevio.caster.images;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivevio.caster.playback.GalleryImageBridge;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.gallerystate.GalleryState;

import org.json.JSONObject;

/**
 * Shows local images from the device's local storage.
 */
public class LocalImageViewerActivity extends BaseImageViewerActivity {

    /**
     * This field hides the base class's private field of the same name. This copy is the one
     * onImageLoad indexes.
     */
    private GalleryLoader.ImageItem[] mediaItems;

    /**
     * Loads the gallery items and hands them to the pager.
     */
    @Override
    protected void bindSearchListeners() {

        // A null result passes through to setItems, which then skips pager setup.
        mediaItems = GalleryState.getInstance().getItems();
        setItems(mediaItems);
    }

    /**
     * Start loading the image as determined by position.
     */
    @Override
    public void onImageLoad(final int position, final ImageView imageView, final ProgressBar loadingIndicator) {

        // load the image.
        loadImage(position, mediaItems[position].path, imageView, loadingIndicator);
    }

    /**
     * Sends the next image to show to the cast device.
     */
    @Override
    public void onMediaChanged(final int position, final MediaItem item) {

        final JSONObject nextImageReq = new JSONObject();

        try {

            // The page index is sent with the media JSON so the cast side can show that gallery
            // entry.
            nextImageReq.put("index", position);
            nextImageReq.put("media", MediaItem.toJson(item));
            GalleryImageBridge.showGalleryImage(nextImageReq);

        } catch (Exception e) {

        }
    }

    @Override
    public boolean updateOrientation() {

        return false;
    }

    @Override
    public boolean registerReceivers() {

        // Returning false lets setItems send the whole image set and marks GalleryState as not
        // loading.
        return false;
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
