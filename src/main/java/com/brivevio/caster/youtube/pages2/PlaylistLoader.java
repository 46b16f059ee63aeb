/*
 * Loads the account's playlists for the add-to-playlist pager and hands them to a PlaylistCache
 * for the remote page. onContentReady uses playlists already stored on the application as recent
 * items when present. Otherwise a task on a new single-thread executor fetches up to five pages,
 * stores them and posts deliverPlaylists to handler, which builds the pager.
 * isLocalPlaylistEnabled and getRemoteFragment read the same stored items, so what they return
 * depends on whether a load has finished.
 */
package com.brivevio.caster.youtube.pages2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.addtoplaylist.AddToPlaylistFragment;
import com.brivevio.caster.hqcp.addtoplaylist.AddToRemotePlaylistFragment;
import com.brivevio.caster.youtube.api.YouTubeParser.ApiRequest;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.FeedLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class {@code PlaylistLoader} loads a users playlists.
 */
public class PlaylistLoader extends AddToPlaylistFragment {

    /**
     * No-argument Handler, bound to the looper of the thread creating the fragment; fetch results
     * are posted here so the pager is built on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Created on the first getRemoteFragment call and reused; its entries are refreshed from the
     * application on every call.
     */
    private AddToRemotePlaylistFragment dataSource; // data source of the remote playlists.

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.name_playlist,
                resources.getString(R.string.home_item_youtube));
    }

    @Override
    public void onContentReady() {
        if (context != null) {
            ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
            MediaItem[] entries = app.getRecentItems();
            // Stored items skip the fetch and are delivered with storeOnApp false, since they are
            // already on the application.
            if (entries != null) {
                deliverPlaylists(entries, false);
            } else {
                Runnable task = bindViews();
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(task);
            }
        }
    }

    /**
     * Deliver the final media items.
     *
     * @param entries the final media items to be delivered.
     */
    private void deliverPlaylists(MediaItem[] entries, boolean storeOnApp) {
        // A null array, which the fetch returns when there is no context or channel id, clears the
        // stored items so the next onContentReady fetches again; the pager is created in either
        // case.
        if (context != null) {
            ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
            if (entries != null) {
                if (storeOnApp) {
                    app.setRecentItems(entries);
                }
                createPagerAdapter();
            } else {
                app.setRecentItems((MediaItem[]) null);
                createPagerAdapter();
            }
        }
    }

    @Override
    public boolean isLocalPlaylistEnabled() {
        // The local option is offered only until account playlists are stored, and is false before
        // a context is attached.
        if (context != null) {
            ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
            return app.getRecentItems() == null;
        } else {
            return false;
        }
    }

    @Override
    public byte getPlaylistMode() {
        return 4;
    }

    @Override
    public AddToRemotePlaylistFragment getRemoteFragment() {
        if (dataSource == null) {
            dataSource = new PlaylistCache();
        }

        if (context != null) {
            ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
            ((PlaylistCache) dataSource).setEntries(app.getRecentItems());
        }

        return dataSource;
    }

    /**
     * Create the task that loads the user's playlists and delivers them on the main thread.
     *
     * @return task loading the playlists.
     */
    private Runnable bindViews() {
        // The task fetches on whatever thread runs it and posts the result through handler, so
        // deliverPlaylists runs on the handler's thread.
        return new Runnable() {
            @Override
            public void run() {
                // Reads the context field when the task runs, not when it was built.
                final MediaItem[] playlists = fetchPlaylists(context); // get all playlists
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverPlaylists(playlists, true);
                    }
                });
            }

            /**
             * Fetch all playlists by crawling pages if the first page's next page key isn't empty.
             *
             * @param context the fragment's context.
             * @return a list of playlists the user owns.
             */
            private MediaItem[] fetchPlaylists(Context context) {
                if (context != null) {
                    ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
                    String channelId = app.getYoutubeAccessToken();
                    IdFilters ids = app.getIdFilters();
                    FeedLoader feedLoader; // builds the request for each page.
                    ApiRequest request;
                    MediaItem[] items; // items to post back.
                    ResultPage result;
                    ArrayList<MediaItem> tempItems;
                    boolean exit = false;
                    int count = 0;
                    // An empty or missing channel id skips the fetch and returns null.
                    if (channelId != null && channelId.length() > 0) {
                        feedLoader = new FeedLoader(context, channelId);
                        // The first request carries the id filters; later page requests pass null
                        // for them.
                        feedLoader.loadFeed((byte) 3, null, null,
                                true, ids, null, null);
                        request = feedLoader.getRequest();
                        tempItems = new ArrayList<>();
                        // keep fetching pages until done
                        while (!exit) {
                            result = FeedLoader.fetchFeed(context, request, null,
                                    "50", null, channelId);
                            // An error ends the loop but keeps pages already gathered, so a
                            // failure on the first page yields an empty array rather than null.
                            if (result == null || result.error) {
                                exit = true; // something went wrong
                            } else {
                                if (result.results == null || result.results.length <= 0) {
                                    exit = true; // nothing more to add
                                } else {
                                    int length = result.results.length;
                                    // convert the array to an arraylist and copy it all. quick copy method.
                                    tempItems.addAll(Arrays.asList(result.results).subList(0, length));
                                    if (result.nextPageToken == null || result.nextPageToken.length() == 0) {
                                        exit = true; // user has no more pages
                                    } else {
                                        // update with new token; and keep going.
                                        feedLoader.loadFeed((byte) 3, result.nextPageToken,
                                                null, true, null, null, null);
                                        request = feedLoader.getRequest();
                                    }
                                }
                            }
                            // stop after five pages
                            if (++count > 4) {
                                // count becomes 1 after the first pass and the loop exits when it
                                // reaches 5, so at most five fetches are made.
                                exit = true;
                            }
                        }
                        items = new MediaItem[tempItems.size()];
                        int length = items.length;
                        for (int x = 0; x < length; x++) {
                            items[x] = tempItems.get(x);
                        }
                        // Stored here on the worker thread; deliverPlaylists stores the same array
                        // again when it runs on the handler's thread.
                        app.setRecentItems(items);
                        return items;
                    }
                }
                return null;
            }
        };
    }
}
