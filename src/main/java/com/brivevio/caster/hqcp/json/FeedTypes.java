package com.brivevio.caster.hqcp.json;

import android.content.Context;

import com.brivevio.caster.R;

/**
 * Feed type helpers.
 */
public class FeedTypes {

    /**
     * Returns the given title, or the default title for the feed type when none is given.
     * Unknown feed types return the given title as is.
     * */
    public static String feedTitle(Context context, byte feedType, String feedTitle) {
        // Zero marks an unknown type, which the check below relies on; generated Android resource
        // ids are never zero.
        int resId = 0;
        switch (feedType) {
            // Types 1, 7, 9 and 14 share the playlists title, although toFeedCategory puts 14 in a
            // group of its own.
            case 1:
            case 7:
            case 9:
            case 14:
                resId = R.string.audio_sort_playlists;
                break;
            case 6:
                resId = R.string.channels;
                break;
            case 2:
                resId = R.string.completed_events;
                break;
            case 5:
                resId = R.string.live_events;
                break;
            case 16:
                resId = R.string.upcoming_events;
                break;
            case 8:
                resId = R.string.youtube_popular;
                break;
            case 3:
                resId = R.string.liked_playlists;
                break;
            case 4:
                resId = R.string.liked_videos;
                break;
            case 10:
                resId = R.string.video_ucf;
                break;
            case 11:
                resId = R.string.recent_activity;
                break;
            case 12:
            case 13:
                resId = R.string.recent_videos;
                break;
            case 15:
                resId = R.string.subscriptions;
                break;
        }
        // known feed type
        if (resId != 0) {
            // return provided title, or the default one when empty
            return (feedTitle != null && feedTitle.length() > 0) ? feedTitle : context.getResources().getString(resId);
        } else {
            // For an unknown type the title comes back unchanged, so this returns null when null
            // was given.
            return feedTitle;
        }
    }

    /**
     * Maps a feed type to its display group (1 to 5), or 6 for any other type.
     * */
    public static byte toFeedCategory(byte feedType) {
        // playlist feeds
        if (feedType == 1 || feedType == 3 || feedType == 7 || feedType == 9) {
            return 1;
            // channel feeds
        } else if (feedType == 6 || feedType == 15) {
            return 2;
            // video feeds
        } else if (feedType == 4 || feedType == 8 || feedType == 10 || feedType == 12 || feedType == 13) {
            return 3;
            // event feeds
        } else if (feedType == 2 || feedType == 5 || feedType == 16) {
            return 4;
        } else if (feedType == 14) {
            // Type 14 gets its own group 5, apart from the other playlist-titled types.
            return 5;
        } else {
            // This covers type 11, which has a recent activity title above but no group here, and
            // any unmapped value such as 0.
            return 6;
        }
    }
}
