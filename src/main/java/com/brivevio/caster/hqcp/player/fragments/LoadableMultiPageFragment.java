package com.brivevio.caster.hqcp.player.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.util.ViewUtils;

/**
 * base loadable fragment
 */

public abstract class LoadableMultiPageFragment extends BasePlayerFragment {

    /**
     * Set by the pager only for the actions tab.
     */
    public void markReady() {
        ready = true;
    }

    // reference root view
    private View rootView;

    // reference adapter
    private HQCPCommentAdapter adapter;

    // valid ready flag
    protected boolean ready;

    // pending reload flag
    private boolean pendingReload = false;

    // animate next update
    private boolean animateNext = false;

    // reference callback
    protected BaseHQCPPlayerActivity.HQCPPlayerParams callback;

    /**
     * reloads the page if a pending adapter is shown
     * @return true if a reload was started
     */
    public boolean tryReload() {
        // determine if we need to run a reload
        if(pendingReload) {
            // applyPendingAdapter sets pendingReload, and applyAdapter and reloadPage clear it, so
            // each pending adapter triggers at most one reload.
            reloadPage();
            return true;
        }

        return false;
    }

    public void setCallback(BaseHQCPPlayerActivity.HQCPPlayerParams callback) {
        this.callback = callback;
    }

    /**
     * method to attempt to update an existing comment on the UI
     * @param comment to potentially update
     */
    public void updateComment(FeedJson.Comment comment) {
        if(comment != null && adapter != null) {
            adapter.upsertComment(comment);
        }
    }

    /**
     * swap view adapter
     * @param adapter to utilize
     */
    protected void applyAdapter(HQCPCommentAdapter adapter) {
        // let container know a change happened
        notifyHost();

        // attempt to set adapter
        if(context != null && adapter != null) {
            // Only adapters applied here are kept for updateComment; a pending adapter is shown
            // but never stored.
            this.adapter = adapter;

            final SlideInRecyclerView target = rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if(target != null) {
                target.setLayoutManager(createLayoutManager());
                // animateNext is true only after reloadPage, so only the results of a reload
                // animate in. Both flags reset only when the list view is found.
                target.swapAdapter(this.adapter, createLayoutManager(), null, animateNext, 0, 0);

                // reset animation flag
                animateNext = false;
                pendingReload = false;
            }
        }
    }

    /**
     * shows an adapter and marks the page to be reloaded on the next tryReload call
     * @param adapter to utilize
     */
    protected void applyPendingAdapter(HQCPCommentAdapter adapter) {
        // let container know a change happened
        notifyHost();

        // attempt to set adapter
        if(context != null && adapter != null) {
            final SlideInRecyclerView target = rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if(target != null) {
                target.setLayoutManager(createLayoutManager());
                // Pending adapters never animate.
                target.swapAdapter(adapter, createLayoutManager(), null, false, 0, 0);

                // set pending load flag
                pendingReload = true;
            }
        }
    }

    // subclasses implement this to start the page loading process
    protected abstract void loadPage(BaseHQCPPlayerActivity.HQCPPlayerParams data);

    // reload action
    private void reloadPage() {
        // Flags are set before loadPage so an adapter applied during loadPage already sees
        // animateNext.
        animateNext = true;
        pendingReload = false;
        loadPage(callback);
    }

    /**
     * Starts loading on every view creation with the callback held at that moment, so a recreated
     * view fetches again.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_multi_page, container, false);

        // starting states
        SlideInRecyclerView recycler = rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        ProgressBar loading = rootView.findViewById(R.id.hqcp_fragment_page_loading);
        loading.setVisibility(View.GONE);
        recycler.setVisibility(View.VISIBLE);
        recycler.setLayoutManager(new LinearLayoutManager(context));

        // tint progress bar
        tintProgressBar();

        // invoke long running task
        loadPage(callback);

        return rootView;
    }

    // create a linear layout manager
    private LinearLayoutManager createLayoutManager() {
        if(context != null) {
            return new LinearLayoutManager(context);
        }

        return null;
    }

    // notify host player a change to the UI occurred
    private void notifyHost() {
        if(host != null) {
            host.onFullscreenToggled();
        }
    }

    // clean up
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // detach the root view's parent from its children
        if(rootView != null) {

            // remove from our parent
            try {
                final ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    // Removes every child of the container, not only this page's view. Any
                    // exception is ignored.
                    parent.removeAllViews();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * update progress bar tint
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tintProgressBar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ProgressBar loading = rootView.findViewById(R.id.hqcp_fragment_page_loading);
            // Without a context the tint falls back to opaque black.
            ViewUtils.tintProgressBar(loading, context != null ?
                    ViewUtils.resolveColor(context.getResources(), R.color.primary_text) : 0xFF000000);
        }
    }
}
