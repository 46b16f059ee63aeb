/*
 * Shows one Vimeo category as a three-tab pager of videos, channels and groups, coloured from the
 * category's banner. Given a category id, bindAdapter first tries a branded category cached in the
 * Vimeo SettingsStore. Failing that, it hides the pager, finds the id in the app's category list
 * and runs ThumbnailLoader on a worker thread. ThumbnailLoader builds branding from the category
 * thumbnails and posts it back to showCategory. showCategory caches the result, publishes it on
 * the app and builds a fresh CategoryPagerAdapter. createAdapter must run before bindAdapter,
 * because it supplies the context that bindAdapter, showCategory and the loader rely on.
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
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment.PageArgs;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.SectionPagerFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Vimeo category pager with video, channel and group tabs.
 *
 */

public class CategoryPagerFragment extends SectionPagerFragment {

    // constants

    private static final PageArgs[] TABS = new PageArgs[] {
            new PageArgs((byte) 0, R.string.videos, R.drawable.vector_video_album),
            new PageArgs((byte) 1, R.string.channels, R.drawable.vector_channel),
            new PageArgs((byte) 2, R.string.groups, R.drawable.vector_group)
    };

    // members
    private final Handler handler = new Handler();
    /**
     * Rebuilt by every showCategory and null until the first category is shown, which is why
     * setBottomPadding checks it.
     */
    private CategoryPagerAdapter pagerAdapter;
    /**
     * Set by createAdapter; while it is null, bindAdapter does nothing.
     */
    private Context context;
    /**
     * Only the video page is given pageLoadListener, so this flag flips when the first video
     * results arrive.
     */
    private boolean categoryLoaded = false;

    /** Notifies the host once, when the first page has loaded */
    private final PageFragment.Callback pageLoadListener = new PageFragment.Callback() {
        @Override
        public void onDone() {
            // The flag is set after the callback, and nothing shown here resets it. So markLoaded
            // runs once per fragment, even though each showCategory builds new pages that report
            // again.
            if (!categoryLoaded) {
                markLoaded();
                categoryLoaded = true;
            }
        }
    };

    @Override
    public PageArgs[] getTabs() {
        return TABS;
    }

    @Override
    public SettingsStore createAdapter(ExtendedApp app, Context context) {
        // Kept so that bindAdapter, showCategory and ThumbnailLoader can reach the application
        // object and its caches.
        this.context = context;
        return app.getVimeoStore();
    }

    @Override
    public void bindAdapter(SettingsStore adapter, View contentView, String data) {
        // Becomes true only when a cached entry parsed to a non-null category and was handed to
        // showCategory; otherwise the slow path below runs.
        boolean didload = false;
        if (contentView != null && context != null && data != null) {
            // attempt to load from cache first.
            String hashkey = "category_bas_" + data;
            String json;
            // showCategory writes entries with the same key format, so a category built once over
            // the network is read back here on the next bind; for example, id 42 uses the key
            // category_bas_42.
            if (adapter.find(hashkey, false) != null) {
                json = adapter.getString(hashkey, false);
                // Errors are swallowed here; if parsing fails, didload stays false and the network
                // path is tried instead.
                try {
                    VimeoJsonParser.BrandedCategory cat = VimeoJsonParser.parseBrandedCategory(new JSONObject(json));
                    if (cat != null) {
                        didload = true;
                        // cache is false because this entry was just read from the cache.
                        showCategory(adapter, data, cat, false);
                    }
                } catch (Exception e) {
                    // oops we failed, no cache.
                }
            }

            if (!didload) {
                // Stays hidden until a category arrives; if the list is missing or has no matching
                // id, nothing further happens and the pager stays hidden.
                viewPager.setVisibility(View.INVISIBLE);
                ExtendedApp appcontext = (ExtendedApp) context.getApplicationContext();
                VimeoJsonParser.CategoryList list = appcontext.getCategoryList();
                if (list != null) {
                    VimeoJsonParser.Category category = null;
                    // Linear search by id that skips null entries and entries without an id; the
                    // first match wins.
                    for (VimeoJsonParser.Category cat : list.categories) {
                        if (cat != null) {
                            if (cat.id != null && cat.id.equals(data)) {
                                category = cat;
                                break;
                            }
                        }
                    }

                    if (category != null) {
                        ThumbnailLoader thumbLoader = new ThumbnailLoader(category, adapter);
                        // A new single-thread executor is made on each call and runs only this one
                        // loader task.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(thumbLoader);
                    }
                }
            }
        }
    }

    @Override
    public void loadData() {
        // assign the pager adapter and show the pager.
        viewPager.setOffscreenPageLimit(2);
        // viewPager and currentPage come from the parent class; an offscreen limit of 2 keeps both
        // neighbours of the middle tab, so all three tabs stay attached.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a branded category: it optionally writes it to the cache, stores it on the app for
     * the pages to read, then replaces the pager adapter and tints the tabs with the banner
     * colour. A null category is ignored.
     */
    private void showCategory(SettingsStore adapter, String categoryId, VimeoJsonParser.BrandedCategory cat, boolean cache) {
        if (cat != null) {
            if (cache) {
                // cache this.
                String hashkey = "category_bas_" + categoryId;
                JSONObject catjson = VimeoJsonParser.brandedCategoryToJson(cat);
                if (catjson != null) {
                    // Stored under the key that bindAdapter reads, so the next bind for this id
                    // skips the thumbnail download.
                    adapter.putString(hashkey, catjson.toString(), -4L);
                }
            }

            ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // Must come before the adapter is built, because VideoListFragment reads this branded
            // category when it creates its view and starts loading.
            app.setBrandedCategory(cat);

            // A new adapter is made each time, so pages built for an earlier category are not
            // reused; listener and bottomPadding are inherited fields.
            pagerAdapter = new CategoryPagerAdapter(context, getChildFragmentManager(), categoryId, listener,
                    cat.branding.profileColor, pageLoadListener, bottomPadding);
            setTabsColor(cat.branding.profileColor, cat.branding.profileSchemeIsDark);
            reload();
        }
    }

    /**
     * Forwarded to the current adapter, which pushes it to pages already created; later adapters
     * receive it through their constructor.
     */
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
        if (pagerAdapter != null) {
            pagerAdapter.setBottomPadding(bottomPadding);
        }
    }

    /** Used to fetch category header images from thumbs */
    private class ThumbnailLoader implements Runnable {

        // private members
        private final VimeoJsonParser.Category category;
        /**
         * The store that the result is cached into once it is posted back.
         */
        private final SettingsStore store;

        /** Runner constructor */
        ThumbnailLoader(VimeoJsonParser.Category category, SettingsStore adapter) {
            this.category = category;
            store = adapter;
        }

        @Override
        public void run() {
            // Branding is built from the category alone, with description, HD icon and alternate
            // colour left null.
            if (context != null && category != null) {

                final VimeoJsonParser.BrandedCategory cat = new VimeoJsonParser.BrandedCategory();
                cat.category = category;
                cat.branding = new FeedJson.ChannelInfo();
                cat.branding.id = category.id;
                cat.branding.title = category.name;
                cat.branding.description = null;
                // The banner falls back by size: large if non-empty, else medium if non-empty,
                // else default, which may itself be null or empty.
                if(category.largeThumb != null && category.largeThumb.length() > 0) {
                    cat.branding.tabletBanner = category.largeThumb;
                } else if(category.mediumThumb != null && category.mediumThumb.length() > 0) {
                    cat.branding.tabletBanner = category.mediumThumb;
                } else {
                    cat.branding.tabletBanner = category.defaultThumb;
                }
                // Phones and tablets get the same banner.
                cat.branding.mobileBanner = cat.branding.tabletBanner;
                cat.branding.channelIconHD = null;
                cat.branding.profileColorAlt = null;

                // Only a non-empty banner URL is downloaded; without one, the else branch sets a
                // grey colour and a dark scheme.
                if (cat.branding.tabletBanner != null && cat.branding.tabletBanner.length() > 0) {
                    try {
                        // Banners are stored in an img folder under the app's external cache
                        // directory.
                        File imgdir = new File(context.getExternalCacheDir(), "img");
                        if(!imgdir.exists()) {
                            imgdir.mkdirs();
                        }
                        // The file name is the URL's hash code, so the same banner URL always maps
                        // to the same file.
                        String bannerKey = String.valueOf(cat.branding.tabletBanner.hashCode());
                        File cacheFile = new File(imgdir, bannerKey);
                        ExtendedApp app = (ExtendedApp) context.getApplicationContext();

                        File file = ImageLoader.downloadToFile(app.getHttpClient(), cat.branding.tabletBanner, cacheFile);
                        if (file != null) {
                            // The average colour of the downloaded image becomes the tab and page
                            // colour.
                            ThumbnailHelper.IconInfo info = ThumbnailHelper.getIconInfo(context, "vimeo", file.getAbsolutePath(), (byte) 0);
                            if (info != null) {
                                cat.branding.profileColor = info.average;
                                // light = 1 dark = 0.
                                cat.branding.profileSchemeIsDark = info.iconBase == 0;
                            }
                        }
                    } catch (Exception e) {
                        // keep the default branding colors.
                    }
                } else {
                    cat.branding.profileColor = ViewUtils.resolveColor(context.getResources(), R.color.negative_grey);
                    cat.branding.profileSchemeIsDark = true;
                }

                // handler was created with the fragment, so showCategory runs on that thread's
                // looper instead of this worker thread; cache is true because this category was
                // freshly built.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showCategory(store, category.id, cat, true);
                    }
                });
            }
        }
    }

    /** provides fragments and titles for the tab system */
    private static class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        // private references
        private final PageFragment.Listener pageSource;
        private final PageFragment.Callback pageListener;
        /**
         * Pages are kept here so that getItem reuses them and setBottomPadding can reach them.
         */
        private VimeoListFragment2 channelsFragment;
        private VimeoListFragment2 groupsFragment;
        private VideoListFragment videoFragment;
        private final FragmentManager fragmentManager;
        private final String categoryId;
        private final Context context;
        private int bottomPadding;
        private final int color;
        /**
         * Created lazily by getExecutor and shared by all three pages, so their loaders use at
         * most two threads.
         */
        private ExecutorService executor;

        CategoryPagerAdapter(Context context, FragmentManager manager, String categoryId,
                                    PageFragment.Listener listener, int color, PageFragment.Callback pageListener,
                                    int bottomPadding) {
            super(manager);
            this.context = context;
            pageSource = listener;
            this.categoryId = categoryId;
            fragmentManager = manager;
            this.color = color;
            this.pageListener = pageListener;
            this.bottomPadding = bottomPadding;
        }

        @Override
        public int getCount() {
            // Fixed at three to match TABS; getItem returns null for any other position.
            return 3;
        }

        private ExecutorService getExecutor() {
            if (executor == null) {
                executor = Executors.newFixedThreadPool(2);
            }
            return executor;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call re-applies the executor, listeners and padding, so a reused fragment is
            // bound to this adapter's state.
            if (position == 0) {
                if (videoFragment == null) {
                    videoFragment = new VideoListFragment();
                }

                videoFragment.setExecutor(getExecutor());
                videoFragment.setPageReadyListener(pageListener);
                videoFragment.setListener(pageSource, bottomPadding);
                return videoFragment;
            }

            if (position == 1) {
                if (channelsFragment == null) {
                    channelsFragment = new VimeoListFragment2();
                }

                // create new type.
                channelsFragment.setExecutor(getExecutor());
                // The list pages get no page-ready callback, so only the video page can trigger
                // the host's markLoaded.
                channelsFragment.setListener(pageSource, bottomPadding);
                // The channels page loads with type 11 and the groups page below with type 12,
                // both for this category and tinted with its colour.
                channelsFragment.load(
                        (byte) 11, categoryId, null, color, null, null);
                return channelsFragment;
            }

            if (position == 2) {
                if (groupsFragment == null) {
                    groupsFragment = new VimeoListFragment2();
                }


                // create new type.
                groupsFragment.setExecutor(getExecutor());
                groupsFragment.setListener(pageSource, bottomPadding);
                groupsFragment.load((byte) 12, categoryId, null, color, null, null);
                return groupsFragment;
            }

            return null;
        }

        public void setBottomPadding(int bottomPadding) {
            this.bottomPadding = bottomPadding;
            if (videoFragment != null) {
                videoFragment.setBottomPadding(bottomPadding);
            }

            if (channelsFragment != null) {
                channelsFragment.setBottomPadding2(bottomPadding);
            }

            if (groupsFragment != null) {
                groupsFragment.setBottomPadding2(bottomPadding);
            }
        }

        /** Re-binds fragments that the framework instantiates or restores */
        @Override
        public @NonNull Object instantiateItem(ViewGroup container, int position) {
            // The framework may return a fragment restored from saved state without calling
            // getItem; such fragments are bound here the same way, receiving this adapter's
            // executor, listeners and load parameters.
            Object item = super.instantiateItem(container, position);
            // Any list fragment not at position 1 is treated as the groups page.
            if (item instanceof VimeoListFragment2) {
                // re-set video type here.
                if (position == 1) {
                    channelsFragment = (VimeoListFragment2) item;

                    // create new type.
                    channelsFragment.setExecutor(getExecutor());
                    channelsFragment.setListener(pageSource, bottomPadding);
                    channelsFragment.load((byte) 11,
                            categoryId, null, color, null, null);
                } else {
                    groupsFragment = (VimeoListFragment2) item;

                    // create new type.
                    groupsFragment.setExecutor(getExecutor());
                    groupsFragment.setListener(pageSource, bottomPadding);
                    groupsFragment.load((byte) 12,
                            categoryId, null, color, null, null);
                }
            } else if (item instanceof VideoListFragment) {
                // re-set video type here.
                VideoListFragment fragment = (VideoListFragment) item;
                fragment.setExecutor(getExecutor());
                fragment.setPageReadyListener(pageListener);
                fragment.setListener(pageSource, bottomPadding);
            }

            return item;
        }

        @Override
        public Parcelable saveState() {
            // With no fragments in the manager there is nothing to save, so null is returned; an
            // exception from the parent's saveState also yields null.
            if (fragmentManager != null) {
                List<Fragment> fragments = fragmentManager.getFragments();
                if (fragments == null) {
                    return null;
                }
                if (fragments.size() == 0) {
                    return null;
                }
            }

            try {
                return super.saveState();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return resolveTitle(position);
        }

        /**
         * Position 0 maps to video_ucf, 1 to channels and 2 to groups; any other position has no
         * title and returns null.
         */
        public String resolveTitle(int position) {
            int title = 0;
            if (position == 0) {
                title = R.string.video_ucf;
            } else if (position == 1) {
                title = R.string.channels;
            } else if (position == 2) {
                title = R.string.groups;
            }
            if (title != 0) {
                return context.getResources().getString(title);
            }
            return null;
        }
    }
}
