/*
 * Turns Vimeo API JSON responses into the app's model objects, and turns some of those objects
 * back into JSON for storage. A caller fills a RequestState and runs executeRequest, which stores
 * the HTTP status and body in it. The caller then hands the state to a parse method; each one
 * reads rs.resultSet and returns a ResultPage, or for single comments, categories and album
 * details the item or array itself. The page parsers can put the previous page's array in front of
 * the new results when rs.appendResults is set. Shared helpers pick thumbnail, header and portrait
 * links by width and tidy dates and null text. serializeState and parseState save and restore a
 * RequestState, and the branded, category, group and user converters write and read model objects
 * under matching key names.
 */
package com.brivevio.caster.vimeo.auth2;

import android.content.Context;
import android.content.res.Resources;

import okhttp3.Response;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.brivevio.caster.R;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.FeedJson.Comment;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.json.FeedJson.TextPair;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.DateParser;
import com.brivevio.caster.util.TimeUtils;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.http.GenericUrl;
import com.wuman.android.auth.AuthorizationFlow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class keeps no state of its own. Every call works only on the
 * RequestState, ResultPage or JSON passed in, and callers must keep earlier pages themselves if
 * they want to append to them.
 */
public class VimeoJsonParser {
	
	/**
	 * Mutable state for one API request. executeRequest stores the response body in resultSet and
	 * the status code in statusCode, and every parse method reads its input from resultSet. The
	 * page parsers append the previous page's results only when appendResults is true. Strings
	 * start as '', except pageSource, label and groupId, which start null.
	 */
	public static final class RequestState {
        /**
         * Only pageSource is set here; every other field keeps the value given in its declaration.
         * parseState calls this with null because no saved key holds pageSource.
         */
        public RequestState(String page)
        {
            pageSource = page;
        }

        public String pageSource;
        public String country = "";
        /**
         * serializeState saves this as a number and parseState casts it back to byte. Beyond that
         * round trip nothing in this class reads it, so its meaning is set by the callers.
         */
        public byte operation;
        /**
         * Each page parser checks this only after it has found a data array. When it is true, the
         * parser copies the matching array of the page passed in to the front of the new result.
         * parseState always restores it as false.
         */
        public boolean appendResults = false;
        public boolean isCached = false;
        public String label;
        String popularCategory = "";
        public String categoryId = "";
        public String playlistId = "";
        public String channelId = "";
        public String groupId;
        public String videoId = "";
        public String commentId = "";
        public String userId = "";
        public String albumId = "";
        public String portfolioId = "";
        public String relatedId = "";
        String relatedTitle = "";
        String relatedThumb = "";
        public String keyword = "";
        public String type = "";
        public String date = "";
        public String pageToken = "";
        /**
         * Holds the raw response body text. executeRequest overwrites it on every call that gets a
         * response, and parseState restores it, so a saved page can be parsed again without a new
         * request.
         */
        public String resultSet = "";
        /**
         * Holds the HTTP status of the last response executeRequest received. A 4xx or 5xx status
         * is stored and rs is still returned, so callers must check this themselves before they
         * trust resultSet as data.
         */
        int statusCode;
    }

    /**
     * One parsed response. nextPage holds the next-page link when the API reports a usable one.
     * Each parse method fills only the array for its own kind: channels for media, comments,
     * userProfiles, groups, albums and showcases. The other arrays stay null.
     */
    public static final class ResultPage {
        /**
         * A parser sets this from paging.next only when that value is non-empty and not the text
         * null, which getString gives for a JSON null. Otherwise it stays null.
         */
        public String nextPage;
        public boolean hasMore = false;
        /**
         * Holds videos and channels alike. parseVideosPage, parseVideoDetail and parseClipsPage
         * fill it with items of type 3, and parseChannelsPage and parseChannelDetail with items of
         * type 1. Callers must check MediaItem.type to tell them apart.
         */
        public MediaItem[] channels;
        public Comment[] comments;
        public UserProfile[] userProfiles;
        public GroupDetails[] groups;
        public AlbumEntry[] albums;
        public ShowcaseEntry[] showcases;
    }

    /**
     * Filled by parseUsersPage and parseUserDetail, which use the meta fields differently. The
     * page parser stores each connection's value as text, with metaVideos formatted as a count.
     * The detail parser stores each connection's uri, and only when that connection's total is
     * above zero.
     */
    public static final class UserProfile {
        public String id;
        public String name;
        public String location;
        public String bio;
        public String created;
        String accountType;
        /**
         * Link of the widest picture at most 100 pixels wide, picked by pickUserPortrait.
         */
        public String portrait;
        /**
         * Link of the last picture at least 300 pixels wide, in the order the API lists them. This
         * need not be the widest picture.
         */
        public String portraitLarge;
        String website;
        public String metaVideos;
        public String metaChannels;
        public String metaAlbums;
        public String metaLikes;
        public String metaFollowers;
        public String metaFollowing;
        public String metaGroups;
        public String metaPortfolios;
        String metaShared;
        String metaPictures;
        public String metaWatchLater;
        public boolean isVerified;
        /**
         * Set only by parseUserDetail, from metadata.connections.followers.total, and only when
         * that total is above zero. Otherwise it stays 0.
         */
        public int followerCount;
    }

    /**
     * defaultWidth and largeWidth hold the widths of the thumbnails picked into defaultThumb and
     * largeThumb. pickGroupThumbs compares
     * against them, so a repeated call only ever replaces a thumbnail with a wider one.
     */
    public static final class GroupDetails {
        public String id;
        public String name;
        public String description;
        public String timestamp;
        /**
         * Holds formatDate's display text, not the raw API timestamp. The same holds for timestamp
         * and userCreated.
         */
        String lastModified;
        String privacyView;
        String privacyJoin;
        String privacyVideos;
        String privacyComment;
        String privacyForums;
        String privacyInvite;
        public String defaultThumb;
        int defaultWidth;
        public String largeThumb;
        int largeWidth;
        /**
         * Link of the widest header size, set by pickGroupHeader whatever its width.
         */
        public String headerImage;
        String userID;
        public String userName;
        String userLocation;
        String userBio;
        String userCreated;
        /**
         * Widest owner picture at most 300 pixels wide, or '' when none fits.
         */
        String userThumb;
        /**
         * Display text built from R.string.count_videos with the total as its argument, not a bare
         * number. subscriberCount is built the same way from R.string.count_subscribers.
         */
        public String videoCount;
        public String subscriberCount;
        String countMods;
        String countTopics;
        String countAlbums;
        public boolean isPinned;
    }

    public static final class CategoryList {
        public String categoryName;
        public Category[] categories;
    }

    /**
     * largeWidth, mediumWidth and defaultWidth hold the widths of the thumbnails whose links are in
     * largeThumb, mediumThumb and defaultThumb. pickCategoryThumbs compares against these widths on
     * every call. channelCount to videoCount hold the totals, and subCategories the pairs.
     */
    public static class Category {
        public String id;
        public String name;
        int largeWidth;
        public String largeThumb;
        int mediumWidth;
        public String mediumThumb;
        int defaultWidth;
        public String defaultThumb;
        int channelCount;
        int groupCount;
        int userCount;
        public int videoCount;
        /**
         * For pairs built by parseCategories, label holds a subcategory's uri and value holds its
         * name. subCategoryToJson saves them under the keys id and title.
         */
        TextPair[] subCategories;
    }

    /**
     * defaultWidth and largeWidth hold the widths of the thumbnails picked into defaultThumb and
     * largeThumb, and pickAlbumThumbs compares against them. videoCount is 0 unless a video total
     * was read.
     */
    public static final class AlbumEntry {
        /**
         * Every album parser reads this with getString and no has() check. An album without uri
         * therefore throws, and the whole call returns null.
         */
        public String uri;
        public String name = "";
        public String description = "";
        public int videoCount;
        public String defaultThumb = "";
        int defaultWidth;
        public String largeThumb = "";
        int largeWidth;
        public boolean isRestricted;
    }

    /**
     * videoCount holds the count already formatted with a string resource, or '' when no total was
     * present.
     */
    public static final class ShowcaseEntry {
        public String uri;
        public String name = "";
        public String videoCount = "";
        public boolean hidden;
    }
    
    /**
     * Creates an AuthorizationFlow for Vimeo OAuth, backed by a SharedPreferencesCredentialStore.
     * @param hostingContext to pass to SharedPreferencesCredentialStore
     * @return AuthorizationFlow to use for authorization.
     */
    public static AuthorizationFlow createAuthorizationFlow(Context hostingContext)
    {
        // The builder arguments are, in order: a method that sends the token as a bearer
        // Authorization header, an Android HTTP transport, a Gson JSON factory, and the token
        // endpoint. Then come a client authentication that sends the client id and secret as
        // request parameters, the client id, and the authorization page.
        AuthorizationFlow.Builder builder = new AuthorizationFlow.Builder(
                BearerToken.authorizationHeaderAccessMethod(),
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(),
                new GenericUrl("https://api.vimeo.com/oauth/access_token"),
                new ClientParametersAuthentication(
                        "YOUR_VIMEO_CLIENT_ID",
                        "YOUR_VIMEO_CLIENT_SECRET"),
                "YOUR_VIMEO_CLIENT_ID",
                "https://api.vimeo.com/oauth/authorize");

        // Credentials are kept in the app's files under the name 'vimeo_oauth'. Changing that
        // name leaves tokens already saved under the old name unread. (SharedPreferencesCredentialStore
        // reads back a null token: google-http-client fills its @Key fields through its setters,
        // which write other keys.)
        try {
            // FileDataStoreFactory sets up a directory under the app's private files dir and
            // throws IOException when it cannot. That exception is rethrown unchecked, so the
            // caller gets a failure instead of a flow without stored tokens.
            builder.setDataStoreFactory(new com.google.api.client.extensions.android.util.store.FileDataStoreFactory(
                    new java.io.File(hostingContext.getFilesDir(), "vimeo_oauth")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        // All six scopes are requested in one authorization step. Removing one here narrows what
        // every request made with the resulting token may do.
        builder.setScopes(Arrays.asList(
                "public",
                "private",
                "create",
                "edit",
                "delete",
                "interact"
        ));

        // The flow built here uses the file store set above, so tokens it saves stay in the
        // vimeo_oauth directory between runs of the app.
        return builder.build();
    }

    /**
     * Runs an authorized GET request and stores status code and body in the request state.
     * @return the request state, or null if the url is empty, the request fails
     * or no rate limit slots remain
     */
    public static RequestState executeRequest(OkHttpClient client, RequestState rs, String url, String accessToken)
    {
        // A null or empty url returns null at once, before any header is built and without
        // touching rs.
        if(url != null && url.length() != 0)
        {
            Request request;
            try
            {
                // Request.Builder.url throws IllegalArgumentException for text that isn't a valid
                // http or https URL, and the catch turns that into null. The Accept header pins
                // version 3.2 of the API's JSON media type for the response.
                request = new Request.Builder().url(url)
                        .header("User-Agent", "Caster.1.0.android (gzip)")
                        .header("Authorization", "Bearer " + accessToken)
                        .header("Accept", "application/vnd.vimeo.*+json;version=3.2")
                        .get().build();
            }catch(Exception e)
            {
                return null;
            }

            try
            {
                // execute() blocks the calling thread until the response arrives, so callers must
                // run this off Android's main thread. Network failures come as IOException and
                // give null.
                Response response = client.newCall(request).execute();
                // Status and body are stored before the rate-limit check. rs therefore already
                // holds this response even when the method then returns null because the limit is
                // used up.
                rs.statusCode = response.code();
                // string() reads the whole body into memory as one String, so a very large
                // response is held in full in rs.resultSet.
                rs.resultSet = response.body().string();
                Headers headers = response.headers();
                // Header names are compared ignoring case. A value that isn't an integer is
                // ignored and the response is kept. For example, X-RateLimit-Remaining of 0 or -1
                // gives null, while 1 keeps rs.
                for(String headerName : headers.names())
                {
                    if(headerName != null && headerName.equalsIgnoreCase("X-RateLimit-Remaining"))
                    {
                        try
                        {
                            if(Integer.parseInt(headers.get(headerName)) <= 0)
                                return null;
                        }catch(NumberFormatException numEx){}
                    }
                }
                // Returns the same rs object passed in, now holding this response, not a copy.
                return rs;
            }catch(IOException ioEx)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Saves the request state into a string
     * @param rs RequestState to convert into json string for storage
     * @return json string of the request state
     */
    public static String serializeState(RequestState rs)
    {
        String result = null;
        try {
            // Keys written here must match those read in parseState. Fields pageSource,
            // appendResults, isCached and label are never written. org.json's put with a null value stores nothing, so a null groupId is
            // left out and parseState restores it as ''.
            JSONObject json = new JSONObject();
            // Strings are written as they are. resultSet holds a whole response body, so the saved
            // text grows with the size of that response.
            json.put("country", rs.country);
            // operation is a byte and is written as a plain number. parseState narrows it back with a
            // cast, so a value written here survives the round trip unchanged.
            json.put("operation", rs.operation);
            json.put("popularCategory", rs.popularCategory);
            json.put("videoId", rs.videoId);
            json.put("commentId", rs.commentId);
            json.put("categoryId", rs.categoryId);
            json.put("groupId", rs.groupId);
            json.put("playlistId", rs.playlistId);
            json.put("channelId", rs.channelId);
            json.put("relatedId", rs.relatedId);
            json.put("userId", rs.userId);
            json.put("albumId", rs.albumId);
            json.put("portfolioId", rs.portfolioId);
            json.put("relatedTitle", rs.relatedTitle);
            json.put("relatedThumb", rs.relatedThumb);
            json.put("keyword", rs.keyword);
            json.put("type", rs.type);
            json.put("date", rs.date);
            json.put("pageToken", rs.pageToken);
            json.put("resultSet", rs.resultSet);
            // statusCode is saved so that a restored state still tells whether the saved body came
            // from an error response.
            json.put("statusCode", rs.statusCode);
            // toString() gives compact JSON text. Any exception while building the object returns
            // null in place of a partial string.
            result = json.toString();
        }catch(Exception exception)
        {
            return null;
        }
        return result;
    }

    /**
     * Restores a request state saved by serializeState
     * @param jsonPageInfo json string of the request state
     * @return RequestState, or null if the string can't be parsed
     */
    public static RequestState parseState(String jsonPageInfo)
    {
        try
        {
            // No key holds pageSource, so the restored state always has a null pageSource.
            RequestState pageInfo = new RequestState(null);
            // Malformed text makes the JSONObject constructor throw. The outer catch turns any
            // exception into null rather than a partly filled state.
            JSONObject json = new JSONObject(jsonPageInfo);
            // Each missing key falls back to '', or to 0 for numbers. Text saved without some keys
            // therefore still restores, with those fields empty.
            pageInfo.country = json.has("country")? json.getString("country"): "";
            pageInfo.operation = json.has("operation")? (byte) json.getInt("operation"): 0;
            // appendResults is not saved. A restored state does not append to a previous page
            // until the caller sets it again.
            pageInfo.appendResults = false;
            pageInfo.popularCategory = json.has("popularCategory")? json.getString("popularCategory"): "";
            pageInfo.videoId = json.has("videoId")? json.getString("videoId"): "";
            pageInfo.commentId = json.has("commentId")? json.getString("commentId"): "";
            pageInfo.categoryId = json.has("categoryId")? json.getString("categoryId"): "";
            pageInfo.playlistId = json.has("playlistId")? json.getString("playlistId"): "";
            pageInfo.channelId = json.has("channelId")? json.getString("channelId"): "";
            pageInfo.groupId = json.has("groupId")? json.getString("groupId"): "";
            pageInfo.relatedId = json.has("relatedId")? json.getString("relatedId"): "";
            pageInfo.userId = json.has("userId")? json.getString("userId"): "";
            pageInfo.albumId = json.has("albumId")? json.getString("albumId"): "";
            pageInfo.portfolioId = json.has("portfolioId")? json.getString("portfolioId"): "";
            pageInfo.relatedTitle = json.has("relatedTitle")? json.getString("relatedTitle"): "";
            pageInfo.relatedThumb = json.has("relatedThumb")? json.getString("relatedThumb"): "";
            pageInfo.keyword = json.has("keyword")? json.getString("keyword"): "";
            pageInfo.type = json.has("type")? json.getString("type"): "";
            pageInfo.date = json.has("date")? json.getString("date"): "";
            pageInfo.pageToken = json.has("pageToken")? json.getString("pageToken"): "";
            pageInfo.resultSet = json.has("resultSet")? json.getString("resultSet"): "";
            pageInfo.statusCode = json.has("statusCode")? json.getInt("statusCode"): 0;
            return pageInfo;
        }catch(Exception rs)
        {
            return null;
        }
    }

    /**
     * Sorts each size into one of three bands by width and keeps the widest link per band. It
     * compares against widths already stored on the category, so a band is only ever replaced by a
     * wider size. Bands are 200 to 295 for default, 296 to 639 for medium (295 meets the first
     * test), and 640 and up for large; sizes under 200 are skipped. Example: widths 100, 200, 295,
     * 320, 640 give default 295, medium 320 and large 640, and skip 100.
     */
    private static Category pickCategoryThumbs(JSONArray array, Category category)
    {
        String link;
        int width;
        int querySize = array.length();
        for(int i=0; i < querySize; i++)
        {
            try
            {
                final JSONObject sizeSet = array.getJSONObject(i);
                // The width is read as text and then parsed, so a numeric JSON value works through
                // getString's coercion. Integer.parseInt throws NumberFormatException, not
                // JSONException, for text such as a decimal, and the catch below does not handle
                // it.
                width = Integer.parseInt(sizeSet.getString("width"));
                if(width >= 200 && width <= 295)
                {
                    if(width > category.defaultWidth)
                    {
                        link = sizeSet.getString("link");
                        category.defaultWidth = width;
                        category.defaultThumb = link;
                    }
                }else if(width >= 295 && width < 640)
                {
                    if(width > category.mediumWidth)
                    {
                        link = sizeSet.getString("link");
                        category.mediumWidth = width;
                        category.mediumThumb = link;
                    }
                }else if(width >= 640 && width > category.largeWidth)
                {
                    link = sizeSet.getString("link");
                    category.largeWidth = width;
                    category.largeThumb = link;
                }
            }catch(JSONException jsonEx)
            {
                // A malformed entry ends the scan. Bands that earlier entries already set keep
                // their links.
                break;
            }
        }

        return category;
    }

    /**
     * Uses the same three bands as pickCategoryThumbs, but the running widths are locals that
     * start at 0 on each call. A second call with another array can therefore replace a wide
     * thumbnail with a narrower one, because MediaItem keeps only the links. Example: widths 640
     * then 1280 in one array leave largeThumb on the 1280 link.
     */
    private static MediaItem pickChannelThumbs(JSONArray array, MediaItem channel)
    {
        String link;
        int width;
        int querySize = array.length();
        int defaultWidth = 0;
        int mediumWidth = 0;
        int largeWidth = 0;
        for(int i=0; i < querySize; i++)
        {
            try
            {
                final JSONObject sizeSet = array.getJSONObject(i);
                width = Integer.parseInt(sizeSet.getString("width"));
                if(width >= 200 && width <= 295)
                {
                    if(width > defaultWidth)
                    {
                        link = sizeSet.getString("link");
                        channel.defaultThumb = link;
                        defaultWidth = width;
                    }
                }else if(width >= 295 && width < 640)
                {
                    if(width > mediumWidth)
                    {
                        link = sizeSet.getString("link");
                        channel.mediumThumb = link;
                        mediumWidth = width;
                    }
                }else if(width >= 640 && width > largeWidth)
                {
                    link = sizeSet.getString("link");
                    channel.largeThumb = link;
                    largeWidth = width;
                }
            }catch(JSONException jsonEx)
            {
                break;
            }
        }

        return channel;
    }

    /**
     * Uses two bands only: 200 to 295 goes into defaultThumb, and 640 and up goes into largeThumb.
     * Widths under 200 and from 296 to 639 are skipped. Example: widths 295, 300, 960 give default
     * 295 and large 960, and 300 is dropped.
     */
    private static GroupDetails pickGroupThumbs(JSONArray array, GroupDetails group)
    {
        String link;
        int width;
        int querySize = array.length();
        for(int i=0; i < querySize; i++)
        {
            try
            {
                final JSONObject sizeSet = array.getJSONObject(i);
                width = Integer.parseInt(sizeSet.getString("width"));
                if(width >= 200 && width <= 295)
                {
                    if(width > group.defaultWidth)
                    {
                        link = sizeSet.getString("link");
                        group.defaultWidth = width;
                        group.defaultThumb = link;
                    }
                }else if( width >= 640 && width > group.largeWidth)
                {
                    link = sizeSet.getString("link");
                    group.largeWidth = width;
                    group.largeThumb = link;
                }
            }catch(JSONException jsonEx)
            {
                break;
            }
        }

        return group;
    }

    /**
     * Uses the same two bands as pickGroupThumbs, compared against the widths stored on the entry,
     * which start at 0 for a new AlbumEntry. defaultThumb and largeThumb start as '' and stay that
     * way when no size fits their band.
     */
    private static AlbumEntry pickAlbumThumbs(JSONArray array, AlbumEntry entry)
    {
        String link;
        int width;
        int querySize = array.length();
        for(int i=0; i < querySize; i++)
        {
            try
            {
                final JSONObject sizeSet = array.getJSONObject(i);
                width = Integer.parseInt(sizeSet.getString("width"));
                if(width >= 200 && width <= 295)
                {
                    if(width > entry.defaultWidth)
                    {
                        link = sizeSet.getString("link");
                        entry.defaultWidth = width;
                        entry.defaultThumb = link;
                    }
                }else if( width >= 640 && width > entry.largeWidth)
                {
                    link = sizeSet.getString("link");
                    entry.largeWidth = width;
                    entry.largeThumb = link;
                }
            }catch(JSONException jsonEx)
            {
                break;
            }
        }

        return entry;
    }

    /**
     * Ignores bands and keeps the single widest size as the banner. The strict comparison keeps
     * the first of two equal widths. Because maxWidth starts at 0, a width of 0 or below is never
     * picked. Example: widths 960, 1920, 1920 choose the first 1920 link.
     */
    private static MediaItem pickChannelHeader(JSONArray array, MediaItem channel)
    {
        String link;
        int width;
        int querySize = array.length();
        int maxWidth = 0;
        for(int i=0; i < querySize; i++)
        {
            try
            {
                final JSONObject sizeSet = array.getJSONObject(i);
                width = Integer.parseInt(sizeSet.getString("width"));
                if(width > maxWidth)
                {
                    link = sizeSet.getString("link");
                    channel.bannerImage = link;
                    maxWidth = width;
                }
            }catch(JSONException jsonEx)
            {
                break;
            }
        }

        return channel;
    }
    
    /**
     * Returns the text after the last slash. Java's split drops trailing empty pieces, so
     * '/videos/123' and '/videos/123/' both give '123'. '/' splits into no pieces and gives null.
     * Text without a slash, including '', comes back unchanged, and null gives null.
     */
    public static String lastPathSegment(String path)
    {
    	String segment = null;
    	try 
    	{
    		if(path != null && path.contains("/"))
            {
    			String[] splitPath = path.split("/");
        		// This guard covers input made only of slashes, where split returns an empty array
        		// and there is no last piece to take.
        		if(splitPath.length > 0)
                {
                    segment = splitPath[splitPath.length - 1];
                }	
            }else
            {
            	segment = path;
            }
    	}catch(Exception e) {}
    	
    	return segment;
    }

    /**
     * Uses the same widest-wins rule as pickChannelHeader. It writes headerImage on the group
     * instead of a banner on a media item, and ties again keep the first size listed.
     */
    private static GroupDetails pickGroupHeader(JSONArray array, GroupDetails group)
    {
        String link;
        int width;
        int querySize = array.length();
        int maxWidth = 0;
        for(int i=0; i < querySize; i++)
        {
            try
            {
                final JSONObject sizeSet = array.getJSONObject(i);
                width = Integer.parseInt(sizeSet.getString("width"));
                if(width > maxWidth)
                {
                    link = sizeSet.getString("link");
                    group.headerImage = link;
                    maxWidth = width;
                }
            }catch(JSONException jsonEx)
            {
                break;
            }
        }

        return group;
    }

    /**
     * Returns the link of the widest size no wider than maxWidth, or '' when none qualifies.
     * Unlike the band pickers, a malformed entry clears the pick, so the result is '' even if
     * earlier sizes matched. Example: widths 75, 100, 300, 600 with maxWidth 300 give the 300
     * link; with maxWidth 100 they give the 100 link.
     */
    private static String pickThumbUrl(JSONArray thumbs, int maxWidth)
    {
        String thumbNail = "";
        String tempLink = "";
        int width;
        int querySize = thumbs.length();
        int maxSizeCup = 0;
        for(int i=0; i < querySize; i++)
        {
            try
            {
                final JSONObject sizeSet = thumbs.getJSONObject(i);
                width = Integer.parseInt(sizeSet.getString("width"));
                if(width > maxSizeCup && width <= maxWidth)
                {
                    tempLink = sizeSet.getString("link");
                    maxSizeCup = width;
                }
            }catch(JSONException userException)
            {
                tempLink = "";
                break;
            }
        }
        thumbNail = tempLink;
        return thumbNail;
    }

    /**
     * Fills two fields in one pass. portraitLarge takes every size at least 300 wide in turn, so
     * the last one listed wins whatever its width. portrait takes the widest size up to 100, and
     * widths 101 to 299 are skipped. Example: 30, 75, 100, 300, 600, 360 leave portrait on the 100
     * link and portraitLarge on the 360 link.
     */
    private static UserProfile pickUserPortrait(JSONArray thumbs,  UserProfile user)
    {
        int width;
        int querySize = thumbs.length();
        int maxSizeCup = 0;
        for(int i=0; i < querySize; i++)
        {
            try
            {
                final JSONObject sizeSet = thumbs.getJSONObject(i);
                width = Integer.parseInt(sizeSet.getString("width"));
                if(width >= 300)
                {
                    user.portraitLarge = sizeSet.getString("link");
                }else if(width > maxSizeCup && width <= 100)
                {
                    user.portrait = sizeSet.getString("link");
                    maxSizeCup = width;
                }
            }catch(JSONException userException)
            {    break;  }
        }
        
        return user;
    }

    /**
     * Starts from TimeUtils.formatDate's result and replaces it with day, month and year when
     * DateParser can read rawDate. The day has no leading zero and the month is the full name in
     * the device's default locale. The calendar uses the default time zone, so one timestamp can
     * show a different day on devices in other zones. Any parse or formatting failure keeps the
     * TimeUtils text.
     */
    private static String formatDate(String rawDate)
    {
    	String formattedDate = TimeUtils.formatDate(rawDate);
        try
        {
            Calendar calendar = Calendar.getInstance();
            Date date = null;
            try
            {
            	date = new DateParser().parse(rawDate);
            }catch(Exception dateEx){}

            if(date != null)
            {
                calendar.setTime(date);
                String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
                String year = Integer.toString(calendar.get(Calendar.YEAR));
                String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                formattedDate = day + " " + month + " " + year;
            }
        } catch(Exception e) {}

        return formattedDate;
    }

    /**
     * Maps null, '' and the four-letter text null to '', and returns any other string as it is.
     * Android's org.json getString turns a JSON null into that text, so location fields read with
     * getString pass through here before display.
     */
    private static String emptyIfNull(String inStr)
    {
        String finalStr = "";
        if(inStr != null && inStr.length() > 0 && !inStr.equals("null"))
            finalStr = inStr;
        return finalStr;
    }
    
    /**
     * Parses a single comment object from raw JSON text. It returns null for null input, malformed
     * JSON, missing or empty text, or a comment without a user object, because the result is only
     * returned inside the user branch. Unlike parseCommentsPage, it also sets commentId from the
     * uri.
     */
    public static Comment parseComment(String content)
    {
    	try
    	{
    		if(content != null)
        	{
        		JSONObject oCommentCont = new JSONObject(content);
        		String text = oCommentCont.has("text") ?
                        oCommentCont.getString("text") : "";

                if(text != null && text.length() > 0)
        		{
                    Comment resultComment = new Comment();
                    resultComment.commentId = oCommentCont.has("uri") ?
                                    oCommentCont.getString("uri") : null;

                    resultComment.commentBody = text;

                    //user properties<--------------------------------------------------------------
                    JSONObject oUserCont = oCommentCont.has("user") ?
                                            oCommentCont.getJSONObject("user") : null;
                    if(oUserCont != null)
                    {
                        resultComment.authorName = oUserCont.has("name") ?
                                            oUserCont.getString("name") : "";

                        // The timestamp comes from the comment's own created_on, not the user's.
                        // It is still only set when a user object exists.
                        resultComment.timestamp = oCommentCont.has("created_on") ?
                                        formatDate(oCommentCont.getString("created_on")): "";

                        //user thumbs -------------------------------------------------------------
                        JSONArray userThumbs = oUserCont.has("pictures") && !oUserCont.isNull("pictures") ?
                                oUserCont.getJSONObject("pictures").has("sizes") ?
                                        oUserCont.getJSONObject("pictures").getJSONArray("sizes"): null : null;

                        if(userThumbs != null)
                        {
                            //pick user thumbTag
                            final int querySize = userThumbs.length();
                            // Every size from 1 to 100 pixels wide overwrites authorProfileUrl in
                            // turn, so the last such size listed wins rather than the widest.
                            // Example: sizes 100, 30, 300 leave the 30 link. A qualifying size
                            // without a link sets ''.
                            for(int q=0; q < querySize; q++)
                            {
                                final JSONObject sizeSet = userThumbs.getJSONObject(q);
                                if(sizeSet != null)
                                {
                                    // getInt throws JSONException for a width that isn't a number,
                                    // and that ends the whole parse with null.
                                    int width = sizeSet.has("width")?
                                            sizeSet.getInt("width"): 0;

                                    if(width > 0 && width <= 100)
                                        resultComment.authorProfileUrl = sizeSet.has("link")?
                                                sizeSet.getString("link"): "";
                                }
                            }
                        }

                        return resultComment;
                    }
        		}
        	}
	    }catch(JSONException jsonEx) {}
    	
    	return null;
    }

    /**
     * Parses a page of comments from rs.resultSet. It returns null when rs or its body is empty, when the
     * body has no data array, or when the JSON is malformed. If every entry is skipped, the result
     * is an empty array with the paging link still set.
     */
    public static ResultPage parseCommentsPage(final RequestState rs, ResultPage rp)
    {
        // A new page is built on every call. rp is only read, for appending, and is never changed.
        ResultPage comments = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                //check if there are more pages to load
                JSONObject oRootCont = new JSONObject(rs.resultSet);
                // The next link is read before the data array is checked. It only reaches the
                // caller when data exists, because otherwise the method returns null.
                if(oRootCont.has("paging"))
                {
                    JSONObject oPagingCont = oRootCont.getJSONObject("paging");
                    if(oPagingCont.has("next"))
                    {
                        String next = oPagingCont.getString("next");
                        if(next != null && next.length() > 0 && !next.equals("null"))
                            comments.nextPage = oPagingCont.getString("next");
                    }
                }

                JSONArray oDataCont = oRootCont.has("data")?
                        oRootCont.getJSONArray("data"): null;

                if(oDataCont != null)
                {
                    //build media item list--->
                    List<Comment> listComments = new ArrayList<Comment>();
                    //if previous results exist and the request calls for them to be appended, do so
                    if(rs.appendResults == true)
                    {
                        // rp and rp.comments must be non-null here, because only JSONException is
                        // caught below. A subList over the whole length copies every earlier
                        // comment in order. Example: 20 kept comments plus 15 usable new ones give
                        // a page of 35.
                        listComments.addAll(Arrays.asList(rp.comments).subList(0, rp.comments.length));
                    }

                    Comment comment;
                    String text;
                    JSONObject commentContainer;
                    JSONObject userContainer;
                    JSONArray userThumbs;
                    final int querySize = oDataCont.length();
                    for(int i=0; i < querySize; i++)
                    {
                        commentContainer = oDataCont.getJSONObject(i);
                        text = commentContainer.has("text")?
                                commentContainer.getString("text"): "";

                        // Entries with missing or empty text are dropped. Entries without a user
                        // object are dropped too, because the add happens inside the user branch.
                        if(text != null && text.length() > 0)
                        {
                            comment = new Comment();
                            comment.commentBody = text;
                            //user properties<------------------------------------------------------------
                            userContainer = commentContainer.has("user")?
                                    commentContainer.getJSONObject("user"): null;

                            if(userContainer != null)
                            {
                                comment.authorName = userContainer.has("name")?
                                        userContainer.getString("name"): "";

                                comment.timestamp = commentContainer.has("created_on")?
                                        formatDate(commentContainer.getString("created_on")): "";

                                //user thumbs -------------------------------------------------------------
                                userThumbs = userContainer.has("pictures") && !userContainer.isNull("pictures")?
                                        userContainer.getJSONObject("pictures").has("sizes")?
                                                userContainer.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                                if(userThumbs != null)
                                {
                                    //pick user thumbTag
                                    final int querySize2 = userThumbs.length();
                                    // The same rule as in parseComment applies: the last size from
                                    // 1 to 100 pixels wide wins, not the widest.
                                    for(int q=0; q < querySize2; q++)
                                    {
                                        final JSONObject sizeSet = userThumbs.getJSONObject(q);
                                        if(sizeSet != null)
                                        {
                                            int width = sizeSet.has("width")?
                                                    sizeSet.getInt("width"): 0;
                                            if(width > 0 && width <= 100)
                                                comment.authorProfileUrl = sizeSet.has("link")?
                                                        sizeSet.getString("link"): "";
                                        }
                                    }
                                }
                                listComments.add(comment);
                            }
                        }
                    }
                    //end build array <---------------------------
                    final int querySize2 = listComments.size();
                    comments.comments = new Comment[querySize2];
                    for(int i = 0; i < querySize2; i++)
                    {
                        comments.comments[i] = listComments.get(i);
                    }
                    return comments;
                }
            }catch(JSONException jsonEx) {}
        }

        // Reached for empty input, a missing data array or any JSONException. A JSONException
        // partway through discards every entry already parsed, including the appended ones.
        return null;
    }

    /**
     * Parses a page of videos. The null, paging and append rules are the same as in
     * parseCommentsPage, and lastPage.channels must be non-null when rs.appendResults is set. A video is marked as a
     * favorite when its uri appears in p_objFavs.
     */
    public static ResultPage parseVideosPage(
            final RequestState rs, final ResultPage lastPage, String[] p_objFavs)
    {
        ResultPage results = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                //check if there are more pages to load
                JSONObject oRootCont = new JSONObject(rs.resultSet);
                if(oRootCont.has("paging"))
                {
                    JSONObject oPagingCont = oRootCont.getJSONObject("paging");
                    if(oPagingCont.has("next"))
                    {
                        String next = oPagingCont.getString("next");
                        if(next != null && next.length() > 0 && !next.equals("null"))
                            results.nextPage = oPagingCont.getString("next");
                    }
                }

                JSONArray oDataCont = oRootCont.has("data")?
                        oRootCont.getJSONArray("data"): null;

                if(oDataCont != null)
                {
                    //build media item list--->
                    List<MediaItem> listMedia = new ArrayList<MediaItem>();
                    // Earlier items go in first, so the new videos follow them in the order the
                    // API lists them.
                    if(rs.appendResults == true)
                    {
                        listMedia.addAll(Arrays.asList(lastPage.channels).subList(0, lastPage.channels.length));
                    }

                    MediaItem mainCont;
                    JSONObject mediaContainer;
                    JSONObject mediaSubCont;
                    JSONObject userContainer;
                    JSONObject privacyContainer;
                    boolean restricted;
                    final int querySize = oDataCont.length();
                    for(int i=0; i < querySize; i++)
                    {
                        mainCont = new MediaItem();
                        mediaContainer = oDataCont.getJSONObject(i);
                        //parse for restrictions
                        privacyContainer = mediaContainer.has("privacy")?
                                mediaContainer.getJSONObject("privacy"): null;

                        // An entry is dropped when privacy.view exists with any value other than
                        // anybody. An entry with no privacy object, or with a privacy object that
                        // lacks view, is kept. Example: a view of 'contacts' drops the entry,
                        // while no privacy key keeps it.
                        restricted = false;
                        if(privacyContainer != null && privacyContainer.has("view") &&
                                !privacyContainer.getString("view").equals("anybody"))
                            restricted = true;

                        if(!restricted)
                        {
                            // Type 3 marks a video item. parseChannelsPage uses 1 for channels,
                            // and both kinds go into the same channels array.
                            mainCont.type = 3;
                            //general properties <--------------------------------------------------------------------
                            mainCont.videoId = mediaContainer.has("uri")?
                                    mediaContainer.getString("uri"): "";

                            mainCont.title = mediaContainer.has("name")?
                                    mediaContainer.getString("name"): "";

                            mainCont.description = mediaContainer.has("description")?
                                    mediaContainer.getString("description"): "";

                            mainCont.date = mediaContainer.has("created_time")?
                                    formatDate(mediaContainer.getString("created_time")): "";

                            // Duration is read as text, so a numeric value reaches
                            // TimeUtils.formatDuration through getString's coercion.
                            mainCont.duration = mediaContainer.has("duration")?
                                    TimeUtils.formatDuration(mediaContainer.getString("duration")): "";

                            //check if favorite
                            mainCont.isFavourite = FavoritesStore.containsString(p_objFavs, mainCont.videoId);

                            //thumbs --------------------------------------------------------------------------------
                            JSONArray thumbSet = mediaContainer.has("pictures") && !mediaContainer.isNull("pictures")?
                                    mediaContainer.getJSONObject("pictures").has("sizes")?
                                            mediaContainer.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                            if(thumbSet != null)
                            {
                                mainCont = pickChannelThumbs(thumbSet, mainCont);
                            }

                            //stats container --------------------------------------------------------------------------------
                            mediaSubCont = mediaContainer.has("stats")?
                                    mediaContainer.getJSONObject("stats"): null;

                            if(mediaSubCont != null)
                            {
                                // plays and likes are kept as text for display, read through
                                // getString so numbers arrive as their decimal text. A stats
                                // object without either key sets ''.
                                mainCont.viewCount = mediaSubCont.has("plays")?
                                        mediaSubCont.getString("plays"): "";
                                mainCont.likeCount = mediaSubCont.has("likes")?
                                        mediaSubCont.getString("likes"): "";
                            }

                            //embed user meta <-------------------------------------------------------
                            userContainer = mediaContainer.has("user")?
                                            mediaContainer.getJSONObject("user"): null;

                            // parseChannelInfo catches its own JSONException, so a bad user object
                            // leaves some owner fields unset but keeps the video.
                            if(userContainer != null)
                                mainCont = parseChannelInfo(userContainer, mainCont);

                            listMedia.add(mainCont);
                        }
                    }
                    //end build array <---------------------------
                    final int querySize2 = listMedia.size();
                    results.channels = new MediaItem[querySize2];
                    for(int i = 0; i < querySize2; i++)
                    {
                        results.channels[i] = listMedia.get(i);
                    }
                    return results;
                }
            }catch(JSONException jsonEx) {}
        }

        return null;
    }

    /**
     * Parses one video object, which is the whole body rather than a data array. It applies the
     * same privacy rule as parseVideosPage but returns null for a restricted video. Otherwise it
     * returns a page whose channels array holds exactly that one item, and nextPage stays null.
     */
    public static ResultPage parseVideoDetail(final RequestState rs, String[] objFavs)
    {
        ResultPage results = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                //parse <-------------------------
                JSONObject oMediaCont = new JSONObject(rs.resultSet);
                MediaItem mainCont = new MediaItem();
                JSONObject mediaSubCont;
                JSONArray thumbSet;
                JSONObject userContainer;

                //parse for restrictions
                JSONObject privacyContainer = oMediaCont.has("privacy")?
                        oMediaCont.getJSONObject("privacy") : null;

                boolean restricted = false;
                if(privacyContainer != null && privacyContainer.has("view") &&
                        !privacyContainer.getString("view").equals("anybody"))
                {
                    restricted = true;
                }

                // A restricted video falls through to return null, the same value a parse error
                // gives, so callers cannot tell the two apart.
                if(!restricted)
                {
                    mainCont.type = 3;
                    //general properties <--------------------------------------------------------------------
                    mainCont.videoId = oMediaCont.has("uri")?
                                    oMediaCont.getString("uri") : "";

                    mainCont.title = oMediaCont.has("name")?
                                    oMediaCont.getString("name") : "";

                    mainCont.description = oMediaCont.has("description")?
                                    oMediaCont.getString("description") : "";

                    mainCont.date = oMediaCont.has("created_time")?
                                    formatDate(oMediaCont.getString("created_time")) : "";

                    mainCont.duration = oMediaCont.has("duration")?
                                    TimeUtils.formatDuration(oMediaCont.getString("duration"))  : "";

                    //check if favorite
                    mainCont.isFavourite = FavoritesStore.containsString(objFavs, mainCont.videoId);
                    //thumbs --------------------------------------------------------------------------------
                    thumbSet = oMediaCont.has("pictures") && !oMediaCont.isNull("pictures")?
                                    oMediaCont.getJSONObject("pictures").has("sizes")?
                                            oMediaCont.getJSONObject("pictures").getJSONArray("sizes") : null: null;

                    if(thumbSet != null)
                    {
                        mainCont = pickChannelThumbs(thumbSet, mainCont);
                    }

                    //stats container --------------------------------------------------------------------------------
                    mediaSubCont = oMediaCont.has("stats")?
                            oMediaCont.getJSONObject("stats") : null;

                    if(mediaSubCont != null)
                    {
                        mainCont.viewCount = mediaSubCont.has("plays")?
                                mediaSubCont.getString("plays"): "";
                        mainCont.likeCount = mediaSubCont.has("likes")?
                                mediaSubCont.getString("likes"): "";
                    }

                    //embed user meta <-------------------------------------------------------
                    userContainer = oMediaCont.has("user") ?
                                            oMediaCont.getJSONObject("user") : null;

                    if(userContainer != null)
                        mainCont = parseChannelInfo(userContainer, mainCont);

                    //end build array <---------------------------
                    results.channels = new MediaItem[1];
                    results.channels[0] = mainCont;
                    return results;
                }
            }catch(JSONException jsonEx){}
        }

        return null;
    }

    /**
     * Turns the text null into a real null and returns every other value unchanged, including null
     * and ''. parseUserDetail uses it so that a JSON null uri leaves a meta field null.
     */
    private static String nullIfLiteralNull(String val)
    {
        return val != null && val.equals("null")? null : val;
    }

    /**
     * Parses a page of channels. The null, paging, append and restriction rules match
     * parseVideosPage, and lastPage.channels must be non-null when rs.appendResults is set.
     */
    public static ResultPage parseChannelsPage(Resources resources, final RequestState rs,
                                        final ResultPage lastPage,
                                        String[] objFavs)
    {
        ResultPage results = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                //check if there are more pages to load
                JSONObject oRootCont = new JSONObject(rs.resultSet);
                if(oRootCont.has("paging"))
                {
                    JSONObject oPagingCont = oRootCont.getJSONObject("paging");
                    if(oPagingCont.has("next"))
                    {
                        String next = oPagingCont.getString("next");
                        if(next != null && next.length() > 0 && !next.equals("null"))
                            results.nextPage = oPagingCont.getString("next");
                    }
                }

                JSONArray oDataCont = oRootCont.has("data")?
                        oRootCont.getJSONArray("data"): null;

                if(oDataCont != null)
                {
                    //build media item list--->
                    List<MediaItem> listMedia = new ArrayList<MediaItem>();
                    if(rs.appendResults == true)
                    {
                        listMedia.addAll(Arrays.asList(lastPage.channels).subList(0, lastPage.channels.length));
                    }

                    final int querySize = oDataCont.length();
                    MediaItem mainCont;
                    JSONObject mediaContainer;
                    JSONObject mediaSubCont;
                    JSONArray thumbSet;
                    JSONObject privacyContainer;
                    boolean restricted;
                    for(int i=0; i < querySize; i++)
                    {
                        mainCont = new MediaItem();
                        mediaContainer = oDataCont.getJSONObject(i);
                        //parse if restricted
                        privacyContainer = mediaContainer.has("privacy")?
                                mediaContainer.getJSONObject("privacy") : null;

                        restricted = false;
                        if(privacyContainer != null && privacyContainer.has("view") &&
                                !privacyContainer.getString("view").equals("anybody"))
                            restricted = true;

                        if(!restricted)
                        {
                            // Type 1 marks a channel. The channel's uri goes into channelId, and
                            // videoId is left unset.
                            mainCont.type = 1;
                            //general properties
                            mainCont.channelId = mediaContainer.getString("uri");

                            mainCont.title = mediaContainer.has("name")?
                                    mediaContainer.getString("name"): "";

                            mainCont.description = mediaContainer.has("description")?
                                    mediaContainer.getString("description"): "";

                            // Favorites are matched against channelId, so p_objFavs must hold
                            // channel uris for channels to show as favorites.
                            mainCont.isFavourite = FavoritesStore.containsString(objFavs, mainCont.channelId);

                            //thumbs
                            thumbSet = mediaContainer.has("pictures") && !mediaContainer.isNull("pictures")?
                                    mediaContainer.getJSONObject("pictures").has("sizes")?
                                            mediaContainer.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                            if(thumbSet != null)
                            {
                                mainCont = pickChannelThumbs(thumbSet, mainCont);
                            }

                            //header
                            thumbSet = mediaContainer.has("header") && !mediaContainer.isNull("header")?
                                    mediaContainer.getJSONObject("header").has("sizes")?
                                            mediaContainer.getJSONObject("header").getJSONArray("sizes"): null: null;

                            if(thumbSet != null)
                            {
                                mainCont = pickChannelHeader(thumbSet, mainCont);
                            }

                            //stats container
                            String subs = "";
                            // Subscriber text comes from metadata.connections.users, using total
                            // when present and otherwise a nested users key. Either value is
                            // passed as the format argument of R.string.count_subscribers; for
                            // example, total 42 gives that resource's text filled with 42. When
                            // neither key exists, subscriberCount is not assigned.
                            mediaSubCont = mediaContainer.has("metadata")?
                                    mediaContainer.getJSONObject("metadata"): null;

                            if(mediaSubCont != null)
                            {
                                mediaSubCont = mediaSubCont.has("connections")?
                                        mediaSubCont.getJSONObject("connections"): null;

                                if(mediaSubCont != null)
                                {
                                    mediaSubCont = mediaSubCont.has("users")?
                                            mediaSubCont.getJSONObject("users"): null;

                                    if(mediaSubCont != null)
                                    {
                                        if(mediaSubCont.has("total"))
                                        {
                                            subs = mediaSubCont.getString("total");
                                            mainCont.subscriberCount = resources.getString(R.string.count_subscribers, subs);
                                        }else if(mediaSubCont.has("users"))
                                        {
                                            subs = mediaSubCont.getString("users");
                                            mainCont.subscriberCount = resources.getString(R.string.count_subscribers, subs);
                                        }
                                    }
                                }
                            }

                         listMedia.add(mainCont);
                        }
                    }
                    //end build array <---------------------------

                    final int querySize2 = listMedia.size();
                    results.channels = new MediaItem[querySize2];
                    for(int i = 0; i < querySize2; i++)
                    {
                        results.channels[i] = listMedia.get(i);
                    }
                    return results;
                }
            }catch(JSONException jsonEx){}
        }

        return null;
    }

    /**
     * Parses one channel object with the same field rules as an entry in parseChannelsPage. It
     * also copies the title into channelName and reads the owner's id, name, location, bio and
     * picture. A restricted channel gives null.
     */
    public static ResultPage parseChannelDetail(Resources resources, final RequestState rs, String[] objFavs)
    {
        ResultPage results = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                //parse <-------------------------
                JSONObject oChannelCont = new JSONObject(rs.resultSet);
                JSONArray thumbSet;
                boolean restricted;
                JSONObject privacyContainer;
                privacyContainer = oChannelCont.has("privacy")?
                        oChannelCont.getJSONObject("privacy"): null;

                restricted = false;
                if(privacyContainer != null && privacyContainer.has("view") &&
                        !privacyContainer.getString("view").equals("anybody"))
                    restricted = true;

                if(!restricted)
                {
                    MediaItem mainCont = new MediaItem();
                    mainCont.type = 1;
                    //general properties
                    mainCont.channelId = oChannelCont.getString("uri");
                    mainCont.title = oChannelCont.has("name")?
                            oChannelCont.getString("name"): "";

                    // channelName is filled only by this detail parser, not by parseChannelsPage.
                    mainCont.channelName = mainCont.title;

                    mainCont.description = oChannelCont.has("description")?
                            oChannelCont.getString("description"): "";

                    mainCont.isFavourite = FavoritesStore.containsString(objFavs, mainCont.channelId);
                    //thumbs
                    thumbSet = oChannelCont.has("pictures") && !oChannelCont.isNull("pictures")?
                            oChannelCont.getJSONObject("pictures").has("sizes")?
                                    oChannelCont.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                    if(thumbSet != null)
                    {
                        mainCont = pickChannelThumbs(thumbSet, mainCont);
                    }

                    //header
                    thumbSet = oChannelCont.has("header") && !oChannelCont.isNull("header")?
                            oChannelCont.getJSONObject("header").has("sizes")?
                                    oChannelCont.getJSONObject("header").getJSONArray("sizes"): null: null;

                    if(thumbSet != null)
                    {
                        mainCont = pickChannelHeader(thumbSet, mainCont);
                    }

                    //stats container
                    String subs = "";
                    JSONObject mediaSubCont = oChannelCont.has("metadata")?
                            oChannelCont.getJSONObject("metadata"): null;

                    if(mediaSubCont != null)
                    {
                        mediaSubCont = mediaSubCont.has("connections")?
                                mediaSubCont.getJSONObject("connections"): null;

                        if(mediaSubCont != null)
                        {
                            mediaSubCont = mediaSubCont.has("users")?
                                    mediaSubCont.getJSONObject("users"): null;

                            if(mediaSubCont != null)
                            {
                                if(mediaSubCont.has("total"))
                                {
                                    subs = mediaSubCont.getString("total");
                                    mainCont.subscriberCount = resources.getString(R.string.count_subscribers, subs);
                                }else if(mediaSubCont.has("users"))
                                {
                                    subs = mediaSubCont.getString("users");
                                    mainCont.subscriberCount = resources.getString(R.string.count_subscribers, subs);
                                }
                            }
                        }
                    }

                    //get user meta<-----------------------------------------
                    mediaSubCont = oChannelCont.has("user")?
                            oChannelCont.getJSONObject("user"): null;

                    if(mediaSubCont != null)
                    {
                        mainCont.userId = mediaSubCont.has("uri")?
                                mediaSubCont.getString("uri"): "";
                        mainCont.userName = mediaSubCont.has("name")?
                                mediaSubCont.getString("name"): "";
                        String temp = mediaSubCont.has("location")? mediaSubCont.getString("location"): "";
                        // emptyIfNull turns a JSON null location, which getString reads as the
                        // text null, into ''.
                        mainCont.userLocation = emptyIfNull(temp);
                        mainCont.userBio = mediaSubCont.has("bio")? mediaSubCont.getString("bio"): "";
                        thumbSet = mediaSubCont.has("pictures") && !mediaSubCont.isNull("pictures")?
                                mediaSubCont.getJSONObject("pictures").has("sizes")?
                                        mediaSubCont.getJSONObject("pictures").getJSONArray("sizes"): null: null;
                        // The owner picture here may be up to 300 pixels wide, wider than the 100
                        // that parseChannelInfo allows for video owners.
                        if(thumbSet != null)
                            mainCont.userPicture = pickThumbUrl(thumbSet, 300);

                    }
                    //end build array <---------------------------
                    results.channels = new MediaItem[1];
                    results.channels[0] = mainCont;
                    return results;
                }
            }catch(JSONException jsonEx){}
        }

        return null;
    }

    /**
     * Parses a category list into a plain array, with no paging, appending or privacy filtering.
     * The result keeps the API's order and holds one Category per data entry. It returns null for
     * empty input, a missing data array or any JSONException.
     */
    public static Category[] parseCategories(final RequestState rs)
    {
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                JSONObject oRootCont = new JSONObject(rs.resultSet);
                JSONArray oDataCont = oRootCont.has("data")?
                        oRootCont.getJSONArray("data"): null;

                if(oDataCont != null)
                {
                    final int querySize = oDataCont.length();
                    List<Category> listCategories = new ArrayList<Category>(querySize);
                    Category category;
                    JSONObject catJson;
                    for(int i=0; i < querySize; i++)
                    {
                        category = new Category();
                        catJson = oDataCont.getJSONObject(i);
                        // id keeps the whole uri. A missing uri or name leaves null here, unlike
                        // the page parsers, which use ''.
                        category.id = catJson.has("uri")? catJson.getString("uri"): null;
                        category.name = catJson.has("name")? catJson.getString("name"): null;

                        //channel, group, user and video totals
                        JSONObject meta = catJson.has("metadata")?
                                catJson.getJSONObject("metadata"): null;

                        if(meta != null)
                        {
                            JSONObject connections = meta.has("connections")?
                                    meta.getJSONObject("connections"): null;

                            if(connections != null)
                            {
                                JSONObject statCont = connections.has("channels")?
                                        connections.getJSONObject("channels"): null;
                                if(statCont != null)
                                    category.channelCount = statCont.has("total")? statCont.getInt("total"): 0;

                                statCont = connections.has("groups")?
                                        connections.getJSONObject("groups"): null;
                                if(statCont != null)
                                    category.groupCount = statCont.has("total")? statCont.getInt("total"): 0;

                                statCont = connections.has("users")?
                                        connections.getJSONObject("users"): null;
                                if(statCont != null)
                                    category.userCount = statCont.has("total")? statCont.getInt("total"): 0;

                                statCont = connections.has("videos")?
                                        connections.getJSONObject("videos"): null;
                                if(statCont != null)
                                    category.videoCount = statCont.has("total")? statCont.getInt("total"): 0;
                            }
                        }

                        //thumbs
                        JSONObject pictures = catJson.has("pictures")?
                                catJson.getJSONObject("pictures"): null;

                        // Each category starts with zero widths, so pickCategoryThumbs fills every
                        // band for which it finds a size.
                        if(pictures != null)
                        {
                            JSONArray thumbSet = pictures.has("sizes")?
                                    pictures.getJSONArray("sizes"): null;

                            if(thumbSet != null)
                                category = pickCategoryThumbs(thumbSet, category);
                        }

                        //subcategories
                        JSONArray subCategorySet = catJson.has("subcategories")?
                                catJson.getJSONArray("subcategories"): null;

                        // The array is sized to the API's list. Each pair gets the subcategory's
                        // uri as label and its name as value, or null when one is missing.
                        if(subCategorySet != null)
                        {
                            final int subCount = subCategorySet.length();
                            category.subCategories = new TextPair[subCount];
                            for(int sub=0; sub < subCount; sub++)
                            {
                                JSONObject subCategoryJson = subCategorySet.getJSONObject(sub);
                                category.subCategories[sub] = new TextPair();
                                category.subCategories[sub].label = subCategoryJson.has("uri")?
                                        subCategoryJson.getString("uri"): null;
                                category.subCategories[sub].value = subCategoryJson.has("name")?
                                        subCategoryJson.getString("name"): null;
                            }
                        }

                        listCategories.add(category);
                    }

                    final int querySize2 = listCategories.size();
                    Category[] cats = new Category[querySize2];
                    for(int i=0; i < querySize2; i++)
                    {
                        cats[i] = listCategories.get(i);
                    }
                    return cats;
                }
            }catch(JSONException jsonEx){}
        }

        return null;
    }

    /**
     * Parses a page of groups. The null, paging, append and restriction rules match
     * parseVideosPage, and lastPage.groups must be non-null when rs.appendResults is set.
     */
    public static ResultPage parseGroupsPage(Resources resources, final RequestState rs, final ResultPage lastPage)
    {
        ResultPage results = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                //check if there are more pages to load
                JSONObject oRootCont = new JSONObject(rs.resultSet);
                if(oRootCont.has("paging"))
                {
                    JSONObject oPagingCont = oRootCont.getJSONObject("paging");
                    if(oPagingCont.has("next"))
                    {
                        String next = oPagingCont.getString("next");
                        if(next != null && next.length() > 0 && !next.equals("null"))
                            results.nextPage = oPagingCont.getString("next");
                    }
                }

                JSONArray oDataCont = oRootCont.has("data")?
                        oRootCont.getJSONArray("data"): null;

                if(oDataCont != null)
                {
                    //build media item list--->
                    List<GroupDetails> listMedia = new ArrayList<GroupDetails>();
                    if(rs.appendResults == true)
                    {
                        listMedia.addAll(Arrays.asList(lastPage.groups).subList(0, lastPage.groups.length));
                    }

                    GroupDetails mainCont = null;
                    JSONObject mediaContainer = null;
                    JSONArray thumbSet = null;
                    JSONObject userContainer = null;
                    JSONObject privacyContainer;
                    boolean restricted;
                    final int querySize = oDataCont.length();
                    for(int i=0; i < querySize; i++)
                    {
                        mainCont = new GroupDetails();
                        mediaContainer = oDataCont.getJSONObject(i);
                        //parse if restricted
                        privacyContainer = mediaContainer.has("privacy")?
                                mediaContainer.getJSONObject("privacy"): null;

                        restricted = false;
                        if(privacyContainer != null && privacyContainer.has("view") &&
                                !privacyContainer.getString("view").equals("anybody"))
                            restricted = true;

                        if(!restricted)
                        {
                            //general properties
                            mainCont.id = mediaContainer.getString("uri");

                            mainCont.name = mediaContainer.has("name")?
                                            mediaContainer.getString("name"): "";

                            mainCont.description = mediaContainer.has("description")?
                                            mediaContainer.getString("description"): "";

                            mainCont.timestamp = mediaContainer.has("created_time")?
                                             formatDate(mediaContainer.getString("created_time")): "";

                            mainCont.lastModified = mediaContainer.has("modified_time")?
                                             formatDate(mediaContainer.getString("modified_time")): "";

                            //thumbs
                            thumbSet = mediaContainer.has("pictures") && !mediaContainer.isNull("pictures")?
                                           mediaContainer.getJSONObject("pictures").has("sizes")?
                                                   mediaContainer.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                            if(thumbSet != null)
                            {
                                mainCont = pickGroupThumbs(thumbSet, mainCont);
                            }

                            //header
                            thumbSet = mediaContainer.has("header") && !mediaContainer.isNull("header")?
                                           mediaContainer.getJSONObject("header").has("sizes")?
                                                   mediaContainer.getJSONObject("header").getJSONArray("sizes"): null: null;

                            if(thumbSet != null)
                            {
                                mainCont = pickGroupHeader(thumbSet, mainCont);
                            }

                            //stats container
                            String strStats = "";
                            JSONObject mediaSubCont = mediaContainer.has("metadata")?
                                                          mediaContainer.getJSONObject("metadata"): null;

                            if(mediaSubCont != null)
                            {
                                JSONObject connectionsCont = mediaSubCont.has("connections")?
                                                   mediaSubCont.getJSONObject("connections"): null;

                                if(connectionsCont != null)
                                {
                                    //subscribers
                                    if(connectionsCont.has("users"))
                                    {
                                        mediaSubCont = connectionsCont.getJSONObject("users");

                                        //total
                                        if(mediaSubCont.has("total"))
                                        {
                                            strStats = mediaSubCont.getString("total");
                                            mainCont.subscriberCount = resources.getString(R.string.count_subscribers, strStats);
                                        }else if(mediaSubCont.has("users"))
                                        {
                                            strStats = mediaSubCont.getString("users");
                                            mainCont.subscriberCount = resources.getString(R.string.count_subscribers, strStats);
                                        }
                                    }

                                    //videos
                                    if(connectionsCont.has("videos"))
                                    {
                                        mediaSubCont = connectionsCont.getJSONObject("videos");

                                        //total
                                        if(mediaSubCont.has("total"))
                                        {
                                            strStats = mediaSubCont.getString("total");
                                            mainCont.videoCount = resources.getString(R.string.count_videos, strStats);
                                        }
                                    }

                                }
                            }

                            //user properties<----------------------------------------
                            userContainer = mediaContainer.has("user")?
                                                mediaContainer.getJSONObject("user"): null;

                            if(userContainer != null)
                            {
                                mainCont.userID = userContainer.has("uri")?
                                                 userContainer.getString("uri"): "";

                                mainCont.userName = userContainer.has("name")?
                                                 userContainer.getString("name"): "";

                                mainCont.userLocation = userContainer.has("location")? userContainer.getString("location"): "";
                                mainCont.userLocation = emptyIfNull(mainCont.userLocation);

                                mainCont.userBio = userContainer.has("bio")?
                                                            userContainer.getString("bio"): "";

                                mainCont.userCreated = userContainer.has("created_time")?
                                                 formatDate(userContainer.getString("created_time")): "";

                                //user portrait
                                thumbSet = userContainer.has("pictures") && !userContainer.isNull("pictures")?
                                               userContainer.getJSONObject("pictures").has("sizes")?
                                                       userContainer.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                                // The owner picture may be up to 300 pixels wide; pickThumbUrl
                                // returns '' when no size fits.
                                if(thumbSet != null)
                                    mainCont.userThumb = pickThumbUrl(thumbSet, 300);
                            }
                            //privacy properties
                            JSONObject privacyCont = mediaContainer.has("privacy")?
                                                         mediaContainer.getJSONObject("privacy"): null;

                            if(privacyCont != null)
                            {
                                mainCont.privacyView = privacyCont.has("view")?
                                                privacyCont.getString("view"): "";
                                mainCont.privacyJoin = privacyCont.has("join")?
                                                privacyCont.getString("join"): "";
                                mainCont.privacyVideos = privacyCont.has("videos")?
                                                privacyCont.getString("videos"): "";
                                mainCont.privacyComment = privacyCont.has("comment")?
                                                privacyCont.getString("comment"): "";
                                mainCont.privacyForums = privacyCont.has("forums")?
                                                privacyCont.getString("forums"): "";
                                mainCont.privacyInvite = privacyCont.has("invite")?
                                                privacyCont.getString("invite"): "";
                            }

                            listMedia.add(mainCont);
                        }
                    }
                    //end build array <---------------------------
                    final int querySize2 = listMedia.size();
                    results.groups = new GroupDetails[querySize2];
                    for(int i = 0; i < querySize2; i++)
                    {
                        results.groups[i] = listMedia.get(i);
                    }
                    return results;
                }
            }catch(JSONException jsonEx){}
        }

        return null;
    }

    /**
     * Parses one group object with the same field rules as parseGroupsPage. It checks only
     * resources and rs for null. An empty or malformed resultSet fails to parse and gives null,
     * and so does a restricted group.
     */
    public static ResultPage parseGroupDetail(Resources resources, final RequestState rs)
    {
        if(resources != null && rs != null)
        {
            try
            {
                GroupDetails mainCont = new GroupDetails();
                String strStats;
                JSONObject mediaSubCont;
                JSONObject privacyCont;
                JSONArray thumbSet = null;
                //parse <-------------------------
                JSONObject oGroupCont = new JSONObject(rs.resultSet);
                JSONObject privacyContainer;
                boolean restricted;
                privacyContainer = oGroupCont.has("privacy")?
                        oGroupCont.getJSONObject("privacy"): null;

                restricted = false;
                if(privacyContainer != null && privacyContainer.has("view") &&
                        !privacyContainer.getString("view").equals("anybody"))
                    restricted = true;

                if(!restricted)
                {
                    //general properties
                    mainCont.id = oGroupCont.getString("uri");
                    mainCont.name = oGroupCont.has("name")?
                            oGroupCont.getString("name"): "";

                    mainCont.description = oGroupCont.has("description")?
                            oGroupCont.getString("description"): "";

                    mainCont.timestamp = oGroupCont.has("created_time")?
                            formatDate(oGroupCont.getString("created_time")): "";

                    mainCont.lastModified = oGroupCont.has("modified_time")?
                            formatDate(oGroupCont.getString("modified_time")): "";

                    //thumbs
                    thumbSet = oGroupCont.has("pictures") && !oGroupCont.isNull("pictures")?
                            oGroupCont.getJSONObject("pictures").has("sizes")?
                                    oGroupCont.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                    if(thumbSet != null)
                    {
                        mainCont = pickGroupThumbs(thumbSet, mainCont);
                    }

                    //header
                    thumbSet = oGroupCont.has("header") && !oGroupCont.isNull("header")?
                            oGroupCont.getJSONObject("header").has("sizes")?
                                    oGroupCont.getJSONObject("header").getJSONArray("sizes"): null: null;

                    if(thumbSet != null)
                    {
                        mainCont = pickGroupHeader(thumbSet, mainCont);
                    }

                    //stats container
                    strStats = "";
                    mediaSubCont = oGroupCont.has("metadata")?
                            oGroupCont.getJSONObject("metadata"): null;

                    if(mediaSubCont != null)
                    {
                        JSONObject connectionsCont = mediaSubCont.has("connections")?
                                mediaSubCont.getJSONObject("connections"): null;

                        if(connectionsCont != null)
                        {
                            //subscribers
                            if(connectionsCont.has("users"))
                            {
                                mediaSubCont = connectionsCont.getJSONObject("users");

                                //total
                                if(mediaSubCont.has("total"))
                                {
                                    strStats = mediaSubCont.getString("total");
                                    mainCont.subscriberCount = resources.getString(R.string.count_subscribers, strStats);
                                }else if(mediaSubCont.has("users"))
                                {
                                    strStats = mediaSubCont.getString("users");
                                    mainCont.subscriberCount = resources.getString(R.string.count_subscribers, strStats);
                                }
                            }

                            //videos
                            if(connectionsCont.has("videos"))
                            {
                                mediaSubCont = connectionsCont.getJSONObject("videos");

                                //total
                                if(mediaSubCont.has("total"))
                                {
                                    strStats = mediaSubCont.getString("total");
                                    mainCont.videoCount = resources.getString(R.string.count_videos, strStats);
                                }
                            }

                        }
                    }

                    //user properties<----------------------------------------
                    mediaSubCont = oGroupCont.has("user")?
                            oGroupCont.getJSONObject("user"): null;

                    if(mediaSubCont != null)
                    {
                        mainCont.userID = mediaSubCont.has("uri") ?
                                mediaSubCont.getString("uri") : "";

                        mainCont.userName = mediaSubCont.has("name") ?
                                mediaSubCont.getString("name") : "";

                        mainCont.userLocation = mediaSubCont.has("location")?
                                mediaSubCont.getString("location") : "";

                        mainCont.userLocation = emptyIfNull(mainCont.userLocation);
                        mainCont.userBio = mediaSubCont.has("bio")? mediaSubCont.getString("bio"): "";
                        mainCont.userCreated = mediaSubCont.has("created_time")? formatDate(mediaSubCont.getString("created_time")): "";

                        //user portrait
                        thumbSet = mediaSubCont.has("pictures") && !mediaSubCont.isNull("pictures")?
                                mediaSubCont.getJSONObject("pictures").has("sizes")?
                                        mediaSubCont.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                        if(thumbSet != null)
                            mainCont.userThumb = pickThumbUrl(thumbSet, 300);

                    }

                    //privacy properties
                    privacyCont = oGroupCont.has("privacy")?
                            oGroupCont.getJSONObject("privacy"): null;

                    if(privacyCont != null)
                    {
                        mainCont.privacyView = privacyCont.has("view")?
                                privacyCont.getString("view") : "";

                        mainCont.privacyJoin = privacyCont.has("join")?
                                privacyCont.getString("join") : "";

                        mainCont.privacyVideos = privacyCont.has("videos")?
                                privacyCont.getString("videos") : "";

                        mainCont.privacyComment = privacyCont.has("comment")?
                                privacyCont.getString("comment") : "";

                        mainCont.privacyForums = privacyCont.has("forums")?
                                privacyCont.getString("forums") : "";

                        mainCont.privacyInvite = privacyCont.has("invite")?
                                privacyCont.getString("invite") : "";
                    }

                    //end build array <---------------------------
                    ResultPage results = new ResultPage();
                    // The result holds this single group in a one-element groups array; nextPage
                    // stays null.
                    results.groups = new GroupDetails[1];
                    results.groups[0] = mainCont;
                    return results;
                }
            }catch(JSONException jsonEx){}
        }

        //if exception or restricted, default to null and return;
        return null;
    }


    /**
     * Parses a page of albums. With includeRestricted, albums whose privacy.view is not 'anybody'
     * are kept as well. lastPage.albums must be non-null when rs.appendResults is set.
     */
    public static ResultPage parseAlbumsPage(
            Resources resources,
            final RequestState rs,
            final ResultPage lastPage,
            boolean includeRestricted)
    {
        ResultPage results = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                //check if there are more pages to load
                JSONObject oRootCont = new JSONObject(rs.resultSet);
                if(oRootCont.has("paging"))
                {
                    JSONObject oPagingCont = oRootCont.getJSONObject("paging");
                    if(oPagingCont.has("next"))
                    {
                        String next = oPagingCont.getString("next");
                        if(next != null && next.length() > 0 && !next.equals("null"))
                            results.nextPage = oPagingCont.getString("next");
                    }
                }

                JSONArray oDataCont = oRootCont.has("data")?
                        oRootCont.getJSONArray("data") : null;

                if(oDataCont != null)
                {
                    //build media item list--->
                    List<AlbumEntry> listMedia = new ArrayList<AlbumEntry>();
                    if(rs.appendResults == true)
                    {
                        // The list is replaced by one presized to the earlier albums, and those
                        // albums are copied in first.
                        listMedia = new ArrayList<AlbumEntry>(lastPage.albums.length);
                        listMedia.addAll(Arrays.asList(lastPage.albums).subList(0, lastPage.albums.length));
                    }

                    AlbumEntry mainCont;
                    JSONObject mediaContainer;
                    JSONArray thumbSet;
                    JSONObject privacyContainer;
                    boolean restricted;
                    final int querySize = oDataCont.length();
                    for(int i=0; i < querySize; i++)
                    {
                        mainCont = new AlbumEntry();
                        mediaContainer = oDataCont.getJSONObject(i);
                        privacyContainer = mediaContainer.has("privacy")?
                                mediaContainer.getJSONObject("privacy") : null;

                        restricted =false;
                        if(privacyContainer != null && privacyContainer.has("view") &&
                                privacyContainer.getString("view") != null &&
                                !privacyContainer.getString("view").equals("anybody"))
                        {
                            restricted =true;
                        }

                        // The video total is read before the restriction check, and only when
                        // resources is non-null. Otherwise videoCount stays 0.
                        if(mediaContainer.has("metadata") && resources != null)
                        {
                            JSONObject objMeta = mediaContainer.getJSONObject("metadata");
                            if(objMeta != null && objMeta.has("connections"))
                            {
                                objMeta = objMeta.getJSONObject("connections");
                                if(objMeta != null && objMeta.has("videos"))
                                {
                                    objMeta = objMeta.getJSONObject("videos");
                                    if(objMeta != null && objMeta.has("total"))
                                        mainCont.videoCount = objMeta.getInt("total");
                                }
                            }
                        }

                        // With includeRestricted false, restricted albums are dropped; with true,
                        // every entry is kept. Example: two albums, one with a view of 'password',
                        // give one entry when includeRestricted is false and two when it is true.
                        if(!restricted || includeRestricted)
                        {
                            mainCont.uri = mediaContainer.getString("uri");

                            mainCont.name = mediaContainer.has("name")?
                                   mediaContainer.getString("name"): "";

                            mainCont.description = mediaContainer.has("description")?
                                   mediaContainer.getString("description"): "";

                            //thumbs
                            thumbSet = mediaContainer.has("pictures") && !mediaContainer.isNull("pictures") ?
                                    mediaContainer.getJSONObject("pictures").has("sizes")?
                                            mediaContainer.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                            if(thumbSet != null)
                            {
                                // pickAlbumThumbs fills only the default and large links; album
                                // sizes from 296 to 639 pixels wide are not used.
                                mainCont = pickAlbumThumbs(thumbSet, mainCont);
                            }

                            listMedia.add(mainCont);
                        }
                    }
                    //end build array <---------------------------
                    final int querySize2 = listMedia.size();
                    results.albums = new AlbumEntry[querySize2];
                    for(int i = 0; i < querySize2; i++)
                    {
                        results.albums[i] = listMedia.get(i);
                    }
                    return results;
                }
            }catch(JSONException jsonEx){}
        }

        return null;
    }

    /**
     * Parses one album from raw JSON text, not a RequestState, and returns the entry itself rather
     * than a page. Unlike parseAlbumsPage, it applies no privacy check, so a restricted album is
     * still returned. It returns null for null or empty text, malformed JSON or a missing uri. The
     * video total is read only when resources is non-null, and resources is used for nothing else.
     */
    public static AlbumEntry parseAlbumDetail(Resources resources, final String detailString)
    {
        if(detailString != null && detailString.length() > 0)
        {
            try
            {
                AlbumEntry album = new AlbumEntry();
                //parse <-------------------------
                JSONObject oMediaCont = new JSONObject(detailString);
                JSONArray thumbSet;
                //general properties
                if(oMediaCont.has("metadata") && resources != null)
                {
                    JSONObject objMeta = oMediaCont.getJSONObject("metadata");
                    if(objMeta != null && objMeta.has("connections"))
                    {
                        objMeta = objMeta.getJSONObject("connections");
                        if(objMeta != null && objMeta.has("videos"))
                        {
                            objMeta = objMeta.getJSONObject("videos");
                            if(objMeta != null && objMeta.has("total"))
                                album.videoCount = objMeta.getInt("total");
                        }
                    }
                }

                album.uri = oMediaCont.getString("uri");
                album.name= oMediaCont.has("name")?
                        oMediaCont.getString("name"): "";

                album.description = oMediaCont.has("description")?
                        oMediaCont.getString("description"): "";

                //thumbs
                thumbSet = oMediaCont.has("pictures") && !oMediaCont.isNull("pictures")?
                        oMediaCont.getJSONObject("pictures").has("sizes")?
                                oMediaCont.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                if(thumbSet != null)
                {
                    album = pickAlbumThumbs(thumbSet, album);
                }
                return album;
            }catch(JSONException jsonEx){ return null; }
        }

        return null;
    }

    /**
     * Parses a page of users. Unlike the other page parsers, appending is skipped when lastPage is
     * null, so a first page can be parsed with rs.appendResults set. When appending does happen, lastPage.userProfiles
     * must be non-null.
     */
    public static ResultPage parseUsersPage(
                                     Resources res,
                                     final RequestState rs,
                                     final  ResultPage lastPage)
    {
        ResultPage results = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                //check if there are more pages to load
                JSONObject oRootCont = new JSONObject(rs.resultSet);
                if(oRootCont.has("paging"))
                {
                    JSONObject oPagingCont = oRootCont.getJSONObject("paging");
                    if(oPagingCont.has("next"))
                    {
                        String next = oPagingCont.getString("next");
                        if(next != null && next.length() > 0 && !next.equals("null"))
                            results.nextPage = oPagingCont.getString("next");
                    }
                }

                JSONArray oDataCont = oRootCont.has("data")?
                        oRootCont.getJSONArray("data"): null;

                if(oDataCont != null)
                {
                    //build media item list--->
                    List<UserProfile> listMedia = new ArrayList<UserProfile>();
                    // The list is rebuilt presized to the earlier profiles, and those profiles are
                    // copied in first.
                    if(rs.appendResults == true && lastPage != null)
                    {
                        listMedia = new ArrayList<UserProfile>(lastPage.userProfiles.length);
                        listMedia.addAll(Arrays.asList(lastPage.userProfiles).subList(0, lastPage.userProfiles.length));
                    }

                    UserProfile mainCont;
                    JSONObject mediaContainer;
                    JSONArray thumbSet;
                    JSONObject userContainer;
                    JSONObject privacyContainer;
                    JSONObject meta;
                    boolean restricted;
                    final int querySize = oDataCont.length();
                    for(int i=0; i < querySize; i++)
                    {
                        mainCont = new UserProfile();
                        mediaContainer = oDataCont.getJSONObject(i);
                        privacyContainer = mediaContainer.has("privacy")?
                                mediaContainer.getJSONObject("privacy") : null;

                        restricted =false;
                        if(privacyContainer != null && privacyContainer.has("view") &&
                                !privacyContainer.getString("view").equals("anybody"))
                        {
                            restricted =true;
                        }

                        if(!restricted)
                        {
                            // The uri is required here as well; a missing uri makes the whole page
                            // null.
                            mainCont.id = mediaContainer.getString("uri");
                            mainCont.name = mediaContainer.has("name")?
                                    mediaContainer.getString("name"): "";

                            mainCont.bio = mediaContainer.has("bio")?
                                    mediaContainer.getString("bio"): "";

                            String temp = mediaContainer.has("location")?
                                    mediaContainer.getString("location"): "";

                            mainCont.location = emptyIfNull(temp);
                            mainCont.created = mediaContainer.has("created_time")?
                                    formatDate(mediaContainer.getString("created_time")): "";

                            // accountType comes from the account key and is kept as plain text.
                            mainCont.accountType = mediaContainer.has("account")?
                                    mediaContainer.getString("account"): "";

                            //thumbs
                            thumbSet = mediaContainer.has("pictures") && !mediaContainer.isNull("pictures")?
                                    mediaContainer.getJSONObject("pictures").has("sizes")?
                                            mediaContainer.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                            if(thumbSet != null) {
                                mainCont = pickUserPortrait(thumbSet, mainCont);
                            }

                            //site
                            thumbSet = mediaContainer.has("websites") ?
                                    mediaContainer.getJSONArray("websites") : null;

                            if(thumbSet != null && thumbSet.length() > 0)
                            {
                                userContainer = thumbSet.getJSONObject(0);
                                if(userContainer.has("link"))
                                    mainCont.website = userContainer.getString("link");
                            }

                            //user statistics
                            meta = mediaContainer.has("metadata") ?
                                    mediaContainer.getJSONObject("metadata") : null;

                            if(meta != null)
                            {
                                meta = meta.has("connections") ?
                                        meta.getJSONObject("connections"): null;

                                if(meta != null)
                                {
                                    // Each connection value is read as text with getString, so an
                                    // object value arrives as its JSON text. A JSON null arrives
                                    // as the text null, which the following check turns into ''.
                                    mainCont.metaChannels = meta.has("channels") ?
                                            meta.getString("channels") : "";
                                    if(mainCont.metaChannels.equals("null"))
                                        mainCont.metaChannels = "";

                                    mainCont.metaLikes = meta.has("likes"  ) ?
                                            meta.getString( "likes"  ) :  "";
                                    if(mainCont.metaLikes.equals("null"))
                                        mainCont.metaLikes = "";

                                    mainCont.metaAlbums = meta.has("albums") ?
                                            meta.getString("albums") : "";
                                    if(mainCont.metaAlbums.equals("null"))
                                        mainCont.metaAlbums = "";

                                    // Only metaVideos is formatted, with R.string.count_videos,
                                    // and only when it is non-empty after the null check. res must
                                    // be non-null in that case.
                                    mainCont.metaVideos = meta.has("videos") ?
                                            meta.getString("videos") : "";
                                    //video count is formatted for display
                                    if(mainCont.metaVideos.equals("null"))
                                    {
                                        mainCont.metaVideos = "";
                                    }else if(mainCont.metaVideos.length() > 0)
                                    {
                                        mainCont.metaVideos = res.getString(R.string.count_videos, mainCont.metaVideos);
                                    }
                                }
                            }

                            listMedia.add(mainCont);
                        }
                    }
                    //end build array <---------------------------
                    final int querySize2 = listMedia.size();
                    results.userProfiles = new UserProfile[querySize2];
                    for(int i = 0; i < querySize2; i++)
                    {
                        results.userProfiles[i] = listMedia.get(i);
                    }
                    return results;
                }
            }catch(JSONException jsonEx){}
        }

        return null;
    }

    /**
     * Parses one user object. It needs a non-null state but checks nothing else: an empty or
     * malformed resultSet, a missing uri, or a connection that isn't an object all end in null.
     * The user is never filtered by privacy.
     */
    public static ResultPage parseUserDetail(final RequestState p_requestState)
    {
        if(p_requestState != null)
        {
            try
            {
                //parse <-------------------------
                JSONObject mediaContainer = new JSONObject(p_requestState.resultSet);
                UserProfile user = new UserProfile();
                user.id = mediaContainer.getString("uri");
                user.name = mediaContainer.has("name")?
                        mediaContainer.getString("name"): "";

                user.bio = mediaContainer.has("bio")?
                        mediaContainer.getString("bio"): "";

                String temp = mediaContainer.has("location")?
                                mediaContainer.getString("location"): "";

                user.location = emptyIfNull(temp);
                user.created =  mediaContainer.has("created_time")?
                        formatDate(mediaContainer.getString("created_time")): "";

                user.accountType =  mediaContainer.has("account")?
                        mediaContainer.getString("account"): "";

                JSONArray thumbSet;
                JSONObject userContainer;
                //thumbs
                thumbSet = mediaContainer.has("pictures") && !mediaContainer.isNull("pictures")?
                        mediaContainer.getJSONObject("pictures").has("sizes")?
                                mediaContainer.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                if(thumbSet != null) {
                    user = pickUserPortrait(thumbSet, user);
                }

                //site
                thumbSet = mediaContainer.has("websites") ?
                        mediaContainer.getJSONArray("websites") : null;

                if(thumbSet != null && thumbSet.length() > 0)
                {
                    userContainer = thumbSet.getJSONObject(0);
                    if(userContainer.has("link"))
                        user.website = userContainer.getString("link");
                }

                //user statistics
                JSONObject meta = mediaContainer.has("metadata") ?
                        mediaContainer.getJSONObject("metadata") : null;

                // For each connection, the meta field is set only when the connection's total is
                // above 0 and it has a uri. The field then holds that uri, with a JSON null turned
                // back into null. Example: followers with total 7 and a uri give followerCount 7
                // and metaFollowers the uri, while total 0 leaves both unset.
                if(meta != null)
                {
                    meta = meta.has("connections") ?
                            meta.getJSONObject("connections"): null;

                    JSONObject statCont;
                    if(meta != null)
                    {
                        //channels
                        statCont = meta.has("channels")?meta.getJSONObject("channels"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaChannels = nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //likes
                        statCont = meta.has("likes")?meta.getJSONObject("likes"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaLikes = nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //albums
                        statCont = meta.has("albums")?meta.getJSONObject("albums"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaAlbums = nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //videos
                        statCont = meta.has("videos")?meta.getJSONObject("videos"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaVideos= nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //followers
                        statCont = meta.has("followers")?meta.getJSONObject("followers"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            // followerCount is the only count copied as a number; the other
                            // connections keep only their links.
                            user.followerCount = statCont.getInt("total");
                            if(statCont.has("uri"))
                                user.metaFollowers= nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //following
                        statCont = meta.has("following")?meta.getJSONObject("following"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaFollowing= nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //groups
                        statCont = meta.has("groups")?meta.getJSONObject("groups"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaGroups= nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //portfolios
                        statCont = meta.has("portfolios")?meta.getJSONObject("portfolios"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaPortfolios = nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //shared
                        statCont = meta.has("shared")?meta.getJSONObject("shared"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaShared= nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //pictures
                        statCont = meta.has("pictures")?meta.getJSONObject("pictures"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaPictures= nullIfLiteralNull(statCont.getString("uri"));
                        }

                        //watch later
                        statCont = meta.has("watchlater")?meta.getJSONObject("watchlater"): null;
                        if(statCont != null && statCont.has("total") &&
                                statCont.getInt("total") > 0)
                        {
                            if(statCont.has("uri"))
                                user.metaWatchLater= nullIfLiteralNull(statCont.getString("uri"));
                        }
                    }
                }
                //end build array <---------------------------
                ResultPage results = new ResultPage();
                results.userProfiles = new UserProfile[1];
                results.userProfiles[0] = user;
                return results;
            }catch(JSONException jsonEx){ return null; }
        }

        return null;
    }

    /**
     * Parses a page of showcases. The restriction and paging rules match parseVideosPage, and
     * lastPage.showcases must be non-null when rs.appendResults is set.
     */
    public static ResultPage parseShowcasesPage(
            Resources res,
            final RequestState rs,
            final ResultPage lastPage)
    {
        ResultPage results = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {
                //check if there are more pages to load
                JSONObject oRootCont = new JSONObject(rs.resultSet);
                if(oRootCont.has("paging"))
                {
                    JSONObject oPagingCont = oRootCont.getJSONObject("paging");
                    if(oPagingCont.has("next"))
                    {
                        String next = oPagingCont.getString("next");
                        if(next != null && next.length() > 0 && !next.equals("null"))
                            results.nextPage = oPagingCont.getString("next");
                    }
                }

                JSONArray oDataCont = oRootCont.has("data")?
                        oRootCont.getJSONArray("data"): null;

                if(oDataCont != null)
                {
                    //build media item list--->
                    List<ShowcaseEntry> listMedia = new ArrayList<ShowcaseEntry>();
                    if(rs.appendResults == true)
                    {
                        // The list is rebuilt presized to the earlier showcases, and those
                        // showcases are copied in first.
                        listMedia = new ArrayList<ShowcaseEntry>(lastPage.showcases.length);
                        listMedia.addAll(Arrays.asList(lastPage.showcases).subList(0, lastPage.showcases.length));
                    }

                    ShowcaseEntry mainCont;
                    JSONObject mediaContainer;
                    JSONObject privacyContainer;
                    boolean restricted;
                    final int querySize = oDataCont.length();
                    for(int i=0; i < querySize; i++)
                    {
                        mainCont = new ShowcaseEntry();
                        mediaContainer = oDataCont.getJSONObject(i);
                        //parse if restricted
                        privacyContainer = mediaContainer.has("privacy")?
                                mediaContainer.getJSONObject("privacy") : null;

                        restricted =false;
                        if(privacyContainer != null && privacyContainer.has("view") &&
                                !privacyContainer.getString("view").equals("anybody"))
                        {
                         restricted =true;
                        }

                        if(!restricted)
                        {
                            // The uri is required; a missing uri makes the whole page null.
                            mainCont.uri = mediaContainer.getString("uri");

                            mainCont.name = mediaContainer.has("name")?
                                    mediaContainer.getString("name"): "";

                            // videoCount is filled from metadata.connections.videos.total through
                            // R.string.count_videos. res must be non-null whenever that path
                            // exists; otherwise videoCount stays ''.
                            if(mediaContainer.has("metadata"))
                            {
                                JSONObject objMeta = mediaContainer.getJSONObject("metadata");
                                if(objMeta != null && objMeta.has("connections"))
                                {
                                    objMeta = objMeta.getJSONObject("connections");
                                    if(objMeta != null && objMeta.has("videos"))
                                    {
                                        objMeta = objMeta.getJSONObject("videos");
                                        if(objMeta != null && objMeta.has("total"))
                                            mainCont.videoCount = res.getString(R.string.count_videos, objMeta.getString("total"));
                                    }
                                }

                            }

                            //add to media items
                            listMedia.add(mainCont);
                        }
                    }
                    //end build array <---------------------------
                    final int querySize2 = listMedia.size();
                    results.showcases = new ShowcaseEntry[querySize2];
                    for(int i = 0; i < querySize2; i++)
                    {
                        results.showcases[i] = listMedia.get(i);
                    }
                    return results;
                }
            }catch(JSONException jsonEx){}
        }

        return null;
    }

    /**
     * Parses a page whose entries wrap each video under a clip key. The rules otherwise match
     * parseVideosPage, and lastPage.channels must be non-null when rs.appendResults is set.
     */
    public static ResultPage parseClipsPage(
            final RequestState rs, final ResultPage lastPage,
            String[] p_objFavs)
    {
        ResultPage results = new ResultPage();
        if(rs != null && rs.resultSet != null && rs.resultSet.length() > 0)
        {
            try
            {   //check if there are more pages to load
                JSONObject oRootCont = new JSONObject(rs.resultSet);
                if(oRootCont.has("paging"))
                {
                    JSONObject oPagingCont = oRootCont.getJSONObject("paging");
                    if(oPagingCont.has("next"))
                    {
                        String next = oPagingCont.getString("next");
                        if(next != null && next.length() > 0 && !next.equals("null"))
                            results.nextPage = oPagingCont.getString("next");
                    }
                }

                JSONArray oDataCont = oRootCont.has("data")?
                        oRootCont.getJSONArray("data"): null;

                if(oDataCont != null)
                {
                    //build media item list--->
                    List<MediaItem> listMedia = new ArrayList<MediaItem>();
                    if(rs.appendResults == true)
                    {
                        listMedia.addAll(Arrays.asList(lastPage.channels).subList(0, lastPage.channels.length));
                    }

                    MediaItem mainCont;
                    JSONObject objClip;
                    JSONObject mediaSubCont;
                    JSONObject userContainer;
                    JSONObject privacyContainer;
                    boolean restricted;
                    final int querySize = oDataCont.length();
                    for(int i=0; i < querySize; i++)
                    {
                        mainCont = new MediaItem();
                        objClip = oDataCont.getJSONObject(i);

                        //only entries wrapping a clip are parsed
                        restricted =true;
                        if(objClip.has("clip"))
                        {
                            // From here on objClip points at the inner clip, and every field below
                            // comes from it rather than from the wrapper.
                            objClip = objClip.getJSONObject("clip");

                            //parse for restrictions
                            privacyContainer = objClip.has("privacy")?
                                    objClip.getJSONObject("privacy") : null;

                            if(privacyContainer == null || !privacyContainer.has("view") ||
                                    privacyContainer.getString("view").equals("anybody"))
                                restricted =false;
                        }

                        if(!restricted)
                        {
                            // Type 3 marks these as videos, the same as in parseVideosPage, so
                            // both kinds of page can share one list.
                            mainCont.type = 3;
                            //general properties
                            mainCont.videoId = objClip.has("uri")?
                                    objClip.getString("uri"): "";

                            mainCont.title = objClip.has("name")?
                                    objClip.getString("name"): "";

                            mainCont.description = objClip.has("description")?
                                    objClip.getString("description"): "";

                            mainCont.date = objClip.has("created_time")?
                                    formatDate(objClip.getString("created_time")): "";

                            mainCont.duration = objClip.has("duration")?
                                    TimeUtils.formatDuration(objClip.getString("duration")): "";

                            //check if favorite
                            mainCont.isFavourite = FavoritesStore.containsString(p_objFavs, mainCont.videoId);

                            //thumbs
                            JSONArray thumbSet = objClip.has("pictures") &&
                                    !objClip.isNull("pictures") ?
                                    objClip.getJSONObject("pictures").has("sizes")?
                                            objClip.getJSONObject("pictures").getJSONArray("sizes"): null: null;

                            if(thumbSet != null)
                            {
                                mainCont = pickChannelThumbs(thumbSet, mainCont);
                            }

                            //stats container
                            mediaSubCont = objClip.has("stats")? objClip.getJSONObject("stats"): null;
                            if(mediaSubCont != null)
                            {
                                mainCont.viewCount = mediaSubCont.has("plays") ? mediaSubCont.getString("plays") : "";
                                mainCont.likeCount = mediaSubCont.has("likes") ? mediaSubCont.getString("likes") : "";
                            }

                            //embed user meta <-------------------------------------------------------
                            userContainer = objClip.has("user")?
                                            objClip.getJSONObject("user"): null;

                            if(userContainer != null)
                                mainCont = parseChannelInfo(userContainer, mainCont);


                            listMedia.add(mainCont);
                        }
                    }
                    //end build array <---------------------------
                    final int querySize2 = listMedia.size();
                    results.channels = new MediaItem[querySize2];
                    for(int i = 0; i < querySize2; i++)
                    {
                        results.channels[i] = listMedia.get(i);
                    }
                    return results;
                }
            }catch(JSONException jsonEx) {}
        }

        return null;
    }
    
    /**
     * Copies a user object's uri, name, location and bio into the owner fields of a media item,
     * and picks the widest picture up to 100 pixels as userPicture. A JSONException is caught
     * here, so fields set before it stay set and the item is still returned. It returns the same
     * item passed in, not a copy.
     */
    private static MediaItem parseChannelInfo(
            JSONObject userContainer, MediaItem mainCont){
    	try
    	{
    		mainCont.userId = userContainer.has("uri")?
                    userContainer.getString("uri"): "";

            mainCont.userName = userContainer.has("name")?
                    userContainer.getString("name"): "";
            String temp = userContainer.has("location")?
                            userContainer.getString("location"): "";

            mainCont.userLocation = emptyIfNull(temp);
            mainCont.userBio = userContainer.has("bio")?
                        userContainer.getString("bio"): "";

            //get user thumb
            JSONArray thumbSet = userContainer.has("pictures") && !userContainer.isNull("pictures")?
                    userContainer.getJSONObject("pictures").has("sizes")?
                    		userContainer.getJSONObject("pictures").getJSONArray("sizes"): null: null;

            if(thumbSet != null)
                mainCont.userPicture = pickThumbUrl(thumbSet, 100);
    	}catch(JSONException jsonEx) {}
    	
    	return mainCont;
    }

    /**
     * Stores a category with its branding under the keys branding and category, the keys
     * parseBrandedCategory reads. A null category gives a null inner object, which put leaves out,
     * so it restores as null.
     */
    public static JSONObject brandedCategoryToJson(BrandedCategory brandedCat){
        if(brandedCat != null) {
            try {
                JSONObject cat = new JSONObject();
                cat.put("branding", FeedJson.channelToJson(brandedCat.branding));
                cat.put("category", categoryToJson(brandedCat.category));
                return cat;
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Reverses brandedCategoryToJson. A missing key gives a null part, and a JSONException gives
     * null for the whole pair.
     */
    public static BrandedCategory parseBrandedCategory(JSONObject cat){
        if(cat != null){
            try{
                BrandedCategory finalCat = new BrandedCategory();
                finalCat.branding = cat.has("branding")? FeedJson.jsonToChannel(cat.getJSONObject("branding")): null;
                finalCat.category = cat.has("category")? parseCategory(cat.getJSONObject("category")): null;
                return finalCat;
            }catch(JSONException jsonEx){ return null; }
        }

        return null;
    }

    /**
     * Uses the same shape as brandedCategoryToJson, with the media item under the key channel,
     * converted by FeedJson.mediaToJson.
     */
    public static JSONObject brandedChannelToJson(BrandedChannel brandedCat){
        if(brandedCat != null){
            try{
                JSONObject channel = new JSONObject();
                channel.put("branding", FeedJson.channelToJson(brandedCat.branding));
                channel.put("channel", FeedJson.mediaToJson(brandedCat.channel));
                return channel;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Reverses brandedChannelToJson through FeedJson. A missing key leaves that part null, and a
     * JSONException gives null overall.
     */
    public static BrandedChannel parseBrandedChannel(JSONObject channel){
        if(channel != null){
            try{
                BrandedChannel finalChannel = new BrandedChannel();
                finalChannel.branding = channel.has("branding")? FeedJson.jsonToChannel(channel.getJSONObject("branding")): null;
                finalChannel.channel = channel.has("channel")? FeedJson.jsonToMedia(channel.getJSONObject("channel")): null;
                return finalChannel;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Stores a group with its branding under the keys branding and group. The group goes through
     * groupToJson, so isPinned is not kept.
     */
    public static JSONObject brandedGroupToJson(BrandedGroup brandedGrp){
        if(brandedGrp != null){
            try{
                JSONObject grp = new JSONObject();
                grp.put("branding", FeedJson.channelToJson(brandedGrp.branding));
                grp.put("group", groupToJson(brandedGrp.group));
                return grp;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Reverses brandedGroupToJson. A missing key leaves that part null, and a JSONException gives
     * null overall.
     */
    public static BrandedGroup parseBrandedGroup(JSONObject grp){
        if(grp != null){
            try{
                BrandedGroup finalGrp = new BrandedGroup();
                finalGrp.branding = grp.has("branding")? FeedJson.jsonToChannel(grp.getJSONObject("branding")): null;
                finalGrp.group = grp.has("group")? parseGroup(grp.getJSONObject("group")): null;
                return finalGrp;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Stores a user with its branding under the keys branding and user. The user goes through
     * userToJson, which leaves out isVerified and followerCount.
     */
    public static JSONObject brandedUserToJson(BrandedUser brandedUser){
        if(brandedUser != null){
            try{
                JSONObject user = new JSONObject();
                user.put("branding", FeedJson.channelToJson(brandedUser.branding));
                user.put("user", userToJson(brandedUser.user));
                return user;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Reverses brandedUserToJson. A missing key leaves that part null, and a JSONException gives
     * null overall.
     */
    public static BrandedUser parseBrandedUser(JSONObject user){
        if(user != null){
            try{
                BrandedUser finalUser = new BrandedUser();
                finalUser.branding = user.has("branding")? FeedJson.jsonToChannel(user.getJSONObject("branding")): null;
                finalUser.user = user.has("user")? parseUser(user.getJSONObject("user")): null;
                return finalUser;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Converts categories into a JSON array in order. Null or an empty array gives null rather
     * than [], so an empty list comes back from parseCategoryArray as null, not as an empty array.
     */
    static JSONArray categoriesToJson(Category[] cats){
        if(cats != null && cats.length > 0){
            try{
                JSONArray categories = new JSONArray();
                for(Category category : cats){
                    categories.put(categoryToJson(category));
                }

                return categories;
            }catch(Exception e){ return null; }
        }

        return null;
    }

    /**
     * Builds one Category per array entry, in order; an empty array gives an empty Category array.
     * An entry that isn't an object makes getJSONObject throw, and the catch returns null for the
     * whole array.
     */
    static Category[] parseCategoryArray(JSONArray cats){
        if(cats != null){
            try{
                int qs = cats.length();
                Category[] finalCats = new Category[qs];
                for(int i=0; i < qs; i++){
                    finalCats[i] = parseCategory(cats.getJSONObject(i));
                }

                return finalCats;
            }catch(Exception e){ return null; }
        }

        return null;
    }

    /**
     * Writes each Category field under its own field name, with widths and counts as numbers;
     * parseCategory reads the same keys. Null links and null subcategories are left out by put.
     */
    private static JSONObject categoryToJson(Category category){
        if(category != null){
            try{
                JSONObject cat = new JSONObject();
                cat.put("id", category.id);
                cat.put("name", category.name);
                cat.put("largeWidth", category.largeWidth);
                cat.put("largeThumb", category.largeThumb);
                cat.put("mediumWidth", category.mediumWidth);
                cat.put("mediumThumb", category.mediumThumb);
                cat.put("defaultWidth", category.defaultWidth);
                cat.put("defaultThumb", category.defaultThumb);
                cat.put("channelCount", category.channelCount);
                cat.put("groupCount", category.groupCount);
                cat.put("userCount", category.userCount);
                cat.put("videoCount", category.videoCount);
                cat.put("subCategories", subCategoriesToJson(category.subCategories));
                return cat;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Reads the keys that categoryToJson writes. Missing text keys become null and missing numbers
     * become 0, so a partial object still loads. Because the widths come back, pickCategoryThumbs
     * on a restored category still only accepts wider sizes.
     */
    private static Category parseCategory(JSONObject category){
        if(category != null){
            try{
                Category finalCat = new Category();
                finalCat.id = category.has("id")? category.getString("id"): null;
                finalCat.name = category.has("name")? category.getString("name"): null;
                finalCat.largeWidth = category.has("largeWidth")? category.getInt("largeWidth"): 0;
                finalCat.largeThumb = category.has("largeThumb")? category.getString("largeThumb"): null;
                finalCat.mediumWidth = category.has("mediumWidth")? category.getInt("mediumWidth"): 0;
                finalCat.mediumThumb = category.has("mediumThumb")? category.getString("mediumThumb"): null;
                finalCat.defaultWidth = category.has("defaultWidth")? category.getInt("defaultWidth"): 0;
                finalCat.defaultThumb = category.has("defaultThumb")? category.getString("defaultThumb"): null;
                finalCat.channelCount = category.has("channelCount")? category.getInt("channelCount"): 0;
                finalCat.groupCount = category.has("groupCount")? category.getInt("groupCount"): 0;
                finalCat.userCount = category.has("userCount")? category.getInt("userCount"): 0;
                finalCat.videoCount = category.has("videoCount")? category.getInt("videoCount"): 0;
                // When subCategories is missing, the field stays null. A bad subcategory entry
                // makes parseSubCategories return null for the whole list, but the category itself
                // is kept.
                finalCat.subCategories = category.has("subCategories")? parseSubCategories(category.getJSONArray("subCategories")): null;
                return finalCat;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Keeps the array's order. Null gives null and an empty array gives [], unlike
     * categoriesToJson.
     */
    private static JSONArray subCategoriesToJson(TextPair[] subs){
        if(subs != null){
            try{
                JSONArray arraySubs = new JSONArray();
                for(TextPair pair : subs){
                    arraySubs.put(subCategoryToJson(pair));
                }

                return arraySubs;
            }catch(Exception e){ return null; }
        }

        return null;
    }

    /**
     * Reverses subCategoriesToJson in order. An entry that isn't an object makes the whole list
     * null.
     */
    private static TextPair[] parseSubCategories(JSONArray subCategories){
        if(subCategories != null){
            try{
                int qs = subCategories.length();
                TextPair[] subs = new TextPair[qs];
                for(int i=0; i < qs; i++){
                    subs[i] = parseSubCategory(subCategories.getJSONObject(i));
                }

                return subs;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * label is saved under id and value under title. For pairs from parseCategories, these are the
     * subcategory's uri and name.
     */
    private static JSONObject subCategoryToJson(TextPair sub){
        if(sub != null){
            try{
                JSONObject json = new JSONObject();
                json.put("id", sub.label);
                json.put("title", sub.value);
                return json;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Reads the keys id and title back into label and value; a missing key leaves null.
     */
    private static TextPair parseSubCategory(JSONObject sub){
        if(sub != null){
            try{
                TextPair pair = new TextPair();
                pair.label = sub.has("id")? sub.getString("id"): null;
                pair.value = sub.has("title")? sub.getString("title"): null;
                return pair;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Keys here must match parseGroup. Only defaultWidth and largeWidth are written as numbers. The other fields go
     * out as strings, or are left out when null.
     */
    private static JSONObject groupToJson(GroupDetails grp){
        // A null group gives null, which the branded wrapper then leaves out. isPinned is not
        // saved, so a group restored by parseGroup has it false.
        if(grp != null){
            try{
                JSONObject group = new JSONObject();
                group.put("id", grp.id);
                group.put("name", grp.name);
                group.put("description", grp.description);
                group.put("timestamp",  grp.timestamp);
                group.put("lastModified", grp.lastModified);
                group.put("privacyView", grp.privacyView);
                group.put("privacyJoin", grp.privacyJoin);
                group.put("privacyVideos", grp.privacyVideos);
                group.put("privacyComment", grp.privacyComment);
                group.put("privacyForums", grp.privacyForums);
                group.put("privacyInvite", grp.privacyInvite);
                group.put("defaultThumb", grp.defaultThumb);
                group.put("defaultWidth", grp.defaultWidth);
                group.put("largeThumb", grp.largeThumb);
                group.put("largeWidth", grp.largeWidth);
                group.put("headerImage", grp.headerImage);
                group.put("userID", grp.userID);
                group.put("userName", grp.userName);
                group.put("userLocation", grp.userLocation);
                group.put("userBio", grp.userBio);
                group.put("userCreated", grp.userCreated);
                group.put("userThumb", grp.userThumb);
                group.put("videoCount", grp.videoCount);
                group.put("subscriberCount", grp.subscriberCount);
                group.put("countMods", grp.countMods);
                group.put("countTopics", grp.countTopics);
                group.put("countAlbums", grp.countAlbums);
                return group;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Reads back the keys that groupToJson writes. Missing text keys become null, not '', and
     * missing widths become 0. Because the widths come back, pickGroupThumbs on a restored group
     * still only accepts wider thumbnails.
     */
    private static GroupDetails parseGroup(JSONObject grp){
        if(grp != null){
            try{
                GroupDetails finalGroup = new GroupDetails();
                finalGroup.id = grp.has("id")? grp.getString("id"): null;
                finalGroup.name = grp.has("name")? grp.getString("name"): null;
                finalGroup.description = grp.has("description")? grp.getString("description"): null;
                finalGroup.timestamp = grp.has("timestamp")? grp.getString("timestamp"): null;
                finalGroup.lastModified = grp.has("lastModified")? grp.getString("lastModified"): null;
                finalGroup.privacyView = grp.has("privacyView")? grp.getString("privacyView"): null;
                finalGroup.privacyJoin = grp.has("privacyJoin")? grp.getString("privacyJoin"): null;
                finalGroup.privacyVideos = grp.has("privacyVideos")? grp.getString("privacyVideos"): null;
                finalGroup.privacyComment = grp.has("privacyComment")? grp.getString("privacyComment"): null;
                finalGroup.privacyForums = grp.has("privacyForums")? grp.getString("privacyForums"): null;
                finalGroup.privacyInvite = grp.has("privacyInvite")? grp.getString("privacyInvite"): null;
                finalGroup.defaultThumb = grp.has("defaultThumb")? grp.getString("defaultThumb"): null;
                finalGroup.defaultWidth = grp.has("defaultWidth")? grp.getInt("defaultWidth"): 0;
                finalGroup.largeThumb = grp.has("largeThumb")? grp.getString("largeThumb"): null;
                finalGroup.largeWidth = grp.has("largeWidth")? grp.getInt("largeWidth"): 0;
                finalGroup.headerImage = grp.has("headerImage")? grp.getString("headerImage"): null;
                finalGroup.userID = grp.has("userID")? grp.getString("userID"): null;
                finalGroup.userName = grp.has("userName")? grp.getString("userName"): null;
                finalGroup.userLocation = grp.has("userLocation")? grp.getString("userLocation"): null;
                finalGroup.userBio = grp.has("userBio")? grp.getString("userBio"): null;
                finalGroup.userCreated = grp.has("userCreated")? grp.getString("userCreated"): null;
                finalGroup.userThumb = grp.has("userThumb")? grp.getString("userThumb"): null;
                finalGroup.videoCount = grp.has("videoCount")? grp.getString("videoCount"): null;
                finalGroup.subscriberCount = grp.has("subscriberCount")? grp.getString("subscriberCount"): null;
                finalGroup.countMods = grp.has("countMods")? grp.getString("countMods"): null;
                finalGroup.countTopics = grp.has("countTopics")? grp.getString("countTopics"): null;
                finalGroup.countAlbums = grp.has("countAlbums")? grp.getString("countAlbums"): null;
                return finalGroup;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Keys here must match parseUser. isVerified and followerCount are not written, so a restored
     * user has isVerified false and followerCount 0.
     */
    private static JSONObject userToJson(UserProfile user){
        // A null user gives null. Every other field is written under its own name, and null values
        // are left out by put.
        if(user != null){
            try{
                JSONObject jUser = new JSONObject();
                jUser.put("id", user.id);
                jUser.put("name", user.name);
                jUser.put("location", user.location);
                jUser.put("bio", user.bio);
                jUser.put("created", user.created);
                jUser.put("accountType", user.accountType);
                jUser.put("portrait", user.portrait);
                jUser.put("portraitLarge", user.portraitLarge);
                jUser.put("website", user.website);
                jUser.put("metaVideos", user.metaVideos);
                jUser.put("metaChannels", user.metaChannels);
                jUser.put("metaAlbums", user.metaAlbums);
                jUser.put("metaLikes", user.metaLikes);
                jUser.put("metaFollowers", user.metaFollowers);
                jUser.put("metaFollowing", user.metaFollowing);
                jUser.put("metaGroups", user.metaGroups);
                jUser.put("metaPortfolios", user.metaPortfolios);
                jUser.put("metaShared", user.metaShared);
                jUser.put("metaPictures", user.metaPictures);
                jUser.put("metaWatchLater", user.metaWatchLater);
                return jUser;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Reads back the keys that userToJson writes; a missing key leaves the field null, not ''.
     */
    private static UserProfile parseUser(JSONObject user){
        if(user != null){
            try{
                UserProfile jUser = new UserProfile();
                jUser.id = user.has("id")? user.getString("id"): null;
                jUser.name = user.has("name")? user.getString("name"): null;
                jUser.location = user.has("location")? user.getString("location"): null;
                jUser.bio = user.has("bio")? user.getString("bio"): null;
                jUser.created = user.has("created")? user.getString("created"): null;
                jUser.accountType = user.has("accountType")? user.getString("accountType"): null;
                jUser.portrait = user.has("portrait")? user.getString("portrait"): null;
                jUser.portraitLarge = user.has("portraitLarge")? user.getString("portraitLarge"): null;
                jUser.website = user.has("website")? user.getString("website"): null;
                jUser.metaVideos = user.has("metaVideos")? user.getString("metaVideos"): null;
                jUser.metaChannels = user.has("metaChannels")? user.getString("metaChannels"): null;
                jUser.metaAlbums = user.has("metaAlbums")? user.getString("metaAlbums"): null;
                jUser.metaLikes = user.has("metaLikes")? user.getString("metaLikes"): null;
                jUser.metaFollowers = user.has("metaFollowers")? user.getString("metaFollowers"): null;
                jUser.metaFollowing = user.has("metaFollowing")? user.getString("metaFollowing"): null;
                jUser.metaGroups = user.has("metaGroups")? user.getString("metaGroups"): null;
                jUser.metaPortfolios = user.has("metaPortfolios")? user.getString("metaPortfolios"): null;
                jUser.metaShared = user.has("metaShared")? user.getString("metaShared"): null;
                jUser.metaPictures = user.has("metaPictures")? user.getString("metaPictures"): null;
                jUser.metaWatchLater = user.has("metaWatchLater")? user.getString("metaWatchLater"): null;
                return jUser;
            }catch(JSONException e){ return null; }
        }

        return null;
    }

    /**
     * Pairs a user with the FeedJson.ChannelInfo branding stored next to it. brandedUserToJson and
     * parseBrandedUser convert it to and from JSON.
     */
    public static final class BrandedUser {
        public FeedJson.ChannelInfo branding;
        public UserProfile user;
    }

    /**
     * Pairs a group with its branding. brandedGroupToJson and parseBrandedGroup convert it to and
     * from JSON.
     */
    public static final class BrandedGroup {
        public FeedJson.ChannelInfo branding;
        public GroupDetails group;
    }

    /**
     * Pairs a media item with its branding. brandedChannelToJson and parseBrandedChannel convert
     * it to and from JSON through FeedJson.
     */
    public static final class BrandedChannel {
        public FeedJson.ChannelInfo branding;
        public MediaItem channel;
    }

    /**
     * Pairs a category with its branding. brandedCategoryToJson and parseBrandedCategory convert
     * it to and from JSON.
     */
    public static final class BrandedCategory {
        public FeedJson.ChannelInfo branding;
        public Category category;
    }

    public static final class SubCategory {
        public String[] id;
        public String[] title;
    }
}
