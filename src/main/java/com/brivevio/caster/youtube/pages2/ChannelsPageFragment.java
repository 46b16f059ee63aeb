/*
 * Shows the home page of a channel, built from the channel bundle that the application object
 * holds. When the view is created, it tints the progress bar with the channel colour. It then
 * either builds an activity list straight away, or starts a background ChannelLoader. That loader
 * resolves the sections' playlists into titles and images and posts the result back to the main
 * thread for a sections adapter. onAttach must run before onCreateView, because it supplies the
 * context, the store and the id filters; without a context nothing is loaded. setWorkers must come
 * before the view is built, so its executor and handler reach the adapters. The ready flag makes
 * sure onReadyListener fires only once per view.
 */
package com.brivevio.caster.youtube.pages2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.YouTubeLoader;
import com.brivevio.caster.youtube.loader.ChannelActivityAdapter;
import com.brivevio.caster.youtube.loader.ChannelSectionsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ChannelsPageFragment extends PageFragment {

    private View rootView;
    private ChannelActivityAdapter channelAdapter;
    private ChannelSectionsAdapter playlistAdapter;
    /**
     * Receives onDone once the first adapter is attached; the ready flag keeps it from firing
     * twice for the same view.
     */
    private Callback onReadyListener;
    /**
     * Together with the handler, comes from setWorkers and is handed unchanged to whichever
     * adapter is created; it stays null if setWorkers was not called first.
     */
    private ExecutorService executor;
    private Handler handler;
    /**
     * Assigned only in showChannelResult, so the scroll listener can resume the visible range; the
     * list path uses a local manager and leaves this null.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Starts at 0, the same value as SCROLL_STATE_IDLE, so an idle event before any scrolling
     * changes nothing.
     */
    private int scrollState;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // Acts only when the state changes, so repeated callbacks with the same state do no
            // extra work.
            if (newState != scrollState) {
                scrollState = newState;
                if (playlistAdapter != null) {
                    if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        // While dragging or settling, the sections adapter pauses its work.
                        playlistAdapter.suspend();
                    } else if (layoutManager != null) {
                        // When scrolling stops, only the rows on screen are resumed; for example,
                        // if rows 3 to 7 are visible it calls resumeRange(3, 7).
                        playlistAdapter.resumeRange(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
                    }
                }
            }
        }
    };

    /**
     * Set in onAttach; until then it is null, and onCreateView and loadChannelData skip loading.
     */
    private Context context;
    private SettingsStore cache;
    private YouTubeParser.IdFilters dataSource;
    /**
     * flag used to prevent multiple notifications when setting adapter to
     * listener.
     */
    private boolean ready = false;

    /**
     * Stores the value in the inherited bottomPadding and applies it at once. updateBottomPadding
     * reads views from rootView, so this expects the view to exist.
     */
    public void setBottomPaddingPx(int bottom) {
        bottomPadding = bottom;
        updateBottomPadding();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The application object supplies the store used as the request cache and the id filters
        // passed to the loader and to both adapters.
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.cache = app.getYoutubeStore();
        this.dataSource = app.getIdFilters();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (channelAdapter != null) {
            channelAdapter.release();
        }
        if (playlistAdapter != null) {
            playlistAdapter.release();
        }
    }

    public void setWorkers(ExecutorService executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    /**
     * Adapters that already exist are pointed at the new listener, so their item events reach the
     * current host rather than the previous one.
     */
    @Override
    public void setListener(Listener listener, int bottomPadding) {
        super.setListener(listener, bottomPadding);
        // let underlying content listeners update to new instance!
        if (channelAdapter != null) {
            channelAdapter.setEventCallback(listener);
        }
        if (playlistAdapter != null) {
            playlistAdapter.setEventCallback(listener);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the new view with activity context
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        // a restored instance notifies the ready listener again.
        if (savedInstanceState != null) {
            ready = false;
        }

        // read the channel bundle kept by the app and show its content.
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            YouTubeParser.ChannelBundle branding = app.getChannelBundle();
            // without a bundle there is nothing to show.
            if (branding != null && branding.branding != null) {
                // update progress bar color to matching channel.
                setLoadingColor(branding.branding.profileColor);
                // showBrowseView picks the asynchronous sections path; otherwise the activity list
                // is built synchronously from data already in the bundle.
                if (branding.branding.showBrowseView) {
                    loadChannelData();
                } else {
                    showChannelList();
                }
            }
        }

        return rootView;
    }

    public void setOnReadyListener(Callback ready) {
        onReadyListener = ready;
    }

    /**
     * Switches to the loading state without animation, then runs ChannelLoader on a new plain
     * thread rather than the shared executor. The result comes back on the main thread, because
     * the loader posts it through a main-looper Handler.
     */
    private void loadChannelData() {
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            YouTubeParser.ChannelBundle branding = app.getChannelBundle();
            // without a bundle there is nothing to load.
            if (branding != null) {
                setLoading(true, false);
                // the bundle holds the raw section data, the loader adds the
                // channel info for it.
                ChannelData data = new ChannelData();
                // Only the sections are filled here; the loader adds the channels array later.
                data.items = branding.sections;
                Runnable task = new ChannelLoader(context, cache, data, dataSource, (data1) -> {
                    showChannelResult(data1);
                });
                new Thread(task).start();
            }
        }
    }

    /**
     * Applies the inherited bottomPadding to the recycler. For example, at a density of 2.0, 24dp
     * is 48px, so a padding of 48 becomes 0. The field itself is overwritten, so later calls see
     * 0.
     */
    private void updateBottomPadding() {
        // update local dimensions for respective bottom size.
        // a padding of exactly 24dp is treated as no padding.
        SupportRecyclerView videoGrid = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        if (context != null && videoGrid != null) {
            int xs64 = ScreenUtils.dpToPx(context, 24);
            if (xs64 == bottomPadding) {
                bottomPadding = 0;
            }
            videoGrid.setBottomPadding(bottomPadding);
        }
    }

    /**
     * Used when the browse view is off. It sets up the layout, releases any previous activity
     * adapter, and builds a ChannelActivityAdapter from the bundle's results and activities.
     */
    private void showChannelList() {
        SupportRecyclerView videoGrid = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        // update local dimensions for respective bottom size
        updateBottomPadding();

        // create the layout manager for this screen
        final LinearLayoutManager layoutManager = createLayoutManager(context);
        Resources res = context.getResources();

        // on a grid the first item spans the full row
        if (isGridLayoutActive(layoutManager, res)) {
            final boolean isExtraLarge = res.getBoolean(R.bool.isExtraLarge);
            GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position == 0) {
                        if (isExtraLarge) {
                            return 3;
                        } else {
                            return 2;
                        }
                    } else {
                        return 1;
                    }
                }
            };
            gridManager.setSpanSizeLookup(lookup);
        }

        videoGrid.setLayoutManager(layoutManager);

        // dereference previous instance to free resources.
        if (channelAdapter != null) {
            channelAdapter.release();
        }

        // create the adapter with the channel bundle data.
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            YouTubeParser.ChannelBundle branding = app.getChannelBundle();
            // If results or activities are missing, it returns before setLoading, so the loading
            // state stays as it was and ready is not fired.
            if (branding == null || branding.results == null || branding.activities == null) {
                return;
            }

            channelAdapter =
                    new ChannelActivityAdapter(executor, handler, context, branding.results, branding.activities, listener, branding.branding, dataSource, cache);
            videoGrid.setAdapter(channelAdapter);

            // update loading and call ready after initial channel send
            if (!ready && onReadyListener != null) {
                ready = true;
                onReadyListener.onDone();
            }

            setLoading(false, false);
        }
    }

    /**
     * Runs on the main thread once ChannelLoader finishes. It builds the sections adapter from the
     * loaded data and stores the layout manager in the field for the scroll listener.
     */
    private void showChannelResult(ChannelData result) {
        SupportRecyclerView videoGrid = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        // update local dimensions for respective bottom size
        updateBottomPadding();

        // create the layout manager for this screen
        layoutManager = createLayoutManager(context);
        Resources res = context.getResources();

        // on a grid the first item spans the full row
        if (isGridLayoutActive(layoutManager, res)) {
            final boolean isExtraLarge = res.getBoolean(R.bool.isExtraLarge);
            GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position == 0) {
                        if (isExtraLarge) {
                            return 3;
                        } else {
                            return 2;
                        }
                    } else {
                        return 1;
                    }
                }
            };
            gridManager.setSpanSizeLookup(lookup);
        }

        videoGrid.setLayoutManager(layoutManager);

        // dereference previous instance to free resources.
        if (playlistAdapter != null) {
            playlistAdapter.release();
        }

        // create the adapter with the loaded sections.
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            YouTubeParser.ChannelBundle branding = app.getChannelBundle();
            if (branding != null && branding.branding != null) {
                playlistAdapter = new ChannelSectionsAdapter(executor, handler, context, result.items, result, listener, branding.branding, cache, dataSource);
                // Clearing first keeps repeated calls from stacking several copies of the same
                // listener.
                videoGrid.clearOnScrollListeners();
                videoGrid.addOnScrollListener(scrollListener);
                videoGrid.setAdapter(playlistAdapter);

                // update loading and call ready after initial channel send
                if (!ready && onReadyListener != null) {
                    ready = true;
                    onReadyListener.onDone();
                }

                // Passing true here cross-fades from the progress bar to the list, while the list
                // path switches visibility instantly.
                setLoading(false, true);
            }
        }
    }

    private void setLoadingColor(int color) {
        ProgressBar loadingBar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        ViewUtils.tintProgressBar(loadingBar, color);
    }

    /**
     * With isLayoutActive, it animates alpha using the medium duration. For example,
     * setLoading(false, true) fades the bar from 1 to 0 and the list from 0 to 1. Without it, the
     * views are just shown or hidden, using GONE for the hidden one.
     */
    private void setLoading(boolean isLoading, boolean isLayoutActive) {
        ProgressBar loadingBar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        if (isLayoutActive) {
            Animations.alpha(loadingBar, isLoading ? 0f : 1f, isLoading ? 1f : 0f, null, animDurations.mediumDuration, animDurations);
            Animations.alpha(recyclerView, isLoading ? 1f : 0f, isLoading ? 0f : 1f, null, animDurations.mediumDuration, animDurations);
        } else {
            loadingBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the root view by clearing every child of its parent. Any exception from the
        // cast or the removal is swallowed, so teardown carries on.
        super.onDestroyView();
        // extra measures against memory leaks. force view removal
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs off the main thread. It fills the channels of the ChannelData it was given, then always
     * posts that same object to the main looper, even when nothing was found.
     */
    private static class ChannelLoader implements Runnable {
        private final Context context;
        private final SettingsStore cache;
        private final ChannelData result;
        private final YouTubeParser.IdFilters dataSource;
        private final ChannelDataCallback callback;

        ChannelLoader(@NonNull Context context, @NonNull SettingsStore cache, @NonNull ChannelData result, YouTubeParser.IdFilters dataSource, @NonNull ChannelDataCallback callback) {
            this.context = context;
            this.cache = cache;
            this.result = result;
            this.dataSource = dataSource;
            this.callback = callback;
        }

        @Override
        public void run() {
            // collect the ids from the sections, then load them all at once.
            List<String> ids = new ArrayList<>();
            for (FeedJson.Section section : result.items) {
                // Only sections of type 14 that have at least one playlist contribute, and only
                // their first playlist id.
                if (section.type == 14 && section.playlists != null && section.playlists.length > 0) {
                    // only the first playlist id of each section
                    ids.add(section.playlists[0]);
                }
            }

            // cap the ids at 50
            int sectionCount = ids.size();
            // The cap of 50 matches the setMaxResults(50) and the "50" passed to fetchResult
            // below, so one request covers every id.
            if (sectionCount > 50) {
                sectionCount = 50;
            }

            // if there are ids then build a query next
            YouTubeParser.ResultPage page = null;
            if (sectionCount > 0) {
                // join the ids into a comma separated list
                StringBuilder channels = new StringBuilder();
                // Joins the first sectionCount ids with commas and no trailing separator. For
                // example, ids [a, b, c] give "a,b,c"; with 60 ids, only the first 50 are joined.
                for (int i=0; i<sectionCount - 1; i++) {
                    String channel = ids.get(i);
                    channels.append(channel).append(",");
                }
                channels.append(ids.get(sectionCount - 1));
                if (channels.length() > 0) {
                    // try the cached request first
                    boolean success = false;
                    // The cache key is the prefix plus the joined ids, so a different set or order
                    // of ids gets its own entry.
                    if (cache.find("chan_home_playlists_" + channels, true) != null) {
                        String json = cache.getString("chan_home_playlists_" + channels, true);
                        if (json != null) {
                            YouTubeParser.CachedResponse betaSearch = YouTubeParser.parseRequest(json);
                            if (betaSearch != null) {
                                page = YouTubeLoader.fetchData(context, betaSearch, dataSource);
                                if (page != null) {
                                    success = true;
                                }
                            }
                        }
                    }
                    // Falls back to the network whenever any cache step gives null: no entry, no
                    // string, no parsed request or no page.
                    if (!success) {
                        YouTubeLoader loader = new YouTubeLoader(context, null);
                        loader.setMaxResults(50);
                        loader.load(cache, (byte) 3, channels.toString(), 0, null, null, true, dataSource, false, null, null);
                        YouTubeParser.CachedResponse betaSearch = loader.getRequest();
                        page = YouTubeLoader.fetchResult(context, cache, betaSearch, null, "50", dataSource, true);
                        // Only a page with at least one result is written to the cache, using an
                        // expiry argument of -1L; empty answers are fetched again next time.
                        if (page != null && page.results != null && page.results.length > 0) {
                            // cache the response to disk if we have valid information
                            String requestJson = YouTubeParser.requestToJson(page.originalRequest);
                            cache.putString("chan_home_playlists_" + channels, requestJson, -1L);
                        }
                    }

                    // now generate a result list now if results found.
                    if (page != null && page.results != null && page.results.length > 0) {
                        // The channels array follows the order of the results and has their
                        // length, which can differ from the number of sections.
                        int count = page.results.length;
                        // make the channel array the same size and match indexes. then enumerate and save data.
                        result.channels = new ChannelInfo[count];
                        for (int i=0; i<count; i++) {
                            result.channels[i] = new ChannelInfo();
                            result.channels[i].channelTitle = page.results[i].title;
                            result.channels[i].channelImageUrl = page.results[i].imageUrl;
                        }
                    }
                }
            }


            // notify listener on result.
            final Handler notifier = new Handler(Looper.getMainLooper());
            // Posting to the main looper lets the callback touch views. If nothing was found,
            // channels is still null when it arrives.
            notifier.post(() -> callback.onLoaded(result));
        }
    }


    public interface ChannelDataCallback {
        void onLoaded(@NonNull ChannelData result);
    }

    /**
     * title and image of a loaded channel.
     */
    public static class ChannelInfo {
        /** channel title. */
        public String channelTitle;
        public String channelImageUrl;
    }

    /**
     * Shared between the fragment and the loader: items is set before the loader starts, and
     * channels is filled only when the lookup returns results.
     */
    public static class ChannelData {
        FeedJson.Section[] items;
        public ChannelInfo[] channels;
    }

}
