/*
 * A single page that fills one recycler view with one of eight kinds of YouTube content, chosen by
 * pageType: channels, categories, home playlists, three related sections, a comment header or a
 * featured playlist. loadContent dispatches on pageType and starts a YouTubeLoader, whose callback
 * field routes the result to a matching show method. Each show method releases the previous
 * adapter, builds a new one and attaches it, with a scroll listener for the lists. Channels,
 * categories and playlists need the shared executor, handler, context, listener, store and
 * accountInfo to be non-null; until then the work is recorded in the pending fields and replayed
 * by onReadyToLoad. Loaded flags keep pages 0 to 2 from loading twice, and refresh reloads only
 * pages whose flag is still false.
 */
package com.brivevio.caster.youtube.pages2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.adapters.ChannelsAdapter.Channel;
import com.brivevio.caster.hqcp.adapters.HQCPCommentAdapter;
import com.brivevio.caster.hqcp.adapters.HQCPSectionAdapter.Section;
import com.brivevio.caster.hqcp.addtoplaylist.LoadablePageFragment;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.youtube.loader.ChannelListAdapter;
import com.brivevio.caster.youtube.loader.CommentAdapter;
import com.brivevio.caster.youtube.loader.ItemAdapter;
import com.brivevio.caster.youtube.loader.VideoLoader;
import com.brivevio.caster.youtube.feed.YouTubeLoader;
import com.brivevio.caster.youtube.api.YouTubeParser;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The fields used below without a declaration here are inherited: rootView, context, executor,
 * handler, adapter, listener, pageType, relatedId, visible and primaryColor, as are the helpers
 * showContent, setProgress, createLayoutManager and isGridLayoutActive.
 */
public class HomeFragment extends LoadablePageFragment
{
    // -----------------------------------------------------------------------------------------------------------------
    // adapters
    // -----------------------------------------------------------------------------------------------------------------

    private VideoLoader featuredAdapter;
    /**
     * Created by populateCategories from the app's item base badges; unlike the other list
     * adapters, its scroll listener calls bindRange rather than prefetchRange.
     */
    private ChannelListAdapter categoryAdapter;
    /**
     * Built by showChannels for page type 0 from channel sections with duplicate ids removed.
     */
    private VideoLoader channelAdapter;
    /**
     * Built by populatePlaylists for page type 2, with one type-1 section per item base pair.
     */
    private VideoLoader playlistAdapter;
    /**
     * Section adapters for page types 3, 4 and 5, built with section codes 6, 7 and 8; each is
     * released and replaced when its loader reports, and all three are released in onDestroy.
     */
    private ItemAdapter firstSectionAdapter;
    /**
     * Built by showSecondSection even when the load came back empty, in which case a null result
     * is passed to its constructor.
     */
    private ItemAdapter secondSectionAdapter;
    /**
     * Built only for a non-null result; an empty load shows the error state and keeps any previous
     * adapter.
     */
    private ItemAdapter thirdSectionAdapter;

    // -----------------------------------------------------------------------------------------------------------------
    // layout managers
    // -----------------------------------------------------------------------------------------------------------------

    private LinearLayoutManager channelLayoutManager;
    /**
     * A manager is created anew on each loadContent call for its page type and read by the
     * matching scroll listener to find the visible range; while a manager is null, its listener
     * skips the idle prefetch.
     */
    private LinearLayoutManager categoryLayoutManager;
    private LinearLayoutManager playlistLayoutManager;
    private LinearLayoutManager featuredLayoutManager;

    // -----------------------------------------------------------------------------------------------------------------
    // adapter scroll states
    // -----------------------------------------------------------------------------------------------------------------

    private int channelScrollState;
    /**
     * Last scroll state each listener saw. They start at 0, which equals
     * RecyclerView.SCROLL_STATE_IDLE, so an idle report before any scrolling counts as unchanged
     * and is ignored.
     */
    private int categoryScrollState;
    private int playlistScrollState;
    private int featuredScrollState;

    // -----------------------------------------------------------------------------------------------------------------
    // header
    // -----------------------------------------------------------------------------------------------------------------

    private HQCPCommentAdapter headerAdapter;

    // -----------------------------------------------------------------------------------------------------------------
    // account
    // -----------------------------------------------------------------------------------------------------------------

    private YouTubeParser.IdFilters accountInfo;

    // -----------------------------------------------------------------------------------------------------------------
    // pending content
    // -----------------------------------------------------------------------------------------------------------------

    private YouTubeParser.MediaItem[] pendingChannels = null;
    /**
     * These fields, and pendingChannels above them, record work that could not run because a
     * dependency was still null; onReadyToLoad replays them and clears them.
     */
    private boolean pendingCategories = false;
    private boolean pendingPlaylists = false;

    // -----------------------------------------------------------------------------------------------------------------
    // loading listeners
    // -----------------------------------------------------------------------------------------------------------------

    private final YouTubeLoader.Callback mainLoadListener = new YouTubeLoader.Callback()
    {
        // The main page result only supplies channel ids. loadChannelDetails turns it into channel
        // items, either from the cache or through a second request, and showChannels receives
        // them. If the page or its results are null, the callback never fires and no adapter is
        // built.
        @Override
        public void onLoaded(final YouTubeParser.ResultPage page)
        {
            loadChannelDetails(executor, handler, adapter, accountInfo, context, page, new ChannelsCallback()
            {
                @Override
                public void onChannels(final YouTubeParser.MediaItem[] channels)
                {
                    showChannels(channels);
                }
            });
        }

        @Override
        public void onEmpty()
        {
            // mainLoaded is set even on failure, so refresh does not retry. showContent
            // still runs so the page leaves its loading state.
            mainLoaded = true;
            showContent();
        }
    };

    /**
     * The section, header and featured listeners forward both outcomes to one show method each,
     * passing null for onEmpty so that the show method decides how an empty load is displayed.
     */
    private final YouTubeLoader.Callback firstSectionListener = new YouTubeLoader.Callback()
    {
        @Override
        public void onLoaded(final YouTubeParser.ResultPage result)
        {
            showFirstSection(result);
        }

        @Override
        public void onEmpty()
        {
            // showFirstSection builds nothing for null but still calls showContent, so an empty
            // first section leaves the list as it was.
            showFirstSection((YouTubeParser.ResultPage) null);
        }
    };

    private final YouTubeLoader.Callback secondSectionListener = new YouTubeLoader.Callback()
    {
        @Override
        public void onLoaded(final YouTubeParser.ResultPage result)
        {
            showSecondSection(result);
        }

        @Override
        public void onEmpty()
        {
            // showSecondSection has no null check, so the empty case still builds an ItemAdapter
            // with a null result.
            showSecondSection(null);
        }
    };

    private final YouTubeLoader.Callback thirdSectionListener = new YouTubeLoader.Callback()
    {
        @Override
        public void onLoaded(final YouTubeParser.ResultPage result)
        {
            showThirdSection(result);
        }

        @Override
        public void onEmpty()
        {
            // A null third section goes to showError.
            showThirdSection(null);
        }
    };

    private final YouTubeLoader.Callback headerListener = new YouTubeLoader.Callback()
    {
        @Override
        public void onLoaded(final YouTubeParser.ResultPage result)
        {
            showHeader(result);
        }

        @Override
        public void onEmpty()
        {
            // showHeader shows the error state both for a null result and when the app has no
            // channel bundle.
            showHeader(null);
        }
    };

    private final YouTubeLoader.Callback playlistLoadListener = new YouTubeLoader.Callback()
    {
        @Override
        public void onLoaded(final YouTubeParser.ResultPage result)
        {
            showFeatured(result);
        }

        @Override
        public void onEmpty()
        {
            // showFeatured treats null as an error, the same as a missing dependency.
            showFeatured(null);
        }
    };

    // -----------------------------------------------------------------------------------------------------------------
    // loaded tracking
    // -----------------------------------------------------------------------------------------------------------------

    private boolean mainLoaded = false;
    /**
     * Loaded flags for page types 0, 1 and 2. They are reset in onCreateView and set before
     * loading starts, so a later load only comes through refresh while a flag is false.
     * populateCategories clears categoriesLoaded again when it has to defer.
     */
    private boolean categoriesLoaded = false;
    private boolean playlistsLoaded = false;

    // -----------------------------------------------------------------------------------------------------------------
    // scroll listeners
    // -----------------------------------------------------------------------------------------------------------------

    private final RecyclerView.OnScrollListener featuredScrollListener = new RecyclerView.OnScrollListener()
    {
        // Acts only on transitions. Any non-idle state, such as dragging or settling, pauses the
        // adapter's pending requests, and a return to idle prefetches exactly the visible range.
        // For example, stopping with positions 4 to 9 on screen calls prefetchRange(4, 9). With an
        // empty list both positions are RecyclerView.NO_POSITION.
        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState)
        {
            final int previous = featuredScrollState;

            if (newState != previous)
            {
                // update latest scroll state
                featuredScrollState = newState;

                // handle state change
                if (featuredAdapter != null)
                {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    {
                        // abort remaining requests
                        featuredAdapter.pause();
                    }
                    else if (featuredLayoutManager != null)
                    {
                        featuredAdapter.prefetchRange(featuredLayoutManager.findFirstVisibleItemPosition(),
                                featuredLayoutManager.findLastVisibleItemPosition());
                    }
                }
            }
        }
    };

    private final RecyclerView.OnScrollListener categoryScrollListener = new RecyclerView.OnScrollListener()
    {
        // Same transition logic as the featured listener, but on idle it calls bindRange on the
        // ChannelListAdapter instead of prefetchRange.
        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState)
        {
            final int previous = categoryScrollState;

            if (newState != previous)
            {
                // update latest scroll state
                categoryScrollState = newState;

                // handle state change
                if (categoryAdapter != null)
                {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    {
                        // abort remaining requests
                        categoryAdapter.pause();
                    }
                    else if (categoryLayoutManager != null)
                    {
                        categoryAdapter.bindRange(categoryLayoutManager.findFirstVisibleItemPosition(),
                                categoryLayoutManager.findLastVisibleItemPosition());
                    }
                }
            }
        }
    };

    private final RecyclerView.OnScrollListener channelScrollListener = new RecyclerView.OnScrollListener()
    {
        // Same as the featured listener, driven by channelLayoutManager for page type 0.
        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState)
        {
            final int previous = channelScrollState;

            if (newState != previous)
            {
                // update latest scroll state
                channelScrollState = newState;

                // handle state change
                if (channelAdapter != null)
                {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    {
                        // abort remaining requests
                        channelAdapter.pause();
                    }
                    else if (channelLayoutManager != null)
                    {
                        channelAdapter.prefetchRange(channelLayoutManager.findFirstVisibleItemPosition(),
                                channelLayoutManager.findLastVisibleItemPosition());
                    }
                }
            }
        }
    };

    private final RecyclerView.OnScrollListener playlistScrollListener = new RecyclerView.OnScrollListener()
    {
        // Same as the featured listener, driven by playlistLayoutManager for page type 2.
        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState)
        {
            final int previous = playlistScrollState;

            if (newState != previous)
            {
                // update latest scroll state
                playlistScrollState = newState;

                // handle state change
                if (playlistAdapter != null)
                {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    {
                        // abort remaining requests
                        playlistAdapter.pause();
                    }
                    else if (playlistLayoutManager != null)
                    {
                        playlistAdapter.prefetchRange(playlistLayoutManager.findFirstVisibleItemPosition(),
                                playlistLayoutManager.findLastVisibleItemPosition());
                    }
                }
            }
        }
    };

    // -----------------------------------------------------------------------------------------------------------------
    // ui callbacks
    // -----------------------------------------------------------------------------------------------------------------

    private final HQCPCommentAdapter.ItemListener headerCallback = new HQCPCommentAdapter.ItemListener()
    {
        // Selecting a header comment has no effect on this page.
        @Override
        public void onItemSelected(final FeedJson.Comment comment)
        {

        }

        @Override
        public void onListChanged()
        {
            // build an item from the account bundle and open it
            final YouTubeParser.ChannelBundle accountBundle = ((ExtendedApp) context.getApplicationContext()).getChannelBundle();
            final FeedJson.MediaItem item = new FeedJson.MediaItem();
            item.title = accountBundle.branding.title;
            item.channelId = accountBundle.branding.id;
            item.defaultThumb = accountBundle.branding.channelIconHD;
            item.mediumThumb = accountBundle.branding.channelIconHD;
            item.largeThumb = accountBundle.branding.channelIconHD;
            item.bannerImage = context.getResources().getBoolean(R.bool.isTablet) ?
                    accountBundle.branding.tabletBanner : accountBundle.branding.mobileBanner;
            // The built item reaches the page listener through onItemHidden.
            listener.onItemHidden(item);
        }
    };

    /**
     * Passed to each list adapter built here. When an adapter reports onDone, the page leaves its
     * loading state through showContent; the lists are hidden before their adapters are attached.
     */
    private final PageFragment.Callback adapterCallback = new PageFragment.Callback()
    {
        @Override
        public void onDone()
        {
            showContent();
        }
    };

    // -----------------------------------------------------------------------------------------------------------------
    // page fragment methods
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onReadyToLoad()
    {
        // check pending adapters
        if (pendingChannels != null)
        {
            // Replays deferred work in a fixed order: channels, then categories, then playlists.
            // showChannels gets back the exact array it stored, and each pending marker is cleared
            // after its call.
            showChannels(pendingChannels);
            pendingChannels = null;
        }

        if (pendingCategories)
        {
            populateCategories();
            pendingCategories = false;
        }

        if (pendingPlaylists)
        {
            populatePlaylists();
            pendingPlaylists = false;
        }
    }

    @Override
    public SettingsStore createAdapter(final ExtendedApp app)
    {
        // store account information
        accountInfo = app.getIdFilters();

        // accountInfo is captured before the store is returned. The show methods check that it is
        // non-null before building any list, and every loader call receives it.
        return app.getYoutubeStore();
    }

    @Override
    public void onDestroy()
    {
        // Releases the category, channel, playlist, section and header adapters. Each one is
        // null-checked because a page builds only the adapters for its own type.
        super.onDestroy();

        // destroy adapters
        if (categoryAdapter != null)
        {
            categoryAdapter.release();
        }

        if (channelAdapter != null)
        {
            channelAdapter.release();
        }

        if (playlistAdapter != null)
        {
            playlistAdapter.release();
        }

        if (firstSectionAdapter != null)
        {
            firstSectionAdapter.release();
        }

        if (secondSectionAdapter != null)
        {
            secondSectionAdapter.release();
        }

        if (thirdSectionAdapter != null)
        {
            thirdSectionAdapter.release();
        }

        if (headerAdapter != null)
        {
            headerAdapter.release();
        }
    }

    /**
     * Inserts or updates a comment in the header adapter. A null comment, or a page that has no
     * header adapter yet, is dropped without effect.
     */
    public void addComment(final FeedJson.Comment comment)
    {
        if (comment != null)
        {
            if (headerAdapter != null)
            {
                headerAdapter.upsertComment(comment);
            }
        }
    }

    @Override
    public void setListener(final PageFragment.Listener listener, final int pageType)
    {
        // Pushes the new listener into adapters already built, since they were given the old one
        // at construction. The header adapter gets headerCallback instead, which reads the
        // listener field when it is invoked.
        super.setListener(listener, pageType);

        if (categoryAdapter != null)
        {
            categoryAdapter.setChannelListener(listener);
        }

        if (channelAdapter != null)
        {
            channelAdapter.setListener(listener);
        }

        if (playlistAdapter != null)
        {
            playlistAdapter.setListener(listener);
        }

        if (firstSectionAdapter != null)
        {
            firstSectionAdapter.setListener(listener);
        }

        if (secondSectionAdapter != null)
        {
            secondSectionAdapter.setListener(listener);
        }

        if (thirdSectionAdapter != null)
        {
            thirdSectionAdapter.setListener(listener);
        }

        if (headerAdapter != null)
        {
            headerAdapter.setItemListener(headerCallback);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // The loaded flags are reset because a new view has no adapters, so each page type loads
        // afresh.
        super.onCreateView(inflater, container, savedInstanceState);

        // reset loaded tracking
        mainLoaded = false;
        categoriesLoaded = false;
        playlistsLoaded = false;

        if (savedInstanceState != null)
        {
            // Restores the visibility saved by onSaveInstanceState under the same key; pages 1 and
            // 2 only populate while visible is true.
            if (savedInstanceState.containsKey("isPageVisible"))
            {
                visible = savedInstanceState.getBoolean("isPageVisible");
            }
        }

        // load initial content
        loadContent();

        // rootView comes from the super call; loadContent does nothing while it is null.
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle savedState)
    {
        // The key must match the one read in onCreateView.
        super.onSaveInstanceState(savedState);

        // store page visibility
        savedState.putBoolean("isPageVisible", visible);
    }

    @Override
    protected void refresh()
    {
        // Only page types 0 to 2 track a loaded flag, so only they reload here, and only while
        // that flag is false. For example, a category page created while invisible skips
        // populating, then populates on a later refresh once visible is true.
        if (pageType == 0 || pageType == 1 || pageType == 2)
        {
            // add pending content if not yet loaded
            if ((pageType == 0 && !mainLoaded) || (pageType == 1 && !categoriesLoaded) ||
                    (pageType == 2 && !playlistsLoaded))
            {
                loadContent();
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // private methods
    // -----------------------------------------------------------------------------------------------------------------

    private void loadContent()
    {
        // Each case sets a layout manager on the shared recycler view and starts the load for its
        // page. The numeric loader arguments are passed through as they stand for YouTubeLoader to
        // use. A pageType outside 0 to 7 only gets the progress call.
        if (rootView != null)
        {
            // get the recycler view
            final SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            // Every page except the channel page binds progress in the primary color.
            if (pageType != 0)
            {
                // bind the page info
                setProgress(primaryColor);
            }

            if (pageType == 0)
            {
                // create and set the layout manager
                channelLayoutManager = createLayoutManager(context);
                listView.setLayoutManager(channelLayoutManager);

                // hide the loading
                ((ProgressBar)rootView.findViewById(R.id.hqcp_fragment_page_loading)).setVisibility(View.GONE);

                // only populate if not yet loaded
                if (!mainLoaded)
                {
                    // mainLoaded is set before the request, so a second loadContent before the
                    // reply does not start another one; the main listener sets it again on empty.
                    mainLoaded = true;

                    // the content has never been loaded before
                    new YouTubeLoader(context, mainLoadListener).load(adapter, (byte) 0, null, 100, null, null,
                            false, accountInfo, true, executor, handler);
                }
            }
            else if (pageType == 1)
            {
                // create and set the layout manager
                categoryLayoutManager = createLayoutManager(context);
                listView.setLayoutManager(categoryLayoutManager);

                // hide the loading
                ((ProgressBar)rootView.findViewById(R.id.hqcp_fragment_page_loading)).setVisibility(View.GONE);

                // The flag is set before populateCategories, which clears it again if it has to
                // defer; an invisible page waits for a later loadContent through refresh.
                if (visible && !categoriesLoaded)
                {
                    categoriesLoaded = true;
                    populateCategories();
                }
            }
            else if (pageType == 2)
            {
                // create and set the layout manager
                playlistLayoutManager = createLayoutManager(context);
                listView.setLayoutManager(playlistLayoutManager);

                // hide the loading
                ((ProgressBar)rootView.findViewById(R.id.hqcp_fragment_page_loading)).setVisibility(View.GONE);

                // populatePlaylists does not clear playlistsLoaded when it defers; it relies on
                // pendingPlaylists and onReadyToLoad instead.
                if (visible && !playlistsLoaded)
                {
                    playlistsLoaded = true;
                    populatePlaylists();
                }
            }
            else if (pageType == 3)
            {
                // set the layout manager
                listView.setLayoutManager(createLayoutManager(context));

                // load the first section
                new YouTubeLoader(context, firstSectionListener)
                        .load(adapter, (byte) 6, relatedId, 16, null, null, false, accountInfo, true, executor, handler);
            }
            else if (pageType == 4)
            {
                // set the layout manager
                listView.setLayoutManager(createLayoutManager(context));

                // load the second section
                new YouTubeLoader(context, secondSectionListener)
                        .load(adapter, (byte) 6, relatedId, 15, null, null, false, accountInfo, true, executor, handler);
            }
            else if (pageType == 5)
            {
                // set the layout manager
                listView.setLayoutManager(createLayoutManager(context));

                // load the third section
                new YouTubeLoader(context, thirdSectionListener)
                        .load(adapter, (byte) 6, relatedId, 21, null, null, false, accountInfo, true, executor, handler);
            }
            else if (pageType == 6)
            {
                // create the layout manager
                final LinearLayoutManager layoutManager = createLayoutManager(context);

                // A null context leaves resources null, which skips the grid setup and uses the
                // manager as it is.
                final Resources resources = context != null ? context.getResources() : null;

                // The cast below assumes that isGridLayoutActive returns true only for a
                // GridLayoutManager.
                if ((resources != null) && isGridLayoutActive(layoutManager, resources))
                {
                    final boolean isExtraLarge = resources.getBoolean(R.bool.isExtraLarge);

                    // set the span size lookup
                    ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
                    {
                        @Override
                        public int getSpanSize(final int position)
                        {
                            // The first item spans 3 columns on extra-large screens and 2
                            // otherwise, and each other item takes one. For example, on an
                            // extra-large grid, position 0 returns 3 and position 5 returns 1.
                            return position == 0 ? (isExtraLarge ? 3 : 2) : 1;
                        }
                    });
                }

                // set the layout manager
                listView.setLayoutManager(layoutManager);

                // now load the header content
                new YouTubeLoader(context, headerListener)
                        .load(adapter, (byte) 6, relatedId, 27, null, null, false, accountInfo, true, executor, handler);
            }
            else if (pageType == 7)
            {
                // load the featured videos
                featuredLayoutManager = createLayoutManager(context);

                // set the layout manager
                listView.setLayoutManager(featuredLayoutManager);

                // now load the content
                final YouTubeLoader mainLoader = new YouTubeLoader(context, playlistLoadListener);
                // The featured playlist id is the first badge value of the app's item base.
                final YouTubeParser.ItemBase base = ((ExtendedApp) context.getApplicationContext()).getItemBase();
                final String playlistId = base != null ? base.getFirstBadgeValue() : null;

                // With no playlist id, no load starts, so playlistLoadListener is never called for
                // this page.
                if (playlistId != null)
                {
                    mainLoader.load(adapter, (byte) 6, playlistId, 21, null, null, false, accountInfo, true, executor, handler);
                }
            }
        }
    }

    /**
     * Static, so it only reaches what it is handed. It first tries the cached channel details and
     * falls back to a request for the page's channel ids. With a null page or null results nothing
     * happens and the callback is never called.
     */
    private static void loadChannelDetails(final ExecutorService executor, final Handler handler, final SettingsStore adapter,
                                           final YouTubeParser.IdFilters accountInfo, final Context context,
                                           final YouTubeParser.ResultPage page, final ChannelsCallback callback)
    {
        if ((page != null) && (page.results != null))
        {
            boolean loaded = false;

            // The cache lives in its own SettingsStore under the key data; find is checked first
            // so getString is only read when an entry exists.
            final SettingsStore store = new SettingsStore(context,
                    "youtube_home_channel_details", true, (byte) 0);
            final Object jsonTemp = store.find("data", true);
            final String json = jsonTemp != null ? store.getString("data", true) : null;
            JSONArray tempArray = null;

            if (json != null)
            {
                try
                {
                    // A cache that fails to parse is treated like a missing one and falls through
                    // to the request below.
                    tempArray = new JSONArray(json);
                }
                catch (final JSONException ignored)
                {

                }

                if (tempArray != null)
                {
                    final YouTubeParser.MediaItem[] tempItems = YouTubeParser.parseMediaItems(tempArray);

                    // Only a non-empty parsed array counts as a cache hit; an empty one triggers a
                    // new request.
                    if ((tempItems != null) && (tempItems.length > 0))
                    {
                        loaded = true;

                        if (callback != null)
                        {
                            callback.onChannels(tempItems);
                        }
                    }
                }
            }

            if (!loaded)
            {
                // Builds a comma-separated id list, with the last id appended outside the loop so
                // there is no trailing comma; at least one result is expected. For example, ids A,
                // B, C become A,B,C.
                final int count = page.results.length;
                final StringBuilder commaIds = new StringBuilder();

                for (int i = 0; i < count - 1; i++)
                {
                    commaIds.append(page.results[i].channelId).append(",");
                }

                commaIds.append(page.results[count - 1].channelId);

                final YouTubeLoader.Callback listener = new YouTubeLoader.Callback()
                {
                    @Override
                    public void onLoaded(final YouTubeParser.ResultPage result)
                    {
                        // The fresh results are serialized and written to the cache on a new
                        // single-thread executor, and the callback gets the results without
                        // waiting for that write.
                        final Runnable r2 = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // save the json array
                                new SettingsStore(context, "youtube_home_channel_details",
                                        true, (byte) 0).putString("data",
                                        YouTubeParser.serializeMediaItems(result.results), -1L);
                            }
                        };

                        final ExecutorService e2 = Executors.newSingleThreadExecutor();
                        e2.execute(r2);

                        if (callback != null)
                        {
                            callback.onChannels(result.results);
                        }
                    }

                    @Override
                    public void onEmpty()
                    {
                        if (callback != null)
                        {
                            // An empty reply passes null, which showChannels accepts without
                            // building anything.
                            callback.onChannels(null);
                        }
                    }
                };

                new YouTubeLoader(context, listener).load(adapter, (byte) 6, commaIds.toString(),
                        7, null, null, false, accountInfo, false, executor, handler);
            }
        }
    }

    private void showFirstSection(final YouTubeParser.ResultPage result)
    {
        // A null result builds nothing but still calls showContent, so the page leaves its loading
        // state with whatever list it had.
        if (result != null)
        {
            final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            if (firstSectionAdapter != null)
            {
                // dispose of previous adapter
                firstSectionAdapter.release();
            }

            // A null results array is replaced by an empty one before ItemAdapter sees it.
            if (result.results == null)
            {
                result.results = new YouTubeParser.MediaItem[0];
            }

            // create the section adapter
            firstSectionAdapter = new ItemAdapter(context, result, listener, (byte) 6,
                    relatedId, adapter, accountInfo, primaryColor, executor, handler);
            recyclerView.setAdapter(firstSectionAdapter);
        }

        showContent();
    }

    private void showSecondSection(final YouTubeParser.ResultPage result)
    {
        // Unlike the other show methods, there is no null check here: a null result from onEmpty
        // still goes into a new ItemAdapter, and showContent always runs.
        final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if (secondSectionAdapter != null)
        {
            // dispose of previous adapter
            secondSectionAdapter.release();
        }

        // create the section adapter
        secondSectionAdapter = new ItemAdapter(context, result, listener, (byte) 7,
                relatedId, adapter, accountInfo, primaryColor, executor, handler);
        recyclerView.setAdapter(secondSectionAdapter);

        showContent();
    }

    private void showThirdSection(final YouTubeParser.ResultPage result)
    {
        // Only a non-null result replaces the adapter; otherwise the page shows the error state
        // and keeps any previous adapter.
        if (result != null)
        {
            final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            if (thirdSectionAdapter != null)
            {
                // dispose of previous adapter
                thirdSectionAdapter.release();
            }

            // create the section adapter
            thirdSectionAdapter = new ItemAdapter(context, result, listener, (byte) 8,
                    relatedId, adapter, accountInfo, primaryColor, executor, handler);
            recyclerView.setAdapter(thirdSectionAdapter);

            showContent();
        }
        else
        {
            showError();
        }
    }

    private void showHeader(final YouTubeParser.ResultPage result)
    {
        // Needs both a result and the app's channel bundle. The next page token and the branding's
        // profile color seed the CommentAdapter, and headerCallback handles its list changes.
        if (result != null)
        {
            final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            if (headerAdapter != null)
            {
                headerAdapter.release();
            }

            final YouTubeParser.ChannelBundle accountBundle = ((ExtendedApp) context.getApplicationContext()).getChannelBundle();

            if (accountBundle != null)
            {
                // create the header adapter
                headerAdapter = new CommentAdapter(executor, handler, context, result, result.nextPageToken,
                        accountBundle.branding.profileColor, accountBundle.branding, headerCallback);
                recyclerView.setAdapter(headerAdapter);
                showContent();
            }
            else
            {
                showError();
            }
        }
        else
        {
            showError();
        }
    }

    private void showFeatured(final YouTubeParser.ResultPage result)
    {
        // A missing dependency or a null result shows the error state. A non-null but empty
        // results array builds no adapter and shows no error, so the page stays as it is.
        if ((executor != null) && (handler != null) && (context != null) && (listener != null) &&
                (adapter != null) && (accountInfo != null) && (result != null) && (result.results != null))
        {
            final SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

            if (result.results.length > 0)
            {
                // The list is hidden and its scroll listeners replaced before the new adapter is
                // attached, so only featuredScrollListener reacts; adapterCallback then calls
                // showContent.
                if (featuredAdapter != null)
                {
                    featuredAdapter.release();
                }

                // make the list view invisible until loaded
                listView.setVisibility(View.INVISIBLE);

                // add adapter
                featuredAdapter = new VideoLoader(executor, handler, context, result, listener,
                        adapter, accountInfo, adapterCallback);

                // clear on scroll listeners
                listView.clearOnScrollListeners();

                // add the scroll listener
                listView.addOnScrollListener(featuredScrollListener);

                // set the adapter
                listView.setAdapter(featuredAdapter);
            }
        }
        else
        {
            showError();
        }
    }

    private void showChannels(final YouTubeParser.MediaItem[] items)
    {
        // When a dependency is missing, the items are stored in pendingChannels for onReadyToLoad
        // instead of showing an error.
        final SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        if ((executor != null) && (handler != null) && (context != null) && (listener != null) &&
                (adapter != null) && (accountInfo != null))
        {
            if (items != null)
            {
                final int len = items.length;

                final ArrayList<Section> sectionList = new ArrayList<>();
                Section tempSection;

                // Removes duplicate channel ids and keeps the first occurrence: ids X, Y, X yield
                // two sections, X then Y. containsChannel returns false for a null id, so all
                // items without a channel id are kept. Each check scans the list built so far, so
                // the cost grows with the square of the item count.
                for (int i = 0; i < len; i++)
                {
                    if (!containsChannel(sectionList, items[i].channelId))
                    {
                        // create section
                        tempSection = new Section();
                        // Type 0 sections store the default thumbnail in id, the uploads playlist
                        // in link and the channel id in key, which containsChannel compares.
                        tempSection.type = 0;
                        tempSection.id = items[i].defaultThumb;
                        tempSection.title = items[i].title;
                        tempSection.link = items[i].uploadsPlaylistId;
                        tempSection.key = items[i].channelId; // store channel id
                        sectionList.add(tempSection);
                    }
                }

                final int newLen = sectionList.size();
                final Section[] sections = new Section[newLen];

                for (int i = 0; i < newLen; i++)
                {
                    sections[i] = sectionList.get(i);
                }

                // An empty section array leaves the current adapter and listeners in place.
                if (sections.length > 0)
                {
                    if (channelAdapter != null)
                    {
                        channelAdapter.release();
                    }

                    channelAdapter = new VideoLoader(executor, handler, context, sections, listener,
                            adapter, accountInfo, adapterCallback);

                    // clear on scroll listeners
                    listView.clearOnScrollListeners();

                    // add the scroll listener
                    listView.addOnScrollListener(channelScrollListener);

                    // set the adapter
                    listView.setAdapter(channelAdapter);

                    // The list is hidden after the adapter is attached, while the other lists are
                    // hidden before; showContent runs once the adapter reports onDone.
                    listView.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            // store channels to be used later
            pendingChannels = items;
        }
    }

    private void populateCategories()
    {
        if ((executor != null) && (handler != null) && (context != null) && (listener != null) &&
                (adapter != null) && (accountInfo != null))
        {
            final SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            // Each badge becomes a Channel with its value as the id and its label as the title.
            final YouTubeParser.ItemBase items = ((ExtendedApp) context.getApplicationContext()).getItemBase();

            if ((items != null) && (items.badges != null))
            {
                final int count = items.badges.length;
                final Channel[] channels = new Channel[count];

                for (int i = 0; i < count; i++)
                {
                    channels[i] = new Channel();
                    channels[i].id = items.badges[i].value;
                    channels[i].title = items.badges[i].label;
                }

                // With no badges, the adapter and listeners stay as they were.
                if (channels.length > 0)
                {
                    if (categoryAdapter != null)
                    {
                        categoryAdapter.release();
                    }

                    // make the list view invisible until loaded
                    listView.setVisibility(View.INVISIBLE);

                    // add adapter
                    categoryAdapter = new ChannelListAdapter(executor, handler, context, channels,
                            listener, adapter, accountInfo, adapterCallback);

                    // clear on scroll listeners
                    listView.clearOnScrollListeners();

                    // add the scroll listener
                    listView.addOnScrollListener(categoryScrollListener);

                    // set the adapter
                    listView.setAdapter(categoryAdapter);
                }
            }
        }
        else
        {
            // store pending categories
            categoriesLoaded = false;
            // categoriesLoaded is cleared together with this flag so that refresh can also retry
            // the load.
            pendingCategories = true;
        }
    }

    /**
     * Builds one type-1 section per home data playlist. When dependencies are missing,
     * pendingPlaylists is set for onReadyToLoad.
     */
    private void populatePlaylists()
    {
        // Each pair's value becomes the section title and its label the link. An empty pairs array
        // still replaces the adapter with an empty one, while the category and channel paths skip
        // empty input.
        if ((executor != null) && (handler != null) && (context != null) && (listener != null) &&
                (adapter != null) && (accountInfo != null))
        {
            final SupportRecyclerView listView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final YouTubeParser.ItemBase items = ((ExtendedApp) context.getApplicationContext()).getItemBase();

            if ((items != null) && (items.pairs != null))
            {
                final int count = items.pairs.length;
                final Section[] sections = new Section[count];

                for (int i = 0; i < count; i++)
                {
                    sections[i] = new Section();
                    sections[i].type = 1;
                    sections[i].title = items.pairs[i].value;
                    sections[i].link = items.pairs[i].label;
                }

                if (playlistAdapter != null)
                {
                    playlistAdapter.release();
                }

                // make the list view invisible until loaded
                listView.setVisibility(View.INVISIBLE);

                // add adapter
                playlistAdapter = new VideoLoader(executor, handler, context, sections,
                        listener, adapter, accountInfo, adapterCallback);

                // clear on scroll listeners
                listView.clearOnScrollListeners();

                // add the scroll listener
                listView.addOnScrollListener(playlistScrollListener);

                // set the adapter
                listView.setAdapter(playlistAdapter);
            }
        }
        else
        {
            // store pending playlists
            pendingPlaylists = true;
        }
    }

    /**
     * Shows the error state: the content is unlocked, the list hidden and the no-results text set.
     */
    private void showError()
    {
        // showContent runs first, so the loading state ends even when rootView is null and the
        // rest is skipped.
        showContent();

        if (rootView != null)
        {
            final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final TextView noResultsText = (TextView) rootView.findViewById(R.id.hqcp_fragment_no_results);

            if ((recyclerView != null) && (noResultsText != null))
            {
                recyclerView.setVisibility(View.GONE);
                // With no context, the text is set to an empty string instead of the resource.
                noResultsText.setText(context != null ? context.getResources().getString(R.string.generic_no_results) : "");
            }
        }
    }

    /**
     * Scans the sections in order and compares each key to id. A null list or a null id returns
     * false, and sections with a null key never match.
     */
    private static boolean containsChannel(final ArrayList<Section> sections, final String id)
    {
        boolean found = false;

        if ((sections != null) && (id != null))
        {
            final int len = sections.size();

            for (int i = 0; i < len; i++)
            {
                Section tempSection = sections.get(i);

                if ((tempSection.key != null) && tempSection.key.equals(id))
                {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Receives the channel items from loadChannelDetails, either parsed from the cache or fresh
     * from the loader; null means the detail request came back empty.
     */
    private interface ChannelsCallback
    {
        void onChannels(final YouTubeParser.MediaItem[] channels);
    }
}
