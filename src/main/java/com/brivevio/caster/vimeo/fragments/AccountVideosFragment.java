package com.brivevio.caster.vimeo.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.adapters2.AuthGroupAdapter;
import com.brivevio.caster.vimeo.adapters2.AuthUserAdapter;
import com.brivevio.caster.vimeo.adapters2.VimeoLoader;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.concurrent.Executors;

/**
 * Fragment class for showing the user's account content
 * for the page type. The content is shown in a grid in
 * landscape and in a list otherwise.
 */
public class AccountVideosFragment extends LoadablePageFragment {
    /**
     * Shows one page type's account content. contentType and sortMode are recorded by the load
     * methods and read later when the adapters are built.
     */
    private VimeoJsonParser.SubCategory vimeoSession;
    private byte contentType;
    private byte sortMode;
    /**
     * Created with the fragment, so loader results are posted to the constructing thread before
     * any view work.
     */
    private final Handler handler3 = new Handler();

    /**
     * adapters for the various summary views.
     */
    private AuthUserAdapter gridAdapter;
    private VimeoLoader listAdapter;
    private AuthGroupAdapter summaryAdapter;
    private VimeoLoader secondaryAdapter;


    @Override
    public SettingsStore createAdapter(final ExtendedApp extendedApp) {
        vimeoSession = extendedApp.getSubCategory();
        return extendedApp.getVimeoStore();
    }

    @Override
    public void setListener(PageFragment.Listener listener, int itemId) {
        super.setListener(listener, itemId);

        // Each adapter that already exists gets the new listener. Adapters created later receive
        // the listener field at construction.
        if (gridAdapter != null) {
            gridAdapter.setListener(listener);
        }

        if (listAdapter != null) {
            listAdapter.setListener(listener);
        }

        if (summaryAdapter != null) {
            summaryAdapter.setListener(listener);
        }

        if (secondaryAdapter != null) {
            secondaryAdapter.setListener(listener);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final SupportRecyclerView recyclerView;

        // call super first.
        super.onCreateView(inflater, container, savedInstanceState);

        recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        // A pageType of 0 keeps the default progress color, and loadContent loads nothing for it.
        if (pageType != 0) {
            setProgress(primaryColor);
        }

        final Resources res = context.getResources();
        final boolean isTablet = res.getBoolean(R.bool.isTablet);
        final boolean isLandscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // adaptive handling of the layout depending on orientation and form factor.
        if (isLandscape) {
            // Landscape uses a grid with 3 columns on tablets and 2 otherwise; portrait uses a
            // single-column list.
            recyclerView.setLayoutManager(new GridLayoutManager(context, isTablet ? 3 : 2));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }

        // The initial load never forces the network, and the refresh hook is empty.
        loadContent(false);
        return rootView;
    }

    /**
     * loads content in the view depending on the page type.
     * @param forceNetwork true to force a server refresh rather than
     *                     using cached data.
     */
    private void loadContent(final boolean forceNetwork) {

        // Each pageType picks a load method together with its type and sort bytes; pageType 8
        // requests type 12. Values outside 1 to 8 load nothing.
        if (pageType == 1) {
            loadSorted((byte) 1, (byte) 0, forceNetwork);
        } else if (pageType == 2) {
            loadFiltered((byte) 2, (byte) 2, forceNetwork);
        } else if (pageType == 3) {
            loadCategory((byte) 3);
        } else if (pageType == 4) {
            loadCategory((byte) 4);
        } else if (pageType == 5) {
            loadPaged((byte) 5, false);
        } else if (pageType == 6) {
            loadSorted((byte) 6, (byte) 5, forceNetwork);
        } else if (pageType == 7) {
            loadSorted((byte) 7, (byte) 1, forceNetwork);
        } else if (pageType == 8) {
            loadSorted((byte) 12, (byte) 6, forceNetwork);
        }
    }

    /**
     * Loads category information based on the type, without
     * sort options.
     * @param categoryType of the request.
     */
    private void loadCategory(final byte categoryType) {
        // Leaves sortMode as it was and always uses the cached task.
        contentType = categoryType;
        final VimeoRequestLoader vimeoLoader = new VimeoRequestLoader(context);
        vimeoLoader.prepareRequest(adapter, contentType, relatedId, null, null, true);
        final Runnable task = vimeoLoader.createTask(adapter, latestListener, vimeoSession);

        // submit the task if it is not null.
        if (task != null) {
            // No loading state is shown by the load methods; showContent runs when the listener
            // binds a result.
            Executors.newSingleThreadExecutor().execute(task);
        }
    }

    /**
     * loads videos using a filter and sort.
     * @param filterType determines what type of content is requested.
     * @param sort for the response of the request.
     * @param forceNetwork true to load from the network rather than the cache.
     */
    private void loadFiltered(final byte filterType, final byte sort, final boolean forceNetwork) {
        contentType = filterType;
        sortMode = sort;

        // create and prepare a loader, then create its task.
        final VimeoRequestLoader vimeoLoader = new VimeoRequestLoader(context);
        vimeoLoader.prepareRequest(adapter, contentType, relatedId, null, null, true);

        final Runnable task = forceNetwork
                ? vimeoLoader.createNetworkTask(adapter, popularListener, vimeoSession)
                : vimeoLoader.createTask(adapter, popularListener, vimeoSession);

        // submit the task if possible.
        if (task != null) {
            Executors.newSingleThreadExecutor().execute(task);
        }
    }

    /**
     * loads the content using a sort type.
     * @param categoryType used for the request.
     * @param sort by which the response should be sorted.
     * @param forceNetwork true to load from the network rather than the cache.
     */
    private void loadSorted(final byte categoryType, final byte sort, final boolean forceNetwork) {
        contentType = categoryType;
        sortMode = sort;

        // create and prepare a loader, then create its task.
        final VimeoRequestLoader vimeoLoader = new VimeoRequestLoader(context);
        vimeoLoader.prepareRequest(adapter, contentType, relatedId, null, null, true);

        final Runnable task;

        // category type 1 is always loaded from the network.
        if (categoryType == 1 || forceNetwork) {
            // Type 1 goes to the network even when forceNetwork is false.
            task = vimeoLoader.createNetworkTask(adapter, trendingListener, vimeoSession);
        } else {
            task = vimeoLoader.createTask(adapter, trendingListener, vimeoSession);
        }

        // submit the task if possible.
        if (task != null) {
            Executors.newSingleThreadExecutor().execute(task);
        }
    }

    /**
     * Loads paged content for the category type.
     * @param categoryType required for the request.
     * @param fullClear true to load from the network rather than the cache.
     */
    private void loadPaged(final byte categoryType, final boolean fullClear) {
        // create a loader, then prepare it and create its task.
        final VimeoRequestLoader vimeoLoader = new VimeoRequestLoader(context);

        // fullClear only chooses the network over the cache, and loadContent always passes false.
        contentType = categoryType;
        vimeoLoader.prepareRequest(adapter, contentType, relatedId, null, null, true);

        // returning a task to be run on a separate thread.
        final Runnable task = fullClear
                ? vimeoLoader.createNetworkTask(adapter, favoritesListener, vimeoSession)
                : vimeoLoader.createTask(adapter, favoritesListener, vimeoSession);

        // submit the task if possible.
        if (task != null) {
            Executors.newSingleThreadExecutor().execute(task);
        }
    }

    /**
     * creates the grid adapter for the result and binds it to the
     * recyclerview. a null result shows the no results message.
     * @param result that is used to bind to the layout.
     */
    private void bindGridAdapter(final VimeoJsonParser.ResultPage result) {
        final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (recyclerView != null) {
            if (result != null) {
                gridAdapter = new AuthUserAdapter(context, contentType, result.nextPage, result, listener, ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo));
                // Scroll listeners added for the previous adapter are cleared before the new one
                // is attached.
                recyclerView.clearOnScrollListeners();
                recyclerView.setAdapter(gridAdapter);
            } else {
                // A null result hides the list and shows the no-results text. showContent runs on
                // both paths.
                hideTopShadow();
            }
        }

        showContent();
    }

    /**
     * creates the list adapter for the result and binds it to the
     * recyclerview. a null result shows the no results message.
     * @param result that is used to bind to the layout.
     */
    private void bindListAdapter(final VimeoJsonParser.ResultPage result) {
        final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (recyclerView != null) {
            if (result != null) {
                // Built with the sortMode set by the last loadFiltered or loadSorted call.
                listAdapter = new VimeoLoader(context, result, listener, sortMode, relatedId, adapter, vimeoSession, ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo));
                recyclerView.clearOnScrollListeners();
                recyclerView.setAdapter(listAdapter);
            } else {
                hideTopShadow();
            }
        }

        showContent();
    }

    /**
     * creates the summary adapter for the result and binds it to the
     * recyclerview. a null result shows the no results message.
     * @param result that is used to bind to the layout.
     */
    private void bindSummaryAdapter(final VimeoJsonParser.ResultPage result) {
        final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (recyclerView != null) {
            if (result != null) {
                summaryAdapter = new AuthGroupAdapter(context, result.nextPage, result, listener, ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo));
                recyclerView.clearOnScrollListeners();
                recyclerView.setAdapter(summaryAdapter);
            } else {
                hideTopShadow();
            }
        }

        // unlock the view from scrolling.
        showContent();
    }

    /**
     * creates the secondary adapter for the result and binds it to the
     * recyclerview. a null result shows the no results message.
     * @param result that is used to bind to the layout.
     */
    private void bindSecondaryAdapter(final VimeoJsonParser.ResultPage result) {
        final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (recyclerView != null) {
            if (result != null) {
                // Built with the sortMode set by the last loadSorted or loadFiltered call.
                secondaryAdapter = new VimeoLoader(context, result, listener, sortMode, relatedId, adapter, vimeoSession, ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo));
                recyclerView.clearOnScrollListeners();
                recyclerView.setAdapter(secondaryAdapter);
            } else {
                hideTopShadow();
            }
        }

        // unlock the layout.
        showContent();
    }

    /**
     * Intentionally does nothing.
     */
    @Override
    protected void refresh() {}

    /**
     * hides the recyclerview and shows the no results message.
     */
    private void hideTopShadow() {
        // unlock the content
        showContent();

        // show the no results message.
        if (rootView != null) {
            final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final TextView noResultsText = (TextView) rootView.findViewById(R.id.hqcp_fragment_no_results);

            // Only the text is set here; its visibility is left to the layout.
            if (recyclerView != null && noResultsText != null) {
                recyclerView.setVisibility(View.GONE);
                // Without a context the message becomes an empty string.
                noResultsText.setText(context != null ? context.getResources().getString(R.string.generic_no_results) : "");
            }
        }
    }

    /**
     * listener that is called after a sorted load request has been made.
     */
    private final Listeners.VimeoListener trendingListener = new Listeners.VimeoListener() {
        // Serves loadSorted and binds the secondary adapter.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage result) {
            handler3.post(new Runnable() {
                @Override
                public void run() { bindSecondaryAdapter(result); }
            });
        }

        @Override
        public void onComplete() {
            // Binding null hides the list and shows the no-results message.
            handler3.post(new Runnable() {
                @Override
                public void run() { bindSecondaryAdapter(null); }
            });
        }
    };

    /**
     * listener that is called after a category load request has been made.
     */
    private final Listeners.VimeoListener latestListener = new Listeners.VimeoListener() {
        // Serves loadCategory and binds the grid adapter.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage result) {
            handler3.post(new Runnable() {
                @Override
                public void run() { bindGridAdapter(result); }
            });
        }

        @Override
        public void onComplete() {
            handler3.post(new Runnable() {
                @Override
                public void run() { bindGridAdapter(null); }
            });
        }
    };

    /**
     * listener called after a filtered load request is made.
     */
    private final Listeners.VimeoListener popularListener = new Listeners.VimeoListener() {
        // Serves loadFiltered and binds the list adapter.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage result) {
            handler3.post(new Runnable() {
                @Override
                public void run() { bindListAdapter(result); }
            });
        }

        @Override
        public void onComplete() {
            handler3.post(new Runnable() {
                @Override
                public void run() { bindListAdapter(null); }
            });
        }
    };

    /**
     * listener called after a load request is made for page content.
     */
    private final Listeners.VimeoListener favoritesListener = new Listeners.VimeoListener() {
        // Serves loadPaged and binds the summary adapter.
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage result) {
            handler3.post(new Runnable() {
                @Override
                public void run() { bindSummaryAdapter(result); }
            });
        }

        @Override
        public void onComplete() {
            handler3.post(new Runnable() {
                @Override
                public void run() {
                    bindSummaryAdapter(null);
                }
            });
        }
    };
}
