/*
 * Turns a section request (category, section and key) into a YouTubeParser.CachedResponse
 * descriptor with an operation code, ids and a cache key, then either fetches a page from the
 * YouTube Data API v3 or rebuilds it from the SettingsStore cache. load keeps the descriptor,
 * executor and handler in fields. ApiTask or CacheReadTask then runs on the executor and posts
 * back through the handler, and dispatch routes the outcome to the Callback, retrying over the
 * network when a cache read fails. Pages whose items lack duration and statistics get a second
 * videos request (buildHolder, applyVideoDetails), and that response is cached under an "ext_"
 * key. createTask offers the same paths as a Runnable that reports to a YoutubeListener, and it
 * needs a prior load call.
 */
package com.brivevio.caster.youtube.feed;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import okhttp3.OkHttpClient;

import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.base.AppSectionsState;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.youtube.api.YouTubeParser;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YouTubeLoader
 * <p>
 * Loads pages of YouTube videos or channel items for a single section (category, search, home chart, etc.),
 * reads and writes the response cache and fills in video details where a page needs them.
 */
public class YouTubeLoader {
    /**
     * Optional callback delivered on the handler thread with filled ResultPage.
     */
    public interface Callback {
        /**
         * Called from dispatch when a network load fails or returns a status outside 200 to 299,
         * and from notifyResult when the details task posts a null holder.
         */
        void onEmpty();
        /**
         * Receives the page in one of two ways: straight from dispatch, stamped with created, when
         * no video details are needed, or from notifyResult after the details request has been
         * merged into it.
         */
        void onLoaded(YouTubeParser.ResultPage resultPage);
    }
    /**
     * Internal channel from ApiTask back to the loader; both methods run on the handler thread and
     * forward to dispatch.
     */
    private interface Listener {
        /**
         * Carries only the request, so dispatch gets a null page and reports onEmpty.
         */
        void onFailed(YouTubeParser.CachedResponse requestObj);
        void onLoaded(YouTubeParser.CachedResponse requestObj, YouTubeParser.ResultPage resultPage);
    }
    // delivers the holder built after the video details were loaded
    private interface ResultCallback {
        void onResult(YouTubeLoader.Holder holder);
    }
    // callback for cache reads
    private interface CacheCallback {
        /**
         * A null resultPage signals a failed read, which dispatch answers with a network retry.
         */
        void onCacheLoaded(SettingsStore cache, YouTubeParser.CachedResponse request, YouTubeParser.ResultPage resultPage);
    }

    /**
     * Replaced on every load call; createTask, getRequest and the network retry in dispatch all
     * read whatever the latest load prepared.
     */
    private YouTubeParser.CachedResponse request;
    // page already loaded, the next page is appended to it
    private YouTubeParser.ResultPage result;
    /**
     * Used to reach the application's HTTP client and by clearCache; handed to every background
     * task this class creates.
     */
    private final Context context;
    /**
     * May be null; every call site checks it before delivering.
     */
    private final Callback callback;
    /**
     * Only stored by load when deliverFiltered is false; a null value makes each follow-up task
     * start on a new single-thread executor.
     */
    private ExecutorService executor;
    /**
     * Same rule as executor; when it is null, dispatch creates a new Handler on the thread it runs
     * on, which is the looper the earlier result was posted to.
     */
    private Handler handler;
    /**
     * Kept as text because it is spliced straight into request URLs; a value of 3 or less makes
     * load and fetchResult use "sum_" prefixed cache keys.
     */
    private String maxResults = "20";
    /**
     * Set by every load call, even one with deliverFiltered true; until then createTask returns
     * null.
     */
    private boolean requested = false;
    public YouTubeLoader(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }
    /**
     * Accepts 1 to 50 and replaces anything else with the default, so 0 and 60 both give "20",
     * while 3 gives "3", which then selects the summarized cache keys.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults > 0 && maxResults <= 50 ? Integer.toString(maxResults) : "20";
    }

    /**
     * Called to request a page of feed items based on a single category at a time.
     *
     * @param cache YouTube preferences store for a single YouTube account
     * @param category category of video to load
     * @param key optional identifier for channels, playlists, videos, or search queries
     * @param section type of section for custom section types (channels, videos and comments)
     * @param resultPage next page token or null
     * @param currentPage ResultPage of data already loaded or null, ensures we append items when loading a dynamic number of pages
     * @param deliverFiltered when true the request is only prepared and no load is started
     * @param filters holder with split CSV filter lists
     * @param forceRefresh skips cache entirely
     * @param executor executor for the load, a single thread executor is used if null
     * @param handler handler the results are posted to, a new one is created if null
     */
    public void load(SettingsStore cache, byte category, String key, int section, String resultPage, YouTubeParser.ResultPage currentPage, boolean deliverFiltered, YouTubeParser.IdFilters filters, boolean forceRefresh, ExecutorService executor, Handler handler) {
        String cacheKey;
        boolean summarized;
        // A fresh descriptor on each call; appendResults starts false, meaning a first page that
        // may be served from cache.
        request = new YouTubeParser.CachedResponse();
        request.appendResults = false;

        // Appending needs a non-empty token and a page to merge into; a token with a null
        // currentPage falls through and loads the first page again. result is only assigned here.
        if ((resultPage != null) && (resultPage.length() > 0) && (currentPage != null)) {
            result = currentPage;
            request.pageToken = resultPage;
            request.appendResults = true;
        }

        // Parsed from the string form; with setMaxResults in place only "1" to "3" count as
        // summarized, and the default "20" does not.
        try {
            summarized = Integer.parseInt(maxResults) <= 3;
        } catch (Exception e) {
            summarized = false;
        }

        // Category 0 is the home chart (operation 5). Only a first page checks the cache, and its
        // key has no "sum_" prefix here.
        if (category == 0) {
            request.operation = 5;
            // check for home cache here
            if (!request.appendResults) {
                // The second argument is the negation of forceRefresh; a non-null result marks the
                // request cacheable, so load reads the stored response instead of the network.
                if (cache.find("home_chart", forceRefresh ? false : true) != null) {
                    cacheKey = "home_chart";
                    request.cacheable = true;
                    request.cacheKey = cacheKey;
                }
            }
        }
        else if (category == 5) {
            // Category 5 loads channels by id (operation 9). With key "abc" and maxResults "3" the
            // cache key becomes "sum_channels_cat_abc"; with "20" it stays "channels_cat_abc".
            request.operation = 9;
            // check for cache here if this is root level, a single page, and refresh isn't forced
            cacheKey = "channels_cat_" + (key != null ? key : "");

            request.channelId = key;

            if (summarized) {
                cacheKey = "sum_" + cacheKey;
            }
            // A null key or an appended page skips the lookup, so the request goes to the network.
            if (!request.appendResults && key != null) {
                if (cache.find(cacheKey, forceRefresh ? false : true) != null) {
                    request.cacheable = true;
                    request.cacheKey = cacheKey;
                }
            }
        }
        else if (category == 6) {
            // A null key is replaced by an empty string, so the keys below never contain "null",
            // and the length check further down skips the cache lookup for an empty id.
            key = key == null ? "" : key;
            request.channelId = key;
            cacheKey = null;

            // Maps the channel section to an operation and a cache key prefix. Sections 11, 12 and
            // 17 all use "channel_tra_", and 16, 18 and 19 all use "channel_pvd_". A section not
            // listed here leaves cacheKey null, so no cache lookup happens.
            if (section == 8) {
                request.operation = 13;
                cacheKey = "channel_brn_" + key;
            }
            else if (section == 9) {
                request.operation = 10;
                cacheKey = "channel_pls_" + key;
            }
            else if (section == 10) {
                request.operation = 14;
                cacheKey = "channel_cme_" + key;
            }
            else if (section == 11) {
                request.operation = 15;
                cacheKey = "channel_tra_" + key;
            }
            else if (section == 12) {
                request.operation = 16;
                cacheKey = "channel_tra_" + key;
            }
            else if (section == 13) {
                request.operation = 17;
                cacheKey = "channel_liv_" + key;
            }
            else if (section == 14) {
                request.operation = 18;
                cacheKey = "channel_pup_" + key;
            }
            else if (section == 15) {
                request.operation = 19;
                cacheKey = "channel_ppl_" + key;
            }
            else if (section == 16) {
                request.operation = 20;
                cacheKey = "channel_pvd_" + key;
            }
            else if (section == 17) {
                request.operation = 21;
                cacheKey = "channel_tra_" + key;
            }
            else if (section == 18) {
                request.operation = 22;
                cacheKey = "channel_pvd_" + key;
            }
            else if (section == 19) {
                request.operation = 23;
                cacheKey = "channel_pvd_" + key;
            }
            else if (section == 20) {
                request.operation = 24;
                cacheKey = "channel_sec_" + key;
            }
            else if (section == 21) {
                request.operation = 25;
                cacheKey = "channel_sub_" + key;
            }
            else if (section == 22) {
                request.operation = 26;
                cacheKey = "channel_upc_" + key;
            }
            else if (section == 23) {
                request.operation = 27;
                cacheKey = "channel_act_" + key;
            }
            // the key is the uploads playlist here
            else if (section == 24) {
                // Here the key is stored as the playlist id as well as the channel id set above;
                // fetchResult builds the uploads URL and the "channel_upl_" cache key from
                // playlistId.
                request.operation = 28;
                request.playlistId = key;
                cacheKey = "channel_upl_" + key;
            }
            else if (section == 7) {
                request.operation = 12;
                request.channelId = key;
                cacheKey = "channel_det_" + key;
            }
            // channel comments
            else if (section == 27) {
                request.operation = 29;
                cacheKey = "channel_com_" + key;
            }

            // The "sum_" prefix is added before the lookup, so summarized and full pages of one
            // section are stored apart; section 9 with key "abc" and maxResults "2" looks up
            // "sum_channel_pls_abc".
            if (cacheKey != null) {
                if (summarized) {
                    cacheKey = "sum_" + cacheKey;
                }
                if (!request.appendResults && key.length() > 0) {
                    if (cache.find(cacheKey, forceRefresh ? false : true) != null) {
                        request.cacheable = true;
                        request.cacheKey = cacheKey;
                    }
                }
            }
        }
        // video comment/related/details requests
        else if (category == 26) {
            // Sections 28, 30 and 31 map to operations 30, 32 and 33 with the key as video id.
            // None of these keys gets a "sum_" prefix, and any other section sets no operation.
            if (section == 28) {
                request.operation = 30;
                cacheKey = "video_com_" + (key != null ? key : "");
                request.videoId = key;

                if (!request.appendResults && key != null) {
                    if (cache.find(cacheKey, forceRefresh ? false : true) != null) {
                        request.cacheable = true;
                        request.cacheKey = cacheKey;
                    }
                }
            }
            else if (section == 30) {
                request.operation = 32;
                cacheKey = "video_rel_" + (key != null ? key : "");
                request.videoId = key;

                if (!request.appendResults && key != null) {
                    if (cache.find(cacheKey, forceRefresh ? false : true) != null) {
                        request.cacheable = true;
                        request.cacheKey = cacheKey;
                    }
                }
            }
            // single video item
            else if (section == 31) {
                request.operation = 33;
                cacheKey = "video_det_" + (key != null ? key : "");
                request.videoId = key;

                if (!request.appendResults && key != null) {
                    if (cache.find(cacheKey, forceRefresh ? false : true) != null) {
                        request.cacheable = true;
                        request.cacheKey = cacheKey;
                    }
                }
            }
        }
        // comment replies not cached
        else if (category == 25) {
            // Category 25 with section 29 requests the replies to a comment thread (operation 31);
            // the key goes into relatedId and no cache key is made.
            if (section == 29) {
                request.operation = 31;
                request.relatedId = key;
            }
        }
        else if (category == 1) {
            // Category 1 loads popular videos of a category (operation 1) with the key as category
            // id; a null key loads the general chart without a cache lookup.
            request.operation = 1;
            cacheKey = "category_" + (key != null ? key : "");
            request.popularCategory = key;

            if (!request.appendResults && key != null) {
                if (cache.find(cacheKey, forceRefresh ? false : true) != null) {
                    request.cacheable = true;
                    request.cacheKey = cacheKey;
                }
            }
        }
        else if (category == 2) {
            // Category 2 is a keyword search (operation 2); it never gets a cache key, so every
            // call hits the network.
            request.operation = 2;
            request.keyword = key;
        }
        else if (category == 3) {
            // Category 3 loads playlists by id (operation 8), cached under "playlists_" plus the
            // key, with "sum_" for summarized pages.
            request.operation = 8;
            request.playlistId = key;
            cacheKey = "playlists_" + (key != null ? key : "");

            if (summarized) {
                cacheKey = "sum_" + cacheKey;
            }

            if (!request.appendResults && key != null) {
                if (cache.find(cacheKey, forceRefresh ? false : true) != null) {
                    request.cacheable = true;
                    request.cacheKey = cacheKey;
                }
            }
        }
        else if (category == 4) {
            // Category 4 loads the items of one playlist (operation 4), cached under
            // "playlist_itm_" plus the key, with the same summarized prefix rule.
            request.operation = 4;
            request.playlistId = key;
            cacheKey = "playlist_itm_" + (key != null ? key : "");

            if (summarized) {
                cacheKey = "sum_" + cacheKey;
            }

            if (!request.appendResults && key != null) {
                if (cache.find(cacheKey, forceRefresh ? false : true) != null) {
                    request.cacheable = true;
                    request.cacheKey = cacheKey;
                }
            }
        }

        // Taken from the default locale; for an English locale set to the United States this gives
        // "US" and "en".
        request.country = Locale.getDefault().getCountry();
        request.language = Locale.getDefault().getLanguage();

        // fall back to US when no usable country code is set
        if ((request.country.equals("")) || (request.country.length() > 2)) {
            request.country = "US";
        }

        // marks that a request has been prepared for createTask
        requested = true;

        // With deliverFiltered true the method stops after preparing the request, leaving
        // getRequest and createTask to run it.
        if (!deliverFiltered) {
            // Stored only on this path; dispatch reuses them for the retry and details tasks it
            // starts later.
            this.executor = executor;
            this.handler = handler;
            // The cache and filters travel on the request because ApiTask reads them from there
            // when it calls fetchResult.
            request.filterSettings = cache;
            request.idFilters = filters;
            // network load when nothing is cached or when a further page is appended
            if ((request != null) && ((!request.cacheable) || (request.appendResults))) {
                Handler handlerToUse;
                if (handler != null) {
                    handlerToUse = handler;
                } else {
                    // A Handler built without arguments binds to the calling thread's Looper, so
                    // without a handler load must be called on a thread that has one.
                    handlerToUse = new Handler();
                }
                // currentPage is the page the new results are merged into, null for a first page;
                // listener brings the outcome back through dispatch.
                ApiTask taskApi = new ApiTask(context, handlerToUse, request, currentPage, maxResults, listener);
                if (executor != null) {
                    executor.execute(taskApi);
                } else {
                    Executors.newSingleThreadExecutor().execute(taskApi);
                }
            }
            // otherwise read the cached response
            else if ((request != null) && (request.cacheable) && (request.cacheKey != null)) {
                RequestParams params = new RequestParams();
                params.cacheKey = request.cacheKey;
                params.request = request;
                params.cache = cache;
                params.holder = filters;
                // cacheListener calls dispatch with cacheLoad true, which skips the status code
                // check and retries over the network when the read fails.
                CacheReadTask task = new CacheReadTask(context, params, (handler != null ? handler : new Handler()), cacheListener);
                if (executor != null) {
                    executor.execute(task);
                } else {
                    Executors.newSingleThreadExecutor().execute(task);
                }
            }
        }
    }

    /**
     * Obtain the request prepared by the last load call.
     *
     * @return request or null
     */
    public YouTubeParser.CachedResponse getRequest() {
        // Also available after a deliverFiltered call, so callers can inspect the operation and
        // cache key without starting a load.
        return request;
    }

    /**
     * Build runnable initialized with our current request that can be used in a separate executor
     * thread by other classes.
     *
     * @param cache Youtube preference cache
     * @param callback Youtube callback that's triggered with the loaded content
     * @param holder filter holder object
     * @return Runnable, or null if no request was prepared
     */
    public Runnable createTask(SettingsStore cache, Listeners.YoutubeListener callback, YouTubeParser.IdFilters holder) {
        Runnable task;
        // Needs a prior load call. The task runs synchronously on whichever thread executes it and
        // reports to the given listener directly, not through a handler.
        if ((requested) && (request != null)) {

            // Same choice as load: appended pages, uncached requests and blank keys go to the
            // network through LoadTask, which merges into the page kept in result.
            if ((request.appendResults) || (!request.cacheable) || (request.cacheKey == null) || (request.cacheKey.length() <= 0)) {
                task = new LoadTask(context, cache, request, result, callback, maxResults, holder);
            }
            // read the cached response
            else {
                // Otherwise the stored first page is rebuilt from cache by CacheFallbackTask.
                RequestParams params = new RequestParams();
                params.cacheKey = request.cacheKey;
                params.request = request;
                params.cache = cache;
                params.holder = holder;

                task = new CacheFallbackTask(context, params, callback);
            }
        } else {
            // Returned when load has never run or left no request.
            task = null;
        }
        return task;
    }

    /**
     * Bundles the inputs for the cache reading tasks; as an inner class, each instance also holds
     * a reference to the loader.
     */
    private class RequestParams {
        public String cacheKey;
        YouTubeParser.CachedResponse request;
        public SettingsStore cache;
        public YouTubeParser.IdFilters holder;
    }
    // holds a request with its result page while the video details are loaded
    private static final class Holder {
        // network request with item results
        YouTubeParser.CachedResponse request;
        // related result set
        YouTubeParser.ResultPage result;
        // cache key of the loaded details
        String cacheKey;
        // reference database cache
        SettingsStore cache;
    }

    /**
     * Clear YouTube related files that are stored within the external cache directory, used when a cached
     * page fails to load.
     *
     * @param context singleton context
     */
    private static void clearCache(Context context) {
        // Deletes the files in the external cache directory whose names contain "youtube_". Every
        // exception is swallowed, so the cache fallback paths that call it go on regardless.
        try {
            File path;
            String state = Environment.getExternalStorageState();
            // The external cache directory is only requested when external storage is mounted;
            // otherwise nothing is deleted.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                path = context.getExternalCacheDir();
            } else {
                path = null;
            }
            if ((path != null) && (path.exists())) {
                // remove YouTube files form our cache directory
                File fl;
                // Each file has its own try block, so a file that cannot be inspected or deleted
                // does not stop the rest.
                for (File f : path.listFiles()) {
                    try {
                        fl = f;
                        // A substring match, so a name such as "a_youtube_b" is removed as well as
                        // names that start with "youtube_".
                        if (fl.getName().contains("youtube_")) {
                            fl.delete();
                        }
                    } catch (Exception ignored) { }
                }
            }
        }
        catch (Exception ig) { }
    }

    /**
     * Requests and parses a page for the given request.
     *
     * @param context singleton context
     * @param cache youtube preference database cache reference
     * @param request request object to process
     * @param resultPage result object from a previous page request to merge the new results into
     * @param maxResults max items per request
     * @param filters holder object with split CSV of video and channel identifiers for filtering the output
     * @return parsed results or null
     */
    public static YouTubeParser.ResultPage fetchResult(Context context, SettingsStore cache, YouTubeParser.CachedResponse request, YouTubeParser.ResultPage resultPage, String maxResults, YouTubeParser.IdFilters filters) {
        // keepRequest false leaves originalRequest unset on the returned page.
        return fetchResult(context, cache, request, resultPage, maxResults, filters, false);
    }

    /**
     * Requests and parses a page for the given request and caches the response of a first page.
     *
     * @param context singleton ref
     * @param cache youtube preference database cache reference
     * @param request request object
     * @param resultPage previous results
     * @param maxResults max items per request
     * @param filters content filters, blocked videos and/or channels
     * @param keepRequest flag to attach the raw response to the returned page
     * @return parsed results or null
     */
    public static YouTubeParser.ResultPage fetchResult(Context context, SettingsStore cache, YouTubeParser.CachedResponse request, YouTubeParser.ResultPage resultPage, String maxResults, YouTubeParser.IdFilters filters, boolean keepRequest) {
        // The application context must be an ExtendedApp, because its shared OkHttpClient is used
        // for every request below.
        OkHttpClient http = ((ExtendedApp) context.getApplicationContext()).getHttpClient();
        // Set by the operations whose responses lack duration and statistics (2, 4, 20, 22, 23, 28
        // and 32). It is copied onto the page and the request at the end so the details step knows
        // to run.
        boolean youtubeVideoExtensionRequired = false;

        YouTubeParser.ResultPage tmpResultPage;

        String appendKey;

        String pageToken = "";

        String link = "";

        // Base URLs; channelsCatUrl and channelUploadsUrl are used both by operation 11 and by the
        // single-request operations below.
        String playListItems = "https://www.googleapis.com/youtube/v3/playlistItems?part=id,snippet,status&playlistId=";
        String videos = "https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails,statistics,status&chart=mostPopular";
        String search = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&";
        String categories = "https://www.googleapis.com/youtube/v3/videoCategories?part=snippet&fields=items(id,snippet(title))";
        String guideCategories = "https://www.googleapis.com/youtube/v3/guideCategories?part=id,snippet&fields=items(id,snippet(channelId,title))";
        String channelsCatUrl = "https://www.googleapis.com/youtube/v3/channels?part=id,snippet,statistics,contentDetails,status&id=";
        String playListCatUrl = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status,contentDetails&id=";
        String channelUploadsUrl = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet,status&playlistId=";

        // API key from AppSectionsState, placed in both auth suffixes.
        String apiKey = AppSectionsState.getApiKey();
        // With country "US" and language "en" this gives "&key=" + apiKey +
        // "&regionCode=US&hl=en". It is always appended last, after any pageToken.
        String authKey = "&key=" + apiKey + "&regionCode=" + request.country + "&hl=" + request.language;
        // variant without the region code
        String authKeyNoCountry = "&key=" + apiKey + "&hl=" + request.language;

        // channel overview: playlists of the channel sections, or the channel uploads when there are none
        if (request.operation == 11) {
            // Operation 11 returns early with its own chain of requests and never adds a page
            // token or writes the cache. It reads the channel sections; when they list playlists
            // it fetches and returns those, otherwise it returns the channel's uploads. filters is
            // dereferenced without a null check on this path.
            String channelId = request.channelId;
            YouTubeParser.CachedResponse sectionsRequest = YouTubeParser.fetchInto(http, "https://www.googleapis.com/youtube/v3/channelSections?part=snippet,contentDetails&channelId=" + channelId
                    + "&fields=items(snippet(type),contentDetails)" + authKey, request);
            if (sectionsRequest != null) {
                YouTubeParser.IdList sections = YouTubeParser.parseSectionPlaylistIds(sectionsRequest);
                if ((sections != null) && (sections.ids != null) && (sections.ids.length > 0)) {
                    int count = sections.ids.length;
                    // The ids are joined with a trailing comma that the substring call drops: ids
                    // "a" and "b" give "a,b," and then "a,b".
                    String idList = "";
                    for (int i = 0; i < count; i++) {
                        idList = idList + sections.ids[i] + ",";
                    }
                    YouTubeParser.CachedResponse playlistsRequest = YouTubeParser.fetchInto(http, "https://www.googleapis.com/youtube/v3/playlists?part=id,snippet,status,contentDetails&id="
                            + idList.substring(0, idList.length() - 1)
                            + "&fields=items(id,snippet(title,description,thumbnails),status,contentDetails)" + authKey, request);
                    if (playlistsRequest != null) {
                        return YouTubeParser.parseVideoList(playlistsRequest.resultSet, filters.exclusionIds);
                    }
                } else {
                    // look up the uploads playlist of the channel
                    if ((request.playlistId == null) || (request.playlistId.length() == 0)) {
                        YouTubeParser.CachedResponse channelRequest = YouTubeParser.fetchInto(http, channelsCatUrl + channelId + "&maxResults=" + maxResults
                                + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),statistics(hiddenSubscriberCount,subscriberCount),contentDetails,status)"
                                + authKey, request);
                        if (channelRequest != null) {
                            YouTubeParser.ResultPage channelPage = YouTubeParser.parseChannelSearch(context, channelRequest, null, filters.blockedIds);
                            if ((channelPage != null) && (channelPage.results != null) && (channelPage.results.length > 0)) {
                                request.playlistId = channelPage.results[0].uploadsPlaylistId;
                            }
                        }
                    }
                    // The uploads page is parsed with the allowed ids and without a previous page,
                    // so nothing is merged.
                    if ((request.playlistId != null) && (request.playlistId.length() > 0)) {
                        new YouTubeParser.ResultPage().videoItemExtensionRequired = true;
                        YouTubeParser.CachedResponse uploadsRequest = YouTubeParser.fetchInto(http, channelUploadsUrl + request.playlistId + "&maxResults=" + maxResults
                                + "&fields=nextPageToken,items(id,snippet(publishedAt,title,channelId,description,thumbnails,resourceId),status)"
                                + authKey, request);
                        if (uploadsRequest != null) {
                            return YouTubeParser.parseListPage(uploadsRequest, null, filters.allowedIds, null);
                        }
                    }
                }
            }
            // Also reached when the sections request or any later request returns null.
            return null;
        }

        // Only appended loads send the token; operations 3, 12, 13, 15, 16, 21, 24 and 27 never
        // add it to their URLs.
        if (request.appendResults) {
            pageToken = "&pageToken=" + request.pageToken;
        }
        // Keyword search; an exception while encoding the keyword leaves q empty.
        if (request.operation == 2) {
            String q = "";

            try {
                q = URLEncoder.encode(request.keyword, "UTF-8");
            } catch (Exception e1) { }

            // an empty query without a related video leaves the link empty
            if ((q.length() > 0) || (request.requiresAuth)) {
                // With requiresAuth set, the keyword is ignored and the search lists videos
                // related to relatedId instead.
                if (request.requiresAuth) {
                    link = "https://www.googleapis.com/youtube/v3/search?part=snippet&relatedToVideoId=" + request.relatedId + "&type=video&maxResults=" + maxResults
                            + "&fields=nextPageToken,pageInfo(totalResults),items(id(videoId),snippet(publishedAt,channelId,title,thumbnails,channelTitle))" + pageToken + authKey;
                } else {
                    link = search + "q=" + q + "&maxResults=" + maxResults
                            + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + authKey;
                }
            }
            // Set for both search variants, so the details step runs whenever a page is parsed.
            youtubeVideoExtensionRequired = true;
        }
        else if (request.operation == 0) {
            link = categories + pageToken + authKey;
        }
        // category related request, without a category the general popular videos are loaded
        else if (request.operation == 1) {
            // The category filter is only added for a non-empty id. With category "10" and
            // maxResults "20" the URL continues
            // "...chart=mostPopular&videoCategoryId=10&maxResults=20&fields=...", followed by the
            // page token and authKey.
            link = videos + ((request.popularCategory != null) && (request.popularCategory.length() > 0) ? "&videoCategoryId=" + request.popularCategory : "") + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(publishedAt,title,channelId,description,thumbnails,channelTitle),contentDetails(duration),statistics(viewCount,likeCount,dislikeCount),status)"
                    + pageToken + authKey;
        }
        else if (request.operation == 3) {
            link = guideCategories + authKey;
        }
        // channels by id
        else if (request.operation == 9) {
            // The only request built with authKeyNoCountry, so no regionCode is sent for channels
            // by id.
            link = channelsCatUrl + request.channelId + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),statistics(hiddenSubscriberCount,subscriberCount),contentDetails,status)"
                    + pageToken + authKeyNoCountry;
        }
        // channel playlists
        else if (request.operation == 10) {
            link = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status,contentDetails&channelId=" + request.channelId + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),status,contentDetails)" + pageToken + authKey;
        }
        // playlist items
        else if (request.operation == 4) {
            link = playListItems + request.playlistId + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(publishedAt,channelId,title,description,thumbnails,resourceId),status)" + pageToken + authKey;
            youtubeVideoExtensionRequired = true;
        }
        // home chart
        else if (request.operation == 5) {
            link = videos + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(publishedAt,title,channelId,description,thumbnails,channelTitle),contentDetails(duration),statistics(viewCount,likeCount,dislikeCount),status)"
                    + pageToken + authKey;
        }
        else if (request.operation == 12) {
            link = "https://www.googleapis.com/youtube/v3/channels?part=id,snippet,contentDetails,statistics,status&id=" + request.channelId
                    + "&fields=items(id,snippet(title,thumbnails),contentDetails(relatedPlaylists),statistics(hiddenSubscriberCount,subscriberCount),status)" + authKey;
        }
        // load channel brand information
        else if (request.operation == 13) {
            link = "https://www.googleapis.com/youtube/v3/channels?part=snippet,brandingSettings,statistics&id=" + request.channelId
                    + "&fields=items(snippet(thumbnails),brandingSettings(channel(title,description,showBrowseView,featuredChannelsTitle,featuredChannelsUrls,profileColor),image),statistics(hiddenSubscriberCount,subscriberCount))"
                    + authKey;
        }
        // playlists by id
        else if (request.operation == 8) {
            link = playListCatUrl + request.playlistId + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),status,contentDetails)" + pageToken + authKey;
        }
        else if (request.operation == 14) {
            link = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&channelId=" + request.channelId + "&eventType=completed&type=video&maxResults=" + maxResults
                    + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + authKey;
        }
        else if ((request.operation == 15) || (request.operation == 16)) {
            // Operations 15 and 16 send the same request, with a fixed maxResults of 50 and no
            // page token; they differ only in the mode passed to parseActivities.
            link = "https://www.googleapis.com/youtube/v3/activities?part=id,snippet,contentDetails&channelId=" + request.channelId + "&maxResults=50"
                    + "&fields=items(id,snippet(channelId,title,description,thumbnails,channelTitle,type,groupId),contentDetails)" + authKey;
        }
        else if (request.operation == 17) {
            link = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&channelId=" + request.channelId + "&eventType=live&type=video&maxResults=" + maxResults
                    + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + authKey;
        }
        else if (request.operation == 18) {
            link = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&channelId=" + request.channelId + "&order=rating&type=video&maxResults=" + maxResults
                    + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + authKey;
        }
        else if (request.operation == 19) {
            link = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status,contentDetails&channelId=" + request.channelId + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),status,contentDetails)" + pageToken + authKey;
        }
        else if ((request.operation == 20) ||
                (request.operation == 22) || (request.operation == 23)) {
            // Operations 20, 22 and 23 send the same date-ordered search of the channel's videos.
            link = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&channelId=" + request.channelId + "&order=date" + "&type=video&maxResults=" + maxResults
                    + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + authKey;
            youtubeVideoExtensionRequired = true;
        }
        else if (request.operation == 21) {
            link = "https://www.googleapis.com/youtube/v3/activities?part=id,snippet,contentDetails&channelId=" + request.channelId + "&maxResults=50"
                    + "&fields=items(id,snippet(channelId,title,description,thumbnails,channelTitle,type,groupId),contentDetails)" + authKey;
        }
        // load channel sections
        else if (request.operation == 24) {
            link = "https://www.googleapis.com/youtube/v3/channelSections?part=snippet,contentDetails&channelId=" + request.channelId + "&fields=items(snippet,contentDetails)" + authKey;
        }
        // user subscriptions
        else if (request.operation == 25) {
            link = "https://www.googleapis.com/youtube/v3/subscriptions?part=snippet,contentDetails&channelId=" + request.channelId + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(snippet(title,resourceId,thumbnails),contentDetails(totalItemCount))" + pageToken + authKey;
        }
        else if (request.operation == 26) {
            link = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&channelId=" + request.channelId + "&eventType=upcoming&type=video&maxResults=" + maxResults
                    + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,title,thumbnails,channelId,channelTitle,description))" + pageToken + authKey;
        }
        else if (request.operation == 27) {
            // Unlike operations 15, 16 and 21, this activity request honours maxResults.
            link = "https://www.googleapis.com/youtube/v3/activities?part=id,snippet,contentDetails&channelId=" + request.channelId + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(channelId,title,description,thumbnails,channelTitle,type,groupId),contentDetails)" + authKey;
        }
        // channel uploads playlist
        else if (request.operation == 28) {
            link = channelUploadsUrl + request.playlistId + "&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(publishedAt,channelId,title,description,thumbnails,resourceId),status)" + pageToken + authKey;
            youtubeVideoExtensionRequired = true;
        }
        // channel comments
        else if (request.operation == 29) {
            link = "https://www.googleapis.com/youtube/v3/commentThreads?part=snippet&channelId=" + request.channelId + "&textFormat=plainText&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(topLevelComment(id,snippet(textDisplay,authorDisplayName,authorProfileImageUrl,likeCount,publishedAt)),canReply,totalReplyCount,isPublic))"
                    + pageToken + authKey;
        }
        // comment replies
        else if (request.operation == 31) {
            link = "https://www.googleapis.com/youtube/v3/commentThreads?part=replies&id=" + request.relatedId + "&textFormat=plainText&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,replies)" + pageToken + authKey;
        }
        // single video comments
        else if (request.operation == 30) {
            link = "https://www.googleapis.com/youtube/v3/commentThreads?part=snippet&videoId=" + request.videoId + "&textFormat=plainText&maxResults=" + maxResults
                    + "&fields=nextPageToken,items(id,snippet(topLevelComment(id,snippet(textDisplay,authorDisplayName,authorProfileImageUrl,likeCount,publishedAt)),canReply,totalReplyCount,isPublic))"
                    + pageToken + authKey;
        }
        // videos related to a single video
        else if (request.operation == 32) {
            link = "https://www.googleapis.com/youtube/v3/search?part=snippet&relatedToVideoId=" + request.videoId + "&type=video&maxResults=" + maxResults
                    + "&fields=nextPageToken,pageInfo(totalResults),items(id,snippet(publishedAt,channelId,title,thumbnails,channelTitle))" + pageToken + authKey;
            youtubeVideoExtensionRequired = true;
        }
        // single video details
        else if (request.operation == 33) {
            // Details of one video by id; a page token is still appended when appendResults is
            // set.
            link = "https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails,statistics,status&id=" + request.videoId
                    + "&fields=items(id,snippet(publishedAt,title,channelId,description,thumbnails,channelTitle),contentDetails(duration),statistics(viewCount,likeCount,dislikeCount),status)"
                    + pageToken + authKey;
        }

        // The response is fetched once for every operation that reaches this point.
        YouTubeParser.CachedResponse requestObj = YouTubeParser.fetchInto(http, link, request);
        // default status code, -1 when the request failed
        tmpResultPage = new YouTubeParser.ResultPage();
        tmpResultPage.statusCode = requestObj != null ? requestObj.statusCode : -1;
        if (keepRequest) {
            tmpResultPage.originalRequest = requestObj;
        }

        // Each branch parses the response and picks the cache key, which matches the key load
        // looks up; operation 10 with channel id "abc" stores under "channel_pls_abc".
        if (request.operation == 1) {
            tmpResultPage = YouTubeParser.parseVideosResponse(context, requestObj, resultPage, filters != null ? filters.allowedIds : null);
            appendKey = "category_" + request.popularCategory;
        }
        else if ((request.operation == 2) ||
                (request.operation == 7) ||
                (request.operation == 6)) {
            tmpResultPage = YouTubeParser.parseSearchPage(requestObj, resultPage, false, filters != null ? filters.allowedIds : null,
                    filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
            // Search results get no cache key, so they are never stored.
            appendKey = null;
        }
        else if (request.operation == 9) {
            tmpResultPage = YouTubeParser.parseChannelSearch(context, requestObj, resultPage, filters != null ? filters.blockedIds : null);
            appendKey = "channels_cat_" + request.channelId;
        }
        else if (request.operation == 10) {
            tmpResultPage = YouTubeParser.parseSearchResults(requestObj, resultPage, filters != null ? filters.exclusionIds : null, false);
            appendKey = "channel_pls_" + request.channelId;
        }
        else if (request.operation == 4) {
            appendKey = "playlist_itm_" + request.playlistId;
            tmpResultPage = YouTubeParser.parseListPage(requestObj, resultPage, filters != null ? filters.allowedIds : null, request.playlistId);
        }
        // home chart
        else if (request.operation == 5) {
            appendKey = "home_chart";
            tmpResultPage = YouTubeParser.parseVideosResponse(context, requestObj, resultPage, filters != null ? filters.allowedIds : null);
        }
        else if (request.operation == 12) {
            appendKey = "channel_det_" + request.channelId;
            // Operation 12 keeps the placeholder page and fills only its results.
            tmpResultPage.results = YouTubeParser.parseSubscriptions(context, requestObj);
        }
        else if (request.operation == 13) {
            appendKey = "channel_brn_" + request.channelId;
            tmpResultPage = YouTubeParser.parseChannelDetails(context, requestObj);
        }
        else if (request.operation == 8) {
            appendKey = "playlists_" + request.playlistId;
            tmpResultPage = YouTubeParser.parseSearchResults(requestObj, resultPage, filters != null ? filters.exclusionIds : null, false);
        }
        else if (request.operation == 14) {
            appendKey = "channel_cme_" + request.channelId;
            tmpResultPage = YouTubeParser.parseSearchPage(requestObj, resultPage, false, filters != null ? filters.allowedIds : null,
                    filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
        }
        else if (request.operation == 15) {
            appendKey = "channel_tra_" + request.channelId;
            // The byte passed to parseActivities is the only difference between operations 15 and
            // 16, which send the same request.
            tmpResultPage = YouTubeParser.parseActivities(context, requestObj, null, (byte) 11);
        }
        else if (request.operation == 16) {
            appendKey = "channel_tra_" + request.channelId;
            tmpResultPage = YouTubeParser.parseActivities(context, requestObj, null, (byte) 5);
        }
        else if (request.operation == 17) {
            appendKey = "channel_liv_" + request.channelId;
            tmpResultPage = YouTubeParser.parseSearchPage(requestObj, resultPage, true, filters != null ? filters.allowedIds : null,
                    filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
        }
        else if (request.operation == 18) {
            appendKey = "channel_pup_" + request.channelId;
            tmpResultPage = YouTubeParser.parseSearchPage(requestObj, resultPage, false, filters != null ? filters.allowedIds : null,
                    filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
        }
        else if (request.operation == 19) {
            appendKey = "channel_ppl_" + request.channelId;
            tmpResultPage = YouTubeParser.parseSearchResults(requestObj, resultPage, filters != null ? filters.exclusionIds : null, false);
        }
        else if ((request.operation == 20) ||
                (request.operation == 22) || (request.operation == 23)) {
            appendKey = "channel_pvd_" + request.channelId;
            tmpResultPage = YouTubeParser.parseSearchPage(requestObj, resultPage, false, filters != null ? filters.allowedIds : null,
                    filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
        }
        else if (request.operation == 21) {
            appendKey = "channel_tra_" + request.channelId;
            tmpResultPage = YouTubeParser.parseActivities(context, requestObj, null, (byte) 0);
        }
        else if (request.operation == 24) {
            appendKey = "channel_sec_" + request.channelId;
            tmpResultPage = YouTubeParser.parseChannelSections(requestObj);
        }
        // returns top-level user subs
        else if (request.operation == 25) {
            appendKey = "channel_sub_" + request.channelId;
            tmpResultPage = YouTubeParser.parseActivityPage(context, resultPage, requestObj);
        }
        else if (request.operation == 26) {
            appendKey = "channel_upc_" + request.channelId;
            tmpResultPage = YouTubeParser.parseSearchPage(requestObj, resultPage, false, filters != null ? filters.allowedIds : null,
                    filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
        }
        else if (request.operation == 27) {
            appendKey = "channel_act_" + request.channelId;
            tmpResultPage = YouTubeParser.parseActivities(context, requestObj, null, (byte) 0);
        }
        else if (request.operation == 28) {
            appendKey = "channel_upl_" + request.playlistId;
            tmpResultPage = YouTubeParser.parseListPage(requestObj, resultPage, filters != null ? filters.allowedIds : null, null);
        }
        // comments and replies
        else if (request.operation == 29) {
            appendKey = "channel_com_" + request.channelId;
            tmpResultPage = YouTubeParser.parseBundleResults(requestObj, resultPage);
        }
        else if (request.operation == 30) {
            appendKey = "video_com_" + request.videoId;
            tmpResultPage = YouTubeParser.parseBundleResults(requestObj, resultPage);
        }
        else if (request.operation == 31) {
            tmpResultPage = YouTubeParser.parseBundleResults(requestObj, resultPage);
            // Comment replies get no cache key.
            appendKey = null;
        }
        else if (request.operation == 32) {
            appendKey = "video_rel_" + request.videoId;
            tmpResultPage = YouTubeParser.parseSearchPage(requestObj, resultPage, false, filters != null ? filters.allowedIds : null,
                    filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
        }
        // single video item
        else if (request.operation == 33) {
            appendKey = "video_det_" + request.videoId;
            tmpResultPage = YouTubeParser.parseVideosResponse(context, requestObj, null, filters != null ? filters.allowedIds : null);
        }
        // default / unhandled, an empty cache key will prevent an unnecessary cache
        else {
            appendKey = null;
        }

        // A null page skips caching; ApiTask then reports onFailed.
        if (tmpResultPage == null) {
            return null;
        }

        // marks that the video details still have to be loaded
        tmpResultPage.videoItemExtensionRequired = youtubeVideoExtensionRequired;

        // cache key of the video details for this page
        tmpResultPage.extensionCacheTag = "ext_" + appendKey;
        // also set the request object, used to restore the video details together with a cached page
        request.extensionCacheTag = tmpResultPage.extensionCacheTag;
        request.videoItemExtensionRequired = youtubeVideoExtensionRequired;

        // only first pages are cached
        if ((!request.appendResults) && (appendKey != null)) {
            // The summarized rule is recomputed from maxResults so the stored key matches load's
            // lookup: appendKey "playlists_p1" with maxResults "3" is written as
            // "sum_playlists_p1".
            boolean summarized;
            try {
                summarized = Integer.parseInt(maxResults) <= 3;
            } catch (Exception e) {
                summarized = false;
            }
            // The serialized response is stored, not the parsed page, so a later cache read parses
            // it again through fetchData.
            cache.putString((summarized ? "sum_" + appendKey : appendKey), YouTubeParser.requestToJson(requestObj), -1L);
        }

        // keep the cache for the later details load
        tmpResultPage.filterSettings = cache;

        return tmpResultPage;

    }

    /**
     * Loads the duration and statistics of the video items on a page that have no details yet.
     *
     * @param context singleton context
     * @param cache youtube preference database cache reference
     * @param request request object
     * @param resultPage result page whose video items get the details
     * @param maxResults maximum number of results for the details request
     * @return holder with the details request (or the given request) and the result page
     */
    private static Holder buildHolder(Context context, SettingsStore cache, YouTubeParser.CachedResponse request, YouTubeParser.ResultPage resultPage, String maxResults) {
        // Collects the ids of items of type 3 that have no details yet and fetches their duration
        // and statistics in one videos request. That response is cached under the page's
        // extensionCacheTag and merged into the items. holder.request stays null when the page is
        // null or empty.
        OkHttpClient http = ((ExtendedApp) context.getApplicationContext()).getHttpClient();
        Holder holder = new Holder();

        if ((resultPage != null) && (resultPage.results != null)) {
            int size = resultPage.results.length;
            if (size > 0) {
                String idList;
                ArrayList<String> idListData = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // Items that already carry details, such as those merged from a cached details
                    // entry, are skipped so they are not requested again.
                    if (!resultPage.results[i].detailsLoaded) {
                        if (resultPage.results[i].type == 3) {
                            idListData.add(resultPage.results[i].videoId);
                        }
                    }
                }
                idList = "";
                size = idListData.size();

                if (size > 0) {
                    // Joins without a trailing comma: ids x, y and z give "x,y,z".
                    for (int i = 0; i < (size - 1); i++) {
                        idList += idListData.get(i) + ",";
                    }
                    idList += idListData.get(size - 1);

                    if (idList.length() > 0) {
                        // request the video details
                        String apiKey = AppSectionsState.getApiKey();
                        String auth;

                        // load always sets both fields; these lowercase defaults only apply to
                        // requests built elsewhere.
                        if (request.country == null) {
                            request.country = "us";
                        }
                        if (request.language == null) {
                            request.language = "en";
                        }

                        auth = "&key=" + apiKey + "&regionCode=" + request.country + "&hl=" + request.language;
                        // holder.request becomes the details response; fetchInto is also handed
                        // the page's request.
                        holder.request = YouTubeParser.fetchInto(http, "https://www.googleapis.com/youtube/v3/videos?part=id,contentDetails,statistics&id="
                                + idList + "&maxResults=" + maxResults + "&fields=items(id,contentDetails(duration),statistics(viewCount,likeCount,dislikeCount))" + auth, request);
                        // validate the JSON for an error node

                        if ((holder.request != null) && (holder.request.resultSet != null)) {
                            try {
                                JSONObject json = new JSONObject(holder.request.resultSet);

                                // An error node marks the page with error, which LoadTask reports
                                // through onComplete. The cache write comes before the merge, so
                                // the details response is stored even if merging stops early.
                                if (!json.has("error")) {
                                    cache.putString(resultPage.extensionCacheTag, YouTubeParser.requestToJson(holder.request), -1L);
                                    JSONArray items = json.getJSONArray("items");
                                    resultPage.results = applyVideoDetails(context, resultPage.results, items);
                                } else {
                                    resultPage.error = true;
                                }
                            } catch (JSONException ig) {
                                resultPage.error = true;
                            }
                        } else {
                            resultPage.error = true;
                        }
                    }
                    // resort to our current list if already loaded
                    else {
                        holder.request = request;
                    }
                }
                // resort to our current list if already loaded
                else {
                    holder.request = request;
                }
            }
        }
        // The page is returned even when error was set, so callers check the flag rather than a
        // null holder.
        holder.result = resultPage;

        return holder;
    }

    /**
     * Copies duration and statistics from the details response into the matching items.
     *
     * @param context singleton reference
     * @param source current results
     * @param details video details
     * @return source with the details assigned
     */
    private static YouTubeParser.MediaItem[] applyVideoDetails(Context context, YouTubeParser.MediaItem[] source, JSONArray details) {
        JSONArray items = details;
        int found;
        // Matches each details item to page items by videoId with a linear scan, fills duration,
        // viewCount, likeCount and dislikeCount, and sets detailsLoaded. Items without a match
        // keep their old values. The array is changed in place and returned, and a JSONException
        // stops the loop with earlier items already updated.
        int emptyItems = source.length;
        String id;
        JSONObject item;
        JSONObject data;
        try {
            final int length = items.length();

            for (int i = 0;i < length;i ++) {
                item = items.getJSONObject(i);

                if (item.has("id")) {
                    id = item.getString("id");
                }
                else {
                    id = null;
                }

                if (id != null) {
                    found = -1;
                    // The scan does not stop at the first match, so with duplicate ids only the
                    // last item gets details: ids [a, b, a] with details for a update index 2
                    // only.
                    for (int j = 0; j < emptyItems; j++) {
                        if ((source[j].videoId != null) && (source[j].videoId.equals(id))) {
                            found = j;
                        }
                    }

                    // valid feed object located
                    if (found >= 0) {
                        // include media times
                        if (item.has("contentDetails")) {
                            data = item.getJSONObject("contentDetails");
                        }
                        else {
                            data = null;
                        }
                        if (data != null) {
                            // A missing contentDetails block leaves duration untouched, while a
                            // block without duration sets it to "".
                            source[found].duration = data.has("duration") ? YouTubeParser.formatDuration(data.getString("duration")) : "";
                        }

                        // obtain our stat block
                        if (item.has("statistics")) {
                            data = item.getJSONObject("statistics");
                        }
                        else {
                            data = null;
                        }

                        if (data != null) {
                            // The view count goes through FeedJson.formatCount with mode 1; the
                            // like and dislike counts are kept as raw strings.
                            source[found].viewCount = data.has("viewCount") ? FeedJson.formatCount(context, data.getString("viewCount"), (byte) 1) : "";
                            source[found].likeCount = data.has("likeCount") ? data.getString("likeCount") : "";
                            source[found].dislikeCount = data.has("dislikeCount") ? data.getString("dislikeCount") : "";
                        }

                        // mark details as loaded
                        source[found].detailsLoaded = true;
                    }
                }
            }
        }
        catch (JSONException je) {
        }
        return source;
    }

    /**
     * Parses an already fetched or cached request into a result page without a network request.
     *
     * @param context loader context
     * @param requestObj active request
     * @param filters filter lists of video and channel IDs, may be null
     * @return parsed page, empty if the request is null or not handled
     */
    public static YouTubeParser.ResultPage fetchData(Context context, YouTubeParser.CachedResponse requestObj, YouTubeParser.IdFilters filters) {
        // Starts from an empty page, so a null request or an operation without a branch, such as
        // reply threads (31), gives an empty page instead of null. Every parser gets null as the
        // previous page, so nothing is merged, and there is no network request or cache write.
        YouTubeParser.ResultPage data = new YouTubeParser.ResultPage();
        if (requestObj != null) {
            if (requestObj.operation == 1) {
                data = YouTubeParser.parseVideosResponse(context, requestObj, null, filters != null ? filters.allowedIds : null);
            }
            else if ((requestObj.operation == 2) ||
                    (requestObj.operation == 7) ||
                    (requestObj.operation == 6)) {
                data = YouTubeParser.parseSearchPage(requestObj, null, false, filters != null ? filters.allowedIds : null,
                        filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
            }
            else if (requestObj.operation == 9) {
                data = YouTubeParser.parseChannelSearch(context, requestObj, null, filters != null ? filters.blockedIds : null);
            }
            else if (requestObj.operation == 10) {
                data = YouTubeParser.parseSearchResults(requestObj, null, filters != null ? filters.exclusionIds : null, false);
            }
            else if (requestObj.operation == 4) {
                data = YouTubeParser.parseListPage(requestObj, null, filters != null ? filters.allowedIds : null, requestObj.playlistId);
            }
            // home chart
            else if (requestObj.operation == 5) {
                data = YouTubeParser.parseVideosResponse(context, requestObj, null, filters != null ? filters.allowedIds : null);
            }
            else if (requestObj.operation == 12) {
                // As in fetchResult, operation 12 fills only the results of the fresh page.
                data.results = YouTubeParser.parseSubscriptions(context, requestObj);
            }
            else if (requestObj.operation == 13) {
                data = YouTubeParser.parseChannelDetails(context, requestObj);
            }
            else if (requestObj.operation == 8) {
                data = YouTubeParser.parseSearchResults(requestObj, null, filters != null ? filters.exclusionIds : null, false);
            }
            else if (requestObj.operation == 14) {
                // Operations 14, 17 and 26 pass true as the third argument to parseSearchPage
                // here.
                data = YouTubeParser.parseSearchPage(requestObj, null, true, filters != null ? filters.allowedIds : null,
                        filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
            }
            else if (requestObj.operation == 15) {
                data = YouTubeParser.parseActivities(context, requestObj, null, (byte) 11);
            }
            else if (requestObj.operation == 16) {
                data = YouTubeParser.parseActivities(context, requestObj, null, (byte) 5);
            }
            else if (requestObj.operation == 17) {
                data = YouTubeParser.parseSearchPage(requestObj, null, true, filters != null ? filters.allowedIds : null,
                        filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
            }
            else if (requestObj.operation == 18) {
                data = YouTubeParser.parseSearchPage(requestObj, null, false, filters != null ? filters.allowedIds : null,
                        filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
            }
            else if (requestObj.operation == 19) {
                data = YouTubeParser.parseSearchResults(requestObj, null, filters != null ? filters.exclusionIds : null, false);
            }
            else if ((requestObj.operation == 20) ||
                    (requestObj.operation == 22) || (requestObj.operation == 23)) {
                data = YouTubeParser.parseSearchPage(requestObj, null, false, filters != null ? filters.allowedIds : null,
                        filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
            }
            else if (requestObj.operation == 21) {
                data = YouTubeParser.parseActivities(context, requestObj, null, (byte) 0);
            }
            else if (requestObj.operation == 24) {
                data = YouTubeParser.parseChannelSections(requestObj);
            }
            // returns top-level user subs
            else if (requestObj.operation == 25) {
                data = YouTubeParser.parseActivityPage(context, null, requestObj);
            }
            else if (requestObj.operation == 26) {
                data = YouTubeParser.parseSearchPage(requestObj, null, true, filters != null ? filters.allowedIds : null,
                        filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
            }
            else if (requestObj.operation == 27) {
                data = YouTubeParser.parseActivities(context, requestObj, null, (byte) 0);
            }
            else if (requestObj.operation == 28) {
                data = YouTubeParser.parseListPage(requestObj, null, filters != null ? filters.allowedIds : null, null);
            }
            // channel and video comments
            else if ((requestObj.operation == 29) ||
                    (requestObj.operation == 30)) {
                // Channel and video comments share one parser.
                data = YouTubeParser.parseBundleResults(requestObj, null);
            }
            else if (requestObj.operation == 32) {
                data = YouTubeParser.parseSearchPage(requestObj, null, false, filters != null ? filters.allowedIds : null,
                        filters != null ? filters.blockedIds : null, filters != null ? filters.exclusionIds : null);
            }
            // single video item
            else if (requestObj.operation == 33) {
                data = YouTubeParser.parseVideosResponse(context, requestObj, null, filters != null ? filters.allowedIds : null);
            }
        }
        return data;
    }

    // called on the handler thread after a network or cache load finished
    private void dispatch(SettingsStore cache, YouTubeParser.CachedResponse requestObj, YouTubeParser.ResultPage resultPage, boolean cacheLoad) {
        // A failed cache read is the only case that starts a retry. The youtube_ files are removed
        // and the stored request goes to the network through ApiTask. Its outcome comes back with
        // cacheLoad false, so a second failure ends in onEmpty instead of another retry.
        if ((cacheLoad) && (resultPage == null)) {
            clearCache(context);

            // failed to read cache, place a new call for content
            Handler handlerToUse;
            if (handler != null) {
                handlerToUse = handler;
            } else {
                handlerToUse = new Handler();
            }
            // Reuses the request and result fields, so the retry targets whatever the last load
            // prepared.
            ApiTask taskApi = new ApiTask(context, handlerToUse, request, result, maxResults, listener);
            if (executor != null) {
                executor.execute(taskApi);
            } else {
                Executors.newSingleThreadExecutor().execute(taskApi);
            }
        }
        else if ((resultPage != null) && (requestObj != null)&& ((cacheLoad) || (resultPage.statusCode > 199 && resultPage.statusCode < 300))) {
            // confirm that we need to obtain data for the video extensions
            if (resultPage.videoItemExtensionRequired == true) {
                // Cache loads are accepted whatever their status, while network loads need a
                // status from 200 to 299, so a 304 ends in onEmpty. The flag is cleared on the
                // page before the details task runs, so the page later passed to onLoaded no
                // longer carries it.
                resultPage.videoItemExtensionRequired = false;
                Holder holder = new Holder();
                // The details load starts from the request that produced the page and keys its
                // cache entry by the page's extensionCacheTag.
                holder.cacheKey = resultPage.extensionCacheTag;
                holder.request = requestObj;
                holder.result = resultPage;
                holder.cache = cache;
                Handler handlerToUse;
                if (handler != null) {
                    handlerToUse = handler;
                } else {
                    handlerToUse = new Handler();
                }
                FetchTask childTask = new FetchTask(context, handlerToUse, holder, resultListener, maxResults);
                if (executor != null) {
                    executor.execute(childTask);
                } else {
                    Executors.newSingleThreadExecutor().execute(childTask);
                }
            }
            // no video details requested, nothing to download, deliver the data now
            else {
                // created is stamped only on this direct path; pages delivered by notifyResult
                // keep the value they had.
                resultPage.created = System.currentTimeMillis();
                if (callback != null) {
                    callback.onLoaded(resultPage);
                }
            }
        }
        // load failed, report an empty feed
        else if (callback != null) {
            // Also reached from onFailed, where both the page and the cache are null.
            callback.onEmpty();
        }
    }

    /**
     * Delivered by background thread confirming completion of the video details load
     */
    private void notifyResult(YouTubeLoader.Holder holder) {
        // null indicates failure
        if ((callback != null) && (holder != null)) {
            // Delivers the page even when buildHolder set its error flag.
            callback.onLoaded(holder.result);
        }
        // no data was returned
        else if (callback != null) {
            // Reached when FetchTask posts a null holder after a failure.
            callback.onEmpty();
        }
   }

    /**
     * Field initializers run at construction, so each loader has its own listeners bound to its
     * own fields.
     */
    private final YouTubeLoader.CacheCallback cacheListener = new YouTubeLoader.CacheCallback() {
        @Override
        public void onCacheLoaded(SettingsStore cache, YouTubeParser.CachedResponse requestObj, YouTubeParser.ResultPage resultPage) {
            dispatch(cache, requestObj, resultPage, true);
        }
    };

    // callback to deliver status during HTTP calls
    private final Listener listener = new Listener() {
        @Override
        public void onLoaded(YouTubeParser.CachedResponse requestObj, YouTubeParser.ResultPage resultPage) {
            // The cache comes from the filterSettings that fetchResult set on the page and is used
            // for the details step.
            dispatch(resultPage.filterSettings, requestObj, resultPage, false);
        }
        @Override
        public void onFailed(YouTubeParser.CachedResponse requestObj) {
            // dispatch turns the null page into onEmpty.
            dispatch(null, requestObj, null, false);
        }
    };

    // callback to deliver status during HTTP calls
    private final ResultCallback resultListener = new ResultCallback() {
        @Override
        public void onResult(YouTubeLoader.Holder holder) {
            notifyResult(holder);
        }
    };

    /**
     * Runs buildHolder on the executor thread and posts the holder to the handler. errorCode 1
     * means no context or holder; with no handler nothing can be posted, so resultListener never
     * runs.
     */
    private static final class FetchTask implements Runnable {
        private final Context context;
        private final Handler handler;
        private final Holder holder;
        private final ResultCallback resultListener;
        private final String maxResults;

        FetchTask(Context context, Handler handler, Holder holder, ResultCallback resultListener, String maxResults) {
            this.context = context;
            this.handler = handler;
            this.holder = holder;
            this.resultListener = resultListener;
            this.maxResults = maxResults;
        }
        @Override
        public void run() {
            int errorCode = 0;

            if ((context != null) && (holder != null)) {
                // buildHolder fills in the items and writes the details response to the cache
                // itself.
                YouTubeLoader.Holder built = YouTubeLoader.buildHolder(context, holder.cache, holder.request, holder.result, maxResults);

                // push feed data to cache if valid
                if ((built.cache != null) && (built.cacheKey != null) && (built.cacheKey.length() > 0)) {
                    String json = YouTubeParser.requestToJson(built.request);
                    built.cache.putString(built.cacheKey, json, -1L);
                }

                // The final copy lets the posted Runnable capture the holder.
                final YouTubeLoader.Holder built2 = built;

                if (handler != null) {
                    // content loaded
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultListener != null) {
                                resultListener.onResult(built2);
                            }
                        }
                    });
                } else {
                    errorCode = 2;
                }
            } else {
                errorCode = 1;
            }

            if ((errorCode > 0) && (handler != null)) {
                // report the failure
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultListener != null) {
                            resultListener.onResult(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs fetchResult with the cache and filters that load stored on the request, merging into
     * result, and posts onLoaded or onFailed to the handler. Codes 1 and 2 (no context or request,
     * or a null page) post onFailed. Code 3 means there is no handler, so nothing is delivered.
     */
    private static final class ApiTask implements Runnable {
        private final Context context;
        private final Listener listener;
        private final Handler handler;
        private final YouTubeParser.CachedResponse request;
        private final YouTubeParser.ResultPage result;
        private final String maxResults;

        ApiTask(Context context, Handler handler, YouTubeParser.CachedResponse request, YouTubeParser.ResultPage result, String maxResults, Listener listener) {
            this.context = context;
            this.listener = listener;
            this.handler = handler;
            this.request = request;
            this.result = result;
            this.maxResults = maxResults;
        }
        @Override
        public void run() {
            int errorCode = 0;

            if ((context != null) && (request != null)) {
                YouTubeParser.ResultPage tmpResultPage = YouTubeLoader.fetchResult(context, request.filterSettings, request, result, maxResults, request.idFilters);
                final YouTubeParser.ResultPage resultPage = tmpResultPage;
                if (tmpResultPage != null) {
                    // Overwrites the page's status code with the one kept on the request; dispatch
                    // accepts only 200 to 299 from the network.
                    resultPage.statusCode = request.statusCode;
                    if (handler != null) {
                        // content loaded
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onLoaded(request, resultPage);
                                }
                            }
                        });
                    } else {
                        errorCode = 3;
                    }
                } else {
                    errorCode = 2;
                }
            } else {
                errorCode = 1;
            }

            if ((errorCode > 0) && (handler != null)) {
                // report the failure
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // Carries the request so dispatch receives it together with the null
                            // page.
                            listener.onFailed(request);
                        }
                    }
                });
            }
        }
    }

    /**
     * Synchronous cache path of createTask: it rebuilds the page from the stored response, applies
     * any cached video details and calls the YoutubeListener on the running thread. A missing
     * entry or a null page from fetchData ends in fail.
     */
    private static final class CacheFallbackTask implements Runnable {
        private final Context context;
        private final RequestParams params;
        private final Listeners.YoutubeListener callback;
        private final SettingsStore cache;
        private final YouTubeParser.IdFilters holder;

        CacheFallbackTask(Context context, RequestParams params, Listeners.YoutubeListener callback) {
            this.context = context;
            this.params = params;
            this.callback = callback;
            cache = params.cache;
            holder = params.holder;
        }

        @Override
        public void run() {
            // attempt to read the cache file
            String cacheData = cache.getString(params.cacheKey, true);
            if (cacheData != null) {
                // attempt to decompile cache file
                YouTubeParser.CachedResponse request = YouTubeParser.parseRequest(cacheData);
                if (request != null) {
                    // fetchData parses without a network request, so the page contains only what
                    // was stored.
                    YouTubeParser.ResultPage results = YouTubeLoader.fetchData(context, request, holder);
                    if (results != null) {
                        // The flag and tag come from the stored request, which fetchResult set
                        // before caching; details are only merged when an entry exists for that
                        // tag.
                        if ((request.videoItemExtensionRequired) && (cache.find(request.extensionCacheTag, true) != null)) {
                            // apply the cached video details
                            cacheData = cache.getString(request.extensionCacheTag, true);
                            YouTubeParser.CachedResponse extRequest = YouTubeParser.parseRequest(cacheData);

                            if (extRequest != null) {
                                try {
                                    JSONObject extData = new JSONObject(extRequest.resultSet);
                                    JSONArray items = extData.getJSONArray("items");
                                    // A malformed details entry is ignored, and the page is
                                    // delivered without details.
                                    results.results = YouTubeLoader.applyVideoDetails(context, results.results, items);
                                }
                                catch (JSONException je) {
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onYoutubeItem(results);
                        }
                    }
                    else {
                        fail();
                    }
                }
            }
            else {
                fail();
            }
        }

        // clears files in the app cache directory and reports the failure
        private void fail() {
            // Removes the youtube_ files before telling the listener the load ended without items.
            clearCache(context);

            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Asynchronous cache path used by load. errorCode starts at 1 so missing inputs count as a
     * failure, each later stage sets its own code from 2 to 5, and only a queued post sets 0. On
     * failure it clears the youtube_ files and posts a null page with the loader's request, which
     * dispatch answers with a network load.
     */
    private static final class CacheReadTask implements Runnable {
        /**
         * Holds the parsed stored request; it is passed to dispatch and becomes the starting
         * request of any details load.
         */
        private YouTubeParser.CachedResponse fetched;
        private final Context context;
        private final YouTubeParser.CachedResponse request;
        private final SettingsStore cache;
        private final YouTubeParser.IdFilters holder;
        private final String cacheKey;
        private final Handler handler;
        private final YouTubeLoader.CacheCallback cacheListener;

        CacheReadTask(Context context, RequestParams params, Handler handler, YouTubeLoader.CacheCallback cacheListener) {
            this.context = context;
            this.request = params.request;
            this.cache = params.cache;
            this.holder = params.holder;
            this.cacheKey = params.cacheKey;
            this.handler = handler;
            this.cacheListener = cacheListener;
        }

        @Override
        public void run() {
            int errorCode = 1;

            if ((context != null) && (cache != null) && (cacheKey != null)) {

                String cacheData = cache.getString(cacheKey, true);
                if (cacheData != null) {
                    // attempt to decompile cache file
                    fetched = YouTubeParser.parseRequest(cacheData);
                    if (fetched != null) {
                        final YouTubeParser.ResultPage results = YouTubeLoader.fetchData(context, fetched, holder);
                        if (results != null) {
                            // Details stored under the request's extensionCacheTag are merged
                            // before the page is posted.
                            if ((fetched.videoItemExtensionRequired) && (cache.find(fetched.extensionCacheTag, true) != null)) {
                                // apply the cached video details
                                cacheData = cache.getString(fetched.extensionCacheTag, true);
                                YouTubeParser.CachedResponse extRequest = YouTubeParser.parseRequest(cacheData);

                                if (extRequest != null) {
                                    try {
                                        JSONObject extData = new JSONObject(extRequest.resultSet);
                                        JSONArray items = extData.getJSONArray("items");
                                        results.results = YouTubeLoader.applyVideoDetails(context, results.results, items);
                                    }
                                    catch (JSONException je) {
                                    }
                                }
                            }
                            if (handler != null) {
                                // content loaded
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (cacheListener != null) {
                                            // Passes the parsed stored request rather than the
                                            // loader's current one.
                                            cacheListener.onCacheLoaded(cache, fetched, results);
                                        }
                                    }
                                });
                                // Success is only recorded once the post is queued, so a null
                                // handler counts as failure code 5.
                                errorCode = 0;
                            } else {
                                errorCode = 5;
                            }
                        } else {
                            errorCode = 4;
                        }
                    } else {
                        errorCode = 3;
                    }
                } else {
                    errorCode = 2;
                }
            }

            if ((errorCode > 0) && (handler != null)) {
                // clear files in the app cache directory
                if (context != null) {
                    clearCache(context);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cacheListener != null) {
                            // This null page is what makes dispatch start the network retry.
                            cacheListener.onCacheLoaded(cache, request, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Synchronous network path of createTask. It fetches and parses the page, loads missing video
     * details inline through buildHolder, stores the details request under the page's
     * extensionCacheTag and reports to the YoutubeListener on the running thread.
     */
    private static final class LoadTask implements Runnable {
        private final Context context;
        private final SettingsStore cache;
        private final Listeners.YoutubeListener callback;
        private YouTubeParser.CachedResponse request;
        private final String maxResults;
        private final YouTubeParser.ResultPage result;
        private final YouTubeParser.IdFilters holder;

        LoadTask(Context context, SettingsStore cache, YouTubeParser.CachedResponse request, YouTubeParser.ResultPage result, Listeners.YoutubeListener callback, String maxResults, YouTubeParser.IdFilters holder) {
            this.context = context;
            this.cache = cache;
            this.callback = callback;
            this.request = request;
            this.maxResults = maxResults;
            this.result = result;
            this.holder = holder;
        }

        @Override
        public void run() {
            boolean cacheFeed = false;
            String cacheKey = null;

            YouTubeParser.ResultPage newResult = YouTubeLoader.fetchResult(context, cache, request, result, maxResults, holder);
            final YouTubeParser.ResultPage finRes;

            if (newResult.videoItemExtensionRequired) {
                Holder holder = new Holder();
                cacheKey = newResult.extensionCacheTag;
                holder.cacheKey = newResult.extensionCacheTag;
                holder.request = request;
                holder.result = newResult;

                // the details response is cached below
                cacheFeed = true;

                // buildHolder fetches, caches and merges the details. Its request replaces request
                // for the cache write below: the details response, or the request it was given
                // when nothing was fetched.
                Holder overview = buildHolder(context, cache, request, newResult, maxResults);

                newResult = overview.result;
                request = overview.request;
                finRes = newResult;
            }
            else {
                finRes = newResult;
            }

            // write the details response to the cache
            if (cacheFeed && (cacheKey != null) && (cacheKey.length() > 0)) {
                String json = YouTubeParser.requestToJson(request);
                // Written with the same -1L argument as the other cache writes in this class.
                cache.putString(cacheKey, json, -1L);
            }

            if (callback != null) {
                // An error flag from the details step ends in onComplete instead of delivering the
                // page.
                if (finRes.error) {
                    callback.onComplete();
                }
                else {
                    callback.onYoutubeItem(finRes);
                }
            }
        }
    }
}
