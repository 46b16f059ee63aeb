/*
 * Base for a fragment that shows child pages in a LockableViewPager filled by a subclass adapter.
 * onCreateView builds the adapter with the child fragment manager, stateCallback and the page
 * listener, locks the pager and restores the current page. The pager stays locked until
 * stateCallback reports state 0, or any state once the fragment counts as restored; after that,
 * onContentReady runs. While the user scrolls, pageChangeListener activates the next page early
 * and reports each selected page to the adapter.
 */
package com.brivevio.caster.hqcp.addtoplaylist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.adapters.HQCPPagerAdapter;
import com.brivevio.caster.ui.util.LockableViewPager;
import com.brivevio.caster.util.ScreenUtils;

/**
 * Pager Fragment
 */

public abstract class ViewPagerFragment extends PagerBaseFragment {

    protected Context context;
    private View rootView;
    /**
     * True after state restoration or when isInitialLoad says so; it lets stateCallback unlock the
     * pager on any state.
     */
    private boolean restored;
    private LockableViewPager viewPager;
    private HQCPPagerAdapter adapter;
    private int currentPage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (rootView != null) {
            // Reads the index from the pager in the view, so without a view no index is saved and
            // onCreateView falls back to 0.
            currentPage = ((LockableViewPager) rootView.findViewById(R.id.hqcp_fragment_view_pager))
                    .getCurrentItem();
            savedInstanceState.putInt("currentPage", this.currentPage);
        }
    }

    /**
     * The value is stored in bottomPadding and forwarded to the adapter's setCurrentPosition; a
     * value equal to ScreenUtils.dpToPx(context, 24) is first replaced by 0.
     */
    public void setCurrentPage(int bottomPadding) {

        if (bottomPadding == ScreenUtils.dpToPx(context, 24)) {
            bottomPadding = 0;
        }

        this.bottomPadding = bottomPadding;
        if (adapter != null) {
            adapter.setCurrentPosition(this.bottomPadding);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.hqcp_fragment_view_pager, container, false);

        if (savedInstanceState != null) {
            // reach here and we are restoring the fragment
            this.restored = true;
            this.currentPage = savedInstanceState.containsKey("currentPage") ?
                    savedInstanceState.getInt("currentPage") : 0;
        } else {
            this.restored = isInitialLoad();
        }

        // setup the adapter
        this.viewPager = (LockableViewPager) rootView.findViewById(R.id.hqcp_fragment_view_pager);
        // listener is still null here if setListener has not run yet.
        this.adapter = createAdapter(this.getChildFragmentManager(), stateCallback, listener);

        // lock
        this.viewPager.setIsLocked(true);

        // If any step throws, the remaining steps are skipped and the inflated view is still
        // returned.
        try {
            // Keeps up to three pages on each side of the current one alive.
            this.viewPager.setOffscreenPageLimit(3);
            this.viewPager.setAdapter(adapter);
            this.viewPager.setVisibility(View.VISIBLE);
            if (adapter != null) {
                // Marks the restored page active before it becomes the current item.
                this.adapter.setPageActive(this.currentPage);
            }
            this.viewPager.setCurrentItem(this.currentPage);
            // Clearing first leaves pageChangeListener as the only registered listener.
            this.viewPager.clearOnPageChangeListeners();
            this.viewPager.addOnPageChangeListener(pageChangeListener);
        } catch (Exception e) {}

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // explicitly remove all views from the parent of the root view
        if (rootView != null) {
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

    protected abstract HQCPPagerAdapter createAdapter(FragmentManager manager,
                                                      ByteCallback stateCallback, Listener listener);

    protected abstract void onContentReady();

    protected abstract boolean isInitialLoad();

    /**
     * Handed to the adapter. When the fragment is restored, any state unlocks the pager; otherwise
     * only 0 does, and each qualifying report calls onContentReady again. Example: a fresh start
     * that reports state 2 keeps the pager locked, and onContentReady does not run.
     */
    protected final ByteCallback stateCallback = new ByteCallback() {
        @Override
        public void onStateChanged(byte state) {
            if (restored || state == 0) { // restored skips the load state
                ((LockableViewPager)rootView.findViewById(R.id.hqcp_fragment_view_pager)).
                        setIsLocked(false);
                onContentReady();
            }
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // positionOffset is above 0 only while moving between position and position + 1.
            // Example: with 3 pages, scrolling from page 1 activates page 2, while page 2 has no
            // next page and nothing is activated.
            if (positionOffset > 0 && adapter != null) { // are we in the process of scrolling?
                final int pageCount = adapter.getCount();
                if (position + 1 < pageCount) {
                    adapter.setPageActive(position + 1);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

            if (adapter != null) {
                adapter.setSelectedPage(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // nothing to do here
        }
    };

    /**
     * Reports false even after stateCallback unlocks the pager.
     */
    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public byte getPageType() {
        return 2;
    }
}
