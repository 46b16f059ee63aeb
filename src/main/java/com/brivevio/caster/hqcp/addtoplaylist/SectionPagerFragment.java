/*
 * Base for a section page that shows a LockableViewPager whose content a subclass binds for a
 * section type and reference id. onAttach builds the adapter, and onCreateView inflates the pager,
 * restores the section, colour scheme and page index after recreation, and calls bindAdapter. The
 * subclass loads data with loadData and calls markLoaded, which records the load and tells the
 * hosting activity through onFragmentChanged; reload runs both steps in order. updateSection swaps
 * the section and rebinds when a view exists.
 */
package com.brivevio.caster.hqcp.addtoplaylist;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.ui.util.LockableViewPager;

/**
 * Pager Fragment
 */

public abstract class SectionPagerFragment extends PagerBaseFragment {

    protected LockableViewPager viewPager;
    private Context context;
    private View rootView;
    protected int currentPage;
    private int tabsBackgroundColor;
    private SettingsStore adapter;
    private byte sectionType;
    private String referenceId;
    private boolean darkScheme;

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public boolean isDataLoaded() {
        // Reports the private loaded flag, which setSection and updateSection clear and markLoaded
        // sets.
        return loaded;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.adapter = createAdapter((ExtendedApp)context.getApplicationContext(), context);
    }

    /**
     * Only stores the values; unlike updateSection it never rebinds, so it suits a call made
     * before the view exists.
     */
    public void setSection(byte type, String id) {
        this.loaded = false;
        this.sectionType = type;
        this.referenceId = id;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putByte("currentSection", this.sectionType);
        outState.putString("currentReferenceId", this.referenceId);
        outState.putInt("currentTabsBackgroundColor", this.tabsBackgroundColor);
        outState.putBoolean("currentSchemeIsDark", this.darkScheme);
        // The index is read from the live pager, so the saved value matches the page on screen;
        // without a view, only the other keys are written.
        if (this.viewPager != null) {
            this.currentPage = this.viewPager.getCurrentItem();
            outState.putInt("currentPage", this.currentPage);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.hqcp_fragment_view_pager, container, false);
        this.viewPager = (LockableViewPager) rootView.findViewById(R.id.hqcp_fragment_view_pager);

        if (savedInstanceState != null) {
            // reach here and we are restoring the fragment
            this.sectionType = savedInstanceState.getByte("currentSection");
            this.referenceId = savedInstanceState.getString("currentReferenceId");
            this.tabsBackgroundColor = savedInstanceState.getInt("currentTabsBackgroundColor");
            this.darkScheme = savedInstanceState.getBoolean("currentSchemeIsDark");
            // Falls back to page 0 when the state was saved without a view.
            this.currentPage = savedInstanceState.containsKey("currentPage") ?
                    savedInstanceState.getInt("currentPage") : 0;
        }

        // Runs on every view creation, using the restored reference id when there is one.
        bindAdapter(this.adapter, rootView, this.referenceId);

        return rootView;
    }

    protected abstract SettingsStore createAdapter(ExtendedApp base, Context context);

    protected abstract void bindAdapter(SettingsStore adapter, View rootView, String referenceId);

    protected abstract void loadData();

    private boolean loaded = false;

    /**
     * Sets the flag before notifying, so the host already sees isDataLoaded return true.
     */
    protected void markLoaded() {
        this.loaded = true;
        notifyPagerHost();
    }

    /**
     * Stores the colour and scheme only when both resources and the view exist; the status bar is
     * updated only when the context is a BaseActivity.
     */
    protected void setTabsColor(int colorResId, boolean darkScheme) {
        Resources res = context != null ? context.getResources() : null;
        if (res != null && rootView != null) {
            this.tabsBackgroundColor = colorResId;
            this.darkScheme = darkScheme;
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).setLightStatusBar(darkScheme);
            }
        }
    }

    @Override
    public int getBackgroundColor() {
        // A colour of 0 means none was set, so the shared default is returned.
        return tabsBackgroundColor != 0 ? tabsBackgroundColor : -0x50506;
    }

    @Override
    public boolean isLightTheme() {
        // Example: with no colour set the result is true; with a colour set and darkScheme false
        // it is false.
        return this.tabsBackgroundColor == 0 || this.darkScheme;
    }

    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public byte getPageType() {
        return 2;
    }

    private void notifyPagerHost() {

        if (getPagerHost() != null) {
            getPagerHost().onFragmentChanged(this);
        }
    }

    /**
     * loadData runs first, and markLoaded runs right after it returns.
     */
    public void reload() {
        loadData();
        markLoaded();
    }

    /**
     * Always stores the new section. With a view, it clears loaded and rebinds at once; without
     * one, the next onCreateView uses the stored values.
     */
    public void updateSection(byte type, String id) {
        this.sectionType = type;
        this.referenceId = id;

        if (this.rootView != null) {
            this.loaded = false;
            bindAdapter(this.adapter, rootView, this.referenceId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // explicitly remove all views from the parent of the root view
        if (rootView != null) {
            // Clears every child of rootView's container, and any exception is ignored.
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
