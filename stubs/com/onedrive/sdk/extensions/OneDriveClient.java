// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.x, not served by any
// registry here): only the members the app calls. Sign-in is not available, so every login and request
// reports failure through its callback.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

public class OneDriveClient {

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(final IClientConfig config) {
            this.config = config;
            return this;
        }

        /** No Microsoft account sign-in is available: the callback hears failure. */
        public void loginAndBuildClient(final Activity activity, final ICallback<IOneDriveClient> callback) {
            if (callback != null) {
                callback.failure(new ClientException("OneDrive sign-in is not available", null));
            }
        }
    }
}
