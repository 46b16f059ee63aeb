/*
 * hosts the home, subscriptions and playlists tabs of the signed-in account in a lockable view
 * pager. onCreateView builds the pager locked and creates a TabsAdapter, but the adapter is
 * attached only in onProfileLoaded. That happens at once when the app already holds channel info;
 * otherwise ProfileLoader fetches the account profile on a background thread and posts the result
 * back through the handler. The adapter creates or adopts each page fragment and gives it the
 * shared three-thread executor, the handler, the page listener and the bottom padding. isReady and
 * isDataLoaded report the readiness flags and the current page's state to the pager host.
 */
package com.brivevio.caster.youtube.pages;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import okhttp3.OkHttpClient;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.LoadableMultiPageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PagerBaseFragment;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment.PageArgs;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.ui.util.LockableViewPager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wrapper fragment that holds all of the YouTube tabs. This is responsible for
 * requesting the account profile when it is not already stored, and
 * initiating the pager adapter.
 */
public class YouTubeTabsFragment extends PagerBaseFragment {

    /**
     * bound to the looper of the thread that constructs the fragment; ProfileLoader and the pages
     * deliver results through it.
     */
    private final Handler handler = new Handler();
    /**
     * one pool of three threads shared by every tab's loading work.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private Context context;
    private View rootView;
    private TabsAdapter pagerAdapter;
    private LockableViewPager viewPager;
    /**
     * read from saved state in onCreateView and applied only once the adapter is attached in
     * onProfileLoaded.
     */
    private int currentPage;
    /**
     * set only through readyListener, which getItem and instantiateItem give to the playlists
     * page, so isReady stays false until that page reports loading.
     */
    private boolean pagesReady;
    /**
     * becomes true in onProfileLoaded once the adapter is attached.
     */
    private boolean loaded = false;

    /**
     * the titles here match TabsAdapter.getTabTitle for positions 0, 1 and 2.
     */
    private final PageArgs[] tabs = new PageArgs[] {
            new PageArgs((byte) 0, R.string.home, R.drawable.vector_home),
            new PageArgs((byte) 1, R.string.subscriptions, R.drawable.vector_channel),
            new PageArgs((byte) 2, R.string.playlists, R.drawable.vector_playlist)
    };

    @Override
    public PageArgs[] getTabs() {
        return tabs;
    }

    private final LoadableMultiPageFragment.LoadCallback readyListener = new LoadableMultiPageFragment.LoadCallback() {
        @Override
        public void onLoaded() {
            pagesReady = true;
        }
    };

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    @Override
    public boolean isReady() {
        // true only when the playlists page has reported loading, both views exist and the current
        // page's own isReady returns true.
        if (pagesReady && pagerAdapter != null && viewPager != null) {
            return pagerAdapter.handleBack(viewPager.getCurrentItem());
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the current page (tab) so that it can be restored.
        if (rootView != null) {
            // the current item is read from the view itself, then stored under the key
            // onCreateView reads.
            LockableViewPager viewPager = (LockableViewPager) rootView.findViewById(R.id.hqcp_fragment_view_pager);
            currentPage = viewPager.getCurrentItem();
            outState.putInt("currentPage", currentPage);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hqcp_fragment_view_pager, container, false);

        if (savedInstanceState != null) {
            // a bundle without the key falls back to the first tab.
            currentPage = savedInstanceState.containsKey("currentPage") ? savedInstanceState.getInt("currentPage") : 0;
        }

        // setup view pager + adapter
        viewPager = (LockableViewPager) rootView.findViewById(R.id.hqcp_fragment_view_pager);
        // with three tabs a limit of 3 keeps every page alive once created, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        // swiping stays locked until onProfileLoaded attaches the adapter.
        viewPager.setIsLocked(true);
        // the child fragment manager makes the tab pages children of this fragment.
        pagerAdapter = new TabsAdapter(executor, handler, super.getChildFragmentManager(), context, listener, bottomPadding, readyListener);

        // attempt to load the channel profile
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        if (app.getChannelInfo() != null) {
            // channel info is already stored, so null is passed and nothing is overwritten; the
            // adapter is attached right away.
            onProfileLoaded(null);
        } else {
            ProfileLoader loader = new ProfileLoader(app.getHttpClient(), handler, profileListener, app.getYoutubeAccessToken());
            // a fresh single-thread executor runs each profile request, separate from the shared
            // page pool.
            ExecutorService profileExecutor = Executors.newSingleThreadExecutor();
            profileExecutor.execute(loader);
        }

        return rootView;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;

        // the adapter forwards the padding to its loadable pages; without an adapter the value
        // waits in the field for onCreateView.
        if (pagerAdapter != null) {
            pagerAdapter.setBottomPadding(bottomPadding);
        }
    }

    /**
     * called once the account profile request has finished or is not needed. stores
     * the channel profile data, if any, and allows the view pager to load.
     */
    private void onProfileLoaded(YouTubeParser.ChannelInfo info) {
        // a null info, either failure or no fetch needed, skips storing and still attaches the
        // adapter below.
        if (info != null) {
            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // the title is replaced by the app's account name before the info is stored.
            info.title = app.getYoutubeAccountName();
            app.setChannelInfo(info);
        }

        if (viewPager != null && pagerAdapter != null) {
            // attaching the adapter creates the pages; the saved tab is then selected and swiping
            // unlocked.
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPage);
            viewPager.setIsLocked(false);
            loaded = true;

            if (getPagerHost() != null) {
                // informs the host after loading is complete, so isDataLoaded already returns
                // true.
                getPagerHost().onFragmentChanged(this);
            }
        }
    }

    /**
     * forwards ProfileLoader's result to the fragment's onProfileLoaded; the runnable posts it
     * through the handler.
     */
    private final YouTubeTabsFragment.ProfileListener profileListener = new YouTubeTabsFragment.ProfileListener() {
        @Override
        public void onProfileLoaded(YouTubeParser.ChannelInfo info) {
            YouTubeTabsFragment.this.onProfileLoaded(info);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // detach the root view from its old parent.
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public byte getPageType() {
        // the value 2 is returned for this fragment regardless of the selected tab.
        return 2;
    }

    /**
     * loads the signed in account profile.
     */
    private static final class ProfileLoader implements Runnable {

        /**
         * all fields are final and set once by the constructor; run reads them on the executor
         * thread.
         */
        private final OkHttpClient httpClient;
        private final Handler handler;
        private final ProfileListener callback;
        private final String accessToken;

        ProfileLoader(OkHttpClient httpClient, Handler handler, ProfileListener callback, String accessToken) {
            this.httpClient = httpClient;
            this.handler = handler;
            this.callback = callback;
            this.accessToken = accessToken;
        }

        @Override
        public void run() {
            // stays true unless a parsed profile was posted, so at most one callback, info or
            // null, is posted per run.
            boolean failed = true;

            // request the signed in account profile from the Google API servers.
            // on any failure the listener receives null.
            if (accessToken != null) {
                YouTubeParser.ApiRequest request = new YouTubeParser.ApiRequest();
                // the returned request may be null, which the next check treats as failure.
                request = YouTubeParser.fetchAuthorizedRequest(httpClient, "https://www.googleapis.com/plus/v1/people/me",
                        request, accessToken, true);

                // a null request, a null result set or a null parsed profile all end in the null
                // callback below.
                if (request != null && request.resultSet != null) {
                    final YouTubeParser.ChannelInfo info = YouTubeParser.parseChannelInfo(request.resultSet);
                    if (info != null) {
                        failed = false;
                        // with no handler nothing is posted at all.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onProfileLoaded(info);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            if (failed) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onProfileLoaded(null);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * receives the parsed profile, or null when the profile could not be loaded.
     */
    private interface ProfileListener {
        void onProfileLoaded(YouTubeParser.ChannelInfo info);
    }

    /**
     * pager adapter for the home, subscriptions and playlists pages.
     */
    private static class TabsAdapter extends FragmentStatePagerAdapter {

        private final ExecutorService executor;
        private final Handler handler;
        private final android.support.v4.app.FragmentManager fragmentManager;
        private final Context context;
        private final PageFragment.Listener pageListener;
        private PageFragment[] pages;
        private final LoadableMultiPageFragment.LoadCallback readyListener;
        /**
         * the current bottom padding, given to each page through setListener and updated by
         * setBottomPadding.
         */
        private int padding;

        TabsAdapter(ExecutorService executor, Handler handler, android.support.v4.app.FragmentManager fragmentManager,
                Context context, PageFragment.Listener pageListener, int padding, LoadableMultiPageFragment.LoadCallback readyListener) {
            super(fragmentManager);

            this.executor = executor;
            this.handler = handler;
            this.fragmentManager = fragmentManager;
            this.context = context;
            this.pageListener = pageListener;
            this.padding = padding;
            // getCount returns a constant, so sizing the array from the constructor is three
            // slots.
            pages = new PageFragment[getCount()];
            this.readyListener = readyListener;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

        /**
         * delegates to the page at the given position; false if there is no such page.
         */
        public boolean handleBack(int position) {
            // false for any position outside the array or an empty slot; e.g. position 3 returns
            // false without touching pages.
            if (pages == null || position < 0 || position >= pages.length || pages[position] == null) {
                return false;
            } else {
                return pages[position].isReady();
            }
        }

        /**
         * only loadable pages get the padding here; the playlists page receives it through
         * setListener when configured again.
         */
        public void setBottomPadding(int bottomPadding) {
            this.padding = bottomPadding;

            if (pages != null) {
                for (PageFragment page : pages) {
                    if (page instanceof LoadablePageFragment) {
                        ((LoadablePageFragment) page).setBottomPadding(bottomPadding);
                    }
                }
            }
        }

        /**
         * returns the fragment for the given position, creating it when needed.
         */
        @Override
        public Fragment getItem(final int position) {
            // position 2 keeps pageType 0, but it is not read because that slot holds the
            // playlists fragment.
            byte pageType = 0;

            // depending on the position, instantiate the correct fragment for that item.
            if (position == 0) {
                pageType = 0;
                if (pages[position] == null) {
                    pages[position] = new LoadablePageFragment();
                }
            } else if (position == 1) {
                pageType = 1;
                if (pages[position] == null) {
                    pages[position] = new LoadablePageFragment();
                }
            } else if (position == 2) {
                if (pages[position] == null) {
                    pages[position] = new AccountPlaylistsFragment();
                }
            }

            // pass the page type or load callback, the executor and the listener to the page.
            if (pages != null && position >= 0 && position < pages.length && pages[position] != null) {
                if (pages[position] instanceof LoadablePageFragment) {
                    final LoadablePageFragment page = (LoadablePageFragment) pages[position];
                    // each loadable page gets its type before the executor, since setPageType also
                    // resets the relevant id.
                    page.setPageType(pageType);
                    page.setExecutor(executor, handler);
                } else if (pages[position] instanceof AccountPlaylistsFragment) {
                    final AccountPlaylistsFragment fragment = (AccountPlaylistsFragment) pages[position];
                    fragment.setCallback(readyListener);
                    fragment.setExecutor(executor, handler);
                }
                // every page receives the listener and the current padding, whichever type it is.
                pages[position].setListener(pageListener, padding);
                return pages[position];
            } else {
                return null;
            }
        }

        /**
         * keeps track of the fragment instantiated (or restored) for each position and
         * passes it the same data as getItem.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // the superclass either returns a restored fragment or calls getItem; the fragment is
            // then stored and configured again, so restored fragments also receive the executor,
            // handler, type and listener.
            final Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof PageFragment) {
                if (pages == null) {
                    // rebuilt with one slot per tab if the array is missing.
                    pages = new PageFragment[getCount()];
                }

                if (position >= 0 && position < pages.length) {
                    // the position decides the type: 0 and 1 hold loadable pages, 2 the playlists
                    // page.
                    byte pageType = 0;
                    if (position == 0) {
                        pageType = 0;
                        pages[position] = (LoadablePageFragment) fragment;
                    } else if (position == 1) {
                        pageType = 1;
                        pages[position] = (LoadablePageFragment) fragment;
                    } else if (position == 2) {
                        pages[position] = (AccountPlaylistsFragment) fragment;
                    }

                    // depending on the page type, set the page type or the load callback,
                    // in addition to the executor and listener.
                    if (pages[position] != null && pages[position] instanceof LoadablePageFragment) {
                        final LoadablePageFragment page = (LoadablePageFragment) pages[position];
                        page.setPageType(pageType);
                        page.setExecutor(executor, handler);
                    } else if (pages[position] != null && pages[position] instanceof AccountPlaylistsFragment) {
                        final AccountPlaylistsFragment fragment2 = (AccountPlaylistsFragment) pages[position];
                        fragment2.setCallback(readyListener);
                        fragment2.setExecutor(executor, handler);
                    }

                    // positions 0 to 2 each filled the slot above, so the listener and padding
                    // reach every stored page.
                    pages[position].setListener(pageListener, padding);
                }
            }

            return fragment;
        }

        /**
         * returns the saved state, or null when the fragment manager holds no
         * fragments or saving the state fails.
         */
        @Override
        public Parcelable saveState() {
            // with no fragments in the manager nothing is saved; an exception while saving also
            // yields null, so the pager restores no state.
            if (fragmentManager != null && fragmentManager.getFragments().size() == 0) {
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
         * returns the title of the tab at the given position.
         */
        public String getTabTitle(int position) {
            int resId = 0;

            // get the resource id for the fragment item position index.
            if (position == 0) {
                resId = R.string.home;
            } else if (position == 1) {
                resId = R.string.subscriptions;
            } else if (position == 2) {
                resId = R.string.playlists;
            }

            // positions outside 0 to 2 leave resId at 0 and give a null title.
            return resId != 0 ? context.getResources().getString(resId) : null;
        }

        /**
         * home, subscriptions and playlists.
         */
        @Override
        public int getCount() {
            // fixed at three tabs, matching the pages array and the tabs array in the fragment.
            return 3;
        }
    }
}
