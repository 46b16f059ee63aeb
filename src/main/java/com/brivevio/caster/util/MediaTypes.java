/*
 * Maps byte media-type codes to a legacy category, a three-letter string code, an activity class,
 * a localized title and an icon resource, and tests for the audio and image groups. The codes run
 * without gaps from 0 to 26. Most are chained with +1, and IMAGES (17) and ONLINE_STORAGE (21) are
 * fixed literals that continue the same run. Each lookup is an independent switch with its own
 * fallback for unknown codes (0, the number as text, null, null, 0). The switches do not all cover
 * the same types, so a new code has to be added to each one separately.
 */
package com.brivevio.caster.util;

import android.content.res.Resources;

import com.brivevio.caster.R;
import com.brivevio.caster.images.LocalImageViewerActivity;
import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.videos.player.VideoPlayerActivity;
import com.brivevio.caster.vimeo.VimeoActivity;
import com.brivevio.caster.vimeo.player.VimeoPlayerActivity;
import com.brivevio.caster.youtube.YouTubeActivity;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;

/**
 * provides helper methods related to media types.
 */
public final class MediaTypes {


    /** media type codes */
    public static final byte VIDEOS = 0;
    /**
     * Each chained constant is its predecessor plus one, so VIDEO_ALBUMS is 1 and the chain
     * reaches VIMEO_ALBUMS at 16; inserting a code here shifts every later chained value by one.
     */
    public static final byte VIDEO_ALBUMS = VIDEOS + 1;
    public static final byte AUDIOS = VIDEO_ALBUMS + 1;
    public static final byte AUDIO_ALBUMS = AUDIOS + 1;
    public static final byte AUDIO_ARTISTS = AUDIO_ALBUMS + 1;
    public static final byte PLAYLISTS = AUDIO_ARTISTS + 1;
    public static final byte AUDIO_GENRES = PLAYLISTS + 1;
    public static final byte YOUTUBE = AUDIO_GENRES + 1;
    public static final byte YOUTUBE_PLAYLISTS = YOUTUBE + 1;
    public static final byte YOUTUBE_CHANNELS = YOUTUBE_PLAYLISTS + 1;
    public static final byte YOUTUBE_CATEGORIES = YOUTUBE_CHANNELS + 1;
    public static final byte YOUTUBE_CHANNEL_CATEGORY = YOUTUBE_CATEGORIES + 1;
    public static final byte VIMEO = YOUTUBE_CHANNEL_CATEGORY + 1;
    public static final byte VIMEO_CHANNELS = VIMEO + 1;
    public static final byte VIMEO_USERS = VIMEO_CHANNELS + 1;
    public static final byte VIMEO_GROUPS = VIMEO_USERS + 1;
    public static final byte VIMEO_ALBUMS = VIMEO_GROUPS + 1;
    /**
     * Fixed at 17, which is exactly VIMEO_ALBUMS + 1; if the chain above grew past 16, two
     * constants would share a value and every switch below would fail to compile with a duplicate
     * case label.
     */
    public static final byte IMAGES = 17;
    public static final byte IMAGE_ALBUMS = IMAGES + 1;
    public static final byte IMAGE_EXPLORER = IMAGE_ALBUMS + 1;
    public static final byte EXPLORER_LINKS = IMAGE_EXPLORER + 1;
    /**
     * Fixed at 21, directly after EXPLORER_LINKS (20); the chain then runs CLOUD_STORAGE 22,
     * ONE_DRIVE 23, DROPBOX 24, MY_PLAYLISTS 25.
     */
    public static final byte ONLINE_STORAGE = 21;
    public static final byte CLOUD_STORAGE = ONLINE_STORAGE + 1;
    public static final byte ONE_DRIVE = CLOUD_STORAGE + 1;
    public static final byte DROPBOX = ONE_DRIVE + 1;
    public static final byte MY_PLAYLISTS = DROPBOX + 1;
    /**
     * 26, the highest code, defined after MY_PLAYLISTS rather than next to the other storage
     * services.
     */
    public static final byte GOOGLE_DRIVE = MY_PLAYLISTS + 1;


    /**
     * get the legacy category type from a given media type.
     *
     * @param mediaType media type to parse.
     *
     * @return category code, 0 if the media type was not found.
     */
    public static byte getCategory(byte mediaType) {

        // Starts at 0, so unknown bytes and GOOGLE_DRIVE (26, which has no case) return 0. The
        // result is always 0, 1 or 2: 1 for YOUTUBE_CHANNELS and the four Vimeo collection types,
        // 2 for the two YouTube category types, ONLINE_STORAGE, CLOUD_STORAGE and MY_PLAYLISTS,
        // and 0 for the rest. Example: getCategory(VIMEO_GROUPS), that is 15, returns 1.
        byte outType = 0;
        switch (mediaType) {
            case VIDEOS:
                outType = 0;
                break;
            case VIDEO_ALBUMS:
                outType = 0;
                break;
            case AUDIOS:
                outType = 0;
                break;
            case AUDIO_ALBUMS:
                outType = 0;
                break;
            case AUDIO_ARTISTS:
                outType = 0;
                break;
            case PLAYLISTS:
                outType = 0;
                break;
            case AUDIO_GENRES:
                outType = 0;
                break;
            case YOUTUBE:
                outType = 0;
                break;
            case YOUTUBE_PLAYLISTS:
                outType = 0;
                break;
            case YOUTUBE_CHANNELS:
                // The only YouTube type in category 1; YOUTUBE_PLAYLISTS just above stays 0.
                outType = 1;
                break;
            case YOUTUBE_CATEGORIES:
                // Both YouTube category types map to 2, as do the storage and user playlist types
                // further down.
                outType = 2;
                break;
            case YOUTUBE_CHANNEL_CATEGORY:
                outType = 2;
                break;
            case VIMEO:
                outType = 0;
                break;
            case VIMEO_CHANNELS:
                outType = 1;
                break;
            case VIMEO_USERS:
                outType = 1;
                break;
            case VIMEO_GROUPS:
                outType = 1;
                break;
            case VIMEO_ALBUMS:
                outType = 1;
                break;
            case IMAGES:
                outType = 0;
                break;
            case IMAGE_ALBUMS:
                outType = 0;
                break;
            case IMAGE_EXPLORER:
                outType = 0;
                break;
            case EXPLORER_LINKS:
                outType = 0;
                break;
            case ONLINE_STORAGE:
                outType = 2;
                break;
            case CLOUD_STORAGE:
                outType = 2;
                break;
            case ONE_DRIVE:
                outType = 0;
                break;
            case DROPBOX:
                outType = 0;
                break;
            case MY_PLAYLISTS:
                outType = 2;
                break;
            // Falls through with outType still 0, the same value as most listed types, so 0 does
            // not mean the type is unknown.
            default:
                break;
        }

        return outType;
    }


    /**
     * get string representation of a media type.
     *
     * @param mediaType media type to parse.
     *
     * @return string representation, the number itself if the media type was not found.
     */
    public static String getCode(byte mediaType) {

        // Every one of the 27 constants has a distinct three-letter code, so a known code maps
        // back to exactly one type; only bytes outside 0 to 26 reach the default.
        String outType;
        switch (mediaType) {
            case VIDEOS:
                outType = "vid";
                break;
            case VIDEO_ALBUMS:
                outType = "vda";
                break;
            case AUDIOS:
                outType = "son";
                break;
            case AUDIO_ALBUMS:
                outType = "alb";
                break;
            case AUDIO_ARTISTS:
                outType = "art";
                break;
            case PLAYLISTS:
                outType = "pla";
                break;
            case AUDIO_GENRES:
                outType = "gen";
                break;
            case YOUTUBE:
                outType = "yvi";
                break;
            case YOUTUBE_PLAYLISTS:
                outType = "ypl";
                break;
            case YOUTUBE_CHANNELS:
                outType = "ych";
                break;
            case YOUTUBE_CATEGORIES:
                outType = "yvc";
                break;
            case YOUTUBE_CHANNEL_CATEGORY:
                outType = "ycc";
                break;
            case VIMEO:
                outType = "vvi";
                break;
            case VIMEO_CHANNELS:
                outType = "vch";
                break;
            case VIMEO_USERS:
                outType = "vus";
                break;
            case VIMEO_GROUPS:
                outType = "vgp";
                break;
            case VIMEO_ALBUMS:
                outType = "val";
                break;
            case IMAGES:
                outType = "lim";
                break;
            case IMAGE_ALBUMS:
                outType = "lia";
                break;
            case IMAGE_EXPLORER:
                outType = "rim";
                break;
            case EXPLORER_LINKS:
                outType = "dln";
                break;
            case ONLINE_STORAGE:
                outType = "dnd";
                break;
            case CLOUD_STORAGE:
                outType = "clp";
                break;
            case GOOGLE_DRIVE:
                outType = "gdr";
                break;
            case ONE_DRIVE:
                outType = "ond";
                break;
            case DROPBOX:
                outType = "dpb";
                break;
            case MY_PLAYLISTS:
                outType = "upl";
                break;
            default:
                // The byte is widened to int, so the sign is kept: (byte) 40 gives "40" and (byte)
                // -1 gives "-1", and neither can clash with the three-letter codes.
                outType = Integer.toString(mediaType);
                break;
        }

        return outType;
    }


    /**
     * get activity class for a given media type
     *
     * @param mediaType type to search for.
     *
     * @return an implemented activity class, null if the type does not have an implementation.
     */
    public static Class getActivityClass(byte mediaType) {
        // Only codes 0 to 19 have an activity; EXPLORER_LINKS and every storage or playlist code
        // from 20 to 26 return null, so a caller that starts the returned class has to handle
        // null.
        Class activity = null;
        switch (mediaType) {
            case VIDEOS:
                // Both video types open the same player activity.
                activity = VideoPlayerActivity.class;
                break;
            case VIDEO_ALBUMS:
                activity = VideoPlayerActivity.class;
                break;
            case AUDIOS:
                // All five audio types, codes 2 to 6, open the music player; this is the same set
                // isAudio accepts.
                activity = MusicPlayerActivity.class;
                break;
            case AUDIO_ALBUMS:
                activity = MusicPlayerActivity.class;
                break;
            case AUDIO_ARTISTS:
                activity = MusicPlayerActivity.class;
                break;
            case PLAYLISTS:
                activity = MusicPlayerActivity.class;
                break;
            case AUDIO_GENRES:
                activity = MusicPlayerActivity.class;
                break;
            case YOUTUBE:
                // The single-item type goes to the player, while the four YouTube collection types
                // below go to YouTubeActivity; Vimeo follows the same split.
                activity = YouTubePlayerActivity.class;
                break;
            case YOUTUBE_PLAYLISTS:
                activity = YouTubeActivity.class;
                break;
            case YOUTUBE_CHANNELS:
                activity = YouTubeActivity.class;
                break;
            case YOUTUBE_CATEGORIES:
                activity = YouTubeActivity.class;
                break;
            case YOUTUBE_CHANNEL_CATEGORY:
                activity = YouTubeActivity.class;
                break;
            case VIMEO:
                activity = VimeoPlayerActivity.class;
                break;
            case VIMEO_CHANNELS:
                activity = VimeoActivity.class;
                break;
            case VIMEO_USERS:
                activity = VimeoActivity.class;
                break;
            case VIMEO_GROUPS:
                activity = VimeoActivity.class;
                break;
            case VIMEO_ALBUMS:
                activity = VimeoActivity.class;
                break;
            case IMAGES:
                // Local image types go to the local viewer, while IMAGE_EXPLORER alone uses the
                // remote viewer.
                activity = LocalImageViewerActivity.class;
                break;
            case IMAGE_ALBUMS:
                activity = LocalImageViewerActivity.class;
                break;
            case IMAGE_EXPLORER:
                activity = RemoteImageViewerActivity.class;
                break;
            default:
                // The null assigned here is the only null result, and it is reached by codes 20 to
                // 26 as well as unknown bytes.
                activity = null;
                break;
        }
        return activity;
    }


    /**
     * get a malleable string title.
     *
     * @param resources resources to use when loading the title.
     * @param mediaType media type to parse.
     *
     * @return string representation of the requested title, null if the type was not found.
     */
    public static String getTitle(Resources resources, byte mediaType) {

        // resources is used only in the matched cases, so an unknown code returns null without
        // touching it, while any known code needs a non-null Resources.
        String outType;
        switch (mediaType) {
            case VIDEOS:
                outType = resources.getString(R.string.videos);
                break;
            case VIDEO_ALBUMS:
                outType = resources.getString(R.string.video_albums);
                break;
            case AUDIOS:
                outType = resources.getString(R.string.audio_sort_songs);
                break;
            case AUDIO_ALBUMS:
                outType = resources.getString(R.string.audio_sort_albums);
                break;
            case AUDIO_ARTISTS:
                outType = resources.getString(R.string.audio_sort_artists);
                break;
            case PLAYLISTS:
                outType = resources.getString(R.string.playlists);
                break;
            case AUDIO_GENRES:
                outType = resources.getString(R.string.audio_sort_genres);
                break;
            case YOUTUBE:
                outType = resources.getString(R.string.home_item_youtube);
                break;
            case YOUTUBE_PLAYLISTS:
                outType = resources.getString(R.string.youtube_playlists);
                break;
            case YOUTUBE_CHANNELS:
                outType = resources.getString(R.string.youtube_channels);
                break;
            case YOUTUBE_CATEGORIES:
                outType = resources.getString(R.string.youtube_categories);
                break;
            case YOUTUBE_CHANNEL_CATEGORY:
                // Shares its string with YOUTUBE_CATEGORIES, so titles are not unique per type and
                // cannot be mapped back to a code.
                outType = resources.getString(R.string.youtube_categories);
                break;
            case VIMEO:
                outType = resources.getString(R.string.home_item_vimeo);
                break;
            case VIMEO_CHANNELS:
                outType = resources.getString(R.string.vimeo_channels);
                break;
            case VIMEO_USERS:
                outType = resources.getString(R.string.vimeo_users);
                break;
            case VIMEO_GROUPS:
                outType = resources.getString(R.string.vimeo_groups);
                break;
            case VIMEO_ALBUMS:
                outType = resources.getString(R.string.vimeo_album);
                break;
            case IMAGES:
                outType = resources.getString(R.string.images);
                break;
            case IMAGE_ALBUMS:
                outType = resources.getString(R.string.image_albums);
                break;
            case IMAGE_EXPLORER:
                // Same string as IMAGES; only getCode tells the two apart.
                outType = resources.getString(R.string.images);
                break;
            case EXPLORER_LINKS:
                outType = resources.getString(R.string.network_media);
                break;
            case ONLINE_STORAGE:
                outType = resources.getString(R.string.network_devices);
                break;
            case CLOUD_STORAGE:
                outType = resources.getString(R.string.home_item_cloud);
                break;
            case GOOGLE_DRIVE:
                outType = resources.getString(R.string.google_drive);
                break;
            case ONE_DRIVE:
                outType = resources.getString(R.string.onedrive_media);
                break;
            case DROPBOX:
                outType = resources.getString(R.string.dropbox_media);
                break;
            case MY_PLAYLISTS:
                outType = resources.getString(R.string.my_playlists);
                break;
            default:
                outType = null;
                break;
        }

        return outType;
    }


    /**
     * get icon resource for a given media type
     *
     * @param mediaType type to obtain the icon resource for.
     *
     * @return icon resource id, 0 if the resource or type could not be found.
     */
    public static int getIconRes(byte mediaType) {

        // Icons are shared too: vector_playlist serves PLAYLISTS, YOUTUBE_PLAYLISTS, VIMEO_ALBUMS
        // and MY_PLAYLISTS, vector_youtube the three YouTube non-playlist types, and vector_video
        // both VIDEOS and EXPLORER_LINKS.
        int idRes;
        switch (mediaType) {
            case VIDEOS:
                idRes = R.drawable.vector_video;
                break;
            case VIDEO_ALBUMS:
                idRes = R.drawable.vector_video_album;
                break;
            case AUDIOS:
                idRes = R.drawable.vector_audio;
                break;
            case AUDIO_ALBUMS:
                idRes = R.drawable.vector_audio_album;
                break;
            case AUDIO_ARTISTS:
                idRes = R.drawable.vector_audio_artist;
                break;
            case PLAYLISTS:
                idRes = R.drawable.vector_playlist;
                break;
            case AUDIO_GENRES:
                idRes = R.drawable.vector_audio_genre;
                break;
            case YOUTUBE:
                idRes = R.drawable.vector_youtube;
                break;
            case YOUTUBE_PLAYLISTS:
                idRes = R.drawable.vector_playlist;
                break;
            case YOUTUBE_CHANNELS:
                idRes = R.drawable.vector_channel;
                break;
            case YOUTUBE_CATEGORIES:
                idRes = R.drawable.vector_youtube;
                break;
            case YOUTUBE_CHANNEL_CATEGORY:
                idRes = R.drawable.vector_youtube;
                break;
            case VIMEO:
                idRes = R.drawable.vector_vimeo;
                break;
            case VIMEO_CHANNELS:
                idRes = R.drawable.vector_channel;
                break;
            case VIMEO_USERS:
                idRes = R.drawable.vector_account;
                break;
            case VIMEO_GROUPS:
                idRes = R.drawable.vector_group;
                break;
            case VIMEO_ALBUMS:
                idRes = R.drawable.vector_playlist;
                break;
            case IMAGES:
                idRes = R.drawable.vector_image;
                break;
            case IMAGE_ALBUMS:
                idRes = R.drawable.vector_image_album;
                break;
            case IMAGE_EXPLORER:
                idRes = R.drawable.vector_image;
                break;
            case EXPLORER_LINKS:
                idRes = R.drawable.vector_video;
                break;
            case ONLINE_STORAGE:
                idRes = R.drawable.vector_network;
                break;
            case CLOUD_STORAGE:
                idRes = R.drawable.vector_cloud;
                break;
            case GOOGLE_DRIVE:
                idRes = R.drawable.vector_google_drive;
                break;
            case ONE_DRIVE:
                idRes = R.drawable.vector_onedrive;
                break;
            case DROPBOX:
                idRes = R.drawable.vector_dropbox;
                break;
            case MY_PLAYLISTS:
                idRes = R.drawable.vector_playlist;
                break;
            default:
                // Android never gives 0 as a resource id, so callers can test for 0 to tell that
                // no icon exists.
                idRes = 0;
                break;
        }

        return idRes;
    }


    /**
     * does the given media type represent an audio media type?
     *
     * @param mediaType media type to test.
     *
     * @return true if set is audio, false otherwise.
     */
    public static boolean isAudio(byte mediaType) {

        // Accepts exactly codes 2 to 6; for example PLAYLISTS (5) is audio, but YOUTUBE_PLAYLISTS
        // (8) and MY_PLAYLISTS (25) are not.
        return mediaType == AUDIOS || mediaType == AUDIO_ALBUMS || mediaType == AUDIO_ARTISTS
                || mediaType == PLAYLISTS || mediaType == AUDIO_GENRES;
    }


    /**
     * does the given media type represent an image media type?
     *
     * @param mediaType media type to test.
     *
     * @return true if set is image, false otherwise.
     */
    public static boolean isImage(byte mediaType) {

        // Accepts exactly codes 17 to 19, the same three types that getActivityClass sends to an
        // image viewer.
        return mediaType == IMAGES || mediaType == IMAGE_ALBUMS || mediaType == IMAGE_EXPLORER;
    }

}
