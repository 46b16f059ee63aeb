/*
 * shows one recycler-view page of the signed-in account: page type 0 loads the home video feed and
 * page type 1 loads the subscribed channels. The pager sets the page type, executor and handler,
 * and onCreateView then starts a FeedLoader with the matching listener. That listener caches the
 * result page in a field and passes it to showVideos or showSubscriptions, which swap in a new
 * adapter and fade the list in over the progress bar. Cached pages outlive the view, so a
 * recreated view shows them without loading again, and both adapters are released in onDestroy.
 */
package com.brivevio.caster.youtube.pages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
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
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.addtoplaylist.PageFragment;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.feed.FeedLoader;
import com.brivevio.caster.youtube.loader.SubscriptionAdapter;
import com.brivevio.caster.youtube.loader.VideoAdapter;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ViewUtils;

import java.util.concurrent.ExecutorService;

/**
 * a recycler view page that loads either the home feed or the subscriptions
 * of the signed in account.
 */
public class LoadablePageFragment extends PageFragment {

    /**
     * kept so the current adapter can be released when replaced or destroyed, and given a new
     * listener by setListener.
     */
    private VideoAdapter videoAdapter;
    private SubscriptionAdapter subscriptionAdapter;
    private View rootView;
    private Context context;
    /**
     * filled in onAttach, or by setPageType when that runs after attachment but before onAttach
     * has filled it.
     */
    private SettingsStore accountStore;
    /**
     * 0 loads the home feed and 1 the subscriptions; any other value makes onCreateView load
     * nothing.
     */
    private byte pageType;
    /**
     * saved and restored together with the page type, and reset to null by setPageType.
     */
    private String relevantId;
    /**
     * resolved once in onAttach; tints the loading indicator and is handed to VideoAdapter.
     */
    private int headerColor;
    /**
     * both come from the pager through setExecutor and are passed on to FeedLoader and to each
     * adapter.
     */
    private ExecutorService executor;
    private Handler handler;
    private YouTubeParser.IdFilters repository;
    /**
     * holds the value returned by the app's getYoutubeAccessToken and is passed to FeedLoader.
     */
    private String accountName;

    /**
     * set by the load listeners on success or failure; a failure stores an error page, so a
     * recreated view shows that page instead of requesting the feed again.
     */
    private YouTubeParser.ResultPage cachedHome;
    private YouTubeParser.ResultPage cachedSubscriptions;

    /**
     * the padding is stored for the next onCreateView and also applied at once when the view
     * already exists.
     */
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;

        if (rootView != null) {
            SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            if (recyclerView != null) {
                recyclerView.setBottomPadding(bottomPadding);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // the values are read back in onCreateView, where they override whatever setPageType
        // stored before the view was recreated.
        super.onSaveInstanceState(outState);

        // store the page type and the relevant id.
        outState.putByte("pageType", pageType);
        outState.putString("relevantId", relevantId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreateView and the show methods use the context, repository, account name and header
        // colour set here, so attachment must come first.
        this.context = context;
        ExtendedApp app = (ExtendedApp) context.getApplicationContext();
        this.accountStore = app.getYoutubeStore();
        this.repository = app.getIdFilters();
        Resources resources = context.getResources();
        this.headerColor = ViewUtils.resolveColor(resources, R.color.header_background);
        this.accountName = app.getYoutubeAccessToken();
    }

    @Override
    public void onDestroy() {
        // the cached result pages stay in their fields; only the adapters are released.
        super.onDestroy();
        if (videoAdapter != null) {
            videoAdapter.release();
        }
        if (subscriptionAdapter != null) {
            subscriptionAdapter.release();
        }
    }

    // sets the page type and clears the relevant id.
    public void setPageType(byte pageType) {
        // the pager calls this right after constructing the fragment, when context is still null;
        // accountStore is then filled later by onAttach.
        if (accountStore == null && context != null) {
            accountStore = ((ExtendedApp) context.getApplicationContext()).getYoutubeStore();
        }
        this.pageType = pageType;
        this.relevantId = null;
    }

    // sets the executor and handler used for page loading.
    public void setExecutor(ExecutorService executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    @Override
    public void setListener(Listener listener, int bottomPadding) {
        // adapters that already exist are switched to the new listener; adapters built later read
        // the listener field directly.
        super.setListener(listener, bottomPadding);
        if (videoAdapter != null) {
            videoAdapter.setListener(listener);
        }
        if (subscriptionAdapter != null) {
            subscriptionAdapter.setListener(listener);
        }
    }

    /**
     * marks the page with the error flag so both failure paths still cache a non-null page and
     * show it.
     */
    private static YouTubeParser.ResultPage emptyResult() {
        final YouTubeParser.ResultPage result = new YouTubeParser.ResultPage();
        result.error = true;
        return result;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflated without attaching; the fragment system adds the returned view to the container.
        rootView = inflater.inflate(R.layout.hqcp_fragment_loadable_page, container, false);
        final SupportRecyclerView recyclerView = (SupportRecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        // apply the bottom padding to the recycler view.
        recyclerView.setBottomPadding(bottomPadding);

        // set the layout manager. in a grid layout the first item spans several columns.
        if (context != null) {
            final android.content.res.Resources resources = context.getResources();
            // the layout manager is set here before any adapter, which the show methods rely on.
            final LinearLayoutManager layoutManager = createLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            if (isGridLayoutActive(layoutManager, resources)) {
                if (resources != null && isGridLayoutActive(layoutManager, resources)) {
                    final boolean modLarge = resources.getBoolean(R.bool.isExtraLarge);
                    ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // position 0 spans 3 columns on extra-large screens and 2 otherwise,
                            // every other item 1; e.g. on a non-extra-large grid item 0 takes 2
                            // spans and item 1 takes 1.
                            return (position == 0) ? (modLarge ? 3 : 2) : 1;
                        }
                    });
                }
            }
        }

        // load instance data
        if (savedInstanceState != null) {
            this.pageType = savedInstanceState.getByte("pageType");
            this.relevantId = savedInstanceState.getString("relevantId");
        }

        // styled before loading starts, so the indicator is tinted while the request runs.
        applyLoadingStyle();

        // load the page content, or show the cached page when it is already loaded.
        if (pageType == 0) {
            if (cachedHome == null) {
                final FeedLoader loader = new FeedLoader(context, accountName, homeLoadListener);
                // feed type 0 with no extra arguments; the result or failure reaches
                // homeLoadListener.
                loader.loadFeed((byte) 0, null, null, false, repository, handler, executor);
            } else {
                showVideos(cachedHome);
            }
        } else if (pageType == 1) {
            // without a login no request is made, and showSubscriptions receives the cached page,
            // which is null the first time, so the no-subscriptions message appears.
            boolean browsingWithoutAccount = !((ExtendedApp) context.getApplicationContext()).isYoutubeLoggedIn();
            if (cachedSubscriptions == null && !browsingWithoutAccount) {
                final FeedLoader loader = new FeedLoader(context, accountName, subscriptionLoadListener);
                // feed type 2, limited to 50 results per request.
                loader.setMaxResults(50);
                loader.loadFeed((byte) 2, null, null, false, repository, handler, executor);
            } else {
                showSubscriptions(cachedSubscriptions);
            }
        }

        return rootView;
    }

    /**
     * on lollipop and above, tints the loading indicator and hides the mock top shadow.
     */
    @SuppressLint("NewApi")
    @TargetApi(21)
    private void applyLoadingStyle() {
        // the runtime check matches the TargetApi annotation; below API 21 the default indicator
        // and the mock shadow stay as inflated.
        if (Build.VERSION.SDK_INT >= 21) {
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            ViewUtils.tintProgressBar(progressBar, headerColor);

            View mockShadow = rootView.findViewById(R.id.fragment_mock_top_shadow);
            if (mockShadow != null) {
                mockShadow.setVisibility(View.GONE);
            }
        }
    }

    private final FeedLoader.FeedListener homeLoadListener = new FeedLoader.FeedListener() {

        @Override
        public void onLoaded(YouTubeParser.ResultPage page) {
            // cached before display so the next view creation reuses it.
            cachedHome = page;
            showVideos(page);
        }

        @Override
        public void onFailure() {
            // the failure becomes an error page, and showVideos builds a VideoAdapter from it like
            // any other page.
            cachedHome = emptyResult();
            showVideos(cachedHome);
        }
    };

    /**
     * needs rootView and context set; a null page only releases the old adapter and leaves the
     * progress bar showing.
     */
    private void showVideos(YouTubeParser.ResultPage page) {
        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        // clear the existing adapter
        if (videoAdapter != null) {
            videoAdapter.release();
        }

        // set the adapter in the recycler view. this is done after the layout manager
        // has been set
        if (page != null) {
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            // the adapter receives the page with its activities, the channel info held by the app,
            // the current listener and the header colour.
            videoAdapter = new VideoAdapter(executor, handler, context, page, page.activities, app.getChannelInfo(), listener, repository, headerColor);
            recyclerView.setAdapter(videoAdapter);
            fadeInContent();
        }
    }

    private final FeedLoader.FeedListener subscriptionLoadListener = new FeedLoader.FeedListener() {
        @Override
        public void onLoaded(YouTubeParser.ResultPage page) {
            cachedSubscriptions = page;
            showSubscriptions(page);
        }

        @Override
        public void onFailure() {
            cachedSubscriptions = emptyResult();
            showSubscriptions(cachedSubscriptions);
        }
    };

    /**
     * a null page or null results array switches to the no-subscriptions message; otherwise a
     * SubscriptionAdapter is built.
     */
    private void showSubscriptions(YouTubeParser.ResultPage page) {
        final TextView noResults = (TextView) rootView.findViewById(R.id.hqcp_fragment_no_results);
        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);

        // clear old adapter
        if (subscriptionAdapter != null) {
            subscriptionAdapter.release();
        }

        if (page == null || page.results == null) {
            // removing the adapter keeps an older list from showing next to the message.
            recyclerView.setAdapter(null);
            noResults.setVisibility(View.VISIBLE);
            noResults.setText(context.getResources().getString(R.string.no_subscriptions));
        } else {
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();

            // store the channels returned from the subscription request in the app.
            int resultSize = page.results.length;
            // one putCachedValue call per result, keyed by channel id with the channel name as
            // value.
            for (int i = 0; i < resultSize; i++) {
                app.putCachedValue(page.results[i].channelId, page.results[i].channelName);
            }

            // set the adapter in the recycler view. this is done after the layout manager
            // has been set
            subscriptionAdapter = new SubscriptionAdapter(executor, handler, context, page, listener, this.repository);
            recyclerView.setAdapter(subscriptionAdapter);
            noResults.setVisibility(View.GONE);
        }
        // runs in both branches, so either the message or the list replaces the loading indicator.
        fadeInContent();
    }

    /**
     * fade in the loaded content. this is done after the new adapter has been set
     * on the recycler view.
     */
    private void fadeInContent() {
        if (rootView != null) {
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.hqcp_fragment_recyclerview);
            final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.hqcp_fragment_page_loading);
            // progress fades from 1 to 0 and the list from 0 to 1 over the same medium duration.
            Animations.alpha(progress, 1f, 0f, null, animDurations.mediumDuration, animDurations);
            Animations.alpha(recyclerView, 0f, 1f, null, animDurations.mediumDuration, animDurations);
            // the final visibility is set directly so the list ends visible and the progress bar
            // gone regardless of the animation.
            progress.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // the kept rootView is detached so a later onCreateView call can return it again; this
        // removes every child of the parent, and exceptions are ignored.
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
}
