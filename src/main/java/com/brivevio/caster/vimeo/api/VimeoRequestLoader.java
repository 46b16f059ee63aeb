package com.brivevio.caster.vimeo.api;

import android.content.Context;
import android.os.Environment;

import okhttp3.OkHttpClient;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.Listeners.VimeoListener;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.RequestState;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ResultPage;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.SubCategory;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Prepares requests for the authenticated user's vimeo data and creates the runnables
 * that either read a cached result or fetch it from the network.
 */
public class VimeoRequestLoader {

    /**
     * Runs the network fetch off the caller's thread. The context and listener are held weakly, so
     * a pending task keeps neither alive; if either is gone, nothing is reported.
     */
    private static final class NetworkTask implements Runnable {
        private final SettingsStore settingsStore;
        private final RequestState query;
        private final ResultPage cachedPage;
        private final WeakReference<Context> contextRef;
        private final WeakReference<VimeoListener> vimeoListenerRef;
        private final String perPage;
        private final SubCategory subCategory;

        NetworkTask(final Context ctx, final SettingsStore settingsStore, final RequestState query, final ResultPage cachedPage,
                    final VimeoListener listener, final String perPage, final SubCategory subCategory) {
            this.contextRef = new WeakReference<>(ctx);
            this.settingsStore = settingsStore;
            this.vimeoListenerRef = new WeakReference<>(listener);
            this.query = query;
            this.perPage = perPage;
            this.cachedPage = cachedPage;
            this.subCategory = subCategory;
        }

        @Override
        public void run() {

        /* the same fetch serves both initial and paging requests.
         */
            final Context ctx = this.contextRef.get();
            // The listener is taken into a local before the fetch, so once obtained it stays
            // reachable until the result is reported. If it is already gone, the fetch still runs
            // and can still write the cache, but nothing is reported.
            final VimeoListener listener = this.vimeoListenerRef.get();

            if (ctx != null) {

                // fetch returns null only without a context, which was checked above. So the null
                // test below can only fail while the listener is gone.
                final ResultPage video = fetch(ctx, this.settingsStore, this.query,
                        this.cachedPage, this.perPage, this.subCategory);

            /* report only if there is a listener and a result.
             */
                if ((listener != null) && (video != null)) {
                    if (video.hasMore) {     // flag set on a failed fetch
                        listener.onComplete();
                    } else {
                        listener.onVimeoVideo(video);
                    }
                }
            }
        }
    }

    /**
     * Carries the cache key, store and sub category from createTask into a CacheReadTask.
     */
    private static final class CacheParams {
        public String key;
        public SettingsStore store;
        public SubCategory subCategory;
    }

    /**
     * Reads a stored response for the prepared key and parses it without a network request. Every
     * failure path clears the vimeo cache files and calls onComplete.
     */
    private static final class CacheReadTask implements Runnable {

        private final WeakReference<VimeoListener> listenerRef;
        private final WeakReference<Context> contextRef;
        private final SettingsStore store;
        private final CacheParams cacheParams;
        private final SubCategory category;

        CacheReadTask(final Context ctx, final CacheParams params, final VimeoListener listener) {
            this.contextRef = new WeakReference<>(ctx);
            this.cacheParams = params;
            this.listenerRef = new WeakReference<>(listener);
            this.store = params.store;
            this.category = params.subCategory;
        }

        @Override
        public void run() {

            // The store is held strongly, so the lookup runs even if the context has been
            // collected.
            final String jsonState = this.store.getString(this.cacheParams.key, true);
            final Context ctx = this.contextRef.get();
            final VimeoListener listener = this.listenerRef.get();

            if ( (jsonState != null) && (ctx != null) && (listener != null) ) {

                final RequestState queryState = VimeoJsonParser.parseState(jsonState);

                if (queryState != null) {

                    // the json is valid. create operation appropriate page.
                    final ResultPage page = fetchDirect(ctx, queryState, this.category);

                    if (page != null) {
                        listener.onVimeoVideo(page);
                    } else {
                        this.fail();
                    }
                }
            } else {
                // A missing stored value, context or listener ends in fail, which clears the vimeo
                // cache files and reports completion.
                this.fail();
            }
        }

        /**
         * The cache files are cleared whenever the context is still alive, even if the listener is
         * gone.
         */
        private void fail() {

            final Context ctx = this.contextRef.get();
            final VimeoListener listener = this.listenerRef.get();

            if (ctx != null) {
                VimeoRequestLoader.clearCache(ctx);
            }

            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    private RequestState request;
    private ResultPage cachedResult;

    /**
     * Kept as a string because it is concatenated straight into the api urls.
     */
    private String perPage = "20";
    private boolean prepared = false;

    private final Context context;
    private String accessToken;

    public VimeoRequestLoader(final Context context) {

        this.context = context;

        final Context ctxAppRef = context.getApplicationContext();
        // The token is null when the application is not an ExtendedApp.
        this.accessToken = ctxAppRef instanceof ExtendedApp ?
                ((ExtendedApp) ctxAppRef).getVimeoToken() : null;
    }

    public void setPerPage(final int count) {
        // Counts outside 1 to 50 fall back to 20. For example, 0 or 51 gives "20", and 3 gives
        // "3", which makes later requests summary requests.
        this.perPage =  ((( count > 0 ) && ( count <= 50 )) ) ? Integer.toString(count) : "20";
    }

    public RequestState  getRequest() {
        return this.request;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public void prepareRequest(final SettingsStore settingsStore, final byte operation, final String paramId,
                               final String pageToken, final ResultPage currentResult, final boolean ignoreResultsState) {
    /* step 0: create the request object with the access token.
     */
        this.request = new RequestState(this.accessToken);

    /* step 1: if a page token and the current results are given, this is a
       paging request of already fetched data.
     */
        if ((pageToken != null) && ( pageToken.length() > 0 ) && (currentResult != null)) {
            // keep the current results and assign the page token
            this.cachedResult = currentResult;
            // The kept results are passed to the NetworkTask as currentResult, and the parsers
            // merge the new page into them.
            this.request.pageToken = pageToken;
            this.request.appendResults = true;
        }

    /* step 2: determine whether this is a summary request, then set the
       operation type and the cache key.
     */
        String requestKey = null;
        boolean isSummaryReq;

        try {
            // Three or fewer items per page counts as a summary request. perPage is normally
            // numeric because setPerPage writes it, and a value that fails to parse counts as a
            // full request.
            isSummaryReq = Integer.parseInt(this.perPage) <= 3;
        } catch (final Exception err) {
            isSummaryReq = false;
        }

        // Operation codes 0 to 12 map to request operations 101 to 113. Any other code leaves
        // requestKey null, so no cache lookup or prefix happens.
        if (operation == 0) {
            requestKey = "auth_user_details";
            this.request.operation = 101;
        } else if (operation == 1) {
            requestKey = "auth_user_feed";
            this.request.operation = 102;
        } else if (operation == 2) {
            requestKey = "auth_user_channels";
            this.request.operation = 103;
        } else if (operation == 3) {
            requestKey = "auth_user_followers";
            this.request.operation = 104;
        } else if (operation == 4) {
            requestKey = "auth_user_following";
            this.request.operation = 105;
        } else if (operation == 5) {
            requestKey = "auth_user_groups";
            this.request.operation = 106;
        } else if (operation == 6) {
            requestKey = "auth_user_likes";
            this.request.operation = 107;
        } else if (operation == 7) {
            requestKey = "auth_user_videos";
            this.request.operation = 108;
        } else if (operation == 8) {
            requestKey = "auth_user_albums";
            this.request.operation = 109;
        } else if (operation == 9) {
            requestKey = "auth_user_portfolios";
            this.request.operation = 110;
        } else if (operation == 10) {
            // The id is part of the key, so each album keeps its own cache entry.
            requestKey = "auth_user_album_videos_" + paramId;
            this.request.operation = 111;
            this.request.albumId = paramId;
        } else if (operation == 11) {
            requestKey = "auth_user_portfolio_videos_" + paramId;
            this.request.operation = 112;
            this.request.portfolioId = paramId;
        } else if (operation == 12) {
            requestKey = "auth_user_watch_later";
            this.request.operation = 113;
        }

    /* step 3: prefix the key of summary requests, then mark a non-paging
       request as cached if the store holds an entry for its key.
     */
        if ((isSummaryReq) && (requestKey != null)) {
            // The prefix keeps a short summary list from sharing a cache entry with the full list
            // of the same operation.
            requestKey = "sum_" + requestKey;
        }

        // Paging requests never read the cache. Only a key the store already holds marks the
        // request as cached.
        if ((!this.request.appendResults) && (requestKey != null)) {
            if (settingsStore.find(requestKey, !ignoreResultsState) != null) {
                this.request.isCached = true;
                // label carries the possibly prefixed key that CacheReadTask reads from the store.
                this.request.label = requestKey;
            }
        }

    /* step 4: get the country of the current locale, falling back to US.
     */
        this.request.country = this.context.getResources().getConfiguration().locale.getCountry();
        // Locale.getCountry can return "" for a locale with no region, or a three-digit region
        // code; both fall back to "US".
        if ((this.request.country.equals("")) || (this.request.country.length() > 2))
            this.request.country = "US";

        // createTask and createNetworkTask return null until this flag is set.
        this.prepared = true;
    }

    /**
     * fetches and parses a page of results for a given request state and caches fresh results
     * @param ctx context object for lookup
     * @param settingsStore store in which fresh results are cached
     * @param request request state blob containing operation key, access token, paging key etc
     * @param currentResult page of previous results which the new items are merged with
     * @param perPage the maximum number of elements per page of data being requested
     * @param subCategory the sub category object which may be used a filter
     * @return a ResultPage object containing both the video items and the request states that
     * generated the objects; null if there is no context.
     */
    public static ResultPage fetch(final Context ctx, final SettingsStore settingsStore, final RequestState request,
                                   final ResultPage currentResult, final String perPage, final SubCategory subCategory) {

        if (ctx == null) {
            return null;
        }

        // The application context must be an ExtendedApp here, since this cast has no instanceof
        // check; otherwise the cast throws.
        final ExtendedApp application = (ExtendedApp) ctx.getApplicationContext();
        final OkHttpClient client = application.getHttpClient();
        final String cacheKey;
        String apiEndpoint = "";

    /* build the api url and cache key from the request. paging requests
       follow the page token and are not cached.
     */
        if (request.appendResults) {
            // Paging requests follow the page token and are never written to the cache.
            cacheKey = null;

            if ((request.pageToken != null) && (request.pageToken.length() > 0)) {

                if (request.pageToken.charAt(0) != '/') {
                    request.pageToken = "/" + request.pageToken;
                }

                apiEndpoint = "https://api.vimeo.com" + request.pageToken;
            }
        } else if (request.operation == 101) {
            cacheKey = "auth_user_details";
            apiEndpoint = "https://api.vimeo.com/me";
        } else if (request.operation == 102) {
            cacheKey = "auth_user_feed";
            apiEndpoint = "https://api.vimeo.com/me/feed?per_page=" + perPage +
                    "&fields=clip.privacy.view,clip.uri,clip.name,clip.description,clip.duration,clip.created_time,clip.pictures,clip.user.uri,clip.user.name,clip.user.location,clip.user.bio,clip.user.pictures";
        } else if (request.operation == 103) {
            cacheKey = "auth_user_channels";
            apiEndpoint = "https://api.vimeo.com/me/channels?per_page=" + perPage +
                    "&fields=privacy.view,uri,name,description,pictures.sizes,header.sizes,metadata.connections";
        } else if (request.operation == 104) {
            cacheKey = "auth_user_followers";
            apiEndpoint = "https://api.vimeo.com/me/followers?per_page=" + perPage +
                    "&fields=uri,name,bio,location,created_time,account,pictures.sizes,websites.link,metadata.connections";
        } else if (request.operation == 105) {
            cacheKey = "auth_user_following";
            apiEndpoint = "https://api.vimeo.com/me/following?per_page=" + perPage +
                    "&fields=uri,name,bio,location,created_time,account,pictures.sizes,websites.link,metadata.connections";
        } else if (request.operation == 106) {
            cacheKey = "auth_user_groups";
            apiEndpoint = "https://api.vimeo.com/me/groups?per_page=" + perPage +
                    "&fields=uri,name,description,created_time,modified_time,privacy,pictures.sizes,header.sizes,metadata,user.uri,user.name,user.location,user.bio,user.created_time,user.pictures.sizes";
        } else if (request.operation == 107) {
            cacheKey = "auth_user_likes";
            apiEndpoint = "https://api.vimeo.com/me/likes?per_page=" + perPage +
                    "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
        } else if (request.operation == 108) {
            cacheKey = "auth_user_videos";
            apiEndpoint = "https://api.vimeo.com/me/videos?per_page=" + perPage +
                    "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
        } else if (request.operation == 109) {
            cacheKey = "auth_user_albums";
            apiEndpoint = "https://api.vimeo.com/me/albums?per_page=" + perPage;
        } else if (request.operation == 110) {
            cacheKey = "auth_user_portfolios";
            apiEndpoint = "https://api.vimeo.com/me/portfolios?per_page=" + perPage;
        } else if (request.operation == 111) {
            cacheKey = "auth_user_album_videos_" + request.albumId;
            // albumId is appended straight after the host with no separator, so it must be a path
            // that begins with "/".
            apiEndpoint = "https://api.vimeo.com" + request.albumId + "/videos?per_page="
                    + perPage + "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
        } else if (request.operation == 112) {
            cacheKey = "auth_user_portfolio_videos_" + request.portfolioId;
            apiEndpoint = "https://api.vimeo.com" + request.portfolioId + "/videos?per_page="
                    + perPage + "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
        } else if (request.operation == 113) {
            cacheKey = "auth_user_watch_later";
            apiEndpoint = "https://api.vimeo.com/me/watchlater?per_page=" + perPage +
                    "&fields=privacy.view,uri,name,description,duration,created_time,pictures,user.uri,user.name,user.location,user.bio,user.pictures";
        } else {
            cacheKey = null;
        }

        // fetch the result based on the constructed api endpoint url.
        final RequestState resultState = VimeoJsonParser.executeRequest(client, request, apiEndpoint, request.pageSource);
        final ResultPage video;
        // return earlier if the state object is invalid.
        if ( resultState == null ) {
            // A null state gives a placeholder page with hasMore set, which NetworkTask reports
            // through onComplete rather than onVimeoVideo.
            video = new ResultPage();
            video.hasMore = true;

            return video;
        }

        // Clip and video parsers filter by the sub category title; channels use its id instead.
        final String[] category = ((subCategory != null) ? subCategory.title : null);

        if (request.operation == 101) {
            video = VimeoJsonParser.parseUserDetail(resultState);
        } else if (request.operation == 102) {
            video = VimeoJsonParser.parseClipsPage(resultState, currentResult, category);
        } else if (request.operation == 103) {
            video = VimeoJsonParser.parseChannelsPage(ctx.getResources(), resultState, currentResult,
                    ((subCategory != null) ? subCategory.id : null));
        } else if (request.operation == 104) {
            video = VimeoJsonParser.parseUsersPage(ctx.getResources(), resultState, currentResult);
        } else if (request.operation == 105) {
            video = VimeoJsonParser.parseUsersPage(ctx.getResources(), resultState, currentResult);
        } else if (request.operation == 106) {
            video = VimeoJsonParser.parseGroupsPage(ctx.getResources(), resultState, currentResult);
        } else if (request.operation == 107) {
            video = VimeoJsonParser.parseVideosPage(resultState, currentResult, category);
        } else if (request.operation == 108) {
            video = VimeoJsonParser.parseVideosPage(resultState, currentResult, category);
        } else if (request.operation == 109) {
            video = VimeoJsonParser.parseAlbumsPage(ctx.getResources(), resultState, currentResult, true);
        } else if (request.operation == 110) {
            video = VimeoJsonParser.parseShowcasesPage(ctx.getResources(), resultState, currentResult);
        } else if (request.operation == 111) {
            video = VimeoJsonParser.parseVideosPage(resultState, currentResult, category);
        } else if (request.operation == 112) {
            video = VimeoJsonParser.parseVideosPage(resultState, currentResult, category);
        } else if (request.operation == 113) {
            video = VimeoJsonParser.parseVideosPage(resultState, currentResult, category);
        } else {
            video = null;
        }

        if (video != null) {
            // Only fresh, non-paging results with a known key are stored. What is stored is the
            // serialized response state, not the parsed page, so CacheReadTask parses it again
            // through parseState and fetchDirect.
            if (!request.appendResults && (cacheKey != null)) {

                /* fresh (non-paging) results are written to the store, with the
                   summary prefix applied to the key where applicable.
                 */
                boolean isSummaryReq;

                try {
                    isSummaryReq = Integer.parseInt(perPage) <= 3;
                } catch (final Exception err) {
                    isSummaryReq = false;
                }

                // The key gets the same "sum_" prefix as in prepareRequest, so a page fetched with
                // three or fewer items per page is read back under the key prepareRequest checks.
                // The two summary tests must stay in step, or cached entries are written under one
                // key and looked up under another.
                settingsStore.putString(isSummaryReq ? "sum_" +
                                cacheKey : cacheKey, VimeoJsonParser.serializeState(resultState),
                        -1L);
            }
        } else {
            // nothing has been returned. create a placeholder flagged as failed.
            final ResultPage emptyPage = new ResultPage();
            emptyPage.hasMore = true;
            return emptyPage;
        }

        return video;
    }

    /**
     * parses a result page from a previously stored request state without a network request
     * @param ctx context object for lookup
     * @param request request state blob containing operation key and the stored response
     * @param subCategory the sub category object which may be used a filter
     * @return a ResultPage object or null if nothing could be parsed
     */
    private static ResultPage fetchDirect(final Context ctx, final RequestState request, final SubCategory subCategory) {

        // Without a context or a request there is nothing to parse, and null is returned.
        if ((ctx != null) && (request != null)) {

            final ResultPage page;
            final String[] category = (subCategory != null) ? subCategory.title : null;

            if (request.operation == 101) {
                page = VimeoJsonParser.parseUserDetail(request);
            } else if (request.operation == 102) {
                page = VimeoJsonParser.parseClipsPage(request, null, category);
            } else if (request.operation == 103) {
                page = VimeoJsonParser.parseChannelsPage(ctx.getResources(), request, null,
                        ((subCategory != null) ? subCategory.id : null));
            } else if (request.operation == 104) {
                page = VimeoJsonParser.parseUsersPage(ctx.getResources(), request, null);
            } else if (request.operation == 105) {
                page = VimeoJsonParser.parseUsersPage(ctx.getResources(), request, null);
            } else if (request.operation == 106) {
                page = VimeoJsonParser.parseGroupsPage(ctx.getResources(), request, null);
            } else if (request.operation == 107) {
                page = VimeoJsonParser.parseVideosPage(request, null, category);
            } else if (request.operation == 108) {
                page = VimeoJsonParser.parseVideosPage(request, null, category);
            } else if (request.operation == 109) {
                page = VimeoJsonParser.parseAlbumsPage(ctx.getResources(), request, null, true);
            } else if (request.operation == 110) {
                page = VimeoJsonParser.parseShowcasesPage(ctx.getResources(), request, null);
            } else if (request.operation == 111) {
                page = VimeoJsonParser.parseVideosPage(request, null, category);
            } else if (request.operation == 112) {
                page = VimeoJsonParser.parseVideosPage(request, null, category);
            } else if (request.operation == 113) {
                page = VimeoJsonParser.parseVideosPage(request, null, category);
            } else {
                page = null;
            }

            return page;
        }

        return null;
    }

    /**
     * creates a CacheReadTask if the prepared request has a cached entry, otherwise a
     * NetworkTask if the request has a page source.
     * @param settingsStore the cache store used to read previous state information
     * @param listener callback reference used to return results once complete
     * @return a runnable task, or null if there is nothing to run
     */
    public Runnable createTask(final SettingsStore settingsStore, final VimeoListener listener,
                                      final SubCategory subCategory) {

        if (this.prepared && ( this.request != null )) {

            // The stored result is used only for a non-paging request whose key was found in
            // prepareRequest. Otherwise a network task needs a non-empty pageSource.
            if ((!this.request.appendResults) && (this.request.isCached) &&
                    (this.request.label != null) && (this.request.label.length() > 0)) {

                final CacheParams params = new CacheParams();
                params.key = this.request.label;
                params.store = settingsStore;
                params.subCategory = subCategory;

                return new CacheReadTask(this.context, params, listener);
            } else if ((this.request.pageSource != null) && (this.request.pageSource.length() > 0)) {
                return new NetworkTask(this.context, settingsStore, this.request, this.cachedResult,
                        listener, this.perPage, subCategory);
            } else {
                // nothing to do; notify the caller.
                if ( listener != null ) {
                    // The listener is told synchronously on the caller's thread, and null is
                    // returned, so the caller has nothing to run.
                    listener.onComplete();
                }
            }
        }

        return null;
    }

    /**
     * attempts to gather a network task only
     * @param settingsStore reference to the settings key-value store
     * @param listener reference to the callback listener
     * @return a valid runnable vimeo task or not
     */
    public Runnable createNetworkTask(final SettingsStore settingsStore, final VimeoListener listener,
                                      final SubCategory subCategory) {

        // This skips the cache check, so the request always goes to the network even if a stored
        // entry exists.
        if (this.prepared && ( this.request != null )) {
            if ((this.request.pageSource != null) && (this.request.pageSource.length() > 0)) {
                return new NetworkTask(this.context, settingsStore, this.request, this.cachedResult,
                        listener, this.perPage, subCategory);
            } else {
                // nothing to do; notify the caller.
                if ( listener != null ) {
                    listener.onComplete();
                }
            }
        }

        return null;
    }

    // removes the vimeo files from the external cache directory; used when a cached result cannot be read.
    private static void clearCache(final Context ctx) {

        try {
            final String state = Environment.getExternalStorageState();
            File cacheDir = null;
            // The external cache directory is only used while external storage is mounted.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = ctx.getExternalCacheDir();
            }

            if ((cacheDir != null) && (cacheDir.exists())) {
                final File[] cacheFiles;
                cacheFiles = cacheDir.listFiles();

                // listFiles can return null when the directory cannot be read; the loop then
                // throws, and the outer catch ends the method.
                for (final File cacheFile : cacheFiles) {
                    try {
                        // This matches any name that contains "vimeo_", not only names that start
                        // with it.
                        if (cacheFile.getName().contains("vimeo_")) {
                            //noinspection ResultOfMethodCallIgnored
                            cacheFile.delete();
                        }
                    } catch (final Exception exception) {
                        // removing the individual file failed.
                    }
                }
            }
        } catch (final Exception ex) {
            // the cache directory could not be read.
        }
    }
}
