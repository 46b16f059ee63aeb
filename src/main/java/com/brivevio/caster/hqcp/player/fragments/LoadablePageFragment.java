package com.brivevio.caster.hqcp.player.fragments;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.animconfig.AnimationConfig.Timings;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.adapters.BaseResultsAdapter;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

/**
 * base loadable fragment
 */

public abstract class LoadablePageFragment extends BasePlayerFragment {

    // reference callback
    protected BaseHQCPPlayerActivity.HQCPPlayerParams callback;

    // reference root view
    private View rootView;

    // reference page type
    private byte pageType;

    // common animation rules
    private Timings animationSpec;

    /**
     * sets the page type
     * @param type to set
     */
    public void setPageType(byte type) {
        // The pager sets 0 for grid, 1 for list and 2 for detail; reload only acts on 0.
        pageType = type;
    }

    public void setCallback(BaseHQCPPlayerActivity.HQCPPlayerParams callback) {
        this.callback = callback;
    }

    /**
     * shows the adapter, using a two column grid on extra large tablets in landscape
     * @param adapter to apply
     */
    protected void showAdapter(BaseResultsAdapter adapter) {

        // update loading state
        setLoadingState(false, hasPageData(pageType));

        // notify container
        if(host != null) {
            // Loading has just been switched off, with a fade only when hasPageData is true. The
            // host is notified even when the adapter is null.
            host.onFullscreenToggled();
        }

        // attempt to set adapter
        if(adapter != null && context != null) {
            SupportRecyclerView target = rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if(target != null) {
                // derive if we are in landscape or portrait
                final Resources rs = context.getResources();
                final int orientation = rs.getConfiguration().orientation;
                boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
                boolean isTablet = rs.getBoolean(R.bool.isTablet);

                // do we use a linear or grid layout manager
                final boolean isExtraLarge = rs.getBoolean(R.bool.isExtraLarge);
                // Two columns only when landscape, tablet and extra large all hold.
                // GridLayoutManager extends LinearLayoutManager, so one variable holds either.
                LinearLayoutManager manager = (isLandscape && isTablet && isExtraLarge) ? new GridLayoutManager(context, 2) :
                        new LinearLayoutManager(context);

                // set items
                target.setBottomPadding(ScreenUtils.dpToPx(rs, 16));
                target.setLayoutManager(manager);
                target.setAdapter(adapter);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // animationSpec must be set before setLoadingState, which does nothing without it. The
        // progress bar is shown at first, unanimated, only when hasPageData is true. loadPage then
        // runs on every view creation.
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        // set linear layout manager
        ((SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview))
                .setLayoutManager(new LinearLayoutManager(context));

        // tint progress bar
        tintProgressBar();

        // reference animation specification
        animationSpec = AnimationConfig.getInstance().getTimings();

        // reset state to visibility
        setLoadingState(hasPageData(pageType), false);

        // invoke long running task
        loadPage(pageType, callback);

        return rootView;
    }

    /**
     * reloads the page if it is of page type 0
     */
    public void reload() {
        // Does nothing before onCreateView has set animationSpec, without a context, or for page
        // types other than 0.
        if(pageType == 0 && context != null && animationSpec != null) {
            // set reload animation
            setLoadingState(hasPageData(pageType), false);

            // reload
            loadPage(pageType, callback);
        }
    }

    // update progress bar state
    protected void setLoadingState(boolean loading, boolean animate) {
        final SupportRecyclerView target = rootView.findViewById(R.id.hqcp_fragment_recyclerview);
        final ProgressBar progress = rootView.findViewById(R.id.hqcp_fragment_page_loading);
        if(target != null && rootView != null && animationSpec != null) {
            // When loading is true the progress bar shows and the list hides; when false the
            // reverse. The animated path cross-fades both views over shortDuration.
            if (animate) {
                Animations.alpha(progress, loading ? 0f : 1f, loading ? 1f : 0f, null, animationSpec.shortDuration, animationSpec);
                Animations.alpha(target, loading ? 1f : 0f, loading ? 0f : 1f, null, animationSpec.shortDuration, animationSpec);
            } else {
                progress.setAlpha(loading ? 1f : 0f);
                progress.setVisibility(loading ? View.VISIBLE : View.GONE);
                target.setAlpha(loading ? 0f : 1f);
                target.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        }
    }

    // color used to tint the progress bar
    protected abstract int getProgressColor();

    /**
     * update progress bar tint
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tintProgressBar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ProgressBar loading = rootView.findViewById(R.id.hqcp_fragment_page_loading);
            ViewUtils.tintProgressBar(loading, getProgressColor());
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
                    // Clears every child of the container, not only this page's view. Exceptions
                    // are ignored.
                    parent.removeAllViews();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    // subclasses implement this to start the page loading process
    protected abstract void loadPage(byte pageType, BaseHQCPPlayerActivity.HQCPPlayerParams callback);

    // determine if we can reuse old data
    protected abstract boolean hasPageData(byte pageType);
}
