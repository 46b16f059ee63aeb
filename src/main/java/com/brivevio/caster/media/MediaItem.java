/*
 * Holds one media entry of any kind and converts it to and from the gallery, video, music, feed
 * and Vimeo item types and JSON, one field at a time. The group byte says which kind an item is:
 * converters set it (0 for videos, 17 for gallery images, 14 and 15 for Vimeo, 7 to 16 for feed
 * entries), and isAvailable and toHqcpEntry branch on it. toJson and fromJson recurse through
 * members, so a nested list is written and read as a tree. Single-item converters return null for
 * null input; array helpers differ on empty input, as noted on each.
 */
package com.brivevio.caster.media;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.brivevio.caster.R;
import com.brivevio.caster.gallery.GalleryLoader;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Media Item</h1>
 * <p>
 *     Holds any kind of media object used throughout the application.
 *     A media item can contain a list of items.
 * </p>
 */
public final class MediaItem {

    /**
     * Private, so it moves only through the music item conversions and JSON.
     */
    private byte sortTag;
    /**
     * Kind of item and which branch isAvailable and toHqcpEntry take; see the overview for the
     * values set here.
     */
    public byte group;
    public String displayName;
    public String path;
    public String thumb;
    public String thumbHD;
    public long created;
    public long id;
    /**
     * Carries the bucket id in the video and gallery conversions.
     */
    public String altId;
    public String secondary;
    public String duration;
    public String artist;
    public String album;
    public long albumId;
    /**
     * Becomes flags in music items and kind in video items; fromJson needs this key and rejects
     * the whole object without it.
     */
    public byte sourceType;
    /**
     * Child items, written recursively by toJson; fromJson sets an empty array when the key is
     * absent, so a parsed item never has null here.
     */
    public MediaItem[] members;
    public String hqcpChannelName;
    /**
     * Set only by fromHqcpEntry and fromJson and read back by toHqcpEntry and toJson.
     */
    private String hqcpDescription;
    public int mediaWidth;
    public int mediaHeight;

    /**
     * uri, label, tag, kind, selected, pinned and played are not written by toJson, so a JSON
     * round trip resets them to defaults.
     */
    public Uri uri;
    public String label;
    public int proxyType;
    public Object tag;
    public byte kind;
    public boolean selected = false;
    public boolean pinned = false;
    // set once a folder or album member has been played from the queue
    public boolean played = false;
    public boolean isFavourite;
    public long fileSize;

    /**
     * Returns id when it is non-zero, else the hash of path, else the hash of uri, else 0 (also
     * for a null item); a path or uri hash is an int widened to long.
     */
    public static long stableKey(final MediaItem item) {
        long key = 0L;
        if (item != null) {
            if (item.id != 0) {
                key = item.id;
            } else if (item.path != null)  {
                key = item.path.hashCode();
            } else if (item.uri != null) {
                key = item.uri.hashCode();
            }
        }
        return key;
    }

    /**
     * Returns false for a null context or item; groups 0, 2 and 17 need an existing file, 1 needs
     * videos in the bucket named by path, 3 to 6 need a positive count from the matching music
     * query with showLessons passed on, and any other group (feed and Vimeo entries) counts as
     * available without a check.
     */
    public static boolean isAvailable(final Context context, final MediaItem item, final boolean showLessons) {
        if (context != null && item != null) {
            switch (item.group) {
                case 0:
                case 2:
                case 17:
                    // items backed by a local file
                    return item.path != null && item.path.length() > 0 && new File(item.path).exists();
                case 1:
                    // The path is the bucket identifier here, and an empty path is rejected before
                    // the query runs.
                    return item.path != null && item.path.length() > 0 && VideoQuery.countBucketVideos(context, item.path) > 0;
                case 3:
                    return MediaQueries.countAlbumSongs(context, item.id, showLessons) > 0;
                case 4:
                    return MediaQueries.countArtistAlbums(context, item.id, showLessons) > 0;
                case 5:
                    return MediaQueries.countPlaylistSongs(context, item.id, showLessons) > 0;
                case 6:
                    return MediaQueries.countGenreSongs(context, item.id, showLessons) > 0;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty array, when the input is null or empty; null elements map to null
     * entries.
     */
    public static MediaItem[] fromVimeoLinks(final VimeoJsonParser.UserProfile[] items) {
        MediaItem[] media = null;
        if (items != null && items.length > 0) {
            final int len = items.length;
            media = new MediaItem[len];
            for (int i = 0; i < len; i++) {
                media[i] = fromVimeoLink(items[i]);
            }
        }
        return media;
    }

    /**
     * Same null and empty rules as fromVimeoLinks.
     */
    public static MediaItem[] fromVimeoGroups(final VimeoJsonParser.GroupDetails[] items) {
        MediaItem[] media = null;
        if (items != null && items.length > 0) {
            final int len = items.length;
            media = new MediaItem[len];
            for (int i = 0; i < len; i++) {
                media[i] = fromVimeoGroup(items[i]);
            }
        }
        return media;
    }

    /**
     * Copies the array into a list, since subList(0, len) spans the whole array, then delegates;
     * an empty array gives null, while fromHqcpList on an empty list gives an empty array.
     */
    public static MediaItem[] fromHqcpEntries(final Resources res, final FeedJson.MediaItem[] items, final byte feedType) {
        MediaItem[] media = null;
        if (items != null && items.length > 0) {
            final int len = items.length;
            final ArrayList<FeedJson.MediaItem> feed = new ArrayList<>(len);
            feed.addAll(Arrays.asList(items).subList(0, len));
            media = MediaItem.fromHqcpList(res, feed, feedType);
        }
        return media;
    }

    public static MediaItem[] fromHqcpList(final Resources res, final ArrayList<FeedJson.MediaItem> items, final byte feedType) {
        MediaItem[] media = null;
        if (items != null) {
            final int len = items.size();
            media = new MediaItem[len];
            for (int i = 0; i < len; i++) {
                media[i] = fromHqcpEntry(res, items.get(i), feedType);
            }
        }
        return media;
    }

    /**
     * Returns null unless both item and res are given. feedType 0 picks groups 9, 8 and 7 for
     * types 1, 2 and 3; any other feedType picks 13, 16 and 12. An entry of any other type keeps
     * only its thumbs, channel name and description, with group 0 and a null path, so isAvailable
     * reports it unavailable.
     */
    public static MediaItem fromHqcpEntry(final Resources res, final FeedJson.MediaItem item, final byte feedType) {
        MediaItem media = null;
        if (item != null && res != null) {
            media = new MediaItem();
            media.hqcpChannelName = item.channelName;
            media.hqcpDescription = item.description;
            // Prefers the large thumb and falls back to the medium one.
            media.thumbHD = item.largeThumb != null ? item.largeThumb : item.mediumThumb;
            media.thumb = item.defaultThumb;
            if (item.type == 1) {
                media.group = feedType == 0 ? (byte) 9 : (byte) 13;
                media.path = item.channelId;
                media.displayName = item.channelName != null ? item.channelName : item.title;
                media.secondary = item.subscriberCount;
            } else if (item.type == 2) {
                media.group = feedType == 0 ? (byte) 8 : (byte) 16;
                media.path = item.userId;
                media.displayName = item.title;
                // Formats the playlist item count as text into the count_videos string.
                media.secondary = res.getString(R.string.count_videos, Integer.toString(item.playlistItemCount));
            } else if (item.type == 3) {
                media.group = feedType == 0 ? (byte) 7 : (byte) 12;
                media.path = item.videoId;
                media.displayName = item.title;
                // Falls back to the channel name, then to the view count.
                media.secondary = item.subtitle != null ? item.subtitle : (item.channelName != null ? item.channelName : item.viewCount);
            }
        }
        return media;
    }

    private static MediaItem fromVimeoLink(final VimeoJsonParser.UserProfile item) {
        MediaItem media = null;
        if (item != null) {
            media = new MediaItem();
            media.thumbHD = item.portraitLarge;
            media.thumb = item.portrait;
            media.group = 14;
            media.path = item.id;
            media.displayName = item.name;
            media.secondary = item.bio;
        }
        return media;
    }

    private static MediaItem fromVimeoGroup(final VimeoJsonParser.GroupDetails item) {
        MediaItem media = null;
        if (item != null) {
            media = new MediaItem();
            media.thumbHD = item.largeThumb;
            media.thumb = item.defaultThumb;
            media.group = 15;
            media.path = item.id;
            media.displayName = item.name;
            media.secondary = item.description;
        }
        return media;
    }

    /**
     * Reverses fromHqcpEntry for the groups that have a feed type; the thumb fields set first are
     * overwritten in the final branch.
     */
    public static FeedJson.MediaItem toHqcpEntry(final MediaItem item) {
        FeedJson.MediaItem media = null;
        if (item != null) {
            media = new FeedJson.MediaItem();
            media.channelName = item.hqcpChannelName;
            media.description = item.hqcpDescription;
            media.largeThumb = item.thumbHD;
            // MediaItem keeps only two sizes, so the HD thumb fills both the large and medium
            // slots.
            media.mediumThumb = item.thumbHD;
            media.defaultThumb = item.thumb;
            if (item.group == 9 ||
                item.group == 13) {
                media.type = 1;
                media.channelId = item.path;
                // Overrides the channel name copied at the top with the display name, which
                // fromHqcpEntry took from the channel name when present.
                media.channelName = item.displayName;
            } else if (item.group == 8) {
                media.type = 2;
                media.userId = item.path;
                media.title = item.displayName;
            } else if (item.group == 7 ||
                       item.group == 12) {
                media.type = 3;
                media.videoId = item.path;
                media.title = item.displayName;
                media.subtitle = item.secondary;
            } else { // any other group
                media.title = item.displayName;
                media.defaultThumb = item.thumb;
                media.mediumThumb = item.thumb;
                media.largeThumb = item.thumb;
            }
        }
        return media;
    }

    /**
     * Maps group to type, sourceType to flags, displayName to title and secondary to subtitle;
     * fromMusicItem reverses each mapping, so these fields survive a round trip.
     */
    public static MediaQueries.MediaItem toMusicItem(final MediaItem item) {
        MediaQueries.MediaItem media = null;
        if (item != null) {
            media = new MediaQueries.MediaItem();
            media.type = item.group;
            media.album = item.album;
            media.albumId = item.albumId;
            media.artist = item.artist;
            media.duration = item.duration;
            media.mediaId = item.id;
            media.path = item.path;
            media.title = item.displayName;
            media.subtitle = item.secondary;
            media.sortTag = item.sortTag;
            media.flags = item.sourceType;
            media.thumb = item.thumb;
            media.proxyType = item.proxyType;
            media.isFavourite = item.isFavourite;
            media.fileSize = item.fileSize;
        }
        return media;
    }

    public static MediaItem fromMusicItem(final MediaQueries.MediaItem item) {
        MediaItem media = null;
        if (item != null) {
            media = new MediaItem();
            media.album = item.album;
            media.albumId = item.albumId;
            media.secondary = item.subtitle;
            media.artist = item.artist;
            media.duration = item.duration;
            media.group = item.type;
            media.id = item.mediaId;
            media.path = item.path;
            media.displayName = item.title;
            media.sortTag = item.sortTag;
            media.sourceType = item.flags;
            media.thumb = item.thumb;
            media.proxyType = item.proxyType;
            media.isFavourite = item.isFavourite;
            media.fileSize = item.fileSize;
        }
        return media;
    }

    /**
     * Maps duration to label, proxyType to flags, sourceType to kind and altId to bucketId;
     * fromVideoItem reverses them.
     */
    public static VideoQuery.Video toVideoItem(final MediaItem item) {
        VideoQuery.Video media = null;
        if (item != null) {
            media = new VideoQuery.Video();
            media.bucketId = item.altId;
            media.label = item.duration;
            media.flags = item.proxyType;
            media.kind = item.sourceType;
            media.dateTaken = item.created;
            media.thumbPath = item.thumb;
            media.path = item.path;
            media.videoId = item.id;
            media.fileName = item.displayName;
            media.width = item.mediaWidth;
            media.height = item.mediaHeight;
            media.size = item.fileSize;
        }
        return media;
    }

    public static MediaItem fromVideoItem(final VideoQuery.Video item) {
        MediaItem media = null;
        if (item != null) {
            media = new MediaItem();
            media.altId = item.bucketId;
            // Group 0 makes isAvailable check that the file at path exists.
            media.group = 0;
            media.duration = item.label;
            media.proxyType = item.flags;
            media.sourceType = item.kind;
            media.created = item.dateTaken;
            media.thumb = item.thumbPath;
            media.path = item.path;
            media.id = item.videoId;
            media.displayName = item.fileName;
            media.mediaWidth = item.width;
            media.mediaHeight = item.height;
            media.fileSize = item.size;
        }
        return media;
    }

    public static GalleryLoader.ImageItem toGalleryItem(final MediaItem item) {
        GalleryLoader.ImageItem media = null;
        if (item != null) {
            media = new GalleryLoader.ImageItem();
            media.id = item.id;
            media.bucketId = item.altId;
            // Falls back to the display name when there is no path.
            media.path = item.path != null ? item.path : item.displayName;
            media.thumbnailPath = item.thumb;
            media.dateTaken = item.created;
            media.size = item.fileSize;
        }
        return media;
    }

    /**
     * Builds a group 17 item whose display name is the last path segment, so "/sdcard/DCIM/a.jpg"
     * gives "a.jpg"; a null or empty path gives an empty name.
     */
    public static MediaItem fromGalleryItem(final GalleryLoader.ImageItem item) {
        MediaItem media = null;
        if (item != null) {
            media = new MediaItem();
            media.sourceType = 0;
            media.group = 17;
            media.id = item.id;
            media.altId = item.bucketId;
            media.path = item.path;
            media.thumb = item.thumbnailPath;
            media.displayName = item.path != null && item.path.length() > 0 ? new File(item.path).getName() : "";
            media.created = item.dateTaken;
            media.fileSize = item.size;
        }
        return media;
    }

    /**
     * A null array yields an empty JSON array, so every written item has a members key.
     */
    private static JSONArray toJsonArray(final MediaItem[] items) {
        final JSONArray array = new JSONArray();
        if (items != null) {
            for (final MediaItem item : items) {
                array.put(toJson(item));
            }
        }
        return array;
    }

    /**
     * Returns an empty array for null input or on the first JSONException, such as an element that
     * is not an object, dropping any items already parsed. A bad element's own fields don't end
     * the loop, since fromJson catches its own exceptions and leaves a null entry.
     */
    public static MediaItem[] fromJsonArray(final JSONArray array) {
        if (array != null) {
            final int len = array.length();
            final MediaItem[] items = new MediaItem[len];
            try {
                for (int i = 0; i < len; i++) {
                    items[i] = fromJson(array.getJSONObject(i));
                }
                return items;
            } catch (JSONException ignore) {
                return new MediaItem[0];
            }
        }
        return new MediaItem[0];
    }

    /**
     * Null strings are written as empty strings, so after fromJson they come back as "" rather
     * than null. On a JSONException the method returns null.
     */
    public static JSONObject toJson(final MediaItem item) {
        try {
            final JSONObject object = new JSONObject();
            object.put("group", item.group);
            object.put("displayName", item.displayName != null ? item.displayName : "");
            object.put("path", item.path != null ? item.path : "");
            object.put("thumb", item.thumb != null ? item.thumb : "");
            object.put("thumbHD", item.thumbHD != null ? item.thumbHD : "");
            object.put("created", item.created);
            object.put("id", item.id);
            object.put("altId", item.altId != null ? item.altId : "");
            object.put("secondary", item.secondary != null ? item.secondary : "");
            object.put("duration", item.duration != null ? item.duration : "");
            object.put("artist", item.artist != null ? item.artist : "");
            object.put("album", item.album != null ? item.album : "");
            // The key is "albumID", which fromJson reads under the same spelling.
            object.put("albumID", item.albumId);
            object.put("sourceType", item.sourceType);
            object.put("sortTag", item.sortTag);
            object.put("proxyType", item.proxyType);
            object.put("members", toJsonArray(item.members));
            object.put("hqcpChannelName", item.hqcpChannelName != null ? item.hqcpChannelName : "");
            object.put("hqcpDescription", item.hqcpDescription != null ? item.hqcpDescription : "");
            object.put("isFavourite", item.isFavourite);
            object.put("mediaWidth", item.mediaWidth);
            object.put("mediaHeight", item.mediaHeight);
            object.put("fileSize", item.fileSize);
            return object;
        } catch (JSONException ignore) {
            // no cigar.
        }
        return null;
    }

    /**
     * Missing keys fall back to defaults (null, empty string, 0 or false), except sourceType,
     * whose absence throws and makes the whole result null.
     */
    public static MediaItem fromJson(final JSONObject object) {
        final MediaItem item;
        try {
            item = new MediaItem();
            // Read as an int and narrowed to a byte, matching how toJson wrote it.
            item.group = (byte)(object.has("group") ? object.getInt("group") : 0);
            item.displayName = object.has("displayName") ? object.getString("displayName") : "";
            item.path = object.has("path") ? object.getString("path") : null;
            item.thumb = object.has("thumb") ? object.getString("thumb") : null;
            item.thumbHD = object.has("thumbHD") ? object.getString("thumbHD") : null;
            item.created = object.has("created") ? object.getLong("created") : 0L;
            item.id = object.has("id") ? object.getLong("id") : 0;
            item.altId = object.has("altId") ? object.getString("altId") : null;
            item.secondary = object.has("secondary") ? object.getString("secondary") : null;
            item.duration = object.has("duration") ? object.getString("duration") : null;
            item.artist = object.has("artist") ? object.getString("artist") : null;
            item.album = object.has("album") ? object.getString("album") : null;
            item.albumId = object.has("albumID") ? object.getLong("albumID") : 0;
            item.sourceType = (byte)object.getInt("sourceType");
            item.sortTag = (byte)(object.has("sortTag") ? object.getInt("sortTag") : 0);
            item.proxyType = object.has("proxyType") ? object.getInt("proxyType") : 0;
            if (object.has("members")) {
                item.members = fromJsonArray(object.getJSONArray("members"));
            } else {
                item.members = new MediaItem[0];
            }
            item.hqcpChannelName = object.has("hqcpChannelName") ? object.getString("hqcpChannelName") : "";
            item.hqcpDescription = object.has("hqcpDescription") ? object.getString("hqcpDescription") : "";
            item.isFavourite = object.has("isFavourite") && object.getBoolean("isFavourite");
            item.mediaWidth = object.has("mediaWidth") ? object.getInt("mediaWidth") : 0;
            item.mediaHeight = object.has("mediaHeight") ? object.getInt("mediaHeight") : 0;
            // optLong gives 0 when the key is missing instead of throwing.
            item.fileSize = object.optLong("fileSize");
        } catch (JSONException ignore) {
            return null; // stop parsing.
        }
        return item;
    }

}
