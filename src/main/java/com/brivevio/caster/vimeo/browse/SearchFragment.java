/*
 * Shows search results for one query in a recycler view inside a pager page. setQuery or search
 * stores the query. Once the fragment is attached and its view is created, startSearch turns
 * searchType into a list-type byte, builds a request with VimeoFeedLoader and runs the resulting
 * task on its own single-thread executor. The loader reports back through loadListener, which
 * posts to the handler. onResultsLoaded then either installs a new VimeoListAdapter or shows the
 * empty message, and finally animates the progress bar away. Every view operation requires both
 * rootView and context to be set.
 */
package com.brivevio.caster.vimeo.browse;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.Listeners.VimeoListener;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PagerBaseFragment;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.adapters.VimeoListAdapter;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ResultPage;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.SubCategory;

import java.util.concurrent.Executors;

/**
 * Fragment that displays vimeo search results
 *
 */
public class SearchFragment extends PagerBaseFragment {

    /**
     * Stays null until setQuery or search is called; startSearch does nothing while it is null or
     * empty.
     */
    private String query = null;
    /**
     * Picks the list type in startSearch (0 gives 25, 1 gives 27, 2 gives 28, 3 gives 26, any
     * other value 25) and is also handed to the adapter and to the tab's PageArgs.
     */
    private byte searchType = 0;
    /**
     * Replaced on every result page; search clears it so setListener cannot update an adapter for
     * an older query.
     */
    private VimeoListAdapter adapter;
    /**
     * Set in onAttach; setupRecyclerView, startSearch and the view helpers skip their work while
     * it is null.
     */
    private Context context;
    private View rootView;
    /**
     * Created with the fragment and bound to the looper of that thread; the loader callbacks are
     * posted through it before any view is touched.
     */
    private final Handler handler = new Handler();

    @Override
    public void setListener(PageFragment.Listener listener, int page) {
        super.setListener(listener, page);

        // Before results arrive there is no adapter; showResults later builds the adapter from the
        // inherited listener field.
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    @Override
    public LoadablePageFragment.PageArgs getCurrentTab() {
        // searchType doubles as the PageArgs type, next to the fixed search title and icon.
        return new LoadablePageFragment.PageArgs(searchType, R.string.search, R.drawable.vector_search);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public byte getPageType(){
        return 1;
    }

    /**
     * set search query
     *
     * @param query query to search for
     */
    public void setQuery(String query) {
        // Only stores the query and resets the type to 0; loading starts when onCreateView reaches
        // startSearch.
        this.searchType = 0;
        this.query = query;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);
        // Shows the list and hides the progress bar without animation; this does nothing if
        // getActivity() is still null, because setLoading needs the screen size.
        setLoading(false, false);
        setupRecyclerView();

        return rootView;
    }

    private void setupRecyclerView() {

        // Without an attached context, no layout manager is set and no search starts.
        if (context != null) {
            final SupportRecyclerView mReview = rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            LinearLayoutManager mLayout = createLayoutManager(context);

            final Resources res = context.getResources();

            // With a grid, position 0 takes 3 spans on extra-large screens and 2 otherwise, while
            // every other position takes one span.
            if (isGridLayoutActive(mLayout,res)) {
                final boolean isExtraLarge = res.getBoolean(R.bool.isExtraLarge);

                ((GridLayoutManager) mLayout)
                        .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                return position == 0 ? (isExtraLarge ? 3 : 2) : 1;
                            }
                        });
            }

            mReview.setLayoutManager(mLayout);

            // The search starts only after the layout manager is in place, so results can be shown
            // as soon as they arrive.
            startSearch();
        }
    }

    /**
     * perform a search
     *
     * @param query query to search for
     */
    public void search(final String query) {
        this.query = query;
        // If the view does not exist yet, only the query is kept, and onCreateView starts the
        // search later; otherwise the progress bar fades in while the list slides down.
        this.adapter = null;

        if (rootView != null) {
            setLoading(true, true);
            startSearch();
        }
    }

    private void startSearch() {

        if (context != null && query != null && query.length() > 0) {

            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // 25 is the fallback for searchType 0 and for any value outside 1 to 3.
            byte listType = 25;

            if (searchType == 3){
                listType = 26;
            }else if (searchType == 2){
                listType = 28;
            }else if (searchType == 1){
                listType = 27;
            }

            final VimeoFeedLoader loader = new VimeoFeedLoader(context);
            final SettingsStore dataStore = app.getVimeoStore();
            final SubCategory subCategory = app.getSubCategory();

            // The request is built on the loader first; createTask then combines the store,
            // loadListener and the app's subcategory into a Runnable.
            loader.buildRequest(dataStore,listType,query,null,null,true);

            final Runnable item = loader.createTask(dataStore,loadListener,subCategory);
            // Each search gets a new single-thread executor, so loading runs off the calling
            // thread.
            Executors.newSingleThreadExecutor().execute(item);
        }
    }

    public void setBottomPadding(final int bottom){
        // Stored in the inherited field so that showResults applies it to adapters created later.
        this.bottomPadding = bottom;

        if (rootView != null) {
            final SupportRecyclerView mReview = rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            if (mReview != null) {
                mReview.setBottomPadding(bottom);
            }
        }
    }

    private void showResults(final ResultPage set) {

        if (set != null && context != null) {
            final Resources res = context.getResources();
            final int color = ViewUtils.resolveColor(res, R.color.primary_vimeo);

            // nextPage from the result set is passed to the adapter together with the query, for
            // paging.
            adapter = new VimeoListAdapter(context, animDurations, query, set.nextPage, set, listener, color,searchType);
            SupportRecyclerView mReview = rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            mReview.setBottomPadding(bottomPadding);
            mReview.setAdapter(adapter);
        }
    }

    private void onResultsLoaded(final ResultPage set) {

        // A null set means nothing was found; the progress bar is animated away in both cases.
        if (set != null) {
            showResults(set);
        } else {
            showNoResults();
        }

        setLoading(false, true);
    }

    private void showNoResults() {

        if (rootView != null && context != null) {

            SupportRecyclerView mReview = rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            TextView mEmpty = rootView.findViewById(R.id.hqcp_fragment_no_results);
            ProgressBar mProgress = rootView.findViewById(R.id.hqcp_fragment_page_loading);

            // All three views must exist; otherwise nothing changes.
            if (mReview != null && mEmpty != null && mProgress != null) {
                mReview.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
                mEmpty.setText(context.getResources().getString(R.string.generic_no_results));
            }
        }
    }

    private void setLoading(final boolean loading, boolean animate) {

        if (rootView != null && context != null) {

            SupportRecyclerView mReview = rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            ProgressBar mProgress = rootView.findViewById(R.id.hqcp_fragment_page_loading);
            int[] sizes = null;

            // Without an activity there is no screen size, so the check below fails and neither
            // view changes.
            if (getActivity() != null) {
                sizes = ScreenUtils.getScreenSize(context, getActivity().getWindowManager());
            }

            if (mReview != null && mProgress != null && sizes != null && sizes.length == 2) {
                final float screenHeight = sizes[1];

                if (animate) {
                    // When loading, the progress alpha goes from 0 to 1 and the list moves from y
                    // 0 down to the screen height (1920 on a 1920-pixel-high screen); when done,
                    // both reverse.
                    Animations.alpha(mProgress, (loading ? 0f : 1f), (loading ? 1f : 0f), null, animDurations.mediumDuration, animDurations);
                    Animations.y(mReview, (loading ? 0f : screenHeight), (loading ? screenHeight : 0f), null, animDurations.mediumDuration, animDurations);
                } else {
                    // Without animation only visibility is switched; position and alpha are left
                    // as they are.
                    mReview.setVisibility(loading ? View.GONE : View.VISIBLE);
                    mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every child of the root's parent; any exception here is swallowed.
        try {
            if (rootView != null) {
                final ViewGroup parent = (ViewGroup) rootView.getParent();

                if (parent != null) {
                    parent.removeAllViews();
                }
            }
        } catch (Exception e) {
            //fail silently
        }

    }

    /**
     * Both callbacks post to the handler before touching views; onComplete is treated as an empty
     * result and leads to the no-results message.
     */
    private final VimeoListener loadListener = new VimeoListener() {
        @Override
        public void onVimeoVideo(final ResultPage set) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onResultsLoaded(set);
                }
            });
        }

        @Override
        public void onComplete() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onResultsLoaded(null);
                }
            });
        }
    };

}
