/*
 * Base for pages that load their content in the background. load hands in the page type, related
 * id, a state callback, a colour, an executor and a handler, while setListener hands in the page
 * listener and bottom padding. Once both have arrived, in either order, onReadyToLoad runs a
 * single time so the subclass can start work. When the subclass calls showContent, the spinner
 * fades out, the list fades in and the callback hears the page type. If that happens before load
 * supplied a callback, the notification is replayed when a callback arrives.
 */
package com.brivevio.caster.hqcp.addtoplaylist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ViewUtils;

import java.util.concurrent.ExecutorService;

/**
 * Shows a loading indicator until the page content is ready.
 */

public abstract class LoadablePageFragment extends PageFragment {

    protected Context context;
    protected View rootView;
    protected SettingsStore adapter;
    /**
     * Supplied by load; setListener waits for this and the handler before triggering
     * onReadyToLoad.
     */
    protected ExecutorService executor;
    protected Handler handler;
    protected byte pageType;
    protected String relatedId;
    /**
     * Holds whatever load received as primaryColorResId; it is saved and restored under
     * primaryColor.
     */
    protected int primaryColor;
    private ByteCallback loadCallback;
    protected boolean visible = false;

    /**
     * Stores the flag and then calls the subclass refresh, so every call triggers a refresh, even
     * one that passes the current value.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        refresh();
    }

    /**
     * Applies the padding to the list when the view exists; otherwise the value is only stored,
     * and onCreateView applies it later.
     */
    public void setBottomPadding2(int bottomPadding) {

        this.bottomPadding = bottomPadding;
        if (rootView != null) {
            SupportRecyclerView recyclerView = (SupportRecyclerView)
                    rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            if (recyclerView != null) {
                recyclerView.setBottomPadding(bottomPadding);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putByte("pageType", this.pageType);
        savedInstanceState.putString("relevantId", relatedId);
        savedInstanceState.putInt("primaryColor", primaryColor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.adapter = createAdapter((ExtendedApp)context.getApplicationContext());
    }

    /**
     * Each call replaces all six values, so passing a null callback clears any earlier one.
     */
    public void load(byte pageType, String objectId, ByteCallback loadCallback, int primaryColorResId,
              ExecutorService requestThread, Handler handler) {
        this.pageType = pageType;
        this.relatedId = objectId;
        this.loadCallback = loadCallback;
        this.primaryColor = primaryColorResId;
        this.executor = requestThread;
        this.handler = handler;
        if (this.completedBeforeCallback && loadCallback != null) {
            // content was already shown, notify the new callback
            loadCallback.onStateChanged(pageType);
        }
        // Handles the case where setListener came first. Example: setListener runs, sees no
        // executor and waits; load then sees the listener and fires onReadyToLoad. The loaded flag
        // prevents a second run.
        if (this.listener != null && !this.loaded) {
            this.loaded = true;
            onReadyToLoad();
        }
    }

    /**
     * Describes one tab: the int constructor leaves relatedId null, while the String constructor
     * stores the id and sets resourceId to 0.
     */
    public static class PageArgs {
        public final byte type;
        public final int resourceId;
        public final int padding;
        public final String relatedId;

        public PageArgs(byte type, int resourceId, int padding) {
            this.type = type;
            this.resourceId = resourceId;
            this.padding = padding;
            this.relatedId = null;
        }

        public PageArgs(byte type, String resourceId, int padding) {
            this.type = type;
            this.resourceId = 0;
            this.padding = padding;
            this.relatedId = resourceId;
        }
    }

    // whether onReadyToLoad has already been called
    private boolean loaded = false;

    @Override
    public void setListener(Listener listener, int bottomPadding) {
        super.setListener(listener, bottomPadding);

        // Handles the case where load came first; both executor and handler must be non-null, so
        // after a load with either one null, only a later load call can trigger onReadyToLoad.
        if (!this.loaded && this.executor != null && this.handler != null) {
            this.loaded = true;
            onReadyToLoad();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);

        // Restored values replace the defaults of the recreated instance; the keys match those
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // reach here to restore fragment
            this.pageType = savedInstanceState.getByte("pageType");
            this.relatedId = savedInstanceState.getString("relevantId");
            this.primaryColor = savedInstanceState.getInt("primaryColor");
        }

        // Runs after rootView is set, so padding given earlier through setListener reaches the
        // list.
        setBottomPadding2(this.bottomPadding);

        hideTopShadow();

        return rootView;
    }

    /**
     * Called at most once per instance, because loaded is never reset.
     */
    protected void onReadyToLoad() {
        // to be overridden as needed
    }

    protected abstract SettingsStore createAdapter(ExtendedApp base);

    /**
     * Called by setVisible each time the flag is set.
     */
    protected abstract void refresh();

    protected void setProgress(int colorResId) {

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
        ViewUtils.tintProgressBar(progressBar, colorResId);
    }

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
     * Fades the spinner out, when the layout has one, and fades the list in.
     */
    protected void showContent() {

        if (rootView != null) {
            final SupportRecyclerView lParent = (SupportRecyclerView)
                    rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            ProgressBar lProgress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            if (lProgress != null) {
                Animations.alpha(lProgress, 1f, 0f, null, animDurations.shortDuration, animDurations);
            }
            Animations.alpha(lParent, 0f, 1f, null, animDurations.shortDuration, animDurations);
            // completedBeforeCallback is never cleared, so each later load that passes a non-null
            // callback notifies it at once.
            if (loadCallback != null) {
                loadCallback.onStateChanged(this.pageType);
            } else {
                // no callback yet, notify it once it is set
                completedBeforeCallback = true;
            }
        }
    }

    // content was shown before a load callback was set
    private boolean completedBeforeCallback = false;

    protected void showLoading() {

        // Does nothing while pageType is 0, the default before load or restoration sets it.
        if (this.pageType != 0) {

            ProgressBar lProgress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            if (lProgress != null) {
                Animations.alpha(lProgress, 1f, 0f, null, animDurations.shortDuration, animDurations);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // explicitly remove all views from the parent of the root view
        if (rootView != null) {
            // Clears every child of rootView's container; any exception, such as a failed
            // ViewGroup cast, is ignored.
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
