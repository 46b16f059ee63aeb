/*
 * Turns a named media-server event and its JSON payload into a call on an EventListener, tagged
 * with an integer event id. dispatch picks the case by exact string match; most cases forward the
 * id alone or with one payload field read through getJsonString, which turns a missing or
 * unreadable field into null. A few cases first update the shared CastSession and PlaybackState2
 * singletons before the listener is called. Nothing is returned: the listener is the only output,
 * and unknown event types produce no call at all.
 */
package com.brivevio.caster.services.media.helpers;

import android.content.Intent;

import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.session.CastStatus;
import com.brivevio.caster.videos.VideoQuery;

import org.json.JSONObject;

/**
 * dispatches media server events to a listener.
 */
public class MediaEventDispatcher {
    /**
     * Each event reaches the listener in one of four forms: a bare id, an id plus a string that
     * may be null, an id plus an object (a VideoQuery.Resolution here), or a whole Intent carrying
     * its own extras.
     */
    public interface EventListener {
        void onEvent(final int eventId);
        void onEventWithText(final int eventId, final String text);
        void onEventWithData(final int eventId, final Object data);
        void onIntentEvent(final Intent intent);
    }

    /**
     * safely tries to get a String value from a JSON construct.
     * @param json JSON construct.
     * @param key key to read value from.
     * @return String value or null if something went wrong.
     */
    private static String getJsonString(final JSONObject json, final String key) {
        // Stays null when the json or key is null, when the key is absent, or when getString
        // throws, so callers only have to handle null and never an exception.
        String result = null;
        if (json != null && key != null && json.has(key)) {
            try {
                result = json.getString(key);
            } catch (Exception im) {/* ignore metadata read errors*/}
        }
        return result;
    }

    /**
     * dispatches events based on the event type received.
     * @param mediaApp media app.
     * @param eventType type being fired.
     * @param json data to read and use.
     * @param listener callback to fire with the results.
     */
    public static void dispatch(final ExtendedApp mediaApp,
                                final String eventType,
                                final JSONObject json,
                                final EventListener listener) {
        // A null event type, payload or listener makes the whole call a no-op, because every case
        // needs both the payload and the listener.
        if (eventType != null && json != null && listener != null) {
            Intent audioEvent;
            switch (eventType) {
                case "REMOTE_MEDIA_CHANGED":
                    final CastStatus status = CastStatus.fromJson(json);
                    // Only a payload that CastStatus.fromJson can turn into a status updates the
                    // session and playback state and fires 1051; otherwise the event is dropped
                    // silently.
                    if (status != null) {
                        CastSession.getInstance().setDeviceInfo(status);
                        // Playback state is set to 6 and the device info stored before the
                        // listener hears 1051, so both updates have already run when the callback
                        // starts.
                        PlaybackState2.getInstance().setState((byte) 6, mediaApp);
                        listener.onEvent(1051);
                    }
                    break;
                case "REMOTE_MEDIA_PROGRESS":
                    // the progress intent is built but not handed to the listener.
                    audioEvent = new Intent("com.brivevio.caster.media_server.HANDLE_EVENT");
                    audioEvent.putExtra("event", 1052);
                    audioEvent.putExtra("progress", MediaEventDispatcher.getJsonString(json, "progress"));
                    break;
                case "REMOTE_MEDIA_FINISHED":
                    listener.onEvent(1053);
                    break;
                case "CAST_STATE":
                    // Unlike REMOTE_MEDIA_CHANGED, the fromJson result is stored without a null
                    // check, and the listener is called whatever it returned.
                    CastSession.getInstance().setDeviceInfo(CastStatus.fromJson(json));
                    listener.onEvent(1050);
                    break;
                case "CAST_REGISTERED":
                    CastSession.getInstance().setDeviceInfo(CastStatus.fromJson(json));
                    listener.onEvent(1049);
                    break;
                case "MEDIA_KILLED":
                    listener.onEvent(1008);
                    break;
                case "VIDEO_READY":
                    // video is ready.
                    try {
                        // Resolution is reused as a plain carrier: for VIDEO_READY only width is
                        // filled, and it holds the total time rather than a pixel width.
                        VideoQuery.Resolution result = new VideoQuery.Resolution();
                        // A missing or non-integer totalTime makes getJsonString return null or
                        // parseInt throw, and the catch then drops the event. For example "120"
                        // gives width 120, while "120.5" sends nothing.
                        result.width = Integer.parseInt(MediaEventDispatcher.getJsonString(json, "totalTime"));
                        listener.onEventWithData(1001, result);
                    } catch (Exception e) {}
                    break;
                case "VIDEO_ERROR":
                    listener.onEvent(1003);
                    break;
                case "VIDEO_TIME":
                    // video time has changed.
                    VideoQuery.Resolution currentTime = new VideoQuery.Resolution();
                    try {
                        // height carries currentTime and width carries totalTime. currentTime "30"
                        // and totalTime "120" give height 30 and width 120; if either value fails
                        // to parse, 1002 is not sent.
                        currentTime.height = Integer.parseInt(MediaEventDispatcher.getJsonString(json, "currentTime"));
                        currentTime.width = Integer.parseInt(MediaEventDispatcher.getJsonString(json, "totalTime"));
                        listener.onEventWithData(1002, currentTime);
                    } catch (Exception e) {}
                    break;
                case "VIDEO_FINISHED":
                    // video is finished.
                    listener.onEventWithText(1004, MediaEventDispatcher.getJsonString(json, "id"));
                    break;
                case "VIDEO_BUFFERING":
                    // video is buffering.
                    listener.onEvent(1040);
                    break;
                case "AUDIO_READY":
                    // audio is queued up and ready to play.
                    audioEvent = new Intent("com.brivevio.caster.media_server.HANDLE_EVENT");
                    audioEvent.putExtra("event", 1006);
                    audioEvent.putExtra("totalTime", MediaEventDispatcher.getJsonString(json, "totalTime"));
                    audioEvent.putExtra("index", MediaEventDispatcher.getJsonString(json, "index"));
                    audioEvent.putExtra("name", MediaEventDispatcher.getJsonString(json, "name"));
                    listener.onIntentEvent(audioEvent);
                    break;
                case "AUDIO_ERROR":
                    // audio has errored out.
                    listener.onEventWithText(1005, MediaEventDispatcher.getJsonString(json, "error"));
                    break;
                case "AUDIO_TIME":
                    // audio time has changed.
                    listener.onEventWithText(1007, MediaEventDispatcher.getJsonString(json, "currentTime"));
                    break;
                case "AUDIO_FINISHED":
                    // audio is finished.
                    listener.onEventWithText(1043, MediaEventDispatcher.getJsonString(json, "id"));
                    break;
                case "AUDIO_BUFFERING":
                    // audio is buffering.
                    listener.onEvent(1010);
                    break;
                case "REMOTE_PLAY_PRESS":
                    // play command was pressed.
                    listener.onEvent(1011);
                    break;
                case "REMOTE_PAUSE_PRESS":
                    // pause command was pressed.
                    listener.onEvent(1012);
                    break;
                case "REMOTE_VOLUME_CHANGE":
                    // volume was changed remotely
                    String number = MediaEventDispatcher.getJsonString(json, "volume");
                    listener.onEventWithText(1014, number);
                    break;
                case "REMOTE_STOP_PRESS":
                    // stop has been pressed.
                    listener.onEvent(1013);
                    break;
                case "SLIDESHOW_NEW_INDEX":
                    // slide changed remotely.
                    listener.onEventWithText(1017, MediaEventDispatcher.getJsonString(json, "param"));
                    break;
                case "SLIDESHOW_SPEED_CHANGE":
                    // slideshow speed changed remotely.
                    listener.onEventWithText(1018, MediaEventDispatcher.getJsonString(json, "param"));
                    break;
                case "SLIDESHOW_STOPPED":
                    // slideshow stopped remotely.
                    listener.onEvent(1019);
                    break;
                case "SLIDESHOW_PAUSED":
                    // slideshow paused remotely.
                    listener.onEvent(1020);
                    break;
                case "SLIDESHOW_RESUMED":
                    // slideshow resumed remotely.
                    listener.onEvent(1021);
                    break;
                case "SLIDESHOW_READY":
                    // slideshow ready..
                    listener.onEvent(1022);
                    break;
                case "YOUTUBE_PAUSED":
                    // youtube paused by remote.
                    listener.onEvent(1023);
                    break;
                case "YOUTUBE_RESUMED":
                    // youtube resumed by remote.
                    listener.onEvent(1024);
                    break;
                case "YOUTUBE_READY":
                    // youtube ready.
                    listener.onEventWithText(1025, MediaEventDispatcher.getJsonString(json, "data"));
                    break;
                case "YOUTUBE_BUFFERING":
                    // youtube buffering.
                    listener.onEvent(1026);
                    break;
                case "YOUTUBE_PLAYING":
                    // youtube playing.
                    listener.onEvent(1027);
                    break;
                case "YOUTUBE_FINISHED":
                    // youtube finished.
                    listener.onEventWithText(1028, MediaEventDispatcher.getJsonString(json, "id"));
                    break;
                case "YOUTUBE_CURRENT_TIME":
                    // youtube time.
                    listener.onEventWithText(1029, MediaEventDispatcher.getJsonString(json, "time"));
                    break;
                case "YOUTUBE_PLAYER_ERROR":
                    // youtube error.
                    listener.onEventWithText(1030, MediaEventDispatcher.getJsonString(json, "error"));
                    break;
                case "YOUTUBE_QUALITIES":
                    // youtube qualities.
                    listener.onEventWithText(1031, MediaEventDispatcher.getJsonString(json, "data"));
                    break;
                case "VIMEO_PAUSED":
                    // vimeo paused by remote.
                    listener.onEvent(1032);
                    break;
                case "VIMEO_RESUMED":
                    // vimeo resumed by remote.
                    listener.onEvent(1033);
                    break;
                case "VIMEO_READY":
                    // vimeo ready.
                    listener.onEventWithText(1034, MediaEventDispatcher.getJsonString(json, "data"));
                    break;
                case "VIMEO_BUFFERING":
                    // vimeo buffering.
                    listener.onEvent(1035);
                    break;
                case "VIMEO_PLAYING":
                    // vimeo playing.
                    listener.onEvent(1036);
                    break;
                case "VIMEO_FINISHED":
                    // vimeo finished.
                    listener.onEventWithText(1037, MediaEventDispatcher.getJsonString(json, "id"));
                    break;
                case "VIMEO_CURRENT_TIME":
                    // vimeo time.
                    listener.onEventWithText(1038, MediaEventDispatcher.getJsonString(json, "time"));
                    break;
                case "VIMEO_PLAYER_ERROR":
                    // vimeo error.
                    listener.onEventWithText(1039, MediaEventDispatcher.getJsonString(json, "error"));
                    break;
                // IDLE carries no payload fields; the json still has to be non-null to get this
                // far.
                case "IDLE":
                    // idle.
                    listener.onEvent(1045);
                    break;
            }
        }
    }
}
