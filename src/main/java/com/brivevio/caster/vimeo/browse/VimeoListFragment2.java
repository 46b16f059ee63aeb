/*
 * Shows one page of Vimeo browsing in a single recycler view, and the page type decides what the
 * page loads and which adapter it shows. `hideTopShadow` picks the branch: types 7, 19 and 8 build
 * category lists from the app's cached category data, type 0 loads the general feed, and types 9
 * to 18 queue a `VimeoFeedLoader` task on a shared pool. Results come back on a background thread
 * to one of several `VimeoListener` callbacks. Each callback moves to the UI thread and builds the
 * matching adapter, or shows the no-results view when it is given null. `currentType` and
 * `currentSubtype` are set just before a task is queued and read again when its results are shown.
 */
package com.brivevio.caster.vimeo.browse;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.adapters.ChannelsAdapter;
import com.brivevio.caster.hqcp.adapters.GroupsAdapter;
import com.brivevio.caster.hqcp.adapters.HQCPSectionAdapter;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.Listeners.VimeoListener;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.adapters.AlbumFetcher;
import com.brivevio.caster.vimeo.adapters.GroupAdapter;
import com.brivevio.caster.vimeo.adapters.GroupFetcher;
import com.brivevio.caster.vimeo.adapters.UserAdapter;
import com.brivevio.caster.vimeo.adapters.VimeoPlaylistLoader;
import com.brivevio.caster.vimeo.adapters.VimeoVideoLoader;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoListFragment2 extends LoadablePageFragment {

    private final Handler uiHandler = new Handler();///////////////// handle for code on the ui thread
    /**
     * One-time load guards for page types 7, 19 and 8. `hideTopShadow` sets a guard before it
     * loads that list, and `onCreateView` clears all three so a recreated view loads again.
     */
    private boolean
            thumbnailsLoaded = false,///////////// is the list of thumbnails loaded?
            photosLoaded = false,
            galleriesLoaded = false;
    /**
     * Written by the fetch methods just before they queue a feed task, and read later on the UI
     * thread by the result handlers. A newer fetch therefore overwrites the values an older
     * pending result will see.
     */
    private byte
            currentType,//////////// value passed that determines type of content to load
            currentSubtype;///////// the sub type of content passed to the result adapters
    /**
     * The last scroll state each listener saw, so a listener acts only when the state changes.
     * They start at 0, which equals `RecyclerView.SCROLL_STATE_IDLE`.
     */
    private int
            scrollStateThumbnails,///////// scroll state of thumbnails recyclerview
            scrollStatePhotos,
            scrollStateGalleries;
    /**
     * Kept so the scroll listeners can ask for the visible item range. Each stays null until
     * `hideTopShadow` builds its page type, and the listeners skip the prefetch step while it is
     * null.
     */
    private LinearLayoutManager
            layoutManagerSeven,////////// linear layout manager for type 7
            layoutManagerNineteen,////////// linear layout manager for type 19
            layoutManagerEight;////////// linear layout manager for type 8
    /**
     * Shared pool for adapters and the type 9 to 18 feed tasks. It stays null until `setExecutor`
     * or `getExecutor` fills it.
     */
    private ExecutorService executor2;/////////// executor service for background tasks.
    /**
     * The adapter fields are kept so `setListener` can pass a new listener to adapters that
     * already exist. Adapters built later take `this.listener` at construction instead.
     */
    private VimeoPlaylistLoader thumbnailAdapter;//////////// thumbnails adapter
    private VimeoVideoLoader videoAdapter;///////////// videos adapter
    private AlbumFetcher photoAdapter;///////////// photos adapter
    private GroupFetcher galleryAdapter;///////////// galleries adapter
    private UserAdapter channelAdapter;/////////////////////////////// channels adapter
    private VimeoVideoLoader albumAdapter;/////////////////////////////// albums adapter
    private GroupAdapter userAdapter;/////////////////////////////// users adapter
    private VimeoVideoLoader searchAdapter;/////////////////////////////// adapter for types 19 and 20
    /**
     * Set in `createAdapter` and passed to every feed task and adapter built here, so it is null
     * until `createAdapter` has run.
     */
    private VimeoJsonParser.SubCategory vimeoApi;

    /////////////current listeners

    /** delivers results for types 19 and 20. */
    private final VimeoListener typeOneCallback = new VimeoListener() {

        // Runs on the feed loader's thread. The handler posts to the looper of the thread that
        // built the fragment, so the adapter swap happens there.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSearchAdapter(page);
                }
            });
        }

        // A completion with no page is turned into a null page, which `showSearchAdapter` shows as
        // the no-results view.
        @Override
        public void onComplete() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSearchAdapter(null);
                }
            });
        }
    };

    /** delivers results for types 7, 10, 16 and 17. */
    private final VimeoListener typeTwoCallback = new VimeoListener() {

        // Used by `fetchTypeListing`. The page is shown through a `UserAdapter` that reads
        // `currentType`.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showChannelAdapter(page);
                }
            });
        }

        // A null page here makes `showChannelAdapter` show the no-results view.
        @Override
        public void onComplete() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showChannelAdapter(null);
                }
            });
        }
    };

    /** delivers results for types 12 and 15. */
    private final VimeoListener typeThreeCallback = new VimeoListener() {

        // Used by `fetchTypeListingWithSub`. The album adapter takes `currentSubtype` as set by
        // that call: 1 for type 12 and 2 for type 15.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAlbumAdapter(page);
                }
            });
        }

        // A null page here makes `showAlbumAdapter` show the no-results view.
        @Override
        public void onComplete() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAlbumAdapter(null);
                }
            });
        }
    };

    /** delivers results for types 13 and 18. */
    private final VimeoListener typeFourCallback = new VimeoListener() {

        // Used by `fetchTypeListingAlt`. The page goes into a `GroupAdapter` keyed by
        // `currentType`.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showUserAdapter(page);
                }
            });
        }

        // A null page here makes `showUserAdapter` show the no-results view.
        @Override
        public void onComplete() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showUserAdapter(null);
                }
            });
        }
    };

    /**
     * Given to the three category adapters, and `onDone` reveals the content once an adapter
     * reports it is finished.
     */
    private final PageFragment.Callback refreshListener = new PageFragment.Callback() {
        @Override
        public void onDone() {
            showContent();
        }
    };

    /** delivers the general listing results on the activity's ui thread */
    private final VimeoListener fetchCallback = new VimeoListener() {

        // Only the type 0 feed uses this callback. It posts through an Activity found from the
        // fragment's context rather than through `uiHandler`.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
            // With no context, no Activity can be found and the page is dropped.
            if (VimeoListFragment2.this.context != null) {
                Activity activity = null;

                if (VimeoListFragment2.this.context instanceof Activity) {

                    // try the context
                    activity = (Activity) VimeoListFragment2.this.context;

                } else {

                    // try the application context
                    final Context context = VimeoListFragment2.this.context.getApplicationContext();

                    // This is checked only when the fragment's own context is not an Activity.
                    if (context instanceof Activity) {

                        activity = (Activity) context;

                    }

                }

                // If neither context gives an Activity, nothing is posted and the result is
                // dropped without notice.
                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            VimeoListFragment2.this.createVideoAdapter(page);

                        }
                    });

                }

            }
        }

        // The lookup is the same as in `onVimeoVideo`. The null page it posts is ignored by
        // `createVideoAdapter`, so completion alone leaves the list unchanged.
        @Override
        public void onComplete() {
            if (VimeoListFragment2.this.context != null) {
                Activity activity = null;

                if (VimeoListFragment2.this.context instanceof Activity) {

                    // try the context
                    activity = (Activity) VimeoListFragment2.this.context;

                } else {

                    // try the application context
                    final Context context = VimeoListFragment2.this.context.getApplicationContext();

                    if (context instanceof Activity) {

                        activity = (Activity) context;

                    }

                }

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // create video browser
                            VimeoListFragment2.this.createVideoAdapter(null);

                        }
                    });

                }

            }
        }
    };

    /** scroll listener for the thumbnails list */
    private final RecyclerView.OnScrollListener thumbnailScrollListener = new RecyclerView.OnScrollListener() {

        // Listens only for state changes. Decoding pauses while the list moves and resumes for the
        // visible range once it settles.
        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {

            // Repeated reports of the same state are ignored, so pause or prefetch runs once per
            // transition.
            if (newState != VimeoListFragment2.this.scrollStateThumbnails) {

                VimeoListFragment2.this.scrollStateThumbnails = newState;

                if (VimeoListFragment2.this.thumbnailAdapter != null) {

                    // Both `SCROLL_STATE_DRAGGING` and `SCROLL_STATE_SETTLING` count as moving, so
                    // either one pauses the adapter.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {

                        VimeoListFragment2.this.thumbnailAdapter.pause();

                    } else if (VimeoListFragment2.this.layoutManagerSeven != null) {

                        // First and last visible positions are both inclusive. If the list is
                        // empty, both are `RecyclerView.NO_POSITION`, which is -1.
                        VimeoListFragment2.this.thumbnailAdapter.prefetchRange(VimeoListFragment2.this.layoutManagerSeven.findFirstVisibleItemPosition(), VimeoListFragment2.this.layoutManagerSeven.findLastVisibleItemPosition());

                    }

                }

            }
        }

    };

    /**
     * Works the same way as the thumbnail listener for the type 19 list, but binds the visible
     * range through `AlbumFetcher.bindRange`.
     */
    private final RecyclerView.OnScrollListener photoScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {

            if (newState != VimeoListFragment2.this.scrollStatePhotos) {

                VimeoListFragment2.this.scrollStatePhotos = newState;

                if (VimeoListFragment2.this.photoAdapter != null) {

                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {

                        VimeoListFragment2.this.photoAdapter.pause();

                    } else if (VimeoListFragment2.this.layoutManagerNineteen != null) {

                        VimeoListFragment2.this.photoAdapter.bindRange(VimeoListFragment2.this.layoutManagerNineteen.findFirstVisibleItemPosition(), VimeoListFragment2.this.layoutManagerNineteen.findLastVisibleItemPosition());

                    }

                }

            }
        }

    };

    /**
     * Works the same way as the thumbnail listener for the type 8 list, using `layoutManagerEight`
     * and `GroupFetcher.bindRange`.
     */
    private final RecyclerView.OnScrollListener galleryScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {

            if (newState != VimeoListFragment2.this.scrollStateGalleries) {

                VimeoListFragment2.this.scrollStateGalleries = newState;

                if (VimeoListFragment2.this.galleryAdapter != null) {

                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {

                        VimeoListFragment2.this.galleryAdapter.pause();

                    } else if (VimeoListFragment2.this.layoutManagerEight != null) {

                        VimeoListFragment2.this.galleryAdapter.bindRange(VimeoListFragment2.this.layoutManagerEight.findFirstVisibleItemPosition(), VimeoListFragment2.this.layoutManagerEight.findLastVisibleItemPosition());

                    }

                }

            }
        }

    };

    @Override
    public void setListener(final PageFragment.Listener listener, final int navigationType) {

        // The base class stores the listener first, so adapters created after this call also pick
        // it up from `this.listener`.
        super.setListener(listener, navigationType);

        // make sure child adapters have the latest listener
        if (this.thumbnailAdapter != null) {
            this.thumbnailAdapter.setListener(listener);
        }
        if (this.videoAdapter != null) {
            this.videoAdapter.setListener(listener);
        }
        // Each adapter class names its setter differently. `AlbumFetcher` takes the listener as a
        // channel listener, and `GroupFetcher` and `UserAdapter` take it as a selection listener.
        if (this.photoAdapter != null) {
            this.photoAdapter.setChannelListener(listener);
        }
        if (this.galleryAdapter != null) {
            this.galleryAdapter.setSelectionListener(listener);
        }
        if (this.channelAdapter != null) {
            this.channelAdapter.setSelectionListener(listener);
        }
        if (this.albumAdapter != null) {
            this.albumAdapter.setListener(listener);
        }
        if (this.userAdapter != null) {
            this.userAdapter.setListener(listener);
        }
        if (this.searchAdapter != null) {
            this.searchAdapter.setListener(listener);
        }

    }

    @Override
    public SettingsStore createAdapter(final ExtendedApp application) {

        // The sub-category is cached here as a side effect. It is later passed to every loader and
        // adapter this fragment creates.
        this.vimeoApi = application.getSubCategory();
        return application.getVimeoStore();

    }

    @Override
    protected void refresh() {

        // `&&` binds tighter than `||`, so this reads as three type and not-loaded pairs. Once a
        // list has loaded, a refresh does nothing for types 7, 19 and 8, and it never does
        // anything for other types.
        if (this.pageType == 7 && !this.thumbnailsLoaded
                || this.pageType == 19 && !this.photosLoaded
                || this.pageType == 8 && !this.galleriesLoaded) {

            this.hideTopShadow();

        }

    }

    /**
     * sets the layout manager for the current page type and starts loading its content.
     */
    private void hideTopShadow() {
        if (this.rootView != null) {
            final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (recyclerView != null) {
                // Types other than 0 show progress in the primary color while they load.
                if (this.pageType != 0) {

                    this.setProgress(this.primaryColor);
                }
                // Type 0 runs on its own single-thread executor and not the shared pool.
                // `fetchCallback` delivers the result through the Activity.
                if (this.pageType == 0) {

                    recyclerView.setLayoutManager(this.createLayoutManager(this.context));

                    // general listing content
                    final VimeoFeedLoader feedLoader = new VimeoFeedLoader(this.context);
                    // Request type 1 with no related id, and true as the last argument. The type 9
                    // to 18 fetches pass the same true.
                    feedLoader.buildRequest(this.adapter, (byte) 1, null, null, null, true);

                    // start feeds
                    Executors.newSingleThreadExecutor().execute(feedLoader.createTask(this.adapter, this.fetchCallback, this.vimeoApi));

                } else if (this.pageType == 7) {

                    // The manager is kept in a field so `thumbnailScrollListener` can read visible
                    // positions. This happens on every build, even when the guard below skips
                    // loading.
                    this.layoutManagerSeven = this.createLayoutManager(this.context);

                    recyclerView.setLayoutManager(this.layoutManagerSeven);

                    // make sure thumbnails only load once
                    if (!this.thumbnailsLoaded) {

                        this.thumbnailsLoaded = true;
                        this.loadThumbnails();

                    }

                } else if (this.pageType == 19) {

                    this.layoutManagerNineteen = this.createLayoutManager(this.context);

                    recyclerView.setLayoutManager(this.layoutManagerNineteen);

                    // make sure photos only load once
                    if (this.visible && !this.photosLoaded) {

                        this.photosLoaded = true;
                        this.loadPhotos();

                    }

                } else if (this.pageType == 8) {

                    this.layoutManagerEight = this.createLayoutManager(this.context);

                    recyclerView.setLayoutManager(this.layoutManagerEight);

                    // make sure galleries only load once
                    if (this.visible && !this.galleriesLoaded) {

                        this.galleriesLoaded = true;
                        this.loadGalleries();

                    }

                } else {

                    // Page types 9 to 18 each map to a fetch whose request type differs from the
                    // page number. For example, page 9 requests type 7, page 11 requests type 12
                    // with subtype 1, and page 17 requests type 19 with subtype 3. Any other page
                    // type gets only a layout manager.
                    recyclerView.setLayoutManager(this.createLayoutManager(this.context));

                    if (this.pageType == 9) {

                        this.loadType7();

                    } else if (this.pageType == 10) {

                        this.loadType10();

                    } else if (this.pageType == 11) {

                        this.loadType12();

                    } else if (this.pageType == 12) {

                        this.loadType13();

                    } else if (this.pageType == 13) {

                        this.loadType15();

                    } else if (this.pageType == 14) {

                        this.loadType16();

                    } else if (this.pageType == 15) {

                        this.loadType17();

                    } else if (this.pageType == 16) {

                        this.loadType18();

                    } else if (this.pageType == 17) {

                        this.loadType19();

                    } else if (this.pageType == 18) {

                        this.loadType20();

                    }

                }

            }

        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The base class inflates `rootView`. All later lookups here go through that view.
        super.onCreateView(inflater, container, savedInstanceState);

        // reset
        this.thumbnailsLoaded = this.photosLoaded = this.galleriesLoaded = false;

        // Restores visibility saved by `onSaveInstanceState`, so the visible check for types 19
        // and 8 uses the value from before recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("isPageVisible")) {
            this.visible = savedInstanceState.getBoolean("isPageVisible");
        }

        if (this.rootView != null) {

            // The view is used without a null check, so the layout must contain this id whenever
            // `rootView` is set.
            final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            recyclerView.setBottomPadding(this.bottomPadding);

            // Loading starts here, after padding and visibility are set, so the first build sees
            // the restored `visible` flag.
            this.hideTopShadow();

        }

        return this.rootView;

    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {

        super.onSaveInstanceState(outState);

        // Read back in `onCreateView` under the same key.
        outState.putBoolean("isPageVisible", this.visible);

    }

    /**
     * set the executor service used for background tasks. if not set, one will be
     * created.
     *
     * @param executor to execute background tasks.
     */
    public void setExecutor(final ExecutorService executor) {

        this.executor2 = executor;

    }

    /**
     * creates a video cell adapter.
     *
     * @param resultPage from json parser.
     */
    private void createVideoAdapter(final VimeoJsonParser.ResultPage resultPage) {
        // A null page, as sent by `onComplete`, leaves the current adapter and view unchanged.
        if (resultPage != null) {
            final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            // release current adapter
            if (this.videoAdapter != null) {

                // The previous video adapter is released before it is replaced, so its resources
                // are not held by an adapter that is no longer shown.
                this.videoAdapter.release();

            }
            // Subtype 0 and `primaryColor` are used here, while the type-specific handlers pass
            // their own subtype and the resolved Vimeo color.
            this.videoAdapter = new VimeoVideoLoader(this.getExecutor(), this.context, resultPage, this.listener, (byte) 0, this.relatedId, this.adapter, vimeoApi, this.primaryColor);
            recyclerView.setAdapter(this.videoAdapter);
            showContent();
        }
    }

    /**
     * get a reference to the executor service. create a new one if necessary.
     */
    private ExecutorService getExecutor() {

        // A pool that was shut down cannot take new tasks, so a new one is made. A pool passed to
        // `setExecutor` is kept until it is shut down.
        if (this.executor2 == null || this.executor2.isShutdown()) {

            // At most four background tasks run at once, and more are queued.
            this.executor2 = Executors.newFixedThreadPool(4);

        }

        return this.executor2;

    }

    /* ---- Start Content Fetchers ---- */

    /**
     * type seven load request.
     */
    private void loadThumbnails() {

        final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        // The categories come from the application object, so the list reflects whatever the app
        // has cached when this runs.
        final VimeoJsonParser.CategoryList categoryList = ((ExtendedApp) this.context.getApplicationContext()).getCategoryList();

        if (categoryList != null && categoryList.categories != null) {
            final int length = categoryList.categories.length;
            final HQCPSectionAdapter.Section[] items = new HQCPSectionAdapter.Section[length];

            for (int i = 0; i < length; i++) {

                items[i] = new HQCPSectionAdapter.Section();
                // Each category becomes a type 3 section. The category id goes in `link` and the
                // default thumbnail goes in `id`.
                items[i].type = 3;
                items[i].title = categoryList.categories[i].name;
                items[i].link = categoryList.categories[i].id;
                items[i].id = categoryList.categories[i].defaultThumb;

            }

            // With no categories, no adapter is set, so the recycler keeps whatever it showed
            // before.
            if (items.length > 0) {

                this.thumbnailAdapter = new VimeoPlaylistLoader(this.getExecutor(), this.context, items, this.listener,
                        this.adapter, this.vimeoApi, this.refreshListener);

                // Clearing first stops listeners from stacking when the list is rebuilt, and
                // removes any listener left by another page type.
                recyclerView.clearOnScrollListeners();
                recyclerView.addOnScrollListener(this.thumbnailScrollListener);
                recyclerView.setAdapter(this.thumbnailAdapter);

            }

        }
    }

    /**
     * type nineteen load request.
     */
    private void loadPhotos() {

        final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        final VimeoJsonParser.CategoryList categoryList = ((ExtendedApp) this.context.getApplicationContext()).getCategoryList();

        if (categoryList != null && categoryList.categories != null) {
            final int length = categoryList.categories.length;
            final ChannelsAdapter.Channel[] items = new ChannelsAdapter.Channel[length];

            for (int i = 0; i < length; i++) {

                items[i] = new ChannelsAdapter.Channel();
                items[i].title = categoryList.categories[i].name;
                items[i].id = categoryList.categories[i].id;
                // In these channel items the default thumbnail is stored in `description`.
                items[i].description = categoryList.categories[i].defaultThumb;

            }

            if (items.length > 0) {

                this.photoAdapter = new AlbumFetcher(this.getExecutor(), this.context, items, this.listener,
                        this.adapter, this.vimeoApi, this.refreshListener);

                // As with thumbnails, only the photo scroll listener stays attached to this
                // recycler.
                recyclerView.clearOnScrollListeners();
                recyclerView.addOnScrollListener(this.photoScrollListener);
                recyclerView.setAdapter(this.photoAdapter);

            }

        }
    }

    /**
     * type eight load request.
     */
    private void loadGalleries() {

        final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        final VimeoJsonParser.CategoryList categoryList = ((ExtendedApp) this.context.getApplicationContext()).getCategoryList();

        if (categoryList != null && categoryList.categories != null) {
            final int length = categoryList.categories.length;
            final GroupsAdapter.Group[] items = new GroupsAdapter.Group[length];

            for (int i = 0; i < length; i++) {

                items[i] = new GroupsAdapter.Group();
                // The header image falls back from the large to the medium to the default
                // thumbnail. The last may itself be null.
                items[i].description = categoryList.categories[i].largeThumb != null ? categoryList.categories[i].largeThumb
                        : categoryList.categories[i].mediumThumb != null ? categoryList.categories[i].mediumThumb
                            : categoryList.categories[i].defaultThumb;
                items[i].title = categoryList.categories[i].name;
                items[i].id = categoryList.categories[i].id;

            }

            if (items.length > 0) {

                // `GroupFetcher` also takes the app resources, which it uses alongside the items.
                this.galleryAdapter = new GroupFetcher(this.getExecutor(), this.context, this.context.getResources(), items, this.listener,
                        this.adapter, this.vimeoApi, this.refreshListener);

                recyclerView.clearOnScrollListeners();
                recyclerView.addOnScrollListener(this.galleryScrollListener);
                recyclerView.setAdapter(this.galleryAdapter);

            }

        }
    }

    /**
     * type seven load request.
     */
    private void loadType7() {

        // Page type 9 reaches this method, which requests type 7 through `typeTwoCallback`.
        this.fetchTypeListing((byte) 7);

    }

    /**
     * type ten load request.
     */
    private void loadType10() {

        this.fetchTypeListing((byte) 10);

    }

    /** method to fetch video content for types (7, 10, 16, 17) */
    private void fetchTypeListing(final byte type) {

        // Stored before the task runs, because `showChannelAdapter` passes `currentType` to the
        // adapter when the result arrives. `currentSubtype` is left unchanged.
        this.currentType = type;

        final VimeoFeedLoader feedLoader = new VimeoFeedLoader(this.context);
        // The related id from the base class narrows the request. The two nulls and true match
        // every other feed request here.
        feedLoader.buildRequest(this.adapter, this.currentType, this.relatedId, null, null, true);

        final Runnable runnable = feedLoader.createTask(this.adapter, this.typeTwoCallback, this.vimeoApi);

        // get executor and queue task
        this.getExecutor().execute(runnable);

    }

    /**
     * type twelve load request.
     */
    private void loadType12() {

        // Page type 11 reaches this method, and `typeThreeCallback` then shows the result with
        // subtype 1.
        this.fetchTypeListingWithSub((byte) 12, (byte) 1);

    }

    /** method to fetch video content for types (12, 15) with subtype */
    private void fetchTypeListingWithSub(final byte type, final byte subType) {

        // Both values are stored before queueing, since `showAlbumAdapter` reads `currentSubtype`
        // when the result arrives.
        this.currentType = type;
        this.currentSubtype = subType;

        final VimeoFeedLoader feedLoader = new VimeoFeedLoader(this.context);
        feedLoader.buildRequest(this.adapter, this.currentType, this.relatedId, null, null, true);

        final Runnable runnable = feedLoader.createTask(this.adapter, this.typeThreeCallback, this.vimeoApi);

        // get executor and queue task
        this.getExecutor().execute(runnable);

    }

    /**
     * fetch type listing for types (19, 20) with subtype.
     */
    private void fetchTypeListingOther(final byte type, final byte subType) {
        // The stored subtype is read by `showSearchAdapter`: 3 for type 19 and 4 for type 20.
        this.currentType = type;
        this.currentSubtype = subType;

        final VimeoFeedLoader feedLoader = new VimeoFeedLoader(this.context);
        feedLoader.buildRequest(this.adapter, this.currentType, this.relatedId, null, null, true);

        final Runnable runnable = feedLoader.createTask(this.adapter, this.typeOneCallback, this.vimeoApi);

        // get executor and queue task
        this.getExecutor().execute(runnable);
    }

    /**
     * type thirteen load request.
     */
    private void loadType13() {

        // Page type 12 reaches this method.
        this.fetchTypeListingAlt((byte) 13);

    }

    /** method to fetch video content for types (13, 18) */
    private void fetchTypeListingAlt(final byte type) {

        final VimeoFeedLoader feedLoader = new VimeoFeedLoader(this.context);

        // Only the type is stored. `currentSubtype` keeps any earlier value, and `showUserAdapter`
        // does not read it.
        this.currentType = type;

        feedLoader.buildRequest(this.adapter, this.currentType, this.relatedId, null, null, true);

        final Runnable runnable = feedLoader.createTask(this.adapter, this.typeFourCallback, this.vimeoApi);

        // get executor and queue task
        this.getExecutor().execute(runnable);

    }

    private void loadType15() {

        // Page type 13 reaches this method. It requests type 15 with subtype 2, and the result
        // goes to the album adapter.
        this.fetchTypeListingWithSub((byte) 15, (byte) 2);

    }

    private void loadType16() {

        // Page type 14 reaches this method.
        this.fetchTypeListing((byte) 16);

    }

    private void loadType17() {
        // Page type 15 reaches this method.
        this.fetchTypeListing((byte) 17);
    }

    private void loadType18() {

        // Page type 16 reaches this method, and the result goes to the user list.
        this.fetchTypeListingAlt((byte) 18);

    }

    private void loadType19() {

        // Page type 17 reaches this method, and the result goes to the search adapter with subtype
        // 3.
        this.fetchTypeListingOther((byte) 19, (byte) 3);

    }

    private void loadType20() {

        // Page type 18 reaches this method, and the result goes to the search adapter with subtype
        // 4.
        this.fetchTypeListingOther((byte) 20, (byte) 4);

    }

    /* ---- Start Result Handlers ---- */

    /**
     * creates a list of channels in a SupportRecyclerView and sets the adapter.
     *
     * @param resultPage from json parser.
     */
    private void showChannelAdapter(final VimeoJsonParser.ResultPage resultPage) {

        // Runs on the UI thread through `uiHandler`. If the view was removed, nothing is built,
        // but the content is still revealed below.
        final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (recyclerView != null) {

            // create video browser
            if (resultPage != null) {

                // create new channel adapter
                this.channelAdapter = new UserAdapter(this.getExecutor(), this.context, this.currentType, this.relatedId, resultPage.nextPage, resultPage, this.listener,
                        ViewUtils.resolveColor(this.context.getResources(), R.color.primary_vimeo));
                // Clears any scroll listener left by a category page, because this adapter does
                // not use the pause and prefetch logic.
                recyclerView.clearOnScrollListeners();
                recyclerView.setAdapter(this.channelAdapter);

            } else {

                this.showNoResults();

            }
        }

        // Runs for every outcome, so the progress state always ends even when the recycler is
        // missing.
        this.showContent();

    }

    /**
     * creates a list of albums in a SupportRecyclerView and sets the adapter.
     *
     * @param resultPage from json parser.
     */
    private void showAlbumAdapter(final VimeoJsonParser.ResultPage resultPage) {

        final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (recyclerView != null) {

            // create video browser
            if (resultPage != null) {

                // create new album adapter
                this.albumAdapter = new VimeoVideoLoader(this.getExecutor(), this.context, resultPage, this.listener, this.currentSubtype,
                        this.relatedId, this.adapter, this.vimeoApi, ViewUtils.resolveColor(this.context.getResources(), R.color.primary_vimeo));
                recyclerView.clearOnScrollListeners();
                recyclerView.setAdapter(this.albumAdapter);

            } else {

                // `showNoResults` also calls `showContent`, so this path reveals the content
                // twice. Calling it again has no further effect here.
                this.showNoResults();

            }
        }

        this.showContent();

    }

    /**
     * creates a list of user in a SupportRecyclerView and sets the adapter.
     *
     * @param resultPage from json parser.
     */
    private void showUserAdapter(final VimeoJsonParser.ResultPage resultPage) {

        final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (recyclerView != null) {

            // create video browser
            if (resultPage != null) {

                // create new user adapter
                this.userAdapter = new GroupAdapter(this.context, this.currentType, this.relatedId, resultPage.nextPage,
                        resultPage, this.listener, ViewUtils.resolveColor(this.context.getResources(), R.color.primary_vimeo));
                recyclerView.clearOnScrollListeners();
                recyclerView.setAdapter(this.userAdapter);

            } else {

                this.showNoResults();

            }
        }

        this.showContent();
    }

    /**
     * creates a list of videos for types 19 and 20 in a SupportRecyclerView and sets the adapter.
     *
     * @param resultPage from json parser.
     */
    private void showSearchAdapter(final VimeoJsonParser.ResultPage resultPage) {

        final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (recyclerView != null) {

            // create video browser
            if (resultPage != null) {

                // create new video adapter
                this.searchAdapter = new VimeoVideoLoader(this.getExecutor(), this.context, resultPage, this.listener, this.currentSubtype,
                        this.relatedId, this.adapter, this.vimeoApi, ViewUtils.resolveColor(this.context.getResources(), R.color.primary_vimeo));
                recyclerView.clearOnScrollListeners();
                recyclerView.setAdapter(this.searchAdapter);

            } else {

                // A null page hides the list and shows the no-results text.
                this.showNoResults();

            }
        }

        this.showContent();

    }


    /**
     * used to display the no results view if the category has no data.
     */
    private void showNoResults() {
        // Content is revealed before the list is hidden, so the no-results text appears in the
        // finished state.
        this.showContent();
        if (this.rootView != null) {
            final SupportRecyclerView recyclerView = (SupportRecyclerView) this.rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final TextView view = (TextView) this.rootView.findViewById(R.id.hqcp_fragment_no_results);

            // Both views must exist, otherwise nothing changes.
            if (recyclerView != null && view != null) {
                recyclerView.setVisibility(View.GONE);
                // With no context, the text is set to empty instead of the no-results string.
                view.setText(this.context != null ? this.context.getResources().getString(R.string.generic_no_results) : "");
            }
        }
    }

}
