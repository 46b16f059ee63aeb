/*
 * Shows one Vimeo list page for the branded group held by the application object. onCreateView
 * inflates the page and calls loadData, which builds a feed request and runs its task on the
 * executor, either one injected with setExecutor or a lazily made single thread. The data
 * callbacks post to a Handler, where showResults builds a grid or linear layout with a new
 * VimeoGroupLoader adapter, and onDataLoaded hides the progress bar. Item actions from the adapter
 * are forwarded to the page listener, and pageListener.onDone fires once when results are first
 * shown.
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
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.json.Listeners.VimeoListener;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.adapters.HqcpSectionAdapter;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoListFragment extends PageFragment {
    private com.brivevio.caster.vimeo.adapters.VimeoGroupLoader adapter;
    private Context context;
    private ExecutorService executor;
    private SettingsStore settings;
    private View rootView;
    private boolean loaded = false;
    private Callback pageListener;
    private VimeoJsonParser.SubCategory repository;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. The data
     * callbacks below use it whatever thread the loader task calls them on.
     */
    private final Handler handler = new Handler();
    /**
     * Both callbacks post to handler instead of touching views directly. showResults and
     * onDataLoaded therefore run on the handler's thread, in the order the loader calls them.
     */
    private final VimeoListener dataListener = new VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showResults(page);
                }
            });
        }

        @Override
        public void onComplete() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDataLoaded();
                }
            });
        }
    };

    /**
     * Bridges adapter actions to the listener set through setListener. Each action is dropped
     * while listener is null; otherwise it forwards the item to one listener method.
     */
    private final HqcpSectionAdapter.ItemActionListener adapterListener = new HqcpSectionAdapter.ItemActionListener() {
        @Override
        public boolean isOverflowEnabled() {
            // Overflow is enabled only when the fragment is attached, the app has a branded group
            // with group details, and the listener can handle that group.
            if(context != null) {
                VimeoJsonParser.BrandedGroup group = ((ExtendedApp)context.getApplicationContext()).getBrandedGroup();
                return group != null && group.group != null && listener != null &&
                        listener.canHandleGroup(group.group);
            }

            return false;
        }

        @Override
        public void onChannelClick(MediaItem item) {
            if(listener != null) {
                listener.onItemHidden(item);
            }
        }

        @Override
        public void onPlaylistClick(MediaItem item) {
            if(listener != null) {
                listener.onItemFocused(item);
            }
        }

        @Override
        public void onVideoClick(MediaItem item, ScreenUtils.ViewBounds bounds) {
            if(listener != null) {
                listener.onItemAction(item, bounds);
            }
        }

        @Override
        public void onItemPin(MediaItem item) {
            if(listener != null) {
                listener.onItemSelected(item);
            }
        }

        @Override
        public void onItemFavorite(MediaItem item) {
            if(listener != null) {
                listener.onItemRemoved(item);
            }
        }

        @Override
        public void onItemHide(MediaItem item) {
            if(listener != null) {
                listener.onItemAdded(item);
            }
        }

        @Override
        public void onItemDownload(MediaItem item) {
            if(listener != null) {
                listener.onItemShown(item);
            }
        }

        // Always false, so the adapter is told this page has nothing more to load.
        @Override
        public boolean canLoadMore() {
            return false;
        }
    };

    /**
     * Used only when setExecutor was not called before loadData. The pager adapters call
     * setExecutor before returning a page.
     */
    private ExecutorService getExecutor() {
        if(executor == null) {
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
        // Context, settings store and sub-category repository all come from attach. loadData and
        // showResults do nothing while context is null.
        this.context = context;
        ExtendedApp app = (ExtendedApp)context.getApplicationContext();
        settings = app.getVimeoStore();
        repository = app.getSubCategory();
    }

    @Override
    public void setListener(Listener listener, int index) {
        super.setListener(listener, index);

        if(adapter != null) {
            adapter.setListener(adapterListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the current list adapter; showResults does the same before replacing it.
        if(adapter != null) {
            adapter.release();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        // A restored fragment resets loaded, so onDone can fire again when the reloaded results
        // arrive.
        if(savedInstanceState != null) {
            loaded = false;
        }
        // rootView has to be inflated first, because setLoadingColor looks up the progress bar
        // inside it.
        if(context != null) {
            setLoadingColor(((ExtendedApp)context.getApplicationContext()).getBrandedGroup().branding.profileColor);
        }

        loadData();

        return rootView;
    }

    /**
     * Builds a type 9 request for the branded group's id with the final flag set, then hands the
     * built task, with dataListener and the repository, to the executor. Results come back
     * asynchronously through dataListener.
     */
    private void loadData() {
        if(context != null) {
            VimeoJsonParser.BrandedGroup group = ((ExtendedApp)context.getApplicationContext()).getBrandedGroup();
            VimeoFeedLoader loader = new VimeoFeedLoader(context);
            loader.buildRequest(settings, (byte) 9, group.branding.id, null, null, true);
            Runnable task = loader.createTask(settings, dataListener, repository);
            getExecutor().execute(task);
        }
    }

    private void onDataLoaded() {
        showContent();
    }

    public void setPageListener(Callback pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Stores the padding for later showResults calls, and applies it at once if the view already
     * exists.
     */
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;

        if(rootView != null) {
            SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (recyclerView != null) {
                recyclerView.setBottomPadding(bottomPadding);
            }
        }
    }

    /**
     * Each delivered page rebuilds the layout manager and creates a fresh adapter around that
     * page.
     */
    private void showResults(VimeoJsonParser.ResultPage page) {
        if(context != null) {
            VimeoJsonParser.BrandedGroup group = ((ExtendedApp)context.getApplicationContext()).getBrandedGroup();

            if(rootView != null && group != null && group.group != null) {
                SupportRecyclerView recyclerView = (SupportRecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
                LinearLayoutManager layoutManager = createLayoutManager(context);
                Resources resources = context.getResources();

                // In grid mode position 0 spans 3 cells on extra-large screens and 2 otherwise,
                // and every other position spans 1. For example, position 0 on a screen that is
                // not extra-large gets span 2, and position 5 gets 1.
                if(isGridLayoutActive(layoutManager, resources)) {
                    final boolean extraLarge = resources.getBoolean(R.bool.isExtraLarge);
                    ((GridLayoutManager)layoutManager)
                            .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    return (position == 0 ? (extraLarge ? 3 : 2) : 1);
                                }
                            });
                }

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setBottomPadding(bottomPadding);

                // The previous adapter is released before its replacement is created.
                if(adapter != null) {
                    adapter.release();
                }

                int accentColor = ViewUtils.resolveColor(getResources(), R.color.primary_vimeo);

                adapter = new com.brivevio.caster.vimeo.adapters.VimeoGroupLoader((byte) 9, (byte)2, context, page.nextPage,
                        settings, repository, group.branding, group.group.description, page, adapterListener, accentColor);
                recyclerView.setAdapter(adapter);

                // onDone fires at most once until loaded is reset; VimeoTabsFragment uses it to
                // notify its own listener.
                if(!loaded && pageListener != null) {
                    loaded = true;
                    pageListener.onDone();
                }

                showContent();
            }
        }
    }

    private void setLoadingColor(int color) {
        ProgressBar bar = (ProgressBar)rootView.findViewById(R.id.hqcp_fragment_page_loading);
        ViewUtils.tintProgressBar(bar, color);
    }

    /**
     * Needs rootView, which onCreateView inflates before any data callback can post here.
     */
    private void showContent() {
        ProgressBar loader = (ProgressBar)rootView.findViewById(R.id.hqcp_fragment_page_loading);
        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        loader.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes every child of the container that held the root view, not only the root itself,
        // and ignores any exception this raises.
        if(rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            } catch (Exception e) {
            }
        }
    }
}
