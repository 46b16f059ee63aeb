/*
 * Provides the album source for the add-to-playlist screen, backed by an album cache on the
 * application object. onContentReady uses the cached albums when present. Otherwise it runs a
 * paged fetch on a background thread and posts the result back through the handler, where
 * deliverAlbums writes it into the cache and calls refresh. getRemoteFragment reads that same
 * cache, converts it with toItems and hands the items to one reused ItemListProvider.
 * isLocalPlaylistEnabled also reads the cache, so what the screen offers depends on whether a
 * fetch has already stored albums.
 */
package com.brivevio.caster.vimeo.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.addtoplaylist.AddToPlaylistFragment;
import com.brivevio.caster.hqcp.addtoplaylist.AddToRemotePlaylistFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoAlbumSource extends
        AddToPlaylistFragment {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * which is the thread the fetch task later posts its result to.
     */
    private final Handler handler = new Handler();
    /**
     * Created on the first getRemoteFragment call and reused after that, while its items are
     * replaced on each call that has a context.
     */
    private AddToRemotePlaylistFragment remoteFragment;

    /**
     * @param resources android resources for view
     * @return tab related title
     */
    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.vimeo_album);
    }

    /**
     * called when on create view is called
     */
    @Override
    public void onContentReady() {
        // Without a context nothing is loaded and refresh is not called.
        if (this.context != null) {
            /* use cached albums if available otherwise fetch them */
            ExtendedApp store = (ExtendedApp) this.context
                    .getApplicationContext();
            VimeoJsonParser.AlbumEntry[] albums = store.getAlbums();
            // Any non-null array skips the fetch, including an empty one stored by an earlier
            // fetch that found no albums.
            if (albums != null) {
                this.deliverAlbums(albums, false);
            } else {
                // Each call that finds no cached albums creates its own single-thread executor and
                // starts a separate fetch.
                ExecutorService svc = Executors.newSingleThreadExecutor();
                svc.execute(this.bindViews());
            }
        }
    }

    /**
     * @param albums albums to deliver
     * @param save true to save items to app store for re-access
     */
    private void deliverAlbums(VimeoJsonParser.AlbumEntry[] albums,
                               boolean save) {
        if (context != null) {
            ExtendedApp store = (ExtendedApp) this.context
                    .getApplicationContext();
            // Both branches refresh, but with save set a null result also writes null into the
            // app-level cache, so the next onContentReady starts a new fetch.
            if (albums != null) {
                /* deliver results */
                if (save) {
                    store.setAlbums(albums);
                }
                this.refresh();
            } else {
                if (save) {
                    store.setAlbums((VimeoJsonParser.AlbumEntry[]) null);
                }
                this.refresh();
            }
        }
    }

    /**
     * @return true while no albums are cached
     */
    @Override
    public boolean isLocalPlaylistEnabled() {
        boolean show = false;
        if (this.context != null) {
            ExtendedApp store = (ExtendedApp) this.context
                    .getApplicationContext();
            // True only while the app-level cache reports no albums. A cached empty array makes
            // this false.
            show = store.getAlbums() == null;
        }
        return show;
    }

    /**
     * Maps each non-null album to a media item of type 2 and skips null entries. For example, [a,
     * null, b] gives two items. Null input, or input with no non-null entries, gives an empty
     * array rather than null.
     */
    private static FeedJson.MediaItem[] toItems(VimeoJsonParser.AlbumEntry[]
                                                        albums) {
        if (albums != null) {
            ArrayList<FeedJson.MediaItem> items = new ArrayList<>();
            for (VimeoJsonParser.AlbumEntry album : albums) {
                if (album != null) {
                    FeedJson.MediaItem item = new FeedJson.MediaItem();
                    item.type = 2;
                    item.playlistId = album.uri;
                    item.title = album.name;
                    item.playlistItemCount = album.videoCount;
                    item.defaultThumb = album.defaultThumb;
                    item.mediumThumb = album.largeThumb;
                    item.largeThumb = album.largeThumb;
                    items.add(item);
                }
            }
            if (items.size() > 0) {
                int size = items.size();
                FeedJson.MediaItem[] arr = new FeedJson.MediaItem[size];
                for (int i = 0; i < size; i++) {
                    arr[i] = items.get(i);
                }
                return arr;
            }
        }
        return new FeedJson.MediaItem[0];
    }


    @Override
    public AddToRemotePlaylistFragment getRemoteFragment() {
        if (this.remoteFragment == null) {
            this.remoteFragment = new ItemListProvider();
        }
        // Without a context, the provider keeps whatever items it was given on an earlier call.
        if (this.context != null) {
            ExtendedApp store = (ExtendedApp) this.context
                    .getApplicationContext();
            VimeoJsonParser.AlbumEntry[] nodes = store.getAlbums();
            ((ItemListProvider) this.remoteFragment).setItems(toItems(nodes));
        }
        return this.remoteFragment;
    }

    /**
     * @return playlist mode
     */
    @Override
    public byte getPlaylistMode() {
        return 3;
    }

    /**
     * @return runnable that fetches the user's albums (up to ten pages of 50)
     * and delivers them on the main thread
     */
    private Runnable bindViews() {
        return new Runnable() {
            /**
             * @param context application context
             * @return list of user album entries
             */
            private VimeoJsonParser.AlbumEntry[] fetchAlbums(Context context) {
                if (context != null) {
                    ExtendedApp extendedApp = (ExtendedApp) context
                            .getApplicationContext();
                    SettingsStore adapter = extendedApp.getVimeoStore();
                    VimeoJsonParser.BrandedUser account = extendedApp.getProfileUser();
                    // The user comes from the application's profile user, which
                    // ProfileTabsFragment.applyUser sets. With no user id the fetch returns null.
                    String userUri = account != null && account.user != null ? account.user.id : null;
                    if (userUri != null && userUri.length() > 0) {
                        VimeoRequestLoader loader = new VimeoRequestLoader
                                (context);
                        // Pages of 50 match the "50" passed to each fetch call below.
                        loader.setPerPage(50);
                        VimeoJsonParser.RequestState state;
                        loader.prepareRequest(adapter, (byte) 8, null, null,
                                null, false);
                        state = loader.getRequest();
                        if (state != null) {
                            int attempts = 0;
                            boolean failed = false;
                            ArrayList<VimeoJsonParser.AlbumEntry> albums = new
                                    ArrayList<>();
                            // Each pass requests one page. The loop ends when the page is null,
                            // has hasMore set, has no albums, or has no nextPage link.
                            while (!failed) {
                                VimeoJsonParser.ResultPage page =
                                        VimeoRequestLoader.fetch(context,
                                                adapter, state, null,
                                                "50",
                                                null);
                                if (page == null || page.hasMore || page.albums
                                        == null || page.albums.length <= 0) {
                                    failed = true;
                                } else {
                                    int l = page.albums.length;
                                    // subList(0, l) covers the whole page, so albums build up in
                                    // page order.
                                    albums.addAll(Arrays.asList(page.albums)
                                            .subList(0, l));
                                    if (page.nextPage != null && page.nextPage
                                            .length() != 0) {
                                        // The next request is built from the page's nextPage link
                                        // and replaces state for the following pass.
                                        loader.prepareRequest(adapter,
                                                (byte) 8,
                                                null, page.nextPage, null, false);
                                        state = loader.getRequest();
                                    } else {
                                        failed = true;
                                    }
                                }
                                // The counter includes the pass that ends the loop. After the
                                // tenth page attempts becomes 10, and 10 > 9 stops the loop, so at
                                // most 10 pages, or 500 albums at 50 each, are collected.
                                attempts++;
                                if (attempts > 9) {
                                    failed = true;
                                }
                            }
                            // If the first page already ends the loop, this returns an empty array
                            // rather than null, and that empty array is then cached.
                            int l = albums.size();
                            VimeoJsonParser.AlbumEntry[] result = new
                                    VimeoJsonParser.AlbumEntry[l];
                            for (int i = 0; i < l; i++) {
                                result[i] = albums.get(i);
                            }
                            return result;
                        }
                    }
                }
                // Null means no context, no user id, or no request state from the loader. Once
                // saved, it clears the cache.
                return null;
            }

            /**
             * called when task is executed
             */
            @Override
            public void run() {
                // Inside run, context is the fragment's field, read when the task executes rather
                // than when the Runnable was created.
                final VimeoJsonParser.AlbumEntry[] albums = this.fetchAlbums
                        (context);
                // The fetch runs on the executor thread. Delivery is posted to the handler, so
                // refresh runs on the fragment's thread.
                VimeoAlbumSource.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With save set to true, the result replaces the app-level cache, whether
                        // it is albums, an empty array or null.
                        VimeoAlbumSource.this.deliverAlbums(albums, true);
                    }
                });
            }
        };
    }
}
