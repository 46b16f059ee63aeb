package com.brivevio.caster.youtube.pages2;

import android.content.Context;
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
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment.PageArgs;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.SectionPagerFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.header.SectionColorLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Channel screen pager with five pages. The channel bundle is read from the settings cache under
 * "channel_bas_" plus the channel id, or loaded in the background. Then the pages are built from
 * it through onLoaded.
 */
public class YoutubeTabsFragment extends SectionPagerFragment implements SectionColorLoader.LoadCallback {
    private Context context11;
    private PageArgs[] tabs;

    /**
     * One pool of four threads is shared by every page. It is passed to each TabsAdapter,
     * including the ones rebuilt in onLoaded.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler handler = new Handler();

    /** the adapter used by this pager. */
    private TabsAdapter pagerAdapter;

    /**
     * set once the listener has been notified for the current view.
     */
    private boolean initialized = false;

    /**
     * notifies the listener the first time a page reports it is ready.
     */
    private final PageFragment.Callback loadListener = new PageFragment.Callback() {
        // Only the first call per view notifies. createAdapter clears initialized, so each new
        // view notifies exactly once.
        @Override
        public void onDone() {
            if (!initialized) {
                notifyListener();
                initialized = true;
            }
        }
    };

    /**
     * marks the pager as loaded, then runs the one-time ready notification.
     */
    private final PageFragment.Callback refreshListener = new PageFragment.Callback() {
        // Given to the home page as its ready listener. It is also called directly when the
        // adapter is rebuilt, so markLoaded runs on every load.
        @Override
        public void onDone() {
            markLoaded();
            loadListener.onDone();
        }
    };


    @Override
    public SettingsStore createAdapter(ExtendedApp app, Context context) {
        // onLoaded casts this context's application context to ExtendedApp, so createAdapter must
        // run before any bundle arrives.
        context11 = context;

        // notify the listener again for the new view
        initialized = false;
        return app.getYoutubeStore();
    }

    @Override
    public void bindAdapter(SettingsStore adapter, View pageView, String channelId) {
        // SectionColorLoader is built with the activity, so nothing is bound without both a view
        // and an activity.
        if (pageView == null || getActivity() == null) {
            return;
        }

        // use the cached channel bundle when a valid one is stored
        boolean started = false;
        // The same key is written in onLoaded; both must stay identical. Example: channel "abc"
        // gives "channel_bas_abc".
        String cacheKey = "channel_bas_" + channelId;
        if (adapter.find(cacheKey, false) != null) {
            String json = adapter.getString(cacheKey, false);
            YouTubeParser.ChannelBundle cachedBundle = null;
            // Any parse failure, including malformed or missing JSON, leaves cachedBundle null,
            // and the bundle is then loaded in the background.
            try {
                cachedBundle = YouTubeParser.parseBundle(new JSONObject(json));
            } catch (Exception e) {
                // fall back to loading the bundle
            }
            if (cachedBundle != null) {
                // Exceptions from onLoaded are swallowed, but started is still set, so a cached
                // bundle that fails to apply does not trigger a second load.
                try {
                    onLoaded(adapter, channelId, cachedBundle, false);
                } catch (Exception ignored) {
                }
                started = true;
            }
        }

        // without a usable cached bundle, load it in the background.
        if (!started) {
            // The loader reports back through onLoaded on this fragment. Each call creates its own
            // single-thread executor.
            SectionColorLoader task = new SectionColorLoader(getActivity(), channelId, adapter, this);
            Executors.newSingleThreadExecutor().execute(task);
        }
    }

    @Override
    protected void loadData() {
        // attach the adapter and show the view pager
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setVisibility(View.VISIBLE);
    }

    public void setSort(FeedJson.Comment sort) {
        if (sort != null && pagerAdapter != null) {
            pagerAdapter.setSort(sort);
        }
    }

    /**
     * Stored first so adapters built later get the value through their constructor. The current
     * adapter forwards it to pages that already exist.
     */
    public void setTabIndex(int un) {
        // make sure to let the current and future fragments know a new value.
        bottomPadding = un;
        if (pagerAdapter != null) {
            pagerAdapter.setSelectedTab(un);
        }
    }


    @Override
    public void onLoaded(SettingsStore adapter, String channelId, YouTubeParser.ChannelBundle bundle, boolean isNetwork) {
        // double-check now we have valid data
        if (bundle != null) {
            // Requires context11 from createAdapter; a null context here would throw.
            ExtendedApp app = (ExtendedApp) context11.getApplicationContext();
            // a freshly loaded bundle is written to the local cache first.
            if (isNetwork) {
                String cacheKey = "channel_bas_" + channelId;
                JSONObject obj = YouTubeParser.serializeBundle(bundle);
                if (obj != null) {
                    // Written only for network results, under the same key bindAdapter reads. A
                    // cached bundle is never rewritten.
                    adapter.putString(cacheKey, obj.toString(), -1L);
                }
                if (bundle.branding != null && bundle.branding.channelIconHD != null && channelId != null) {
                    app.cacheString(channelId, bundle.branding.channelIconHD);
                }
            }

            // store the bundle in memory regardless if loaded from cache or network
            app.setChannelBundle(bundle);

            // determine if this is a re-create, or first create
            boolean wasAlreadyCreated = pagerAdapter != null;

            // rebuild the pager adapter for this channel
            pagerAdapter =
                    new TabsAdapter(executor, handler, context11, getChildFragmentManager(), channelId, listener, bundle.branding.profileColor, refreshListener, bottomPadding);

            // attach the new adapter to the pager
            loadData();

            // an adapter existed before, so notify right away
            if (wasAlreadyCreated) {
                // On a first create the home page's ready callback triggers this instead. A
                // rebuild within the same view does not notify again, because initialized stays
                // set.
                refreshListener.onDone();
            }

            // update primary colors now.
            setTabsColor(bundle.branding.profileColor, bundle.branding.profileSchemeIsDark);
        }
    }

    @Override
    public PageArgs[] getTabs() {
        // Built once and cached. The type bytes 3, 4, 5 and 6 must match the types TabsAdapter
        // passes to load for positions 1 to 4.
        if (tabs == null) {
            // layout view pager data
            int home = R.string.home;
            int popular = R.string.popular;
            int categories = R.string.categories;
            int channels = R.string.channels;
            int about = R.string.about;
            tabs = new PageArgs[]{
                    new PageArgs((byte) 0, home, R.drawable.vector_home),
                    new PageArgs((byte) 3, popular, R.drawable.vector_channel),
                    new PageArgs((byte) 4, categories, R.drawable.vector_categories),
                    new PageArgs((byte) 5, channels, R.drawable.vector_channel),
                    new PageArgs((byte) 6, about, R.drawable.vector_info)
            };
        }
        return tabs;
    }

    /**
     * adapter for the channel screen pages. each page fragment is kept and
     * reused, and its dependencies are passed again when the pager restores
     * it.
     */
    private static class TabsAdapter extends FragmentStatePagerAdapter {
        /**
         * the single home fragment instance.
         */
        private ChannelsPageFragment home;

        /**
         * the single content fragment instance of each other tab.
         */
        private HomeFragment popular;
        private HomeFragment categories;
        private HomeFragment channels;
        private HomeFragment about;

        private final ExecutorService executor;
        private final Handler handler;
        private final Context context;
        private final PageFragment.Listener callback;
        private final String channelId;
        private final FragmentManager fragmentManager;
        /**
         * Passed unchanged to every HomeFragment.load call.
         */
        private final int sortOrder;
        private final PageFragment.Callback changeListener;
        /**
         * Handed to each page as its bottom padding through setListener.
         */
        private int selectedTab;

        /**
         * constructor to create adapter with the dependencies passed on to
         * its pages.
         *
         * @param context
         *            reference of owner.
         * @param fm
         *            reference.
         */
        TabsAdapter(ExecutorService executor, Handler handler, Context context, FragmentManager fm, String channelId, PageFragment.Listener callback, int sortOrder, PageFragment.Callback changeListener, int selectedTab) {
            super(fm);
            this.executor = executor;
            this.handler = handler;
            this.context = context;
            this.callback = callback;
            this.channelId = channelId;
            this.fragmentManager = fm;
            this.sortOrder = sortOrder;
            this.changeListener = changeListener;
            this.selectedTab = selectedTab;
        }

        void setSort(FeedJson.Comment sort) {
            // only the about tab takes a sort.
            if (about != null && sort != null) {
                about.addComment(sort);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        /**
         * The value is stored before the existing pages are updated, so pages created later
         * receive it too.
         */
        public void setSelectedTab(int i) {
            selectedTab = i;
            if (home != null) {
                home.setBottomPaddingPx(i);
            }
            if (popular != null) {
                popular.setBottomPadding2(i);
            }
            if (categories != null) {
                categories.setBottomPadding2(i);
            }
            if (channels != null) {
                channels.setBottomPadding2(i);
            }
            if (about != null) {
                about.setBottomPadding2(i);
            }
        }

        /**
         * get a page fragment for this channel screen.
         *
         * @param position
         *            of fragment.
         *
         * @return page fragment or null.
         */
        @Override
        public Fragment getItem(int position) {
            // The pager only asks for a new item when it holds no fragment for this position. An
            // existing field is reused, and its dependencies are set again every time.
            if (position == 0) {
                if (home == null) {
                    home = new ChannelsPageFragment();
                }
                home.setWorkers(executor, handler);
                home.setOnReadyListener(changeListener);
                home.setListener(callback, selectedTab);
                return home;
            } else if (position == 1) {
                if (popular == null) {
                    popular = new HomeFragment();
                }
                popular.setListener(callback, selectedTab);
                popular.load((byte) 3, channelId, null, sortOrder, executor, handler);
                return popular;
            } else if (position == 2) {
                if (categories == null) {
                    categories = new HomeFragment();
                }
                categories.setListener(callback, selectedTab);
                categories.load((byte) 4, channelId, null, sortOrder, executor, handler);
                return categories;
            } else if (position == 3) {
                if (channels == null) {
                    channels = new HomeFragment();
                }
                channels.setListener(callback, selectedTab);
                channels.load((byte) 5, channelId, null, sortOrder, executor, handler);
                return channels;
            } else if (position == 4) {
                if (about == null) {
                    about = new HomeFragment();
                }
                about.setListener(callback, selectedTab);
                about.load((byte) 6, channelId, null, sortOrder, executor, handler);
                return about;
            }
            // Unreachable while getCount returns 5.
            return null;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Fragments restored from saved state come back through super without passing getItem.
            // The fields and dependencies are therefore re-captured here, or restored pages would
            // keep no listener or workers.
            Object result = super.instantiateItem(container, position);
            if (result instanceof HomeFragment) {
                if (position == 1) {
                    popular = (HomeFragment) result;
                    popular.setListener(callback, selectedTab);
                    popular.load((byte) 3, channelId, null, sortOrder, executor, handler);
                } else if (position == 2) {
                    categories = (HomeFragment) result;
                    categories.setListener(callback, selectedTab);
                    categories.load((byte) 4, channelId, null, sortOrder, executor, handler);
                } else if (position == 3) {
                    channels = (HomeFragment) result;
                    channels.setListener(callback, selectedTab);
                    channels.load((byte) 5, channelId, null, sortOrder, executor, handler);
                } else if (position == 4) {
                    about = (HomeFragment) result;
                    about.setListener(callback, selectedTab);
                    about.load((byte) 6, channelId, null, sortOrder, executor, handler);
                }
            } else if (result instanceof ChannelsPageFragment) {
                home = (ChannelsPageFragment) result;
                home.setWorkers(executor, handler);
                home.setOnReadyListener(changeListener);
                home.setListener(callback, selectedTab);

            }
            return result;
        }

        /**
         * returns null when there are no fragments or saving fails.
         */
        @Override
        public Parcelable saveState() {
            // With no fragments in the manager there is nothing to save. A failing save is
            // swallowed and yields null, so nothing is restored.
            if (fragmentManager != null && fragmentManager.getFragments().size() == 0) {
                return null;
            }
            Parcelable result = null;
            try {
                result = super.saveState();
            } catch (Exception ignored) {

            }
            return result;
        }

        /**
         * get tab title by its position [0-4].
         * returns null for any other position.
         *
         * @return string name of tab.
         */
        public String getTitle(int position) {
            int resource;
            if (position == 0) {
                resource = R.string.home;
            } else if (position == 1) {
                resource = R.string.video_ucf;
            } else if (position == 2) {
                resource = R.string.audio_sort_playlists;
            } else if (position == 3) {
                resource = R.string.channels;
            } else if (position == 4) {
                resource = R.string.about;
            } else {
                // Android resource ids are never 0, so 0 marks an unknown position.
                resource = 0;
            }

            // if option found then lookup and return string.
            String result = null;
            if (resource != 0) {
                result = context.getResources().getString(resource);
            }
            return result;
        }

        /**
         * returns the number of pages.
         */
        @Override
        public int getCount() {
            // Must match the branches in getItem, instantiateItem and getTitle, and the length of
            // the tabs array.
            return 5;
        }
    }


}
