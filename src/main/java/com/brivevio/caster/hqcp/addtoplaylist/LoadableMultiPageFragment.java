/*
 * Base for pages that cross-fade between a loading spinner and a SlideInRecyclerView, inflated
 * from a layout that subclasses may replace. onAttach builds the subclass adapter from the
 * application object, and setPageInfo supplies the page type and related id. onCreateView inflates
 * the view and, after recreation, reads those values and the sub state back from the saved bundle.
 * Subclasses call showLoading and showContent to switch between spinner and list, and
 * setBottomPadding works both before and after the view exists.
 */
package com.brivevio.caster.hqcp.addtoplaylist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.util.ViewUtils;

/**
 * Shows a loading indicator until the page content is ready.
 */

public abstract class LoadableMultiPageFragment extends PageFragment {

    protected Context context;
    protected View rootView;
    protected SettingsStore adapter;
    /**
     * Called with the page type when showContent runs; setPageInfo resets it to null.
     */
    private ByteCallback loadCallback;
    protected byte pageType;
    protected String relatedId;
    protected String subState = null; // holds the detailed sub state of the page

    public interface LoadCallback {

        void onLoaded();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones read back in onCreateView; the related id is stored under
        // relevantId.
        savedInstanceState.putByte("pageType", this.pageType);
        savedInstanceState.putString("relevantId", relatedId);
        savedInstanceState.putString("currentSubState", subState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast requires the application object to be an ExtendedApp; otherwise a
        // ClassCastException is thrown before createAdapter runs.
        this.adapter = createAdapter((ExtendedApp)context.getApplicationContext());
    }

    /**
     * Clears loadCallback, so a callback from an earlier page never fires for the new page type
     * and id.
     */
    public void setPageInfo(byte pageType, String objectId) {
        this.pageType = pageType;
        this.loadCallback = null;
        this.relatedId = objectId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutResId(), container, false);

        // Saved values replace what setPageInfo stored, because a recreated instance starts with
        // default fields.
        if (savedInstanceState != null) { // reach here and we are restoring the fragment
            this.pageType = savedInstanceState.getByte("pageType");
            this.relatedId = savedInstanceState.getString("relevantId");
            this.subState = savedInstanceState.getString("currentSubState");
        }

        SlideInRecyclerView recyclerView = (SlideInRecyclerView)
                rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        // A layout from getLayoutResId may have no list, so the padding is applied only when the
        // list is found.
        if (recyclerView != null) {
            recyclerView.setBottomPadding(this.bottomPadding);
        }

        hideTopShadow();

        return rootView;
    }

    /**
     * Stores the padding for the next onCreateView and, when the view already exists, applies it
     * to the list at once.
     */
    public void setBottomPadding(int bottomPadding) {

        this.bottomPadding = bottomPadding;
        if (rootView != null) {
            SlideInRecyclerView recyclerView = (SlideInRecyclerView)
                    rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            if (recyclerView != null) {
                recyclerView.setBottomPadding(bottomPadding);
            }
        }
    }

    /**
     * Subclasses may return another layout; onCreateView, setProgress and the fade methods look up
     * their views by id inside it.
     */
    protected int getLayoutResId() {
        return R.layout.hqcp_fragment_loadable_multi_page;
    }

    protected abstract SettingsStore createAdapter(ExtendedApp base);

    /**
     * Reads rootView without a check, so call it only after onCreateView.
     */
    protected void setProgress(int colorResId) {

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        ViewUtils.tintProgressBar(progressBar, colorResId);
    }

    /**
     * The lookup runs only on API 21 and above; on older versions the shadow view keeps the
     * visibility its layout gives it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi") // guarded by the version check below
    private void hideTopShadow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // hide the mock top shadow on Lollipop and later
            View shadow = rootView.findViewById(R.id.fragment_mock_top_shadow);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fades the spinner from opaque to invisible and the list from invisible to opaque over the
     * short duration, then reports the page type to loadCallback if one is set; before
     * onCreateView nothing happens.
     */
    protected void showContent() {

        if (rootView != null) {
            final SlideInRecyclerView lParent = (SlideInRecyclerView)
                    rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            ProgressBar lProgress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            Animations.alpha(lProgress, 1f, 0f, null, animDurations.shortDuration, animDurations);
            Animations.alpha(lParent, 0f, 1f, null, animDurations.shortDuration, animDurations);
            if (loadCallback != null) {
                loadCallback.onStateChanged(this.pageType);
            }
        }
    }

    /**
     * Mirror of showContent: the spinner fades in and the list fades out, and no callback is
     * called.
     */
    protected void showLoading() {

        if (rootView != null) {
            final SlideInRecyclerView lParent = (SlideInRecyclerView)
                    rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            ProgressBar lProgress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            Animations.alpha(lProgress, 0f, 1f, null, animDurations.shortDuration, animDurations);
            Animations.alpha(lParent, 1f, 0f, null, animDurations.shortDuration, animDurations);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // explicitly remove all views from the parent of the root view
        if (rootView != null) {
            // Removes every child of the container that holds rootView, not only rootView; any
            // exception, such as a ClassCastException when the parent is not a ViewGroup, is
            // ignored.
            try {
                ViewGroup parent = (ViewGroup)rootView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            } catch (Exception e) {
                // nothing to do here really
            }
        }
    }
}
