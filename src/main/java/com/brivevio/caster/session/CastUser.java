/*
 * Describes a cast user that can be read from or written to JSON and kept in the private
 * local_caster_user preferences. loadUser returns the stored profile when both the name and uuid
 * keys exist. Otherwise it builds a default profile, saves it and returns it. The default's uuid
 * is also kept under its own user_uuid key, so it survives even when the profile keys are missing.
 * accessToken is set only through its setter and read only by toJson; saveUser does not store it.
 */
package com.brivevio.caster.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.brivevio.caster.R;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public class CastUser extends JsonModel {

    private String name;
    private String uuid;
    private String pic;
    private String device;
    private String server;
    private String ccid;
    private String accessToken;

    /**
     * Package-private so that CastStatus can match users against its current client id.
     */
    String getCcid() {
        return ccid;
    }

    public String getName() {
        return name;
    }

    public String getDevice() {
        return device;
    }

    public void setAccessToken(final String token) {
        accessToken = token;
    }

    /**
     * Reuses the uuid saved under user_uuid, or first generates a 16-character random one and
     * saves it there, so repeated defaults share one uuid. The device field is tablet or mobile
     * depending on the isTablet resource, and the other text fields are fixed values.
     */
    private static CastUser createDefault(@NonNull final Context context) {
        final CastUser user = new CastUser();
        final SharedPreferences prefs = context.getSharedPreferences("local_caster_user", Context.MODE_PRIVATE);
        String uuid = null;

        if (prefs.contains("user_uuid")) {
            uuid = prefs.getString("user_uuid", null);
        }

        if (uuid == null) {
            uuid = GeneralUtils.randomString(16);
            prefs.edit().putString("user_uuid", uuid).apply();
        }

        user.uuid = uuid;
        user.name = "Caster User";
        user.pic = "";
        user.device = context.getResources().getBoolean(R.bool.isTablet) ? "tablet" : "mobile";
        user.server = "";
        user.ccid = "";

        return user;
    }

    /**
     * Each field is read with getJsonString. On a JSONException the whole user becomes null, which
     * CastStatus.parseClients then stores as a null entry.
     */
    public static CastUser fromJson(@NonNull final JSONObject data) {
        CastUser user = new CastUser();

        try {
            user.name = getJsonString(data, "name");
            user.uuid = getJsonString(data, "uuid");
            user.device = getJsonString(data, "device");
            user.pic = getJsonString(data, "pic");
            user.server = getJsonString(data, "server");
            user.ccid = getJsonString(data, "ccid");
        } catch (JSONException p_e) {
            user = null;
        }

        return user;
    }

    /**
     * Includes accessToken, unlike saveUser. It returns null instead of a partial object if any
     * put fails.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            putJsonString(data, "name", name);
            putJsonString(data, "uuid", uuid);
            putJsonString(data, "pic", pic);
            putJsonString(data, "device", device);
            putJsonString(data, "server", server);
            putJsonString(data, "ccid", ccid);
            putJsonString(data, "accessToken", accessToken);
        } catch (JSONException p_e) {
            data = null;
        }

        return data;
    }

    /**
     * Checks the keys written by saveUser, not the user_uuid key used by createDefault, so a saved
     * uuid alone does not count as a stored user.
     */
    private static boolean hasStoredUser(@NonNull final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("local_caster_user", Context.MODE_PRIVATE);
        return prefs.contains("name") &&
                prefs.contains("uuid");
    }

    /**
     * Writes every field except accessToken. apply() commits in the background: the values are
     * visible through the same preferences at once but reach disk later.
     */
    private static void saveUser(@NonNull final Context context,
                                 @NonNull final CastUser user) {
        final SharedPreferences prefs = context.getSharedPreferences("local_caster_user", Context.MODE_PRIVATE);

        prefs.edit()
                .putString("name", user.name)
                .putString("uuid", user.uuid)
                .putString("pic", user.pic)
                .putString("device", user.device)
                .putString("server", user.server)
                .putString("ccid", user.ccid)
                .apply();
    }

    /**
     * Stored fields missing from preferences read back as empty strings. The fallback path saves
     * the default at once, which writes name and uuid, so the next call takes the stored branch.
     */
    public static CastUser loadUser(@NonNull final Context context) {
        if (hasStoredUser(context)) {
            final SharedPreferences prefs = context.getSharedPreferences("local_caster_user", Context.MODE_PRIVATE);

            final CastUser user = new CastUser();
            user.name = prefs.getString("name", "");
            user.uuid = prefs.getString("uuid", "");
            user.pic = prefs.getString("pic", "");
            user.device = prefs.getString("device", "");
            user.server = prefs.getString("server", "");
            user.ccid = prefs.getString("ccid", "");

            return user;
        } else {
            final CastUser user = createDefault(context);
            saveUser(context, user);

            return user;
        }
    }

}
