/*
 * Holds a snapshot of the receiver's state parsed from a JSON object. This covers version, control
 * and media states mapped to small integer codes, connected clients, the current media item and
 * progress numbers. fromJson fills every field inside one try block, so any exception while
 * parsing throws away the whole status and returns null. getCurrentClient then matches the parsed
 * client list against the stored current client id.
 */
package com.brivevio.caster.session;

import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.util.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model to contain the status of the application.
 */
public class CastStatus extends JsonModel {

    private int version;
    private int controlState;
    private int mediaState;
    private int currentMediaDuration;
    private int currentMediaProgress;
    private CastUser[] clients;
    private MediaItem currentMedia;
    private String currentClientId;

    public int getVersion() {
        return version;
    }

    public int getControlState() {
        return controlState;
    }

    public CastUser[] getClients() {
        return clients;
    }

    public MediaItem getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Linear search for the client whose ccid equals currentClientId; null entries and users
     * without a ccid are skipped. Null is returned when clients is null or nothing matches,
     * including when currentClientId itself is null.
     */
    public CastUser getCurrentClient() {
        if (clients != null) {
            for (final CastUser user : clients) {
                if (user != null && user.getCcid() != null) {
                    if (user.getCcid().equals(currentClientId)) {
                        return user;
                    }
                }
            }
        }

        return null;
    }

    /**
     * version, currentMediaDuration and currentMediaProgress must be integer strings such as
     * "120". Integer.parseInt throws on "" or "1.5", and the catch then replaces the half-filled
     * object with null.
     */
    public static CastStatus fromJson(final JSONObject data) {
        CastStatus status = new CastStatus();

        try {
            status.version = Integer.parseInt(getJsonString(data, "version"));
            status.controlState = parseControlState(getJsonString(data, "controlState"));
            status.clients = parseClients(data.has("clients") ? data.getJSONArray("clients") : null);
            status.mediaState = parseMediaState(getJsonString(data, "mediaState"));
            // A missing currentMedia key passes null to MediaItem.fromJson rather than failing
            // here.
            status.currentMedia = MediaItem.fromJson(data.has("currentMedia") ? data.getJSONObject("currentMedia") : null);
            status.currentClientId = getJsonString(data, "currentClient");
            status.currentMediaDuration = Integer.parseInt(getJsonString(data, "currentMediaDuration"));
            status.currentMediaProgress = Integer.parseInt(getJsonString(data, "currentMediaProgress"));
        } catch (Exception p_e) {
            status = null;
        }

        return status;
    }

    /**
     * Unrecognised control names map to 0. A null string makes the switch throw, which fromJson's
     * catch turns into a null status.
     */
    private static int parseControlState(final String controlState) {
        switch (controlState) {
            case "audio":
                return 1;
            case "video":
                return 2;
            case "vimeo":
                return 3;
            case "youtube":
                return 4;
            case "image":
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Only "playing" (1) and "paused" (2) are recognised; anything else, such as "stopped",
     * becomes 0.
     */
    private static int parseMediaState(final String mediaStateStr) {
        switch (mediaStateStr) {
            case "playing":
                return 1;
            case "paused":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Builds an array the same length as the JSON array, and a user that CastUser.fromJson cannot
     * read is stored as a null entry. A JSONException while reading an element gives an empty
     * array instead of a partial one.
     */
    private static CastUser[] parseClients(final JSONArray arr) {
        try {
            final int len = arr.length();
            final CastUser[] trgArr = new CastUser[len];

            for (int i = 0; i < len; i++) {
                trgArr[i] = CastUser.fromJson(arr.getJSONObject(i));
            }

            return trgArr;
        } catch (JSONException p_e) {
        }

        return new CastUser[0];
    }

}
