/*
 * Reads the device's audio library through MediaStore and turns the results into MediaItem objects
 * for a browsing screen, along with item counts and album ids used to find artwork. Every public
 * method first checks storage permission and, without it, returns a neutral value: -1 for ids and
 * counts, an empty array for lists. The browse entry point getFilteredMediaItems picks a
 * projection, URI, selection and sort from a numeric query kind, runs the query through either a
 * CursorLoader or a direct ContentResolver query, and maps each row to a MediaItem typed as track,
 * album, artist, playlist or genre. The art helpers walk an artist's, genre's or playlist's tracks
 * to reach an album id, and getAlbumArtPath confirms that the art file exists on disk. The
 * counters share two private helpers that differ in how they count and in what they return for an
 * empty result.
 */
package com.brivevio.caster.music.browse;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.CursorLoader;

import com.brivevio.caster.R;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless holder of static helpers and plain data types; nothing is cached between calls, so
 * each call queries MediaStore again and rechecks permission.
 */
public final class MediaQueries {

    /**
     * Mutable header for one level of a browse list: the item array, a position in it, a nesting
     * depth and the display strings, all set directly by callers.
     */
    public static final class MediaGroup {


        public byte type;
        public MediaItem[] items;
        public int index;
        public int depth;
        public String title;
        public String subtitle;

        /**
         * Makes a new group that keeps the header values (type, depth, title, subtitle) but starts
         * with no items and index 0, so the caller must fill items before the copy is used as a
         * list.
         */
        public final MediaGroup copy() {

            final MediaGroup group;

            group = new MediaGroup();
            group.type = this.type;
            // Items are not shared with the source group; the new group starts empty rather than
            // pointing at the same array.
            group.items = null;
            group.index = 0;
            group.depth = this.depth;
            group.title = this.title;
            group.subtitle = this.subtitle;
            return group;
        }

    }

    /**
     * One row of a browse list; the same class holds tracks, albums, artists, playlists and
     * genres, told apart by type, and the query code fills only the fields that its query kind
     * provides.
     */
    public static final class MediaItem {

        public boolean visible;
        public int position;
        public boolean selected;
        public boolean playing;
        public boolean expanded;
        public byte type; // 2 = track, 3 = album, 4 = artist, 5 = playlist, 6 = genre
        public byte flags;
        public byte rating;
        public long mediaId; // android media store id
        /**
         * What this holds depends on the query kind: the artist id for songs and album tracks, the
         * item's own id for artists, and the value of the row's _ID column for genre and playlist
         * members and artist albums.
         */
        public long parentId;
        public long genreId; // genre of the track, when known
        public long albumId; // album id used for art
        public long timestamp;

        public String album; // album of the track if applicable
        public Object tag;
        public String genre;
        public String sortKey;
        public String artist;
        public Uri uri;
        public String path; // path if applicable
        public String duration; // duration displayed
        public String title; // title of item (track, album, artist, playlist, genre)
        public String subtitle; // secondary line
        public String description;
        public String thumb; // artwork path of items from other sources
        public byte sortTag;
        public int proxyType;
        public boolean isFavourite;
        public long fileSize;

        /**
         * Starts the display strings and album as empty strings so they can be concatenated or
         * shown without null checks; other references such as artist, path, duration and uri stay
         * null until a query fills them.
         */
        public MediaItem() {

            title = "";
            subtitle = "";
            description = "";
            album = "";
            // -1 marks "no album"; getAlbumArtPath skips any id below zero, and resolveMediaId
            // hands this value back for tracks that never received an album id.
            albumId = -1;

        }

    }

    public static final class Filter {

        public int position;
        public String label;

    }

    /**
     * Resolves an album id that can be used to display art for the given entry.
     */
    public static long resolveMediaId(final Context context, final MediaItem item) {

        // -1 is returned unchanged when permission is missing, when the item type has no matching
        // branch result, or when a lookup finds no albums.
        long mediaId = -1;

        if (GeneralUtils.hasStoragePermission(context)) {

            // Type values follow MediaItem.type: 4 artist, 6 genre, 5 playlist, 3 album; any other
            // type, such as 2 for a track, uses the album id stored on the item.
            if (item.type == 4) {

                // artist, grab first album id
                final long[] resolvedAlbums;

                // The ids come back in the order of the track display names, so the first entry is
                // the album of the alphabetically first track, and this path does not check
                // whether that album has art; getArtistAlbumId does check.
                resolvedAlbums = MediaQueries.getArtistAlbumIds(context, item.mediaId);

                if (resolvedAlbums != null && resolvedAlbums.length > 0) {

                    // Only the first entry is used; for an artist whose tracks yield [7, 7, 12]
                    // the result is 7.
                    mediaId = resolvedAlbums[0];

                }

            } else if (item.type == 6) {

                // genre, grab first album id
                final long[] resolvedAlbums;

                resolvedAlbums = MediaQueries.getGenreAlbumIds(context, item.mediaId);

                if (resolvedAlbums != null && resolvedAlbums.length > 0) {

                    mediaId = resolvedAlbums[0];

                }

            } else if (item.type == 5) {

                // playlist, grab first album id
                final long[] resolvedAlbums;

                // Same first-entry rule as the artist branch, over the playlist's member tracks.
                resolvedAlbums = MediaQueries.getPlaylistAlbumIds(context, item.mediaId);

                if (resolvedAlbums != null && resolvedAlbums.length > 0) {

                    mediaId = resolvedAlbums[0];

                }

            } else if (item.type == 3) {

                // album, grab album id
                mediaId = item.mediaId;

            } else {

                // Tracks carry their album id from the query; for items built without one it is
                // still the constructor's -1.
                mediaId = item.albumId;

            }

        }

        return mediaId;

    }

    /**
     * Returns the file path of the artwork for an album id, or null when the id is negative,
     * permission is missing, no row or column is found, or the path does not exist on disk.
     */
    private static String getAlbumArtPath(final Context context, final long albumId) {

        String path = null;

        if (albumId >= 0 && GeneralUtils.hasStoragePermission(context)) {

            final ContentResolver resolver;
            final String[] projection;
            final Uri uri;
            final Cursor cursor;

            resolver = context.getContentResolver();
            projection = new String[] { MediaStore.Audio.Media.DATA };
            // The album id is appended as the last path segment of the albumart content URI; album
            // id 42 gives the URI ending in /albumart/42.
            uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            // A null cursor, a missing column or an empty result makes one of the next calls
            // throw; the catch below turns all of these into a null path, and the finally block
            // still closes the cursor.
            cursor = ContentResolverCompat.query(resolver, uri, projection, null, null, null, null);

            try {

                final int artColumnIndex;

                artColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                // The result of moveToFirst is not checked; on an empty cursor getString throws
                // and the catch returns null.
                cursor.moveToFirst();
                path = cursor.getString(artColumnIndex);

            } catch (Exception e) {

                path = null;

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

            // A non-empty path is accepted only if that file exists, so a stale path still stored
            // for an album gives null, not a broken image path.
            if (path != null && path.length() > 0) {

                // check if exist
                final File albumArtFile;

                albumArtFile = new File(path);

                if (!albumArtFile.exists()) {

                    path = null;

                }

            } else {

                path = null;

            }

        }

        return path;

    }

    /**
     * Returns the first album id of the artist that has album art, or -1.
     */
    public static long getArtistAlbumId(final Context context, final long id) {

        long albumId = -1;

        if (GeneralUtils.hasStoragePermission(context)) {

            final ContentResolver resolver = context.getContentResolver();
            final String[] projection;
            final Uri externalUri;
            final String selectClause;
            final String[] argClause;
            final String sortClause;
            final Cursor cursor;

            projection = new String[] { MediaStore.Audio.Media.ALBUM_ID };
            externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The artist id is passed as a bound argument, not concatenated into the SQL, so it is
            // matched as the value of ARTIST_ID.
            selectClause = "ARTIST_ID = ?";
            argClause = new String[] {Long.toString(id)};
            // Sorting by file display name makes the choice repeatable: the same library gives the
            // same album each time.
            sortClause = "_display_name ASC";
            cursor = ContentResolverCompat.query(resolver, externalUri, projection, selectClause, argClause,
                    sortClause, null);

            try {

                if (cursor.moveToFirst()) {

                    final int idColumn;

                    idColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

                    do {

                        final long resolvedId;

                        resolvedId = cursor.getLong(idColumn);

                        // Zero and negative ids are skipped before the art lookup; the first id
                        // that passes both checks ends the search.
                        if (resolvedId > 0 && MediaQueries.getAlbumArtPath(context, resolvedId) != null) {

                            // only if resolved id has album art path
                            albumId = resolvedId;
                            break;

                        }

                    } while (cursor.moveToNext());

                }

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

        }

        // return
        return albumId;

    }

    /**
     * This method is used to quickly grab the artist's album ids.
     */
    public static long[] getArtistAlbumIds(final Context context, final long id) {

        long[] resolvedIds;

        if (GeneralUtils.hasStoragePermission(context)) {

            final String[] projection;
            final Uri externalUri;
            final String selectClause;
            final String[] argClause;
            final String sortClause;
            final CursorLoader loader;
            final Cursor cursor;
            final List<Long> idList;
            int index;

            projection = new String[] { MediaStore.Audio.Media.ALBUM_ID };
            externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selectClause = "ARTIST_ID = ?";
            argClause = new String[] {Long.toString(id)};
            sortClause = "_display_name ASC";
            loader = new CursorLoader(context, externalUri, projection, selectClause, argClause, sortClause);
            // loadInBackground runs the query on the calling thread and returns only when it
            // finishes, so this method blocks and must not be called where blocking is not
            // allowed.
            cursor = loader.loadInBackground();
            idList = new ArrayList<>();

            try {

                if (cursor != null && cursor.moveToFirst()) {

                    final int albumId;

                    // getColumnIndex returns -1 for a missing column, but the projection requests
                    // ALBUM_ID, so the index is expected to be valid here.
                    albumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

                    do {

                        idList.add(cursor.getLong(albumId));

                    } while (cursor.moveToNext());

                }

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

            index = 0;
            // The boxed list is copied into a primitive array of the same length and order; each
            // Long is unboxed as it is assigned.
            resolvedIds = new long[idList.size()];

            for (final Long idEntry : idList) {

                resolvedIds[index] = idEntry;
                index++;

            }

        } else {

            // An empty array lets callers test length alone, though resolveMediaId still checks
            // for null as well.
            resolvedIds = new long[0];

        }

        return resolvedIds;

    }

    /**
     * This method is used to quickly grab the playlist's album id to display art.
     */
    public static long getPlaylistAlbumId(final Context context, final long id) {

        long albumId = -1;

        if (GeneralUtils.hasStoragePermission(context)) {

            final ContentResolver resolver = context.getContentResolver();
            final String[] projection;
            final Uri externalUri;
            final String selectClause;
            final String[] argClause;
            final String sortClause;
            final Cursor cursor;

            projection = new String[] { MediaStore.Audio.Media.ALBUM_ID };
            // The members URI is built from the playlist id, so the playlist is chosen by the URI
            // and no selection is needed.
            externalUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
            // An empty selection applies no filter, so every member row of the playlist is read.
            selectClause = "";
            argClause = null;
            sortClause = "_display_name ASC";
            cursor = ContentResolverCompat.query(resolver, externalUri, projection, selectClause, argClause,
                    sortClause, null);

            try {

                if (cursor.moveToFirst()) {

                    final int idColumn;

                    idColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

                    do {

                        final long resolvedId;

                        resolvedId = cursor.getLong(idColumn);

                        // Each member row whose album id is above zero costs one art lookup until
                        // one succeeds.
                        if (resolvedId > 0 && MediaQueries.getAlbumArtPath(context, resolvedId) != null) {

                            albumId = resolvedId;
                            break;

                        }

                    } while (cursor.moveToNext());

                }

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

        }

        // return
        return albumId;

    }

    /**
     * This method is used to quickly grab the playlist's album ids.
     */
    public static long[] getPlaylistAlbumIds(final Context context, final long id) {

        long[] resolvedIds;

        if (GeneralUtils.hasStoragePermission(context)) {

            final String[] projection;
            final Uri externalUri;
            final String selectClause;
            final String[] argClause;
            final String sortClause;
            final CursorLoader loader;
            final Cursor cursor;
            final List<Long> idList;
            int index;

            projection = new String[] { MediaStore.Audio.Media.ALBUM_ID };
            // As in getPlaylistAlbumId, the playlist id sits in the URI, so no selection arguments
            // are passed.
            externalUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
            selectClause = "";
            argClause = null;
            sortClause = "_display_name ASC";
            loader = new CursorLoader(context, externalUri, projection, selectClause, argClause, sortClause);
            cursor = loader.loadInBackground();
            idList = new ArrayList<>();

            try {

                if (cursor != null && cursor.moveToFirst()) {

                    final int albumId;

                    albumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

                    do {

                        idList.add(cursor.getLong(albumId));

                    } while (cursor.moveToNext());

                }

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

            index = 0;
            resolvedIds = new long[idList.size()];

            for (final Long idEntry : idList) {

                resolvedIds[index] = idEntry;
                index++;

            }

        } else {

            resolvedIds = new long[0];

        }

        return resolvedIds;

    }

    /**
     * This method is used to quickly grab the genre's album ids.
     */
    public static long[] getGenreAlbumIds(final Context context, final long id) {

        long[] resolvedIds;

        if (GeneralUtils.hasStoragePermission(context)) {

            final String[] projection;
            final Uri externalUri;
            final String selectClause;
            final String[] argClause;
            final String sortClause;
            final CursorLoader loader;
            final Cursor cursor;
            final List<Long> idList;
            int index;

            // The genre members table exposes the album id of each member track, so the genre's
            // albums are read without a join in this code.
            projection = new String[] { MediaStore.Audio.Genres.Members.ALBUM_ID };
            // The genre id goes into the members URI, which scopes the rows to that genre.
            externalUri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
            selectClause = "";
            argClause = null;
            sortClause = "_display_name ASC";
            loader = new CursorLoader(context, externalUri, projection, selectClause, argClause, sortClause);
            cursor = loader.loadInBackground();
            idList = new ArrayList<>();

            try {

                if (cursor != null && cursor.moveToFirst()) {

                    final int albumId;

                    albumId = cursor.getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM_ID);

                    do {

                        idList.add(cursor.getLong(albumId));

                    } while (cursor.moveToNext());

                }

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

            index = 0;
            resolvedIds = new long[idList.size()];

            for (final Long idEntry : idList) {

                resolvedIds[index] = idEntry;
                index++;

            }

        } else {

            resolvedIds = new long[0];

        }

        return resolvedIds;

    }

    /**
     * Counts rows by stepping the cursor from start to end instead of asking for its size; returns
     * the number of rows, or -1 when permission is missing, the loader fails, the cursor is null,
     * or it has no rows.
     */
    private static int countCursorRows(final Context context, final String[] projection, final Uri uri,
                                       final String selectClause, final String[] argClause, final String sortClause) {

        int count = -1;

        if (GeneralUtils.hasStoragePermission(context)) {

            CursorLoader loader;
            Cursor cursor;

            try {

                loader = new CursorLoader(context, uri, projection, selectClause, argClause, sortClause);

                cursor = loader.loadInBackground();
                // Reset from -1 to 0 only once the loader has returned, so a throw before this
                // point leaves -1.
                count = 0;

                try {

                    if (cursor != null && cursor.moveToFirst()) {

                        do {

                            count++;

                        } while (cursor.moveToNext());

                    } else {

                        // An empty cursor is reported as -1, the same as a failure, not as 0; an
                        // album with no songs counted with useLoader true therefore gives -1.
                        count = -1;

                    }

                } catch (Exception e) {

                    // ignored, rows counted so far are returned

                } finally {

                    if (cursor != null) {

                        cursor.close();

                    }

                }

            } catch (Exception e) {

                // A failure while building or running the loader yields -1; a failure part-way
                // through the loop is caught by the inner handler and keeps the partial count.
                count = -1;

            }

        }

        return count;

    }

    /**
     * Counts rows with Cursor.getCount after a direct ContentResolver query; unlike
     * countCursorRows, an empty result gives 0, and -1 is kept for missing context or permission,
     * a null cursor, or any exception.
     */
    private static int getCursorCount(final Context context, final String[] projection, final Uri uri,
                                      final String selectClause, final String[] argClause, final String sortClause) {

        int size = -1;

        if (context != null && GeneralUtils.hasStoragePermission(context)) {

            Cursor cursor;
            // Records whether getCount threw, so the result can be reset after the cursor is
            // closed in the finally block.
            boolean exception;

            try {

                cursor = ContentResolverCompat.query(context.getContentResolver(), uri, projection, selectClause,
                        argClause, sortClause, null);

                if (cursor != null) {

                    exception = false;

                    try {

                        // For a query with no matching rows this returns 0.
                        size = cursor.getCount();

                    } catch (RuntimeException e) {

                        exception = true;

                        // ignored
                    } finally {

                        // close, errors while closing are ignored
                        try {

                            // Any error from close is swallowed, so it cannot replace the count or
                            // hide the original exception.
                            cursor.close();

                        } catch (Exception e) {

                            // ignored
                        }

                        // check
                        if (exception) {

                            // Applied after closing, so a failed count always reports -1 even
                            // though size was not changed inside the catch.
                            size = -1;

                        }

                    }

                } else {

                    size = -1;

                }

            } catch (Exception e) {

                size = -1;

            }

        }

        return size;

    }

    /**
     * This method is used to count the selected album's song count.
     */
    public static int countAlbumSongs(final Context context, final long id, final boolean useLoader) {

        int count = -1;

        if (context != null && GeneralUtils.hasStoragePermission(context)) {

            final String[] projection;
            final Uri external;
            final String[] argClause;
            final String selectClause;
            final String sortClause;

            projection = new String[] {MediaStore.Audio.Media._ID};
            external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            argClause = new String[] {Long.toString(id)};
            selectClause = "ALBUM_ID = ?";
            // The sort order does not change the count; it is passed only because the helpers take
            // a full query description.
            sortClause = MediaStore.Audio.Media.TRACK + " ASC";

            if (useLoader) {

                count = MediaQueries.countCursorRows(context, projection, external, selectClause, argClause, sortClause);

            } else {

                count = MediaQueries.getCursorCount(context, projection, external, selectClause, argClause, sortClause);

            }

        }

        return count;

    }

    /**
     * This method is used to count the selected artist's album count.
     */
    public static int countArtistAlbums(final Context context, final long id, final boolean useLoader) {

        int count = -1;

        if (context != null && GeneralUtils.hasStoragePermission(context)) {

            final String[] projection;
            final Uri external;
            final String selectClause;
            final String[] argClause;
            final String sortClause;

            projection = new String[] {MediaStore.Audio.Albums._ID};
            external = MediaStore.Audio.Artists.Albums.getContentUri("external", id);
            selectClause = null;
            argClause = null;
            sortClause = MediaStore.Audio.Artists.Albums.ALBUM + " ASC";

            if (useLoader) {

                count = MediaQueries.countCursorRows(context, projection, external, selectClause, argClause, sortClause);

            } else {

                count = MediaQueries.getCursorCount(context, projection, external, selectClause, argClause, sortClause);

            }

        }

        return count;

    }

    /**
     * This method is used to count the selected playlist song count.
     */
    public static int countPlaylistSongs(final Context context, final long id, final boolean useLoader) {

        int count = -1;

        if (context != null && GeneralUtils.hasStoragePermission(context)) {

            final String[] projection;
            final Uri external;
            final String selectClause;
            final String[] argClause;
            final String sortClause;

            projection = new String[] {MediaStore.Audio.Playlists.Members._ID};
            external = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
            selectClause = null;
            argClause = null;
            sortClause = "_display_name ASC";

            if (useLoader) {

                count = MediaQueries.countCursorRows(context, projection, external, selectClause, argClause, sortClause);

            } else {

                count = MediaQueries.getCursorCount(context, projection, external, selectClause, argClause, sortClause);

            }

        }

        return count;

    }

    /**
     * This method is used to count the selected genre song count.
     */
    public static int countGenreSongs(final Context context, final long id, final boolean useLoader) {

        int count = -1;

        if (context != null && GeneralUtils.hasStoragePermission(context)) {

            final String[] projection;
            final Uri external;
            final String selectClause;
            final String[] argClause;
            final String sortClause;

            projection = new String[] {MediaStore.Audio.Genres.Members._ID};
            external = MediaStore.Audio.Genres.Members.getContentUri("external", id);
            selectClause = null;
            argClause = null;
            sortClause = "_display_name ASC";

            if (useLoader) {

                count = MediaQueries.countCursorRows(context, projection, external, selectClause, argClause, sortClause);

            } else {

                count = MediaQueries.getCursorCount(context, projection, external, selectClause, argClause, sortClause);

            }

        }

        return count;

    }

    /**
     * This method is used to obtain MediaStore data for the given type and parent id.
     * Creates a new MediaItem[] with retrieved data.
     */
    public static MediaItem[] getMediaItems(final Context context, final byte mainNumber, final long extraId,
                                            final boolean useLoader) {

        return getFilteredMediaItems(context, mainNumber, extraId, null, useLoader);

    }

    /**
     * This method is used to obtain a media array filtered by a string.
     */
    public static MediaItem[] getFilteredMediaItems(final Context context, final byte mainNumber, final long extraId,
                                                    final String filter, final boolean useLoader) {

        // vars
        final List<MediaItem> itemList = new ArrayList<>();

        // check
        if (context != null && GeneralUtils.hasStoragePermission(context)) {

            // vars
            Uri uri = null;
            // An empty selection means every row; only kinds 0, 1, 2 and 4 ever replace it with a
            // LIKE clause, so the filter is ignored for genres and for the child queries 5 to 8.
            String selection = "";
            String sortOrder = "";
            // Stays null for a query kind that has no branch below; kinds with a branch all set a
            // projection and a URI.
            String[] projection = null;
            String[] selectionArgs = null;
            Cursor cursor = null;

            // check
            if (mainNumber == 0) {

                // songs
                projection = new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM
                };

                // uri
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                // sort order
                sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

                // Only null means "no filter"; an empty string still builds the clause with the
                // pattern "%%", which matches every title that is not null.
                if (filter == null) {

                    // no filter
                    selection = "";

                } else {

                    // selection
                    selection = MediaStore.Audio.Media.TITLE + " LIKE ?";
                    // The filter is wrapped in % on both sides, so the filter "love" becomes
                    // "%love%" and matches any title containing it; percent and underscore
                    // characters inside the filter keep their LIKE meaning as wildcards.
                    selectionArgs = new String[] {"%" + filter + "%"};

                }

            } else if (mainNumber == 2) {

                // albums
                projection = new String[] {
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST
                };

                // uri
                uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

                // sort order
                sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";

                if (filter == null) {

                    // no filter
                    selection = "";

                } else {

                    // selection
                    selection = MediaStore.Audio.Albums.ALBUM + " LIKE ?";
                    // Same substring match as for songs, applied to the album name.
                    selectionArgs = new String[] {"%" + filter + "%"};

                }

            } else if (mainNumber == 1) {

                // artists
                projection = new String[] {
                        MediaStore.Audio.Artists._ID,
                        MediaStore.Audio.Artists.ARTIST
                };

                // uri
                uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

                // sort order
                sortOrder = MediaStore.Audio.Artists.ARTIST + " ASC";

                if (filter == null) {

                    // no filter
                    selection = "";

                } else {

                    // selection
                    selection = MediaStore.Audio.Artists.ARTIST + " LIKE ?";
                    // Same substring match, applied to the artist name.
                    selectionArgs = new String[] {"%" + filter + "%"};

                }

            } else if (mainNumber == 4) {

                // playlists
                projection = new String[] {
                        MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists.NAME
                };

                // uri
                uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

                // sort order
                sortOrder = MediaStore.Audio.Playlists.NAME + " ASC";

                if (filter == null) {

                    // no filter
                    selection = "";

                } else {

                    // selection
                    selection = MediaStore.Audio.Playlists.NAME + " LIKE ?";
                    // Same substring match, applied to the playlist name.
                    selectionArgs = new String[] {"%" + filter + "%"};

                }

            } else if (mainNumber == 3) {

                // genres
                projection = new String[] {
                        MediaStore.Audio.Genres._ID,
                        MediaStore.Audio.Genres.NAME
                };

                // uri
                uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

                // sort order
                sortOrder = MediaStore.Audio.Genres.NAME + " ASC";

                // selection
                selection = "";

            } else if (mainNumber == 7) {

                // genre members
                projection = new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM
                };

                // uri
                uri = MediaStore.Audio.Genres.Members.getContentUri("external", extraId);

                // sort order
                sortOrder = "_display_name ASC";

                // selection
                selection = "";

            } else if (mainNumber == 8) {

                // playlist members
                projection = new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM
                };

                // uri
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", extraId);

                // sort order
                sortOrder = "_display_name ASC";

                // selection
                selection = "";

            } else if (mainNumber == 6) {

                // songs of an album
                projection = new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ARTIST_ID
                };

                // uri
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                // select args
                selectionArgs = new String[] {Long.toString(extraId)};

                // sort order
                sortOrder = MediaStore.Audio.Media.TRACK + " ASC";

                // selection
                selection = "ALBUM_ID = ?";

            } else if (mainNumber == 5) {

                // albums of an artist
                projection = new String[] {
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Artists.Albums.ALBUM,
                        MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS
                };

                // uri
                uri = MediaStore.Audio.Artists.Albums.getContentUri("external", extraId);

                // sort order
                sortOrder = MediaStore.Audio.Artists.Albums.ALBUM + " ASC";

                // selection
                selection = "";

            }

            // The finally block closes whichever cursor was obtained on every path, including
            // exceptions thrown while mapping rows.
            try {

                // check loader
                if (useLoader && uri != null) {

                    // get from loader
                    CursorLoader loader = null;

                    // A failure while loading through the CursorLoader is swallowed and leaves the
                    // cursor null, so the method returns an empty array instead of throwing.
                    try {

                        loader = new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);

                        // set
                        cursor = loader.loadInBackground();

                    } catch (Exception e) {

                        // ignored
                    }

                } else {

                    // query normally
                    cursor = ContentResolverCompat.query(context.getContentResolver(), uri, projection, selection,
                            selectionArgs, sortOrder, null);

                }

                // check
                if (cursor != null && cursor.moveToFirst()) {

                    // vars
                    int idColumn;
                    int pathColumn;
                    int titleColumn;
                    int artistColumn;
                    int artistIdColumn;
                    int albumIdColumn;
                    int durationColumn;
                    int albumColumn;

                    // check
                    if (mainNumber == 0) {

                        // get columns
                        idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        // Column indexes are looked up once per query, before the loop, rather
                        // than once per row.
                        pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                        albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

                        do {

                            // vars
                            MediaItem item;

                            // build new item
                            item = new MediaItem();  // create new
                            // Each row becomes a track (type 2); the artist is stored both as
                            // subtitle and as artist, and again as description.
                            item.flags = 0; // no flags
                            item.type = 2;
                            item.path = cursor.getString(pathColumn); // path
                            item.mediaId = cursor.getLong(idColumn); // id
                            item.title = cursor.getString(titleColumn); // title
                            item.subtitle = cursor.getString(artistColumn); // subtitle
                            item.artist = cursor.getString(artistColumn); // artist
                            item.albumId = cursor.getLong(albumIdColumn); // album id
                            // MediaStore durations are in milliseconds and are turned into whole
                            // seconds by integer division before formatting; 215400 ms becomes 215
                            // seconds, and any leftover fraction of a second is dropped.
                            item.duration = TimeUtils.formatDuration(cursor.getInt(durationColumn) / 1000); // duration
                            item.album = cursor.getString(albumColumn); // album
                            item.description = item.subtitle; // description is the subtitle
                            // For plain song lists parentId holds the track's artist id.
                            item.parentId = cursor.getLong(artistIdColumn); // parent id (artist id)

                            // add
                            itemList.add(item);

                        } while (cursor.moveToNext());

                    } else if (mainNumber == 1) {

                        // get columns
                        idColumn = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
                        artistColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                        // Returns -1 when the cursor has no album-count column; in that case the
                        // subtitle block is skipped and the constructor's empty subtitle remains.
                        int albumCountColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);

                        do {

                            // vars
                            MediaItem item;

                            // build new item
                            item = new MediaItem();  // create new
                            item.type = 4;
                            item.flags = 0; // no flags
                            item.path = ""; // path

                            // id
                            item.mediaId = cursor.getLong(idColumn); // id
                            // An artist is its own parent, so parentId equals mediaId for these
                            // items.
                            item.parentId = item.mediaId;

                            // title
                            item.title = cursor.getString(artistColumn);

                            // subtitle, only when the album count column is present
                            if (albumCountColumn != -1) {
                                try {

                                    // The subtitle is the raw count text followed by a space and
                                    // the localized audio_sort_albums string; a count of 3 gives
                                    // "3 " plus that string, and any failure leaves an empty
                                    // subtitle.
                                    item.subtitle = cursor.getString(albumCountColumn) + " "
                                            + context.getResources().getString(R.string.audio_sort_albums);

                                } catch (Exception e) {

                                    // set blank
                                    item.subtitle = "";

                                }

                            }

                            // no album id for artists
                            item.albumId = -1;

                            // add
                            itemList.add(item);

                        } while (cursor.moveToNext());

                    } else if (mainNumber == 2) {

                        // get columns
                        idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                        // Albums read the album name as title and the album artist as subtitle.
                        albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                        artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);

                        do {

                            // vars
                            MediaItem item;

                            // build new item
                            item = new MediaItem();  // create new
                            // Albums reuse their own id as albumId, which is what resolveMediaId
                            // and the art lookup expect for type 3.
                            item.type = 3;
                            item.flags = 0; // no flags
                            item.path = ""; // path

                            // id
                            item.mediaId = cursor.getLong(idColumn);

                            // title
                            item.title = cursor.getString(albumColumn);

                            // subtitle
                            item.subtitle = cursor.getString(artistColumn);

                            // album id
                            item.albumId = cursor.getLong(idColumn);

                            // add
                            itemList.add(item);

                        } while (cursor.moveToNext());

                    } else if (mainNumber == 4) {

                        // get columns
                        idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                        // Playlists only read an id and a name.
                        titleColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);

                        do {

                            // vars
                            MediaItem item;

                            // build new item
                            item = new MediaItem();  // create new
                            // Playlists get type 5 and albumId -1; resolveMediaId reaches their
                            // art through the member tracks.
                            item.type = 5;
                            item.flags = 0; // no flags
                            item.path = ""; // path

                            // id
                            item.mediaId = cursor.getLong(idColumn);

                            // title
                            item.title = cursor.getString(titleColumn);

                            // subtitle
                            item.subtitle = "";

                            // no album art for playlists
                            item.albumId = -1;

                            // add
                            itemList.add(item);

                        } while (cursor.moveToNext());

                    } else if (mainNumber == 3) {

                        // get columns
                        idColumn = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
                        // Genres only read an id and a name.
                        titleColumn = cursor.getColumnIndex(MediaStore.Audio.Genres.NAME);

                        do {

                            // vars
                            MediaItem item;

                            // build new item
                            item = new MediaItem();  // create new
                            // Genres get type 6 and albumId -1; resolveMediaId reaches their art
                            // through the genre's member tracks.
                            item.type = 6;
                            item.flags = 0; // no flags
                            item.path = ""; // path

                            // id
                            item.mediaId = cursor.getLong(idColumn);

                            // title
                            item.title = cursor.getString(titleColumn);

                            // subtitle
                            item.subtitle = "";

                            // no album art for genres
                            item.albumId = -1;

                            // add
                            itemList.add(item);

                        } while (cursor.moveToNext());

                    } else if (mainNumber == 7) {

                        // get columns
                        idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        // In the member branches artistIdColumn is looked up by _ID, so parentId
                        // below receives the same column value as mediaId rather than an artist
                        // id.
                        artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

                        do {

                            // vars
                            MediaItem item;

                            // build new item
                            item = new MediaItem();  // create new
                            item.flags = 0; // no flags
                            // Genre members are built like plain songs, with the artist as
                            // subtitle, artist and description.
                            item.type = 2;
                            item.path = cursor.getString(pathColumn); // path
                            item.mediaId = cursor.getLong(idColumn); // id
                            item.title = cursor.getString(titleColumn); // title
                            item.subtitle = cursor.getString(artistColumn); // subtitle
                            item.artist = cursor.getString(artistColumn); // artist
                            item.albumId = cursor.getLong(albumIdColumn); // album id
                            // Same millisecond-to-second conversion as the song branch before
                            // formatting.
                            item.duration = TimeUtils.formatDuration(cursor.getInt(durationColumn) / 1000); // duration
                            item.description = item.subtitle; // description is the subtitle
                            item.parentId = cursor.getLong(artistIdColumn); // member id
                            item.album = cursor.getString(albumColumn); // album

                            // add
                            itemList.add(item);

                        } while (cursor.moveToNext());

                    } else if (mainNumber == 8) {

                        // get columns
                        idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        // As in the genre branch, this index points at _ID, so parentId takes the
                        // value of the same column as mediaId.
                        artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

                        do {

                            // vars
                            MediaItem item;

                            // build new item
                            item = new MediaItem();  // create new
                            // Playlist members are built like genre members and become type 2
                            // tracks.
                            item.type = 2;
                            item.flags = 0; // no flags

                            item.path = cursor.getString(pathColumn); // path
                            item.mediaId = cursor.getLong(idColumn); // id
                            item.title = cursor.getString(titleColumn); // title
                            item.subtitle = cursor.getString(artistColumn); // subtitle
                            item.artist = cursor.getString(artistColumn); // artist
                            item.albumId = cursor.getLong(albumIdColumn); // album id
                            item.duration = TimeUtils.formatDuration(cursor.getInt(durationColumn) / 1000); // duration
                            item.description = item.subtitle; // description is the subtitle
                            item.parentId = cursor.getLong(artistIdColumn); // member id
                            item.album = cursor.getString(albumColumn); // album

                            // add
                            itemList.add(item);

                        } while (cursor.moveToNext());

                    } else if (mainNumber == 6) {

                        // get columns
                        idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        // Album tracks also read the artist id column, so parentId here is a real
                        // artist id.
                        pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                        albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                        artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);

                        do {

                            // vars
                            MediaItem item;

                            // build new item
                            item = new MediaItem();  // create new
                            item.flags = 0; // no flags
                            item.type = 2;
                            item.path = cursor.getString(pathColumn); // path
                            item.mediaId = cursor.getLong(idColumn); // id
                            item.title = cursor.getString(titleColumn); // title
                            item.duration = TimeUtils.formatDuration(cursor.getInt(durationColumn) / 1000); // duration
                            // In an album's track list the formatted duration becomes the subtitle
                            // and the artist is placed in description and artist instead.
                            item.subtitle = item.duration; // subtitle
                            item.albumId = cursor.getLong(albumIdColumn); // album id
                            item.album = cursor.getString(albumColumn); // album
                            item.description = cursor.getString(artistColumn); // artist
                            item.artist = cursor.getString(artistColumn); // artist
                            // Unlike the member branches, parentId here comes from the ARTIST_ID
                            // column.
                            item.parentId = cursor.getLong(artistIdColumn); // artist id

                            // add
                            itemList.add(item);

                        } while (cursor.moveToNext());

                    } else if (mainNumber == 5) {

                        // get columns
                        idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                        // The projection lists _ID twice, and both indexes resolve to the album
                        // _ID, so parentId ends up equal to mediaId and the artist id passed in
                        // extraId is not stored on the item.
                        artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                        albumColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.Albums.ALBUM);
                        // The song-count column is part of this projection, so the subtitle below
                        // always has a column to read.
                        int albumCountColumn = cursor.getColumnIndex(MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS);

                        do {

                            // vars
                            MediaItem item;

                            // build new item
                            item = new MediaItem();  // create new
                            item.type = 3;
                            item.flags = 0; // no flags
                            item.mediaId = cursor.getLong(idColumn); // id
                            item.parentId = cursor.getLong(artistIdColumn);
                            item.title = cursor.getString(albumColumn);
                            // The subtitle is the song count as text, a space and the localized
                            // audio_sort_songs string; a count of 10 gives "10 " plus that string,
                            // and path is never set in this branch, so it stays null.
                            item.subtitle = cursor.getString(albumCountColumn) + " "
                                    + context.getResources().getString(R.string.audio_sort_songs); // subtitle
                            // As with the top-level album list, the album's own id doubles as
                            // albumId for art lookups, and the album name is copied into album.
                            item.albumId = cursor.getLong(idColumn); // album id

                            // set
                            item.album = item.title;

                            // add
                            itemList.add(item);

                        } while (cursor.moveToNext());

                    }

                }

            } finally {

                // check
                if (cursor != null) {

                    // close
                    cursor.close();

                }

            }

        }

        // resolve
        final MediaItem[] items;

        // build array
        items = new MediaItem[itemList.size()];

        // set
        int index = 0;

        // iterate and set
        for (final MediaItem itemEntry : itemList) {

            // add
            items[index] = itemEntry;

            // increase
            index++;

        }

        // return
        return items;

    }

}
