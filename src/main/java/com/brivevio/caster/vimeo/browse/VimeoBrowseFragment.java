/*
 * Builds a three-tab pager of Vimeo browse lists for videos, channels and groups, whose pages come
 * from the nested BrowseAdapter. createAdapter lazily creates a four-thread executor, a Handler
 * and the adapter, and keeps all three for later calls. setListener pushes new dependencies into
 * the adapter once it exists. Every page the adapter creates is a VimeoListFragment2 that runs on
 * that shared executor. onContentReady shows the pages through the pager host each time, but
 * notifies the listener only on its first call.
 */
package com.brivevio.caster.vimeo.browse;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.adapters.HQCPPagerAdapter;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.util.ViewUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoBrowseFragment extends com.brivevio.caster.hqcp.addtoplaylist.ViewPagerFragment {
    /**
     * Tab descriptors, each holding a page type byte, a title string and an icon. The array order
     * is the tab order, and the same array reaches BrowseAdapter through its super constructor.
     */
    private static final LoadablePageFragment.PageArgs[] tabs = {
        new LoadablePageFragment.PageArgs((byte) 7, R.string.videos, R.drawable.vector_video),
        new LoadablePageFragment.PageArgs((byte) 19, R.string.channels, R.drawable.vector_channel),
        new LoadablePageFragment.PageArgs((byte) 8, R.string.groups, R.drawable.vector_group)
    };
    private VimeoBrowseFragment.BrowseAdapter adapter2;
    private boolean loaded = false;
    private ExecutorService executor;
    private Handler handler;
    private int headerColor = 0;

    /**
     * Resolves the header color once and caches it. Zero serves as the "not resolved yet" marker,
     * so a color that resolves to 0 is resolved again on every call.
     */
    private int getHeaderColor() {
        if(headerColor == 0) {
            headerColor = ViewUtils.resolveColor(getResources(), R.color.header_background);
        }
        return headerColor;
    }

    @Override
    public LoadablePageFragment.PageArgs[] getTabs() {
        return tabs;
    }

    @Override
    public void setListener(PageFragment.Listener listener, int index) {
        super.setListener(listener, index);

        // Before createAdapter has run there is no adapter, so a new listener only reaches it
        // through createAdapter's own arguments.
        if(adapter2 != null) {
            adapter2.updateDependencies(executor, handler, getChildFragmentManager(), stateCallback, this.listener);
        }
    }

    @Override
    public com.brivevio.caster.hqcp.adapters.HQCPPagerAdapter createAdapter(FragmentManager fragmentManager,
                                                                                 PageFragment.ByteCallback stateCallback,
                                                                                 PageFragment.Listener listener) {
        // The executor and handler are created once and reused on later calls, so the adapter and
        // its pages keep one thread pool. The Handler binds to the looper of the thread that calls
        // createAdapter.
        if(executor == null) {
            executor = Executors.newFixedThreadPool(4);
        }
        if(handler == null) {
            handler = new Handler();
        }
        // A second call returns the first adapter unchanged and ignores the new fragment manager,
        // callback and listener; setListener is how later listeners reach it.
        if(adapter2 == null) {
            adapter2 = new VimeoBrowseFragment.BrowseAdapter(executor, handler, context, fragmentManager,
                    getHeaderColor(), stateCallback, listener, bottomPadding);
        }
        return adapter2;
    }

    @Override
    public void onContentReady() {
        showContent();
        // loaded makes the listener notification a one-time event, while showContent still runs on
        // every call.
        if(!loaded) {
            notifyListener();
            loaded = true;
        }
    }

    /**
     * Tells the pager host activity, if there is one, that the pages are ready, so it shows them
     * and their tabs.
     */
    private void showContent() {
        if (getPagerHost() != null) {
            getPagerHost().onFragmentChanged(this);
        }
    }

    @Override
    public boolean isInitialLoad() {
        return true;
    }

    @Override
    public boolean isLightTheme() {
        return true;
    }

    private static class BrowseAdapter extends HQCPPagerAdapter {
        private ExecutorService executor;

        BrowseAdapter(ExecutorService executor, Handler handler, Context context,
                      FragmentManager fragmentManager, int headerColor, PageFragment.ByteCallback stateCallback,
                      PageFragment.Listener listener, int bottomPadding) {
            super(executor, tabs, handler, context, fragmentManager, headerColor, stateCallback, listener,
                    bottomPadding);
            this.executor = executor;
        }

        /**
         * Falls back to a separate four-thread pool when the adapter was built with a null
         * executor.
         */
        private ExecutorService getExecutor() {
            if(executor == null) {
                executor = Executors.newFixedThreadPool(4);
            }

            return executor;
        }

        @Override
        public LoadablePageFragment createFragment() {
            VimeoListFragment2 fragment = new VimeoListFragment2();
            fragment.setExecutor(getExecutor());
            return fragment;
        }
    }
}
