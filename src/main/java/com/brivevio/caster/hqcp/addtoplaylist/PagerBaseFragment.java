/*
 * Base for fragments that host pages in a ViewPager. Its defaults describe a plain page with no
 * pager, tabs or swiping, and subclasses override what they support. getPagerHost finds the
 * activity that should hear about changes, and notifyCallback reports readiness once to a single
 * waiting callback.
 */
package com.brivevio.caster.hqcp.addtoplaylist;

import android.support.v4.view.ViewPager;

/**
 * Fragment base
 */

public abstract class PagerBaseFragment extends PageFragment {

    public interface PagerHost {

        void onFragmentChanged(PagerBaseFragment fragment);
    }

    public interface FragmentCallback {

        public void onFragmentReady(PagerBaseFragment fragment);
    }

    private FragmentCallback callback;

    protected PagerHost getPagerHost() {
        // the attached activity, if it is a pager host
        return (getActivity() != null && getActivity() instanceof PagerHost) ?
                (PagerHost)getActivity() : null;
    }

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * Fires at most once per setCallback, because the callback is dropped right after it is
     * called.
     */
    protected void notifyCallback() {

        if (callback != null) {
            callback.onFragmentReady(this);
            this.callback = null; // clear
        }
    }

    public ViewPager getViewPager() {
        return null;
    }

    public LoadablePageFragment.PageArgs[] getTabs() {
        return null;
    }

    public LoadablePageFragment.PageArgs getCurrentTab() {
        return null;
    }

    public boolean isSwipeEnabled() {
        return false;
    }

    public byte getPageType() {
        return 0;
    }

    public boolean isDataLoaded() {
        return false;
    }

    public int getBackgroundColor() {
        return -0x50506; // catch all default color for all pages
    }

    public boolean isLightTheme() {
        return true;
    }
}
