package com.brivevio.caster.playback;

import android.support.annotation.NonNull;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.playback2.PlaybackState2;

/**
 * Based upon the current playback state, this class will try to route the command properly.
 * Playback states: 2 video, 3 audio, 4 YouTube, 5 Vimeo.
 */
public class PlaybackRouter {

    /**
     * Stops the given playback type.
     * @param app application layer.
     */
    public static void stop(ExtendedApp app) {

        // States other than 2–5 do nothing.
        if (app == null) {
            return;
        }

        switch (PlaybackState2.getInstance().getState()) {
            case 3:
                // Audio is stopped by unbinding the service, not by pausing.
                app.unbindAudioService();
                break;
            case 2:
                // With no player passed, a local video only has its flag set and the event
                // dispatched. When casting, a pause is sent.
                VideoCommands.pause(app, null);
                break;
            case 4:
                YoutubeControl.pause(app);
                break;
            case 5:
                VimeoControl.pause(app);
                break;
        }
    }

    /**
     * Returns the playback flag of the current playing type.
     *
     * @param app application layer.
     * @return the playback flag of the current type.
     */
    public static boolean isPlaying(ExtendedApp app) {

        if (app == null) {
            return false;
        }

        // Returns the per-type enabled flag for states 2–5, and false for a null app or any other
        // state.
        switch (PlaybackState2.getInstance().getState()) {
            case 3:
                return app.isMusicEnabled();
            case 2:
                return app.isVideoEnabled();
            case 5:
                return app.isVimeoEnabled();
            case 4:
                return app.isYouTubeEnabled();
        }

        return false;
    }

    /**
     * Plays the next video/music
     *
     * @param app application layer.
     */
    public static void playNext(ExtendedApp app) {

        // Unknown states do nothing. Only the audio path checks app for null.
        switch (PlaybackState2.getInstance().getState()) {
            case 3:
                AudioCommands.playNext(app);
                break;
            case 2:
                VideoCommands.playNextMedia(app);
                break;
            case 4:
                YoutubeControl.next(app);
                break;
            case 5:
                VimeoControl.next(app);
                break;
        }
    }

    /**
     * Plays the previous video/music
     *
     * @param app application layer.
     */
    public static void playPrevious(ExtendedApp app) {

        switch (PlaybackState2.getInstance().getState()) {
            case 3:
                AudioCommands.playPrevious(app);
                break;
            case 2:
                VideoCommands.playPreviousMedia(app);
                break;
            case 4:
                YoutubeControl.previous(app);
                break;
            case 5:
                VimeoControl.previous(app);
                break;
        }
    }

    /**
     * Resumes active playback.
     * @param app  our application layer.
     */
    public static void resume(@NonNull ExtendedApp app) {
        switch (PlaybackState2.getInstance().getState()) {
            case 3:
                // Audio resumes from position 0 here.
                AudioCommands.resume(app, 0);
                break;
            case 2:
                VideoCommands.resume(app, null);
                break;
            case 4:
                YoutubeControl.resume(app);
                break;
            case 5:
                VimeoControl.resume(app);
                break;
        }
    }

    /**
     * Pauses the current playback.
     * @param app our application layer.
     */
    public static void pause(@NonNull ExtendedApp app) {
        switch (PlaybackState2.getInstance().getState()) {
            case 3:
                AudioCommands.pause(app);
                break;
            case 2:
                VideoCommands.pause(app, null);
                break;
            case 4:
                YoutubeControl.pause(app);
                break;
            case 5:
                VimeoControl.pause(app);
                break;
        }
    }

    /**
     * Toggles the playback based upon type.
     *
     * @param app  our application layer.
     */
    public static void togglePlayback(ExtendedApp app) {

        // For every type, the enabled flag being true leads to resume and false to pause, matching
        // how resume and pause set those flags. Other states do nothing.
        byte state = PlaybackState2.getInstance().getState();

        // audio
        if (state == 3) {
            if (app.isMusicEnabled()) {
                AudioCommands.resume(app, 0);
            } else {
                AudioCommands.pause(app);
            }
        } else if (state == 2) {

            if (app.isVideoEnabled()) {
                VideoCommands.resume(app, null);
            } else {
                VideoCommands.pause(app, null);
            }
        } else if (state == 5) {

            if (app.isVimeoEnabled()) {
                VimeoControl.resume(app);
            } else {
                VimeoControl.pause(app);
            }
        } else if (state == 4) {
            if (app.isYouTubeEnabled()) {
                YoutubeControl.resume(app);
            } else {
                YoutubeControl.pause(app);
            }
        }
    }
}
