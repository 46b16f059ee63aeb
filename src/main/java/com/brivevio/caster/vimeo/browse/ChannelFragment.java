/*
 * Shows a channel as a two-page pager, a video list and a second list, coloured by the channel's
 * branding. bindAdapter first looks for branding cached in the settings store under "channel_bas_"
 * plus the channel id. If none parses, it hides the pager and runs ChannelLoader on a background
 * thread, which fetches the channel, derives a colour from its banner and posts the result back
 * through handler. Both paths end in applyChannel, which publishes the branding on the
 * application, builds a new TabsAdapter, tints the tabs and calls reload, while loadData attaches
 * that adapter to the pager. The home page reports its first content through tabListener, which
 * notifies the listener only once.
 */
package com.brivevio.caster.vimeo.browse;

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
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.SectionPagerFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChannelFragment extends SectionPagerFragment {

    /**
     * Created with the fragment, so it posts to the looper of the constructing thread;
     * ChannelLoader uses it to leave its worker thread before touching the adapter or views.
     */
    private final Handler handler = new Handler();

    /**
     * Null until applyChannel runs, and replaced by a new adapter on every applyChannel call;
     * setBottomPadding checks for null.
     */
    private TabsAdapter mTabsAdapter;
    /**
     * Flipped on the first onDone, so later page reports, such as one after a page's view is
     * restored, do not notify the listener again.
     */
    private boolean tabsLoaded = false;
    /**
     * Set in createAdapter; ChannelLoader does nothing while it is null, and applyChannel uses it
     * for the application and the adapter.
     */
    private Context context;

    /**
     * Returned unchanged by getTabs; the second entry's byte 9 is the same value the popular page
     * is loaded with in TabsAdapter.getItem.
     */
    private final LoadablePageFragment.PageArgs[] tabs = {
            new LoadablePageFragment.PageArgs((byte) 0, R.string.home, R.drawable.vector_home),
            new LoadablePageFragment.PageArgs((byte) 9, R.string.popular, R.drawable.vector_account)
    };

    /**
     * Pager adapter with exactly two pages: position 0 is the home video list and every other
     * position is the popular list. It keeps one instance of each page and gives both the same
     * executor, listener and padding value.
     */
    private static class TabsAdapter extends FragmentStatePagerAdapter  {
        private final Context context;
        private final PageFragment.Listener settings;
        private final String channelId;
        private final FragmentManager fragmentManager;
        private final PageFragment.Callback tabListener;

        private VideoListFragment2 homeFragment;
        private VimeoListFragment2 popularFragment;
        private ExecutorService executor;

        /**
         * Used only as the limit argument of the popular page's load call.
         */
        private final int pageLimit;
        /**
         * Starts as the fragment's bottomPadding and is updated by setSelectedTab; it is handed to
         * each page through setListener.
         */
        private int selectedTab;

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitle(position);
        }

        /**
         * Created lazily and shared by both pages, so their loads can run at the same time without
         * each page starting its own threads.
         */
        private ExecutorService getExecutor() {
            if (executor == null)  {
                // two threads , max
                executor = Executors.newFixedThreadPool(2);
            }
            return executor;
        }

        /**
         * pageLimit is only passed on to the popular page's load, and selectedTab is the padding
         * value passed to the pages.
         */
        TabsAdapter(Context context, FragmentManager fragmentManager, String channelId, PageFragment.Listener settings,
                    int pageLimit, PageFragment.Callback tabListener, int selectedTab) {
            super(fragmentManager);
            this.context = context;
            this.settings = settings;
            this.channelId = channelId;
            this.fragmentManager = fragmentManager;
            this.pageLimit = pageLimit;
            this.tabListener = tabListener;
            this.selectedTab = selectedTab;
        }

        /**
         * The base adapter calls this only when it holds no fragment for the position. The cached
         * page is reused and its executor and listeners are set again. Only the popular page
         * starts loading here; the home page starts its own load in onCreateView.
         */
        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                if (homeFragment == null) {
                    homeFragment = new VideoListFragment2();
                }
                homeFragment.setExecutor(getExecutor());
                homeFragment.setPageListener(tabListener);
                homeFragment.setListener(settings, selectedTab);
                return homeFragment;
            } else {
                if (popularFragment == null) {
                    popularFragment = new VimeoListFragment2();
                }
                popularFragment.setExecutor(getExecutor());

                popularFragment.setListener(settings, selectedTab);
                // Runs on every getItem call for a non-zero position, fetching the popular feed
                // for this channel with pageLimit as the limit.
                popularFragment.load((byte) 9, channelId, null, pageLimit, null, null);

                return popularFragment;
            }
        }

        /**
         * Keeps the value for pages created later and pushes it to existing pages as bottom
         * padding.
         */
        public void setSelectedTab(int tab) {
            this.selectedTab = tab;
            if (homeFragment != null) {
                homeFragment.setBottomPadding(tab);
            }
            if (popularFragment != null) {
                popularFragment.setBottomPadding2(tab);
            }
        }

        /**
         * Fragments that the fragment manager restores come back through super.instantiateItem
         * without a call to getItem. They are re-bound here to the shared executor and the current
         * listeners, and cached as the page instances.
         */
        @Override
        @NonNull
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof VimeoListFragment2) {
                popularFragment = (VimeoListFragment2) fragment;
                popularFragment.setExecutor(getExecutor());
                popularFragment.setListener(settings, selectedTab);
            } else if (fragment instanceof VideoListFragment2) {
                homeFragment = (VideoListFragment2) fragment;
                homeFragment.setExecutor(getExecutor());
                homeFragment.setPageListener(tabListener);
                homeFragment.setListener(settings, selectedTab);
            }
            return fragment;
        }

        /**
         * Saves no page state when the manager holds no fragments, and turns any exception from
         * the base implementation into null, so this never throws.
         */
        @Override
        public Parcelable saveState() {
            if (fragmentManager != null) {
                List<Fragment> fragments = fragmentManager.getFragments();
                if (fragments == null) {
                    return null;
                } else if (fragments.size() == 0) {
                    return null;
                }
            }

            try {
                return super.saveState();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Maps 0 to the video title and 1 to the users title; any other position gives null rather
         * than an error.
         */
        public String getTitle(int position) {

            int title = 0;
            if (position == 0) {
                title = R.string.video_ucf;
            } else if (position == 1) {
                title = R.string.users;
            }

            String titleString = null;
            if (title != 0) {
                titleString = context.getResources().getString(title);
            }
            return titleString;
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two branches of getItem and getTitle.
            return 2;
        }
    }

    @Override
    public LoadablePageFragment.PageArgs[] getTabs() {
        return tabs;
    }

    @Override
    public SettingsStore createAdapter(ExtendedApp application, Context context) {
        // Only records the context for applyChannel and ChannelLoader, then returns the
        // application's Vimeo store.
        this.context = context;
        return application.getVimeoStore();
    }

    /**
     * Given to the home page through setPageListener; tabsLoaded makes notifyListener run on the
     * first onDone only.
     */
    private final PageFragment.Callback tabListener = new PageFragment.Callback() {
        @Override
        public void onDone() {
            if (!tabsLoaded) {
                notifyListener();
                tabsLoaded = true;
            }
        }
    };

    @Override
    public void bindAdapter(final SettingsStore settings, View rootView, final String channelId) {
        // Nothing happens without a root view. The tabs start in the header colour and take the
        // branding colours once applyChannel runs.
        if (rootView != null) {
            this.setTabsColor(R.color.header_background, true);
            final String basKey = "channel_bas_" + channelId;
            boolean foundBas = false;
            // Cache path: stored branding JSON that parses to a non-null channel is applied at
            // once, without saving it again. If parsing throws, foundBas stays false and the
            // network path runs. If only applyChannel throws, the cache still counts as found and
            // no fetch is made.
            if (settings.find(basKey, false) != null) {
                String basJson = settings.getString(basKey, false);
                try { // create channel data json from store if found
                    VimeoJsonParser.BrandedChannel channelData = VimeoJsonParser.parseBrandedChannel(new JSONObject(basJson));
                    if (channelData != null) {
                        try {
                            applyChannel(settings, channelId, channelData, false);
                        } catch (Exception e) {

                        }
                        foundBas = true;
                    }
                } catch (Exception e) {
                }
            }

            // load the branding when nothing is cached
            if (!foundBas) {
                // loadData makes the pager visible again.
                viewPager.setVisibility(View.INVISIBLE); // hide until branding detection done
                ChannelLoader loader = new ChannelLoader(channelId, settings);
                // A fresh single-thread executor on each call, used only for this one loader.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(loader);
            }
        }
    }

    @Override
    public void loadData() {
        // With only two pages, an offscreen limit of 2 keeps both pages alive while the other is
        // shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(mTabsAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Worker-thread task that turns the first channel of a kind-5 feed request into a
     * BrandedChannel. If the request cannot be built, the fetch returns nothing, or the first
     * channel is missing, nothing is posted and applyChannel is not called.
     */
    private class ChannelLoader implements Runnable {

        private final String channelId;
        private final SettingsStore settings;

        ChannelLoader(String channelId, SettingsStore settings) {
            this.channelId = channelId;
            this.settings = settings;
        }

        @Override
        public void run() {
            if (context != null) {
                VimeoFeedLoader loader = new VimeoFeedLoader(context);
                loader.buildRequest(settings, (byte) 5, channelId, null, null, false);
                VimeoJsonParser.RequestState request = loader.getRequest();
                if (request != null) {
                    VimeoJsonParser.ResultPage page = VimeoFeedLoader.fetchPage(context, settings, request, null, "", null);
                    if (page != null && page.channels != null && page.channels.length > 0 && page.channels[0] != null) {

                        final FeedJson.MediaItem firstChannel = page.channels[0];
                        // build branded
                        final VimeoJsonParser.BrandedChannel branded = new VimeoJsonParser.BrandedChannel();
                        // The branding comes from the channel item itself: the banner serves as
                        // both the tablet and the mobile banner, and the icon uses mediumThumb,
                        // falling back to defaultThumb.
                        branded.channel = firstChannel;
                        branded.branding = new FeedJson.ChannelInfo();
                        branded.branding.id = firstChannel.channelId;
                        branded.branding.title = firstChannel.title;
                        branded.branding.description = firstChannel.description;
                        branded.branding.tabletBanner = firstChannel.bannerImage;
                        branded.branding.mobileBanner = firstChannel.bannerImage;
                        branded.branding.channelIconHD = firstChannel.mediumThumb != null ? firstChannel.mediumThumb : firstChannel.defaultThumb;
                        branded.branding.profileColorAlt = firstChannel.subscriberCount;

                        // now get average color
                        String bannerUrl = firstChannel.bannerImage;
                        if (bannerUrl != null && bannerUrl.length() > 0) {
                            try {
                                File imageDirectory = new File(context.getExternalCacheDir(), "img");
                                if (!imageDirectory.exists()) {
                                    imageDirectory.mkdirs(); // create directory if it does not exist
                                }
                                // Files are named by the URL's hash code, so the same banner URL
                                // always maps to the same cached file. For example, a hash of -123
                                // gives the file "img/-123".
                                String name = String.valueOf(bannerUrl.hashCode());
                                final File imgFile = new File(imageDirectory, name);

                                File downloaded = ImageLoader.downloadToFile(((ExtendedApp) context.getApplicationContext()).getHttpClient(), bannerUrl, imgFile);
                                if (downloaded != null) {
                                    // The banner's average colour becomes profileColor, and the
                                    // scheme counts as dark when iconBase is 0. A failed download
                                    // or analysis is swallowed and leaves both fields unset here.
                                    ThumbnailHelper.IconInfo iconInfo = ThumbnailHelper.getIconInfo(context, "vimeo", downloaded.getAbsolutePath(), (byte) 0);
                                    if (iconInfo != null) {
                                        branded.branding.profileColor = iconInfo.average;
                                        branded.branding.profileSchemeIsDark = iconInfo.iconBase == 0;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            // With no banner, the grey colour and a dark scheme are used.
                            branded.branding.profileColor = ViewUtils.resolveColor(context.getResources(), R.color.negative_grey);
                            branded.branding.profileSchemeIsDark = true;
                        }
                        // applyChannel builds the adapter on the child fragment manager and tints
                        // views, so it runs on the handler's thread. commit is true so this
                        // branding is cached for the next bindAdapter.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                applyChannel(settings, channelId, branded, true);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Does nothing for null branding. With commit, it writes the branding JSON under the same key
     * that bindAdapter reads, passing -4L as the store's extra argument. The branding is published
     * on the application before the adapter is made, because the pages read it from there when
     * they build their views.
     */
    private void applyChannel(final SettingsStore settings, final String channelId, VimeoJsonParser.BrandedChannel json, boolean commit) {

        if (json != null) {
            if (commit) {
                final String basKey = "channel_bas_" + channelId;
                JSONObject basJson = VimeoJsonParser.brandedChannelToJson(json);
                if (basJson != null) {
                    settings.putString(basKey, basJson.toString(),
                            -4L);
                }
            }

            ((ExtendedApp) context.getApplicationContext()).setBrandedChannel(json);

            // A new adapter on each call, so pages cached by an earlier adapter are not reused;
            // bottomPadding seeds the value handed to the pages.
            mTabsAdapter = new TabsAdapter(context, getChildFragmentManager(), channelId, listener, json.branding.profileColor, tabListener, bottomPadding);

            this.setTabsColor(json.branding.profileColor, json.branding.profileSchemeIsDark);

            reload();
        }
    }

    /**
     * Stores the padding on the fragment for adapters built later and forwards it to the current
     * adapter, which applies it to pages that already exist.
     */
    public void setBottomPadding(int padding) {
        this.bottomPadding = padding;
        if (mTabsAdapter != null) {
            mTabsAdapter.setSelectedTab(padding);
        }
    }
}
