package com.brivevio.caster.cloud.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivevio.caster.util.SettingsStore;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.DbxRequestConfig;

/**
 * Process-wide holder for the cloud user id, the token and a lazily built client. The id and token
 * are mirrored to SettingsStore under DROPBOX_USER and DROPBOX_TOKEN.
 */
public class CloudAccountManager {

    private static final CloudAccountManager instance = new CloudAccountManager();

    private String userId;
    private String token;
    private com.dropbox.core.v2.DbxClientV2 client;

    public interface ValidationCallback {
        void onValidated(final boolean value);
    }

    private CloudAccountManager() {}

    /** get cloud account singleton.
     * @return cloud account singleton
     * */
    public static synchronized CloudAccountManager getInstance() {
        return instance;
    }

    /** get the current user id, loading it from the stored settings if it
     * is not yet known. it can also be set with the setUserId statement.
     * @param context application context.
     * @return user id.
     * */
    public String getUserId(@Nullable final Context context) {
        // Settings are read only while no id is cached and a context is given. With a null
        // context, an uncached id stays null.
        if (this.userId == null && context != null) {
            this.userId = new SettingsStore(context).getString(
                    "DROPBOX_USER", null);
        }
        return this.userId;
    }

    /** sets the user id to the cloud account settings.
     * @param context application context.
     * @param userId user identification string.
     * */
    public void setUserId(@NonNull final Context context, final String userId) {
        this.userId = userId;
        new SettingsStore(context).putString("DROPBOX_USER", this.userId);
    }

    /** clears the current client. */
    public void clearClient() {
        // Only the cached client is dropped. The token stays, so the next getClient builds a new
        // client from it.
        this.client = null;
    }

    /** get the client instance for cloud communication. this should only be
     * called if there is already a valid token.
     * @return client communication app.
     * */
    public com.dropbox.core.v2.DbxClientV2 getClient() {
        // Returns the cached client if one exists. Otherwise it builds one from the in-memory
        // token, and returns null when that token is null.
        return this.createClient(this.token);
    }

    /** creates the client used for cloud communication.
     * @param token oauth client token.
     * */
    private com.dropbox.core.v2.DbxClientV2 createClient(final String token) {

        // check for stored token
        if (this.client == null && token != null) {

            try {

                // setup configuration options
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("Caster/1.0")
                        .withHttpRequestor(new com.dropbox.core.http.OkHttp3Requestor(com.dropbox.core.http.OkHttp3Requestor.defaultOkHttpClient()))
                        .build();

                // now create the client
                this.client = new com.dropbox.core.v2.DbxClientV2(requestConfig, token);

            } catch(Exception ex) {
                // A failed build leaves client null, so a later call tries again.
                this.client = null;
            }
        }

        return this.client;
    }

    /** get the current client token.
     * @return cloud account token.
     * */
    public String getToken() {
        return this.token;
    }

    /** sets the token value.
     * @param context application context.
     * @param token cloud communication token.
     * */
    public void setToken(@NonNull final Context context,
            @NonNull final String token) {
        this.token = token;
        new SettingsStore(context).putString("DROPBOX_TOKEN", token);
    }

    /** clears the client token value from storing.
     * @param context application context.
     * */
    public void clearToken(@NonNull final Context context) {
        this.token = null;
        new SettingsStore(context).remove("DROPBOX_TOKEN");
    }

    /** Verifies whether or not there is a token saved in the storage. This
     * makes a network call to verify the token is valid.
     * @param context application context.
     * @param callback validation client indicating the status of this
     *                 storage call.
     * */
    public void validateToken(@NonNull final Context context,
                              @NonNull final ValidationCallback callback) {

        // check for token already in memory
        if (this.token != null) {
            // A token already in memory is reported valid at once, on the caller's thread, without
            // any network check.
            callback.onValidated(true);
            return;
        }

        // if no token, return as not valid
        final String token = new SettingsStore(context)
                .getString("DROPBOX_TOKEN", null);
        // An empty stored string counts as missing. Like the case above, it is answered on the
        // caller's thread.
        if (token == null || token.length() == 0) {
            callback.onValidated(false);
            return;
        }

        // initiate loading as not on app thread
        new Thread(new Runnable() {
            // createClient reuses any cached client. It builds one from the stored token only when
            // none is cached.
            public void run() {

                boolean validated;
                try {

                    // validate the token
                    FullAccount result = createClient(token).users().getCurrentAccount();
                    if (result.getAccountId() != null) {
                        // When the account call returns an id, it replaces the stored user id
                        // before the token is kept.
                        setUserId(context, result.getAccountId());
                    }

                    // notify of success
                    validated = true;

                } catch (Exception ex) {
                    // Any exception counts as invalid, including the one thrown when createClient
                    // returns null.
                    validated = false;
                }

                // keep or drop the token
                if (validated) {
                    setToken(context, token);
                } else {
                    // An invalid token is removed from settings, so the next validation answers
                    // false without a network call.
                    clearToken(context);
                }

                // report the result on the main thread
                final boolean finalValidated = validated;
                // Only this threaded path reports on the main looper; the two early returns call
                // back synchronously.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public void run() {
                        callback.onValidated(finalValidated);
                    }
                });
            }
        }).start();
    }
}
