/*
 * Shows a two-level Vimeo list: a master list loaded through VimeoRequestLoader with code 9 for
 * relatedId, then, once an entry is picked, that entry's items loaded with code 11 for its uri.
 * hideTopShadow starts either load on a new single-thread executor. The loader callbacks post back
 * to mainHandler, and showAlbum or showUserItems swaps a new adapter into the recycler view.
 * subState holds the picked entry's uri and chooses the branch; isReady clears it and reloads the
 * master list.
 */
package com.brivevio.caster.vimeo.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.adapters2.PortfolioAdapter;
import com.brivevio.caster.vimeo.adapters2.VimeoLoader;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.util.concurrent.Executors;

/**
 * creates and controls the vimeo list of items
 */
public class VimeoListFragment extends LoadableMultiPageFragment {

    /**
     * Sub-category stored by createAdapter and passed to every loader task and to VimeoLoader;
     * loads see null until createAdapter has run.
     */
    private VimeoJsonParser.SubCategory api;
    private LoadableMultiPageFragment.LoadCallback loadCallback;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; both loader callbacks rely on it to reach the views there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set by isReady and consumed by the next showAlbum. Only the first master list shown
     * after leaving a selected entry is swapped in with the replace flag.
     */
    private boolean shouldReplaceAdapter = false;
    /**
     * Master-list adapter from the latest showAlbum, kept so setListener can reattach pageListener
     * to it.
     */
    private PortfolioAdapter adapter;

    /**
     * callback related to selecting a showcase entry from the results on screen
     */
    public interface PageSelectListener {
        void onPageSelected(VimeoJsonParser.ShowcaseEntry item);
    }

    /**
     * callback related to selecting a showcase entry from the results on screen
     */
    private final PageSelectListener pageListener = new PageSelectListener() {
        @Override
        public void onPageSelected(VimeoJsonParser.ShowcaseEntry item) {
            onPageSelected2(item);
        }
    };

    /**
     * Returns true after leaving a picked entry, having cleared subState and started the
     * master-list load; returns false when no entry is picked.
     */
    @Override
    public boolean isReady() {
        if (subState != null) {
            shouldReplaceAdapter = true;
            subState = null;
            hideTopShadow();
            return true;
        }
        return false;
    }

    @Override
    public SettingsStore createAdapter(ExtendedApp app) {
        this.api = app.getSubCategory();
        return app.getVimeoStore();
    }

    /**
     * sets the callback fired once a showcase entry has been selected
     *
     * @param listener is the listener
     */
    public void setListener(LoadableMultiPageFragment.LoadCallback listener) {
        this.loadCallback = listener;
    }

    @Override
    public void setListener(PageFragment.Listener listener, int loaderId) {
        super.setListener(listener, loaderId);

        if (adapter != null) {
            adapter.setListener(pageListener);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (context != null) {
            // Relies on super.onCreateView having set rootView; the cast assumes the layout's view
            // is a SlideInRecyclerView.
            final SlideInRecyclerView recyclerView = (SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            setProgress(ViewUtils.resolveColor(context.getResources(), R.color.primary_vimeo));
            recyclerView.setLayoutManager(createLayoutManager(context));
            // Starts the first load as soon as the view exists; with subState null this is the
            // master list.
            this.hideTopShadow();
        }

        return rootView;
    }

    private void hideTopShadow() {

        if (context != null) {
            //jump straight to loading logic
            final VimeoRequestLoader loader = new VimeoRequestLoader(context);
            Runnable loaderRunnable;

            if (this.subState != null) {
                //try and load the items of the selected entry
                loader.prepareRequest(super.adapter, (byte) 11, subState,
                        null, null, true);
                loaderRunnable = loader.createTask(super.adapter, userCallback, api);
            } else {
                //try and load the master items
                loader.prepareRequest(super.adapter, (byte) 9, relatedId,
                        null, null, true);
                loaderRunnable = loader.createTask(super.adapter, albumCallback, api);
            }

            // The loading state is shown before the task is submitted, so a result that arrives
            // quickly still replaces it.
            showLoading();
            Executors.newSingleThreadExecutor().execute(loaderRunnable);
        }
    }

    private void showAlbum(VimeoJsonParser.ResultPage result) {
        if (null != result && context != null) {
            SlideInRecyclerView recyclerView = ((SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview));
            Resources res = context.getResources();

            if (recyclerView != null && res != null) {
                adapter = new PortfolioAdapter(context, res, result.nextPage, result, pageListener, ViewUtils.resolveColor(res, R.color.primary_vimeo));
                recyclerView.swapAdapter(adapter, createLayoutManager(context),
                        null, this.shouldReplaceAdapter, -1, 0);
                // Reset only after a swap; a null result leaves the flag set for the next master
                // list.
                shouldReplaceAdapter = false;
            }
        }
        // Runs even for a null result, so onComplete alone ends the loading state.
        showContent();
    }

    private void showUserItems(VimeoJsonParser.ResultPage result) {
        if (result != null && context != null) {
            SlideInRecyclerView recyclerView = ((SlideInRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview));
            Resources res = context.getResources();

            if (recyclerView != null && res != null) {
                // The items view always swaps with the replace flag false and hands the loader
                // code 4, the entry's uri and the shared listener.
                recyclerView.swapAdapter(new VimeoLoader(context, result, listener, (byte) 4,
                                this.subState, super.adapter, this.api, ViewUtils.resolveColor(res, R.color.primary_vimeo)),
                        createLayoutManager(context),
                        null, false, -1, 0);
            }
        }
        showContent();
    }

    private void onPageSelected2(VimeoJsonParser.ShowcaseEntry item) {
        if (item != null) {
            // subState must be set before hideTopShadow so the load takes the picked-entry branch.
            this.subState = item.uri;
            this.hideTopShadow();

            if (this.loadCallback != null) {
                // Fires right after the load is submitted, before its results arrive.
                this.loadCallback.onLoaded();
            }
        }
    }

    // callbacks that deliver the loaded results on the main thread

    private final Listeners.VimeoListener albumCallback = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage item) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VimeoListFragment.this.showAlbum(item);
                }
            });
        }

        @Override
        public void onComplete() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VimeoListFragment.this.showAlbum(null);
                }
            });
        }
    };

    private final Listeners.VimeoListener userCallback = new Listeners.VimeoListener() {
        @Override
        public void onVimeoVideo(final VimeoJsonParser.ResultPage item) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VimeoListFragment.this.showUserItems(item);
                }
            });
        }

        @Override
        public void onComplete() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VimeoListFragment.this.showUserItems(null);
                }
            });
        }
    };
}
