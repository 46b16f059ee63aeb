package com.brivevio.caster.music.browse;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.util.TimeUtils;

/**
 * Fills subtitle and duration text for browse items, and loads the year tag off the calling
 * thread.
 */
public class MusicDetails {

    /**
     * Fills the subtitle and duration of the supplied item
     * with content related to it
     *
     * @param context
     * a context instance required for querying
     *
     * @param item
     * the media item the subtitle is to be applied to.  This instance
     * will directly mutated by this method.
     *
     * @param source
     * the queried item whose album and artist are used for
     * single entries.
     *
     * @return
     * the supplied {@link MediaItem} instance with content applied
     * to the items subtitle field.
     */
    public static MediaItem fillSubtitle(@NonNull final Context context, final MediaItem item, final MediaQueries.MediaItem source) {
        // A null item is returned unchanged as null.
        if (item != null) {
            // group 4 gets an album count plus a track count and total duration over all its
            // albums.
            if (item.group == 4) {

                // get all albums for this item
                final MediaQueries.MediaItem[] albumList = MediaQueries.getMediaItems(context, (byte) 5, item.id, true);
                // Two levels of queries: the albums first, then the tracks of each album by its
                // mediaId.
                final Resources resources = context.getResources();
                int millis = 0;
                int tracks = 0;

                // A null album list leaves subtitle and duration untouched.
                if (albumList != null) {

                    // get length of album list
                    item.secondary = resources.getString(R.string.count_albums, Integer.toString(albumList.length)) + " - ";

                    for (final MediaQueries.MediaItem albumItem : albumList) {
                        final MediaQueries.MediaItem[] mediaList = MediaQueries.getMediaItems(context, (byte) 6, albumItem.mediaId, true);

                        // add track length
                        tracks += mediaList.length;

                        // acquire duration
                        for (final MediaQueries.MediaItem info : mediaList) {
                            // Durations are summed as int milliseconds. 2,147,483,647 ms is about
                            // 596 hours.
                            millis += TimeUtils.parseDuration(info.duration);
                        }
                    }

                    // update subtitle
                    item.secondary += resources.getString(R.string.count_songs, Integer.toString(tracks));
                    item.duration = TimeUtils.formatDuration(millis);
                }
            }
            else
            // collections: item count and total duration
            if ((item.group == 3) || (item.group == 6) || (item.group == 5)) {

                // Maps the item type to a query method: 6 gives 7, 5 gives 8, and 3 gives 6.
                final byte method = item.group == 6 ?
                        (byte) 7 :
                        item.group == 5 ?
                                (byte) 8 :
                                (byte) 6;

                final MediaQueries.MediaItem[] itemList = MediaQueries.getMediaItems(context, method, item.id, true);
                final Resources resources = context.getResources();
                int millis = 0;

                // query the track count if it's a collection
                if (itemList != null) {

                    // update media info
                    item.secondary = resources.getString(R.string.count_songs, Integer.toString(itemList.length));

                    // calculate duration
                    for (final MediaQueries.MediaItem child : itemList) {
                        millis += TimeUtils.parseDuration(child.duration);
                    }

                    // store value
                    item.duration = TimeUtils.formatDuration(millis);
                }

            }
            else
            // populate artist/album information
            if (item.group == 2) {
                // source is only read for group 2. With neither album nor artist present, the
                // subtitle is left as it was.
                if (!(source == null)) {
                    if (((source.album != null) && (source.album.length() > 0)) &&
                            ((source.artist != null) && (source.artist.length() > 0))) {
                        item.secondary = source.album + " - " + source.artist;
                    } else
                    if ((source.album != null) && (source.album.length() > 0)) {
                        item.secondary = source.album;
                    } else
                    if ((source.artist != null) && (source.artist.length() > 0)) {
                        item.secondary = source.artist;
                    }
                }
            }
        }

        // return the instance
        return item;
    }

    /**
     * Loads the year value for an audio file and broadcasts
     * it to the listener as a string
     *
     */
    public static class YearLoader implements Runnable {
        /**
         * All three fields may be null. A null handler means no result is delivered.
         */
        private final String dataPath;
        private final YearCallback callback;
        private final Handler handler;

        /**
         * @param handler
         * a handler from the calling thread
         *
         * @param dataPath
         * the path of the audio media file
         *
         * @param callback
         * the callback invoked with the year value
         */
        public YearLoader(final Handler handler, final String dataPath, final YearCallback callback) {
            super();
            this.dataPath = dataPath;
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void run() {

            // Stays "" if retrieval throws before assignment. A file without a year tag yields
            // null.
            String year = "";

            try {

                final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                // Failures in the retriever are swallowed, and the callback still receives the
                // current year value.
                mediaMetadataRetriever.setDataSource(dataPath);
                // Keeps only the leading four characters, e.g. "2004-05-01" becomes "2004".
                year = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

                // keep only the first four characters
                year = ((year != null) && (year.length() > 4)) ? year.substring(0, 4) : year;

                // free retriever
                mediaMetadataRetriever.release();

            } catch (final Exception ignored) {}

            // post value to main thread
            if (handler != null) {
                // A final copy is needed for capture by the posted Runnable.
                final String loadedYear = year;
                // Delivers on the handler's thread. Without a handler the callback is never
                // invoked.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onYearLoaded(loadedYear);
                        }
                    }
                });
            }
        }
    }

    /**
     * Answer back handler for delivery the loaded year value
     */
    public interface YearCallback {

        /**
         * @param year
         * the loaded year value.
         */
        void onYearLoaded(String year);
    }
}
