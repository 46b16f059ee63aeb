/*
 * Keeps a shared, lazily filled cache of album ids paired with album art paths from the device
 * media store, and starts playback of a queue or library item for a query string. Album lookups
 * read the cache and, when it is empty, query the media store and store what comes back. release
 * clears both the cache and the remembered query. playPlaylist acts only when the query differs
 * from the previous one. It picks an index in the app's current group and either maps it to a
 * queue or library index and raises an event, or shows the item in the media notification.
 */
package com.brivevio.caster.albumart;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.browse.MediaListJson;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.notification.MediaNotificationManager;

import java.util.ArrayList;

/**
 * album art lookup and playlist playback
 */
public class MusicLibrary {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares one
     * cache and one remembered query.
     */
    private static final MusicLibrary instance = new MusicLibrary();

    /**
     * Each entry holds the album id in position and the art path in label, which is an empty
     * string when the store has none. Null means not loaded yet, or the last query found nothing
     * or failed.
     */
    private MediaQueries.Filter[] albums = null;
    /**
     * Query of the last playPlaylist call that got past the null check. Repeating the same query
     * does nothing until a different query arrives or release clears this.
     */
    private String lastQuery;

    private MusicLibrary() {
    }

    public static synchronized MusicLibrary getInstance() {
        return instance;
    }

    void setAlbums(MediaQueries.Filter[] data) {
        albums = data;
    }

    MediaQueries.Filter[] getAlbums() {
        return albums;
    }

    /**
     * Releases the library: drops the album cache and the last playlist query, so the next
     * lookup and the next playPlaylist start afresh.
     */
    public void release(final @NonNull Context context) {
        setAlbums(null);
        lastQuery = null;
    }

    /**
     * get album art for album by id given as long
     */
    public String getAlbumArt(final @NonNull Context context, long title) {
        // The long id is narrowed to int before lookup, because cached entries store their id as
        // an int.
        return getAlbumArtById(context, (int) title);
    }

    /**
     * get album art for album by id
     */
    public String getAlbumArtById(final @NonNull Context context, int id) {
        String result = null;

        // When the cache is empty this falls back to a media store query, which also fills the
        // cache on success.
        MediaQueries.Filter[] info = getAlbums();
        if (info == null) {
            info = queryAlbums(context);
        }

        if (info != null) {
            int length = info.length;
            MediaQueries.Filter temp;

            for (int i = 0; i < length; i++) {
                temp = info[i];

                // An entry with a matching id but an empty art path is skipped and the scan goes
                // on, so the first match with a non-empty path wins. With no such match the result
                // is null.
                if (temp.position == id) {
                    if (temp.label != null && temp.label.length() > 0) {
                        result = temp.label;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * get all album information
     */
    public MediaQueries.Filter[] getAllAlbums(final @NonNull Context context) {
        // Returns the cached array itself rather than a copy, so a caller that changes its
        // elements changes the cache.
        MediaQueries.Filter[] results = getAlbums();

        if (results == null) {
            results = queryAlbums(context);
        }

        return results;
    }

    /**
     * query media store for album art
     */
    private MediaQueries.Filter[] queryAlbums(final @NonNull Context context) {
        MediaQueries.Filter[] results = null;

        try {
            Context temp = context.getApplicationContext();

            ArrayList<MediaQueries.Filter> items = new ArrayList<>();
            boolean failed = false;
            // loadInBackground runs the query on the calling thread, so this method blocks until
            // the media store answers.
            Cursor cursor = new CursorLoader(
                    temp,
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
                    null,
                    null,
                    null
            ).loadInBackground();

            try {
                int tempPos;
                String tempAlbumArt;

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            tempPos = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            tempAlbumArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

                            // Missing art is stored as an empty string, so the lookup's length
                            // check skips it without a separate null test.
                            if (tempAlbumArt == null) {
                                tempAlbumArt = "";
                            }

                            MediaQueries.Filter tempData = new MediaQueries.Filter();
                            tempData.position = tempPos;
                            tempData.label = tempAlbumArt;
                            items.add(tempData);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                // A failure while reading rows discards every row read so far: results stays null
                // and the cache is then cleared.
                failed = true;
            } finally {
                // Closed in finally, so the cursor is released on both the success and the failure
                // path.
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (!failed) {
                int size = items.size();

                // An empty result also leaves results null, so the next lookup queries the media
                // store again.
                if (size > 0) {
                    results = new MediaQueries.Filter[size];

                    for (int i = 0; i < size; i++) {
                        results[i] = items.get(i);
                    }
                }
            }

            // The cache is overwritten even when results is null.
            setAlbums(results);
            return results;
        } catch (Throwable e) {
            // A throwable raised before setAlbums, for example while creating the loader, returns
            // null and leaves the cache as it was.
            return null;
        }
    }

    /**
     * play controlled playlist
     */
    public int playPlaylist(final @NonNull Context context, final String query) {
        // A null query does nothing. The method returns a real index only when it raises the queue
        // or library event; every other path returns -1.
        if (query != null) {
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            final boolean sameQuery = lastQuery != null && lastQuery.equals(query);

            if (!sameQuery) {
                // The query is remembered before the source check, so with music source 0 a repeat
                // of this query is still ignored even though nothing played.
                lastQuery = query;
                byte type = app.getMusicSource();
                int selected = -1;

                if (type != 0) {
                    final MediaQueries.MediaGroup info = app.getCurrentGroup();
                    boolean needToRemove = false;

                    // In source 2 the query's item is removed from the queue first. If the app
                    // then reports the queue as updated, the current index becomes the start, an
                    // index past the length is capped to the last item, and the flag is cleared so
                    // the notification callback below gets passed.
                    if (type == 2) {
                        app.removeQueueItemByKey(query);

                        if (app.isQueueUpdated() && info != null && info.items != null) {
                            selected = app.getCurrentIndex();

                            // Example: with 5 items and a current index of 9, selected becomes 4.
                            if (selected > info.items.length) {
                                selected = info.items.length - 1;
                            }

                            app.clearQueueUpdated();
                            needToRemove = true;
                        }
                    }

                    // Without a queue-based index, the start is the sum of the two app indices
                    // plus one. For example, 2 and 3 give 6.
                    if (selected < 0) {
                        selected = app.getYouTubeIndex() + app.getVimeoIndex() + 1;
                    }

                    if (info != null && info.items != null) {
                        if (selected >= 0) {
                            // An index at or past the end of the group stops playback instead of
                            // showing anything.
                            if (selected < info.items.length) {
                                // Items with a sort key are mapped to a queue index in mode
                                // 2 or a library index in mode 1 and sent as an event. Any other
                                // mode leaves -1 and falls through.
                                if (info.items[selected].sortKey != null) {
                                    if (type == 2) {
                                        selected = app.findQueueIndex(info.items[selected].type, info.items[selected].sortKey);
                                    } else if (type == 1) {
                                        selected = app.findLibraryIndex(info.items[selected].type, info.items[selected].sortKey);
                                    } else {
                                        selected = -1;
                                    }

                                    // A negative mapped index means no match. The event is then
                                    // skipped and the method returns -1.
                                    if (selected >= 0) {
                                        app.handleEventWithData(
                                                (type == 2 ? 1041 : 1042),
                                                Integer.toString(selected)
                                        );
                                        return selected;
                                    }
                                } else {
                                    // Built on every pass but handed to showMedia only after a
                                    // queue update. When it runs while casting, it pushes the
                                    // group from index 0 and, once that push completes, asks the
                                    // receiver to process the app's playlist URL.
                                    final MediaNotificationManager.DoneCallback updateFull = new MediaNotificationManager.DoneCallback() {
                                        @Override
                                        public void onDone() {
                                            if (CastSession.getInstance().isCasting()) {
                                                final int portVer = MediaServiceController.getInstance().getServerVersion();

                                                MediaListJson.pushMediaList(
                                                        app,
                                                        info,
                                                        0,
                                                        portVer,
                                                        new MediaListJson.CompletionCallback() {
                                                            @Override
                                                            public void onComplete() {
                                                                CastSession.getInstance().sendControlParam("AUDIO", "PROCESS_PLAYLIST", app.getPlaylistUrl());
                                                            }
                                                        });

                                            }
                                        }
                                    };

                                    MediaNotificationManager.getInstance().showMedia(
                                            app, MediaItem.fromMusicItem(info.items[selected]),
                                        true, (needToRemove ? updateFull : null)
                                    );
                                    // Dispatched after showMedia returns, whether or not the
                                    // callback was passed to it.
                                    app.dispatchEvent(1044, null);
                                }
                            } else {
                                app.stopPlayback();
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }
}
