/*
 * Shows a user's profile as a pager of tabs. bindAdapter first looks in the SettingsStore for
 * cached branded-user JSON under "user_bas_" plus the param. If that parses, applyUser runs at
 * once; otherwise the pager is hidden and ProfileLoader fetches the profile on a background
 * thread, derives a banner color from the downloaded portrait and posts applyUser back through the
 * handler, which also caches the result. applyUser builds tabs from the profile's non-empty
 * counts, creates a TabAdapter and calls the inherited reload; loadData attaches the adapter and
 * shows the pager. createAdapter must run before bindAdapter, because it sets the context that
 * bindAdapter requires.
 */
package com.brivevio.caster.vimeo.browse;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson.ChannelInfo;
import com.brivevio.caster.hqcp.addtoplaylist.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment.PageArgs;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.SectionPagerFragment;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ThumbnailHelper.IconInfo;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.BrandedUser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.RequestState;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ResultPage;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * user profile / tab pager fragment
 *
 */
public class UserPagerFragment extends SectionPagerFragment {

    /**
     * Rebuilt on every applyUser call, together with tabs.
     */
    private TabAdapter adapter;
    private TabEntry[] tabs;
    /**
     * Built from tabs on the first getTabs call after tabs exist, and reused afterwards.
     */
    private PageArgs[] tabInfos;
    private Context context;
    private final Handler handler = new Handler();
    /**
     * Set by pageListener.onLoaded and cleared in refreshCurrentPage, so there is at most one
     * refresh per load callback.
     */
    private boolean pageReady = false;
    /**
     * Makes sure the page-change listener is added to the pager only once.
     */
    private boolean initialized = false;

    @Override
    public PageArgs[] getTabs() {
        if (tabInfos == null && tabs != null) {
            final int tabCount = tabs.length;

            tabInfos = new PageArgs[tabCount];

            for (int i = 0; i < tabCount; i++) {
                tabInfos[i] = new PageArgs(tabs[i].type, tabs[i].titleRes, tabs[i].iconRes);
            }
        }

        return tabInfos;
    }

    public boolean refreshCurrentPage() {

        // pageReady is cleared even when refreshPage returns false, which it does for every tab
        // except albums and portfolios.
        if (pageReady && adapter != null && viewPager != null) {
            pageReady = false;
            final int position = viewPager.getCurrentItem();
            return adapter.refreshPage(position);
        }

        return false;
    }

    @Override
    public SettingsStore createAdapter(final ExtendedApp app, final Context context) {
        // The context is captured here; bindAdapter and ProfileLoader return early without it.
        this.context = context;
        return app.getVimeoStore();
    }

    @Override
    public void bindAdapter(final SettingsStore dataStore, final View view, final String param) {
        // For a param of "123", the key is "user_bas_123"; applyUser writes to the same key.
        final String userKey = "user_bas_" + param;

        if (dataStore == null || view == null || context == null || param == null) {
            //not ready - do not continue
            return;
        }

        boolean cached = false;

        if (dataStore.find(userKey, false) != null) {
            //cache entry found
            final String data = dataStore.getString(userKey, false);

            try {
                // A JSON or parse failure leaves cached false and triggers a network load; an
                // exception from applyUser is caught separately, so the entry still counts as
                // cached.
                final BrandedUser set = VimeoJsonParser.parseBrandedUser(new JSONObject(data));

                if (set != null) {
                    cached = true;

                    //has valid data - start fragment
                    try {
                        applyUser(dataStore, param, set, false);
                    } catch (Exception e) {
                        //
                    }
                }
            } catch (Exception e) {
                // parse fail
                cached = false;
            }
        }

        if (!cached) {
            //nothing cached, reload fragment and user info

            viewPager.setVisibility(View.INVISIBLE);
            final ProfileLoader loader = new ProfileLoader(param, dataStore);
            Executors.newSingleThreadExecutor().execute(loader);
        }
    }

    @Override
    public void loadData() {
        // The offscreen limit equals the tab count so every tab page stays alive; 5 is used when
        // there are no tabs.
        viewPager.setOffscreenPageLimit(tabs != null ? tabs.length : 5);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * The profile tab always comes first; other tabs are added only when their meta value is
     * non-null with length above zero, in this order: videos, portfolios, groups, albums,
     * channels, followers, following, likes. For example, a profile with only videos and likes
     * gives types [0, 3, 4]. Returns null if either argument is null.
     */
    private static TabEntry[] buildTabs(final Resources res, final UserProfile set) {
        if (set != null && res != null) {
            final ArrayList<TabEntry> list = new ArrayList<>();

            list.add(new TabEntry((byte) 0, R.string.profile, R.drawable.vector_account));

            if (set.metaVideos != null && set.metaVideos.length() > 0) {
                list.add(new TabEntry((byte) 3, R.string.videos, R.drawable.vector_video));
            }
            if (set.metaPortfolios != null && set.metaPortfolios.length() > 0) {
                list.add(new TabEntry((byte) 8, R.string.portfolios, R.drawable.vector_account));
            }
            if (set.metaGroups != null && set.metaGroups.length() > 0) {
                list.add(new TabEntry((byte) 7, R.string.groups, R.drawable.vector_group));
            }
            if (set.metaAlbums != null && set.metaAlbums.length() > 0) {
                list.add(new TabEntry((byte) 2, R.string.audio_sort_albums, R.drawable.vector_video_album));
            }
            if (set.metaChannels != null && set.metaChannels.length() > 0) {
                list.add(new TabEntry((byte) 1, R.string.channels, R.drawable.vector_channel));
            }
            if (set.metaFollowers != null && set.metaFollowers.length() > 0) {
                list.add(new TabEntry((byte) 5, R.string.followers, R.drawable.vector_account));
            }
            if (set.metaFollowing != null && set.metaFollowing.length() > 0) {
                list.add(new TabEntry((byte) 6, R.string.following, R.drawable.vector_account));
            }
            if (set.metaLikes != null && set.metaLikes.length() > 0) {
                list.add(new TabEntry((byte) 4, R.string.likes, R.drawable.vector_like));
            }

            final int count = list.size();
            final TabEntry[] result = new TabEntry[count];

            for (int i = 0; i < count; i++) {
                result[i] = list.get(i);
            }

            return result;
        }

        return null;
    }

    private void applyUser(final SettingsStore dataStore, final String param,
            final BrandedUser set, final boolean overwrite) {

        // The first call, whether from the cache path or from ProfileLoader, attaches the
        // page-change listener.
        if (!initialized) {
            initLayout();
            initialized = true;
        }


        if (set != null) {

            // Only ProfileLoader passes true; the cache path passes false, so data just read from
            // the store is not written back.
            if (overwrite) {
                final String userKey = "user_bas_" + param;
                final JSONObject json = VimeoJsonParser.brandedUserToJson(set);

                if (json != null) {
                    dataStore.putString(userKey, json.toString(), -4L);
                }
            }

            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // Also published on the application object, for use outside this fragment.
            app.setBrandedUser(set);

            final Resources r = context.getResources();
            tabs = buildTabs(r, set.user);
            // The new adapter gets the inherited listener and the current bottomPadding, so pages
            // created later start with the latest padding.
            adapter = new TabAdapter(r, tabs, getChildFragmentManager(), param,
                    listener, pageListener, bottomPadding);
            // The tab colors come from branding, which is either read from the cache or computed
            // in ProfileLoader.
            setTabsColor(set.branding.profileColor, set.branding.profileSchemeIsDark);
            reload();
        }
    }

    /**
     * Refreshes the page of the selected tab each time the user switches tabs.
     */
    private void initLayout() {
        // Each page selection calls refreshCurrentPage, which only acts after a page has reported
        // loaded.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                refreshCurrentPage();
            }
        });
    }

    public void setBottomPadding(final int bottom) {
        // Kept for the next adapter; the current adapter passes the value on to the pages it has
        // registered.
        bottomPadding = bottom;

        if (adapter != null) {
            adapter.updatePadding(bottom);
        }
    }

    /**
     * Runs on a background thread and uses the param as the user key. Each early return skips
     * applyUser, so the pager stays hidden and nothing is cached.
     */
    private class ProfileLoader implements Runnable {
        private final String userKey;
        private final SettingsStore store;

        ProfileLoader(String userKey, SettingsStore store) {
            this.userKey = userKey;
            this.store = store;
        }

        @Override
        public void run() {
            if (context == null || userKey == null || store == null) {
                //not ready - do not continue
                return;
            }

            final VimeoFeedLoader loader = new VimeoFeedLoader(context);

            // Request type 14 is built with the user key as its value; getRequest is null when the
            // values could not form a request.
            loader.buildRequest(store, (byte) 14, userKey, null, null, false);

            final RequestState request = loader.getRequest();

            if (request == null) {
                //could not build request from values - do not continue
                return;
            }

            // fetchPage runs on this thread and returns the parsed page, or null.
            final ResultPage results = VimeoFeedLoader.fetchPage(context, store, request, null, "", null);

            if (results == null || results.userProfiles == null || results.userProfiles.length <= 0) {
                // no user info - do not continue
                return;
            }

            // Only the first returned profile is used.
            final UserProfile user = results.userProfiles[0];

            if (user == null) {
                // no user info - do not continue
                return;
            }

            final BrandedUser set = new BrandedUser();
            set.user = user;
            // Branding is built from profile fields instead of a channel record: id, name and bio,
            // with the HD icon and alternate color left null.
            set.branding = new ChannelInfo();
            set.branding.id = user.id;
            set.branding.title = user.name;
            set.branding.description = user.bio;
            // The parsed profile holds no banner, so the large profile picture is used. Both
            // banner fields get the same URL.
            set.branding.tabletBanner = user.portraitLarge;
            set.branding.mobileBanner = set.branding.tabletBanner;
            set.branding.channelIconHD = null;
            set.branding.profileColorAlt = null;

            // With a portrait URL, the image is saved under the external cache "img" folder, named
            // by the URL's hashCode. Its average color becomes profileColor, and an iconBase of 0
            // marks the scheme as dark. On failure, the color fields keep their defaults.
            if (set.branding.tabletBanner != null && set.branding.tabletBanner.length() > 0) {
                try {
                    final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
                    final File dir = new File(context.getExternalCacheDir(), "img");

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    final File target = new File(dir, String.valueOf(set.branding.tabletBanner.hashCode()));
                    final File download = ImageLoader.downloadToFile(app.getHttpClient(), set.branding.tabletBanner, target);

                    if (download != null) {
                        final IconInfo icon = ThumbnailHelper.getIconInfo(context, "vimeo", download.getAbsolutePath(), (byte) 0);

                        if (icon != null) {
                            set.branding.profileColor = icon.average;
                            set.branding.profileSchemeIsDark = icon.iconBase == 0;
                        }
                    }
                } catch (Exception e) {
                    //fail silently
                }
            } else {
                //no banner - use default color
                set.branding.profileColor = ViewUtils.resolveColor(context.getResources(), R.color.negative_grey);
                set.branding.profileSchemeIsDark = true;
            }

            // applyUser touches views, so it runs through the handler; overwrite true stores the
            // fetched user under the cache key.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyUser(store, userKey, set, true);
                }
            });
        }
    }

    /**
     * Passed to album and portfolio pages through the adapter; onLoaded re-enables
     * refreshCurrentPage.
     */
    private final LoadableMultiPageFragment.LoadCallback pageListener = new LoadableMultiPageFragment.LoadCallback() {
        @Override
        public void onLoaded() {
            pageReady = true;
        }
    };

    /**
     * type is the tab code set in buildTabs; the adapter maps it to a page kind and a list
     * category.
     */
    private static final class TabEntry {
        public final byte type;
        public final int titleRes;
        public final int iconRes;

        TabEntry(final byte type, final int titleRes, final int iconRes) {
            this.type = type;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    private static class TabAdapter extends FragmentStatePagerAdapter {
        private final String sectionName;
        private final FragmentManager fragmentManager;
        private final TabEntry[] tabs;
        /**
         * Indexed by tab position and filled by getItem and instantiateItem; it keeps the pages
         * reachable for padding updates and refreshes.
         */
        private final PageFragment[] pageFragments;
        private final PageFragment.Listener pageHost;
        private final LoadableMultiPageFragment.LoadCallback pageListener;
        private final Resources resources;
        private ExecutorService executor;
        private int bottomPadding;
        private final int headerColor;

        /**
         * Creates a two-thread pool on first use and shares it with every list and browse page of
         * this adapter.
         */
        private ExecutorService getExecutor() {

            if (executor == null) {
                executor = Executors.newFixedThreadPool(2);
            }

            return executor;
        }

        TabAdapter(final Resources resources, final TabEntry[] tabs, FragmentManager fm,
                final String sectionName, final PageFragment.Listener pageHost,
                final LoadableMultiPageFragment.LoadCallback pageListener, final int bottomPadding) {
            super(fm);
            this.resources = resources;
            this.tabs = tabs;
            this.pageFragments = new PageFragment[tabs.length];
            this.pageHost = pageHost;
            this.sectionName = sectionName;
            this.fragmentManager = fm;
            this.pageListener = pageListener;
            this.bottomPadding = bottomPadding;
            // Stores the resource id, not a resolved color; it is passed as-is to each list page's
            // load call.
            this.headerColor = R.color.header_background;
        }

        public boolean refreshPage(final int position) {

            // Only page kind 2 (albums and portfolios) reports anything, and only once its
            // fragment is registered; the result is that fragment's isReady.
            if (tabs != null && position >= 0 && position < tabs.length && position < pageFragments.length) {
                final byte type = getPageType(position);

                if (type == 2) {
                    final PageFragment frag = pageFragments[position];

                    if (frag != null) {
                        if (frag instanceof VimeoBrowseFragment2) {
                            return ((VimeoBrowseFragment2) frag).isReady();
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Tab type 0 maps to page kind 0 (UserViewHolder); 1, 3, 4, 5, 6 and 7 map to 1
         * (VimeoListFragment2); 2 and 8 map to 2 (VimeoBrowseFragment2). Unknown types or
         * positions give 100, which getItem turns into null.
         */
        private byte getPageType(final int position) {

            if (tabs != null && position >= 0 && position < tabs.length) {
                switch (tabs[position].type) {
                    case 0: {
                        return 0;
                    }
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        return 1;
                    }
                    case 2:
                    case 8: {
                        return 2;
                    }
                }
            }

            return 100;
        }

        /**
         * List categories by tab type: 5 gives 14, 6 gives 15, 3 gives 18, 1 gives 13, 4 gives 17,
         * 7 gives 16; all other types and bad positions give 100.
         */
        private byte getPageCategory(final int position) {

            if (tabs != null && position >= 0 && position < tabs.length) {
                switch (tabs[position].type) {
                    case 5: {
                        return 14;
                    }
                    case 6: {
                        return 15;
                    }
                    case 3: {
                        return 18;
                    }
                    case 1: {
                        return 13;
                    }
                    case 4: {
                        return 17;
                    }
                    case 7: {
                        return 16;
                    }
                }
            }

            return 100;
        }

        private void registerFragment(final PageFragment frag, final int position) {

            // Out-of-range positions are dropped; a later fragment for the same position replaces
            // the earlier one.
            if (frag != null && position >= 0 && position < pageFragments.length) {
                pageFragments[position] = frag;
            }
        }

        public void updatePadding(final int bottomPadding) {
            this.bottomPadding = bottomPadding;

            // Only registered fragments are updated; fragments created later get the stored value
            // through getItem or instantiateItem.
            for (final PageFragment frag : pageFragments) {
                if (frag != null) {
                    if (frag instanceof VimeoListFragment2) {
                        ((VimeoListFragment2) frag).setBottomPadding2(bottomPadding);
                    } else if (frag instanceof VimeoBrowseFragment2) {
                        ((VimeoBrowseFragment2) frag).setBottomPadding(bottomPadding);
                    }
                }
            }
        }

        @Override
        public Fragment getItem(int i) {
            // For tabs [0, 3, 2], position 2 has type 2 and gets a VimeoBrowseFragment2 with page
            // info 0, while a portfolio tab (type 8) gets page info 1.
            final byte pageType = getPageType(i);

            switch (pageType) {
                case 2: {
                    final boolean byAlbum = tabs[i].type == 2;
                    final VimeoBrowseFragment2 frag = new VimeoBrowseFragment2();
                    frag.setExecutor(getExecutor());
                    frag.setPageInfo((byte) (byAlbum ? 0 : 1), sectionName);
                    frag.setLoadCallback(pageListener);
                    frag.setListener(pageHost, bottomPadding);
                    registerFragment(frag, i);

                    return frag;
                }
                case 1: {
                    final byte category = getPageCategory(i);
                    final VimeoListFragment2 frag = new VimeoListFragment2();
                    frag.setExecutor(getExecutor());
                    frag.setListener(pageHost, bottomPadding);
                    // Only list pages start loading here, with the category from getPageCategory;
                    // browse pages get their executor and page info but no load call.
                    frag.load(category, sectionName, null, headerColor, null, null);
                    registerFragment(frag, i);

                    return frag;
                }
                case 0: {
                    final UserViewHolder frag = new UserViewHolder();
                    frag.setListener(pageHost, bottomPadding);
                    registerFragment(frag, i);

                    return frag;
                }
            }

            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass can return a fragment the pager already holds without calling
            // getItem, so the executor, callbacks and padding are set again and the slot is
            // registered.
            final Object holder = super.instantiateItem(container, position);
            final byte pageType = getPageType(position);

            if (pageType == 0 && holder instanceof UserViewHolder) {
                final UserViewHolder usr = (UserViewHolder) holder;
                usr.setListener(pageHost, bottomPadding);
                registerFragment(usr, position);
            } else if (pageType == 2 && holder instanceof VimeoBrowseFragment2) {
                final VimeoBrowseFragment2 frag = (VimeoBrowseFragment2) holder;
                frag.setExecutor(getExecutor());
                frag.setLoadCallback(pageListener);
                frag.setListener(pageHost, bottomPadding);
                registerFragment(frag, position);
            } else if (pageType == 1 && holder instanceof VimeoListFragment2) {
                final VimeoListFragment2 frag = (VimeoListFragment2) holder;
                frag.setExecutor(getExecutor());
                frag.setListener(pageHost, bottomPadding);
                registerFragment(frag, position);
            }

            return holder;
        }

        @Override
        public Parcelable saveState() {

            // With no fragments in the manager, null is returned; any exception from the
            // superclass is swallowed and also gives null.
            if (fragmentManager != null && fragmentManager.getFragments().size() == 0) {
                return null;
            }

            try {

                return super.saveState();
            } catch (Exception e) {
                //state could not be saved
            }

            return null;
        }

        public String getTitle(final int position) {

            // Returns the tab's title string, or null for a bad position or missing resources.
            if (tabs != null && resources != null && position >= 0 && position < tabs.length) {
                return resources.getString(tabs[position].titleRes);
            }

            return null;
        }

        @Override
        public int getCount() {
            // Zero when applyUser built no tabs.
            return tabs != null ? tabs.length : 0;
        }

    }
}
