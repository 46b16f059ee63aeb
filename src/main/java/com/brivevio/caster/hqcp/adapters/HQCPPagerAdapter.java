package com.brivevio.caster.hqcp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Part of Caster
 * <p/>
 * FileName: HQCPPagerAdapter
 * <p/>
 * Description: The pager adapter for the tabs of the HQCP view
 */
public abstract class HQCPPagerAdapter extends FragmentStatePagerAdapter {
    private final LoadablePageFragment.PageArgs[] tabs;
    private final Resources resources;
    private final int mode;
    private int currentPosition;
    private ExecutorService executor;
    private Handler handler;
    private FragmentManager fragmentManager;
    /**
     * This runs parallel to tabs at the same length. It is null only when tabs is null, which
     * every access checks first.
     */
    private LoadablePageFragment[] fragments;
    private PageFragment.ByteCallback pageListener;
    private PageFragment.Listener channelListener;

    public HQCPPagerAdapter(final ExecutorService executor, final LoadablePageFragment
            .PageArgs[] tabs, final Handler handler, final Context context, final
    FragmentManager fm, final int mode, final PageFragment.ByteCallback pageListener, final
    PageFragment.Listener channelListener, final int currentPosition) {
        super(fm);

        // setup the fragment data
        this.executor = executor;
        this.handler = handler;
        this.fragmentManager = fm;
        this.pageListener = pageListener;
        this.channelListener = channelListener;
        this.mode = mode;

        // get a reference to resources for the current context
        this.resources = context.getResources();

        // type and fragment initialization
        this.tabs = tabs;
        // With no tabs there is no fragment array and the pager has zero pages. Slots stay null
        // until getItem or instantiateItem fills them.
        if (this.tabs != null) {
            // initialize the array to the proper length
            this.fragments = new LoadablePageFragment[this.tabs.length];

            // ensure all fragments start out as null
            for (int i = 0, ln = this.fragments.length; i < ln; i++) {
                this.fragments[i] = null;
            }
        }

        this.currentPosition = currentPosition;
    }

    /**
     * This swaps in new collaborators and reloads every fragment created so far with them.
     * Fragments made later get them from getItem or instantiateItem. Each reload passes the stored
     * current position.
     */
    public void updateDependencies(final ExecutorService executor, final Handler handler, final
    FragmentManager fm, final PageFragment.ByteCallback pageListener, final PageFragment.Listener
                                           channelListener) {
        // setup the fragment data
        this.executor = executor;
        this.handler = handler;
        this.fragmentManager = fm;
        this.pageListener = pageListener;
        this.channelListener = channelListener;

        // handle existing fragments
        if (this.fragments != null && this.tabs != null) {
            for (int i = 0, ln = this.fragments.length, total = this.tabs.length; i < ln; i++) {
                if (this.fragments[i] != null && i < total && this.tabs[i] != null) {
                    this.fragments[i].setListener(channelListener, this.currentPosition);
                    this.fragments[i].load(this.tabs[i].type, null, pageListener, this.mode, this
                            .executor, this.handler);
                }
            }
        }
    }

    /**
     * Only the fragment at position is made visible and every other created one is hidden. An
     * out-of-range position hides them all.
     */
    public void setSelectedPage(final int position) {
        // handle existing fragments
        if (this.fragments != null) {
            for (int i = 0, ln = this.fragments.length; i < ln; i++) {
                if (this.fragments[i] != null) {
                    // set the visibility of the fragment
                    this.fragments[i].setVisible(i == position);
                }
            }
        }
    }

    /**
     * Unlike setSelectedPage, this shows one fragment without hiding the others.
     */
    public void setPageActive(final int position) {
        // handle existing fragments
        if (this.fragments != null && position >= 0 && position < fragments.length &&
                this.fragments[position] != null) {
            this.fragments[position].setVisible(true);
        }
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // return the title for the current position's fragment
        return getTabTitle(position);
    }

    @Override
    public Fragment getItem(final int position) {
        // A cached fragment is reused, but its listener and load are applied again on every call.
        // Out-of-range positions return null.
        if (this.tabs != null && (position >= 0 && position < this.tabs.length) && (position <
                this.fragments.length)) {
            // init fragment
            if (this.fragments[position] == null) {
                this.fragments[position] = createFragment();
            }

            // ensure all fragments are populated the same way
            this.fragments[position].setListener(this.channelListener, this.currentPosition);
            this.fragments[position].load(this.tabs[position].type, null, this.pageListener, this
                    .mode, this.executor, this.handler);

            // return the fragment
            return this.fragments[position];
        }
        return null;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        // The superclass may return a fragment restored from saved state instead of one from
        // getItem. The cache slot is overwritten with it so later calls reach the fragment
        // actually shown.
        final Object currentObject = super.instantiateItem(container, position);
        if (this.tabs != null && (position >= 0 && position < this.tabs.length) && (position <
                this.fragments.length)) {
            if (currentObject instanceof LoadablePageFragment) {
                // init fragment
                this.fragments[position] = (LoadablePageFragment) currentObject;

                // ensure all fragments are populated the same way
                this.fragments[position].setListener(this.channelListener, this.currentPosition);
                this.fragments[position].load(this.tabs[position].type, null, this.pageListener,
                        this
                                .mode, this.executor, this.handler);
            }
        }
        return currentObject;
    }

    /**
     * The stored position is also what later setListener calls receive.
     */
    public void setCurrentPosition(final int position) {
        this.currentPosition = position;

        // forward the new position to the existing fragments
        if (fragments != null && fragments.length > 0) {
            for (final LoadablePageFragment fragment : fragments) {
                if (fragment != null) {
                    fragment.setBottomPadding2(position);
                }
            }
        }
    }

    public String getTabTitle(final int position) {
        if (this.tabs != null && (position >= 0 && position < this.tabs.length)) {
            return this.resources.getString(this.tabs[position].resourceId);
        }
        return null;
    }

    @Override
    public int getCount() {
        return this.tabs != null ? this.tabs.length : 0;
    }

    @Override
    public Parcelable saveState() {
        // don't do anything if null
        if (this.fragmentManager != null) {
            // When the manager holds no fragments, null is returned and nothing is saved.
            final List<Fragment> fragments = this.fragmentManager.getFragments();

            // check for state fragments in support fragment list
            if (fragments != null) {
                if (fragments.size() == 0) {
                    // no fragments to save when empty
                    return null;
                }
            } else {
                // no fragments to save when null
                return null;
            }
        }

        // saving the state may throw; fall back to no state
        try {
            // Any exception from the superclass is swallowed and no state is saved.
            return super.saveState();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * This is called only when the slot for that position is still null.
     */
    public abstract LoadablePageFragment createFragment();
}
