/*
 * Builds the home screen as a RecyclerView whose sections are listed in a byte array of section
 * codes. It uses one column in portrait and a staggered two-column grid in landscape. onCreateView
 * either reuses a HomeState cached on the application, or shows a progress bar and starts
 * HomeDataLoader on a worker thread; that loader runs five tasks at once and, once each has
 * reported, posts the filled HomeState back through loadCallback. loadCallback keeps the state,
 * requests the YouTube and Vimeo featured feeds once each, and builds or rebinds the adapter. The
 * loading, layoutReady and needsRefresh flags decide whether applyState, reload and forceReload
 * rebuild the adapter, rebind it or only scroll, and a state that arrives before the view exists
 * is held until onCreateView replays it.
 */
package com.brivevio.caster.home.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.home.fragment.BaseHomeFragment;
import com.brivevio.caster.home.adapter.HomeAdapter;
import com.brivevio.caster.home.cards.NowPlayingCardHolder;
import com.brivevio.caster.home.collage.CollageLoader;
import com.brivevio.caster.home.collage.CollageWorker;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.mediatypes.MediaTypes;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.userdata.storage.PlaylistStore;
import com.brivevio.caster.util.DeviceUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.auth2.AuthTask;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.youtube.api.YouTubeInfoLoader;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.FeedLoader;
import com.brivevio.caster.youtube.feed.YouTubeLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Adapter events leave through itemListener to the inherited listener, and feed results come back
 * through dataCallback into the application's featured-item stores.
 */
public class HomeListFragment extends BaseHomeFragment
{
    /* variables */
    private HomeAdapter adapter;
    private LayoutInflater inflater;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set only by loadCallback; setupRecycler does nothing while it is null, so the list cannot
     * appear before the data load has finished or a cached state was found.
     */
    private HomeListFragment.HomeState state;
    private RelativeLayout rootView;
    /**
     * Holds a state passed to applyState before rootView exists (or a null state); onCreateView
     * replays it with hasPendingState as the refresh flag and then clears both.
     */
    private ViewState pendingState;
    private Resources resources;
    /**
     * Section codes in display order, produced by buildItemTypes; the adapter, hasVimeoItems, the
     * scroll listener and getItemTypeAt all index into it, and each rebuildItems replaces it.
     */
    private byte[] itemTypes;
    /**
     * Width in pixels handed to the adapter and to HomeDataLoader for each column, computed in
     * onAttach.
     */
    private int columnWidth;
    private int columnCount;
    /**
     * Bound to the looper of the thread that constructs the fragment, so loadVimeo and loadYoutube
     * post their results back to that thread.
     */
    private final Handler handler = new Handler();

    private boolean hasPendingState = false;
    /**
     * True from onCreateView until setupRecycler completes; while set, applyState only marks
     * needsRefresh instead of touching the list.
     */
    private boolean loading = false;
    /**
     * Becomes true after the first successful setupRecycler; from then on applyState scrolls in
     * place instead of rebuilding when no refresh is asked.
     */
    private boolean layoutReady = false;
    /**
     * Forces setupRecycler to construct a new adapter instead of rebinding the current one;
     * setupRecycler clears it when done.
     */
    private boolean needsRefresh = false;
    /**
     * The requested flags make loadContent start each feed at most once; nothing here resets them.
     */
    private boolean vimeoRequested = false;
    private boolean youtubeRequested = false;
    /**
     * Set by setVimeoItems and setYoutubeItems even for null items, so checkReady can tell a
     * finished empty load from one still running.
     */
    private boolean vimeoLoaded = false;
    private boolean youtubeLoaded = false;
    /**
     * Position to restore, or -1 once used; applyState sets it and scrollToSavedPosition or
     * setupRecycler clears it.
     */
    private int scrollPosition;

    /**
     * Releases the adapter's resources and drops the inflater; the adapter field itself keeps its
     * reference.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        inflater = null;

        if (adapter != null)
        {
            adapter.release();
        }
    }

    /**
     * Rebuilds the section codes for the current playback state and orientation and applies them;
     * the existing adapter is rebound unless needsRefresh was already set.
     */
    public void reload()
    {
        rebuildItems();
        setupRecycler(false);
    }

    /**
     * Asks the adapter to drop its transient items; does nothing before the first adapter is
     * built.
     */
    public void pauseImages()
    {
        if (adapter != null)
        {
            adapter.removeTransientItems();
        }
    }

    /**
     * Returns the section codes in display order, or an empty array when context is null. Code 12
     * comes first when the app reports a stop request, then 6 in collapsed mode, otherwise 16 or
     * 15 while casting depending on whether the playback state is 6, then a fixed run in which 9
     * follows 2 only on the tablet flag. Example: portrait, not collapsed, not casting, no stop,
     * not tablet gives 2,3,1,0,5,4,14,10,7.
     */
    private static byte[] buildItemTypes(Context context, boolean showRecent, boolean collapsed)
    {
        if (context != null)
        {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            boolean tablet = (DeviceUtils.getDeviceType(context) == 1);
            boolean casting = CastSession.getInstance().isCasting();
            ArrayList<Byte> list = new ArrayList<>();

            if (app.isStopRequested())
            {
                list.add((byte) 12);
            }

            if (collapsed)
            {
                list.add((byte) 6);
            }
            else if (casting)
            {
                if (PlaybackState2.getInstance().getState() == 6)
                {
                    list.add((byte) 16);
                }
                else
                {
                    list.add((byte) 15);
                }
            }

            // showRecent is true only with more than one column; the two orders differ only in
            // where 4, 0, 1 and 5 fall: 3,4,0,1,5 against 3,1,0,5,4.
            if (showRecent)
            {
                list.add((byte) 2);
                if (tablet)
                {
                    list.add((byte) 9);
                }
                list.add((byte) 3);
                list.add((byte) 4);
                list.add((byte) 0);
                list.add((byte) 1);
                list.add((byte) 5);
                list.add((byte) 14);
                list.add((byte) 10);
                list.add((byte) 7);
            }
            else
            {
                list.add((byte) 2);
                if (tablet)
                {
                    list.add((byte) 9);
                }
                list.add((byte) 3);
                list.add((byte) 1);
                list.add((byte) 0);
                list.add((byte) 5);
                list.add((byte) 4);
                list.add((byte) 14);
                list.add((byte) 10);
                list.add((byte) 7);
            }

            // Copies the boxed list into a primitive array, the form the adapter and the lookups
            // take.
            int size = list.size();
            byte[] values = new byte[size];
            for (int i = 0; i < size; i++)
            {
                values[i] = list.get(i);
            }
            return values;
        }

        return new byte[0];
    }

    /**
     * refresh and notifyChanged both just redraw every item from the adapter's current data;
     * neither rebuilds the section codes, and both do nothing before an adapter exists.
     */
    public void refresh()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyChanged()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the view has not been created. The saved offset is the first fully visible
     * item, recorded only for a LinearLayoutManager; with the landscape staggered grid it is left
     * at ViewState's default.
     */
    @Override
    public ViewState saveState()
    {
        if (rootView != null)
        {
            ViewState state = new ViewState();
            SupportRecyclerView view = (SupportRecyclerView) rootView.findViewById(R.id.fragment_recyclerview);
            if (view != null)
            {
                RecyclerView.LayoutManager manager = view.getLayoutManager();
                if (manager instanceof LinearLayoutManager)
                {
                    state.scrollOffset = ((LinearLayoutManager) manager).findFirstCompletelyVisibleItemPosition();
                }
            }

            return state;
        }

        return null;
    }

    /**
     * Restores a saved position or applies a refresh. Without a view the state is parked for
     * onCreateView. With a view, a differing position is kept in scrollPosition; when something
     * changed and setup is finished, the codes are rebuilt and the list either scrolls (position
     * change only, layout ready) or goes through setupRecycler, which builds a new adapter on
     * refresh because needsRefresh is set first.
     */
    @Override
    public void applyState(ViewState viewState, boolean refresh)
    {
        if (viewState != null && rootView != null)
        {
            boolean positionChanged = false;
            SupportRecyclerView view = (SupportRecyclerView) rootView.findViewById(R.id.fragment_recyclerview);
            if (view != null)
            {
                RecyclerView.LayoutManager manager = view.getLayoutManager();
                if (manager instanceof LinearLayoutManager)
                {
                    // Comparing with the item now on top avoids any rebuild when the list already
                    // sits at the saved spot, for example saved 4 while 4 is showing.
                    int current = ((LinearLayoutManager) manager).findFirstCompletelyVisibleItemPosition();
                    if (current != viewState.scrollOffset)
                    {
                        positionChanged = true;
                        scrollPosition = viewState.scrollOffset;
                    }
                }
            }

            if ((positionChanged || refresh) && !loading)
            {
                // context is only set in onAttach, so before attachment the previous codes are
                // kept rather than replaced by an empty array.
                if (context != null)
                {
                    rebuildItems();
                }

                if (refresh)
                {
                    needsRefresh = true;
                }

                if (layoutReady && !refresh)
                {
                    scrollToSavedPosition();
                }
                else
                {
                    setupRecycler(false);
                }
            }
            else
            {
                //list is still loading, mark it for a rebuild once it is set up
                if (positionChanged || refresh)
                {
                    needsRefresh = true;
                }
            }
        }
        else
        {
            // A null viewState also lands here and clears any parked state.
            pendingState = viewState;
            hasPendingState = refresh;
        }
    }

    /**
     * Visibility changes only toggle the adapter's loading indicator; both are ignored before the
     * first adapter exists.
     */
    @Override
    public void onShown()
    {
        if (adapter != null)
        {
            adapter.showLoading();
        }
    }

    @Override
    public void onHidden()
    {
        if (adapter != null)
        {
            adapter.hideLoading();
        }
    }

    /**
     * Captures the context, inflater and resources that every later step reads, and derives the
     * column layout from screen width and orientation.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resources = context.getResources();
        // Index 0 of getScreenSize is taken as the full width; the window manager is passed only
        // when an activity is attached.
        this.columnWidth = ScreenUtils.getScreenSize(context, getActivity() != null ? getActivity().getWindowManager() : null)[0];
        //two columns in landscape, one in portrait
        this.columnCount = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;

        if (columnCount > 1)
        {
            // Splits the width between columns and subtracts an 8dp gutter per extra column; for
            // example a width of 1920 with two columns and 8dp equal to 24px gives 960 - 24 = 936.
            // The division is integer division before Math.round sees it.
            columnWidth = (Math.round(columnWidth / columnCount) - (ScreenUtils.dpToPx(resources, 8) * (columnCount - 1)));
        }
    }

    /**
     * Returns true only when code 6 is present, which buildItemTypes adds only in collapsed mode;
     * itemTypes must already have been built by rebuildItems.
     */
    public boolean hasVimeoItems()
    {
        for (byte value : itemTypes)
        {
            if (value == 6)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike reload, sets needsRefresh first so setupRecycler constructs a fresh adapter instead
     * of rebinding the old one.
     */
    public void forceReload()
    {
        needsRefresh = true;
        rebuildItems();
        setupRecycler(false);
    }

    /**
     * Compact mode comes from playback and cast state, and the recent-first order from having more
     * than one column.
     */
    private void rebuildItems()
    {
        final boolean collapsed = isCompactMode();
        final boolean showRecent = (columnCount > 1);

        itemTypes = buildItemTypes(context, showRecent, collapsed);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //create main view
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_loadable_recyclerview, container, false);

        rootView.setBackgroundColor(resources != null ? ViewUtils.resolveColor(resources, R.color.near_full_white) : 0xFFEEEEEE);
        // Set before a parked state is replayed, so applyState can only mark needsRefresh and does
        // not build the list ahead of the data.
        loading = true;

        if (pendingState != null)
        {
            applyState(pendingState, hasPendingState);
            pendingState = null;
            hasPendingState = false;
        }

        // rebuildItems has to run before any adapter is created, since setupRecycler hands
        // itemTypes to the adapter.
        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        rebuildItems();

        tintProgressBar();
        configureLayoutManager();

        // A state cached by an earlier load is applied at once with cache false, so it is not
        // stored again and no background loading starts.
        HomeState restored = app.getHomeState();
        if (restored != null)
        {
            loadCallback.onStateLoaded(restored, false);
        }
        else
        {
            // Hides the list and shows the progress bar immediately, without fading, until
            // loadCallback fades them back.
            showLoading(true, false);

            // Collects album labels that name existing files; null labels, missing files and
            // labels that throw while checking are dropped, and continuePlaying stays null when
            // the library returns no albums.
            String[] continuePlaying = null;
            MusicLibrary library = MusicLibrary.getInstance();
            MediaQueries.Filter[] filters = library.getAllAlbums(context);

            if (filters != null)
            {
                ArrayList<String> filters2 = new ArrayList<>();
                for (MediaQueries.Filter filter : filters)
                {
                    if (filter != null && filter.label != null)
                    {
                        try
                        {
                            File file = new File(filter.label);
                            if (file.exists())
                            {
                                filters2.add(filter.label);
                            }
                        }
                        catch (Exception ignored) {}
                    }
                }

                int size = filters2.size();
                continuePlaying = new String[size];
                for (int i = 0; i < size; i++)
                {
                    continuePlaying[i] = filters2.get(i);
                }
            }

            HomeState homeState = new HomeState();
            // These two counts are queried on the calling thread before the background loader
            // starts, and stored on the state that loader will fill.
            MediaQueries.MediaItem[] mediaItems = MediaQueries.getMediaItems(context, (byte) 0, 0L, true);
            GalleryLoader.ImageItem[] imageItems = GalleryLoader.loadImages(context, true);

            homeState.totalCount = mediaItems != null ? mediaItems.length : 0;
            homeState.galleryCount = imageItems != null ? imageItems.length : 0;

            // Each load gets its own single-thread executor; the result returns to the fragment
            // through loaderHandler and loadCallback.
            HomeDataLoader runnable = new HomeDataLoader(context, loaderHandler, getChildFragmentManager(),
                    homeState, loadCallback, continuePlaying, columnWidth);
            Executors.newSingleThreadExecutor().execute(runnable);
        }

        return rootView;
    }

    /**
     * Fetches a five-item Vimeo page on a new worker thread and reports it to callback on
     * handler's thread. It returns with no callback at all when the app has no category list or
     * its name is null, so vimeoLoaded then stays false. A logged-in user with a token goes
     * through the authenticated request loader, anyone else through the public feed loader; both
     * use the same listener and store.
     */
    private static void loadVimeo(Context context, Handler handler, ExtendedApp app, ResultCallback callback)
    {
        if (app != null && context != null)
        {
            VimeoJsonParser.CategoryList categoryList = app.getCategoryList();
            if (categoryList == null || categoryList.categoryName == null)
            {
                return;
            }

            Listeners.VimeoListener listener;
            final boolean auth = app.isVimeoLoggedIn();
            String token = auth ? app.getVimeoToken() : null;

            listener = new Listeners.VimeoListener()
            {
                @Override
                public void onVimeoVideo(final VimeoJsonParser.ResultPage resultPage)
                {
                    if (handler != null && callback != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onVimeoItems(resultPage.channels);
                            }
                        });
                    }
                }

                @Override
                public void onComplete()
                {
                    if (handler != null && callback != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onVimeoItems(null);
                            }
                        });
                    }
                }
            };

            if (auth && token != null)
            {
                VimeoRequestLoader loader = new VimeoRequestLoader(context);
                loader.setPerPage(5);
                loader.prepareRequest(app.getVimeoStore(), (byte) 1, null, null, null, true);
                Runnable runnable = loader.createTask(app.getVimeoStore(), listener, app.getSubCategory());
                Executors.newSingleThreadExecutor().execute(runnable);
            }
            else
            {
                VimeoFeedLoader loader = new VimeoFeedLoader(app);
                loader.setPageSize(5);
                loader.buildRequest(app.getVimeoStore(), (byte) 1, null, null, null, true);
                Runnable runnable = loader.createTask(app.getVimeoStore(), listener, app.getSubCategory());
                Executors.newSingleThreadExecutor().execute(runnable);
            }
        }
    }

    /**
     * Fetches up to three YouTube results on a new worker thread, applying the app's id filters.
     * With a login and access token, FeedLoader's task (given handler) delivers pages that are
     * converted using the screen density and passed to callback directly; otherwise
     * YouTubeLoader's pages are posted to handler. Both paths report null on completion.
     */
    private static void loadYoutube(Context context, Handler handler, ExtendedApp app, ResultCallback callback)
    {
        if (app != null && context != null)
        {
            if (app.isYoutubeLoggedIn() && app.getYoutubeAccessToken() != null)
            {
                FeedLoader runnable = new FeedLoader(app, app.getYoutubeAccessToken());
                runnable.setMaxResults(3);
                runnable.loadFeed((byte) 0, null, null, true,
                        app.getIdFilters(), null, null);
                Runnable task = runnable.newFetchTask(handler, new Listeners.YoutubeListener()
                {
                    @Override
                    public void onYoutubeItem(YouTubeParser.ResultPage page)
                    {
                        if (callback != null)
                        {
                            int dpi = context.getResources().getDisplayMetrics().densityDpi;
                            YouTubeParser.MediaItem[] items = YouTubeParser.buildFeaturedItems(dpi, page);
                            callback.onYoutubeItems(items);
                        }
                    }

                    @Override
                    public void onComplete()
                    {
                        if (handler != null && callback != null)
                        {
                            callback.onYoutubeItems(null);
                        }
                    }
                }, app.getIdFilters());

                Executors.newSingleThreadExecutor().execute(task);
            }
            else
            {
                final YouTubeLoader loader = new YouTubeLoader(app, null);
                loader.setMaxResults(3);
                loader.load(app.getYoutubeStore(), (byte) 0, null, 0, null,
                        null, true, app.getIdFilters(), true, null, null);

                Listeners.YoutubeListener listener = new Listeners.YoutubeListener()
                {
                    @Override
                    public void onYoutubeItem(final YouTubeParser.ResultPage resultPage)
                    {
                        if (handler != null && callback != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    callback.onYoutubeItems(resultPage.results);
                                }
                            });
                        }
                    }

                    @Override
                    public void onComplete()
                    {
                        if (handler != null && callback != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    callback.onYoutubeItems(null);
                                }
                            });
                        }
                    }
                };

                Runnable runnable = loader.createTask(app.getYoutubeStore(), listener, app.getIdFilters());
                Executors.newSingleThreadExecutor().execute(runnable);
            }
        }
    }

    /**
     * Jumps to scrollPosition when it is zero or more and a view exists, then always resets it to
     * -1, so a saved position is used at most once.
     */
    private void scrollToSavedPosition()
    {
        if (context != null && rootView != null && scrollPosition >= 0)
        {
            SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.fragment_recyclerview);

            if (recyclerView != null)
            {
                recyclerView.scrollToPosition(scrollPosition);
            }
        }

        scrollPosition = -1;
    }

    /**
     * Does nothing until rootView, state and an Activity context are all present, which means
     * after loadCallback has delivered a state. animate is true only on that delivery, which also
     * fades the list in. A new adapter with stable ids is attached together with the new layout
     * manager when none exists or needsRefresh is set; otherwise the existing adapter is rebound
     * and given the current codes.
     */
    private void setupRecycler(boolean animate)
    {
        if (rootView != null && state != null && context instanceof Activity)
        {
            SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.fragment_recyclerview);
            if (recyclerView != null)
            {
                if (animate)
                {
                    // The first setup removes the right margin and applies item_spacing as bottom
                    // and right padding.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                    layoutParams.rightMargin = 0;
                    recyclerView.setLayoutParams(layoutParams);

                    int spacing = (int) resources.getDimension(R.dimen.item_spacing);
                    recyclerView.setBottomPadding(spacing);
                    recyclerView.setRightPadding(spacing);
                }

                Activity context = (Activity) this.context;
                // The layoutManager field is the one the scroll listener reads; it is attached to
                // the view only when a new adapter is built.
                layoutManager = (columnCount > 1) ? new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL) : new LinearLayoutManager(context);

                if (adapter == null || needsRefresh)
                {
                    adapter = new HomeAdapter(context, settings, columnWidth, itemTypes, state, resources, inflater, itemListener);
                    adapter.setHasStableIds(true);

                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                }
                else
                {
                    adapter.rebind(context, resources, inflater, itemListener);
                    adapter.setViewTypes(itemTypes);
                }

                // Clearing first keeps repeated setups from stacking copies of scrollListener.
                recyclerView.clearOnScrollListeners();
                recyclerView.addOnScrollListener(scrollListener);

                if (animate)
                {
                    showLoading(false, true);
                }

                // Marks setup complete: any pending scroll is discarded, applyState may act
                // directly again, and the next setup rebinds unless something sets needsRefresh.
                scrollPosition = -1;
                loading = false;
                layoutReady = true;
                needsRefresh = false;
            }
        }
    }

    /**
     * Tracks the section of the first fully visible item while scrolling; a section is looked up
     * only when the position changes, and stored only when it differs from the last one.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        private int lastPosition = 0;
        private byte lastType = -1;

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
        {
            if (layoutManager != null)
            {
                int position = -1;
                positionCheck:
                {

                    if (layoutManager instanceof LinearLayoutManager)
                    {
                        // In the grid case the first column's first fully visible position stands
                        // for the row; a failing grid lookup leaves position at -1, which the
                        // check below ignores.
                        position = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                        break positionCheck;
                    }

                    if (layoutManager instanceof StaggeredGridLayoutManager)
                    {
                        StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) layoutManager;
                        try
                        {
                            int[] values = new int[columnCount];
                            manager.findFirstCompletelyVisibleItemPositions(values);

                            if (values.length > 0)
                            {
                                position = values[0];
                            }
                        }
                        catch (Exception ignored) {}
                    }
                }


                // Positions outside itemTypes, including -1 when no item is fully visible, are
                // ignored.
                if (lastPosition != position && itemTypes != null && position >= 0 && position < itemTypes.length)
                {
                    byte type;
                    lastPosition = position;
                    type = getItemTypeAt(position);

                    if (type == lastType)
                    {
                        return;
                    }

                    lastType = type;
                }
            }
        }
    };

    /* finds the section type of the first relevant item at or after the position */
    private byte getItemTypeAt(int position)
    {
        // Scans forward from position: 0, 1 and 5 all map to 11, 2 and 3 are returned as they are,
        // other codes are skipped, and -1 comes back when nothing matches. With
        // 2,3,1,0,5,4,14,10,7, position 0 gives 2, position 2 gives 11 and position 5 gives -1.
        if (itemTypes != null && position >= 0 && position < itemTypes.length)
        {
            byte type;
            int count = itemTypes.length;
            for (int i = position; i < count; i++)
            {
                type = itemTypes[i];
                if (type == 1 || type == 0 || type == 5)
                {
                    return 11;
                }
                else if (type == 2 || type == 3)
                {
                    return type;
                }
            }

        }

        return -1;
    }

    /**
     * Without casting, compact only when the playback state is 3; while casting, compact for any
     * state from 1 to 5, so state 4 for example is compact only during a cast.
     */
    private boolean isCompactMode()
    {
        byte state = PlaybackState2.getInstance().getState();
        boolean casting = CastSession.getInstance().isCasting();

        if (!casting)
        {
            return state == 3;
        }
        else
        {
            switch (state)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Hands every adapter event on to the inherited listener unchanged and drops it when no
     * listener is set; the adapter gets this object, so it never holds the outer listener itself.
     */
    private final HomeListener itemListener = new HomeListener()
    {
        @Override
        public void onReload()
        {
            if (listener != null)
            {
                listener.onReload();
            }
        }

        @Override
        public void onClearSelection()
        {
            if (listener != null)
            {
                listener.onClearSelection();
            }
        }

        @Override
        public void onRefresh()
        {
            if (listener != null)
            {
                listener.onRefresh();
            }
        }

        @Override
        public void onGroupChanged(int listType)
        {
            if (listener != null)
            {
                listener.onGroupChanged(listType);
            }
        }

        @Override
        public void onDisplayTypeChanged(byte type)
        {
            if (listener != null)
            {
                listener.onDisplayTypeChanged(type);
            }
        }

        @Override
        public void onEntryChanged(PlaylistStore.Playlist playlist, int count)
        {
            if (listener != null)
            {
                listener.onEntryChanged(playlist, count);
            }
        }

        @Override
        public void onGroupSelected(int categoryType)
        {
            if (listener != null)
            {
                listener.onGroupSelected(categoryType);
            }
        }

        @Override
        public void onTrackSelected(FeedJson.MediaItem item)
        {
            if (listener != null)
            {
                listener.onTrackSelected(item);
            }
        }

        @Override
        public void onTrackRemoved(FeedJson.MediaItem sender)
        {
            if (listener != null)
            {
                listener.onTrackRemoved(sender);
            }
        }

        @Override
        public void onGroupLoaded(MediaTypes.MediaGroup group, int listType)
        {
            if (listener != null)
            {
                listener.onGroupLoaded(group, listType);
            }
        }

        @Override
        public void onGroupUpdated(MediaTypes.MediaGroup group, int count)
        {
            if (listener != null)
            {
                listener.onGroupUpdated(group, count);
            }
        }

        @Override
        public void onTitleAndTypeChanged(String title, byte type)
        {
            if (listener != null)
            {
                listener.onTitleAndTypeChanged(title, type);
            }
        }

        @Override
        public void onDisplayTypeSet(byte position)
        {
            if (listener != null)
            {
                listener.onDisplayTypeSet(position);
            }
        }

        @Override
        public void onScrollToTop()
        {
            if (listener != null)
            {
                listener.onScrollToTop();
            }
        }

        @Override
        public void onDismiss()
        {
            if (listener != null)
            {
                listener.onDismiss();
            }
        }

        @Override
        public void onPanelShown()
        {
            if (listener != null)
            {
                listener.onPanelShown();
            }
        }

        @Override
        public void onTitleChanged(String title)
        {
            if (listener != null)
            {
                listener.onTitleChanged(title);
            }
        }

        @Override
        public void onSectionSelected(NowPlayingCardHolder.NowPlayingListener listener)
        {
            // The parameter shadows the field, so the outer instance's listener is named
            // explicitly.
            if (HomeListFragment.this.listener != null)
            {
                HomeListFragment.this.listener.onSectionSelected(listener);
            }
        }

        @Override
        public void onLoadingChanged(boolean loading)
        {
            if (listener != null)
            {
                listener.onLoadingChanged(loading);
            }
        }

        @Override
        public void onPanelHidden()
        {
            if (listener != null)
            {
                listener.onPanelHidden();
            }
        }
    };

    /**
     * Removes every child from rootView's parent container, not only rootView; any exception while
     * doing so is ignored.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (rootView != null)
        {
            try
            {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent  != null)
                {
                    parent.removeAllViews();
                }
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * show true hides the list and shows the progress bar, false does the reverse. With fade the
     * two views' alpha animate in opposite directions over settings.shortDuration; without it
     * their visibility switches at once. Nothing happens before rootView exists.
     */
    private void showLoading(boolean show, boolean fade)
    {
        if (rootView != null)
        {
            SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.fragment_recyclerview);
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_recyclerview_loading);


            if (fade)
            {
                Animations.alpha(listView,
                        show ? 1F : 0F, show ? 0F : 1F, null, settings.shortDuration, settings);

                Animations.alpha(progressBar,
                        show ? 0F : 1F, show ? 1F : 0F, null, settings.shortDuration, settings);
            }
            else
            {
                listView.setVisibility(show ? View.GONE : View.VISIBLE);
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Attaches an initial layout manager right after inflation so the list has one before data
     * arrives; the grid disables gap handling. rootView is read without a check, so this must run
     * after inflation.
     */
    private void configureLayoutManager()
    {
        SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.fragment_recyclerview);

        if (recyclerView != null)
        {
            if (columnCount > 1)
            {
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
                layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                recyclerView.setLayoutManager(layoutManager);
            }
            else
            {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }

    /**
     * When app setting 107 is enabled, both feeds are marked requested and completed with null
     * items without any fetch; otherwise each feed not yet requested is started once, its results
     * arriving through dataCallback.
     */
    private void loadContent()
    {
        if (context != null)
        {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            if (app.isSettingEnabled(107))
            {
                youtubeRequested = vimeoRequested = true;
                setYoutubeItems(null);
                setVimeoItems((FeedJson.MediaItem[]) null);
            }
            else
            {
                if (!youtubeRequested)
                {
                    youtubeRequested = true;
                    loadYoutube(context, handler, app, dataCallback);
                }

                if (!vimeoRequested)
                {
                    vimeoRequested = true;
                    loadVimeo(context, handler, app, dataCallback);
                }
            }
        }
    }

    /**
     * Treats each source as ready when the app already holds its featured items or its load has
     * reported; once both are ready and a state exists, it signals onPanelHidden through
     * itemListener. It runs after every feed result, so the signal can repeat.
     */
    private void checkReady()
    {
        final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        FeedJson.MediaItem[] vimeoItems = app.getVimeoFeaturedItems();
        FeedJson.MediaItem[] youtubeItems = app.getFeaturedItems();

        if ((vimeoItems != null || vimeoLoaded) && (youtubeItems != null || youtubeLoaded))
        {
            if (state != null)
            {
                itemListener.onPanelHidden();
            }
        }
    }

    @SuppressLint({"NewApi"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tintProgressBar()
    {
        // The tint is applied only on API 21 and up, and only once the view and resources exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && (rootView != null) && (resources != null))
        {
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.fragment_recyclerview_loading);
            if (progressBar != null)
            {
                ViewUtils.tintProgressBar(progressBar, ViewUtils.resolveColor(resources, R.color.positive_blue_grey));
            }
        }
    }

    /**
     * Marks Vimeo as loaded before anything else, so even a null result counts for checkReady; the
     * items are stored on the application and then the adapter refreshes its Vimeo section.
     */
    private void setVimeoItems(FeedJson.MediaItem[] items)
    {
        vimeoLoaded = true;

        if (context != null)
        {
            ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
            app.setVimeoFeaturedItems(items);

            if (adapter != null)
            {
                adapter.refreshVimeo();
            }

            checkReady();
        }
    }

    /**
     * Same steps as setVimeoItems for the YouTube featured items and the adapter's YouTube
     * section.
     */
    private void setYoutubeItems(FeedJson.MediaItem[] items)
    {
        youtubeLoaded = true;

        if (context != null)
        {
            ExtendedApp app = ((ExtendedApp) context.getApplicationContext());
            app.setFeaturedItems(items);

            if (adapter != null)
            {
                adapter.refreshYoutube();
            }

            checkReady();
        }
    }

    /**
     * Bridges the static loaders back to this instance: each result goes through the matching
     * setter.
     */
    private final ResultCallback dataCallback = new ResultCallback()
    {
        @Override
        public void onVimeoItems(FeedJson.MediaItem[] items)
        {
            setVimeoItems(items);
        }

        @Override
        public void onYoutubeItems(FeedJson.MediaItem[] items)
        {
            setYoutubeItems(items);
        }
    };

    /**
     * Like handler, bound to the constructing thread's looper; HomeDataLoader posts the finished
     * state through it.
     */
    private final Handler loaderHandler = new Handler();

    /**
     * Receives the HomeState from HomeDataLoader (cache true) or from the application cache (cache
     * false). Caching lets a later onCreateView skip loading; state must be set before
     * setupRecycler, which does nothing without it, and the feeds are requested before the list is
     * built.
     */
    private final LoadCallback loadCallback = new LoadCallback()
    {
        @Override
        public void onStateLoaded(HomeState homeState, boolean cache)
        {
            if (cache && context != null)
            {
                ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                app.setHomeState(homeState);
            }

            state = homeState;
            loadContent();
            setupRecycler(true);
        }
    };

    /**
     * Fills a HomeState on a worker thread: it puts the Vimeo and YouTube stores and filters on
     * the app, picks a random local video, and starts five tasks on a fixed pool of five threads.
     * Each task reports through its own callback, which sets one done flag and calls tryFinish.
     */
    private static class HomeDataLoader implements Runnable
    {
        /**
         * callbackHandler is created with the loader, on onCreateView's thread, and handed to
         * every task for its callbacks; handler is the fragment's loaderHandler.
         */
        private final Handler handler, callbackHandler = new Handler();
        private final FragmentManager fragmentManager;
        private final LoadCallback loadCallback;
        private final HomeState state;
        private final String[] albumPaths;
        private final int columnWidth;
        private final Context context;
        private final Resources resources;

        private boolean collageDone = false;
        private boolean subtitleDone = false;
        private boolean thumbnailDone = false;
        private boolean youtubeDone = false;
        private boolean vimeoDone = false;
        private boolean finished = false;

        HomeDataLoader(Context context, Handler handler, FragmentManager manager, HomeState state, LoadCallback callback, String[] albumPaths, int columnWidth)
        {
            this.columnWidth = columnWidth;
            this.handler = handler;
            this.fragmentManager = manager;
            this.loadCallback = callback;
            this.context = context;
            this.resources = context.getResources();
            this.state = state;
            this.albumPaths = albumPaths;
        }

        @Override
        public void run()
        {
            ExtendedApp app = null;
            if (context != null)
            {
                try
                {
                    app = (ExtendedApp) context.getApplicationContext();
                }
                catch (Exception ignored) {}
            }

            // If any of these is missing, no task starts and onStateLoaded is never called for
            // this load.
            if (loadCallback != null && resources != null && handler != null && app != null)
            {
                final ExtendedApp app2 = app;
                VideoQuery.Video[] videos = null;
                GalleryLoader.ImageItem[] images = null;

                Runnable thumbTask, collage1, collage2, ytLoader, vmLoader;

                // The stores, sub-category and id filters are placed on the app before any task
                // starts, so loadVimeo and loadYoutube, run later from loadContent, can read them.
                app.setVimeoStore(new SettingsStore(context, "vimeo", true, (byte) 0));

                VimeoJsonParser.SubCategory subCategory = new VimeoJsonParser.SubCategory();
                subCategory.id = FavoritesStore.loadNames(context, (byte) 13);
                subCategory.title = FavoritesStore.loadNames(context, (byte) 12);

                app.setSubCategory(subCategory);
                app.setYoutubeStore(new SettingsStore(context, "youtube", true, (byte) 0));

                YouTubeParser.IdFilters idFilters = new YouTubeParser.IdFilters();
                idFilters.blockedIds = FavoritesStore.loadNames(context, (byte) 9);
                idFilters.exclusionIds = FavoritesStore.loadNames(context, (byte) 8);
                idFilters.allowedIds = FavoritesStore.loadNames(context, (byte) 7);

                app.setIdFilters(idFilters);

                // Picks a random video whose thumbnail is loaded; with no videos, position keeps
                // its default 0 and collagePath stays null.
                videos = VideoQuery.loadVideos(context, (byte) 0, false);
                if (videos != null && videos.length > 0)
                {
                    Random random = new Random();
                    state.position = random.nextInt(videos.length);
                }

                state.videoCount = videos != null ? videos.length : 0;
                state.videos = videos;

                String collagePath = null;
                if (videos != null && videos.length > 0 && state.position >= 0 && state.position < videos.length)
                {
                    collagePath = videos[state.position].thumbPath;
                }

                thumbTask = new ThumbnailHelper.VideoThumbTask(app, callbackHandler, thumbCallback,
                        collagePath, columnWidth, 0, (byte) 1);

                images = GalleryLoader.queryImages(app2, (byte) 0, null, false, false);
                collage1 = new CollageWorker(app, columnWidth, images, callbackHandler, subtitleCallback);

                collage2 = new CollageLoader(app, columnWidth, albumPaths, callbackHandler, collageCallback, (byte) 4);
                ytLoader = new YouTubeInfoLoader(app2, callbackHandler, infoCallback);
                vmLoader = new AuthTask(app2, callbackHandler, fragmentManager, authCallback);

                // Five threads for five tasks, so all start together and may finish in any order;
                // tryFinish waits for the last.
                Executor executor = Executors.newFixedThreadPool(5);
                executor.execute(ytLoader);
                executor.execute(vmLoader);
                executor.execute(collage2);
                executor.execute(collage1);
                executor.execute(thumbTask);
            }
        }

        /* hands the state back once every loader has reported */
        private void tryFinish()
        {
            // finished keeps the state from being posted twice if a task reports again.
            if (collageDone && subtitleDone && thumbnailDone && youtubeDone && vimeoDone && handler != null && !finished)
            {
                finished = true;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (loadCallback != null)
                        {
                            loadCallback.onStateLoaded(state, true);
                        }
                    }
                });
            }
        }

        /**
         * Album collage result: its bitmap and title go onto the state under the state's lock.
         */
        private final CollageLoader.CollageCallback collageCallback = new CollageLoader.CollageCallback()
        {
            @Override
            public void onCollageReady(String title, Bitmap bitmap)
            {
                if (state != null)
                {
                    synchronized (state)
                    {
                        state.thumbnail = bitmap;
                        state.title = title;
                        collageDone = true;
                        tryFinish();
                    }
                }
            }
        };

        /**
         * The image collage contributes only its title, stored as the subtitle; its bitmap is not
         * kept.
         */
        private final CollageLoader.CollageCallback subtitleCallback = new CollageLoader.CollageCallback()
        {
            @Override
            public void onCollageReady(String title, Bitmap bitmap)
            {
                if (state != null)
                {
                    synchronized (state)
                    {
                        state.subtitle = title;
                        subtitleDone = true;
                        tryFinish();
                    }
                }
            }
        };

        /**
         * Stores the Vimeo category list on the app, which loadVimeo later requires, and reports
         * the Vimeo step done.
         */
        private final AuthTask.AuthCallback authCallback = new AuthTask.AuthCallback()
        {
            @Override
            public void onResult(VimeoJsonParser.CategoryList categoryList)
            {
                Context context2 = context.getApplicationContext();
                if (context2 instanceof ExtendedApp)
                {
                    ExtendedApp appRef = (ExtendedApp) context2;
                    appRef.setCategoryList(categoryList);
                }

                vimeoDone = true;
                tryFinish();
            }
        };

        /**
         * Only the color and the video flag are kept, as selectedIndex and isReady; the bitmap
         * itself is recycled at once.
         */
        private final ThumbnailHelper.ThumbCallback thumbCallback = new ThumbnailHelper.ThumbCallback()
        {
            @Override
            public void onLoaded(Bitmap bitmap, int color, boolean isVideo)
            {
                if (bitmap != null)
                {
                    bitmap.recycle();
                }

                if (state != null)
                {
                    synchronized (state)
                    {
                        state.selectedIndex = color;
                        state.isReady = isVideo;
                        thumbnailDone = true;
                        tryFinish();
                    }
                }
            }

            @Override
            public void onError()
            {
                // On failure the color falls back to primary_black and isReady to false, so the
                // load can still complete.
                if (state != null)
                {
                    synchronized (state)
                    {

                        if (resources != null)
                        {
                            state.selectedIndex = ViewUtils.resolveColor(resources, R.color.primary_black);
                            state.isReady = false;
                            thumbnailDone = true;
                            tryFinish();
                        }
                    }
                }
            }
        };

        /**
         * Stores the YouTube item base on the app and reports the YouTube step done.
         */
        private final YouTubeInfoLoader.InfoCallback infoCallback = new YouTubeInfoLoader.InfoCallback()
        {
            @Override
            public void onLoaded(YouTubeParser.ItemBase itemBase)
            {
                Context context2 = context.getApplicationContext();
                if (context2 instanceof ExtendedApp)
                {
                    ExtendedApp appRef = (ExtendedApp) context2;
                    appRef.setItemBase(itemBase);
                }

                youtubeDone = true;
                tryFinish();
            }
        };
    }

    /**
     * cache tells whether the state should be stored on the application for later views.
     */
    private interface LoadCallback
    {
        /* pass HomeState to complete setup */
        void onStateLoaded(HomeState state, boolean cache);
    }

    /*
     **********************************************************************************
     **********************************************************************************
     *                               Interface Declaration
     **********************************************************************************
     **********************************************************************************
     */

    public interface ResultCallback
    {
        /**
         * A null array marks the end of a feed's results; the setters still count it as loaded.
         */
        void onVimeoItems(FeedJson.MediaItem[] items);
        void onYoutubeItems(FeedJson.MediaItem[] items);
    }

    /**
     * Data shared between the background loader and the adapter; the collage and thumbnail
     * callbacks write it while holding its own lock.
     */
    public static class HomeState
    {
        public Bitmap thumbnail;
        public VideoQuery.Video[] videos;
        public String title, subtitle;
        /**
         * totalCount and galleryCount come from onCreateView, videoCount and position from the
         * loader's video query, and selectedIndex holds the thumbnail color rather than an index.
         */
        public int videoCount, totalCount, galleryCount, selectedIndex, position;
        /**
         * Holds the thumbnail callback's video flag, and false after a thumbnail error.
         */
        boolean isReady;
    }
}
