package com.brivevio.caster.vimeo.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.hqcp.addtoplaylist.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.SectionPagerFragment;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.thumbs.ThumbLoader;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Pager fragment showing the signed-in Vimeo user's sections as tabs.
 * <p>
 * The user is read from the session cache when present; otherwise it is
 * fetched in the background, stored in the cache and the tabs are built once
 * it arrives.
 */
public class ProfileTabsFragment extends SectionPagerFragment {
    private Context context;
    /**
     * Built by applyUser from the user's meta fields. It stays null until a user is bound, and
     * getCount then reports zero.
     */
    private TabInfo[] tabs;
    private TabsAdapter adapter;
    private final Handler handler = new Handler();
    /**
     * Built from tabs on the first getTabs call and reused afterwards.
     */
    private LoadablePageFragment.PageArgs[] items;
    /**
     * Raised by changeListener, which is handed to the album and portfolio pages, and cleared by
     * the next isReady call.
     */
    private boolean needsReload = false;

    /**
     * @param store settings store
     * @param view head view
     * @param tag head tag
     */
    @Override
    public void bindAdapter(SettingsStore store, View view, String tag) {
        // With a null store nothing is bound or fetched, so the tabs stay null.
        if (store != null) {
            /* if user is known, bind it */
            boolean boundOther = false;
            if (store.find("account_user", false) != null) {
                VimeoJsonParser.BrandedUser usr;
                String userStr = store.getString("account_user", false);
                try {
                    usr = VimeoJsonParser.parseBrandedUser(new JSONObject
                            (userStr));
                    if (usr != null) {
                        // This is set before applyUser runs. Once the cached user parses, no
                        // remote fetch starts, even if applying it throws.
                        boundOther = true;
                        /* ensure tab is known */
                        try {
                            // The user already came from the store, so it is not written back.
                            applyUser(store, usr, false);
                        } catch (Exception e) {
                            /* failures while applying the cached user are ignored */
                        }
                    }
                } catch (Exception e) {
                    /* cached user could not be parsed, fetch it below */
                }
            }
            // Reached when no user is cached, or the cached value fails to parse or parses to
            // null. The pager stays hidden until loadData shows it.
            if (!boundOther) {
                /* not able to bind, fetch and handle load */
                viewPager.setVisibility(View.INVISIBLE);
                final ThumbLoader task = new ThumbLoader(store, context,
                        handler, loadListener);
                ExecutorService svc = Executors.newSingleThreadExecutor();
                svc.execute(task);
            }
        }
    }

    /**
     * Remote fetch load listener.
     */
    private final ThumbLoader.ThumbCallback loadListener = new ThumbLoader
            .ThumbCallback() {
        @Override
        public void onLoaded(SettingsStore adapter, VimeoJsonParser
                .BrandedUser usr) {
            // Writes the fetched user into the store, so the next bindAdapter takes the cached
            // path.
            applyUser(adapter, usr, true);
        }
    };

    /**
     * @param store settings store
     * @param usr user profile blob
     * @param saveSrc true to write the user into the settings store
     */
    private void applyUser(SettingsStore store, VimeoJsonParser.BrandedUser
            usr, boolean saveSrc) {
        // Does nothing until createAdapter has supplied the context.
        if (usr != null && context != null) {
            /* cache the fetched user */
            if (saveSrc) {
                JSONObject obj = VimeoJsonParser.brandedUserToJson(usr);
                if (obj != null) {
                    store.putString("account_user", obj.toString()
                            , -1L);
                }
            }
            /* save user name for later loads */
            if (usr.user.name != null && usr.user.name.length() > 0) {
                com.brivevio.caster.util.SettingsStore s = new com.brivevio.caster.util.SettingsStore(context);
                s.putString("vimeo_known_user_name", usr.user
                        .name);
            }
            Resources resources = context.getResources();
            tabs = buildTabs(resources, usr.user);
            // Every applied user gets a new adapter, replacing the previous one. changeListener is
            // the load callback given to album and portfolio pages.
            adapter = new TabsAdapter(resources, tabs, getChildFragmentManager
                    (), super.listener, changeListener, R.color
                    .header_background, super.bottomPadding);
            /* keep the account user for the profile page, and update the title */
            ((ExtendedApp) context.getApplicationContext()).setProfileUser(usr);
            if (listener != null) {
                listener.onTitleChanged(usr.branding.title);
            }
            reload();
        }
    }

    @Override
    public void loadData() {
        if (tabs != null) {
            // A limit equal to the tab count keeps every page alive on either side of the current
            // one, so no tab's fragment is torn down while swiping.
            viewPager.setOffscreenPageLimit(tabs.length);
        } else {
            // Fallback limit used while no tabs have been built.
            viewPager.setOffscreenPageLimit(5);
        }
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(super.currentPage);
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public LoadablePageFragment.PageArgs[] getTabs() {
        // Returns null while no tabs exist.
        if (items == null && tabs != null) {
            int l = tabs.length;
            items = new LoadablePageFragment.PageArgs[l];
            for (int i = 0; i < l; i++) {
                items[i] = new LoadablePageFragment.PageArgs(tabs[i].type,
                        tabs[i].titleRes, tabs[i].iconRes);
            }
        }
        return items;
    }

    @Override
    public boolean isReady() {
        // The flag is consumed here. It is cleared even when handleBack then returns false, so
        // each load is acted on at most once.
        if (needsReload && adapter != null && viewPager != null) {
            needsReload = false;
            int curr = viewPager.getCurrentItem();
            return adapter.handleBack(curr);
        }
        return false;
    }

    /**
     * @param resources android resource object
     * @param usr logged in user object
     * @return array of browsable sections
     */
    private static TabInfo[] buildTabs(Resources resources, VimeoJsonParser
            .UserProfile usr) {
        // Returns null for a missing user or resources.
        if (usr != null && resources != null) {
            // List order is tab order. Profile and feed always come first, and the rest follow
            // only when their meta value is non-empty. Example: a user with only videos and likes
            // gets types 0, 1, 5, 6 at positions 0 to 3.
            ArrayList<TabInfo> items = new ArrayList<>();
            /* profile */
            items.add(new TabInfo((byte) 0, R
                    .string.profile, R.drawable.vector_account));
            /* feed */
            items.add(new TabInfo((byte) 1, R
                    .string.feed, R.drawable.vector_feed));
            /* videos */
            if (usr.metaVideos != null && usr.metaVideos.length() > 0) {
                items.add(new TabInfo((byte) 5, R
                        .string.videos, R.drawable.vector_video));
            }
            if (usr.metaAlbums != null && usr.metaAlbums.length() > 0) {
                items.add(new TabInfo((byte) 3
                        , R.string.audio_sort_albums, R.drawable
                        .vector_video_album));
            }
            if (usr.metaWatchLater != null && usr.metaWatchLater.length() > 0) {
                items.add(new TabInfo((byte) 10, R.string.watch_later, R
                        .drawable.vector_clock));
            }
            /* groups */
            if (usr.metaGroups != null && usr.metaGroups.length() > 0) {
                items.add(new TabInfo((byte) 4, R.string.groups, R.drawable
                        .vector_group));
            }
            if (usr.metaChannels != null && usr.metaChannels.length() > 0) {
                items.add(new TabInfo((byte) 2, R.string.channels, R
                        .drawable.vector_channel));
            }
            if (usr.metaLikes != null && usr.metaLikes.length() > 0) {
                items.add(new TabInfo((byte) 6, R
                        .string.likes, R.drawable.vector_like));
            }
            /* have followers */
            if (usr.metaFollowers != null && usr.metaFollowers.length() > 0) {
                items.add(new TabInfo((byte) 7, R
                        .string.followers, R.drawable.vector_account));
            }
            /* following */
            if (usr.metaFollowing != null && usr.metaFollowing.length() > 0) {
                items.add(new TabInfo((byte) 8, R
                        .string.following, R.drawable.vector_account));
            }
            /* show portfolios */
            if (usr.metaPortfolios != null && usr.metaPortfolios.length() > 0) {
                items.add(new TabInfo((byte) 9, R
                        .string.portfolios, R.drawable.vector_account));
            }
            /* create tabs as array */
            int size = items.size();
            TabInfo[] vals = new TabInfo[size];
            for (int i = 0; i < size; i++) {
                vals[i] = items.get(i);
            }
            return vals;
        }
        return null;
    }

    /**
     * TabInfo object wrapper containing basic tab configuration values.
     */
    private static final class TabInfo {
        /**
         * tab type
         */
        public final byte type;
        /**
         * string resource of the title
         */
        public final int titleRes;
        /**
         * drawable resource of the icon
         */
        public final int iconRes;

        /**
         * @param t tab type
         * @param titleInt string resource of the title
         * @param iconInt drawable resource of the icon
         */
        TabInfo(byte t, int titleInt, int iconInt) {
            this.type = t;
            this.titleRes = titleInt;
            this.iconRes = iconInt;
        }
    }

    /**
     * @param color header text color
     */
    public void setHeaderColor(int color) {
        // Stored on the parent so an adapter created later starts with this color. An existing
        // adapter recolors its pages now.
        super.bottomPadding = color;
        if (adapter != null) {
            adapter.setSelectedColor(color);
        }
    }

    /**
     * adapter class generating fragments for swipe navigator
     */
    private static class TabsAdapter extends FragmentStatePagerAdapter {
        private final TabInfo[] tabs;
        private final PageFragment[] fragments;
        private final Resources resources;
        private final PageFragment.Listener listener;
        private final LoadableMultiPageFragment.LoadCallback callback;
        private final FragmentManager fragmentManager;
        private int color;
        private final int headerColorRes;

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        /**
         * @param res resource object
         * @param tabInfos tabs to show
         */
        TabsAdapter(Resources res, TabInfo[] tabInfos, FragmentManager fm,
                    PageFragment.Listener lstnr, LoadableMultiPageFragment
                            .LoadCallback call, int hderRes, int clr) {
            super(fm);
            this.resources = res;
            this.tabs = tabInfos;
            this.fragments = new PageFragment[tabInfos.length];
            this.listener = lstnr;
            this.fragmentManager = fm;
            this.callback = call;
            this.color = clr;
            this.headerColorRes = hderRes;
        }

        /**
         * @param index position index for inspecting fragment object
         * @return result reported by the album or portfolio fragment at the
         * index, false otherwise
         */
        public boolean handleBack(int index) {
            if (tabs != null && index >= 0 && index < tabs.length &&
                    index < fragments.length) {
                /* map tab type */
                byte type = this.getTabType(index);
                // Category 3 is the portfolio tab, backed by VimeoListFragment. Category 2 is the
                // album tab, backed by AccountPlaylistsFragment. Any other tab reports false.
                if (type == 3 &&
                        fragments[index] != null && fragments[index] instanceof
                        VimeoListFragment) {
                    VimeoListFragment fragment = (VimeoListFragment)
                            fragments[index];
                    return fragment.isReady();
                } else if (type == 2 &&
                        fragments[index] != null && fragments[index] instanceof
                        AccountPlaylistsFragment) {
                    AccountPlaylistsFragment f = (AccountPlaylistsFragment)
                            fragments[index];
                    return f.isReady();
                }
            }
            return false;
        }

        /**
         * @param index tab position
         * @return fragment category of the tab at the index
         */
        private byte getTabType(int index) {
            if (tabs != null && index >= 0 && index < tabs.length) {
                // Maps the tab type from buildTabs to a page category: 0 profile, 1 video list, 2
                // album, 3 portfolio, 100 unknown. getItem, instantiateItem and handleBack branch
                // on this category, not on the raw tab type.
                switch (tabs[index].type) {
                    /* profile */
                    case 0:
                        return 0;
                    /* lists that require video fragment container */
                    case 4:
                    case 2:
                    case 1:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        return 1;
                    /* album tab */
                    case 3:
                        return 2;
                    /* portfolio tab */
                    case 9:
                        return 3;
                    default:
                        return 100;
                }
            }
            return 100;
        }

        /**
         * @param index tab position
         * @return list type passed to the video fragment
         */
        private byte getFragmentType(int index) {
            if (tabs != null && index >= 0 && index < tabs.length) {
                // Only consulted for category 1 tabs. Profile, album and portfolio types fall
                // through to 100.
                switch (tabs[index].type) {
                    case 1:
                        /* feed */
                        return 1;
                    case 4:
                        /* group */
                        return 5;
                    case 2:
                        /* channel */
                        return 2;
                    case 5:
                        /* videos */
                        return 7;
                    case 6:
                        /* likes */
                        return 6;
                    case 7:
                        /* followers */
                        return 3;
                    case 8:
                        /* following */
                        return 4;
                    case 10:
                        /* watch later */
                        return 8;
                    default:
                        return 100;
                }
            }
            return 100;
        }

        /**
         * registers fragment with array of known fragments slotted by position
         * index
         *
         * @param frag fragment to register
         * @param index fragment index
         */
        private void registerFragment(PageFragment frag, int index) {
            // Null fragments and positions outside the array are ignored.
            if (frag != null && index >= 0 && index < fragments.length) {
                fragments[index] = frag;
            }
        }

        /**
         * @param clr selected color
         */
        public void setSelectedColor(int clr) {
            // The color is kept for pages created later. Of the existing pages, only video lists
            // and portfolio lists are recolored.
            this.color = clr;
            if (fragments.length > 0) {
                for (PageFragment fragment : fragments) {
                    if (fragment != null) {
                        if (fragment instanceof AccountVideosFragment) {
                            AccountVideosFragment f = (AccountVideosFragment)
                                    fragment;
                            f.setBottomPadding2(clr);
                        } else if (fragment instanceof VimeoListFragment) {
                            VimeoListFragment f = (VimeoListFragment)
                                    fragment;
                            f.setBottomPadding(clr);
                        }
                    }
                }
            }
        }

        /**
         * @param position indexed position
         * @return fragment at index
         */
        @Override
        public Fragment getItem(int position) {
            /* map tab type */
            byte type = this.getTabType(position);
            // Returns null for category 100, which no type from buildTabs produces.
            if (type == 0) {
                VimeoUserViewHolder frag = new VimeoUserViewHolder();
                frag.setListener(listener, this.color);
                this.registerFragment(frag, position);
                return frag;
            } else if (type == 1) {
                /* map fragment type */
                byte fTyp = this.getFragmentType(position);
                AccountVideosFragment vf = new AccountVideosFragment();
                vf.setListener(listener, this.color);
                // The tab's fragment type selects the list. For example, the watch later tab (type
                // 10) loads list 8.
                vf.load(fTyp, null, null, this.headerColorRes, null, null);
                this.registerFragment(vf, position);
                return vf;
            } else if (type == 3) {
                VimeoListFragment vlf = new VimeoListFragment();
                /* report loads back to the parent */
                vlf.setListener(callback);
                vlf.setListener(listener, this.color);
                this.registerFragment(vlf, position);
                return vlf;
            } else if (type == 2) {
                AccountPlaylistsFragment frag = new AccountPlaylistsFragment();
                frag.setCallback(callback);
                frag.setListener(listener, this.color);
                this.registerFragment(frag, position);
                return frag;
            }
            return null;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Fragments restored from the pager's saved state come back through here without
            // passing getItem. That is why listeners and registration are applied again.
            Object fragment = super.instantiateItem(container, position);
            /* map tab type */
            byte type = this.getTabType(position);
            if (type == 0 && fragment
                    instanceof VimeoUserViewHolder) {
                /* user profile */
                VimeoUserViewHolder frag = (VimeoUserViewHolder) fragment;
                frag.setListener(listener, color);
                this.registerFragment(frag, position);
            } else if (type == 3 &&
                    fragment instanceof VimeoListFragment) {
                VimeoListFragment vlf = (VimeoListFragment) fragment;
                /* report loads back to the parent */
                vlf.setListener(callback);
                vlf.setListener(listener, this.color);
                this.registerFragment(vlf, position);
            } else if (type == 2 &&
                    fragment instanceof AccountPlaylistsFragment) {
                AccountPlaylistsFragment frag = (AccountPlaylistsFragment)
                        fragment;
                frag.setListener(listener, this.color);
                this.registerFragment(frag, position);
            } else if (type == 1 && fragment
                    instanceof AccountVideosFragment) {
                /* video list */
                AccountVideosFragment frag = (AccountVideosFragment) fragment;
                frag.setListener(listener, this.color);
                this.registerFragment(frag, position);
            }
            return fragment;
        }

        @Override
        public Parcelable saveState() {
            // With no fragments in the manager there is nothing to save, so null is returned. A
            // failure while saving also yields null, and page state is not kept.
            if (fragmentManager != null && fragmentManager.getFragments().size()
                    == 0) {
                return null;
            } else {
                try {
                    return super.saveState();
                } catch (Exception e) {
                    return null;
                }
            }
        }

        /**
         * Returns the title at the specified position.
         *
         * @param index index in the current view pager
         * @return the title of the element at the specified index
         */
        public String getTitle(int index) {
            if (resources != null && tabs != null && index >= 0 && index <
                    tabs.length) {
                // Out-of-range positions give null.
                return resources.getString(tabs[index].titleRes);
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return tabs != null ? tabs.length : 0;
        }
    }

    /**
     * Sets the flag checked by isReady.
     */
    private final LoadableMultiPageFragment.LoadCallback changeListener = new
            LoadableMultiPageFragment.LoadCallback() {
        @Override
        public void onLoaded() {
            // Only sets the flag; isReady does the work.
            needsReload = true;
        }
    };

    /**
     * @param store application
     * @param context context used for loading and resources
     * @return Vimeo session store
     */
    @Override
    public SettingsStore createAdapter(ExtendedApp store, Context context) {
        // applyUser does nothing until this context is set.
        this.context = context;
        return store.getVimeoStore();
    }
}
