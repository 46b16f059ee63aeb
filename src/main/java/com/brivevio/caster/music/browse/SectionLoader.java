/*
 * Builds, on whatever thread runs it, one flat list for the music browser from the artist, album,
 * playlist and song results that match the filter. Each non-empty category gets a header row
 * followed by its rows, each row flagged as a favorite or not. The array is sized first and then
 * filled in the fixed order artists, albums, playlists, songs. The finished array, or null when
 * nothing matched or no context is held, is posted through the handler so the listener receives it
 * on the handler's thread.
 */
package com.brivevio.caster.music.browse;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.SparseIntArray;

import com.brivevio.caster.R;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.MusicBrowserActivity;
import com.brivevio.caster.userdata.storage.FavoritesStore;

/**
 * The primary browser section loader
 *
 */
public final class SectionLoader implements Runnable {
    private final MusicBrowserActivity.TracksCallback listener; // the callback listener
    private final Handler handler;    // handler from main thread
    private final Context context;    // context from parent
    /**
     * Passed unchanged to each of the four category queries; what counts as a match is decided by
     * MediaQueries.getFilteredMediaItems.
     */
    private final String filter;

    /**
     * @param context
     * a context instance used to query media
     *
     * @param handler
     * the handler from the main class
     *
     * @param listener
     * the listener invoked once tracks are loaded
     *
     * @param filter
     * the filter used to filter a list of items
     */
    public SectionLoader(final Context context, final String filter, final Handler handler, final MusicBrowserActivity.TracksCallback listener) {
        super();
        this.context = context;
        this.handler = handler;
        this.listener = listener;
        this.filter = filter;
    }

    @Override
    public void run() {

        // filtered sections list
        final MediaQueries.MediaItem[] sections;
        final Context context = this.context;

        if (context != null) {

            // get tracks (total)
            final MediaQueries.MediaItem[] songs =      MediaQueries.getFilteredMediaItems(context, (byte) 0, 0l, filter, false);
            // The lengths below are read without null checks, so each query must return an array,
            // possibly empty, and never null.
            final MediaQueries.MediaItem[] artists =    MediaQueries.getFilteredMediaItems(context, (byte) 1, 0l, filter, false);
            final MediaQueries.MediaItem[] albums =     MediaQueries.getFilteredMediaItems(context, (byte) 2, 0l, filter, false);
            final MediaQueries.MediaItem[] playlists =  MediaQueries.getFilteredMediaItems(context, (byte) 4, 0l, filter, false);

            // get sizes (total)
            final int songsLength =       songs.length;
            final int artistsLength =     artists.length;
            final int albumsLength =      albums.length;
            final int playlistsLength =   playlists.length;

            // section counters
            int position;
            // Worked example: 3 songs, 2 artists, 0 albums and 1 playlist give 6 rows plus 3
            // headers, so 9 slots. Each fill block below writes exactly one header and its rows,
            // so these header rules and those blocks must stay in step, or the array ends with
            // null slots or overflows.
            int trackCount = songsLength +
                    artistsLength +
                    albumsLength +
                    playlistsLength;

            // one header per non-empty section
            if (songsLength > 0)       ++trackCount;
            if (artistsLength > 0)     ++trackCount;
            if (albumsLength > 0)      ++trackCount;
            if (playlistsLength > 0)   ++trackCount;

            // Zero only when all four queries came back empty; the listener then receives null
            // rather than an empty array.
            if (trackCount > 0) {

                // get audio favorites
                final MediaItem[] albumFavorites = FavoritesStore.loadEntries(context, (byte) 3, false);
                // The byte values passed to loadEntries differ from the section codes written into
                // rating: albums 3 vs 6, artists 4 vs 5, playlists 5 vs 8, tracks 2 vs 0.
                final MediaItem[] artistFavorites = FavoritesStore.loadEntries(context, (byte) 4, false);
                final MediaItem[] playlistFavorites = FavoritesStore.loadEntries(context, (byte) 5, false);
                final MediaItem[] trackFavorites = FavoritesStore.loadEntries(context, (byte) 2, false);

                final Resources resources = context.getResources();

                // initialize array
                sections = new MediaQueries.MediaItem[trackCount];

                // initialize counts
                final SparseIntArray sectionCounts = new SparseIntArray();

                // Running write index: it advances once per header and once per row, and after the
                // last block it equals trackCount.
                position = 0;

                // add artists
                if (artistsLength > 0) {

                    // artist section
                    sections[position] = new MediaQueries.MediaItem();
                    // Header rows are new items with playing set to true, a localized title, and a
                    // subtitle of the count in parentheses, for example "(2)" for two artists.
                    sections[position].playing = true;
                    sections[position].title = getSectionTitle(resources, (byte) 5);
                    sections[position].subtitle = "(" + Integer.toString(artistsLength) + ')';
                    ++position; // increment position

                    // get item count
                    final int len = artists.length;
                    for (int i = 0; i < len; i++) {
                        // The queried artist instances themselves are stored and mutated in place.
                        // selected is set, rating gets section code 5, and expanded gets the
                        // favorite flag. albumId is overwritten by a per-artist lookup, which
                        // costs one extra query per artist.
                        sections[position] = artists[i];
                        sections[position].selected = true;
                        sections[position].rating = 5;
                        sections[position].expanded = FavoritesStore.containsId(artistFavorites, sections[position].mediaId);
                        sections[position].albumId = MediaQueries.getArtistAlbumId(context, artists[i].mediaId);
                        ++position;
                    }
                    sectionCounts.put(5, artistsLength);
                }

                // add albums
                if (albumsLength > 0) {

                    // album section
                    sections[position] = new MediaQueries.MediaItem();
                    sections[position].playing = true;
                    sections[position].title = getSectionTitle(resources, (byte) 6);
                    sections[position].subtitle = "(" + Integer.toString(albumsLength) + ')';
                    ++position;

                    // get item count
                    final int len = albums.length;

                    for (int i = 0; i < len; i++) {
                        sections[position] = albums[i];
                        sections[position].selected = true;
                        sections[position].rating = 6;
                        // Albums keep the albumId they were queried with; only the selected flag,
                        // section code 6 and the favorite flag are written onto them.
                        sections[position].expanded = FavoritesStore.containsId(albumFavorites, sections[position].mediaId);
                        ++position;
                    }
                    sectionCounts.put(6, albumsLength);
                }

                // add playlists
                if (playlistsLength > 0) {

                    // playlist section
                    sections[position] = new MediaQueries.MediaItem();
                    sections[position].playing = true;
                    sections[position].title = getSectionTitle(resources, (byte) 8);
                    sections[position].subtitle = "(" + Integer.toString(playlistsLength) + ')';
                    ++position;

                    // get item count
                    final int len = playlists.length;

                    for (int i = 0; i < len; i++) {
                        sections[position] = playlists[i];
                        sections[position].selected = true;
                        sections[position].rating = 8;
                        sections[position].expanded = FavoritesStore.containsId(playlistFavorites, sections[position].mediaId);
                        // As with artists, albumId is replaced by a lookup for each playlist, so
                        // large playlist counts mean one extra query per row.
                        sections[position].albumId = MediaQueries.getPlaylistAlbumId(context, playlists[i].mediaId);
                        ++position;
                    }

                    sectionCounts.put(8, playlistsLength);
                }

                // add songs
                if (songsLength > 0) {

                    // track section
                    sections[position] = new MediaQueries.MediaItem();
                    sections[position].playing = true;
                    sections[position].title = getSectionTitle(resources, (byte) 0);
                    sections[position].subtitle = "(" + Integer.toString(songsLength) + ')';
                    ++position;

                    // get item count
                    final int len = songs.length;

                    // Songs are queried first but placed last, after artists, albums and
                    // playlists.
                    for (int i = 0; i < len; i++) {
                        sections[position] = songs[i];
                        sections[position].selected = true;
                        sections[position].rating = 0;
                        sections[position].expanded = FavoritesStore.containsId(trackFavorites, sections[position].mediaId);
                        ++position;
                    }

                    // store position counter
                    sectionCounts.put(0, songsLength);
                }
            }
            else {
                sections = null;
            }

        } else {
            sections = null;
        }

        // When no handler was given, the result is discarded and the listener is never called.
        // Otherwise the callback runs on the handler's thread, and a null listener is simply
        // skipped there.
        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // sections can be null here, either because there was no context or
                        // because no category had any rows.
                        listener.onTracksLoaded(sections);
                    }
                }
            });
        }
    }

    /**
     * Gets a section title
     *
     * @param resources
     * the resources from the context chain
     *
     * @param type
     * the section type
     *
     */
    private static String getSectionTitle(final Resources resources, final byte type) {

        // Maps a section code to its localized title: 0 songs, 5 artists, 6 albums, and both 7 and
        // 8 playlists. Any other code yields an empty string.
        if (type == 0) {
            return resources.getString(R.string.audio_sort_songs);
        } else
        if (type == 6) {
            return resources.getString(R.string.audio_sort_albums);
        } else
        if (type == 5) {
            return resources.getString(R.string.audio_sort_artists);
        } else
        if (type == 7) {
            return resources.getString(R.string.audio_sort_playlists);
        } else
        if (type == 8) {
            return resources.getString(R.string.audio_sort_playlists);
        }
        return "";
    }
}
