/*
 * Shows the video list page of a Vimeo category pager. On attach it reads the Vimeo store and
 * subcategory from the application. onCreateView tints the progress bar with the branded
 * category's colour and starts a feed load on an executor, either one set by the pager or its own
 * single thread. Loader callbacks are posted to the fragment's handler, where showResults installs
 * a new VimeoGroupLoader adapter and, on the first results, calls the page-ready callback. Item
 * actions from the adapter are forwarded to the listener set by the host.
 */
package com.brivevio.caster.vimeo.browse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.adapters.HqcpSectionAdapter;
import com.brivevio.caster.vimeo.adapters.VimeoGroupLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * fragment for videos
 */

public class VideoListFragment extends PageFragment {

    // private members
    private Context context;
    /**
     * Replaced on each results page after the old one is released; the last one is released in
     * onDestroy.
     */
    private VimeoGroupLoader adapter;
    private VimeoJsonParser.SubCategory playlist;
    private Callback pageReadyListener;
    private View root;
    private SettingsStore store;
    private ExecutorService executor;
    /**
     * Makes pageReadyListener fire only for the first results; cleared again when the view is
     * rebuilt from saved state.
     */
    private boolean loaded = false;
    private final Handler handler = new Handler();

    /** Vimeo loader callback to handle showing results once they have been handled */
    private final Listeners.VimeoListener loaderListener = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage map) {
            // The loader task runs on the executor, so results are posted to the handler's thread
            // before any view is touched.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // grab all data and display it.
                    showResults(map);
                }
            });
        }

        @Override
        public void onComplete() {
            // Completion also reveals the list and hides the spinner, even if no results page
            // arrived.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLoadFinished();
                }
            });
        }
    };

    /** Handles item interaction */
    private final HqcpSectionAdapter.ItemActionListener adapterListener = new HqcpSectionAdapter.ItemActionListener() {
        // Each adapter action maps to the host listener method called below; when no listener is
        // set, the action is dropped.
        @Override
        public void onChannelClick(FeedJson.MediaItem item) {
            // send item to listener
            if (listener != null) {
                listener.onItemHidden(item);
            }
        }

        @Override
        public void onPlaylistClick(FeedJson.MediaItem item) {
            if (listener != null) {
                listener.onItemFocused(item);
            }
        }

        @Override
        public void onVideoClick(FeedJson.MediaItem item, ScreenUtils.ViewBounds bounds) {
            if (listener != null) {
                listener.onItemAction(item, bounds);
            }
        }

        @Override
        public void onItemPin(FeedJson.MediaItem item) {
            if (listener != null) {
                listener.onItemSelected(item);
            }
        }

        @Override
        public void onItemFavorite(FeedJson.MediaItem item) {
            if (listener != null) {
                listener.onItemRemoved(item);
            }
        }

        @Override
        public void onItemHide(FeedJson.MediaItem item) {
            if (listener != null) {
                listener.onItemAdded(item);
            }
        }

        @Override
        public void onItemDownload(FeedJson.MediaItem item) {
            if (listener != null) {
                listener.onItemShown(item);
            }
        }

        @Override
        public boolean canLoadMore() {
            // Both more-loading and overflow are reported to the adapter as off.
            return false;
        }

        @Override
        public boolean isOverflowEnabled() {
            return false;
        }
    };

    /**
     * Gest the executor service used to run tasks inside this fragment
     * @return ~
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            // Used only when no executor was set, giving this fragment a thread of its own.
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Sets an external executor for this instance.  This is especially important for any
     * fragment hosts like pagers, to avoid having too many threads spawned.
     * @param executor ~
     */
    public void setExecutor(ExecutorService executor) {
        // Must be called before onCreateView for the shared executor to be used, because
        // startLoading calls getExecutor at that point.
        this.executor = executor;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        // startLoading and showResults need store and playlist, and onCreateView reaches them only
        // after onAttach.
        store = app.getVimeoStore();
        playlist = app.getSubCategory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void setListener(Listener listener, int bottomPadding) {
        // If an adapter already exists, adapterListener is registered on it again; since it reads
        // the listener field on each action, a new listener takes effect at once.
        super.setListener(listener, bottomPadding);
        if (adapter != null) {
            adapter.setListener(adapterListener);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        // A fragment rebuilt from saved state starts unloaded, so it reports to pageReadyListener
        // again.
        if (savedInstanceState != null) {
            loaded = false;
        }

        // tint the progressbar.
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VimeoJsonParser.BrandedCategory cat = app.getBrandedCategory();
            // Expects the app to hold a branded category already; CategoryPagerFragment sets one
            // before it creates the pager.
            tintProgress(cat.branding.profileColor);
        }

        // begin the loading process.
        startLoading();
        return root;
    }

    private void startLoading() {
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VimeoJsonParser.BrandedCategory cat = app.getBrandedCategory();

            // create builder and loader.
            VimeoFeedLoader loader = new VimeoFeedLoader(context);
            // Requests type 11 for the branded category's id; for a freshly built category,
            // ThumbnailLoader copied that id from the category id.
            loader.buildRequest(store, (byte) 11, cat.branding.id,
                    null, null, true);

            // execute.
            Runnable loaderRunner = loader.createTask(store, loaderListener, playlist);
            getExecutor().execute(loaderRunner);
        }
    }

    private void onLoadFinished() {
        showContent();
    }

    public void setPageReadyListener(Callback listener) {
        pageReadyListener = listener;
    }

    public void setBottomPadding(int bottomPadding) {
        // Stored for the next showResults and applied now if the view exists.
        this.bottomPadding = bottomPadding;
        if (root != null) {
            SupportRecyclerView recyclerView = (SupportRecyclerView) root.findViewById(R.id.hqcp_fragment_recyclerview);
            if (recyclerView != null) {
                recyclerView.setBottomPadding(bottomPadding);
            }
        }
    }

    private void showResults(VimeoJsonParser.ResultPage map) {
        if (context != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            VimeoJsonParser.BrandedCategory cat = app.getBrandedCategory();
            // Results are dropped while the view or the branded category is missing.
            if (root != null && cat != null && cat.category != null) {
                // now get list and assign.
                SupportRecyclerView recyclerView = (SupportRecyclerView) root.findViewById(R.id.hqcp_fragment_recyclerview);
                // A fresh layout manager is set each time because a new adapter is installed
                // below.
                LinearLayoutManager manager = new LinearLayoutManager(context);
                recyclerView.setLayoutManager(manager);
                recyclerView.setBottomPadding(bottomPadding);

                if (adapter != null) {
                    adapter.release();
                }

                // real channel branding here equals category.
                int color = ViewUtils.resolveColor(getResources(), R.color.primary_vimeo);
                adapter = new VimeoGroupLoader((byte) 11, (byte) 3, context,
                        map.nextPage, store, playlist, cat.branding, null, map, adapterListener, color);
                recyclerView.setAdapter(adapter);

                if (!loaded && pageReadyListener != null) {
                    loaded = true;
                    pageReadyListener.onDone();
                }

                showContent();
            }
        }
    }

    private void tintProgress(int color) {
        // Needs root, so it can only run after inflation.
        ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.hqcp_fragment_page_loading);
        ViewUtils.tintProgressBar(progressBar, color);
    }

    private void showContent() {
        ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.hqcp_fragment_page_loading);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.hqcp_fragment_recyclerview);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (root != null) {
            try {
                // clear the views of the root's parent.
                ViewGroup parent = (ViewGroup) root.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            } catch (Exception e) {
                // do nothing, we dont care.
            }
        }
    }
}
