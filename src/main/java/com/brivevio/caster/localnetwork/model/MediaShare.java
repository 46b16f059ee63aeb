/*
 * Turns arrays of video, image and song query results into lists of immutable MediaShare records,
 * all bound to one NetworkSource. Each static factory walks its array in order and passes each
 * item's fields, together with the common shareName, to the private constructor. It then returns a
 * new ArrayList. The constructor is the one place where the path is normalized.
 */
package com.brivevio.caster.localnetwork.model;

import android.support.annotation.NonNull;

import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.videos.VideoQuery;

import java.util.ArrayList;
import java.util.List;

public class MediaShare {
    @NonNull
    public final String key;
    @NonNull
    public final String title;
    @NonNull
    public final String detail;
    @NonNull
    public final String path;
    public final long timestamp;
    @NonNull
    public final NetworkSource source;


    private MediaShare(@NonNull String key, @NonNull String title, @NonNull String description,
                       @NonNull String path, @NonNull NetworkSource source, long timestamp) {
        this.key = key;
        this.title = title;
        this.detail = description;
        this.source = source;
        this.timestamp = timestamp;
        // Drops one trailing slash: "Music/" becomes "Music", "a//" becomes "a/", and an empty
        // path stays empty. A null path would throw here, which is why it is @NonNull.
        this.path = (path.length() > 0 && path.charAt(path.length() - 1) == '/' ?
                path.substring(0, path.length() - 1) : path);
    }


    /**
     * Collect and translate video queries to shares
     *
     * @param videos      queried
     * @param networkItem destination
     * @param shareName   share name
     * @return transformed
     */
    public static List<MediaShare> fromVideos(@NonNull VideoQuery.Video[] videos,
                                              @NonNull NetworkSource networkItem,
                                              @NonNull String shareName) {
        // An empty array yields an empty list, but a null array throws at the for-each despite the
        // annotation.
        final List<MediaShare> shares = new ArrayList<>();
        for (VideoQuery.Video video : videos) {
            // The shareName argument fills the path field, so every share built by one call
            // carries the same path.
            shares.add(new MediaShare(video.fileName, video.path, video.title,
                    shareName, networkItem, video.size));
        }
        return shares;
    }


    /**
     * Collect and translate images to shares
     *
     * @param items       queried
     * @param networkItem destination
     * @param shareName   share name
     * @return transformed
     */
    public static List<MediaShare> fromGalleryItems(@NonNull GalleryLoader.ImageItem[] items,
                                                    @NonNull NetworkSource networkItem,
                                                    @NonNull String shareName) {
        final List<MediaShare> shares = new ArrayList<>();
        for (GalleryLoader.ImageItem item : items) {
            // Image items supply no key, so an empty string is passed, and the item's path and
            // name fill the next two slots.
            shares.add(new MediaShare("", item.path, item.name,
                    shareName, networkItem, item.size));
        }
        return shares;
    }


    /**
     * Collect and translate music queries to shares
     *
     * @param items       queried
     * @param networkItem destination
     * @param shareName   share name
     * @return transformed
     */
    public static List<MediaShare> fromSongs(@NonNull MediaQueries.MediaItem[] items,
                                             @NonNull NetworkSource networkItem,
                                             @NonNull String shareName) {
        final List<MediaShare> shares = new ArrayList<>();
        for (MediaQueries.MediaItem item : items) {
            // Songs use their title as the key, and their file size fills the final long argument.
            shares.add(new MediaShare(item.title, item.path, item.description,
                    shareName, networkItem, item.fileSize));
        }
        return shares;
    }
}
