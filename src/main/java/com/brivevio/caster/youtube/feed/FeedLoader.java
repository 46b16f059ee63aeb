package com.brivevio.caster.youtube.feed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import okhttp3.OkHttpClient;

import com.brivevio.caster.base.AppSectionsState;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to load feed data for various screens.
 * */
public class FeedLoader {

    // defaults
    private final static int FEED_MAX_RESULTS = 20;

    // listener used to deliver
    private final FeedListener listener;
    private final RequestListener requestListener;

    // local
    private final Context context;
    /**
     * Captured at construction. Token refreshes go to ExtendedApp and do not change this field.
     */
    private final String accessToken;

    // request
    private String maxResults = Integer.toString(FEED_MAX_RESULTS);
    /**
     * Only set when a load appends to an existing page.
     */
    private YouTubeParser.ResultPage pendingFeed;
    private YouTubeParser.ApiRequest request;
    /**
     * Set by the first loadFeed or loadFeedWithSelection call; newFetchTask returns null until
     * then.
     */
    private boolean started = false;

    /**
     * Constructor sets the important vars.
     *
     * @param context the calling context.
     * @param accessToken string token used for retrieving data.
     * */
    public FeedLoader(final Context context, final String accessToken) {
        // No listener is set, so loads started here report nothing. Results come only through a
        // callback given to newFetchTask.
        this.context = context;
        this.accessToken = accessToken;
        listener = null;
        requestListener = null;
    }

    /**
     * Constructor sets the important vars.
     *
     * @param context the calling context.
     * @param accessToken string token used for retrieving data.
     * @param listener delivers results from fetch tasks.
     * */
    public FeedLoader(final Context context, final String accessToken, final FeedListener listener) {
        // Delivers feed pages; requestListener stays null, so requests created here report
        // nothing.
        this.context = context;
        this.listener = listener;
        requestListener = null;
        this.accessToken = accessToken;
    }

    /**
     * Used for write requests; results of createRequest with execute set reach requestListener
     * through onRequestResult.
     */
    public FeedLoader(final Context context, final String accessToken, final RequestListener requestListener) {
        this.context = context;
        this.requestListener = requestListener;
        listener = null;
        this.accessToken = accessToken;
    }

    /**
     * Sets the max results. Defaults to 20, values outside 1..50 reset to the default.
     * */
    @SuppressWarnings("unused")
    public void setMaxResults(final int maxResults) {

        // Stored as a string because it is only ever appended to request urls. For example, 35
        // gives "35", while 0 or 51 fall back to "20".
        this.maxResults = maxResults > 0 && maxResults <= 50 ? Integer.toString(maxResults) : Integer.toString(FEED_MAX_RESULTS);

    }

    /**
     * Used to load the activity feed.
     * */
    public void loadFeed(final byte sourceMode, final String sourceId, final YouTubeParser.ResultPage pendingFeed, final boolean forceFresh,
                         final YouTubeParser.IdFilters selection, final Handler handler, final ExecutorService service) {
        loadFeedWithSelection(sourceMode, sourceId, pendingFeed, forceFresh, selection, null, handler, service);
    }

    /**
     * Used to load the activity feed.
     * */
    public void loadFeedWithSelection(final byte sourceMode, final String sourceId, final YouTubeParser.ResultPage pendingFeed, final boolean forceFresh,
                                      final YouTubeParser.IdFilters selection, final String selectedId, final Handler handler, final ExecutorService service) {

        // clear out old results.
        request = new YouTubeParser.ApiRequest();
        // Each call replaces the request, so getRequest and newFetchTask only see the latest one.
        request.appendResults = false;

        // determine which mode we are using
        if (sourceId != null && sourceId.length() > 0 && pendingFeed != null) {

            // set up for appending
            this.pendingFeed = pendingFeed;
            // Paging happens only when both a non-empty sourceId and a pendingFeed are given;
            // sourceId is then used as the page token. With no pendingFeed, sourceId is ignored
            // and the first page is loaded. this.pendingFeed is replaced only here, so a feed from
            // an earlier append stays stored for newFetchTask.
            request.pageToken = sourceId;
            request.appendResults = true;

        }

        // go through and set mode
        if (sourceMode == 0) {

            // home activities
            request.operation = 0;

        } else if (sourceMode == 2) {

            // user's subscriptions
            request.operation = 1;

        } else if (sourceMode == 3) {

            // user's playlists
            request.operation = 2;

        } else if (sourceMode == 1) {

            // subscribed channel ids only
            request.operation = 3;

        } else if (sourceMode == 4) {

            // playlist items
            request.operation = 4;
            // The sourceMode to operation mapping is 0→0, 1→3, 2→1, 3→2 and 4→4. Other modes leave
            // operation unset by this method. Only mode 4 uses selectedId. loadFeed always passes
            // null, so playlist items need loadFeedWithSelection.
            request.playlistId = selectedId;

        }

        // get country info
        Configuration config = context.getResources().getConfiguration();

        // set locale and country
        request.country = config.locale.getCountry();
        request.language = config.locale.getLanguage();

        // fall back to US for a missing or invalid country
        if (request.country.equals("") || request.country.length() > 2) {
            // For example, an empty country or a numeric region such as "419" becomes "US".
            request.country = "US";
        }

        // started
        started = true;

        // load now unless forceFresh is set
        if (!forceFresh) {

            // selection filters
            request.idFilters = selection;

            // do the load
            final Runnable c = (
                new FeedLoader.FeedTask(
                    this.context,
                    handler != null ? handler : new Handler(),
                    request,
                    pendingFeed,
                    new Listeners.YoutubeListener() {

                        // Delivered on the handler's thread. When no handler is passed, new
                        // Handler() binds to the calling thread's Looper, so the caller must then
                        // be on a thread that has one.
                        @Override
                        public void onYoutubeItem(YouTubeParser.ResultPage resultPage) {

                            // got results
                            if (listener != null) {
                                listener.onLoaded(resultPage);
                            }

                        }

                        // FeedTask calls onComplete only for a page flagged as an error, so here
                        // it means failure.
                        @Override
                        public void onComplete() {

                            // call failed, run error case
                            if (listener != null) {
                                listener.onFailure();
                            }

                        }
                    },
                    maxResults,
                    selection,
                    accessToken
                )
            );

            // run on the given service if there is one
            if (service != null) {

                // forceFresh only prepares the request without loading it. started is set either
                // way, so newFetchTask can run the request later. In that case idFilters is not
                // copied onto the request; newFetchTask takes its own selection.
                service.execute(c);

            } else {

                // Without a service, a new single-thread executor is created for every load.
                Executors.newSingleThreadExecutor().execute(c);

            }

        }

    }

    /**
     * Getter. get the original request.
     *
     * @return YouTubeParser.ApiRequest.
     * */
    public YouTubeParser.ApiRequest getRequest() {

        // returns request, which can be passed back in to fetch results.
        return request;

    }

    /**
     * Helper that runs the response and returns the loaded YouTubeParser.ResultPage.
     *
     * @param response Apirequest;
     * @param feed optional ResultPage used to append results.
     * */
    public static YouTubeParser.ResultPage fetchFeed(final Context context, final YouTubeParser.ApiRequest response, final YouTubeParser.ResultPage feed,
                                                     final String maxResults, final YouTubeParser.IdFilters selection, final String accessToken) {

        // setup parameters, these are the same for every mode
        String appendTokens = "&access_token=" + accessToken + "&regionCode=" + response.country + "&hl=" + response.language;

        // variable used to append nextpagetokens
        String appendResults;

        // check for appending
        if (response.appendResults) {

            // paging tag
            appendResults = "&pageToken=" + response.pageToken;

        } else {

            // A first page sends no pageToken. Every url ends with the access token, region and
            // language, for example "&access_token=T&regionCode=US&hl=en".
            appendResults = "";

        }

        // base api query
        String url = "";

        // true only for playlist items, which need video details loaded afterwards
        boolean requireVideoExtension;

        // current feed
        if (response.operation == 0) {

            // set up url for fetching the home feed
            url = "https://www.googleapis.com/youtube/v3/activities?part=id,snippet,contentDetails&home=true&maxResults=" + maxResults +
            "&fields=nextPageToken,items(id,snippet(channelId,title,description,thumbnails,channelTitle,type,groupId),contentDetails)" +
            appendResults + appendTokens;
            requireVideoExtension = false;

        } else if (response.operation == 2) {

            // set up url for playlists
            url = "https://www.googleapis.com/youtube/v3/playlists?part=id,snippet,status,contentDetails&mine=true&maxResults=" + maxResults +
            "&fields=nextPageToken,items(id,snippet(publishedAt,title,description,thumbnails),status,contentDetails)" +
            appendResults + appendTokens;
            requireVideoExtension = false;

        } else if (response.operation == 1) {

            // set up url for subscriptions
            url = "https://www.googleapis.com/youtube/v3/subscriptions?part=id,snippet,contentDetails&mine=true&maxResults=" + maxResults +
            "&fields=nextPageToken,items(id,snippet(channelId,title,resourceId,thumbnails),contentDetails(totalItemCount))" +
            appendResults + appendTokens;
            requireVideoExtension = false;

        } else if (response.operation == 3) {

            // set up url for subscriptions, only fetching the subscribed channel ids
            url = "https://www.googleapis.com/youtube/v3/subscriptions?part=id,snippet&mine=true&maxResults=" + maxResults +
            "&fields=nextPageToken,items(id,snippet(resourceId))" +
            appendResults + appendTokens;
            requireVideoExtension = false;

        } else if (response.operation == 4) {

            // playlist items, with the status field included
            url = "https://www.googleapis.com/youtube/v3/playlistItems?part=id,snippet,status&playlistId=" + response.playlistId + "&maxResults=" + maxResults +
            "&fields=nextPageToken,items(id,snippet(publishedAt,channelId,title,description,thumbnails,resourceId),status)" +
            appendResults + appendTokens;
            // Playlist items carry no duration or statistics, so FeedTask loads video details for
            // them in a second request.
            requireVideoExtension = true;

        } else {

            // An operation outside 0..4 leaves url empty, and the fetch below still runs with it.
            requireVideoExtension = false;

        }

        // we use this if we end up needing new token
        OkHttpClient httpClient;

        // run the request
        YouTubeParser.ApiRequest apiResponse;
        // Without a context there is no client, so apiResponse stays null and an error page is
        // returned.
        if (context != null) {
            httpClient = ((ExtendedApp) context.getApplicationContext()).getHttpClient();
            apiResponse = YouTubeParser.fetchRequest(httpClient, url, response, accessToken);
        } else {
            apiResponse = null;
            httpClient = null;
        }

        // check just in case
        YouTubeParser.ResultPage finalResults = new YouTubeParser.ResultPage();

        // check out what happened
        if (apiResponse != null) {

            // check status
            int code = apiResponse.statusCode;

            // if status is 401 get a new token and try again
            if (code == 401 && httpClient != null) {

                // settings store
                final SettingsStore store = new SettingsStore(context);

                // check store for saved google account string
                final String name = store.getString("google_account_email", (String) null);

                // only process if name is valid
                if (name != null && name.length() > 0) {

                    // One retry only. GoogleAuthUtil.getToken blocks and throws on the main
                    // thread, so fetchFeed must run on a background thread. The new token is
                    // stored on ExtendedApp for later calls. If the retry returns null, code
                    // becomes 0 and the page is flagged as an error. If getToken throws, the 401
                    // is kept, which also gives an error page. Only codes 200..299 are parsed.
                    // Operation 0 appends to feed.activities rather than to the feed itself,
                    // and videoItemExtensionRequired is copied onto whatever page the parser
                    // returns.
                    try {

                        // request a fresh token for the account
                        String token = GoogleAuthUtil.getToken(context, name,
                            "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login");

                        // check if valid
                        if (token != null && token.length() > 0) {

                            // update the extendedapp context
                            ((ExtendedApp) context.getApplicationContext()).setYoutubeAccessToken(token);

                            // re run call using this token
                            apiResponse = YouTubeParser.fetchRequest(httpClient, url, response, token);

                            // check out it was not null.
                            code = apiResponse != null ? apiResponse.statusCode : 0;

                        }

                    } catch (Exception e) {
                        // keep the original response
                    }

                }

            }

            // check if success
            if (code > 199 && code < 300) {

                // parse the response
                final YouTubeParser.CachedResponse cached = YouTubeParser.copyRequest(apiResponse);

                // parse results based on operation for supported types
                if (response.operation == 0) {

                    // handle decoding of results.
                    finalResults = YouTubeParser.parseActivities(
                        context,
                        cached,
                        feed != null ? feed.activities : null,
                        (byte) 0
                    );

                } else if (response.operation == 2) {

                    // parse results
                    finalResults = YouTubeParser.parseSearchResults(
                        cached,
                        feed,
                        selection != null ? selection.exclusionIds : null,
                        true
                    );

                } else if (response.operation == 1) {

                    // results
                    finalResults = YouTubeParser.parseActivityPage(
                        context,
                        feed,
                        cached
                    );

                } else if (response.operation == 3) {

                    // handle decoding of results.
                    finalResults = YouTubeParser.parsePlaylistResults(
                        cached
                    );

                } else if (response.operation == 4) {

                    // handle decoding of results.
                    finalResults = YouTubeParser.parseListPage(
                        cached,
                        feed,
                        selection != null ? selection.allowedIds : null,
                        response.playlistId
                    );

                }

                // set flag on main feed object
                finalResults.videoItemExtensionRequired = requireVideoExtension;

            } else {

                // update resultPage with error
                finalResults.error = true;

            }

        } else {

            // flag error
            finalResults.error = true;

        }

        // return feed for further processing
        return finalResults;

    }

    /**
     * Runs a feed request, refreshing the token once on a 401.
     *
     * @param context used to load the client.
     * @param feedRequest the request to run.
     *
     * @return YouTubeParser.ApiRequest, or null.
     * */
    public static YouTubeParser.ApiRequest executeRequest(final Context context, final FeedRequest feedRequest) {

        // This runs synchronously and needs a background thread, since getToken blocks. A null
        // context or request gives null.
        if (context != null && feedRequest != null) {

            // get application context
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            final OkHttpClient httpClient = app.getHttpClient();

            // get response
            final YouTubeParser.ApiRequest response = runRequest(httpClient, feedRequest);

            if (response != null) {

                // success
                if (response.statusCode > 199 && response.statusCode < 300) {
                    return response;
                }

                // try again with a new token
                if (response.statusCode == 401) {

                    final String name = new SettingsStore(context).getString("google_account_email", (String) null);

                    if (name != null && name.length() > 0) {

                        try {

                            final String token = GoogleAuthUtil.getToken(context, name,
                                "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login");

                            if (token != null && token.length() > 0) {

                                // update the extendedapp context and rerun
                                app.setYoutubeAccessToken(token);
                                // The result of the retry is returned as is, even when it is null
                                // or not a 2xx response.
                                return runRequest(httpClient, feedRequest);

                            }

                        } catch (final Exception e) {
                            // keep the original response
                        }

                    }

                    // The 401 response is returned when there is no saved account, no token, or
                    // getToken throws.
                    return response;

                }

                // Non-2xx codes other than 401 are returned without a retry, so the caller must
                // check statusCode.
                return response;

            }

        }

        return null;

    }

    /**
     * Sends the request with the method given by its mode and parses the body of the reply.
     *
     * @param httpClient the client.
     * @param feedRequest the request.
     *
     * @return YouTubeParser.ApiRequest, or null.
     * */
    private static YouTubeParser.ApiRequest runRequest(final OkHttpClient httpClient, final FeedRequest feedRequest) {

        // Mode 0 posts, mode 1 deletes, mode 2 puts; any other mode returns null. feedRequest is
        // filled in place, so listeners see the parsed id or comment on the same object.
        if (feedRequest != null) {

            // insert
            if (feedRequest.mode == 0) {

                // An insert sends nothing and returns null when either the body or the url is
                // null.
                if (feedRequest.extra != null && feedRequest.url != null) {

                    final YouTubeParser.ApiRequest response = YouTubeParser.postJson(httpClient, feedRequest.url, feedRequest.extra);

                    if (response != null && response.resultSet != null) {

                        // Type 5 stores the new subscription id in pageToken.
                        if (feedRequest.type == 5) {

                            // id of the new subscription
                            feedRequest.pageToken = parseId(response.resultSet);

                        } else if (feedRequest.type == 7) {

                            feedRequest.details = parseCommentThread(response.resultSet);

                        } else if (feedRequest.type == 9) {

                            feedRequest.details = parseComment(response.resultSet);

                        }

                    }

                    return response;

                }

                return null;

            }

            // delete
            if (feedRequest.mode == 1) {

                // A delete sends no body; the body set on the request is not sent.
                if (feedRequest.extra != null) {
                    return YouTubeParser.deleteRequest(httpClient, feedRequest.url);
                }

                return YouTubeParser.deleteRequest(httpClient, feedRequest.url);

            }

            // update
            if (feedRequest.mode == 2) {

                final YouTubeParser.ApiRequest response = YouTubeParser.putJson(httpClient, feedRequest.url, feedRequest.extra);

                if (response != null && response.resultSet != null) {

                    if (feedRequest.type == 8) {

                        feedRequest.details = parseCommentThread(response.resultSet);

                    } else if (feedRequest.type == 10) {

                        feedRequest.details = parseComment(response.resultSet);

                    }

                }

                return response;

            }

        }

        return null;

    }

    /**
     * Passes the result of a request to the request listener.
     * */
    private void onRequestResult(final FeedRequest feedRequest, final YouTubeParser.ApiRequest response) {

        // A null response, which RetryFeedTask uses for every failure, and any code outside
        // 200..299 both count as failure.
        if (requestListener != null) {

            if (response != null && response.statusCode > 199 && response.statusCode < 300) {

                requestListener.onSuccess(feedRequest);

            } else {

                requestListener.onFailure();

            }

        }

    }

    /**
     * Helper used to load video details.
     *
     * @param response the request the feed was loaded with.
     * @param feed the result page.
     * @param maxResults the maxresults as a string
     * @param accessToken the current token.
     *
     * @return FeedResult : Object containing both results.
     * */
    private static FeedResult loadVideoDetails(final Context context, final YouTubeParser.ApiRequest response, final YouTubeParser.ResultPage feed,
                                               final String maxResults, final String accessToken) {

        // new response
        final FeedResult feedResult = new FeedResult();

        // check if working with an array of items
        if (feed != null && feed.results != null) {

            // An empty or missing item list leaves response null in the result.
            final int length = feed.results.length;

            if (length > 0) {

                // collect the ids of video items that have no details yet
                final ArrayList<String> videoIds = new ArrayList<>();
                for (int i = 0; i < length; i++) {

                    // Only items of type 3 that still lack details are requested, so a page merged
                    // earlier is not fetched again.
                    if (feed.results[i].type == 3 && !feed.results[i].detailsLoaded) {

                        videoIds.add(feed.results[i].videoId);

                    }

                }

                // ids.
                String videoIdsString = "";

                // The ids are joined with commas; for example, [a, b, c] gives "a,b,c".
                final int size = videoIds.size();

                if (size > 0) {

                    // join with commas
                    int index = 0;
                    while (index < size - 1) {
                        videoIdsString = videoIdsString + videoIds.get(index) + ",";
                        index++;
                    }
                    videoIdsString = videoIdsString + videoIds.get(size - 1);

                    if (videoIdsString.length() > 0) {

                        // Param list
                        final String appendVideoParams = "&key=" + AppSectionsState.getApiKey() + "&regionCode=" + response.country + "&hl=" + response.language;

                        // details url
                        final String videoExtensionQueryUrl = "https://www.googleapis.com/youtube/v3/videos?part=id,contentDetails,statistics&id=" + videoIdsString
                            + "&maxResults=" + maxResults
                            + "&fields=items(id,contentDetails(duration),statistics(viewCount,likeCount,dislikeCount))"
                            + appendVideoParams;

                        try {

                            feedResult.response = YouTubeParser.fetchRequest(((ExtendedApp) context.getApplicationContext()).getHttpClient(),
                                videoExtensionQueryUrl, response, accessToken);

                            if (feedResult.response != null) {

                                final JSONObject root = new JSONObject(feedResult.response.resultSet);

                                // An error object in the reply flags the whole page and leaves
                                // items unchanged.
                                if (root.has("error")) {

                                    feed.error = true;

                                } else {

                                    // apply everything
                                    feed.results = mergeVideoDetails(context, feed.results, root.getJSONArray("items"));

                                }

                            }

                        } catch (JSONException e) {

                            // An unparseable reply, or one without an items array, flags the page
                            // as an error.
                            feed.error = true;

                        }

                    } else {

                        // No ids to ask for, so the original request is kept.
                        feedResult.response = response;

                    }

                } else {

                    feedResult.response = response;

                }

            }

        }

        feedResult.feed = feed;

        return feedResult;

    }

    /**
     * Applies content details and statistics to the current set of videoitems.
     *
     * @param context used to format counts.
     * @param mediaItems the items to update.
     * @param array the items of the details response.
     * */
    private static YouTubeParser.MediaItem[] mergeVideoDetails(final Context context, final YouTubeParser.MediaItem[] mediaItems, final JSONArray array) {

        // vars
        final int jsonLength = array.length();
        final int videoLength = mediaItems.length;
        int videoIndex;
        int index;

        // loop
        for(index=0; index<jsonLength;index++) {

            // stop at the first malformed item
            try {

                // video object
                final JSONObject videoItem = array.getJSONObject(index);

                // get video id
                final String videoId = videoItem.has("id") ? videoItem.getString("id") : null;

                // check for id and loop array for matching item
                if (videoId != null) {

                    // The inner loop does not break, so when several items share a video id, only
                    // the last match gets the details. The earlier duplicates keep detailsApplied
                    // false and will be collected again on the next detail load.
                    videoIndex = -1;

                    // loop
                    for(int a = 0; a< videoLength; a++) {

                        // check item
                        if (mediaItems[a].videoId != null && mediaItems[a].videoId.equals(videoId)) {

                            // update index
                            videoIndex = a;

                        }

                    }

                    // check index
                    if (videoIndex >= 0) {

                        // content details
                        final JSONObject videoDetails = videoItem.has("contentDetails") ? videoItem.getJSONObject("contentDetails") : null;

                        if (videoDetails != null) {

                            // duration
                            mediaItems[videoIndex].duration = videoDetails.has("duration") ? YouTubeParser.formatDuration(videoDetails.getString("duration")) : "";

                        }

                        // stats
                        final JSONObject videoStats = videoItem.has("statistics") ? videoItem.getJSONObject("statistics") : null;

                        if (videoStats != null) {

                            // The view count is formatted for display, while like and dislike
                            // counts stay as the raw strings. Missing fields become "".
                            mediaItems[videoIndex].viewCount = videoStats.has("viewCount") ? FeedJson.formatCount(
                                context,
                                videoStats.getString("viewCount"),
                                (byte) 1
                            ) : "";
                            mediaItems[videoIndex].likeCount = videoStats.has("likeCount") ? videoStats.getString("likeCount") : "";
                            mediaItems[videoIndex].dislikeCount = videoStats.has("dislikeCount") ? videoStats.getString("dislikeCount") : "";

                        }

                        // set flag
                        mediaItems[videoIndex].detailsLoaded = true;

                    }

                }

            } catch (final JSONException e) {
                // The first malformed entry ends the merge. Items matched before it keep their
                // details; later entries are not applied.
                break;
            }

        }

        return mediaItems;

    }

    /**
     * Posts a comment using json.
     *
     * @param context used to load client.
     * @param appContext from main activity.
     * @param commentState state of the comment
     * @param requestListener calls back when request is complete.
     * */
    public static void postComment(final Context context, final ExtendedApp appContext, final FeedJson.ViewState commentState, final RequestListener requestListener) {

        // check vars
        if (commentState != null && context != null && (commentState.isLoaded && commentState.primaryItem != null &&
            commentState.primaryItem.channelId != null || !commentState.isLoaded && commentState.comment != null && commentState.comment.commentId != null) &&
            commentState.token != null) {

            // mode id
            byte notification = -10;

            // body
            String commentUrl = null;

            // update an existing comment
            if (commentState.isError) {

                // This method needs a non-null state, context and token. A loaded state also needs
                // primaryItem.channelId, and an unloaded one needs comment.commentId; anything
                // else makes the listener get onFailure. commentState.token is the value sent as
                // the comment text. An error state edits an existing comment: type 8 for a thread
                // and 10 for a reply, using comment.commentId as both id and parent. Without
                // comment.commentId nothing is sent and the listener is never called. Otherwise a
                // new thread (7) is posted, or a reply (9) whose parent is comment.commentId. The
                // access token is read from appContext, so appContext must not be null.
                if (commentState.comment != null && commentState.comment.commentId != null) {

                    // notification
                    notification = commentState.isLoaded ? (byte) 8 : (byte) 10;

                    // get body based on state
                    commentUrl = commentState.isLoaded ? buildCommentThreadBody(
                        commentState.comment.commentId,
                        commentState.primaryItem.channelId,
                        commentState.secondaryItem != null ? commentState.secondaryItem.videoId : null,
                        commentState.token
                    ) : buildCommentBody(
                        commentState.comment.commentId,
                        commentState.comment.commentId,
                        commentState.token
                    );

                }

            } else {

                // notification
                notification = commentState.isLoaded ? (byte) 7 : (byte) 9;

                // get body based on state
                commentUrl = commentState.isLoaded ? buildCommentThreadBody(
                    null,
                    commentState.primaryItem.channelId,
                    commentState.secondaryItem != null ? commentState.secondaryItem.videoId : null,
                    commentState.token
                ) : buildCommentBody(
                    null,
                    commentState.comment.commentId,
                    commentState.token
                );

            }

            // check if anything was setup
            if (commentUrl != null && notification >= 0) {

                // create and run the request
                new FeedLoader(context, appContext.getYoutubeAccessToken(), requestListener).createRequest(
                    notification,
                    commentUrl,
                    null,
                    null,
                    true
                );

            }

        } else if (requestListener != null) {

            // error
            requestListener.onFailure();

        }

    }

    /**
     * Helper build a playlist item.
     * */
    public static String buildPlaylistItemBody(final String playlistId, final String videoId) {

        // check vars
        if (playlistId != null && videoId != null) {

            // root
            final JSONObject playlistItem = new JSONObject();

            // Both ids are required, otherwise this returns null.
            try {

                // kind declaration
                playlistItem.put("kind", "youtube#playlistItem");

                // snippet
                final JSONObject snippet = new JSONObject();

                // playlist id
                snippet.put("playlistId", playlistId);

                // resource id
                final JSONObject resource = new JSONObject();

                resource.put("kind", "youtube#video");
                resource.put("videoId", videoId);

                // add to snippet
                snippet.put("resourceId", resource);

                // add snippet to root
                playlistItem.put("snippet", snippet);

                // return string
                return playlistItem.toString();

            } catch (final Exception e) {

                // nothing
                return null;

            }

        } else {

            // return
            return null;

        }

    }

    /**
     * Helper build a Playlist.
     *
     * @param playlistId the option playlist id (used for edit).
     * @param title the title param
     * @param descripton description
     * @param privacy 1 public, 2 private, 3 unlisted, 0 unchanged
     *
     * @return String.
     * */
    public static String buildPlaylistBody(final String playlistId, final String title, final String descripton, final byte privacy) {

        // check vars
        if (title != null && title.length() > 0) {

            // root
            final JSONObject playlist = new JSONObject();

            // A title is required. The id is only added when editing an existing playlist.
            try {

                // kind declaration
                playlist.put("kind", "youtube#playlist");

                // id
                if (playlistId != null && playlistId.length() > 0) {

                    // add it
                    playlist.put("id", playlistId);

                }

                // snippet
                final JSONObject snippet = new JSONObject();

                // add to root
                snippet.put("title", title);

                // description
                if (descripton != null && descripton.length() > 0) {

                    // add it
                    snippet.put("description", descripton);

                }

                // check privacy
                if (privacy != 0) {

                    // var
                    String mPrivacy;

                    // set privacy
                    if (privacy == 2) {

                        // private
                        mPrivacy = "private";

                    } else if (privacy == 1) {

                        // public
                        mPrivacy = "public";

                    } else if (privacy == 3) {

                        // unlisted
                        mPrivacy = "unlisted";

                    } else {

                        // Non-zero privacy values other than 1..3 add no status.
                        mPrivacy = null;

                    }

                    // check if set
                    if (mPrivacy != null) {

                        // status
                        final JSONObject status = new JSONObject();

                        // store
                        status.put("privacyStatus", mPrivacy);

                        // add it
                        snippet.put("status", status);

                    }

                }

                // add snippet to playlist
                playlist.put("snippet", snippet);

                // return string
                return playlist.toString();

            } catch (JSONException e) {

                // nothing
                return null;

            }

        } else {

            // return
            return null;

        }

    }

    /**
     * Helper build a comment thread.
     *
     * @param commentId the option comment id (used for edit).
     * @param channelId the option primary item channel id.
     * @param videoId the optional video id.
     * @param text the comment text.
     * */
    private static String buildCommentThreadBody(final String commentId, final String channelId, final String videoId, final String text) {

        // check vars
        if (channelId != null && text != null) {

            // root
            final JSONObject commentThread = new JSONObject();

            // channelId must be non-null, but an empty one is left out of the snippet. The id is
            // added only when editing.
            try {

                // kind declaration
                commentThread.put("kind", "youtube#commentThread");

                // id
                if (commentId != null && commentId.length() > 0) {

                    // add it
                    commentThread.put("id", commentId);

                }

                // snippet
                final JSONObject snippet = new JSONObject();

                // channel id
                if (channelId.length() > 0) {

                    // add it
                    snippet.put("channelId", channelId);

                }

                // videoid
                if (videoId != null && videoId.length() > 0) {

                    // add it
                    snippet.put("videoId", videoId);

                }

                // top level comment
                final JSONObject topLevelComment = new JSONObject();

                // add to top level comment
                topLevelComment.put("kind", "youtube#comment");

                // snippet
                final JSONObject commentSnippet = new JSONObject();

                // add text
                commentSnippet.put("textOriginal", text);

                // add commentsnippet to comment
                topLevelComment.put("snippet", commentSnippet);

                // add to main snippet
                snippet.put("topLevelComment", topLevelComment);

                // add snippet to root
                commentThread.put("snippet", snippet);

                // return string
                return commentThread.toString();

            } catch (JSONException e) {

                // return what was built so far
                return commentThread.toString();

            }

        } else {

            // return
            return null;

        }

    }

    /**
     * Helper build a comment.
     *
     * @param commentId the option comment id (used for edit).
     * @param parentId the parent comment id.
     * @param text the comment text.
     * */
    private static String buildCommentBody(final String commentId, final String parentId, final String text) {

        // check vars
        if (parentId != null && text != null) {

            // root
            final JSONObject comment = new JSONObject();

            // The id is added only when editing; parentId is always sent.
            try {

                // kind declaration
                comment.put("kind", "youtube#comment");

                // id
                if (commentId != null && commentId.length() > 0) {

                    // add it
                    comment.put("id", commentId);

                }

                // snippet
                final JSONObject snippet = new JSONObject();

                // parent id
                snippet.put("parentId", parentId);

                // add text
                snippet.put("textOriginal", text);

                // add snippet to root
                comment.put("snippet", snippet);

                // return string
                return comment.toString();

            } catch (JSONException e) {

                // return what was built so far
                return comment.toString();

            }

        } else {

            // return
            return null;

        }

    }

    /**
     * Helper used to build the body for posting a subscription.
     * */
    public static String buildChannelSubscriptionBody(final String channelId) {

        // check vars
        if (channelId != null) {

            // root
            final JSONObject root = new JSONObject();

            // snippet
            final JSONObject snippet = new JSONObject();

            // resource id
            final JSONObject resourceId = new JSONObject();

            // Any JSON failure still returns the root built so far, which may be "{}".
            try {

                // kind declaration
                resourceId.put("kind", "youtube#channel");

                // channel id
                resourceId.put("channelId", channelId);

                // add resource id to snippet
                snippet.put("resourceId", resourceId);

                // add snippet to root
                root.put("snippet", snippet);

            } catch (JSONException e) {
                // nothing needed
            }

            // return string
            return root.toString();

        } else {

            // undefined
            return null;

        }

    }

    /**
     * Creates a new instance of FeedRequest based on the arguments passed in.
     *
     * @param type the request type.
     * @param json body of the request.
     * @param commentId stored as the request id.
     * @param targetId id of the item the request targets.
     * @param execute set to true to run the request right away.
     *
     * @return FeedRequest, or null when it was run or the type is unknown.
     * */
    public FeedRequest createRequest(final byte type, final String json, final String commentId, final String targetId, final boolean execute) {

        // locale info
        final String country = context.getResources().getConfiguration().locale.getCountry();
        // The language comes from the default Locale while the country comes from the resource
        // configuration, so the two can differ.
        final String language = Locale.getDefault().getLanguage();
        // Same rule as loadFeedWithSelection: an empty country or one longer than two characters
        // becomes "US".
        final String region = country.equals("") || country.length() > 2 ? "US" : country;

        // shared params
        final String appendTokens = "&access_token=" + accessToken + "&regionCode=" + region + "&hl=" + language;

        // request mode: 0 insert, 1 delete, 2 update
        int mode = 0;

        // url and body
        String url;
        String body;

        // Types 5..18 map to an endpoint and a mode. Deletes (6, 13, 16) take targetId in the url
        // and send no body; updates use mode 2. Unknown types build no request.
        if (type == 5) {

            // subscribe
            url = "https://www.googleapis.com/youtube/v3/subscriptions?part=snippet";
            body = json;

        } else if (type == 6) {

            // unsubscribe
            url = "https://www.googleapis.com/youtube/v3/subscriptions?id=" + targetId;
            body = null;
            mode = 1;

        } else if (type == 7) {

            // insert comment thread
            url = "https://www.googleapis.com/youtube/v3/commentThreads?part=id,snippet";
            body = json;

        } else if (type == 8) {

            // update comment thread
            url = "https://www.googleapis.com/youtube/v3/commentThreads?part=id,snippet";
            body = json;
            mode = 2;

        } else if (type == 9) {

            // insert comment
            url = "https://www.googleapis.com/youtube/v3/comments?part=id,snippet";
            body = json;

        } else if (type == 10) {

            // update comment
            url = "https://www.googleapis.com/youtube/v3/comments?part=id,snippet";
            body = json;
            mode = 2;

        } else if (type == 11) {

            // insert playlist
            url = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status";
            body = json;

        } else if (type == 12) {

            // update playlist
            url = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status";
            body = json;
            mode = 2;

        } else if (type == 13) {

            // delete playlist
            url = "https://www.googleapis.com/youtube/v3/playlists?id=" + targetId;
            body = null;
            mode = 1;

        } else if (type == 14) {

            // insert playlist item
            url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet,status";
            body = json;

        } else if (type == 15) {

            // update playlist item
            url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet,status";
            body = json;
            mode = 2;

        } else if (type == 16) {

            // delete playlist item
            url = "https://www.googleapis.com/youtube/v3/playlistItems?id=" + targetId;
            body = null;
            mode = 1;

        } else if (type == 17) {

            // like
            url = "https://www.googleapis.com/youtube/v3/videos/rate?id=" + targetId + "&rating=like";
            body = null;

        } else if (type == 18) {

            // dislike
            url = "https://www.googleapis.com/youtube/v3/videos/rate?id=" + targetId + "&rating=dislike";
            body = null;

        } else {

            // unknown type
            url = null;
            body = json;

        }

        // Unknown types return null and report nothing to the listener.
        if (url != null) {

            // create new feed request
            final FeedRequest feedRequest = new FeedRequest();
            feedRequest.type = type;
            feedRequest.url = url + appendTokens;
            feedRequest.extra = body;
            feedRequest.id = commentId;
            feedRequest.mode = (byte) mode;
            feedRequest.targetId = targetId;

            if (!execute) {
                // Not run; the caller can later pass it to executeRequest.
                return feedRequest;
            }

            // run it and report to the request listener
            final RetryFeedTask task = new RetryFeedTask(context, feedRequest, new Handler(), new FeedCallback() {

                @Override
                public void onResult(final FeedRequest request, final YouTubeParser.ApiRequest response) {
                    onRequestResult(request, response);
                }

            });
            // A new single-thread executor is made for every executed request.
            Executors.newSingleThreadExecutor().submit(task);

        }

        // Executed requests also return null; their outcome reaches requestListener.
        return null;

    }

    /**
     * Parses a comment thread.
     *
     * @return Comment, or null.
     * */
    private static FeedJson.Comment parseCommentThread(final String commentString) {

        // JSON
        if (commentString != null) {

            // responses may start with "null{": strip out all characters before the first "{"
            String cleanString = commentString;
            // Some replies arrive as "null{...}". Everything before the first "{" is dropped only
            // when "{" is not already the first character and the text contains "null{". For
            // example, "null{\"kind\":...}" becomes "{\"kind\":...}".
            if (commentString.indexOf("{") > 0 && commentString.contains("null{")) {
                while (cleanString.length() > 0 && !cleanString.substring(0, 1).equals("{")) {
                    cleanString = cleanString.substring(1);
                }
            }

            try {

                // root
                final JSONObject root = new JSONObject(cleanString);

                // check for required fields
                if (root.has("kind") && root.has("id") && root.getString("kind").equals("youtube#commentThread")) {

                    // create new comment object
                    final FeedJson.Comment comment = new FeedJson.Comment();
                    // The thread id goes into parentId, and the top-level comment id goes into
                    // commentId. A result is returned only when a top-level youtube#comment with
                    // id and snippet exists; otherwise this returns null.
                    comment.parentId = root.getString("id");

                    // attempt snippet
                    final JSONObject snippet = root.has("snippet") ? root.getJSONObject("snippet") : null;

                    // check
                    if (snippet != null) {

                        // search through set
                        comment.channelId = snippet.has("channelId") ? snippet.getString("channelId") : null;
                        comment.videoId = snippet.has("videoId") ? snippet.getString("videoId") : null;
                        comment.canReply = snippet.has("canReply") && snippet.getBoolean("canReply");
                        comment.replyCount = snippet.has("replyCount") ? snippet.getString("replyCount") : null;

                        // check for top level comment
                        final JSONObject topLevelComment = snippet.has("topLevelComment") ? snippet.getJSONObject("topLevelComment") : null;

                        // check it out
                        if (topLevelComment != null && topLevelComment.has("kind") && topLevelComment.has("id") && topLevelComment.has("snippet")
                            && topLevelComment.getString("kind").equals("youtube#comment")) {

                            // comment id
                            comment.commentId = topLevelComment.has("id") ? topLevelComment.getString("id") : null;

                            // check for snippet
                            final JSONObject commentSnippet = topLevelComment.getJSONObject("snippet");

                            // check it out
                            if (commentSnippet != null) {

                                // get fields
                                comment.channelId = commentSnippet.has("channelId") ? commentSnippet.getString("channelId") : null;
                                // These overwrite the channelId and videoId taken from the thread
                                // snippet above, including with null when the comment snippet
                                // lacks them.
                                comment.videoId = commentSnippet.has("videoId") ? commentSnippet.getString("videoId") : null;
                                comment.authorName = commentSnippet.has("authorDisplayName") ? commentSnippet.getString("authorDisplayName") : null;
                                comment.authorProfileUrl = commentSnippet.has("authorProfileImageUrl") ? commentSnippet.getString("authorProfileImageUrl") : null;
                                comment.likeCount = commentSnippet.has("likeCount") ? commentSnippet.getString("likeCount") : null;
                                comment.commentBody = commentSnippet.has("textOriginal") ? commentSnippet.getString("textOriginal") : null;
                                comment.timestamp = YouTubeParser.formatPublishDate(commentSnippet);

                                return comment;

                            }

                        }

                    }

                }

            } catch (Exception e) {
                // comment null
            }

        }

        return null;

    }

    /**
     * Parses a comment.
     *
     * @return Comment, or null.
     * */
    private static FeedJson.Comment parseComment(final String comment) {

        // JSON
        if (comment != null) {

            try {

                // root
                final JSONObject root = new JSONObject(comment);

                // check for required fields
                if (root.has("kind") && root.has("id") && root.has("snippet") && root.getString("kind").equals("youtube#comment")) {

                    // create new comment object
                    final FeedJson.Comment mComment = new FeedJson.Comment();
                    // The comment id is the root id; the parent comes from the snippet.
                    mComment.commentId = root.getString("id");

                    // attempt snippet
                    final JSONObject snippet = root.getJSONObject("snippet");

                    // check
                    if (snippet != null) {

                        // search through set
                        mComment.channelId = snippet.has("channelId") ? snippet.getString("channelId") : null;
                        mComment.videoId = snippet.has("videoId") ? snippet.getString("videoId") : null;
                        mComment.parentId = snippet.has("parentId") ? snippet.getString("parentId") : null;
                        mComment.authorName = snippet.has("authorDisplayName") ? snippet.getString("authorDisplayName") : null;
                        mComment.authorProfileUrl = snippet.has("authorProfileImageUrl") ? snippet.getString("authorProfileImageUrl") : null;
                        mComment.likeCount = snippet.has("likeCount") ? snippet.getString("likeCount") : null;
                        mComment.commentBody = snippet.has("textOriginal") ? snippet.getString("textOriginal") : null;
                        mComment.timestamp = YouTubeParser.formatPublishDate(snippet);

                        return mComment;

                    }

                }

            } catch (Exception e) {
                // comment null
            }

        }

        return null;

    }

    /**
     * Helper used to pull the id out of a create / update.
     * */
    private static String parseId(final String contents) {

        // Invalid JSON or a missing id gives null.
        try {

            // result
            final JSONObject result = new JSONObject(contents);

            // return id
            if (result.has("id")) {
                return result.getString("id");
            }

        } catch (final JSONException e) {
            // no id
        }

        return null;

    }

    /**
     * Generates a new task that needs to be piped in to a handler.
     *
     * @param handler used to handle the callback.
     * @param callback listener receiving results.
     *
     * @return Runnable.
     * */
    @SuppressWarnings("unused")
    public Runnable newFetchTask(final Handler handler, final Listeners.YoutubeListener callback, YouTubeParser.IdFilters selection) {

        // Reuses the stored request, the pending feed and maxResults, so paging must go through
        // loadFeedWithSelection first. A null handler gives a task that loads but delivers
        // nothing.
        if (started && context != null && request != null) {

            // do the load
            return new FeedLoader.FeedTask(
                this.context,
                handler,
                request,
                pendingFeed,
                callback,
                maxResults,
                selection,
                accessToken
            );

        }

        return null;

    }

    /**
     * Runnable that loads a feed page and posts the result to the handler.
     * */
    private static final class FeedTask implements Runnable {

        // response and handler
        private final Listeners.YoutubeListener callback;
        /**
         * Loads one page on the thread it runs on, then posts the outcome to the handler. An error
         * page goes to onComplete, any other page to onYoutubeItem.
         */
        private final String maxResults;
        private final YouTubeParser.ResultPage result;
        private final YouTubeParser.IdFilters selection;
        private YouTubeParser.ApiRequest request;
        private final Handler handler;
        private final String token;
        private final Context context;

        /**
         * Constructor.
         *
         * @param request the request.
         * @param handler used for callback.
         * @param callback called when task completes.
         * */
        FeedTask (
            final Context context,
            final Handler handler,
            final YouTubeParser.ApiRequest request,
            final YouTubeParser.ResultPage pendingResults,
            final Listeners.YoutubeListener callback,
            final String maxResults,
            final YouTubeParser.IdFilters selection,
            final String token) {

            // save
            this.context = context;
            this.handler = handler;
            this.callback = callback;
            this.request = request;
            this.maxResults = maxResults;
            this.result = pendingResults;
            this.selection = selection;
            this.token = token;

        }

        @Override
        public void run() {

            // process request
            YouTubeParser.ResultPage resultPage = FeedLoader.fetchFeed(this.context, this.request, this.result, this.maxResults, this.selection, this.token);

            // results
            if (resultPage != null) {

                // check if the video details need to be loaded as well
                if (resultPage.videoItemExtensionRequired) {

                    // holder for the current result
                    final FeedResult initialResult = new FeedResult();
                    // When detail loading is needed, the merged page replaces the first one and
                    // its flag is cleared before delivery. A detail failure sets error on the
                    // page, so the caller gets onComplete.
                    initialResult.response = this.request;
                    initialResult.feed = resultPage;

                    // get details/ stats for the current result page
                    final FeedResult detailedResult = FeedLoader.loadVideoDetails(
                        this.context,
                        this.request,
                        resultPage,
                        this.maxResults,
                        this.token
                    );

                    // piece together the two
                    resultPage = detailedResult.feed;

                    // set flag
                    resultPage.videoItemExtensionRequired = false;

                    // set type and result
                    this.request = detailedResult.response;

                }

            } else {

                // set error flag
                resultPage = new YouTubeParser.ResultPage();
                // With no handler, the page is dropped.
                resultPage.error = true;

            }

            // call
            if (this.handler != null) {

                // get results
                final YouTubeParser.ResultPage finished = resultPage;

                // dispatch task
                this.handler.post(new Runnable(){

                    @Override
                    public void run() {

                        // call
                        if (callback != null) {

                            // test
                            if (finished.error) {

                                // call back on complete
                                callback.onComplete();

                            } else {

                                // call back
                                callback.onYoutubeItem(finished);

                            }

                        }

                    }
                });

            }

        }

    }

    /**
     * Runnable that runs a feed request, retries once with a new token on a 401 and posts the result.
     * */
    private final class RetryFeedTask implements Runnable {

        /**
         * Runs on a background thread because getToken blocks. Retries once after a 401 using the
         * saved account.
         */
        private final Handler handler;
        private final Context context;
        private final FeedCallback callback;
        private final FeedRequest request;

        /**
         * Constructor.
         * */
        RetryFeedTask(final Context context, final FeedRequest feedRequest, final Handler handler, final FeedCallback callback) {

            // save
            this.context = context;
            this.request = feedRequest;
            this.handler = handler;
            this.callback = callback;

        }

        @Override
        public void run() {

            // error code, 0 when no error
            int errorType;

            // check request and context
            if (request != null && context != null) {

                // get application context
                final ExtendedApp app = (ExtendedApp) context.getApplicationContext();

                // get response
                final YouTubeParser.ApiRequest response = FeedLoader.runRequest(app.getHttpClient(), request);

                // test response
                if (response != null) {

                    // test
                    final int statusCode = response.statusCode;
                    // Only checked against zero. Every failure reaches the callback as a null
                    // response, whatever its code.
                    errorType = 0;

                    // check
                    if (statusCode > 199 && statusCode < 300) {

                        // post result to handler
                        if (handler != null) {

                            // run
                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    // invoke callback
                                    if (callback != null) {

                                        // callback
                                        callback.onResult(request, response);

                                    }

                                }

                            });

                        }

                    } else if (statusCode == 401) {

                        // settings store
                        final SettingsStore store = new SettingsStore(context);

                        // check store for saved google account string
                        final String name = store.getString("google_account_email", (String) null);

                        // check to continue
                        if (name != null && name.length() > 0) {

                            // replacement token
                            String token = null;

                            // check out
                            try {

                                // call for token
                                token = GoogleAuthUtil.getToken(context, name,
                                    "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login");

                            } catch (final Exception e) {

                                // error
                                errorType = 6;

                            }

                            // test
                            if (token != null && token.length() > 0) {

                                // caught
                                try {

                                    // update the extendedapp context
                                    app.setYoutubeAccessToken(token);

                                    // re run call
                                    final YouTubeParser.ApiRequest secondResponse = FeedLoader.runRequest(app.getHttpClient(), request);

                                    // test response
                                    if (secondResponse != null) {

                                        // check it out
                                        if (secondResponse.statusCode > 199 && secondResponse.statusCode < 300) {

                                            // post result to handler
                                            if (handler != null) {

                                                // run
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        // invoke callback
                                                        if (callback != null) {

                                                            // callback
                                                            callback.onResult(request, secondResponse);

                                                        }

                                                    }

                                                });

                                            }

                                        } else {

                                            // error
                                            errorType = 8;

                                        }

                                    } else {

                                        // error
                                        errorType = 7;

                                    }

                                } catch (final Exception e) {

                                    // error
                                    errorType = 9;

                                }

                            } else {

                                // error
                                errorType = 10;

                            }

                        } else {

                            // error
                            errorType = 5;

                        }

                    } else {

                        // failure
                        errorType = 3;

                    }

                } else {

                    // bad response
                    errorType = 2;

                }

            } else {

                // error
                errorType = 1;

            }

            // check error
            if (errorType > 0 && handler != null) {

                // run
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // invoke callback
                        if (callback != null) {

                            // callback
                            callback.onResult(request, null);

                        }

                    }

                });

            }

        }

    }

    /**
     * Callback used to deliver the result of a request.
     * */
    private interface FeedCallback {

        /**
         * response is null on any failure.
         */
        void onResult(final FeedRequest request, final YouTubeParser.ApiRequest response);

    }

    /**
     * FeedRequest object. simple object that represents a pending server operation
     * */
    public static final class FeedRequest {

        // vars
        public byte type;
        /**
         * Already contains the access token, region and language when built by createRequest.
         */
        public String url;
        /**
         * JSON body; null for deletes and ratings.
         */
        public String extra;
        /**
         * The commentId given to createRequest.
         */
        public String id;
        public String targetId;
        /**
         * 0 insert, 1 delete, 2 update.
         */
        public byte mode;
        // id returned when a subscription is inserted
        public String pageToken;
        /**
         * Filled after inserting or updating a comment thread (types 7, 8) or a comment (types 9,
         * 10) when the reply parses.
         */
        public FeedJson.Comment details;

    }

    /**
     * Child object. holds both the api response and the parsed feed.
     * */
    private static final class FeedResult {

        // response
        public YouTubeParser.ApiRequest response;
        public YouTubeParser.ResultPage feed;

    }

    /**
     * Interface used to deliver callbacks for requests.
     * */
    public interface RequestListener {

        void onFailure();
        /**
         * Receives the same request object, with pageToken or details filled in where the reply
         * supplied them.
         */
        void onSuccess(final FeedRequest request);

    }

    /**
     * Listener used to return loaded result pages to the caller.
     *
     */
    public interface FeedListener {

        /**
         * Called for any page flagged as an error, including a failed detail load.
         */
        void onFailure();
        void onLoaded(final YouTubeParser.ResultPage resultPage);

    }

}
