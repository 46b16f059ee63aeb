package com.brivevio.caster.cloud.auth;

/** holds the access token of the current Google account.
 * */
public class GoogleAccountManager {

    private static final GoogleAccountManager instance =
            new GoogleAccountManager();

    private String token;

    private GoogleAccountManager() {}

    public static synchronized GoogleAccountManager getInstance() {
        return instance;
    }

    /** returns the current google credentials token.
     * @return security token.
     * */
    public String getToken() {
        return this.token;
    }

    /** load the token from credentials.
     * @param credential credential access for current user.
     * */
    public void loadToken(
        final com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {

        // fetch the token off the calling thread
        new Thread(new Runnable() {
            public void run() {
                try {
                    // This is assigned from a background thread. getToken returns the earlier
                    // value, or null, until it finishes, and a failure leaves the earlier value
                    // unchanged.
                    token = credential.getToken();
                } catch (Throwable ignore) {}
            }
        }).start();
    }
}
