/*
 * Shows Vimeo browse results in one recycler view and switches between a root page and a sub-list
 * picked from it. The inherited pageType chooses the route: 0 goes through requestFirstPage and 1
 * through requestNextPage, and each submits a VimeoFeedLoader task to a background executor.
 * Loader callbacks are posted back through uiHandler to a show method, which swaps a new adapter
 * into the recycler view and then reveals the content. Picking an entry in a root adapter reaches
 * pageResultListener, which stores the entry's uri in subState and reloads, so the same request
 * method takes its sub-list branch; isReady clears subState to go back.
 */
package com.brivevio.caster.vimeo.browse;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.json.Listeners.VimeoListener;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.adapters.AlbumAdapter;
import com.brivevio.caster.vimeo.adapters.VimeoPortfolioAdapter;
import com.brivevio.caster.vimeo.adapters.VimeoVideoLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.AlbumEntry;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ResultPage;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ShowcaseEntry;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.SubCategory;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * fragment view for displaying {@link ResultPage}
 * data to the user.
 */
public class VimeoBrowseFragment2 extends LoadableMultiPageFragment {


    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; loader callbacks use it to reach the view code.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Stays null until setExecutor or the first getExecutor call, and is then shared by every feed
     * request and by the adapters built here.
     */
    private ExecutorService executor;
    /**
     * Filled by createAdapter and passed to each feed task and video adapter; any request made
     * before createAdapter runs passes null.
     */
    private SubCategory settings;
    private AlbumAdapter detailAdapter;
    private VimeoVideoLoader listAdapter;
    private VimeoPortfolioAdapter gridAdapter;
    /**
     * Set only by isReady and cleared once showFirstPage or showGridPage has swapped in a root
     * adapter, so only a return from a sub-list scrolls to the top.
     */
    private boolean scrollToTop = false;
    /**
     * Optional; left null, the entry handlers skip the notification.
     */
    private LoadCallback callback;

    /**
     * Only takes effect if called before the first request, because getExecutor keeps whatever
     * executor is already set.
     */
    public void setExecutor(final ExecutorService service) {
        this.executor = service;
    }

    /**
     * The lazily made default runs one task at a time, so feed requests finish in the order they
     * were submitted.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }

    @Override
    public void setListener(final PageFragment.Listener listener, final int bAction) {
        super.setListener(listener, bAction);

        if (listAdapter != null) {

            listAdapter.setListener(listener);
        }

        if (gridAdapter != null) {

            gridAdapter.setListener(pageResultListener);
        }

        if (detailAdapter != null) {

            detailAdapter.setListener(pageResultListener);
        }
    }

    /**
     * leaves a sub list and reloads the root content of the current page type.
     * returns true if a sub list was shown.
     */
    @Override
    public boolean isReady() {

        // A non-null subState means a sub-list is showing; clearing it before the request makes
        // the request method take its root branch.
        if (subState != null) {
            scrollToTop = true;
            subState = null;

            // Uses the same pageType routing as onCreateView, so pageType 1 reloads the root grid
            // rather than the album page.
            if (pageType == 0) {

                requestFirstPage();
            } else if (pageType == 1) {

                requestNextPage();
            }

            return true;
        } else {

            return false;
        }
    }

    @Override
    public SettingsStore createAdapter(final ExtendedApp cachePrefs) {
        // Stores the app's sub category as a side effect, then returns the Vimeo store as the
        // fragment's adapter.
        settings = cachePrefs.getSubCategory();

        return cachePrefs.getVimeoStore();
    }

    /**
     * The callback fires when an entry is picked, right after the sub-list request is queued and
     * before its data arrives.
     */
    public void setLoadCallback(final LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The parent inflates rootView, so findViewById below depends on this running first.
        super.onCreateView(inflater, container, savedInstanceState);

        // With no context nothing is set up or requested, and rootView is returned as it is.
        if (context != null) {

            final SlideInRecyclerView sliderView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            setProgress(ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo));
            sliderView.setLayoutManager(createLayoutManager(context));

            if (pageType == 0) {

                requestFirstPage();
            } else if (pageType == 1) {

                requestNextPage();
            }
        }

        return rootView;
    }

    /**
     * checks if we are loading the initial page and requests the first page from the
     * root uri, otherwise, we are requesting sub-list content.
     */
    private void requestFirstPage() {

        // Without a context no request is built and the loading state is not shown.
        if (context != null) {
            final VimeoFeedLoader feedLoader = new VimeoFeedLoader(context);
            final Runnable r;

            // With a sub-list uri stored, it builds request type 23 and routes the result to
            // listPageListener; otherwise it builds type 21 for relatedId and routes to
            // firstPageListener.
            if (subState != null) {
                feedLoader.buildRequest(adapter, (byte) 23, subState, null, null, true);
                r = feedLoader.createTask(adapter, listPageListener, settings);
            } else {
                feedLoader.buildRequest(adapter, (byte) 21, relatedId, null, null, true);
                r = feedLoader.createTask(adapter, firstPageListener, settings);
            }

            // The loading state is shown before the task is submitted, and every listener later
            // calls showContent on its success or completion path.
            showLoading();
            getExecutor().execute(r);
        }
    }

    /**
     * checks if we are loading the initial tab view page and requests the tab content from
     * the root uri, otherwise, we are requesting sub-tab content.
     */
    private void requestNextPage() {

        // Same shape as requestFirstPage, with type 24 going to tabPageListener for a sub-list and
        // type 22 for relatedId going to gridPageListener.
        if (context != null) {
            final VimeoFeedLoader feedLoader = new VimeoFeedLoader(context);
            final Runnable r;

            if (subState != null) {
                feedLoader.buildRequest(adapter, (byte) 24, subState, null, null, true);
                r = feedLoader.createTask(adapter, tabPageListener, settings);
            } else {
                feedLoader.buildRequest(adapter, (byte) 22, relatedId, null, null, true);
                r = feedLoader.createTask(adapter, gridPageListener, settings);
            }

            showLoading();
            getExecutor().execute(r);
        }
    }

    /**
     * Called with null when the loader completes; the adapter is then left untouched and only
     * showContent runs.
     */
    private void showFirstPage(final ResultPage data) {

        if (data != null && context != null) {

            final SlideInRecyclerView sliderView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final Resources res = context.getResources();

            if (sliderView != null && res != null) {

                detailAdapter = new AlbumAdapter(context, res, (byte) 21, relatedId,
                        data.nextPage, data, pageResultListener, ViewUtils.resolveColor(res, R.color.primary_vimeo));
                // Passes scrollToTop so the view returns to the top only when coming back from a
                // sub-list.
                sliderView.swapAdapter(detailAdapter, createLayoutManager(context), null, scrollToTop, -1, 0);
                // Resetting the flag here means later refreshes of the root keep their scroll
                // position.
                scrollToTop = false;
            }
        }

        // show UI
        showContent();
    }

    /**
     * The list adapter built here is not kept in a field, so setListener cannot update it later.
     */
    private void showListPage(final ResultPage data) {

        if (data != null && context != null) {

            final SlideInRecyclerView sliderView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final Resources res = context.getResources();

            if (sliderView != null && res != null) {

                // Byte 5 and the stored subState tell the video loader which sub-list it is paging
                // through; scrolling is never reset here.
                sliderView.swapAdapter(new VimeoVideoLoader(getExecutor(), context, data, listener, (byte) 5,
                        subState, adapter, settings, ViewUtils.resolveColor(res, R.color.primary_vimeo)),
                        createLayoutManager(context), null, false, -1, 0);
            }
        }

        // show UI
        showContent();
    }

    /**
     * The portfolio adapter is stored so setListener can rewire it, and it receives the executor
     * so it can load further pages with nextPage.
     */
    private void showGridPage(final ResultPage data) {

        if (data != null && context != null) {

            final SlideInRecyclerView sliderView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final Resources res = context.getResources();

            if (sliderView != null && res != null) {

                gridAdapter = new VimeoPortfolioAdapter(getExecutor(), context, res, relatedId, data.nextPage,
                        data, pageResultListener, ViewUtils.resolveColor(res, R.color.primary_vimeo));
                sliderView.swapAdapter(gridAdapter, createLayoutManager(context), null, scrollToTop, -1, 0);
                scrollToTop = false;
            }
        }

        // show UI
        showContent();
    }

    /**
     * Tab counterpart of showListPage: it keeps the adapter in listAdapter so a later setListener
     * reaches it.
     */
    private void showTabPage(final ResultPage data) {

        if (data != null && context != null) {

            final SlideInRecyclerView sliderView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final Resources res = context.getResources();

            if (sliderView != null && res != null) {

                // Byte 6 marks the tab variant of the video loader; the page listener goes
                // straight to it rather than through pageResultListener.
                listAdapter = new VimeoVideoLoader(getExecutor(), context, data, listener, (byte) 6,
                        subState, adapter, settings, ViewUtils.resolveColor(res, R.color.primary_vimeo));

                sliderView.swapAdapter(listAdapter, createLayoutManager(context), null, false, -1, 0);
            }
        }

        // show UI
        showContent();
    }

    /**
     * Ignores entries without a uri; otherwise the uri becomes subState, so requestFirstPage now
     * builds request type 23 instead of 21.
     */
    private void onFirstPageResult(final AlbumEntry uri) {

        if (uri != null && uri.uri != null) {

            subState = uri.uri;
            requestFirstPage();

            if (callback != null) {

                callback.onLoaded();
            }
        }
    }

    /**
     * Only a null entry is rejected, so an entry whose uri is null clears subState, and
     * requestNextPage then reloads the root grid with type 22.
     */
    private void onNextPageResult(final ShowcaseEntry showcaseEntry) {

        if (showcaseEntry != null) {

            subState = showcaseEntry.uri;
            requestNextPage();

            if (callback != null) {

                callback.onLoaded();
            }
        }
    }

    /**
     * Lets the root adapters hand back the entry the user picked without holding the fragment
     * itself.
     */
    public interface PageResultListener {

        void onFirstPageResult(final AlbumEntry uri);

        void onNextPageResult(final ShowcaseEntry showcaseEntry);
    }

    /**
     * Kept as one instance so every root adapter and every setListener call shares the same
     * routing back into this fragment.
     */
    private final PageResultListener pageResultListener = new PageResultListener() {

        @Override
        public void onFirstPageResult(final AlbumEntry uri) {
            VimeoBrowseFragment2.this.onFirstPageResult(uri);
        }

        @Override
        public void onNextPageResult(final ShowcaseEntry showcaseEntry) {
            VimeoBrowseFragment2.this.onNextPageResult(showcaseEntry);
        }
    };

    /**
     * listens for root uri feed callbacks. this parses sub-categories.
     */
    private final VimeoListener firstPageListener = new VimeoListener() {

        @Override
        public void onVimeoVideo(final ResultPage data) {

            // The loader may call back off the main thread, so the view work is posted to
            // uiHandler.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    showFirstPage(data);
                }
            });
        }

        @Override
        public void onComplete() {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Completion sends null, which skips the adapter swap and only ends the
                    // loading state.
                    showFirstPage(null);
                }
            });
        }

    };

    /**
     * Listens for Vimeo Video List Page Results.
     */
    private final VimeoListener listPageListener = new VimeoListener() {

        @Override
        public void onVimeoVideo(final ResultPage data) {

            // Sub-list results for the album route are posted to run on the handler's thread.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    showListPage(data);
                }
            });
        }

        @Override
        public void onComplete() {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    // As with the root page, completion only reveals whatever content is already
                    // showing.
                    showListPage(null);
                }
            });
        }

    };

    /**
     * listens for user video feed callbacks. this parses videos feeds associated with sub-categories.
     */
    private final VimeoListener gridPageListener = new VimeoListener() {

        @Override
        public void onVimeoVideo(final ResultPage data) {

            // Root grid results for pageType 1 are posted to the handler's thread before the
            // adapter swap.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    showGridPage(data);
                }
            });
        }

        @Override
        public void onComplete() {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    showGridPage(null);
                }
            });
        }

    };


    /**
     * Receives sub-list results started from a grid entry, request type 24, and routes them to
     * showTabPage.
     */
    private final VimeoListener tabPageListener = new VimeoListener() {

        @Override
        public void onVimeoVideo(final ResultPage data) {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    showTabPage(data);
                }
            });
        }

        @Override
        public void onComplete() {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Null completion keeps the current adapter and ends the loading state.
                    showTabPage(null);
                }
            });
        }

    };

}
