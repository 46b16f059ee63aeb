package com.brivevio.caster.services.media.control;

import android.net.Uri;

import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.music.browse.MediaQueries;

/**
 * holds the current media state and the available tracks.
 */
public class MediaState {

    // track info and current file-name
    private MediaQueries.Filter[] audioTracks;
    private MediaQueries.MediaItem[] videoTracks;
    /**
     * Every field starts null, so each getter returns null until its setter has run.
     */
    private String artworkUrl, title, mediaTitle, mediaSubtitle;
    private Uri mediaUri;
    private GalleryLoader.ImageItem[] galleryItems;

    // we only ever want 1 instance of our MediaState.
    private final static MediaState INSTANCE = new MediaState();

    private MediaState() {
        super();
    }

    /**
     * gets the singleton instance of this object.
     * @return singleton instance.
     */
    public synchronized static MediaState getInstance() {
        return MediaState.INSTANCE;
    }

    /**
     * gets the title of the current media.
     * @return name of media.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * sets the current playing title.
     * @param title title to set.
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * gets media URI if any.
     * @return URI or null if none.
     */
    public Uri getMediaUri() {
        return this.mediaUri;
    }

    /**
     * sets the media URI for the file to be served.
     * @param uri media URI if any.
     */
    public void setMediaUri(final Uri uri) {
        this.mediaUri = uri;
    }

    /**
     * gets album artwork if any.
     * @return artwork if any.
     */
    public String getArtworkUrl() {
        return this.artworkUrl;
    }

    /**
     * gets the name of the audio track by the position given.
     * @param position position of audio that has been selected.
     * @return name of audio found in position index.
     */
    public String getAudioNameById(final int position) {
        // Returns "" when the array is null, when no track matches, or when reading an element
        // throws, for example on a null entry.
        String result = "";
        try {
            final int len = audioTracks != null ? audioTracks.length : 0;
            for (int x=0; x<len; x++) {
                // Matches on the track's position field, not its index in the array. The first
                // match wins.
                if (audioTracks[x].position == position) {
                    result = audioTracks[x].label;
                    break;
                }
            }
        } catch (Exception im) {
            // ignore
        }
        return result;
    }

    /**
     * gets the video name by the position given.
     * @param position position to find video in.
     * @return name of video in position index.
     */
    public String getVideoNameByIndex(final int position) {
        String result = "";
        final int len = videoTracks != null ? videoTracks.length : 0;
        // Looks up by array index. An empty array or an out-of-range index yields "".
        if (len > 0 && position >= 0 && position < len) {
            result = videoTracks[position].path;
        }
        return result;
    }

    /**
     * get the name of the video track by the id given.
     * @param id id of video that has been selected.
     * @return name of video found in position index.
     */
    public String getVideoNameById(final long id) {
        String result = "";
        final int len = videoTracks != null ? videoTracks.length : 0;
        for (int x=0; x<len; x++) {
            // The first item whose mediaId equals id wins. If none matches, the result is "".
            if (videoTracks[x].mediaId == id) {
                result = videoTracks[x].path;
                break;
            }
        }
        return result;
    }

    /**
     * gets the video URI by the hash given.
     * @param hash Integer hash of the URI used to perform the lookup.
     * @return URI for video.
     */
    public Uri getVideoUriByHash(final String hash) {
        Uri result = null;
        if (hash != null && videoTracks != null) {
            for(MediaQueries.MediaItem item : videoTracks) {
                // The hash is compared with the decimal text of uri.hashCode(), so a hash of -12
                // must be passed as "-12". Null items and null URIs are skipped.
                if (item != null && item.uri != null
                        && hash.equals(Integer.toString(item.uri.hashCode()))) {
                    result = item.uri;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * sets the audio tracks currently available.
     * @param tracks potential list of tracks.
     */
    public void setAudioTracks(final MediaQueries.Filter[] tracks) {
        // Stores the array reference as given, and a null array is accepted.
        this.audioTracks = tracks;
    }

    /**
     * sets the video tracks currently available.
     * @param tracks potential list of video tracks.
     */
    public void setVideoTracks(final MediaQueries.MediaItem[] tracks) {
        this.videoTracks = tracks;
    }

    /**
     * sets the artwork if any.
     * @param url potential URL to artwork or null if none is applicable.
     */
    public void setArtworkUrl(final String url) {
        this.artworkUrl = url;
    }

    public String getMediaTitle() {
        return this.mediaTitle;
    }

    /**
     * sets the current playing title.
     * @param title title to set.
     */
    public void setMediaTitle(final String title) {
        this.mediaTitle = title;
    }

    public String getMediaSubtitle() {
        return this.mediaSubtitle;
    }

    /**
     * sets the current playing subtitle.
     * @param title subtitle to set.
     */
    public void setMediaSubtitle(final String title) {
        this.mediaSubtitle = title;
    }

    /**
     * @return items to be displayed in a slideshow.
     */
    public GalleryLoader.ImageItem[] getGalleryItems() {
        return galleryItems;
    }

    /**
     * sets the gallery items for slideshows.
     * @param items gallery items.
     */
    public void setGalleryItems(final GalleryLoader.ImageItem[] items) {
        this.galleryItems = items;
    }
}
