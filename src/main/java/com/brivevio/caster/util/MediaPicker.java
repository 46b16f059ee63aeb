package com.brivevio.caster.util;

import android.content.Context;

import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.videos.VideoQuery;

/**
 * Prepares a picked video or track for its player: the video's entry, or the music player's
 * layout state.
 */
public final class MediaPicker {

    private MediaPicker() {
    }

    public interface VideoCallback {
        /** Both are null when there was no video. */
        void onVideoLoaded(VideoQuery.Video video, VideoQuery.VideoEntry videoEntry);
    }

    public interface MusicCallback {
        /** The state is null when there was no track. */
        void onMusicLoaded(AudioViewBuilder.LayoutState layoutState);
    }

    /**
     * Wraps the video in the entry the video player starts from.
     */
    public static void loadVideoItem(final VideoQuery.Video video, final VideoCallback callback) {
        VideoQuery.VideoEntry entry = null;
        if (video != null) {
            entry = new VideoQuery.VideoEntry();
            entry.video = video;
            entry.index = 0;
        }
        if (callback != null) {
            callback.onVideoLoaded(video, entry);
        }
    }

    /**
     * Builds the music player's layout state for the track at index in its list. The album art
     * path becomes the track's artwork when it has none of its own.
     */
    public static void loadMusicItem(final Context context, final String albumArt, final MediaQueries.MediaItem item,
                                     final int index, final MusicCallback callback) {
        AudioViewBuilder.LayoutState state = null;
        if (context != null && item != null) {
            if (item.thumb == null) {
                item.thumb = albumArt;
            }
            state = AudioViewBuilder.createLayoutState(context.getResources(), item, new MediaQueries.MediaItem[]{item});
            state.album.index = index;
        }
        if (callback != null) {
            callback.onMusicLoaded(state);
        }
    }
}
