/*
 * Serves the home screen's pager by building one fragment per section: type 0 is the home list, 1
 * playlists, 2 the queue, 3 favourites and 4 search. References to these fragments are cached in
 * the fragments array, so callers can reach a page by index without going through the fragment
 * manager. When a state is restored to a page whose fragment does not exist yet, the state is
 * parked in pendingStates. It is applied the next time getItem runs for that page. Helpers for the
 * first and last pages only act when those slots hold a HomeListFragment or a HomeSearchFragment
 * respectively.
 */
package com.brivevio.caster.home.adapters;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.home.main.HomeListFragment;
import com.brivevio.caster.home.fragment.BaseHomeFragment;
import com.brivevio.caster.home.fragment.FavouritesFragment;
import com.brivevio.caster.home.fragment.HomeSearchFragment;
import com.brivevio.caster.home.fragment.PlaylistTab;
import com.brivevio.caster.home.fragment.QueueTab;

public class HomePagerAdapter extends FragmentStatePagerAdapter {
    private final FragmentManager fragmentManager;
    private final HomeActivity.Section[] sections;
    private final BaseHomeFragment.HomeListener callback;
    /**
     * Indexed like sections; a slot stays null until getItem or instantiateItem fills it.
     */
    private BaseHomeFragment[] fragments;
    /**
     * Holds at most one waiting state per page; a slot is cleared once getItem applies it.
     */
    private final BaseHomeFragment.ViewState[] pendingStates;

    public HomePagerAdapter(FragmentManager fm, HomeActivity.Section[] sections, BaseHomeFragment.HomeListener callback) {
        super(fm);
        this.fragmentManager = fm;
        this.sections = sections;
        this.callback = callback;
        // getCount reads sections, so sections must be assigned before both arrays are sized; with
        // null sections both arrays have length 0.
        this.fragments = new BaseHomeFragment[getCount()];
        this.pendingStates = new BaseHomeFragment.ViewState[getCount()];
    }

    public void pauseFragments() {
        if(fragments != null) {
            for (BaseHomeFragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onShown();
                }
            }
        }
    }

    public void resumeFragments() {
        if(fragments != null) {
            for (BaseHomeFragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onHidden();
                }
            }
        }
    }

    /**
     * Drops null states and out-of-range positions; a later call for the same position overwrites
     * the earlier one.
     */
    private void storePendingState(int position, final BaseHomeFragment.ViewState STATE) {
        if(position >= 0 && STATE != null && pendingStates != null && position < pendingStates.length) {
            pendingStates[position] = STATE;
        }
    }

    /**
     * Returns null when the position is out of range or the page's fragment has not been created
     * yet.
     */
    public BaseHomeFragment.ViewState getFragmentState(final int POS) {
        if(fragments != null && POS >= 0 && POS < fragments.length) {
            return fragments[POS] != null ? fragments[POS].saveState() : null;
        }
        return null;
    }

    /**
     * A live fragment gets the state at once with the caller's animate flag; otherwise it is
     * stored and later applied without animation.
     */
    public void restoreState(final int POS, final BaseHomeFragment.ViewState STATE, boolean animate) {
        if(fragments != null && POS >= 0 && POS < fragments.length) {
            if(fragments[POS] != null) {
                fragments[POS].applyState(STATE, animate);
            } else {
                storePendingState(POS, STATE);
            }
        }
    }

    /**
     * True only when the fragment exists and its handleBackPress returns true; missing or
     * out-of-range pages give false.
     */
    public boolean isFragmentReady(final int POS) {
        return fragments != null && POS >= 0 && POS < fragments.length && fragments[POS] != null && fragments[POS].handleBackPress();
    }

    /**
     * Only updates fragments that already exist and leaves the callback field unchanged, so pages
     * created later by getItem still receive the constructor's callback.
     */
    public void setCallback(final BaseHomeFragment.HomeListener CALLBACK) {
        if(fragments != null) {
            for(BaseHomeFragment frag : fragments) {
                if(frag != null) {
                    frag.setListener(CALLBACK);
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Both arrays are checked because fragments may be re-created by instantiateItem with a
        // length taken from getCount.
        if (fragments != null && sections != null && position >= 0 && position < fragments.length && position < sections.length) {
            if (fragments[position] == null) {
                if (sections[position].type == 0) {
                    fragments[position] = new HomeListFragment();
                } else if (sections[position].type == 1) {
                    fragments[position] = new PlaylistTab();
                } else if(sections[position].type == 2) {
                    fragments[position] = new QueueTab();
                } else if(sections[position].type == 3) {
                    fragments[position] = new FavouritesFragment();
                } else if(sections[position].type == 4) {
                    fragments[position] = new HomeSearchFragment();
                }
            }
            // A parked state is applied once without animation and then cleared. A later getItem
            // for the same page therefore does not reapply it.
            if(pendingStates != null && position < pendingStates.length && pendingStates[position] != null) {
                fragments[position].applyState(pendingStates[position], false);
                pendingStates[position] = null;
            }
            fragments[position].setListener(callback);
            return fragments[position];
        }
        return null;
    }

    public String getTitle(int position) {
        return sections != null && position >= 0 && position < sections.length ? sections[position].title : null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(position);
    }

    /**
     * FragmentStatePagerAdapter can return a fragment restored by the fragment manager without
     * calling getItem. Recording the returned object here keeps the fragments array and its
     * listener in step after such a restore.
     */
    public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object object = sections != null && position >= 0 && position < sections.length ? super.instantiateItem(container, position) : null;
        if(fragments == null) {
            fragments = new BaseHomeFragment[getCount()];
        }
        //store a reference to the instantiated fragment at its position
        if(sections != null && position >= 0 && position < sections.length) {
            // When the pager returns something other than a BaseHomeFragment, the cached or newly
            // built fragment from getItem is returned instead.
            if (!(object instanceof BaseHomeFragment)) {
                return getItem(position);
            }
            fragments[position] = (BaseHomeFragment) object;
            fragments[position].setListener(callback);
        }
        return object;
    }

    public int getCount() {
        return sections != null ? sections.length : 0;
    }

    /**
     * Skips saving entirely when the fragment manager holds no fragments. Any throwable from the
     * superclass is swallowed, so the result is null rather than an exception.
     */
    @Override
    public Parcelable saveState() {
        if(fragmentManager != null && fragmentManager.getFragments().size() == 0) {
            return null;
        }
        try {
            return super.saveState();
        } catch(Throwable ignored) {
            return null;
        }
    }

    public boolean isLastFragmentReady() {
        // The last page is expected to be search; when it is not, or not yet created, this returns
        // false.
        if(fragments != null && fragments.length > 0 && fragments[fragments.length - 1] instanceof HomeSearchFragment) {
            return ((HomeSearchFragment)fragments[fragments.length - 1]).isCasting();
        }
        return false;
    }

    public void setSearchText(final String QUERY) {
        if(fragments != null && fragments.length > 0 && fragments[fragments.length - 1] instanceof HomeSearchFragment) {
            ((HomeSearchFragment)fragments[fragments.length - 1]).search(QUERY, false);
        }
    }

    public void resetLastFragment() {
        if(fragments != null && fragments.length > 0 && fragments[fragments.length - 1] instanceof HomeSearchFragment) {
            ((HomeSearchFragment)fragments[fragments.length - 1]).clearResults();
        }
    }

    public void refreshFirstFragment() {
        // The first page is expected to be the home list; like the other first-page helpers, this
        // does nothing when that slot is empty or holds another type.
        if(fragments != null && fragments.length > 0 && fragments[0] != null && fragments[0] instanceof HomeListFragment) {
            ((HomeListFragment)fragments[0]).forceReload();
        }
    }

    public boolean isFirstFragmentLoading() {
        if(fragments != null && fragments.length > 0 && fragments[0] != null && fragments[0] instanceof HomeListFragment) {
            return ((HomeListFragment)fragments[0]).hasVimeoItems();
        }
        return false;
    }

    public void reloadFirstFragment() {
        if(fragments != null && fragments.length > 0 && fragments[0] != null && fragments[0] instanceof HomeListFragment) {
            ((HomeListFragment)fragments[0]).pauseImages();
        }
    }

    public void onFileSelected(FileItem item) {
        if(fragments != null && fragments.length > 0 && item != null && fragments[0] != null && fragments[0] instanceof HomeListFragment) {
            ((HomeListFragment)fragments[0]).refresh();
        }
    }

    public void onFileRemoved(FileItem item) {
        if(fragments != null && fragments.length > 0 && item != null && fragments[0] != null && fragments[0] instanceof HomeListFragment) {
            ((HomeListFragment)fragments[0]).notifyChanged();
        }
    }

    public void onFirstFragmentUpdate(int offset, int max) {
        if(fragments != null && fragments.length > 0 && fragments[0] != null && fragments[0] instanceof HomeListFragment) {
            ((HomeListFragment)fragments[0]).reload();
        }
    }

    /**
     * POSITION_NONE makes the ViewPager treat every page as changed on notifyDataSetChanged, so
     * pages are destroyed and instantiated again.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
