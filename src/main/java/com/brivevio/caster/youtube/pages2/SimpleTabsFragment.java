package com.brivevio.caster.youtube.pages2;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment.PageArgs;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.ViewPagerFragment;
import com.brivevio.caster.hqcp.adapters.HQCPPagerAdapter;
import com.brivevio.caster.util.ViewUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pager with three tabs, each page a HomeFragment. The listener is notified after the first
 * content is ready following each attach.
 */
public class SimpleTabsFragment extends ViewPagerFragment {
    /**
     * header background color, resolved once and shared with the adapter.
     */
    private int headerColor;
    /**
     * arguments used to define the tabs.
     */
    private PageArgs[] tabs;
    /**
     * whether the listener has been notified since the fragment was attached.
     */
    private boolean loaded;

    /**
     * adapter that creates the pages of this pager.
     */
    private SimpleTabsAdapter adapter3;

    /**
     * Used unless setWorkers replaces them. An adapter that already exists only sees new workers
     * when setListener runs.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    private Handler handler = new Handler();

    public void setWorkers(ExecutorService executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    private int getHeaderColor() {
        // 0 means unresolved, so a resolved color of 0 is resolved again on every call.
        if (headerColor == 0) {
            headerColor = ViewUtils.resolveColor(getResources(), R.color.header_background);
        }
        return headerColor;
    }

    @Override
    public void setListener(PageFragment.Listener listener, int bottomPadding) {
        super.setListener(listener, bottomPadding);
        if (adapter3 != null) {
            // Passes this.listener as set by super, rather than the parameter.
            adapter3.updateDependencies(executor, handler, getChildFragmentManager(), stateCallback, this.listener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reset on every attach, so each attach notifies the listener once.
        loaded = false;
    }

    @Override
    public PageArgs[] getTabs() {
        if (tabs == null) {
            tabs = new PageArgs[]{
                    new PageArgs((byte) 0, R.string.home, R.drawable.vector_home),
                    new PageArgs((byte) 7, R.string.popular, R.drawable.vector_favourite_marked),
                    new PageArgs((byte) 2, R.string.categories, R.drawable.vector_categories)
            };
        }
        return tabs;
    }

    @Override
    public HQCPPagerAdapter createAdapter(FragmentManager fm, PageFragment.ByteCallback stateCallback, PageFragment.Listener listener) {
        // create the adapter used for displaying all fragments associated with
        // the master page fragment pager.
        if (adapter3 == null) {
            // Created once. Later calls return the same adapter and ignore the new manager and
            // callbacks.
            adapter3 = new SimpleTabsAdapter(getTabs(), executor, handler, context, fm, getHeaderColor(), stateCallback, listener, bottomPadding);
        }
        return adapter3;
    }

    @Override
    public void onContentReady() {
        // Tabs are refreshed on every content update; only the notification is limited to once.
        refreshTabs();
        if (!loaded) {
            // notify the listener on first load, then set loaded to true to
            // skip this check on the next update cycle.
            notifyListener();
            loaded = true;
        }
    }

    /**
     * Tells the pager host activity, if there is one, that the pages are ready, so it shows them
     * and their tabs.
     */
    private void refreshTabs() {
        if (getPagerHost() != null) {
            getPagerHost().onFragmentChanged(this);
        }
    }

    @Override
    public boolean isInitialLoad() {
        return false;
    }

    @Override
    public boolean isLightTheme() {
        return true;
    }

    private static class SimpleTabsAdapter extends HQCPPagerAdapter {


        SimpleTabsAdapter(PageArgs[] tabs, ExecutorService executor, Handler handler, Context context, FragmentManager fm, int headerColor, PageFragment.ByteCallback stateCallback, PageFragment.Listener listener, int bottomPadding) {
            super(executor, tabs, handler, context, fm, headerColor, stateCallback, listener, bottomPadding);
        }

        @Override
        public LoadablePageFragment createFragment() {
            // create a new content fragment instance.
            return new HomeFragment();
        }
    }



}
