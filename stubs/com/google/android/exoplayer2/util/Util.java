// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2:exoplayer-core 2.8/2.9, not served here): only the
// members the app calls, as a small player over the platform android.media.MediaPlayer (prepare, play/pause,
// seek, position, duration, volume and Player.EventListener state events).
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.9.6";
    }
}
