// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2.x, not on any registry): only the
// members the app calls. The player initializes, reports its states to the listeners and plays nothing.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("YouTube is not available").create();
    }
}
