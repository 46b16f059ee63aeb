/*
 * Home page of the channel pager: lists the videos of the branded channel that ChannelFragment
 * publishes on the application. onAttach picks up the Vimeo store and subcategory, onCreateView
 * inflates the page and starts a load on the injected or a lazily made executor, and loadCallback
 * posts the results back through handler. showVideos then builds the layout and a VimeoGroupLoader
 * adapter, reveals the list and tells pageListener once. adapterCallback passes each item action
 * from the adapter on to the inherited listener.
 */
package com.brivevio.caster.vimeo.browse;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.util.ScreenUtils.ViewBounds;
import com.brivevio.caster.vimeo.adapters.HqcpSectionAdapter;
import com.brivevio.caster.vimeo.adapters.VimeoGroupLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoListFragment2 extends PageFragment {

    /**
     * Rebuilt on every showVideos call; the previous adapter is released first, and the last one
     * is released in onDestroy.
     */
    private VimeoGroupLoader videoAdapter;

    private SettingsStore settings;
    private Context context;
    private View rootView;
    /**
     * Subcategory taken from the application in onAttach and passed to both the load task and the
     * adapter.
     */
    private VimeoJsonParser.SubCategory loader;

    private Callback pageListener;
    private ExecutorService executor;
    /**
     * Makes pageListener.onDone fire once per view; it is cleared when the view is recreated from
     * saved state.
     */
    private boolean contentLoaded = false;

    /**
     * Bound to the looper of the creating thread; moves load results off the executor thread
     * before views are touched.
     */
    private final Handler handler = new Handler();

    /**
     * Falls back to a private single-thread executor when the pager adapter has not injected its
     * shared pool through setExecutor.
     */
    private ExecutorService getExecutor() {
        if (executor == null)  {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        ExtendedApp extendedApp = (ExtendedApp) context.getApplicationContext();
        this.settings = extendedApp.getVimeoStore();
        this.loader = extendedApp.getSubCategory();
    }

    @Override
    public void setListener(Listener listener, int bottomPadding) {
        super.setListener(listener, bottomPadding);
        if (videoAdapter != null) { // update listener for adapter
            videoAdapter.setListener(adapterCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoAdapter != null) {
            videoAdapter.release();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        // A recreated view reports done again; the parent's tabsLoaded flag keeps its
        // notifyListener from running twice.
        if (savedInstanceState != null) {
            contentLoaded = false;
        }

        if (context != null) {
            final ExtendedApp application = (ExtendedApp) context.getApplicationContext();
            // Expects the application to hold a branded channel already; ChannelFragment sets it
            // before it creates the pager adapter.
            tintLoadingBar(application.getBrandedChannel().branding.profileColor);
        }
        // Each new view starts a fresh load, so returning to the page reloads the list.
        loadVideos();


        return rootView;
    }

    /**
     * Builds a kind-6 request for the branded channel's id and runs the returned task on the
     * executor; its results reach loadCallback, which posts them back.
     */
    private void loadVideos() {
        if (context != null) {
            final ExtendedApp application = (ExtendedApp) context.getApplicationContext();
            VimeoJsonParser.BrandedChannel branded = application.getBrandedChannel();

            VimeoFeedLoader loader = new VimeoFeedLoader(context);
            loader.buildRequest(settings, (byte) 6, branded.branding.id, null, null, true);
            Runnable task = loader.createTask(settings, loadCallback, this.loader);


            getExecutor().execute(task);
        }
    }

    /**
     * Detaches the adapter so the list shows nothing; used when the load reports completion.
     */
    private void clearVideos() {
        SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    public void setPageListener(Callback listener) {
        this.pageListener = listener;
    }

    /**
     * Needs both the view and a branded channel with its channel item; otherwise nothing changes
     * and the loading bar stays.
     */
    private void showVideos(VimeoJsonParser.ResultPage page) {
        if (context != null) {
            final ExtendedApp application = (ExtendedApp) context.getApplicationContext();
            VimeoJsonParser.BrandedChannel brandedChannel = application.getBrandedChannel();

            if (rootView != null && brandedChannel != null && brandedChannel.channel != null) {
                SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
                LinearLayoutManager layoutManager = createLayoutManager(context);

                Resources resources = context.getResources();
                // The cast below is made only when isGridLayoutActive reports a grid. On an
                // extra-large screen, position 0 takes 3 spans and each video takes 1; elsewhere
                // position 0 takes 2.
                boolean gridLayoutActive = isGridLayoutActive(layoutManager, resources);
                if (gridLayoutActive) {
                    final boolean extraLarge = resources.getBoolean(R.bool.isExtraLarge);
                    ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // branded header spans all
                            if (position == 0) {
                                return extraLarge ? 3 : 2;
                            } else {
                                return 1;
                            }
                        }
                    });
                }

                recyclerView.setLayoutManager(layoutManager);
                // Applies any padding that setBottomPadding stored before the view existed.
                recyclerView.setBottomPadding(bottomPadding);

                if (videoAdapter != null) {
                    videoAdapter.release(); // be sure to release all views
                }

                final int iconColor = ViewUtils.resolveColor(getResources(), R.color.primary_vimeo);
                // page.nextPage lets the adapter fetch more pages; the branding and the channel
                // description feed the item at position 0.
                videoAdapter = new VimeoGroupLoader((byte) 6, (byte) 1, context,
                        page.nextPage, settings, loader, brandedChannel.branding,
                        brandedChannel.channel.description, page, adapterCallback, iconColor);

                recyclerView.setAdapter(videoAdapter);

                // notify manager that we are done
                if (!contentLoaded && pageListener != null) {
                    contentLoaded = true;
                    pageListener.onDone();
                }

                showContent(); // show loaded content
            }
        }
    }

    /**
     * Stores the padding for the next showVideos and applies it now if the list already exists.
     */
    public void setBottomPadding(int padding) {
        this.bottomPadding = padding;
        if (rootView != null) {
            SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (recyclerView != null) {
                recyclerView.setBottomPadding(padding);
            }
        }
    }

    /**
     * Looks the bar up in rootView, so it is only called after inflating.
     */
    private void tintLoadingBar(int color) {
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        ViewUtils.tintProgressBar(progressBar, color);
    }

    /**
     * Swaps the loading bar for the list.
     */
    private void showContent() {
        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        pb.setVisibility(View.GONE);
        rv.setVisibility(View.VISIBLE);
    }

    /**
     * Both callbacks hop to the handler's thread before they touch views.
     */
    private final Listeners.VimeoListener loadCallback = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showVideos(page);
                }
            });

        }

        @Override
        public void onComplete() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clearVideos();
                }
            });
        }
    };

    /**
     * Each adapter action goes to the inherited listener under a different method, for example
     * onChannelClick to onItemHidden and onItemPin to onItemSelected. Each forward is skipped
     * while listener is null.
     */
    private final HqcpSectionAdapter.ItemActionListener adapterCallback = new HqcpSectionAdapter.ItemActionListener() {
        @Override
        public boolean canLoadMore() {
            if (context != null) {
                // get branded channel and ask the listener whether it is enabled
                final ExtendedApp application = (ExtendedApp) context.getApplicationContext();
                VimeoJsonParser.BrandedChannel brandedChannel = application.getBrandedChannel();
                return brandedChannel != null && brandedChannel.branding != null && brandedChannel.channel != null &&
                        listener != null && listener.isItemEnabled(brandedChannel.channel);
            }
            return false;
        }

        @Override
        public boolean isOverflowEnabled() {
            // Overflow menus are off for every item on this page.
            return false;
        }

        @Override
        public void onChannelClick(FeedJson.MediaItem firstItem) {
            if (listener != null) {
                listener.onItemHidden(firstItem);
            }
        }

        @Override
        public void onVideoClick(FeedJson.MediaItem firstItem, ViewBounds bounds) {
            if (listener != null) {
                listener.onItemAction(firstItem, bounds);
            }
        }

        @Override
        public void onPlaylistClick(FeedJson.MediaItem firstItem) {
            if (listener != null) {
                listener.onItemFocused(firstItem);
            }
        }

        @Override
        public void onItemPin(FeedJson.MediaItem firstItem) {
            if (listener != null) {
                listener.onItemSelected(firstItem);
            }
        }

        @Override
        public void onItemFavorite(FeedJson.MediaItem firstItem) {
            if (listener != null) {
                listener.onItemRemoved(firstItem);
            }
        }

        @Override
        public void onItemHide(FeedJson.MediaItem firstItem) {
            if (listener != null) {
                listener.onItemAdded(firstItem);
            }
        }

        @Override
        public void onItemDownload(FeedJson.MediaItem firstItem) {
            if (listener != null) {
                listener.onItemShown(firstItem);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // detach the root view from its old parent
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
}
