package com.brivevio.caster.playback;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.cloud.auth.CloudAccountManager;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.playback.volume.MediaVolume;
import com.brivevio.caster.videos.player.engine.VideoPlayer;

import org.json.JSONObject;

/**
 * Routes video commands to the cast session when casting, else to the given local player.
 */
public final class VideoCommands {

    /**
     * Sets playback state and will trigger the resume from a paused state.
     * This will also check for the cast session and use that route if casting session is established.
     *
     * @param base the extended application layer.
     * @param vp the local video player.
     */
    public static void resume(@NonNull ExtendedApp base, @Nullable VideoPlayer vp) {

        // The video flag is false after resume and true after pause. The router's toggle relies on
        // that.
        base.setVideoEnabled(false);

        if (CastSession.getInstance().isCasting()) {

            notifyResume();
        } else {

            // With no player and no cast session, only the flag and event change.
            if (vp != null) {
                try {

                    // A player in the wrong state is ignored. The event below still fires.
                    vp.resume(base);
                } catch (IllegalStateException ignored) {

                }
            }
        }

        base.dispatchEvent(1055, null);
    }

    private static void notifyResume() {

        CastSession.getInstance().sendControl("VIDEO_CUSTOM", "VIDEO_RESUME");
    }

    public static void pause(@NonNull ExtendedApp base, @Nullable VideoPlayer vp) {

        base.setVideoEnabled(true);

        if (CastSession.getInstance().isCasting()) {
            notifyPause();
        } else {

            if (vp != null) {

                try {
                    vp.pause(base);
                } catch (IllegalStateException ignored) {

                }
            }
        }

        base.dispatchEvent(1055, null);
    }

    private static void notifyPause() {

        CastSession.getInstance().sendControl("VIDEO_CUSTOM", "VIDEO_PAUSE");
    }

    public static void setVolume(ExtendedApp app, @Nullable VideoPlayer vp, int volume) {

        if (app == null) {
            return;
        }

        if (CastSession.getInstance().isCasting()) {
            MediaVolume.setVolume(app, volume);
        } else {

            if (vp != null) {
                // Maps 0–100 to 0.0–1.0, e.g. 50 becomes 0.5f. The cast path gets the raw integer
                // instead.
                float vol = (volume / 100f);
                try {

                    // The app-level volume is applied before the player's. If the player throws,
                    // the app value stays set.
                    app.setVideoVolume(vol);

                    // send volume
                    vp.setVolume(vol);

                } catch (IllegalStateException ignored) {

                }
            }
        }
    }

    /**
     * Seeks the video to the claimed curent position
     *
     * @param vp      video player.
     * @param curTime the current time.
     */
    public static void seekTo(@Nullable VideoPlayer vp, int curTime) {

        if (CastSession.getInstance().isCasting()) {
            // When casting, the time is sent as a decimal string.
            notifyTime(curTime);
        } else {
            if (vp != null) {
                vp.seekTo(curTime);
            }
        }
    }

    private static void notifyTime(int curTime) {

        CastSession.getInstance().sendControlParam("VIDEO_CUSTOM", "VIDEO_SET_TIME", Integer.toString(curTime));
    }

    /**
     * Plays the next video in the list
     */
    static void playNextMedia(ExtendedApp base) {

        skipMedia(base, false);
    }

    /**
     * Plays the previous video in the list
     */
    static void playPreviousMedia(ExtendedApp base) {

        skipMedia(base, true);
    }

    /**
     * Skips either to the previous or next media item.
     *
     * @param base       our application layer.
     * @param isPrevious if we are skipping to previous media item, if not we skip to next media item.
     */
    private static void skipMedia(ExtendedApp base, boolean isPrevious) {

        // Example with 4 items: next from 3 gives 0, previous from 0 gives 3.
        final int mediaIndex = base.getVideoIndex();

        final int len = getMediaList(base).length;

        int playIndex;

        if (isPrevious) {

            playIndex = mediaIndex - 1;
            if (playIndex < 0) {
                playIndex = len - 1;
            }

        } else {
            playIndex = mediaIndex + 1;
            if (playIndex >= len) {
                playIndex = 0;
            }
        }

        playItemAt(base, playIndex);
    }

    private static void playItemAt(ExtendedApp base, int playIndex) {

        byte sourceType = base.getVideoSource();
        MediaItem[] queue = getMediaList(base);

        // Source type 4 is played by plain index, like 0 and 3.
        if (sourceType == 0 || sourceType == 3 || sourceType == 4) {
            base.playIndex(playIndex);
        } else if (sourceType == 2) {
            if (queue != null && queue.length > 0 && playIndex >= 0 && playIndex < queue.length) {
                if (queue[playIndex].label != null) {
                    int pos = base.findQueueIndex(queue[playIndex].kind, queue[playIndex].label);
                    // A negative lookup result means no match, and nothing plays.
                    if (pos >= 0) {
                        base.playQueueItem(pos, true);
                    }
                } else {
                    base.playIndex(playIndex);
                }
            }
        } else if (sourceType == 1) {
            if (queue != null && queue.length > 0 && playIndex >= 0 && playIndex < queue.length) {
                if (queue[playIndex].label != null) {
                    int pos = base.findLibraryIndex(queue[playIndex].kind, queue[playIndex].label);
                    if (pos >= 0) {
                        // Unlike Navigator, library items here play on the calling thread with
                        // different flags.
                        base.playLibraryItem(base, pos, false, true);
                    }
                } else {
                    base.playIndex(playIndex);
                }
            }
        }
    }

    /**
     * Plays the video remotely.
     *
     * @param item    media item data.
     * @param token   not used.
     * @param current the current server path address.
     * @param name    the name of the file.
     * @param thumb   the thumbnail to use.
     * @param start   the video time to start.
     */
    public static void playVideo(@NonNull MediaItem item, String token, String current, String name, String thumb, long start) {

        // token is not used.
        sendPlayVideo(item, current, name, thumb, start);
    }

    /**
     * Sends the play video command to the cast session.
     * @param item  media item data.
     * @param current   current server path to use.
     * @param name  the name displayed once playing the media item.
     * @param thumb the path to the thumbnail to use while hydrating the player.
     * @param start the start position of the media item.
     */
    private static void sendPlayVideo(@NonNull MediaItem item, String current, String name, String thumb, long start) {

        try {

            JSONObject param = new JSONObject();

            // monitor for dbox
            if (item.sourceType == 4) {
                param.put("dropboxToken", CloudAccountManager.getInstance().getToken());
            }

            param.put("current", current);
            param.put("name", name);
            param.put("thumb", thumb);
            param.put("start", start);
            param.put("media", MediaItem.toJson(item));
            // Any failure while building or sending drops the command silently.
            CastSession.getInstance().sendControlWithParams("VIDEO_CUSTOM", "PLAY_VIDEO", param);
        } catch (Exception ignored) {

        }
    }

    private static MediaItem[] getMediaList(ExtendedApp base) {

        MediaItem[] temp = null;
        byte sourceType = base.getVideoSource();

        // Source types outside 0–4 return null.
        if (sourceType == 0 || sourceType == 3 || sourceType == 4) {
            temp = base.getMediaList();
        } else if (sourceType == 2) {

            temp = base.buildVideoPlaylist();

        } else if (sourceType == 1) {
            temp = base.buildLibraryVideoPlaylist(base);
        }

        return temp;
    }
}
