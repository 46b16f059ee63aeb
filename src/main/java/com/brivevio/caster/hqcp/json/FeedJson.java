package com.brivevio.caster.hqcp.json;

import android.content.Context;
import android.content.res.Resources;

import com.brivevio.caster.R;
import com.brivevio.caster.youtube.api.YouTubeParser;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities and data containers for converting HQCP feed items and related models to/from JSON.
 */
public final class FeedJson {
    /**
     * channelToJson and jsonToChannel carry every field except profileColorAlt, which keeps its
     * default after a round trip.
     */
    public static final class ChannelInfo {
        public String id;
        public String title;
        public String description = null;
        public String tabletBanner = null;
        public String mobileBanner = null;
        public String channelIconHD = null;
        public boolean showBrowseView = false;
        public String featuredChannelsTitle = null;
        public String[] featuredChannelsUrls = null;
        public String profileColorRaw = null;
        public String profileColorAlt = null;
        public int profileColor = 0;
        public boolean profileSchemeIsDark = false;
        public String subscriberCount = null;

    }

    /**
     * commentsToJson does not write isPinned or isEdited, so both read back as false from
     * jsonToComments.
     */
    public static final class Comment{
        public String parentId = null;
        public String commentId = null;
        public String channelId = null;
        public String videoId = null;
        public String replyCount = null;
        public String authorName = null;
        public String authorProfileUrl = null;
        public String likeCount = null;
        public String commentBody = null;
        public String timestamp;
        public boolean canReply = false;
        public boolean isPinned = false;
        public boolean isEdited = false;
    }

    /**
     * A feed section and its items.
     * */
    public static final class Section {
        // section type
        public byte type;
        // display style
        public byte style;
        // title of the section
        public String title;
        public String channelId;
        // playlist ids of the section
        public String[] playlists;
        // channel ids of the section
        public String[] channels;
        /**
         * expanded, hidden, items and selected are not written by sectionsToJson, so after
         * jsonToSections they hold their defaults (false, false, null, false).
         */
        public boolean expanded = false;
        public boolean hidden = false;
        // objects within the section
        public MediaItem[] items;
        public boolean selected = false;
    }

    /**
     * A media item such as a video, playlist, channel or user.
     * */
    public static class MediaItem{
        /**
         * mediaToJson does not write imageUrl, isPlaceholder, isSelected, extra or mode, so these
         * come back as defaults from jsonToMedia.
         */
        public byte type;
        public byte subType;
        public byte tertiaryType;
        /**
         * jsonToMedia uses the same 50 when the key is missing; keep the two values equal.
         */
        public byte privacy = 50;
        public String videoId;
        public String playlistId;
        public String playlistItemId;
        public String channelId;
        public String subscriptionId;
        public String title;
        public String subtitle;
        public String description;
        public String duration;
        public String date;
        public String channelName;
        public String defaultThumb;
        public String mediumThumb;
        public String largeThumb;
        public String imageUrl;
        public String bannerImage;
        public String viewCount;
        public String likeCount;
        public String dislikeCount;
        public String subscriberCount;
        public int playlistItemCount;
        public String subscriptionVideoCount;
        public String userName;
        public String userId;
        public String userLocation;
        public String userBio;
        public String userPicture;
        public boolean isFavourite = false;
        public boolean isPlaceholder = false;
        public boolean isSelected = false;
        public String extra;
        public byte mode;
    }

    /**
     * Holds the state of a media view.
     * */
    public static final class ViewState {
        public MediaItem primaryItem;
        public MediaItem secondaryItem;
        public String token;
        public byte state;
        public Comment comment;
        public boolean isLoaded = false;
        public boolean isError = false;
    }

    /**
     * A pair of strings, such as a category id (label) and its title (value).
     */
    public static final class TextPair {
        public String label;
        public String value;
    }

    /**
     * Represents a rendered activity row including icon resource and display text.
     */
    public static final class ActivityDisplay {
        public int iconRes;
        public String text;
    }

    /**
     * Format a count string with a label resource.
     * @param context app context
     * @param valueString raw numeric string
     * @param type 1 for views, 2 for subscribers, 3 for likes, 5 for videos
     * @return formatted string or null
     */
    public static String formatCount(Context context, String valueString, byte type) {

        // the place holder
        String formatted = null;
        // the value
        int value = 0;

        // parse value
        try {
            // Null, non-numeric or out-of-int-range input throws and is caught, so value stays 0
            // and the method returns null. For example, "3000000000" exceeds Integer.MAX_VALUE.
            value = Integer.parseInt(valueString);
        } catch (Exception ignored) {
        }

        // pick string
        if (value > 0) {
            // string id
            int stringId = 0;
            // pick which string to use
            if (type == 1) {
                // Only types 1, 2, 3 and 5 have a label. Any other type, including 4, keeps
                // stringId at 0 and returns null.
                stringId = R.string.count_views;
                // sub count string
            } else if (type == 2) {
                stringId = R.string.count_subscribers;
                // likecount string
            } else if (type == 3) {
                stringId = R.string.count_likes;
                // video count string
            } else if (type == 5) {
                stringId = R.string.count_videos;
            }

            // string found, process item count
            if (stringId != 0) {
                // make the string fancy
                NumberFormat formatter = NumberFormat.getInstance();
                // set and return
                formatted = context.getResources().getString(stringId, formatter.format(value));
            }
        }

        // Returns null for zero, negative or unparseable counts. Otherwise returns the label with
        // the number grouped for the default locale, e.g. 1234567 becomes 1,234,567 in an English
        // locale.
        return formatted;
    }

    /**
     * Converts an array of strings to a JSON array.
     * @param strings input values
     * @return JSON array or null
     */
    private static JSONArray toJsonArray(String[] strings) {
        // A null input throws in the for-each and the catch turns it into null, not an empty
        // array. The caller then writes null, which drops the key.
        try {
            // the array
            JSONArray array = new JSONArray();
            // loop and add items
            for (String string : strings) {
                // add
                array.put(string);
            }
            return array;
            // on exception return null
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Converts a JSON array into a string array.
     * @param array JSON array
     * @return string array or null
     */
    private static String[] toStringArray(JSONArray array) {

        // The array must be non-null, because only JSONException is caught here. Callers pass
        // arrays from getJSONArray.
        try {
            String[] strings = null;

            int size = array.length();
            strings = new String[size];
            for (int i = 0; i < size; i++) {
                strings[i] = array.getString(i);
            }

            // An empty JSON array gives an empty string array, not null.
            return strings;
        } catch (JSONException ignored) {
            // One bad element makes the whole result null, not just that entry.
            return null;
        }
    }

    /* JSON Methods */

    /**
     * Converts comments to a JSON array.
     * @param comments comments to convert
     * @return JSON array or null
     */
    public static JSONArray commentsToJson(Comment[] comments){

        if (comments != null) {
            try {
                // create array
                JSONArray array = new JSONArray();

                // loop through keys and add to array
                for (Comment comment : comments) {
                    // Null entries are skipped, so the output can be shorter than the input and
                    // indexes do not line up.
                    if (comment != null) {
                        // populate data
                        JSONObject object = new JSONObject();
                        // JSONObject.put with a null value removes the key. jsonToComments then
                        // sees the key as missing and reads null back.
                        object.put("parentId", comment.parentId);
                        object.put("commentId", comment.commentId);
                        object.put("channelId", comment.channelId);
                        object.put("videoId", comment.videoId);
                        object.put("canReply", comment.canReply);
                        object.put("replyCount", comment.replyCount);
                        object.put("authorName", comment.authorName);
                        object.put("authorProfileUrl", comment.authorProfileUrl);
                        object.put("likeCount", comment.likeCount);
                        object.put("commentBody", comment.commentBody);
                        object.put("timestamp", comment.timestamp);

                        array.put(object);
                    }
                }

                // An empty input gives an empty array. Only a null input or a JSONException gives
                // null.
                return array;
            } catch (JSONException ignored) {
            }


        }

        return null;
    }

    /**
     * Converts a JSON array into comments.
     * @param array JSON array
     * @return comments array or null
     */
    public static Comment[] jsonToComments(JSONArray array) {
        if (array != null) {
            // target object
            Comment[] comments = null;
            // obj ref placeholder
            JSONObject object;
            // get the array length
            int size = array.length();
            // create comment array
            comments = new Comment[size];
            // loop through objects
            for (int i = 0; i < size; i++) {
                // A failure on any element returns null for the whole array and throws away the
                // comments already read.
                try {
                    object = array.getJSONObject(i);
                    // init temp comment
                    comments[i] = new Comment();
                    // get all the data and save it to the comment
                    comments[i].parentId = object.has("parentId") ? object.getString("parentId") : null;
                    comments[i].commentId = object.has("commentId") ? object.getString("commentId") : null;
                    comments[i].channelId = object.has("channelId") ? object.getString("channelId") : null;
                    comments[i].videoId = object.has("videoId") ? object.getString("videoId") : null;
                    // canReply is false when the key is absent, matching the field default.
                    comments[i].canReply = object.has("canReply") && object.getBoolean("canReply");
                    comments[i].replyCount = object.has("replyCount") ? object.getString("replyCount") : null;
                    comments[i].authorName = object.has("authorName") ? object.getString("authorName") : null;
                    comments[i].authorProfileUrl = object.has("authorProfileUrl") ? object.getString("authorProfileUrl") : null;
                    comments[i].likeCount = object.has("likeCount") ? object.getString("likeCount") : null;
                    comments[i].commentBody = object.has("commentBody") ? object.getString("commentBody") : null;
                    comments[i].timestamp = object.has("timestamp") ? object.getString("timestamp") : null;
                } catch (JSONException ignored) {
                    return null;
                }
            }

            return comments;
        } else {
            return null;
        }
    }

    /**
     * Converts sections to a JSON array.
     * @param sections sections to convert
     * @return JSON array or null
     */
    public static JSONArray sectionsToJson(Section[] sections){
        // A null input or a null element throws inside the try and the method returns null.
        try{
            // create array
            JSONArray array = new JSONArray();

            // loop through keys and add to array
            for (Section section : sections) {
                // populate data
                JSONObject object = new JSONObject();
                // type and style are stored as ints, and jsonToSections casts them back to byte.
                object.put("type", section.type);
                object.put("style", section.style);
                object.put("title", section.title);
                object.put("channelId", section.channelId);
                // A null list becomes null from toJsonArray, and put then drops the key, so
                // jsonToSections reads the list back as null.
                object.put("playlists", FeedJson.toJsonArray(section.playlists));
                object.put("channels", FeedJson.toJsonArray(section.channels));

                array.put(object);
            }

            return array;
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Converts a JSON array into sections.
     * @param array JSON array
     * @return section array or null
     */
    public static Section[] jsonToSections(JSONArray array){

        if (array != null) {
            try {
                JSONObject object;
                Section[] sections;

                int size = array.length();
                sections = new Section[size];

                // loop through objects
                for (int i = 0; i < size; i++) {
                    // A non-object element throws here, and the outer catch turns the whole result
                    // into null.
                    object = array.getJSONObject(i);

                    if (object != null) {
                        // create section
                        sections[i] = new Section();
                        // populate object
                        sections[i].type = object.has("type") ? (byte) object.getInt("type") : 0;
                        // The byte cast wraps values above 127, e.g. a stored 200 reads back as
                        // -56. The same applies to type.
                        sections[i].style = object.has("style") ? (byte) object.getInt("style") : 0;
                        sections[i].title = object.has("title") ? object.getString("title") : null;
                        sections[i].channelId = object.has("channelId") ? object.getString("channelId") : null;
                        // If toStringArray fails on a bad element, only this list is null and the
                        // rest of the section is kept.
                        sections[i].playlists = object.has("playlists") ? FeedJson.toStringArray(object.getJSONArray("playlists")) : null;
                        sections[i].channels = object.has("channels") ? FeedJson.toStringArray(object.getJSONArray("channels")) : null;
                    }
                }

                return sections;
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Converts channel info to JSON.
     * @param cInfo channel info
     * @return JSON object or null
     */
    public static JSONObject channelToJson(ChannelInfo cInfo) {

        // cInfo must be non-null, because only JSONException is caught here.
        try {
            // new json object
            JSONObject object = new JSONObject();
            // ids
            object.put("id", cInfo.id);
            object.put("title", cInfo.title);
            object.put("description", cInfo.description);
            // urls
            object.put("tabletBanner", cInfo.tabletBanner);
            object.put("mobileBanner", cInfo.mobileBanner);
            object.put("showBrowseView", cInfo.showBrowseView);
            object.put("featuredChannelsTitle", cInfo.featuredChannelsTitle);
            object.put("channelIconHD", cInfo.channelIconHD);
            // create array
            JSONArray array = new JSONArray();
            // A null URL list is written as an empty array, so jsonToChannel returns an empty
            // array, not null.
            if (cInfo.featuredChannelsUrls != null) {
                for (String url : cInfo.featuredChannelsUrls) {
                    array.put(url);
                }
            }
            // add url array
            object.put("featuredChannelsUrls", array);
            // profile info
            object.put("profileColorRaw", cInfo.profileColorRaw);
            // profileColorAlt is not written. Only the raw colour, the colour int and the scheme
            // flag are stored.
            object.put("profileColor", cInfo.profileColor);
            object.put("profileSchemeIsDark", cInfo.profileSchemeIsDark);
            object.put("subscriberCount", cInfo.subscriberCount);

            return object;
        } catch (JSONException ignored) {
        }

        return null;
    }

    /**
     * Converts JSON into channel info.
     * @param root channel JSON object
     * @return channel info or null
     */
    public static ChannelInfo jsonToChannel(JSONObject root) {

        // A null root returns null. A malformed value in any field also returns null, through the
        // catch.
        if (root != null) {
            try {
                // init object
                ChannelInfo info = new ChannelInfo();
                // ids
                info.id = root.has("id") ? root.getString("id") : null;
                info.title = root.has("title") ? root.getString("title") : null;
                info.description = root.has("description") ? root.getString("description") : null;
                // banners
                info.tabletBanner = root.has("tabletBanner") ? root.getString("tabletBanner") : null;
                info.mobileBanner = root.has("mobileBanner") ? root.getString("mobileBanner") : null;
                info.showBrowseView = root.has("showBrowseView") && root.getBoolean("showBrowseView");
                info.featuredChannelsTitle = root.has("featuredChannelsTitle") ? root.getString("featuredChannelsTitle") : null;
                info.channelIconHD = root.has("channelIconHD") ? root.getString("channelIconHD") : null;
                // get channel urls
                JSONArray array = root.has("featuredChannelsUrls") ? root.getJSONArray("featuredChannelsUrls") : null;
                if (array != null) {
                    // get length
                    int size = array.length();
                    // init array
                    info.featuredChannelsUrls = new String[size];
                    // loop through
                    for (int i = 0; i < size; i++) {
                        info.featuredChannelsUrls[i] = array.getString(i);
                    }
                }
                // profile info
                info.profileColorRaw = root.has("profileColorRaw") ? root.getString("profileColorRaw") : null;
                // profileColor is 0 when the key is absent, the same as the field default.
                info.profileColor = root.has("profileColor") ? root.getInt("profileColor") : 0;
                // check for dark mode
                info.profileSchemeIsDark = root.has("profileSchemeIsDark") && root.getBoolean("profileSchemeIsDark");
                info.subscriberCount = root.has("subscriberCount") ? root.getString("subscriberCount") : null;

                return info;
            } catch (JSONException ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Converts a media item to JSON.
     * @param item media item
     * @return JSON object or null
     */
    public static JSONObject mediaToJson(MediaItem item){

        if (item != null) {
            // Null string fields are dropped by put, so each one reads back as null through its
            // has() check.
            try {
                // new json object
                JSONObject object = new JSONObject();
                // ids
                object.put("type", item.type);
                // The byte fields are stored as ints, and jsonToMedia casts them back to byte.
                object.put("subType", item.subType);
                object.put("tertiaryType", item.tertiaryType);
                // privacy is always written, so the default of 50 in jsonToMedia only applies when
                // the key is missing.
                object.put("privacy", item.privacy);
                object.put("videoId", item.videoId);
                object.put("playlistId", item.playlistId);
                object.put("playlistItemId", item.playlistItemId);
                object.put("channelId", item.channelId);
                object.put("subscriptionId", item.subscriptionId);
                // titles
                object.put("title", item.title);
                object.put("subtitle", item.subtitle);
                object.put("description", item.description);
                object.put("duration", item.duration);
                object.put("date", item.date);
                // channel name and images
                object.put("channelName", item.channelName);
                object.put("defaultThumb", item.defaultThumb);
                object.put("mediumThumb", item.mediumThumb);
                object.put("largeThumb", item.largeThumb);
                object.put("bannerImage", item.bannerImage);
                // stats
                object.put("viewCount", item.viewCount);
                object.put("likeCount", item.likeCount);
                object.put("dislikeCount", item.dislikeCount);
                object.put("subscriberCount", item.subscriberCount);
                // playlistItemCount is a primitive and is always written. A missing key reads back
                // as 0.
                object.put("playlistItemCount", item.playlistItemCount);
                object.put("subscriptionVideoCount", item.subscriptionVideoCount);
                // user info
                object.put("userName", item.userName);
                object.put("isFavourite", item.isFavourite);
                // extended user info
                object.put("userId", item.userId);
                object.put("userLocation", item.userLocation);
                object.put("userBio", item.userBio);
                object.put("userPicture", item.userPicture);

                return object;
            } catch (JSONException ignored) {
            }
        }

        return null;
    }

    /* Object Methods */

    /**
     * Converts YouTube activity item data into a media item.
     * @param item activity item
     * @return media item or null
     */
    public static MediaItem youtubeToMedia(YouTubeParser.ActivityItem item) {
        // new media item
        if (item != null) {
            // object to return
            MediaItem object = new MediaItem();
            // get data
            object.type = item.subType;
            object.channelId = item.channelId;
            object.channelName = item.channelName;
            object.defaultThumb = item.defaultThumb;
            object.description = item.description;
            object.largeThumb = item.largeThumb;
            object.mediumThumb = item.mediumThumb;
            object.playlistId = item.playlistId;
            object.playlistItemId = item.playlistItemId;
            // type and subType are crossed over from the activity item: subType takes item.type,
            // while type and tertiaryType both take item.subType.
            object.subType = item.type;
            object.tertiaryType = item.subType;
            object.title = item.title;
            object.videoId = item.videoId;

            return object;
        }

        return null;
    }

    /**
     * Converts a JSON object to a media item.
     * @param item JSON object
     * @return media item or null
     */
    public static MediaItem jsonToMedia(JSONObject item){

        // item must be non-null, because only a JSONException returns null here.
        try{
            // new object
            MediaItem object = new MediaItem();
            // The byte cast wraps stored values above 127, e.g. 130 reads back as -126.
            object.type = item.has("type") ? (byte) item.getInt("type") : 0;
            object.subType = item.has("subType") ? (byte) item.getInt("subType") : 0;
            object.tertiaryType = item.has("tertiaryType") ? (byte) item.getInt("tertiaryType") : 0;
            // A missing privacy falls back to 50, the same as the MediaItem field default.
            object.privacy = item.has("privacy") ? (byte) item.getInt("privacy") : (byte) 50;
            object.videoId = item.has("videoId") ? item.getString("videoId") : null;
            object.playlistId = item.has("playlistId") ? item.getString("playlistId") : null;
            object.playlistItemId = item.has("playlistItemId") ? item.getString("playlistItemId") : null;
            object.channelId = item.has("channelId") ? item.getString("channelId") : null;
            object.subscriptionId = item.has("subscriptionId") ? item.getString("subscriptionId") : null;
            // titles
            object.title = item.has("title") ? item.getString("title") : null;
            object.subtitle = item.has("subtitle") ? item.getString("subtitle") : null;
            object.description = item.has("description") ? item.getString("description") : null;
            object.duration = item.has("duration") ? item.getString("duration") : null;
            object.date = item.has("date") ? item.getString("date") : null;
            // channel name and images
            object.channelName = item.has("channelName") ? item.getString("channelName") : null;
            object.defaultThumb = item.has("defaultThumb") ? item.getString("defaultThumb") : null;
            object.mediumThumb = item.has("mediumThumb") ? item.getString("mediumThumb") : null;
            object.largeThumb = item.has("largeThumb") ? item.getString("largeThumb") : null;
            object.bannerImage = item.has("bannerImage") ? item.getString("bannerImage") : null;
            // stats
            object.viewCount = item.has("viewCount") ? item.getString("viewCount") : null;
            object.likeCount = item.has("likeCount") ? item.getString("likeCount") : null;
            object.dislikeCount = item.has("dislikeCount") ? item.getString("dislikeCount") : null;
            object.subscriberCount = item.has("subscriberCount") ? item.getString("subscriberCount") : null;
            object.playlistItemCount = item.has("playlistItemCount") ? item.getInt("playlistItemCount") : 0;
            object.subscriptionVideoCount = item.has("subscriptionVideoCount") ? item.getString("subscriptionVideoCount") : null;
            // user info
            object.userName = item.has("userName") ? item.getString("userName") : null;
            object.isFavourite = item.has("isFavourite") && item.getBoolean("isFavourite");
            // extended user info
            object.userId = item.has("userId") ? item.getString("userId") : null;
            object.userLocation = item.has("userLocation") ? item.getString("userLocation") : null;
            object.userBio = item.has("userBio") ? item.getString("userBio") : null;
            object.userPicture = item.has("userPicture") ? item.getString("userPicture") : null;

            return object;
        } catch(JSONException e){
            return null;
        }
    }

    /* Utility Methods */

    /**
     * Builds the display text and icon for an activity item.
     * @param context app context
     * @param item activity item
     * @return activity display model
     */
    public static ActivityDisplay buildActivityDisplay(Context context, YouTubeParser.ActivityItem item) {
        ActivityDisplay display = new ActivityDisplay();
        String text = null;
        // context and item must both be non-null. A type outside 1 to 11 leaves iconRes at 0 and
        // text null.
        Resources resources = context.getResources();
        // activity
        if (item.type == 1) {
            // Only type 1 takes its icon from the subtype. Every other branch uses a fixed
            // drawable.
            display.iconRes = iconForType(item.subType);
            // posted reference
            text = resources.getString(R.string.name_posted_resource,
                    (item.channelName == null) ? "" : item.channelName, item.title);
            // channel
        } else if (item.type == 2) {
            display.iconRes = R.drawable.vector_channel;
            text = resources.getString(R.string.resource_added_to_name,
                    (item.title == null) ? "" : item.title,
                    (item.channelName == null) ? "" : item.channelName);
            // comment
        } else if (item.type == 3) {
            display.iconRes = R.drawable.vector_comment;
            text = resources.getString(R.string.name_commented_on_resource,
                    (item.channelName == null) ? "" : item.channelName,
                    (item.title == null) ? "" : item.title);
            // favourite
        } else if (item.type == 4) {
            display.iconRes = R.drawable.vector_favourite_outline;
            text = resources.getString(R.string.name_added_resource_to_their_favourites,
                    (item.channelName == null) ? "" : item.channelName,
                    (item.title == null) ? "" : item.title);
            // liked
        } else if ((item.type == 5) ||
                (item.type == 11)) {
            // Types 5 and 11 share the liked text and icon.
            text = resources.getString(R.string.name_liked_resource,
                    (item.channelName == null) ? "" : item.channelName,
                    (item.title == null) ? "" : item.title);
            display.iconRes = R.drawable.vector_like;
            // playlist
        } else if (item.type == 6) {
            display.iconRes = R.drawable.vector_playlist;
            // Type 6 reuses the posted text of type 1 but shows the playlist icon.
            text = resources.getString(R.string.name_posted_resource,
                    (item.channelName == null) ? "" : item.channelName,
                    (item.title == null) ? "" : item.title);
            // recommended
        } else if (item.type == 7) {
            // Recommendations reuse the like icon with their own text.
            display.iconRes = R.drawable.vector_like;
            text = resources.getString(R.string.name_recommends_resource,
                    (item.channelName == null) ? "" : item.channelName,
                    (item.title == null) ? "" : item.title);
            // share
        } else if (item.type == 8) {
            display.iconRes = R.drawable.vector_share;
            text = resources.getString(R.string.name_shared_resource,
                    (item.channelName == null) ? "" : item.channelName,
                    (item.title == null) ? "" : item.title);
            // subscribe
        } else if (item.type == 9) {
            display.iconRes = R.drawable.vector_add;
            text = resources.getString(R.string.name_subscribed_to,
                    (item.channelName == null) ? "" : item.channelName,
                    (item.title == null) ? "" : item.title);
            // new upload
        } else if (item.type == 10) {
            display.iconRes = R.drawable.vector_media_play_circle;
            text = resources.getString(R.string.name_added_resource,
                    (item.channelName == null) ? "" : item.channelName,
                    (item.title == null) ? "" : item.title);
        }

        display.text = text;
        return display;
    }

    /**
     * Chooses a thumbnail URL based on width.
     * @param width desired width in pixels
     * @param item media item
     * @return thumbnail url or null
     */
    public static String pickThumbnail(int width, MediaItem item) {
        if (item != null) {
            // A width of 320 or more uses a non-empty medium thumbnail. Otherwise the result is
            // defaultThumb, which may be null. For example, width 300 always gets defaultThumb.
            if ((width >= 320) && (item.mediumThumb != null) && (item.mediumThumb.length() > 0)) {
                return item.mediumThumb;
            } else {
                return item.defaultThumb;
            }
        }

        return null;
    }

    /**
     * Gets the icon for an activity subtype.
     * @param subType activity subtype
     * @return drawable res id
     */
    private static int iconForType(byte subType) {
        if (subType == 3) {
            return R.drawable.vector_media_play_circle;
        } else {
            // Every subtype except 3 maps to R.drawable.trans.
            return R.drawable.trans;
        }
    }
}
