/*
 * Hosts a two-page pager, with a videos list and a users list, for one Vimeo group named by
 * feedName. bindAdapter first tries the group info cached in the settings store under "group_bas_"
 * plus the feed name, and calls applyGroup at once if it parses. Otherwise it hides the pager, and
 * GroupLoader fetches the group on a new thread, derives its branding and a tab color from the
 * header image, and posts applyGroup back to handler with saving on. applyGroup puts the group on
 * the application object, builds a new TabsAdapter, colors the tabs and calls reload; loadData
 * attaches the current adapter to the view pager. The listener is notified once, when the videos
 * page first reports results through tabListener.
 */
package com.brivevio.caster.vimeo.browse;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.SectionPagerFragment;
import com.brivevio.caster.hqcp.json.FeedJson.ChannelInfo;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.RequestState;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/*
    Holder fragment for multiple vimeo feeds
 */
public class VimeoTabsFragment extends SectionPagerFragment {
    /**
     * Tab descriptors returned by getTabs. TabsAdapter itself always serves two pages, videos at 0
     * and users at 1.
     */
    private static final LoadablePageFragment.PageArgs[] tabs = {
        new LoadablePageFragment.PageArgs((byte) 0, R.string.videos, R.drawable.vector_video_album),
        new LoadablePageFragment.PageArgs((byte) 1, R.string.users, R.drawable.vector_group)
    };
    private final Handler handler = new Handler();
    private VimeoTabsFragment.TabsAdapter adapter;
    /**
     * Set in createAdapter and read by applyGroup and GroupLoader; GroupLoader does nothing while
     * it is null.
     */
    private Context context7;
    private boolean loaded2 = false;
    /**
     * Given to the videos page as its page listener; loaded2 turns its first onDone into a single
     * notifyListener call.
     */
    private final PageFragment.Callback tabListener = new PageFragment.Callback() {
        @Override
        public void onDone() {
            if(!loaded2) {
                notifyListener();
                loaded2 = true;
            }
        }
    };

    @Override
    public LoadablePageFragment.PageArgs[] getTabs() {
        return tabs;
    }

    @Override
    public SettingsStore createAdapter(ExtendedApp app, Context context) {
        context7 = context;
        return app.getVimeoStore();
    }

    @Override
    public void bindAdapter(SettingsStore settingsStore, View view, String feedName) {
        if(view != null) {
            // This is the same key applyGroup writes, so a group fetched once is reused on the
            // next bind for that feed name.
            String key = "group_bas_" + feedName;
            boolean didLoadFromJson = false;

            // Use the cached group info if present, otherwise fetch it in the background
            if(settingsStore.find(key, false) != null) {
                String json = settingsStore.getString(key, false);

                // A parse error leaves didLoadFromJson false, so the group is fetched instead. An
                // exception from applyGroup is swallowed after the flag is set, so it does not
                // cause a fetch.
                try {
                    VimeoJsonParser.BrandedGroup branded = VimeoJsonParser.parseBrandedGroup(new JSONObject(json));
                    if(branded != null) {
                        didLoadFromJson = true;
                        try {
                            applyGroup(settingsStore, feedName, branded, false);
                        } catch (Exception exception) {
                        }
                    }
                } catch (Exception exception) {
                }
            }

            if(!didLoadFromJson) {
                // loadData makes the pager visible again.
                viewPager.setVisibility(View.INVISIBLE);
                VimeoTabsFragment.GroupLoader loader = new VimeoTabsFragment.GroupLoader(feedName, settingsStore);
                Executors.newSingleThreadExecutor().execute(loader);
            }
        }
    }

    @Override
    public void loadData() {
        // Keeps two pages on each side alive, which covers both pages of the adapter, so neither
        // is destroyed when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * save is true only for freshly fetched groups, so a group read from the cache is not written
     * back. Each call replaces the adapter, which rebuilds the pages with this group's id and
     * profile color.
     */
    private void applyGroup(SettingsStore store, String groupId, VimeoJsonParser.BrandedGroup group, boolean save) {
        if(group != null) {
            if(save) {
                String key = "group_bas_" + groupId;
                JSONObject channelInfo = VimeoJsonParser.brandedGroupToJson(group);
                if(channelInfo != null) {
                    store.putString(key, channelInfo.toString(), -4L);
                }
            }

            ((ExtendedApp)context7.getApplicationContext()).setBrandedGroup(group);
            adapter = new VimeoTabsFragment.TabsAdapter(context7, getChildFragmentManager(), groupId, listener, group.branding.profileColor, tabListener, bottomPadding);
            setTabsColor(group.branding.profileColor, group.branding.profileSchemeIsDark);
            reload();
        }
    }

    public void setAccentColor(int color) {
        bottomPadding = color;
        if(adapter != null) {
            adapter.setIndex(bottomPadding);
        }
    }

    /**
     * Runs off the main thread. It only builds a BrandedGroup, and leaves every fragment and view
     * change to applyGroup, which it posts through handler.
     */
    private class GroupLoader implements Runnable {
        private final String groupId;
        private final SettingsStore settings;

        GroupLoader(String groupId, SettingsStore store) {
            super();
            this.groupId = groupId;
            this.settings = store;
        }

        @Override
        public void run() {
            if(context7 != null) {
                VimeoFeedLoader loader = new VimeoFeedLoader(context7);
                // Builds a type 8 request for the group id, fetches one page and uses its first
                // group entry. A missing request, result or group ends the task without any
                // change.
                loader.buildRequest(settings, (byte) 8, groupId, null, null, false);
                RequestState rs = loader.getRequest();

                if(rs != null) {
                    VimeoJsonParser.ResultPage results = VimeoFeedLoader.fetchPage(context7, settings, rs, null, "", null);
                    if(results != null && results.groups != null && results.groups.length > 0) {
                        VimeoJsonParser.GroupDetails details = results.groups[0];

                        if(details != null) {
                            // Branding comes from the group details: both banners use the header
                            // image, the icon prefers the large thumbnail over the default one,
                            // and profileColorAlt takes the subscriber count.
                            final VimeoJsonParser.BrandedGroup branded = new VimeoJsonParser.BrandedGroup();
                            branded.group = details;
                            branded.branding = new ChannelInfo();
                            branded.branding.id = details.id;
                            branded.branding.title = details.name;
                            branded.branding.description = details.description;
                            branded.branding.tabletBanner = details.headerImage;
                            branded.branding.mobileBanner = details.headerImage;
                            branded.branding.channelIconHD = ((details.largeThumb != null) ?
                                    details.largeThumb : details.defaultThumb);
                            branded.branding.profileColorAlt = details.subscriberCount;

                            // Take the tab color from the downloaded header image
                            if(details.headerImage != null && details.headerImage.length() > 0) {
                                try {
                                    File imagePath = new File(context7.getExternalCacheDir(), "img");

                                    if (!imagePath.exists()) {
                                        imagePath.mkdirs();
                                    }

                                    String hash = String.valueOf(details.headerImage.hashCode());
                                    File outPath = new File(imagePath, hash);
                                    outPath = ImageLoader.downloadToFile(((ExtendedApp) context7.getApplicationContext()).getHttpClient(), details.headerImage, outPath);

                                    if (outPath != null) {
                                        ThumbnailHelper.IconInfo info = ThumbnailHelper.getIconInfo(context7, "vimeo", outPath.getAbsolutePath(), (byte) 0);
                                        if(info != null) {
                                            branded.branding.profileColor = info.average;
                                            branded.branding.profileSchemeIsDark = info.iconBase == 0;
                                        }
                                    }
                                } catch (Exception exception) {
                                }
                            }
                            else {
                                // Without a header image the profile color is grey with a dark
                                // scheme.
                                branded.branding.profileColor = ViewUtils.resolveColor(context7.getResources(), R.color.negative_grey);
                                branded.branding.profileSchemeIsDark = true;
                            }

                            // applyGroup changes the fragment and its views, so it is posted to
                            // handler. save is true so the result is cached under the group key.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    applyGroup(settings, groupId, branded, true);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Serves the videos page at position 0 and the users page at every other position. Both pages
     * share one lazily created two-thread executor.
     */
    private static class TabsAdapter extends FragmentStatePagerAdapter {
        private ExecutorService executor;
        private VimeoListFragment videosPage;
        private VimeoListFragment2 usersPage;
        private final String groupId;
        private final int accentColor;
        private final PageFragment.Listener source;
        private final FragmentManager fragmentManager;
        private final Context context;
        private final PageFragment.Callback tabListener;
        private int index;

        @Override
        public CharSequence getPageTitle(int index) {
            return getTitle(index);
        }

        private ExecutorService getExecutor() {
            if(executor == null) {
                executor = Executors.newFixedThreadPool(2);
            }

            return executor;
        }

        TabsAdapter(Context context, FragmentManager manager, String groupId, PageFragment.Listener listener,
                    int accentColor, PageFragment.Callback tabListener, int index) {
            super(manager);
            this.context = context;
            this.source = listener;
            this.groupId = groupId;
            this.fragmentManager = manager;
            this.accentColor = accentColor;
            this.tabListener = tabListener;
            this.index = index;
        }

        @Override
        public Fragment getItem(int i) {
            // Keeps the page it created and wires it again with executor, listener and index every
            // time the pager asks for it.
            if(i == 0) {
                if(videosPage == null) {
                    videosPage = new VimeoListFragment();
                }
                videosPage.setExecutor(getExecutor());
                videosPage.setPageListener(tabListener);
                videosPage.setListener(source, index);
                return videosPage;
            }
            else {
                if(usersPage == null) {
                    usersPage = new VimeoListFragment2();
                }
                usersPage.setExecutor(getExecutor());

                usersPage.setListener(source, index);

                // The users page is told to load type 10 for this group, with the accent color, on
                // every getItem call.
                usersPage.load((byte) 10, groupId, null, accentColor, null,
                        null);
                return usersPage;
            }
        }

        /**
         * index becomes the bottom padding of both existing pages and is passed to their later
         * setListener calls.
         */
        public void setIndex(int index) {
            this.index = index;

            if(videosPage != null) {
                videosPage.setBottomPadding(index);
            }

            if(usersPage != null) {
                usersPage.setBottomPadding2(index);
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a state restore the pager can hand back fragments it recreated itself without
            // calling getItem. Each one is wired here the same way getItem wires new pages, so
            // restored pages get the same executor, listener and loading.
            Object item = super.instantiateItem(container, position);

            if(item instanceof VimeoListFragment2) {
                usersPage = (VimeoListFragment2) item;
                usersPage.setExecutor(getExecutor());

                usersPage.setListener(source, index);

                usersPage.load((byte) 10, groupId, null, accentColor, null,
                        null);
            }
            else if(item instanceof VimeoListFragment) {
                videosPage = (VimeoListFragment) item;
                videosPage.setExecutor(getExecutor());
                videosPage.setPageListener(tabListener);
                videosPage.setListener(source, index);
            }

            return item;
        }

        @Override
        public Parcelable saveState() {
            // Returns no state when the fragment manager holds no fragments. Any exception from
            // the superclass save becomes null, so the pager then has nothing to restore.
            if(fragmentManager != null) {
                List list = fragmentManager.getFragments();

                if(list == null || list.size() == 0) {
                    return null;
                }
            }

            try {
                return super.saveState();
            }
            catch (Exception e) {
                return null;
            }
        }

        /**
         * Position 0 is titled video_ucf, position 1 users, and any other position gets null; the
         * titles do not come from the tab descriptors.
         */
        public String getTitle(int position) {
            @StringRes int resource = 0;

            if (position == 0) {
                resource = R.string.video_ucf;
            } else if (position == 1) {
                resource = R.string.users;
            }

            return (resource != 0) ? context.getResources().getString(resource) : null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
