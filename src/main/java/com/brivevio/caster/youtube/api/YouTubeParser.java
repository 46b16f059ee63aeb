/*
 * Fetches JSON over OkHttp and turns list responses into ResultPage, MediaItem, ActivityItem,
 * section and comment arrays, and converts those objects to and from JSON for caching. The fetch
 * helpers run a blocking call and put statusCode and resultSet either on the request object passed
 * in or on a new ApiRequest. They return null when the call throws, and the parse methods then
 * read resultSet. Several page parsers share one shape: an error key sets error, otherwise items
 * are walked, entries marked private are dropped, and with appendResults the previous page's
 * results go first. Shared private helpers resolve resource kinds, copy thumbnail URLs and format
 * dates and durations. Paired writers and readers use the same key names, so data written by one
 * reads back through the other.
 */
package com.brivevio.caster.youtube.api;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.brivevio.caster.hqcp.adapters.HQCPSectionAdapter;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.DateParser;
import com.brivevio.caster.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields: every member is a static nested type or a static method, and all state
 * lives in the objects passed in and returned.
 */
public final class YouTubeParser {

	/**
	 * Holds a request description together with its raw reply. The identifying fields say what was
	 * asked, resultSet and statusCode hold what came back, and the parsers read resultSet and
	 * appendResults. requestToJson and parseRequest keep only some fields: language, pageRequest,
	 * appendResults, userInitiated, videoId, relatedType, relatedChannelId, the cache and auth
	 * fields and both filter objects are not written.
	 */
	public static final class CachedResponse {
		//attributes
		public String country = "";
		public String language = "";
		public byte operation;
		public boolean pageRequest = false;
		/**
		 * Read by parseListPage, parseActivityPage, parseSearchResults, parseChannelSearch,
		 * parseVideosResponse, parseSearchPage, parseActivities and parseBundleResults.
		 * parseRequest always resets it to false, so a request restored from JSON starts a fresh
		 * page.
		 */
		public boolean appendResults = false; //when set, new results are appended to the existing page
		public boolean userInitiated = false;
		/**
		 * copyRequest copies this from ApiRequest, where it is a final false. requestToJson
		 * persists it under the same key name.
		 */
		public boolean videoItemExtensionRequired = false;
		//identifiable properties
		public String videoId;
		public String popularCategory = "";
		public String categoryId = "";
		public String playlistId = "";
		public String channelId = "";
		public String relatedType = "";
		public String relatedChannelId = "";
		//related item
		public String relatedId = "";
		/**
		 * Package-private, unlike the fields around it, but requestToJson still writes
		 * relatedTitle and relatedThumb and parseRequest reads them back.
		 */
		String relatedTitle = "";
		String relatedThumb = "";
		//request
		public String keyword = "";
		/**
		 * Persisted under the JSON key type rather than searchType, by both requestToJson and
		 * parseRequest.
		 */
		public String searchType = "";
		public String date = "";
		public String pageToken = "";
		//responses
		public String extensionCacheTag;
		public String resultSet = "";
		/**
		 * HTTP status written by fetchInto. requestToJson keeps it and parseRequest restores it,
		 * with 0 when the key is missing.
		 */
		public int statusCode;
		//caching and authorization
		public boolean cacheable = false;
		public String cacheKey;
		public boolean requiresAuth = false;
		//filters
		public SettingsStore filterSettings;
		public IdFilters idFilters;
	}

	/**
	 * Groups feed text pairs with an optional badge list.
	 */
	public static final class ItemBase {
		public FeedJson.TextPair[] pairs;
		public Badge[] badges;

		//utility methods
		public String getFirstBadgeValue() {
			// Looks only at the first slot. The result is null when badges is null, empty, or its
			// first element is null, even if a later badge has a value.
			return (badges != null && badges.length > 0 && badges[0] != null) ? badges[0].value : null;
		}
	}

	public static final class Badge {
		public String label;
		public String value;
		public String icon;
	}

	/**
	 * Adds playlist ids, a category id, a standard thumbnail and a channel extension to the feed
	 * MediaItem. parseSavedItems stores each saved entry's own id in channelCategoryId.
	 * channelInfo is set only by parseChannelDetails.
	 */
	public static final class MediaItem extends FeedJson.MediaItem {
		public String uploadsPlaylistId;
		public String favoritesPlaylistId;
		public String channelCategoryId;
		public String standardThumb;
		public boolean detailsLoaded = false;

		//media extensions
		public FeedJson.ChannelInfo channelInfo;
	}

	/**
	 * Smaller request and reply record. The GET helpers fill an ApiRequest the caller passes in;
	 * postJson, putJson, patchJson and deleteRequest create one. copyRequest turns it into a
	 * CachedResponse.
	 */
	public static final class ApiRequest {
		//properties
		public String country = "";
		public String language = "";
		public byte operation;
		/**
		 * pageRequest and videoItemExtensionRequired are final false, so every CachedResponse
		 * built by copyRequest gets false for both.
		 */
		public final boolean pageRequest = false;
		public boolean appendResults = false;
		public final boolean videoItemExtensionRequired = false;
		public String playlistId = "";
		public String pageToken = "";
		public String resultSet = "";

		public int statusCode;
		public IdFilters idFilters;
	}

	/**
	 * Id and title pair produced by parseCategories. The id stays a string even though
	 * parseCategories also parses it as an integer to filter it.
	 */
	static final class CategoryItem {
		public String id;
		public String title;
	}

	//class defines id "filtering" list
	public static final class IdFilters {
		/**
		 * copyRequest passes these arrays along by reference; no method here reads them.
		 */
		public String[] exclusionIds;
		public String[] allowedIds;
		public String[] blockedIds;
	}

	//cached channel page data
	public static final class ChannelBundle {
		/**
		 * serializeBundle writes these four under branding, activityResults, sectionResults and
		 * requestResults, and parseBundle reads the same keys back. Any absent key leaves its part
		 * null.
		 */
		public FeedJson.ChannelInfo branding;
		public ActivityItem[] activities;
		public FeedJson.Section[] sections;
		public ResultPage results;
	}

	/**
	 * Produced by parseChannelInfo, which fills displayName and imageUrl but never sets title.
	 */
	public static final class ChannelInfo {
		public String displayName;
		public String title;
		public String imageUrl;
	}

	public static final class IdList {
		public String[] ids;
	}

	/**
	 * Page returned by every parser of that type. results holds the converted entries,
	 * nextPageToken is an empty string rather than null when there is no next page, and error
	 * marks an error key or a parse failure in the parsers that set it. type records which parser
	 * built the page: for example 3 from parseListPage and parseVideosResponse, 4 from
	 * parseSearchPage and 1 from parseChannelSearch.
	 */
	public static final class ResultPage {
		//variables
		public String nextPageToken;
		public int statusCode;
		public int resultsCount;
		public MediaItem[] results;
		//properties
		public boolean error = false;
		public byte type;
		/**
		 * No parser here sets this; only serializeResultPage and parseResultPage copy it.
		 */
		public long created;
		public boolean videoItemExtensionRequired = false;
		//optional properties
		public String extensionCacheTag;
		//additional results
		public FeedJson.Section[] sections;
		public ActivityItem[] activities;
		public FeedJson.Comment[] comments;
		//filter information
		public SettingsStore filterSettings;
		/**
		 * serializeResultPage stores this as a JSON string through requestToJson and
		 * parseResultPage restores it with parseRequest, so it loses every field requestToJson
		 * does not write.
		 */
		public CachedResponse originalRequest;
	}

	/**
	 * One activity-feed entry built by parseActivities. type is the event code chosen there, and
	 * subType is the resource kind (1 channel, 2 playlist, 3 video) set by resolveActivityResource
	 * or by the upload branch of fillActivity. Package-private fields are still written by
	 * activitiesToJson and read by jsonToActivities.
	 */
	public static final class ActivityItem {
		//activity settings
		public byte type;
		public byte subType;
		/**
		 * Set from parseSocialType, so it stays 0 when the social type string is missing or not
		 * recognised.
		 */
		byte socialNetworkType;
		//seed type
		byte seedType;
		//recommendation reason
		byte reason;
		//primary
		public String title;
		public String channelName;
		public String description;
		/**
		 * Copied from the snippet's groupId, or null when absent.
		 */
		String groupId;

		//reference ids
		public String videoId;
		/**
		 * Only the id that matches the resolved resource kind is filled in. playlistItem events
		 * also set playlistId and playlistItemId from their own payload.
		 */
		public String channelId;
		public String playlistId;
		public String playlistItemId;

		//recommendation seed ids
		String seedVideoId;
		String seedPlaylistId;
		String seedChannelId;

		//social data
		String socialAuthor;
		String socialReferenceUrl;
		String socialImageUrl;

		//thumbnails
		public String defaultThumb;
		/**
		 * buildFeaturedUrl uses this over defaultThumb for wide layouts when it is non-empty.
		 */
		public String mediumThumb;
		public String largeThumb;
		String standardThumb;
		String bannerImage;

		//misc
		public boolean selected = false;
	}

	/**
	 * Builds a new array on every call, so a caller may reorder or overwrite it without affecting
	 * later callers.
	 */
	public static byte[] getFormatOrder() {
		return (new byte[] { 0, 2, 1, 3 });
	}

	/**
	 * Copies the fields ApiRequest shares with CachedResponse into a new CachedResponse, and
	 * returns null for a null request. idFilters is shared by reference, not cloned. Fields
	 * ApiRequest lacks, such as channelId, keyword and the cache fields, keep their CachedResponse
	 * defaults.
	 */
	public static CachedResponse copyRequest(ApiRequest request) {
		CachedResponse result = null;

		if(request != null) {
			result = new CachedResponse();
			result.country = request.country;
			result.language = request.language;
			result.operation = request.operation;
			result.pageRequest = request.pageRequest;
			result.appendResults = request.appendResults;
			result.videoItemExtensionRequired = request.videoItemExtensionRequired;
			result.playlistId = request.playlistId;
			result.pageToken = request.pageToken;
			result.resultSet = request.resultSet;
			result.statusCode = request.statusCode;
			result.idFilters = request.idFilters;
		}

		return (result);
	}

	/**
	 * Runs a blocking GET on the calling thread, writes the status code and body text into the
	 * given request, and returns that same object. Any exception, including one from reading the
	 * body, makes it return null, so callers must check before reading resultSet. A non-2xx status
	 * does not count as a failure here: its body is stored, and the parsers later see its error
	 * key.
	 */
	public static CachedResponse fetchInto(OkHttpClient client, String url, CachedResponse request) {
		//get response
		try {
			Request wr = new Request.Builder().
					url(url).
					header("User-Agent", "Caster.1.0.android (gzip)").get().build();

			Response r = client.newCall(wr).execute();
			request.statusCode = r.code();
			// string() reads the whole body into memory as text; the parsers need it as a single
			// string.
			request.resultSet = r.body().string();
		} catch (Exception ex) {
			request = null;
		}

		return (request);
	}

	/**
	 * Same GET as fetchInto, but returns only the body text and null on IOException. Only
	 * IOException is caught here, while fetchInto catches every Exception.
	 */
	static String fetchBody(OkHttpClient client, String url) {
		Request wr = new Request.Builder().url(url)
		.header("User-Agent", "Caster.1.0.android (gzip)").get().build();

		Response r;
		try {
			r = client.newCall(wr).execute();
			return (r.body().string());
		} catch (IOException e) {
			return (null);
		}
	}

	/**
	 * Passes addAuth as false, so authToken is ignored and no Authorization header is sent.
	 */
	public static ApiRequest fetchRequest(OkHttpClient client, String url, ApiRequest request, String authToken) {
		return (fetchAuthorizedRequest(client, url, request, authToken, false));
	}

	/**
	 * Builds a GET with the shared User-Agent and adds a Bearer Authorization header only when
	 * addAuth is set. It then fills statusCode and resultSet on the request passed in. Returns
	 * null on IOException. request must be non-null, since its fields are written directly.
	 */
	public static ApiRequest fetchAuthorizedRequest(OkHttpClient client, String url, ApiRequest request, String authToken, boolean addAuth) {
		//get request
		final Request.Builder wb = new Request.Builder();
		wb.url(url).header("User-Agent", "Caster.1.0.android (gzip)").get();

		if(addAuth) {
			wb.header("Authorization", ("Bearer " + authToken));
		}

		Request wr = wb.build();

		try {
			Response r = client.newCall(wr).execute();
			request.statusCode = r.code();
			request.resultSet = r.body().string();
		} catch (IOException e) {
			request = null;
		}

		return (request);
	}

	/**
	 * Sends requestBody as a UTF-8 JSON POST and returns a new ApiRequest holding only statusCode
	 * and resultSet. The result is null when the call or the body read throws IOException.
	 */
	public static ApiRequest postJson(OkHttpClient client, String url, String requestBody) {
		//format request body
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
		//build request
		final Request.Builder wb = new Request.Builder();
		wb.url(url).header("User-Agent", "Caster.1.0.android (gzip)").post(body);

		//prepare request
		Request wr = wb.build();

		//prepare results object
		ApiRequest ar = null;

		try {
			Response r = client.newCall(wr).execute();
			// The record is created only after execute returns, so a network failure leaves ar
			// null instead of returning an empty record.
			ar = new ApiRequest();
			//add values
			ar.statusCode = r.code();
			ar.resultSet = r.body().string();
		} catch (IOException e) {
			//nothing
		}

		return (ar);
	}

	/**
	 * Same pattern as postJson but with a bodiless DELETE: a fresh ApiRequest with status and body
	 * on success, null on IOException.
	 */
	public static ApiRequest deleteRequest(OkHttpClient client, String url) {
		//build request
		final Request.Builder wb = new Request.Builder();
		wb.url(url).header("User-Agent", "Caster.1.0.android (gzip)").delete();

		//prepare request
		Request wr = wb.build();

		//prepare results object
		ApiRequest ar = null;

		try {
			Response r = client.newCall(wr).execute();
			ar = new ApiRequest();
			//add values
			ar.statusCode = r.code();
			ar.resultSet = r.body().string();
		} catch (IOException e) {
			//nothing
		}

		return (ar);
	}

	/**
	 * PUT counterpart of postJson: the same JSON content type, a new ApiRequest on success, and
	 * null when the call or the body read throws IOException.
	 */
	public static ApiRequest putJson(OkHttpClient client, String url, String requestBody) {
		//get request body
		final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
		//get request
		final Request.Builder wb = new Request.Builder();
		wb.url(url).header("User-Agent", "Caster.1.0.android (gzip)").put(body);

		//prepare request
		Request wr = wb.build();

		//execute request
		ApiRequest ar = null;
		//make request
		try {
			final Response r = client.newCall(wr).execute();
			//add results
			ar = new ApiRequest();
			ar.statusCode = r.code();
			ar.resultSet = r.body().string();
		} catch(IOException e) {
			//nothing
		}

		return (ar);
	}

	/**
	 * PATCH counterpart of putJson, differing only in the HTTP method set on the builder.
	 */
	public static ApiRequest patchJson(OkHttpClient client, String url, String requestBody) {
		//get request body
		final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
		//get request
		final Request.Builder wb = new Request.Builder();
		wb.url(url).header("User-Agent", "Caster.1.0.android (gzip)").patch(body);

		//prepare request
		Request wr = wb.build();

		//execute request
		ApiRequest ar = null;
		//make request
		try {
			final Response r = client.newCall(wr).execute();
			//add results
			ar = new ApiRequest();
			ar.statusCode = r.code();
			ar.resultSet = r.body().string();
		} catch(IOException e) {
			//nothing
		}

		return (ar);
	}

	/**
	 * Reads displayName, defaulting to empty, and image.url into a new ChannelInfo. imageUrl stays
	 * null when there is no image object, and title is never set. A JSONException makes the result
	 * null.
	 */
	public static ChannelInfo parseChannelInfo(String response) {
		ChannelInfo info = null;
		JSONObject o = null;
		JSONObject c;

		try {
			o = new JSONObject(response);
			//create channel information object
			info = new ChannelInfo();
			info.displayName = (o.has("displayName")) ? o.getString("displayName") : "";
			//get thumbnail url
			if(o.has("image")) {
				c = o.getJSONObject("image");
				info.imageUrl = (c.has("url")) ? c.getString("url") : "";
			}
		} catch (JSONException e) {
			info = null;
		}

		return (info);
	}

	/**
	 * Collects, in feed order, the first playlist id of each item whose snippet type is
	 * singlePlaylist and whose contentDetails has a non-empty playlists array. For example, items
	 * [singlePlaylist with playlists [a, b], upload] give [a]. A null feed or an error key gives
	 * an empty array. If parsing fails partway, the ids collected before the failure are still
	 * returned.
	 */
	public static IdList parsePlaylistIds(String activityFeed) {
		 IdList ids = new IdList();
		 ArrayList<String> videoIds = new ArrayList<String>();
		 JSONObject object;
		 JSONArray array;
		 JSONArray playlists;
		 String type;

		//parse main object
		try {
			if(activityFeed != null) {
				object = new JSONObject(activityFeed);

				//make sure no errors exist
				if(!object.has("error")) {
					//get the items array
					array = object.getJSONArray("items");
					final int itemsLen = array.length();
					JSONObject contentDetails;
					JSONObject item;
					JSONObject snippet;

					//loop through items and collect single playlist ids
					for(int d = 0; d < itemsLen; d++) {
						//get item object
						item = array.getJSONObject(d);
						snippet = (item.has("snippet")) ? item.getJSONObject("snippet") : null;

						if(snippet != null) {
							type = (snippet.has("type")) ? snippet.getString("type") : null;

							if((type != null) && type.equals("singlePlaylist")) {
								//get ids
								if(item.has("contentDetails")) {
									//get content details
									contentDetails = item.getJSONObject("contentDetails");

									if(contentDetails.has("playlists")) {
										//get playlist
										playlists = contentDetails.getJSONArray("playlists");

										if(playlists.length() > 0) {
											videoIds.add(playlists.getString(0));
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ids.ids = null;
		}

		//add results to their respective array objects
		final int length = videoIds.size();
		// Sized from the collected list, so an empty feed gives a zero-length array, never null.
		ids.ids = new String[length];

		for(int i = 0; i < length; i++) {
			ids.ids[i] = videoIds.get(i);
		}

		return (ids);
	}

	/**
	 * Builds type 2 items from a playlist list. Each non-private entry with a snippet gets its id
	 * as playlistId, title, description (empty when absent), thumbnails and item count, and
	 * isFavourite is set when its id is in videoIds. A null json gives an empty results array
	 * without error. An error key or a JSONException sets error, but results still holds whatever
	 * was collected.
	 */
	public static ResultPage parseVideoList(String json, String[] videoIds) {
		ResultPage result = new ResultPage();
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		JSONObject jitems[];
		JSONObject jitem;
		JSONObject part;
		MediaItem it;

		boolean priv;
		result.type = 2;

		if(json != null) {
			try {
				JSONObject root = new JSONObject(json);

				//get information
				if(root.has("error")) {
					result.error = true;
				} else {
					JSONArray children = root.getJSONArray("items");
					final int childrenLen = children.length();

					for(int i = 0; i < childrenLen; i++) {
						//get the item
						jitem = children.getJSONObject(i);
						//validate item is not considered private
						priv = false;
						part = (jitem.has("status")) ? jitem.getJSONObject("status") : null;

						if((part != null) && (part.has("privacyStatus"))) {
							// The json parameter is reused to hold the privacy string. The
							// response text was already parsed into root, so overwriting it does
							// not affect the loop.
							json = part.getString("privacyStatus");
							priv = ((json != null) && (json.equals("private"))) ? true : false;
						}

						if(!priv) {
							//get object properties
							it = new MediaItem();
							it.type = 2;

							it.playlistId = (jitem.has("id")) ? jitem.getString("id") : null;
							part = (jitem.has("snippet")) ? jitem.getJSONObject("snippet") : null;

							if(part != null) {
								it.title = (part.has("title")) ? part.getString("title") : null;
								it.description = (part.has("description")) ? part.getString("description") : "";
								//determine if item is in favorites
								it.isFavourite = FavoritesStore.containsString(videoIds, it.playlistId);

								it = parseMediaThumbnails((part.has("thumbnails")) ? part.getJSONObject("thumbnails") : null, it);

								//get video count
								part = part.has("contentDetails") ? part.getJSONObject("contentDetails") : null;

								// part now points at contentDetails nested inside the snippet.
								// itemCount defaults to 0 when absent, and a non-numeric value
								// throws, which leaves playlistItemCount unchanged.
								if(part != null) {
									try {
										it.playlistItemCount = part.has("itemCount") ? part.getInt("itemCount") : 0;
									} catch (JSONException nfe) {
										//nothing
									}
								}

								//add item
								items.add(it);
							}
						}
					}
				}
			} catch(JSONException e) {
				result.error = true;
			}
		}

		//add results to their respective array objects
		jitems = new JSONObject[items.size()];
		// jitems is used only for its length; results is filled in the order items were added.
		final int length = jitems.length;
		result.results = new MediaItem[length];

		for(int i = 0; i < length; i++) {
			result.results[i] = items.get(i);
		}

		return (result);
	}

	/**
	 * Turns a saved-items list into type 6 MediaItems, one per entry, in order: the entry id goes
	 * into channelCategoryId, and the snippet title and channelId are copied. results is sized to
	 * the item count first, so an entry without a snippet still yields an item with only its type
	 * and id. An error key or a JSONException sets error; after a mid-loop failure, the slots past
	 * that point stay null.
	 */
	static ResultPage parseSavedItems(CachedResponse request) {
		ResultPage result = new ResultPage();

		if(request != null) {
			try {
				//get data
				JSONObject root = new JSONObject(request.resultSet);

				//make sure we have valid results
				if(root.has("error")) {
					result.error = true;
				} else {
					JSONArray children = root.getJSONArray("items");
					final int childrenLen = children.length();

					//initialize results to avoid null pointer
					result.results = new MediaItem[childrenLen];
					//loop through all children
					JSONObject child;
					JSONObject snippet;

					// Results are written by index rather than collected in a list, which keeps
					// each output slot aligned with its input entry.
					for(int i = 0; i < childrenLen; i++) {
						//get the child item
						child = children.getJSONObject(i);
						//create the media item
						result.results[i] = new MediaItem();
						//set the item type to saved
						result.results[i].type = 6;
						//get information
						result.results[i].channelCategoryId = (child.has("id")) ? child.getString("id") : null;
						snippet = (child.has("snippet")) ? child.getJSONObject("snippet") : null;

						//populate item with snippet information
						if(snippet != null) {
							result.results[i].title = (snippet.has("title")) ? snippet.getString("title") : null;
							result.results[i].channelId = (snippet.has("channelId")) ? snippet.getString("channelId") : null;
						}
					}
				}
			} catch (JSONException e) {
				result.error = true;
			}
		}

		return (result);
	}

	/**
	 * Parses a playlist-items page into type 3 MediaItems tagged with the given playlistId. A
	 * non-private entry is kept only if it has a snippet with resourceId.videoId. Its
	 * playlistItemId is the entry id, and isFavourite is checked against skipIds by video id. With
	 * appendResults, page one's results come first and page two's entries follow. An error key or
	 * a JSONException sets error.
	 */
	public static ResultPage parseListPage(CachedResponse requestDetails, ResultPage existingPageData, String[] skipIds, String playlistId) {
		//variable declaration
		ResultPage result = new ResultPage();

		//set default result properties
		result.type = 3;

		//parse json response
		if(requestDetails != null) {

			try {
				//open master object
				JSONObject json = new JSONObject(requestDetails.resultSet);
				//load playlist
				if(json.has("error")) {
					result.error = true;
				} else {
					//add items to array
					JSONArray items;
					final String token = (json.has("nextPageToken")) ? json.getString("nextPageToken") : "";
					result.nextPageToken = token;
					items = json.getJSONArray("items");
					final int itemsLen = items.length();

					JSONObject video;
					JSONObject snippet;
					JSONObject resource;
					ArrayList<MediaItem> playlist = new ArrayList<MediaItem>();
					JSONObject status;
					MediaItem item;

					//keep the existing results when appending
					if(requestDetails.appendResults) {
						// A null previous page, or one with null results, is treated as nothing to
						// keep.
						if((existingPageData != null) && (existingPageData.results != null)) {
							Collections.addAll(playlist, existingPageData.results);
						}
					}

					//iterate results
					for(int j = 0; j < itemsLen; j++) {
						video = items.getJSONObject(j);

						//validate the video is not listed as private
						boolean privateVideo = false;
						if(video.has("status")) {
							status = video.getJSONObject("status");
							privateVideo = status.has("privacyStatus") ? status.getString("privacyStatus").equals("private") : false;
						}

						if(!privateVideo) {
							item = new MediaItem();
							item.type = 3;
							//this item is pulled from a specific playlist, so set the id
							item.playlistId = playlistId;
							item.playlistItemId = video.has("id") ? video.getString("id") : null;

							snippet = video.has("snippet") ? video.getJSONObject("snippet") : null;

							if(snippet != null) {
								//get item details
								item.title = snippet.has("title") ? snippet.getString("title") : null;
								item.description = snippet.has("description") ? snippet.getString("description") : null;
								// formatPublishDate returns an empty string when publishedAt is
								// missing or cannot be parsed.
								item.date = formatPublishDate(snippet);
								item.channelId = snippet.has("channelId") ? snippet.getString("channelId") : "";
								//get thumbnails
								item = parseMediaThumbnails((snippet.has("thumbnails") ? snippet.getJSONObject("thumbnails") : null), item);
								//get resource id object
								resource = (snippet.has("resourceId") ? snippet.getJSONObject("resourceId") : null);

								// Entries without a videoId are dropped even though their title,
								// date and thumbnails were already read.
								if((resource != null) && (resource.has("videoId"))) {
									item.videoId = resource.getString("videoId");
									item.isFavourite = FavoritesStore.containsString(skipIds, item.videoId);
									//add item to list
									playlist.add(item);
								}
							}
						}
					}

					final int length = playlist.size();
					result.results = new MediaItem[length];

					for(int k = 0; k < length; k++) {
						result.results[k] = playlist.get(k);
					}
				}
			} catch(JSONException e) {
				result.error = true;
			}
		}

		return (result);
	}

	/**
	 * Parses a subscription-style list into type 1 MediaItems. Each entry's id becomes
	 * subscriptionId, its title is used for both title and channelName, and resolveMediaResource
	 * sets the channel, playlist or video id from resourceId. Entries whose resourceId kind is
	 * unknown or lacks the matching id are dropped. Every exception is swallowed, including the
	 * one from a null requestDetails, so a bad reply returns error false with results null.
	 * result.type is never set here and stays 0.
	 */
	public static ResultPage parseActivityPage(Context context, ResultPage existingPageData, CachedResponse requestDetails) {
		//variable declaration
		ResultPage result = new ResultPage();
		JSONArray mainItems;
		JSONObject masterObject;
		JSONObject userActivityItem;
		JSONObject itemSnippet;
		JSONObject resource;
		JSONObject contentDetails;

		try {
			//open master object
			masterObject = new JSONObject(requestDetails.resultSet);
			//determine if object contains items
			if(masterObject.has("error")) {
				result.error = true;
			} else if(masterObject.has("items")) {
				//get next page token
				result.nextPageToken = masterObject.has("nextPageToken") ? masterObject.getString("nextPageToken") : "";
				//add items to array
				mainItems = masterObject.getJSONArray("items");
				//validate results exist
				if((mainItems != null) && (mainItems.length() > 0)) {
					//loop through results and add items to the result set
					final int mainLen = mainItems.length();
					// Reached only with at least one item. An empty items array leaves results
					// null, so callers must handle null as well as an empty array.
					ArrayList<MediaItem> activities = new ArrayList<MediaItem>();
					MediaItem item;

					//keep the existing results when appending
					if(requestDetails.appendResults) {
						if((existingPageData != null) && (existingPageData.results != null)) {
							Collections.addAll(activities, existingPageData.results);
						}
					}

					//iterate result items
					for(int i = 0; i < mainLen; i++) {
						item = new MediaItem();
						userActivityItem = mainItems.getJSONObject(i);

						if(userActivityItem != null) {
							//add the id
							item.subscriptionId = userActivityItem.has("id") ? userActivityItem.getString("id") : "";
							itemSnippet = (userActivityItem.has("snippet")) ? userActivityItem.getJSONObject("snippet") : null;

							if(itemSnippet != null) {
								//add title
								item.title = itemSnippet.has("title") ? itemSnippet.getString("title") : "";
								item.channelName = item.title;
								//grab resource information
								resource = (itemSnippet.has("resourceId")) ? itemSnippet.getJSONObject("resourceId") : null;

								if(resource != null) {
									// Returns null for an unresolvable resource, which replaces
									// item; the null check below then skips the entry.
									item = resolveMediaResource(resource, item);

									if(item != null) {
										//add the type of item
										item.type = 1;

										contentDetails = (userActivityItem.has("contentDetails")) ? userActivityItem.getJSONObject("contentDetails") : null;
										//parse extended information
										if(contentDetails != null) {
											// The count goes through FeedJson.formatCount; when
											// totalItemCount is absent it becomes an empty string,
											// not zero.
											item.subscriptionVideoCount = (contentDetails.has("totalItemCount")) ?
													FeedJson.formatCount(context,
													contentDetails.getString("totalItemCount"),
													(byte) 5): "";
										}

										//get thumbnail information
										itemSnippet = (itemSnippet.has("thumbnails")) ? itemSnippet.getJSONObject("thumbnails") : null;
										// itemSnippet is reused for the thumbnails object once
										// title and resourceId have been read from it.
										item = (itemSnippet != null) ? parseMediaThumbnails(itemSnippet, item) : item;

										//add the item to the array
										activities.add(item);
									}
								}
							}
						}
					}

					//add the results to the parent object
					final int length = activities.size();
					result.results = new MediaItem[length];

					for(int k = 0; k < length; k++) {
						result.results[k] = activities.get(k);
					}
				}
			}
		} catch (Exception ex) {
			//nothing
		}

		return (result);
	}

	/**
	 * Parses a single-object reply into a type 2 MediaItem with its id as playlistId and the
	 * snippet title. Returns null for a null request or a JSONException. A missing snippet still
	 * gives an item, with a null title.
	 */
	public static MediaItem parseRequestItem(ApiRequest wr) {
		 JSONObject video = null;
		 JSONObject snippet = null;
		 MediaItem item = null;

		if(wr != null) {
			try {
				video = new JSONObject(wr.resultSet);
				//create item
				item = new MediaItem();
				item.type = 2;
				item.playlistId = (video.has("id")) ? video.getString("id") : null;

				//get the snippet
				if(video.has("snippet")) {
					snippet = video.getJSONObject("snippet");
					//add the values
					item.title = (snippet.has("title")) ? snippet.getString("title") : null;
				}
			} catch (JSONException e) {
				item = null;
			}
		}

		return (item);
	}

	//pass in the current results stored on page before method is called
	public static ResultPage parseSearchResults(CachedResponse requestDetails, ResultPage existingPageData, String[] skipIds, boolean includeRestricted) {
		//variable declaration
		ResultPage result = new ResultPage();
		// Parses a playlist list into type 2 MediaItems with id as playlistId, title, description,
		// date, thumbnails and item count, and isFavourite set by playlist id from skipIds.
		// Private entries are dropped unless includeRestricted is set; then every entry is kept
		// and its privacy field records the status. Entries without a snippet are always dropped.
		// With appendResults, earlier results stay in front.
		int length;

		//set default result properties
		result.type = 2;

		//parse json response
		if(requestDetails != null) {
			try {
				//open master object
				JSONObject json = new JSONObject(requestDetails.resultSet);
				if(json.has("error")) {
					result.error = true;
				} else {
					//add items to array
					JSONArray items;
					String token;
					token = (json.has("nextPageToken")) ? json.getString("nextPageToken") : "";
					result.nextPageToken = token;
					items = json.getJSONArray("items");
					final int itemsLen = items.length();

					JSONObject video;
					JSONObject snippet;
					ArrayList<MediaItem> playlist = new ArrayList<MediaItem>();
					JSONObject content;
					JSONObject status;
					MediaItem item;
					String privacyStatus;

					//keep the existing results when appending
					if(requestDetails.appendResults) {
						if((existingPageData != null) && (existingPageData.results != null)) {
							Collections.addAll(playlist, existingPageData.results);
						}
					}

					//iterate results
					for(int j = 0; j < itemsLen; j++) {
						// The item is created before the privacy check because the
						// includeRestricted branch writes privacy onto it before deciding whether
						// it is kept.
						item = new MediaItem();
						video = items.getJSONObject(j);
						//validate the privacy status
						boolean privateVideo = false;

						if(video.has("status")) {
							status = video.getJSONObject("status");

							if(status.has("privacyStatus")) {
								privacyStatus = status.getString("privacyStatus");

								if(privacyStatus != null) {
									//mark the video as private
									privateVideo = privacyStatus.equals("private");

									if(includeRestricted) {
										//include restricted videos and record their privacy status
										item.privacy = 0;

										// The mapping is private to 2, public to 1, unlisted to 3,
										// and any other string stays 0. For example, a status of
										// private with includeRestricted set yields privacy 2, and
										// the item is still kept.
										switch (privacyStatus) {
											case "private":
												item.privacy = 2;
												break;
											case "public":
												item.privacy = 1;
												break;
											case "unlisted":
												item.privacy = 3;
												break;
										}

										//restricted items are kept
										privateVideo = false;
									}
								}
							}
						}

						if(!privateVideo) {
							item.type = 2;
							item.playlistId = video.has("id") ? video.getString("id") : null;
							snippet = video.has("snippet") ? video.getJSONObject("snippet") : null;

							if(snippet != null) {
								//get item details
								item.title = snippet.has("title") ? snippet.getString("title") : null;
								item.description = snippet.has("description") ? snippet.getString("description") : null;
								item.date = formatPublishDate(snippet);
								//determine if the item is a favorite
								item.isFavourite = FavoritesStore.containsString(skipIds, item.playlistId);
								//get thumbnails
								item = parseMediaThumbnails((snippet.has("thumbnails") ? snippet.getJSONObject("thumbnails") : null), item);
								// Here itemCount is read from the entry's top-level
								// contentDetails, while parseVideoList reads it from inside the
								// snippet.
								content = video.has("contentDetails") ? video.getJSONObject("contentDetails") : null;

								if(content != null) {
									try {
										item.playlistItemCount = content.has("itemCount") ? content.getInt("itemCount") : 0;
									} catch (JSONException nfe) {
										//nothing
									}
								}

								//add item to list
								playlist.add(item);
							}
						}
					}

					length = playlist.size();
					result.results = new MediaItem[length];

					for(int k = 0; k < length; k++) {
						result.results[k] = playlist.get(k);
					}
				}
			} catch(JSONException e) {
				result.error = true;
			}
		}

		return (result);
	}

	/**
	 * Parses a channel list into type 1 MediaItems. Each gets id as channelId, the snippet title,
	 * description and thumbnails, isFavourite from favoriteChannels, a formatted subscriber count
	 * unless it is hidden, and the likes and uploads related playlist ids. Non-private entries
	 * without a snippet are dropped. With appendResults, the previous results stay first. An error
	 * key or a JSONException sets error.
	 */
	public static ResultPage parseChannelSearch(Context context, CachedResponse requestDetails, ResultPage existingPageData, String[] favoriteChannels) {
		//variable declaration
		ResultPage result = new ResultPage();
		JSONObject channel;
		JSONObject masterObject;
		JSONObject contentDetails;
		JSONObject snippet;
		JSONObject statistics;
		JSONArray mainItems;

		//set result properties
		result.type = 1;

		//attempt to parse response
		if(requestDetails != null) {
			try {
				//open result items
				masterObject = new JSONObject(requestDetails.resultSet);
				if(masterObject.has("error")) {
					result.error = true;
				} else {
					//get list of channel items
					result.nextPageToken = masterObject.has("nextPageToken") ? masterObject.getString("nextPageToken") : "";
					mainItems = masterObject.getJSONArray("items");

					//loop through results and add items to the result set
					final int mainLen = mainItems.length();
					ArrayList<MediaItem> subscriptions = new ArrayList<MediaItem>();
					MediaItem item;
					JSONObject status;

					//keep the existing results when appending
					if(requestDetails.appendResults) {
						if((existingPageData != null) && (existingPageData.results != null)) {
							Collections.addAll(subscriptions, existingPageData.results);
						}
					}

					//iterate result items
					for(int i = 0; i < mainLen; i++) {
						channel = mainItems.getJSONObject(i);

						boolean privateVideo = false;

						if(channel.has("status")) {
							status = channel.getJSONObject("status");
							privateVideo = status.has("privacyStatus") ? status.getString("privacyStatus").equals("private") : false;
						}

						if(!privateVideo) {
							item = new MediaItem();
							item.type = 1;
							//get sub item data
							item.channelId = channel.has("id") ? channel.getString("id") : null;
							//get the snippet object
							snippet = (channel.has("snippet")) ? channel.getJSONObject("snippet") : null;

							if(snippet != null) {
								item.title = snippet.has("title") ? snippet.getString("title") : null;
								item.description = snippet.has("description") ? snippet.getString("description") : null;
								//get thumbnails
								snippet = (snippet.has("thumbnails")) ? snippet.getJSONObject("thumbnails") : null;
								//parse thumbnails
								item = parseMediaThumbnails(snippet, item);
								//determine if item is a favorite
								item.isFavourite = FavoritesStore.containsString(favoriteChannels, item.channelId);

								if(channel.has("statistics")) {
									statistics = channel.getJSONObject("statistics");
									boolean hiddenSubscriberCount = false;
									// A missing flag counts as not hidden. A missing or
									// unformattable subscriberCount is caught and leaves the field
									// as it was.
									hiddenSubscriberCount = (statistics.has("hiddenSubscriberCount")) ? statistics.getBoolean("hiddenSubscriberCount") : hiddenSubscriberCount;

									if(!hiddenSubscriberCount) {
										try {
											item.subscriberCount = FeedJson.formatCount(context,
													statistics.getString("subscriberCount"),
													(byte) 2);
										} catch (Exception nfe) {
											//nothing
										}
									}
								}

								//extract related playlist objects
								if(channel.has("contentDetails")) {
									contentDetails = channel.getJSONObject("contentDetails");

									if(contentDetails.has("relatedPlaylists")) {
										contentDetails = contentDetails.getJSONObject("relatedPlaylists");
										// The likes playlist is stored as favoritesPlaylistId.
										// Each id is null when its key is absent.
										item.favoritesPlaylistId = (contentDetails.has("likes")) ? contentDetails.getString("likes") : null;
										item.uploadsPlaylistId = (contentDetails.has("uploads")) ? contentDetails.getString("uploads") : null;
									}
								}

								//add the item to the array
								subscriptions.add(item);
							}
						}
					}

					//add the results to the parent object
					final int length = subscriptions.size();
					result.results = new MediaItem[length];

					for(int k = 0; k < length; k++) {
						result.results[k] = subscriptions.get(k);
					}
				}
			} catch (JSONException e) {
				result.error = true;
			}
		}

		return (result);
	}

	/**
	 * Parses a video list into type 3 MediaItems. Each gets its id, date, thumbnails, title,
	 * description, channel id and name, a formatted view count, raw like and dislike counts,
	 * isFavourite from favoriteVideos, and a formatDuration result. An error key gives an empty
	 * page without setting error, and a JSONException is swallowed without setting it either. When
	 * items is empty, results stays null and earlier results are not kept, even with
	 * appendResults.
	 */
	public static ResultPage parseVideosResponse(Context context, CachedResponse requestDetails, ResultPage existingPageData, String[] favoriteVideos) {
		//setup variables
		ResultPage result = new ResultPage();
		JSONObject video;
		JSONObject json;
		JSONObject statistics;
		JSONObject details;
		JSONObject snippet;
		JSONObject thumbnails;
		JSONArray children;

		//set the type of data contained
		result.type = 3;

		//make sure we have valid data to parse
		if(requestDetails != null) {
			try {
				//create master object
				json = new JSONObject(requestDetails.resultSet);
				if(!json.has("error")) {
					//add the page tokens
					result.nextPageToken = (json.has("nextPageToken")) ? json.getString("nextPageToken") : "";
					//create the videos object
					children = json.getJSONArray("items");
					//get number of child items
					final int childrenLen = children.length();
					ArrayList<MediaItem> items = new ArrayList<MediaItem>();
					JSONObject status;

					if(childrenLen > 0) {
						//keep the existing results when appending
						if(requestDetails.appendResults) {
							// Unlike the other parsers, there is no null check here: with
							// appendResults set, existingPageData and its results must be
							// non-null.
							Collections.addAll(items, existingPageData.results);
						}

						for(int n = 0; n < childrenLen; n++) {
							video = children.getJSONObject(n);

							//validate the privacy status
							boolean privateVideo = false;

							if(video.has("status")) {
								status = video.getJSONObject("status");
								privateVideo = status.has("privacyStatus") ? status.getString("privacyStatus").equals("private") : false;
							}

							if(!privateVideo) {
								MediaItem item = new MediaItem();
								item.type = 3;
								item.videoId = (video.has("id")) ? video.getString("id") : "";
								snippet = (video.has("snippet")) ? video.getJSONObject("snippet") : null;

								if(snippet != null) {
									item.date = formatPublishDate(snippet);

									//statistics
									statistics = (video.has("statistics")) ? video.getJSONObject("statistics") : null;
									details = (video.has("contentDetails")) ? video.getJSONObject("contentDetails") : null;

									thumbnails = (snippet.has("thumbnails")) ? snippet.getJSONObject("thumbnails") : null;

									//get thumbnails
									if(thumbnails != null) {
										item = parseMediaThumbnails(thumbnails, item);
									}

									//create item
									item.title = (snippet.has("title")) ? snippet.getString("title") : "";

									// description is assigned only when present, so otherwise it
									// keeps its FeedJson.MediaItem initial value, while title
									// falls back to an empty string.
									if(snippet.has("description")) {
										item.description = snippet.getString("description");
									}

									//channel information
									item.channelId = (snippet.has("channelId")) ? snippet.getString("channelId") : "";
									item.channelName = (snippet.has("channelTitle")) ? snippet.getString("channelTitle") : "";

									//set statistics for video
									if(statistics != null) {
										item.viewCount = (statistics.has("viewCount")) ?
												FeedJson.formatCount(context,
												statistics.getString("viewCount"),
												(byte) 1) : "";
										// Like and dislike counts are kept as raw strings, while
										// viewCount goes through FeedJson.formatCount.
										item.likeCount = (statistics.has("likeCount")) ? statistics.getString("likeCount") : "";
										item.dislikeCount = (statistics.has("dislikeCount")) ? statistics.getString("dislikeCount") : "";
									}

									//determine if item is a favorite
									item.isFavourite = FavoritesStore.containsString(favoriteVideos, item.videoId);

									//set duration
									if((details != null) && (details.has("duration"))) {
										// For example, PT1H2M3S is handed to formatDuration, which
										// sums it to 3723 seconds before formatting.
										item.duration = formatDuration(details.getString("duration"));
									}

									//add item to playlist
									items.add(item);
								}
							}
						}

						final int length = items.size();
						result.results = new MediaItem[items.size()];

						for(int k = 0; k < length; k++) {
							result.results[k] = items.get(k);
						}
					}
				}
			} catch (JSONException e) {
				//nothing
			}
		}

		return (result);
	}

	/**
	 * Returns, in reply order, the categories that are assignable and whose numeric id is not in
	 * the excluded set, each with its id and snippet title. A missing assignable flag counts as
	 * true. Items without a snippet or id are skipped. A null input, or any exception, returns
	 * null.
	 */
	static CategoryItem[] parseCategories(String rawData) {
		JSONArray items;
		CategoryItem[] results = null;
		JSONObject item;
		JSONObject snippet;

		if(rawData != null) {
			try {
				items = (new JSONObject(rawData)).getJSONArray("items");
				final int len = items.length();
				ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
				String cId;
				boolean assignable;

				for(int i = 0; i < len; i++) {
					item = items.getJSONObject(i);
					snippet = (item.has("snippet")) ? item.getJSONObject("snippet") : null;

					if(snippet != null) {
						//get data
						cId = (item.has("id")) ? item.getString("id") : null;

						if(cId != null) {
							//get assignable
							assignable = (snippet.has("assignable")) ? snippet.getBoolean("assignable") : true;
							boolean add = true;

							// A non-numeric id makes parseInt throw, so add stays true and the
							// category is kept if it is assignable.
							try {
								//skip excluded category ids
								int c = Integer.parseInt(cId);
								add = ((c != 21) && (c != 18) && (c != 31) &&
										(c != 32) && (c != 33) && (c != 34) &&
										(c != 35) && (c != 36) && (c != 37) &&
										(c != 38) && (c != 39) && (c != 40) &&
										(c != 41) && (c != 42) && (c != 43)) ? true : false;

							} catch (Exception ex) {
								//ignore
							}

							//create category item
							if(add && assignable) {
								CategoryItem c = new CategoryItem();
								c.id = cId;
								// getString throws when title is missing, and the outer catch then
								// drops the whole list, so the method returns null.
								c.title = snippet.getString("title");
								categories.add(c);
							}
						}
					}
				}

				//create category array
				final int length = categories.size();
				results = new CategoryItem[length];

				for(int c = 0; c < length; c++) {
					results[c] = categories.get(c);
				}
			} catch (Exception e) {
				//fail
			}
		}

		return (results);
	}

	/**
	 * Formats publishedAt as the day number without a leading zero, the month's long display name
	 * in the default locale, and the year, separated by single spaces. Returns an empty string
	 * when the object is null, lacks publishedAt, or DateParser cannot read it.
	 */
	public static String formatPublishDate(JSONObject obj) {
		String date = "";
		Calendar c;
		String year;
		String day;
		String month;
		String isoPublishDate;
		Date parsedDate;
		DateParser idf;

		//attempt to grab iso formatted date
		if((obj != null) && obj.has("publishedAt")) {
			try {
				isoPublishDate = obj.getString("publishedAt");
				// The Calendar uses the device's default time zone, so the day shown can differ
				// from the day written in the string.
				c = Calendar.getInstance();
				parsedDate = null;

				//parse the date
				try {
					idf = new DateParser();
					parsedDate = idf.parse(isoPublishDate);
				} catch (Exception e) {
					parsedDate = null;
				}

				if(parsedDate != null) {
					//pass date to calendar
					c.setTime(parsedDate);
					//get date
					day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
					// Day and year are plain integer text, and the month name comes from
					// getDisplayName with LONG style.
					year = Integer.toString(c.get(Calendar.YEAR));
					month = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
					//create final date
					date = day + " " + month + " " + year;
				}
			} catch (Exception e) {
				//nothing
			}
		}

		return (date);
	}

	/**
	 * Parses a mixed search reply. Each entry's id.kind decides its type and which favourites list
	 * is checked: video gives 3 and uses videoFavorites, channel gives 1 and uses
	 * channelFavorites, playlist gives 2 and uses playlistFavorites, and any other kind is
	 * dropped. With newData set, every kept entry becomes type 5. Entries are read only when
	 * pageInfo exists. Every exception is swallowed, so a failure partway leaves results null and
	 * error false.
	 */
	public static ResultPage parseSearchPage(CachedResponse requestDetails, ResultPage existingPageData, boolean newData, String[] videoFavorites, String[] channelFavorites, String[] playlistFavorites) {
		ResultPage result = new ResultPage();
		JSONObject currentItem;
		JSONObject snippetObject;
		String itemType;
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		JSONObject itemId;
		boolean validItem;
		MediaItem item;
		JSONArray data;

		//set page type information
		result.type = 4;

		try {
			JSONObject result_object = new JSONObject(requestDetails.resultSet);

			//make sure we didn't receive an error
			if(result_object.has("error")) {
				result.error = true;
			} else {
				if(result_object.has("items")) {
					//create object containing page results
					data = result_object.getJSONArray("items");
				} else {
					//use an empty array
					data = new JSONArray();
				}

				//keep the existing results when appending
				if(requestDetails.appendResults) {
					// There is no null guard here: with appendResults set, existingPageData and
					// its results must be non-null, or the swallowed exception leaves results
					// null.
					Collections.addAll(items, existingPageData.results);
				}

				//add the page information to the object
				JSONObject pageInfo;

				if(result_object.has("pageInfo")) {
					pageInfo = result_object.getJSONObject("pageInfo");
				} else {
					pageInfo = null;
				}

				if(pageInfo != null) {
					String pt = (result_object.has("nextPageToken")) ? result_object.getString("nextPageToken") : "";
					result.nextPageToken = pt;

					try {
						// totalResults is read as text and parsed; a missing or non-numeric value
						// gives 0.
						result.resultsCount = Integer.parseInt(pageInfo.getString("totalResults"));
					} catch (Exception e) {
						result.resultsCount = 0;
					}

					final int dataLen = data.length();

					for(int i = 0; i < dataLen; i++) {
						//set the item data
						itemType = "";
						currentItem = data.getJSONObject(i);
						// getJSONObject throws when id is missing, which ends the whole parse
						// instead of skipping that one entry.
						itemId = currentItem.getJSONObject("id");
						item = new MediaItem();
						validItem = true;

						if(itemId != null) {
							//get the item type
							itemType = (itemId.has("kind")) ? itemId.getString("kind") : "";
						}

						// kind is matched by substring and checked in video, channel, playlist
						// order.
						if(itemType.contains("#video")) {
							item.type = 3;
							item.videoId = itemId.getString("videoId");
							item.isFavourite = FavoritesStore.containsString(videoFavorites, item.videoId);
						} else if(itemType.contains("#channel")) {
							item.type = 1;
							item.channelId = itemId.getString("channelId");
							item.isFavourite = FavoritesStore.containsString(channelFavorites, item.channelId);
						} else if(itemType.contains("#playlist")) {
							item.type = 2;
							item.playlistId = itemId.getString("playlistId");
							item.isFavourite = FavoritesStore.containsString(playlistFavorites, item.playlistId);
						} else {
							validItem = false;
						}

						if(validItem) {
							//get the item snippet object
							if(currentItem.has("snippet")) {
								snippetObject = currentItem.getJSONObject("snippet");
								//set the type of search item
								if(newData) {
									// newData replaces the kind-based type after the favourites
									// check, so isFavourite still reflects the entry's real kind.
									item.type = 5;
								}

								//set the generic information
								item.title = (snippetObject.has("title")) ? snippetObject.getString("title") : null;
								item.description = (snippetObject.has("description")) ? snippetObject.getString("description") : "";
								// channelName and, next, channelId come from the snippet. For
								// channel entries this replaces the id taken from the id object,
								// with an empty string when the snippet has none.
								item.channelName = (snippetObject.has("channelTitle")) ? snippetObject.getString("channelTitle") : "";
								//set the channel id
								item.channelId = (snippetObject.has("channelId")) ? snippetObject.getString("channelId") : "";
								//set the publish date
								item.date = formatPublishDate(snippetObject);

								//grab the thumbnail url
								item = parseMediaThumbnails(snippetObject.getJSONObject("thumbnails"), item);
								//add item to list
								items.add(item);
							}
						}
					}

					//convert result items to array
					final int length = items.size();
					result.results = new MediaItem[length];

					for(int r = 0; r < length; r++) {
						result.results[r] = items.get(r);
					}
				}
			}
		} catch (Exception e) {
			//do nothing - return result
		}

		return (result);
	}

	/**
	 * Returns type 1 MediaItems, one per non-private channel entry. Each has its id as channelId,
	 * the snippet title as both channelName and title, thumbnails, the uploads playlist id and a
	 * formatted subscriber count unless it is hidden. It never returns null: an error key, no
	 * entries or any exception gives a zero-length array, and on an exception the partial results
	 * are discarded.
	 */
	public static MediaItem[] parseSubscriptions(Context context, CachedResponse requestDetails) {
		//declare arrays and objects
		JSONArray result_array;
		JSONObject currentItemSnippet;
		ArrayList<MediaItem> items = null;
		MediaItem item;
		JSONObject currentItem;
		JSONObject statistics;
		JSONObject contentDetails;
		JSONObject status;

		try {
			JSONObject result_object = new JSONObject(requestDetails.resultSet);

			//make sure response is valid
			if(!result_object.has("error")) {
				//get the items from the result set
				result_array = result_object.getJSONArray("items");
				final int length = result_array.length();

				//init item storage
				items = new ArrayList<MediaItem>();

				if(length > 0) {
					//loop through the results
					for(int i = 0; i < length; i++) {
						boolean privateVideo = false;
						currentItem = result_array.getJSONObject(i);

						//validate the status is not private
						if(currentItem.has("status")) {
							status = currentItem.getJSONObject("status");
							privateVideo = status.has("privacyStatus") ? status.getString("privacyStatus").equals("private") : false;
						}

						if(!privateVideo) {
							//set the item data
							item = new MediaItem();

							if(currentItem.has("id")) {
								item.channelId = currentItem.getString("id");
							}

							//set the item type
							item.type = 1;

							//set the thumbnail if we can parse the snippet object
							if(currentItem.has("snippet")) {
								currentItemSnippet = currentItem.getJSONObject("snippet");
								item.channelName = (currentItemSnippet.has("title")) ? currentItemSnippet.getString("title") : "";
								item.title = item.channelName; //save as item name in subscription

								if(currentItemSnippet.has("thumbnails")) {
									item = parseMediaThumbnails(currentItemSnippet.getJSONObject("thumbnails"), item);
								}
							}

							//get related playlist ids
							if(currentItem.has("contentDetails")) {
								contentDetails = currentItem.getJSONObject("contentDetails");
								if(contentDetails.has("relatedPlaylists")) {
									contentDetails = contentDetails.getJSONObject("relatedPlaylists");
									// Becomes an empty string, not null, when relatedPlaylists
									// lacks uploads; parseChannelSearch uses null there.
									item.uploadsPlaylistId = (contentDetails.has("uploads")) ? contentDetails.getString("uploads") : "";
								}
							}

							//set statistics
							if(currentItem.has("statistics")) {
								statistics = currentItem.getJSONObject("statistics");
								boolean hiddenSubscriberCount = false;
								hiddenSubscriberCount = (statistics.has("hiddenSubscriberCount")) ? statistics.getBoolean("hiddenSubscriberCount") : hiddenSubscriberCount;

								if(!hiddenSubscriberCount) {
									try {
										item.subscriberCount = FeedJson.formatCount(context, statistics.getString("subscriberCount"), (byte) 2);
									} catch (Exception nfe) {
										//nothing
									}
								}
							}

							//add item to list
							items.add(item);
						}
					}
				}
			}
		} catch (Exception e) {
			//discard partial results
			items = null;
		}

		//return empty object
		if((items == null) || (items.size() <= 0)) {
			// Null from a failure and an empty list from a valid reply both map to the same
			// zero-length array.
			return (new MediaItem[0]);
		}

		//convert result items to array and return result
		final int resultLen = items.size();
		MediaItem[] results = new MediaItem[resultLen];

		for(int i = 0; i < resultLen; i++) {
			results[i] = items.get(i);
		}

		return (results);
	}

	/**
	 * Builds a page whose results hold a single MediaItem carrying a FeedJson.ChannelInfo, taken
	 * from the first entry of a channel reply and only when that entry has brandingSettings.
	 * Returns null when context or requestDetails is null. ci.id comes from
	 * requestDetails.channelId, not from the reply. A JSONException leaves results null without
	 * setting error.
	 */
	public static ResultPage parseChannelDetails(Context context, CachedResponse requestDetails) {
		//declare return object
		if((context == null) || (requestDetails == null)) {
			return (null);
		}

		//instantiate variables
		ResultPage result = new ResultPage();
		JSONObject masterObject;
		JSONArray items;
		JSONObject channelItem;
		JSONObject snippetObject;
		JSONObject statisticsObject;
		JSONObject thumbnailsObject;
		JSONObject brandingSettings;
		JSONObject brandingObject;

		try {
			masterObject = new JSONObject(requestDetails.resultSet);

			//make sure object parsed and contains items
			if(masterObject.has("error")) {
				result.error = true;
			} else if(masterObject.has("items")) {
				//grab items array
				items = masterObject.getJSONArray("items");

				//validate results and process the page
				if((items != null) && (items.length() > 0)) {
					//obtain channel item
					channelItem = items.getJSONObject(0);

					//parse channel object contents
					if(channelItem.has("brandingSettings")) {
						//create required objects for parsing
						final FeedJson.ChannelInfo ci = new FeedJson.ChannelInfo();
						MediaItem item = new MediaItem();
						JSONObject objectToCheck;

						//grab the snippet and parse thumbnails
						snippetObject = (channelItem.has("snippet") ? channelItem.getJSONObject("snippet") : null);

						if(snippetObject != null) {
							thumbnailsObject = (snippetObject.has("thumbnails")) ? snippetObject.getJSONObject("thumbnails") : null;

							if(thumbnailsObject != null) {
								//parse thumbnails
								objectToCheck = null;

								// The standard thumbnail is preferred for the channel icon, then
								// default; with neither, channelIconHD stays unset.
								if(thumbnailsObject.has("standard")){
									objectToCheck = thumbnailsObject.getJSONObject("standard");
								} else if(thumbnailsObject.has("default")){
									objectToCheck = thumbnailsObject.getJSONObject("default");
								}

								if(objectToCheck != null) {
									//parse the thumbnail
									ci.channelIconHD = (objectToCheck.has("url")) ? objectToCheck.getString("url") : null;
								}
							}
						}

						//set statistics
						if(channelItem.has("statistics")) {
							//create values
							statisticsObject = channelItem.getJSONObject("statistics");
							boolean hiddenSubscriberCount = false;
							hiddenSubscriberCount = statisticsObject.has("hiddenSubscriberCount") ? statisticsObject.getBoolean("hiddenSubscriberCount") : hiddenSubscriberCount;

							if(!hiddenSubscriberCount) {
								try {
									ci.subscriberCount = FeedJson.formatCount(context,
											statisticsObject.getString("subscriberCount"),
											(byte) 2);
								} catch (Exception nfe) {
									//nothing
								}
							}
						}

						//get the branding settings
						brandingSettings = channelItem.getJSONObject("brandingSettings");
						//begin parsing object
						if(brandingSettings != null) {
							//parse channel settings
							if(brandingSettings.has("channel")) {
								brandingObject = brandingSettings.getJSONObject("channel");
								//add properties
								ci.id = requestDetails.channelId;
								// title and description default to empty strings and are copied to
								// the item further down, so without a channel object the item has
								// no title.
								ci.title = (brandingObject.has("title")) ? brandingObject.getString("title") : "";
								ci.description = (brandingObject.has("description")) ? brandingObject.getString("description") : "";
								ci.showBrowseView = (brandingObject.has("showBrowseView")) ?
										brandingObject.getBoolean("showBrowseView") : false;
								ci.featuredChannelsTitle = (brandingObject.has("featuredChannelsTitle")) ? brandingObject.getString("featuredChannelsTitle") : null;

								//if channel featured urls are available, get them
								if((ci.featuredChannelsTitle != null) && (brandingObject.has("featuredChannelsUrls"))) {
									JSONArray urls = brandingObject.getJSONArray("featuredChannelsUrls");
									final int ufLen = urls.length();
									ci.featuredChannelsUrls = new String[ufLen];

									for(int f = 0; f < ufLen; f++) {
										ci.featuredChannelsUrls[f] = urls.getString(f);
									}
								}

								//get channel theme color
								ci.profileColorRaw = (brandingObject.has("profileColor")) ? brandingObject.getString("profileColor") : null;
								//set main details
								item.title = ci.title;
								item.description = ci.description;
							}

							//parse image settings for urls
							if(brandingSettings.has("image")) {
								brandingObject = brandingSettings.getJSONObject("image");

								//get mobile banner url
								if(brandingObject.has("bannerMobileHdImageUrl")) {
									ci.mobileBanner = brandingObject.getString("bannerMobileHdImageUrl");
								} else if(brandingObject.has("bannerMobileImageUrl")) {
									ci.mobileBanner = brandingObject.getString("bannerMobileImageUrl");
								}

								//get tablet image url
								if(brandingObject.has("bannerTabletHdImageUrl")) {
									ci.tabletBanner = brandingObject.getString("bannerTabletHdImageUrl");
								} else if(brandingObject.has("bannerTabletImageUrl")) {
									ci.tabletBanner = brandingObject.getString("bannerTabletImageUrl");
								}
							}
						}

						//add extension to media item
						item.channelInfo = ci;
						// A single-element array is built only when brandingSettings was present;
						// otherwise results stays null.
						result.results = new MediaItem[1];
						result.results[0] = item;
					}
				}
			}
		} catch (JSONException e) {
			//nothing
		}

		return (result);
	}

	/**
	 * Returns 1 for verticalList and 0 for any other value, including null.
	 */
	private static byte isVerticalList(String style) {
		return ((style != null) && style.equals("verticalList")) ? (byte) 1 : (byte) 0;
	}

	/**
	 * The playlist ids of every channel section, in order, as one list.
	 */
	public static IdList parseSectionPlaylistIds(CachedResponse requestDetails) {
		// page.sections is always a non-null array after parseChannelSections, even on error. Only
		// sections of type 7 and 14 carry playlists. For example, a multiplePlaylists section [a,
		// b] followed by a singlePlaylist [c] gives [a, b, c].
		ResultPage page = parseChannelSections(requestDetails);
		ArrayList<String> ids = new ArrayList<String>();
		for(FeedJson.Section section : page.sections) {
			if(section.playlists != null) Collections.addAll(ids, section.playlists);
		}
		IdList list = new IdList();
		list.ids = ids.toArray(new String[0]);
		return (list);
	}

	/**
	 * Converts each channel-section entry that has a snippet type and at least one playlists or
	 * channels array into a FeedJson.Section. The type string is mapped to a numeric code, and
	 * sections left at code 0 are dropped. Any exception sets error, but sections parsed before it
	 * are still returned, and sections is never null.
	 */
	public static ResultPage parseChannelSections(CachedResponse requestDetails) {
		//return object
		ResultPage result = new ResultPage();
		ArrayList<FeedJson.Section> sections = new ArrayList<FeedJson.Section>();

		//process request
		if(requestDetails != null) {
			try {
				//parse the object and get the items array
				JSONObject json = new JSONObject(requestDetails.resultSet);
				//validate data exists
				if(json.has("error")) {
					result.error = true;
				} else {
					//get the data
					JSONArray data = json.getJSONArray("items");

					//add items to return array
					final int dataLen = data.length();
					JSONObject obj;
					JSONObject snippet;
					JSONObject details;

					for(int i = 0; i < dataLen; i++) {
						//get the item
						obj = data.getJSONObject(i);

						if(obj != null) {
							//get the item details
							snippet = obj.has("snippet") ? obj.getJSONObject("snippet") : null;
							details = obj.has("contentDetails") ? obj.getJSONObject("contentDetails") : null;
							// Both id arrays are read up front. An entry is kept only when it has
							// a snippet and at least one of them, so a recentUploads section with
							// neither array is dropped even though that type reads no ids.
							JSONArray items = (details != null && details.has("playlists")) ? details.getJSONArray("playlists") : null;
							JSONArray channels = (details != null && details.has("channels")) ? details.getJSONArray("channels") : null;

							//make sure we have enough data to display the section
							if((snippet != null) && ((items != null) || (channels != null))) {
								//extract details
								String type = snippet.has("type") ? snippet.getString("type") : null;

								if(type != null) {
									//create the section
									FeedJson.Section section = new FeedJson.Section();
									section.type = 0; //undefined
									section.title = (snippet.has("title")) ? snippet.getString("title") : null;
									section.style = (snippet.has("style")) ? isVerticalList(snippet.getString("style")) : (byte) 0;
									section.channelId = (snippet.has("channelId")) ? snippet.getString("channelId") : null;
									int l;

									//get the type determine how to parse the data
									switch (type) {
									case "allPlaylists":
										section.type = 1;
										break;
									case "completedEvents":
										section.type = 2;
										break;
									case "likedPlaylists":
										section.type = 3;
										break;
									case "likes":
										section.type = 4;
										break;
									case "liveEvents":
										section.type = 5;
										break;
									case "multipleChannels": {
										// When channels is missing or empty, the type stays 0 and
										// the section is dropped.
										if(channels != null && channels.length() > 0) {
											section.type = 6;
											l = channels.length();
											section.channels = new String[l];

											for(int j = 0; j < l; j++) {
												section.channels[j] = channels.getString(j);
											}
										}
										break;
									}
									case "multiplePlaylists": {
										if(items != null && items.length() > 0) {
											section.type = 7;
											l = items.length();
											section.playlists = new String[l];

											for(int j = 0; j < l; j++) {
												section.playlists[j] = items.getString(j);
											}
										}
										break;
									}
									case "popularUploads":
										section.type = 8;
										break;
									case "postedPlaylists":
										section.type = 9;
										break;
									case "postedVideos":
										section.type = 10;
										break;
									case "recentActivity":
										section.type = 11;
										break;
									case "recentPosts":
										section.type = 12;
										break;
									case "recentUploads":
										section.type = 13;
										break;
									case "singlePlaylist": {
										if(items != null && items.length() > 0) {
											section.type = 14;
											// Only the first playlist id is kept for
											// singlePlaylist, as in parsePlaylistIds.
											section.playlists = new String[1];
											section.playlists[0] = items.getString(0);
										}
										break;
									}
									case "subscriptions":
										section.type = 15;
										break;
									case "upcomingEvents":
										section.type = 16;
										break;
									}

									//add the section to the list
									if(section.type != 0) {
										// Sections keep reply order; the filter removes only
										// unrecognised types and the multi or single types whose
										// array was empty.
										sections.add(section);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Sections added before the failure remain, because the array below is built after
				// the catch.
				result.error = true;
			}
		}

		//create result array
		int length = sections.size();
		result.sections = new FeedJson.Section[length];

		for(int i = 0; i < length; i++) {
			result.sections[i] = sections.get(i);
		}

		//return result
		return (result);
	}

	/**
	 * Parses an activity feed, keeping only the event types the type argument allows. 0 accepts
	 * every known event, 1 to 10 each accept their matching event, and 11 accepts like events as 5
	 * does. Each kept event needs an id and contentDetails that fillActivity can resolve; its
	 * title, channel name, description, groupId and thumbnails then come from the snippet. A
	 * JSONException is swallowed and leaves activities null.
	 */
	public static ResultPage parseActivities(Context context, CachedResponse requestDetails, ActivityItem[] existingPage, byte type) {
		ResultPage result = new ResultPage();
		JSONArray mainItems;
		JSONObject masterObject;
		JSONObject userActivityItem;
		JSONObject itemSnippet;
		JSONObject contentDetails;
		String eventType;
		ArrayList<ActivityItem> feed;
		ActivityItem temp;
		ArrayList<String> knownIds;
		String id;
		boolean duplicate;

		try {
			//open master object
			masterObject = new JSONObject(requestDetails.resultSet);
			//determine if object contains user activity information
			if(masterObject.has("error")) {
				result.error = true;
			} else if(masterObject.has("items")) {
				//add items to array
				mainItems = masterObject.getJSONArray("items");

				//validate results exist
				if((mainItems != null) && (mainItems.length() > 0)) {
					//loop through results and add items to the result set
					final int mainLen = mainItems.length();
					feed = new ArrayList<ActivityItem>();

					//keep the existing results when appending
					if(requestDetails.appendResults && (existingPage != null)) {
						// Earlier items are not added to knownIds, so duplicate checks cover only
						// entries from this reply.
						Collections.addAll(feed, existingPage);
					}

					//ids already added, used to skip duplicates
					knownIds = new ArrayList<String>();
					//get next page token
					result.nextPageToken = masterObject.has("nextPageToken") ? masterObject.getString("nextPageToken") : null;

					for(int k = 0; k < mainLen; k++) {
						//get the snippet object
						temp = null;
						userActivityItem = mainItems.getJSONObject(k);
						itemSnippet = ((userActivityItem != null) && (userActivityItem.has("snippet"))) ? userActivityItem.getJSONObject("snippet") : null;

						if(itemSnippet != null) {
							boolean validEvent = false;
							//get event type
							eventType = itemSnippet.has("type") ? itemSnippet.getString("type") : null;

							if(eventType != null) {
								//determine if the item should be included (filter 0 includes all)
								if(eventType.equals("bulletin") && ((type == 0) || (type == 1))) {
									// temp is created only for a matching event; an unknown type
									// or a filtered-out type leaves validEvent false and the entry
									// is skipped.
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 1;
								} else if(eventType.equals("channelItem") && ((type == 0) || (type == 2))) {
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 2;
								} else if(eventType.equals("comment") && ((type == 0) || (type == 3))) {
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 3;
								} else if(eventType.equals("favorite") && ((type == 0) || (type == 4))) {
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 4;
								} else if(eventType.equals("like") && ((type == 0) || (type == 5) || (type == 11))) {
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 5;
								} else if(eventType.equals("playlistItem") && ((type == 0) || (type == 6))) {
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 6;
								} else if(eventType.equals("recommendation") && ((type == 0) || (type == 7))) {
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 7;
								} else if(eventType.equals("social") && ((type == 0) || (type == 8))) {
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 8;
								} else if(eventType.equals("outSubscription") && ((type == 0) || (type == 9))) {
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 9;
								} else if(eventType.equals("upload") && ((type == 0) || (type == 10))) {
									validEvent = true;
									temp = new ActivityItem();
									temp.type = 10;
								}

								if(validEvent && userActivityItem.has("id")) {
									//get the contentDetails object
									contentDetails = userActivityItem.has("contentDetails") ? userActivityItem.getJSONObject("contentDetails") : null;
									// fillActivity returns null for an unresolvable resource, and
									// a missing contentDetails also drops the event.
									temp = (contentDetails != null) ? fillActivity(context, temp, contentDetails) : null;

									if(temp != null) {
										//make sure the id is unique
										id = getActivityKey(temp);
										duplicate = false;

										// A null or empty key never counts as a duplicate but is
										// still added to knownIds. For example, two upload events
										// with the same videoId keep only the first.
										if((id != null) && (id.length() > 0)) {
											duplicate = knownIds.contains(id);
										}

										if((temp != null) && (!duplicate)) {
											//get remaining item details
											temp.title = itemSnippet.has("title") ? itemSnippet.getString("title") : "";
											temp.channelName = itemSnippet.has("channelTitle") ? itemSnippet.getString("channelTitle") : "";
											temp.description = itemSnippet.has("description") ? itemSnippet.getString("description") : "";
											temp.groupId = itemSnippet.has("groupId") ? itemSnippet.getString("groupId") : null;

											//create thumbnails
											itemSnippet = (itemSnippet.has("thumbnails")) ? itemSnippet.getJSONObject("thumbnails") : null;
											// itemSnippet is reused for the thumbnails object
											// after the text fields have been read.
											temp = (itemSnippet != null) ? parseActivityThumbnails(itemSnippet, temp) : temp;
											//add user activity to the result array
											knownIds.add(id);
											feed.add(temp);
										}
									}
								}
							}
						}
					}

					final int length = feed.size();
					result.activities = new ActivityItem[length];

					for(int k = 0; k < length; k++) {
						result.activities[k] = feed.get(k);
					}
				}
			}
		} catch (JSONException e) {
			//do nothing
		}

		return (result);
	}

	/**
	 * Duplicate key: channelId for subType 1, playlistId for 2, and videoId for every other
	 * subType, including 0 and 3.
	 */
	private static String getActivityKey(ActivityItem acti) {
		String id = null;

		if(acti.subType == 1) {
			id = acti.channelId;
		} else if(acti.subType == 2) {
			id = acti.playlistId;
		} else {
			id = acti.videoId;
		}

		return (id);
	}

	/**
	 * Turns playlist items into type 1 MediaItems whose id comes from snippet.resourceId through
	 * resolveMediaResource and whose subscriptionId is the entry id. Entries without a resolvable
	 * resource are dropped. No append, privacy filter or favourites check is applied.
	 * requestDetails must be non-null, since only JSONException is caught. An error key sets
	 * error, and an empty list leaves results null.
	 */
	public static ResultPage parsePlaylistResults(CachedResponse requestDetails) {
		//variable declaration
		ResultPage result = new ResultPage();
		JSONObject masterObject;
		JSONArray playlistItems;
		JSONObject playlistItem;
		MediaItem video;
		JSONObject playlistItemSnippet;
		JSONObject resource;
		ArrayList<MediaItem> playlist;

		try {
			//parse object and validate that there are no errors
			masterObject = new JSONObject(requestDetails.resultSet);
			if(masterObject.has("error")) {
				result.error = true;
			} else if(masterObject.has("items")) {
				//add page information to object
				result.nextPageToken = masterObject.has("nextPageToken") ? masterObject.getString("nextPageToken") : "";
				playlistItems = masterObject.getJSONArray("items");

				//loop through the items
				if((playlistItems != null) && (playlistItems.length() > 0)) {
					final int plLen = playlistItems.length();
					playlist = new ArrayList<MediaItem>();

					for(int i = 0; i < plLen; i++) {
						video = new MediaItem();
						playlistItem = playlistItems.getJSONObject(i);

						if(playlistItem != null) {
							//get the snippet object
							playlistItemSnippet = (playlistItem.has("snippet")) ? playlistItem.getJSONObject("snippet") : null;

							if(playlistItemSnippet != null) {
								//get the resource object
								resource = playlistItemSnippet.has("resourceId") ? playlistItemSnippet.getJSONObject("resourceId") : null;

								if((resource != null)) {
									video = resolveMediaResource(resource, video);

									if(video != null) {
										video.type = 1;
										video.subscriptionId = playlistItem.has("id") ? playlistItem.getString("id") : "";
										playlist.add(video);
									}
								}
							}
						}
					}

					final int length = playlist.size();
					result.results = new MediaItem[length];

					for(int p = 0; p < length; p++) {
						result.results[p] = playlist.get(p);
					}
				}
			}
		} catch (JSONException e) {
			//does nothing
		}

		return (result);
	}

	//resource resolvers: 1 channel, 2 playlist, 3 video, 0 unknown
	private static byte getResourceType(String type) {
		// Markers are tested by substring in video, channel, playlist order, so the first marker
		// found decides the code.
		byte x = 0;

		if(type != null) {
			if(type.contains("#video")) {
				x = 3;
			} else if(type.contains("#channel")) {
				x = 1;
			} else if(type.contains("#playlist")) {
				x = 2;
			}
		}

		return (x);
	}

	/**
	 * Maps each result to a HQCPSectionAdapter.Section of type 6, with the title, channelId as key
	 * and the default thumbnail URL as id. Returns null for a null page. temp.results must be
	 * non-null, because its length is read directly.
	 */
	public static HQCPSectionAdapter.Section[] toPlayerItems(ResultPage temp) {
		if(temp != null) {
			HQCPSectionAdapter.Section[] list;
			final int length = temp.results.length;
			list = new HQCPSectionAdapter.Section[length];

			for(int i = 0; i < length; i++) {
				list[i] = new HQCPSectionAdapter.Section();
				list[i].type = 6;
				list[i].title = temp.results[i].title;
				list[i].key = temp.results[i].channelId;
				list[i].id = temp.results[i].defaultThumb;
			}

			//return the list
			return (list);
		}

		return (null);
	}

	/**
	 * Fills an ActivityItem's ids from the contentDetails sub-object named after its event type,
	 * and returns the same item or null. For types 1 to 7, a missing sub-object or an unresolvable
	 * resource gives null. For social, outSubscription and upload, a missing sub-object returns
	 * the item unchanged. A null activity, context or contentDetails returns activity as passed.
	 */
	private static ActivityItem fillActivity(Context context, ActivityItem activity, JSONObject contentDetails) {
		JSONObject bulletin;
		JSONObject resource;
		JSONObject channelItem;
		JSONObject comment;
		JSONObject favorite;
		JSONObject like;
		JSONObject playlistItem;
		JSONObject recommendation;
		JSONObject seedResourceId;
		String kind;
		byte seedType;
		JSONObject social;
		JSONObject outSubscription;
		JSONObject upload;

		if((activity == null) || (context == null) || (contentDetails == null)) {
			return (activity);
		}

		try {
			//based on the payload, populate the activity parameters
			if(activity.type == 1) {
				//bulletin
				bulletin = (contentDetails.has("bulletin")) ? contentDetails.getJSONObject("bulletin") : null;

				if(bulletin != null) {
					resource = (bulletin.has("resourceId")) ? bulletin.getJSONObject("resourceId") : null;
					activity = resolveActivityResource(resource, activity);
				} else {
					activity = null;
				}
			} else if(activity.type == 2) {
				//channel item
				channelItem = (contentDetails.has("channelItem")) ? contentDetails.getJSONObject("channelItem") : null;

				if(channelItem != null) {
					resource = (channelItem.has("resourceId")) ? channelItem.getJSONObject("resourceId") : null;
					activity = resolveActivityResource(resource, activity);
				} else {
					activity = null;
				}
			} else if(activity.type == 3) {
				comment = (contentDetails.has("comment")) ? contentDetails.getJSONObject("comment") : null;

				if(comment != null) {
					resource = (comment.has("resourceId")) ? comment.getJSONObject("resourceId") : null;
					activity = resolveActivityResource(resource, activity);
				} else {
					activity = null;
				}
			} else if(activity.type == 4) {
				favorite = (contentDetails.has("favorite")) ? contentDetails.getJSONObject("favorite") : null;

				if(favorite != null) {
					//grab the resource id object
					resource = (favorite.has("resourceId")) ? favorite.getJSONObject("resourceId") : null;
					activity = resolveActivityResource(resource, activity);
				} else {
					activity = null;
				}
			} else if(activity.type == 5) {
				like = (contentDetails.has("like")) ? contentDetails.getJSONObject("like") : null;

				if(like != null) {
					resource = (like.has("resourceId")) ? like.getJSONObject("resourceId") : null;
					activity = resolveActivityResource(resource, activity);
				} else {
					activity = null;
				}
			} else if(activity.type == 6) {
				//playlist item
				playlistItem = (contentDetails.has("playlistItem")) ? contentDetails.getJSONObject("playlistItem") : null;

				if(playlistItem != null) {
					resource = (playlistItem.has("resourceId")) ? playlistItem.getJSONObject("resourceId") : null;
					activity = resolveActivityResource(resource, activity);

					if(activity != null) {
						// Overwrites any playlist id set by resolveActivityResource, and becomes
						// null when the payload has no playlistId.
						activity.playlistId = (playlistItem.has("playlistId")) ? playlistItem.getString("playlistId") : null;
						activity.playlistItemId = (playlistItem.has("playlistItemId")) ? playlistItem.getString("playlistItemId") : null;
					}

				} else {
					activity = null;
				}
			} else if(activity.type == 7) {
				//recommendation
				recommendation = (contentDetails.has("recommendation")) ? contentDetails.getJSONObject("recommendation") : null;

				if(recommendation != null) {
					resource = (recommendation.has("resourceId")) ? recommendation.getJSONObject("resourceId") : null;
					activity = resolveActivityResource(resource, activity);

					// parseEventType maps the reason strings videoFavorited, videoLiked and
					// videoWatched to 1, 2 and 3, and anything else to 0.
					if(activity != null) {
						//set the reason for the recommendation
						activity.reason = recommendation.has("reason") ? parseEventType(recommendation.getString("reason")) : (byte) 0;
						//grab the seed object
						seedResourceId = (recommendation.has("seedResourceId")) ? recommendation.getJSONObject("seedResourceId") : null;

						if(seedResourceId != null) {
							//determine how to arrange the parameters
							kind = (seedResourceId.has("kind")) ? seedResourceId.getString("kind") : null;

							if(kind != null) {
								seedType = getResourceType(kind);

								// seedType is stored only for a recognised kind, so an unknown
								// seed leaves it 0 and all three seed ids null.
								if(seedType == 1) {
									activity.seedType = seedType;
									activity.seedChannelId = (seedResourceId.has("channelId")) ? seedResourceId.getString("channelId") : null;
								} else if(seedType == 2) {
									activity.seedType = seedType;
									activity.seedPlaylistId = (seedResourceId.has("playlistId")) ? seedResourceId.getString("playlistId") : null;
								} else if(seedType == 3) {
									activity.seedType = seedType;
									activity.seedVideoId = (seedResourceId.has("videoId")) ? seedResourceId.getString("videoId") : null;
								}
							}
						}
					}
				} else {
					activity = null;
				}
			} else if(activity.type == 8) {
				//social
				social = (contentDetails.has("social")) ? contentDetails.getJSONObject("social") : null;

				if(social != null) {
					resource = (social.has("resourceId")) ? social.getJSONObject("resourceId") : null;
					activity = resolveActivityResource(resource, activity);

					if(activity != null) {
						//get the social network type
						activity.socialNetworkType = parseSocialType((social.has("type") ? social.getString("type") : ""));
						//get the social properties
						activity.socialAuthor = (social.has("author")) ? social.getString("author") : "";
						activity.socialReferenceUrl = (social.has("referenceUrl")) ? social.getString("referenceUrl") : "";
						activity.socialImageUrl = (social.has("imageUrl")) ? social.getString("imageUrl") : "";
					}
				}
			} else if(activity.type == 9) {
				//subscription
				outSubscription = (contentDetails.has("outSubscription")) ? contentDetails.getJSONObject("outSubscription") : null;

				if(outSubscription != null) {
					//grab the resource id object
					resource = (outSubscription.has("resourceId")) ? outSubscription.getJSONObject("resourceId") : null;
					activity = resolveActivityResource(resource, activity);
				}
			} else if(activity.type == 10) {
				//upload
				upload = (contentDetails.has("upload")) ? contentDetails.getJSONObject("upload") : null;

				if(upload != null) {
					//grab the videoId
					activity.videoId = (upload.has("videoId")) ? upload.getString("videoId") : null;
					activity.subType = 3;
				}
			}
		} catch (JSONException e) {
			//return null on fail
			activity = null;
		}

		return (activity);
	}

	/**
	 * Maps the three recognised network strings to 1, 2 and 3 in switch order; null, an empty
	 * string or any other value gives 0.
	 */
	private static byte parseSocialType(String rawType) {
		byte type = 0;

		if(rawType != null) {
			switch (rawType) {
				case "facebook":
					type = 1;
					break;
				case "googlePlus":
					type = 2;
					break;
				case "twitter":
					type = 3;
					break;
			}
		}

		return (type);
	}

	/**
	 * null and unmatched strings give 0, so a recommendation without a known reason keeps reason
	 * 0.
	 */
	private static byte parseEventType(String eventType) {
		byte e = 0;

		if(eventType != null) {
			switch (eventType) {
			case "videoFavorited":
				e = 1;
				break;
			case "videoLiked":
				e = 2;
				break;
			case "videoWatched":
				e = 3;
				break;
			}
		}

		return (e);
	}

	/**
	 * Reads resource.kind and stores the matching channelId, videoId or playlistId on the
	 * activity, with subType set to 1, 3 or 2. The activity is returned only when that id was
	 * present, otherwise null. The id field is written before the check, so a failed attempt can
	 * already have set it to null on the object passed in. A null resource or a missing or unknown
	 * kind gives null.
	 */
	private static ActivityItem resolveActivityResource(JSONObject resource, ActivityItem activity) {
		ActivityItem resolved = null;
		byte resourceType;
		String kind;

		if(resource != null) {
			try {
				//determine which id to assign the item to
				kind = (resource.has("kind")) ? resource.getString("kind") : null;

				if(kind != null) {
					resourceType = getResourceType(kind);
					boolean validId = false;

					if(resourceType == 1) {
						activity.channelId = (resource.has("channelId")) ? resource.getString("channelId") : null;
						validId = activity.channelId != null;
					} else if(resourceType == 3) {
						activity.videoId = (resource.has("videoId")) ? resource.getString("videoId") : null;
						validId = activity.videoId != null;
					} else if(resourceType == 2) {
						activity.playlistId = (resource.has("playlistId")) ? resource.getString("playlistId") : null;
						validId = activity.playlistId != null;
					}

					if(validId) {
						activity.subType = resourceType;
						resolved = activity;
					}
				}
			} catch (JSONException e) {
				return (null);
			}
		}

		return (resolved);
	}

	/**
	 * Same rules as resolveActivityResource, on a MediaItem's subType.
	 */
	private static MediaItem resolveMediaResource(JSONObject resource, MediaItem item) {
		// Returns the same MediaItem instance on success, so a caller that reassigns keeps its
		// reference. null means the entry should be dropped.
		MediaItem resolved = null;
		byte resourceType;
		String kind;

		if(resource != null) {
			try {
				//determine which id to assign the item to
				kind = resource.has("kind") ? resource.getString("kind") : null;

				if(kind != null) {
					resourceType = getResourceType(kind);
					boolean validId = false;

					//extract valid media id
					if(resourceType == 1) {
						item.channelId = resource.has("channelId") ? resource.getString("channelId") : null;
						validId = item.channelId != null;
					} else if(resourceType == 3) {
						item.videoId = resource.has("videoId") ? resource.getString("videoId") : null;
						validId = item.videoId != null;
					} else if(resourceType == 2) {
						item.playlistId = resource.has("playlistId") ? resource.getString("playlistId") : null;
						validId = item.playlistId != null;
					}

					if(validId) {
						//apply the resource type to the item
						item.subType = resourceType;
						resolved = item;
					}
				}
			} catch (JSONException e) {
				return (null);
			}
		}

		return (resolved);
	}

	/**
	 * Copies url from the default, medium, high, standard and maxres entries into defaultThumb,
	 * mediumThumb, largeThumb, standardThumb and bannerImage. A size that is absent leaves its
	 * field untouched, while a size without url sets it to null. A JSONException stops at that
	 * size and keeps what was already copied. A null thumbnails or item returns item unchanged.
	 */
	private static MediaItem parseMediaThumbnails(JSONObject thumbnails, MediaItem item) {
		if((thumbnails != null) && (item != null)) {
			try {
				JSONObject thumb; //temp value

				if(thumbnails.has("default")) {
					thumb = thumbnails.getJSONObject("default");
					item.defaultThumb = (thumb.has("url")) ? thumb.getString("url") : null;
				}

				if(thumbnails.has("medium")) {
					thumb = thumbnails.getJSONObject("medium");
					item.mediumThumb = (thumb.has("url")) ? thumb.getString("url") : null;
				}

				if(thumbnails.has("high")) {
					thumb = thumbnails.getJSONObject("high");
					item.largeThumb = (thumb.has("url")) ? thumb.getString("url") : null;
				}

				if(thumbnails.has("standard")) {
					thumb = thumbnails.getJSONObject("standard");
					item.standardThumb = (thumb.has("url")) ? thumb.getString("url") : null;
				}

				if(thumbnails.has("maxres")) {
					thumb = thumbnails.getJSONObject("maxres");
					item.bannerImage = (thumb.has("url")) ? thumb.getString("url") : null;
				}
			} catch (JSONException e) {
				//nothing
			}
		}

		return (item);
	}

	/**
	 * Same mapping as parseMediaThumbnails but for ActivityItem and without the null guard, so
	 * thumbnails and item must be non-null.
	 */
	private static ActivityItem parseActivityThumbnails(JSONObject thumbnails, ActivityItem item) {
		try {
			JSONObject thumb; //temp value

			if(thumbnails.has("default")) {
				thumb = thumbnails.getJSONObject("default");
				item.defaultThumb = (thumb.has("url")) ? thumb.getString("url") : null;
			}

			if(thumbnails.has("medium")) {
				thumb = thumbnails.getJSONObject("medium");
				item.mediumThumb = (thumb.has("url")) ? thumb.getString("url") : null;
			}

			if(thumbnails.has("high")) {
				thumb = thumbnails.getJSONObject("high");
				item.largeThumb = (thumb.has("url")) ? thumb.getString("url") : null;
			}

			if(thumbnails.has("standard")) {
				thumb = thumbnails.getJSONObject("standard");
				item.standardThumb = (thumb.has("url")) ? thumb.getString("url") : null;
			}

			if(thumbnails.has("maxres")) {
				thumb = thumbnails.getJSONObject("maxres");
				item.bannerImage = (thumb.has("url")) ? thumb.getString("url") : null;
			}
		} catch (JSONException e) {
			//nothing
		}

		return (item);
	}

	/**
	 * Reads comment threads into FeedJson.Comment entries. Only threads whose snippet sets
	 * isPublic true are kept, with id, parent id, reply flag and reply count from the thread, and
	 * author, avatar, like count, date and display text from the top-level comment. comments is
	 * never null: it starts empty and is reset to empty on a JSONException, which also drops
	 * appended comments. An empty items page returns no comments, even when appending.
	 */
	public static ResultPage parseBundleResults(CachedResponse requestDetails, ResultPage existingResults) {
		//define return object
		ResultPage result = new ResultPage();
		//set default result
		result.comments = new FeedJson.Comment[0];

		if(requestDetails == null) {
			return (result);
		}

		//parse object and return new set of values
		try {
			//primary activity keys
			JSONObject original;

			//comment keys
			JSONArray commentThreads;
			JSONObject commentInstance;
			FeedJson.Comment commentObject;

			//comment snippet values
			JSONObject snippet;
			JSONObject topLevelComment;
			JSONObject topLevelCommentSnippet;

			//build array data
			ArrayList<FeedJson.Comment> resultSet;
			int length;

			//parse the object
			original = new JSONObject(requestDetails.resultSet);

			if(!original.has("error")) {
				//get the items array
				commentThreads = original.getJSONArray("items");

				//get next page token
				result.nextPageToken = (original.has("nextPageToken")) ? original.getString("nextPageToken") : "";

				//process the results
				length = commentThreads.length();

				if(length > 0) {
					resultSet = new ArrayList<FeedJson.Comment>();

					//keep the existing results when appending
					if(requestDetails.appendResults && ((existingResults != null) && (existingResults.comments != null) && (existingResults.comments.length > 0))) {
						Collections.addAll(resultSet, existingResults.comments);
					}

					//process results
					for(int i = 0; i < length; i++) {
						//create comment object
						commentInstance = commentThreads.getJSONObject(i);
						//get outer snippet
						snippet = (commentInstance.has("snippet")) ? commentInstance.getJSONObject("snippet") : null;

						if(snippet != null) {
							//only public comments are included
							boolean privateMessage = true;
							// A missing or null isPublic keeps privateMessage true, so the thread
							// is dropped. isPublic false also drops it, and only true keeps it.
							privateMessage = snippet.isNull("isPublic") ? privateMessage : (snippet.getBoolean("isPublic") ? false : true);

							if(!privateMessage) {
								//get top level comment object
								topLevelComment = snippet.has("topLevelComment") ? snippet.getJSONObject("topLevelComment") : null;

								if(topLevelComment != null) {
									//get comment values
									topLevelCommentSnippet = topLevelComment.has("snippet") ? topLevelComment.getJSONObject("snippet") : null;

									if(topLevelCommentSnippet != null) {
										//get comment properties
										commentObject = new FeedJson.Comment();
										commentObject.commentId = topLevelComment.has("id") ? topLevelComment.getString("id") : "";
										commentObject.parentId = topLevelComment.has("parentId") ? topLevelComment.getString("parentId") : null;
										commentObject.canReply = ((snippet.has("canReply")) && (snippet.getBoolean("canReply"))) ? true : false;
										// Counts stay as strings, and replyCount and likeCount
										// default to the text 0.
										commentObject.replyCount = snippet.has("totalReplyCount") ? snippet.getString("totalReplyCount") : "0";

										//get snippet values for comment
										commentObject.authorName = topLevelCommentSnippet.has("authorDisplayName") ? topLevelCommentSnippet.getString("authorDisplayName") : "";
										commentObject.authorProfileUrl = topLevelCommentSnippet.has("authorProfileImageUrl") ?
												topLevelCommentSnippet.getString("authorProfileImageUrl") : "";
										commentObject.likeCount = topLevelCommentSnippet.has("likeCount") ? topLevelCommentSnippet.getString("likeCount") : "0";
										commentObject.timestamp = formatPublishDate(topLevelCommentSnippet);
										//get display text
										commentObject.commentBody = topLevelCommentSnippet.has("textDisplay") ? topLevelCommentSnippet.getString("textDisplay") : "";
										//add comment object to list
										resultSet.add(commentObject);
									}
								}
							}
						}
					}

					//add results to return object
					length = resultSet.size();
					result.comments = new FeedJson.Comment[length];

					for(int i = 0; i < length; i++) {
						result.comments[i] = resultSet.get(i);
					}

				}
			}
		} catch (JSONException e) {
			//nothing
			result.comments = new FeedJson.Comment[0];
		}

		return (result);
	}

	/**
	 * At widths of 320 or more, the medium thumbnail is used unless it is null or empty, falling
	 * back to the default one. Narrower widths always use the default. For example, width 300
	 * gives defaultThumb even when a medium URL exists, and width 320 with an empty medium URL
	 * also gives defaultThumb.
	 */
	private static String buildFeaturedUrl(int actualWidth, ActivityItem activity) {
		String url = null;

		if(activity != null) {
			if(actualWidth >= 320) {
				//show medium thumbnail url when available
				url = ((activity.mediumThumb == null) || (activity.mediumThumb.length() <= 0)) ?
						activity.defaultThumb : activity.mediumThumb;
			} else {
				url = activity.defaultThumb;
			}
		}

		return (url);
	}

	/**
	 * Builds up to four type 3 MediaItems, in activity order, from activities that have a title, a
	 * channel name, a videoId and a non-empty thumbnail URL. Both thumbnail fields are set to the
	 * chosen URL. Returns null when the page is null or its activities are null or empty.
	 */
	public static MediaItem[] buildFeaturedItems(int actualWidth, ResultPage requestDetails) {
		//ids
		ArrayList<MediaItem> values;
		MediaItem item;
		String id;
		String name;
		String author;
		String url;
		int itemCount;
		MediaItem[] delivered = null;

		if((requestDetails != null) && ((requestDetails.activities != null) && (requestDetails.activities.length > 0))) {
			//grab items until enough are collected
			values = new ArrayList<MediaItem>();
			itemCount = 0;

			for(ActivityItem ac : requestDetails.activities) {
				if((ac != null) && ((ac.title != null) && (ac.title.length() > 0)) && ((ac.channelName != null) && (ac.channelName.length() > 0)) &&
					((ac.videoId != null) && (ac.videoId.length() > 0))) {

					//save values temporarily
					id = ac.videoId;
					name = ac.title;
					author = ac.channelName;
					//if there is no thumbnail, don't include the item
					url = buildFeaturedUrl(actualWidth, ac);

					if((url != null) && (url.length() > 0)) {
						//create media item
						item = new MediaItem();
						item.type = 3;
						item.videoId = id;
						item.title = name;
						item.channelName = author;
						item.defaultThumb = url;
						item.mediumThumb = url;
						//add item to list
						values.add(item);
						itemCount++;
					}

					//get only enough featured items to display on screen
					if(itemCount > 3) {
						// The check runs after the increment, so itemCount reaches 4 on the fourth
						// accepted item and the loop stops with four items, not three.
						break;
					}
				}
			}

			//convert items in to array
			final int len = values.size();
			delivered = new MediaItem[len];

			for(int i = 0; i < len; i++) {
				delivered[i] = values.get(i);
			}
		}

		return (delivered);
	}

	/**
	 * Keeps, in order, only the characters Character.isDigit accepts. Null or empty input gives an
	 * empty string; for example PT12 becomes 12.
	 */
	private static String stripNonDigits(String numString) {
		String result = "";
		if((numString != null) && (numString.length() > 0)) {
			final int resultLen = numString.length();
			char c;

			for(int i = 0; i < resultLen; i++) {
				c = numString.charAt(i);
				result = (Character.isDigit(c)) ? result + c : result;
			}
		}

		return (result);
	}

	/**
	 * Splits a duration string on H, then M, then S, sums the parts into seconds and passes that
	 * total to TimeUtils.formatDuration. Each unit is optional: PT4M13S gives 253 seconds and
	 * PT45S gives 45. youtubeTime must be non-null, and a unit marker with no digits before it
	 * makes parseInt throw.
	 */
	public static String formatDuration(String youtubeTime) {
		//variable declaration
		String temp;
		int seconds = 0;
		int minutes = 0;
		int hours = 0;
		String localDuration = null;
		String[] splitDuration;
		int durationLength;

		if(youtubeTime.contains("H")) {
			//get hours
			splitDuration = youtubeTime.split("H");
			//get hour value
			if(splitDuration != null) {
				hours = Integer.parseInt(stripNonDigits(splitDuration[0]));
			}

			//add remaining splits to string
			temp = "";
			durationLength = splitDuration.length;

			// Joining the pieces after the first marker keeps the rest of the string for the
			// minute and second steps; for example 2M3S remains after the hour step.
			for(int i = 1; i < durationLength; i++) {
				temp += splitDuration[i];
			}

			youtubeTime = temp;
		}

		if(youtubeTime.contains("M")) {
			//get minutes
			splitDuration = youtubeTime.split("M");
			//get minute value
			if(splitDuration != null) {
				minutes = Integer.parseInt(stripNonDigits(splitDuration[0]));
			}

			//add remaining splits to string
			temp = "";
			durationLength = splitDuration.length;

			for(int i = 1; i < durationLength; i++) {
				temp += splitDuration[i];
			}

			youtubeTime = temp;
		}

		if((youtubeTime != null) && (youtubeTime.contains("S"))) {
			// Only the text before S is used, so anything after the seconds marker is ignored.
			seconds = Integer.parseInt(stripNonDigits(youtubeTime.split("S")[0]));
		}

		// For example, PT1H30S gives 3600 + 0 + 30 = 3630, because no M is present and minutes
		// stay 0.
		seconds = (hours * 3600) + (minutes * 60) + seconds;
		localDuration = TimeUtils.formatDuration(seconds);
		return (localDuration);
	}

	/**
	 * Writes the persisted request fields into a JSON string; searchType is stored as type and
	 * extensionCacheTag as videoExtensionCacheTag. A null r throws inside the try and gives null.
	 * Fields holding null are left out because put with a null value removes the key, and
	 * parseRequest then uses its defaults.
	 */
	public static String requestToJson(CachedResponse r) {
		//define return object
		JSONObject o = null;

		try {
			//create object
			o = new JSONObject();
			o.put("country", r.country);
			o.put("operation", r.operation);
			o.put("popularCategory", r.popularCategory);
			o.put("categoryId", r.categoryId);
			o.put("playlistId", r.playlistId);
			o.put("channelId", r.channelId);
			o.put("relatedId", r.relatedId);
			o.put("relatedTitle", r.relatedTitle);
			o.put("relatedThumb", r.relatedThumb);
			o.put("keyword", r.keyword);
			o.put("type", r.searchType);
			o.put("date", r.date);
			o.put("pageToken", r.pageToken);
			o.put("resultSet", r.resultSet);
			o.put("statusCode", r.statusCode);
			o.put("videoItemExtensionRequired", r.videoItemExtensionRequired);
			o.put("videoExtensionCacheTag", r.extensionCacheTag);
		} catch (Exception ex) {
			o = null;
		}

		return ((o != null) ? o.toString() : null);
	}

	/**
	 * Inverse of requestToJson. Each missing key falls back to an empty string, 0, false or null,
	 * and pageRequest and appendResults are always false. Unparseable text, including null,
	 * returns null. language is not stored, so it keeps its empty default.
	 */
	public static CachedResponse parseRequest(String json) {
		//define return object
		CachedResponse apiRequest = null;
		JSONObject o;

		try {
			//define object
			apiRequest = new CachedResponse();
			//define json
			o = new JSONObject(json);
			//get properties
			apiRequest.country = (o.has("country")) ? o.getString("country") : "";
			// operation is stored as an int and narrowed back to a byte here.
			apiRequest.operation = (o.has("operation")) ? (byte) o.getInt("operation") : 0;
			apiRequest.pageRequest = false;
			apiRequest.appendResults = false;
			//get ids
			apiRequest.popularCategory = (o.has("popularCategory")) ? o.getString("popularCategory") : "";
			apiRequest.categoryId = (o.has("categoryId")) ? o.getString("categoryId") : "";
			apiRequest.playlistId = (o.has("playlistId")) ? o.getString("playlistId") : "";
			apiRequest.channelId = (o.has("channelId")) ? o.getString("channelId") : "";
			//get related items
			apiRequest.relatedId = (o.has("relatedId")) ? o.getString("relatedId") : "";
			apiRequest.relatedTitle = (o.has("relatedTitle")) ? o.getString("relatedTitle") : "";
			apiRequest.relatedThumb = (o.has("relatedThumb")) ? o.getString("relatedThumb") : "";
			//get search criteria
			apiRequest.keyword = (o.has("keyword")) ? o.getString("keyword") : "";
			apiRequest.searchType = (o.has("type")) ? o.getString("type") : "";
			apiRequest.date = (o.has("date")) ? o.getString("date") : "";
			//get page
			apiRequest.pageToken = (o.has("pageToken")) ? o.getString("pageToken") : "";
			//get results
			apiRequest.resultSet = (o.has("resultSet")) ? o.getString("resultSet") : "";
			//get status code
			apiRequest.statusCode = (o.has("statusCode")) ? o.getInt("statusCode") : 0;
			apiRequest.videoItemExtensionRequired = (o.has("videoItemExtensionRequired")) ? o.getBoolean("videoItemExtensionRequired") : false;
			apiRequest.extensionCacheTag = (o.has("videoExtensionCacheTag")) ? o.getString("videoExtensionCacheTag") : null;
		} catch (Exception e) {
			apiRequest = null;
		}

		return (apiRequest);
	}

	/**
	 * Reads objects written by mediaItemsToJson, using snake_case keys, into MediaItems, with
	 * empty strings, false or 0 for missing keys. Any exception, such as a non-object entry,
	 * discards the whole array and returns null. A null input also returns null.
	 */
	public static MediaItem[] parseMediaItems(JSONArray items) {
		MediaItem[] delivered = null;
		JSONObject item; //temp object
		int length = 0;

		if(items != null) {
			try {
				length = items.length();
				//create return object
				delivered = new MediaItem[length];
				//create item
				for(int i = 0; i < length; i++) {
					item = items.getJSONObject(i);

					//create item
					delivered[i] = new MediaItem();
					//get properties
					delivered[i].bannerImage = item.has("banner_image") ? item.getString("banner_image") : "";
					delivered[i].channelCategoryId = item.has("channel_category_id") ? item.getString("channel_category_id") : "";
					delivered[i].channelId = item.has("channel_id") ? item.getString("channel_id") : "";
					delivered[i].channelName = item.has("channel_name") ? item.getString("channel_name") : "";
					delivered[i].date = item.has("date") ? item.getString("date") : "";
					delivered[i].defaultThumb = item.has("default_thumb") ? item.getString("default_thumb") : "";
					delivered[i].description = item.has("description") ? item.getString("description") : "";
					delivered[i].dislikeCount = item.has("dislike_count") ? item.getString("dislike_count") : "";
					delivered[i].duration = item.has("duration") ? item.getString("duration") : "";
					delivered[i].favoritesPlaylistId = item.has("favorites_playlist_id") ? item.getString("favorites_playlist_id") : "";
					delivered[i].isFavourite = item.has("is_favourite") ? item.getBoolean("is_favourite") : false;
					delivered[i].largeThumb = item.has("large_thumb") ? item.getString("large_thumb") : "";
					delivered[i].likeCount = item.has("like_count") ? item.getString("like_count") : "";
					delivered[i].mediumThumb = item.has("medium_thumb") ? item.getString("medium_thumb") : "";
					delivered[i].playlistId = item.has("playlist_id") ? item.getString("playlist_id") : "";
					delivered[i].standardThumb = item.has("standard_thumb") ? item.getString("standard_thumb") : "";
					delivered[i].subscriberCount = item.has("subscriber_count") ? item.getString("subscriber_count") : "";
					delivered[i].title = item.has("title") ? item.getString("title") : "";
					// type was written as a number and is narrowed back to a byte.
					delivered[i].type = item.has("type") ? (byte) item.getInt("type") : 0;
					delivered[i].uploadsPlaylistId = item.has("uploads_playlist_id") ? item.getString("uploads_playlist_id") : "";
					delivered[i].videoId = item.has("video_id") ? item.getString("video_id") : "";
					delivered[i].viewCount = item.has("view_count") ? item.getString("view_count") : "";
				}
			} catch (Exception e) {
				delivered = null;
			}
		}

		return (delivered);
	}

	/**
	 * Returns the JSON text, or null when conversion failed, which includes a null items argument.
	 */
	public static String serializeMediaItems(MediaItem[] items) {
		JSONArray array = mediaItemsToJson(items);
		return (array != null ? array.toString() : null);
	}

	/**
	 * Writes the fields parseMediaItems reads, under the same keys. Null fields are left out by
	 * put, and parseMediaItems then restores them as empty strings, so null becomes empty after a
	 * round trip. Any exception returns null instead of a partial array.
	 */
	private static JSONArray mediaItemsToJson(MediaItem[] items) {
		JSONArray res = null;
		JSONObject obj; //temp object

		try {
			//instantiate return object
			res = new JSONArray();

			for(MediaItem m : items) {
				obj = new JSONObject();
				//add values
				obj.put("banner_image", m.bannerImage);
				obj.put("channel_category_id", m.channelCategoryId);
				obj.put("channel_id", m.channelId);
				obj.put("channel_name", m.channelName);
				obj.put("date", m.date);
				obj.put("default_thumb", m.defaultThumb);
				obj.put("description", m.description);
				obj.put("dislike_count", m.dislikeCount);
				obj.put("duration", m.duration);
				obj.put("favorites_playlist_id", m.favoritesPlaylistId);
				obj.put("is_favourite", m.isFavourite);
				obj.put("large_thumb", m.largeThumb);
				obj.put("like_count", m.likeCount);
				obj.put("medium_thumb", m.mediumThumb);
				obj.put("playlist_id", m.playlistId);
				obj.put("standard_thumb", m.standardThumb);
				obj.put("subscriber_count", m.subscriberCount);
				obj.put("title", m.title);
				obj.put("type", m.type);
				obj.put("uploads_playlist_id", m.uploadsPlaylistId);
				obj.put("video_id", m.videoId);
				obj.put("view_count", m.viewCount);
				//add object to array
				res.put(obj);
			}
		} catch (Exception e) {
			res = null;
		}

		return (res);
	}

	/**
	 * Wraps the four ChannelBundle parts under fixed keys. activitiesToJson turns null activities
	 * into an empty array, so that key is always written. res must be non-null, since only
	 * JSONException is caught.
	 */
	public static JSONObject serializeBundle(ChannelBundle res) {
		JSONObject result = null;

		try {
			//instantiate return object
			result = new JSONObject();

			//add channel object
			result.put("branding", FeedJson.channelToJson(res.branding));
			//add activities array
			result.put("activityResults", activitiesToJson(res.activities));
			//add section array
			result.put("sectionResults", FeedJson.sectionsToJson(res.sections));
			//add request result
			result.put("requestResults", serializeResultPage(res.results));
		} catch (JSONException e) {
			result = null;
		}

		return (result);
	}

	/**
	 * Reverse of serializeBundle. Absent keys leave the matching part null, and a JSONException
	 * returns null for the whole bundle.
	 */
	public static ChannelBundle parseBundle(JSONObject result) {
		ChannelBundle r = null;

		if(result != null) {
			try {
				//instantiate return object
				r = new ChannelBundle();

				//get channel object
				r.branding = result.has("branding") ? FeedJson.jsonToChannel(result.getJSONObject("branding")) : null;
				//get activities array
				r.activities = result.has("activityResults") ? jsonToActivities(result.getJSONArray("activityResults")) : null;
				//get section array
				r.sections = result.has("sectionResults") ? FeedJson.jsonToSections(result.getJSONArray("sectionResults")) : null;
				//get request result
				r.results = result.has("requestResults") ? parseResultPage(result.getJSONObject("requestResults")) : null;
			} catch (JSONException e) {
				r = null;
			}
		}

		return (r);
	}

	/**
	 * Writes every ResultPage field except filterSettings. results goes through mediaItemsToJson,
	 * and originalRequest is nested as a JSON string from requestToJson, not as an object. A null
	 * r returns null.
	 */
	private static JSONObject serializeResultPage(ResultPage r) {
		JSONObject obj = null;

		if(r != null) {
			try {
				obj = new JSONObject();
				//add items
				obj.put("nextPageToken", r.nextPageToken);
				obj.put("statusCode", r.statusCode);
				obj.put("resultsCount", r.resultsCount);
				//add results array
				obj.put("results", mediaItemsToJson(r.results));
				obj.put("error", r.error);
				obj.put("type", r.type);
				obj.put("created", r.created);
				obj.put("videoItemExtensionRequired", r.videoItemExtensionRequired);
				obj.put("extensionCacheTag", r.extensionCacheTag);
				//add arrays
				obj.put("channelSectionResults", FeedJson.sectionsToJson(r.sections));
				obj.put("activityResults", activitiesToJson(r.activities));
				obj.put("commentResults", FeedJson.commentsToJson(r.comments));
				//add request
				obj.put("originalRequest", requestToJson(r.originalRequest));
			} catch (JSONException e) {
				obj = null;
			}
		}

		return (obj);
	}

	/**
	 * Reverse of serializeResultPage with defaults of null, 0 or false. A JSONException anywhere
	 * returns null. results can also be null when parseMediaItems rejected the stored array.
	 */
	private static ResultPage parseResultPage(JSONObject obj) {
		ResultPage r = null;

		if(obj != null) {
			try {
				//instantiate the return object
				r = new ResultPage();
				//set values
				r.nextPageToken = (obj.has("nextPageToken")) ? obj.getString("nextPageToken") : null;
				r.statusCode = (obj.has("statusCode")) ? obj.getInt("statusCode") : 0;
				r.resultsCount = (obj.has("resultsCount")) ? obj.getInt("resultsCount") : 0;
				// parseMediaItems returns null on its own failure rather than throwing, so a bad
				// results array does not fail the page.
				r.results = (obj.has("results")) ? parseMediaItems(obj.getJSONArray("results")) : null;
				r.error = (obj.has("error")) ? obj.getBoolean("error") : false;
				r.type = (obj.has("type")) ? (byte) obj.getInt("type") : 0;
				r.created = (obj.has("created")) ? obj.getLong("created") : 0;
				r.videoItemExtensionRequired = (obj.has("videoItemExtensionRequired")) ? obj.getBoolean("videoItemExtensionRequired") : false;
				r.extensionCacheTag = (obj.has("extensionCacheTag")) ? obj.getString("extensionCacheTag") : null;
				//assign arrays
				r.sections = (obj.has("channelSectionResults")) ? FeedJson.jsonToSections(obj.getJSONArray("channelSectionResults")) : null;
				r.activities = (obj.has("activityResults")) ? jsonToActivities(obj.getJSONArray("activityResults")) : null;
				r.comments = (obj.has("commentResults")) ? FeedJson.jsonToComments(obj.getJSONArray("commentResults")) : null;
				//get original request
				r.originalRequest = (obj.has("originalRequest")) ? parseRequest(obj.getString("originalRequest")) : null;
			} catch (JSONException e) {
				r = null;
			}
		}

		return (r);
	}

	/**
	 * Always returns an array, empty for null input. An entry whose put throws JSONException is
	 * skipped, and the other entries are still written.
	 */
	private static JSONArray activitiesToJson(ActivityItem[] acs) {
		//define return object
		JSONArray aa = new JSONArray();
		JSONObject obj; //temp object

		if(acs != null) {
			//add the values to the return object
			for(ActivityItem a : acs) {
				obj = new JSONObject();

				try {
					//add values
					obj.put("type", a.type);
					// The byte codes are stored as plain numbers and jsonToActivities narrows them
					// back to bytes.
					obj.put("subType", a.subType);
					obj.put("socialNetworkType", a.socialNetworkType);
					obj.put("recommendationSeedType", a.seedType);
					obj.put("recommendationReason", a.reason);
					obj.put("title", a.title);
					obj.put("channelName", a.channelName);
					obj.put("description", a.description);
					obj.put("groupId", a.groupId);
					obj.put("videoId", a.videoId);
					obj.put("channelId", a.channelId);
					obj.put("playlistId", a.playlistId);
					obj.put("playlistItemId", a.playlistItemId);
					obj.put("recommendationSeedVideoId", a.seedVideoId);
					obj.put("recommendationSeedPlaylistId", a.seedPlaylistId);
					obj.put("recommendationSeedChannelId", a.seedChannelId);
					obj.put("socialAuthor", a.socialAuthor);
					obj.put("socialReferenceURL", a.socialReferenceUrl);
					obj.put("socialImageURL", a.socialImageUrl);
					obj.put("defaultThumb", a.defaultThumb);
					obj.put("mediumThumb", a.mediumThumb);
					obj.put("largeThumb", a.largeThumb);
					obj.put("standardThumb", a.standardThumb);
					obj.put("bannerImage", a.bannerImage);
					//add object to array
					aa.put(obj);
				} catch (JSONException e) {
					//nothing
				}
			}
		}

		return (aa);
	}

	/**
	 * Uses strict getters: a missing key throws, the catch moves on, and that slot keeps the item
	 * as filled up to that key. For example, an entry without title keeps its type, subType and
	 * codes but has null text fields. A non-object entry leaves its slot null. A null array
	 * returns null.
	 */
	private static ActivityItem[] jsonToActivities(JSONArray a) {
		ActivityItem[] r = null;

		if(a != null) {
			final int len = a.length();
			r = new ActivityItem[len];

			for(int i = 0; i < len; i++) {
				try {
					JSONObject obj = a.getJSONObject(i);
					r[i] = new ActivityItem();
					// The five byte codes are read first, so an entry missing only string keys
					// still keeps its type and subType.
					r[i].type = (byte) obj.getInt("type");
					r[i].subType = (byte) obj.getInt("subType");
					r[i].socialNetworkType = (byte) obj.getInt("socialNetworkType");
					r[i].seedType = (byte) obj.getInt("recommendationSeedType");
					r[i].reason = (byte) obj.getInt("recommendationReason");
					r[i].title = obj.getString("title");
					r[i].channelName = obj.getString("channelName");
					r[i].description = obj.getString("description");
					r[i].groupId = obj.getString("groupId");
					r[i].videoId = obj.getString("videoId");
					r[i].channelId = obj.getString("channelId");
					r[i].playlistId = obj.getString("playlistId");
					r[i].playlistItemId = obj.getString("playlistItemId");
					r[i].seedVideoId = obj.getString("recommendationSeedVideoId");
					r[i].seedPlaylistId = obj.getString("recommendationSeedPlaylistId");
					r[i].seedChannelId = obj.getString("recommendationSeedChannelId");
					r[i].socialAuthor = obj.getString("socialAuthor");
					r[i].socialReferenceUrl = obj.getString("socialReferenceURL");
					r[i].socialImageUrl = obj.getString("socialImageURL");
					r[i].defaultThumb = obj.getString("defaultThumb");
					r[i].mediumThumb = obj.getString("mediumThumb");
					r[i].largeThumb = obj.getString("largeThumb");
					r[i].standardThumb = obj.getString("standardThumb");
					r[i].bannerImage = obj.getString("bannerImage");
				} catch (JSONException e) {
					//nothing
				}
			}
		}

		return (r);
	}
}
