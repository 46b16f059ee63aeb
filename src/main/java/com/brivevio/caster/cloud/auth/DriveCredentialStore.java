package com.brivevio.caster.cloud.auth;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/** holds the credential of the connected Google account. setting it also loads the account's
 * access token into GoogleAccountManager, which the Drive download urls carry.
 * */
public class DriveCredentialStore {

    private static final DriveCredentialStore instance = new DriveCredentialStore();

    private GoogleAccountCredential credential;

    private DriveCredentialStore() {}

    public static synchronized DriveCredentialStore getInstance() {
        return instance;
    }

    /** stores the credential and starts loading its token.
     * @param credential credential access for current user.
     * */
    public void setCredential(final GoogleAccountCredential credential) {
        this.credential = credential;

        if (credential != null) {
            GoogleAccountManager.getInstance().loadToken(credential);
        }
    }

    public GoogleAccountCredential getCredential() {
        return this.credential;
    }
}
