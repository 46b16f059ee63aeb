/*
 * Turns an operation number and an id into a vimeo API request, then either replays a stored
 * response or fetches a new one. buildRequest fills the RequestState and checks for a cache entry,
 * and createTask picks a CacheReadTask or a NetworkTask from that check, so buildRequest must run
 * first. The network path builds the endpoint in fetchPage, runs it, parses it by operation and
 * stores fresh non-search responses under the key from cacheKey. The cache path parses that stored
 * state again. Both tasks report a page through onVimeoVideo, or no result through onComplete.
 */
package com.brivevio.caster.vimeo.feed;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.Listeners.VimeoListener;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.RequestState;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ResultPage;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.SubCategory;

import java.lang.ref.WeakReference;

/**
 * Builds requests for the public vimeo listings (categories, channels, groups, users, albums,
 * showcases, search, related videos and comments) and creates the runnables that either read a
 * cached result or fetch it from the network. The account listings are in VimeoRequestLoader.
 *
 * Operations: 1 featured videos; 2, 3, 4 category channels, videos, groups (short summaries);
 * 5 channel detail, 6 channel videos, 7 channel users; 8 group detail, 9 group videos, 10 group
 * users; 11, 12, 13 category videos, channels, groups; 14 user detail, 15 user channels,
 * 16 followers, 17 following, 18 groups, 19 likes, 20 videos; 21 user albums, 22 user showcases,
 * 23 album videos, 24 showcase videos; 25 to 28 search for videos, channels, users and groups;
 * 29 related videos; 30 comments of a video; 31 replies to a comment; 32 video detail.
 */
public class VimeoFeedLoader {

    /**
     * Each list is appended to every endpoint that returns that kind of object, and it starts with
     * & so it follows per_page.
     */
    private static final String VIDEO_FIELDS = "&fields=privacy.view,uri,name,description,duration,created_time,pictures,stats,user.uri,user.name,user.location,user.bio,user.pictures";
    private static final String CHANNEL_FIELDS = "&fields=privacy.view,uri,name,description,pictures.sizes,header.sizes,metadata.connections,user.uri,user.name,user.location,user.bio,user.pictures";
    private static final String USER_FIELDS = "&fields=uri,name,bio,location,created_time,account,pictures.sizes,websites.link,metadata.connections";
    private static final String GROUP_FIELDS = "&fields=uri,name,description,created_time,modified_time,privacy,pictures.sizes,header.sizes,metadata,user.uri,user.name,user.location,user.bio,user.created_time,user.pictures.sizes";

    /**
     * Runs the network fetch off the caller's thread; context and listener are held weakly.
     */
    private static final class NetworkTask implements Runnable {
        private final SettingsStore settingsStore;
        private final RequestState query;
        /**
         * These are the current results handed to the parser so that a next page is merged into
         * them; the field is null for a fresh request.
         */
        private final ResultPage cachedPage;
        private final WeakReference<Context> contextRef;
        private final WeakReference<VimeoListener> listenerRef;
        private final String perPage;
        private final SubCategory subCategory;

        NetworkTask(final Context ctx, final SettingsStore settingsStore, final RequestState query, final ResultPage cachedPage,
                    final VimeoListener listener, final String perPage, final SubCategory subCategory) {
            this.contextRef = new WeakReference<>(ctx);
            this.settingsStore = settingsStore;
            this.listenerRef = new WeakReference<>(listener);
            this.query = query;
            this.perPage = perPage;
            this.cachedPage = cachedPage;
            this.subCategory = subCategory;
        }

        @Override
        public void run() {
            // If the context has been collected, the fetch is skipped entirely and the listener
            // hears nothing.
            final Context ctx = this.contextRef.get();
            final VimeoListener listener = this.listenerRef.get();

            if (ctx != null) {
                // The fetch and its caching run even when the listener is gone; only the
                // notification depends on it.
                final ResultPage page = fetchPage(ctx, this.settingsStore, this.query,
                        this.cachedPage, this.perPage, this.subCategory);

                if ((listener != null) && (page != null)) {
                    if (page.hasMore) {     // flag set on a failed fetch
                        // A failed fetch reaches the listener as onComplete, not as an empty page.
                        listener.onComplete();
                    } else {
                        listener.onVimeoVideo(page);
                    }
                }
            }
        }
    }

    /**
     * Reads a stored response for the built key and parses it without a network request.
     */
    private static final class CacheReadTask implements Runnable {
        private final WeakReference<VimeoListener> listenerRef;
        private final WeakReference<Context> contextRef;
        private final SettingsStore store;
        private final String key;
        private final SubCategory subCategory;

        CacheReadTask(final Context ctx, final SettingsStore store, final String key, final VimeoListener listener,
                      final SubCategory subCategory) {
            this.contextRef = new WeakReference<>(ctx);
            this.listenerRef = new WeakReference<>(listener);
            this.store = store;
            this.key = key;
            this.subCategory = subCategory;
        }

        @Override
        public void run() {
            // The key is the label buildRequest set after finding an entry; this read can still
            // return null, which falls through to onComplete.
            final String jsonState = this.store.getString(this.key, true);
            final Context ctx = this.contextRef.get();
            final VimeoListener listener = this.listenerRef.get();

            if ((jsonState != null) && (ctx != null) && (listener != null)) {
                // A state that cannot be parsed back, or a page that cannot be built from it, is
                // handled like a missing entry and ends in onComplete while the listener is
                // reachable.
                final RequestState queryState = VimeoJsonParser.parseState(jsonState);
                final ResultPage page = queryState != null ? loadRequest(ctx, queryState, this.subCategory) : null;

                if (page != null) {
                    listener.onVimeoVideo(page);
                    return;
                }
            }

            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * State shared between buildRequest and createTask: the request built last and, when paging,
     * the results to merge into.
     */
    private RequestState request;
    private ResultPage cachedResult;
    /**
     * The page size is kept as text; it is sent as per_page and folded into the cache key.
     */
    private String perPage = "20";
    private boolean built = false;

    private final Context context;
    private final String accessToken;

    public VimeoFeedLoader(final Context context) {
        this.context = context;

        final Context appContext = context.getApplicationContext();
        // Without an ExtendedApp application the token is null, and requests are built with that
        // null.
        this.accessToken = appContext instanceof ExtendedApp ?
                ((ExtendedApp) appContext).getVimeoToken() : null;
    }

    public void setPageSize(final int count) {
        // Counts 1 to 50 are kept; anything else, such as 0 or 60, falls back to 20.
        this.perPage = ((count > 0) && (count <= 50)) ? Integer.toString(count) : "20";
    }

    public RequestState getRequest() {
        return this.request;
    }

    public boolean isBuilt() {
        return this.built;
    }

    /**
     * Builds the request for a public operation.
     * @param settingsStore store that caches the responses
     * @param operation one of the operations listed on the class
     * @param paramId the uri of the category, channel, group, user, album, showcase, video or
     *                comment, or the search text
     * @param pageToken the next page path of the current results, when paging
     * @param currentResult the current results, which the next page is merged with
     * @param ignoreResultsState true accepts an expired cache entry
     */
    public void buildRequest(final SettingsStore settingsStore, final byte operation, final String paramId,
                             final String pageToken, final ResultPage currentResult, final boolean ignoreResultsState) {
        // Each call starts a new RequestState, so no field of a previous request carries over.
        this.request = new RequestState(this.accessToken);
        this.request.operation = operation;

        // Paging needs both a non-empty token and the current results; if either is missing, the
        // call builds a fresh first-page request.
        if ((pageToken != null) && (pageToken.length() > 0) && (currentResult != null)) {
            this.cachedResult = currentResult;
            this.request.pageToken = pageToken;
            this.request.appendResults = true;
        }

        // paramId goes into the one field that this operation's endpoint reads. Operation 1 needs
        // none, and any number outside 1 to 32 returns before the request is marked built.
        if ((operation >= 2 && operation <= 4) || (operation >= 11 && operation <= 13)) {
            this.request.categoryId = paramId;
        } else if (operation >= 5 && operation <= 7) {
            this.request.channelId = paramId;
        } else if (operation >= 8 && operation <= 10) {
            this.request.groupId = paramId;
        } else if ((operation >= 14 && operation <= 22)) {
            this.request.userId = paramId;
        } else if (operation == 23) {
            this.request.albumId = paramId;
        } else if (operation == 24) {
            this.request.portfolioId = paramId;
        } else if (operation >= 25 && operation <= 28) {
            this.request.keyword = paramId;
        } else if (operation == 29) {
            this.request.relatedId = paramId;
        } else if (operation == 30 || operation == 32) {
            this.request.videoId = paramId;
        } else if (operation == 31) {
            this.request.commentId = paramId;
        } else if (operation != 1) {
            return;
        }

        // search results and comments are never cached
        String requestKey = null;
        // Only first pages of operations 1 to 24 are looked up. A hit marks the request cached and
        // keeps its key as the label that createTask reads from. The second find argument is the
        // inverse of ignoreResultsState.
        if (!this.request.appendResults && operation < 25 && settingsStore != null) {
            requestKey = cacheKey(operation, paramId, this.perPage);
            if (settingsStore.find(requestKey, !ignoreResultsState) != null) {
                this.request.isCached = true;
                this.request.label = requestKey;
            }
        }

        // The country comes from the configured locale. An empty code, or one longer than two
        // characters, is replaced by US, while a locale with country DE keeps DE.
        this.request.country = this.context.getResources().getConfiguration().locale.getCountry();
        if ((this.request.country.equals("")) || (this.request.country.length() > 2))
            this.request.country = "US";

        this.built = true;
    }

    /**
     * Operation 1 with a null id and page size 20 gives feed_1_, and page size 3 gives
     * sum_feed_1_, so summary and full listings of one id are stored apart. A non-numeric size
     * counts as no summary.
     */
    private static String cacheKey(final byte operation, final String paramId, final String perPage) {
        boolean isSummaryReq;
        try {
            isSummaryReq = Integer.parseInt(perPage) <= 3;
        } catch (final Exception err) {
            isSummaryReq = false;
        }
        return (isSummaryReq ? "sum_" : "") + "feed_" + operation + "_" + (paramId != null ? paramId : "");
    }

    /**
     * fetches and parses a page of results for a given request state and caches fresh results
     * @return the page; a page with hasMore set when the fetch failed; null without a context
     */
    public static ResultPage fetchPage(final Context ctx, final SettingsStore settingsStore, final RequestState request,
                                       final ResultPage currentResult, final String perPage, final SubCategory subCategory) {
        // A null context or request yields null, which NetworkTask treats as no result and reports
        // nothing.
        if (ctx == null || request == null) {
            return null;
        }

        // An empty page size falls back to 20, the same default that setPageSize uses.
        final String count = (perPage != null && perPage.length() > 0) ? perPage : "20";
        // The application context must be an ExtendedApp, whose shared client runs the request.
        final OkHttpClient client = ((ExtendedApp) ctx.getApplicationContext()).getHttpClient();
        final String host = "https://api.vimeo.com";
        final byte op = request.operation;
        String apiEndpoint = null;

        if (request.appendResults) {
            if ((request.pageToken != null) && (request.pageToken.length() > 0)) {
                if (request.pageToken.startsWith("http")) {
                    apiEndpoint = request.pageToken;
                } else {
                    if (request.pageToken.charAt(0) != '/') {
                        request.pageToken = "/" + request.pageToken;
                    }
                    apiEndpoint = host + request.pageToken;
                }
            }
        } else if (op == 1) {
            apiEndpoint = host + "/channels/staffpicks/videos?per_page=" + count + VIDEO_FIELDS;
        } else if (op == 2 || op == 12) {
            apiEndpoint = host + request.categoryId + "/channels?per_page=" + count + CHANNEL_FIELDS;
        } else if (op == 3 || op == 11) {
            apiEndpoint = host + request.categoryId + "/videos?per_page=" + count + VIDEO_FIELDS;
        } else if (op == 4 || op == 13) {
            apiEndpoint = host + request.categoryId + "/groups?per_page=" + count + GROUP_FIELDS;
        } else if (op == 5) {
            // Detail operations 5, 8 and 14 request the object itself, with no per_page or fields
            // list.
            apiEndpoint = host + request.channelId;
        } else if (op == 6) {
            apiEndpoint = host + request.channelId + "/videos?per_page=" + count + VIDEO_FIELDS;
        } else if (op == 7) {
            apiEndpoint = host + request.channelId + "/users?per_page=" + count + USER_FIELDS;
        } else if (op == 8) {
            apiEndpoint = host + request.groupId;
        } else if (op == 9) {
            apiEndpoint = host + request.groupId + "/videos?per_page=" + count + VIDEO_FIELDS;
        } else if (op == 10) {
            apiEndpoint = host + request.groupId + "/users?per_page=" + count + USER_FIELDS;
        } else if (op == 14) {
            apiEndpoint = host + request.userId;
        } else if (op == 15) {
            apiEndpoint = host + request.userId + "/channels?per_page=" + count + CHANNEL_FIELDS;
        } else if (op == 16) {
            apiEndpoint = host + request.userId + "/followers?per_page=" + count + USER_FIELDS;
        } else if (op == 17) {
            apiEndpoint = host + request.userId + "/following?per_page=" + count + USER_FIELDS;
        } else if (op == 18) {
            apiEndpoint = host + request.userId + "/groups?per_page=" + count + GROUP_FIELDS;
        } else if (op == 19) {
            apiEndpoint = host + request.userId + "/likes?per_page=" + count + VIDEO_FIELDS;
        } else if (op == 20) {
            apiEndpoint = host + request.userId + "/videos?per_page=" + count + VIDEO_FIELDS;
        } else if (op == 21) {
            // Albums, showcases, comments and replies send no fields list, so the full objects
            // come back.
            apiEndpoint = host + request.userId + "/albums?per_page=" + count;
        } else if (op == 22) {
            apiEndpoint = host + request.userId + "/portfolios?per_page=" + count;
        } else if (op == 23) {
            apiEndpoint = host + request.albumId + "/videos?per_page=" + count + VIDEO_FIELDS;
        } else if (op == 24) {
            apiEndpoint = host + request.portfolioId + "/videos?per_page=" + count + VIDEO_FIELDS;
        } else if (op == 25) {
            // Search operations 25 to 28 send the keyword as the query parameter at the API root
            // for their type.
            apiEndpoint = host + "/videos?query=" + request.keyword + "&per_page=" + count + VIDEO_FIELDS;
        } else if (op == 26) {
            apiEndpoint = host + "/channels?query=" + request.keyword + "&per_page=" + count + CHANNEL_FIELDS;
        } else if (op == 27) {
            apiEndpoint = host + "/users?query=" + request.keyword + "&per_page=" + count + USER_FIELDS;
        } else if (op == 28) {
            apiEndpoint = host + "/groups?query=" + request.keyword + "&per_page=" + count + GROUP_FIELDS;
        } else if (op == 29) {
            apiEndpoint = host + request.relatedId + "/videos?filter=related&per_page=" + count + VIDEO_FIELDS;
        } else if (op == 30) {
            apiEndpoint = host + request.videoId + "/comments?per_page=" + count;
        } else if (op == 31) {
            apiEndpoint = host + request.commentId + "/replies?per_page=" + count;
        } else if (op == 32) {
            // Dropping the first character turns the leading & of the fields list into a plain
            // query start after ?.
            apiEndpoint = host + request.videoId + "?" + VIDEO_FIELDS.substring(1);
        }

        // executeRequest returns the resulting state or null; a null skips parsing and leads to
        // the failure page below.
        final RequestState resultState = VimeoJsonParser.executeRequest(client, request, apiEndpoint, request.pageSource);
        final ResultPage page = resultState != null ? parse(ctx, resultState, currentResult, subCategory) : null;

        if (page == null) {
            // nothing has been returned. create a placeholder flagged as failed.
            final ResultPage emptyPage = new ResultPage();
            emptyPage.hasMore = true;
            return emptyPage;
        }

        // Only fresh, non-paging results are stored, as the serialized response state.
        if (!request.appendResults && op < 25 && settingsStore != null) {
            // For operations 2 to 24 this picks the field that buildRequest filled from paramId,
            // and count equals the page size NetworkTask passed, so the written key matches the
            // one buildRequest looks up. Operation 1 is stored with an empty id.
            final String id = op >= 2 && op <= 4 || op >= 11 && op <= 13 ? request.categoryId
                    : op >= 5 && op <= 7 ? request.channelId
                    : op >= 8 && op <= 10 ? request.groupId
                    : op >= 14 && op <= 22 ? request.userId
                    : op == 23 ? request.albumId
                    : op == 24 ? request.portfolioId : null;
            // The serialized response state is stored rather than the parsed page, so a later
            // cache read parses it again.
            settingsStore.putString(cacheKey(op, id, count), VimeoJsonParser.serializeState(resultState), -1L);
        }

        return page;
    }

    /**
     * parses a result page from a previously stored request state without a network request
     * @return a ResultPage object or null if nothing could be parsed
     */
    public static ResultPage loadRequest(final Context ctx, final RequestState request, final SubCategory subCategory) {
        if ((ctx != null) && (request != null)) {
            // No current results are passed, so a page read from the cache is never merged with
            // other pages.
            return parse(ctx, request, null, subCategory);
        }
        return null;
    }

    private static ResultPage parse(final Context ctx, final RequestState state, final ResultPage currentResult,
                                    final SubCategory subCategory) {
        final byte op = state.operation;
        // The sub-category's title array serves as the video favourites and its id array as the
        // channel favourites; a null subCategory passes null to both.
        final String[] videoFavs = subCategory != null ? subCategory.title : null;
        final String[] channelFavs = subCategory != null ? subCategory.id : null;

        // Each operation goes to the parser for what its endpoint returns, in step with fetchPage:
        // 25 lists videos, 26 channels, 27 users and 28 groups.
        if (op == 1 || op == 3 || op == 6 || op == 9 || op == 11 || op == 19 || op == 20 || op == 23
                || op == 24 || op == 25 || op == 29) {
            return VimeoJsonParser.parseVideosPage(state, currentResult, videoFavs);
        } else if (op == 2 || op == 12 || op == 15 || op == 26) {
            return VimeoJsonParser.parseChannelsPage(ctx.getResources(), state, currentResult, channelFavs);
        } else if (op == 4 || op == 13 || op == 18 || op == 28) {
            return VimeoJsonParser.parseGroupsPage(ctx.getResources(), state, currentResult);
        } else if (op == 5) {
            return VimeoJsonParser.parseChannelDetail(ctx.getResources(), state, channelFavs);
        } else if (op == 7 || op == 10 || op == 16 || op == 17 || op == 27) {
            return VimeoJsonParser.parseUsersPage(ctx.getResources(), state, currentResult);
        } else if (op == 8) {
            return VimeoJsonParser.parseGroupDetail(ctx.getResources(), state);
        } else if (op == 14) {
            return VimeoJsonParser.parseUserDetail(state);
        } else if (op == 21) {
            return VimeoJsonParser.parseAlbumsPage(ctx.getResources(), state, currentResult, false);
        } else if (op == 22) {
            return VimeoJsonParser.parseShowcasesPage(ctx.getResources(), state, currentResult);
        } else if (op == 30 || op == 31) {
            return VimeoJsonParser.parseCommentsPage(state, currentResult);
        } else if (op == 32) {
            return VimeoJsonParser.parseVideoDetail(state, videoFavs);
        }
        // An operation with no parser gives null, which fetchPage turns into the failure page and
        // a cache read turns into onComplete.
        return null;
    }

    /**
     * creates a CacheReadTask if the built request has a cached entry, otherwise a NetworkTask.
     * @return a runnable task, or null if there is nothing to run
     */
    public Runnable createTask(final SettingsStore settingsStore, final VimeoListener listener,
                               final SubCategory subCategory) {
        // This must follow a buildRequest that reached its end; otherwise the listener gets
        // onComplete right away on the calling thread and null is returned.
        if (this.built && (this.request != null)) {
            // The cache path is taken only for a first page with a non-empty label; everything
            // else, paging included, goes to the network.
            if ((!this.request.appendResults) && (this.request.isCached) &&
                    (this.request.label != null) && (this.request.label.length() > 0)) {
                return new CacheReadTask(this.context, settingsStore, this.request.label, listener, subCategory);
            }
            // The network task gets the results to merge into and the page size, which it needs to
            // rebuild the same cache key when storing.
            return new NetworkTask(this.context, settingsStore, this.request, this.cachedResult,
                    listener, this.perPage, subCategory);
        }

        if (listener != null) {
            listener.onComplete();
        }
        return null;
    }
}
