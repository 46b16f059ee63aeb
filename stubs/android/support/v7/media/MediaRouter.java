// Stand-in for the support library mediarouter-v7 28.0.0 (com.android.support:mediarouter-v7, not served here):
// only the members the app calls, as plain views and dialogs that show. No route other than the phone itself
// is ever found. Its mr_* strings and mediaRoute* attrs are in res/values/stubs_mediarouter.xml.
package android.support.v7.media;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.session.MediaSessionCompat;

/** Knows only the default route, the phone's own media output (its music stream volume). */
public final class MediaRouter {

    private static MediaRouter instance;

    private final RouteInfo defaultRoute;
    private Object mediaSession;

    private MediaRouter(Context context) {
        defaultRoute = new RouteInfo((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null) throw new IllegalArgumentException("context must not be null");
        if (instance == null) {
            instance = new MediaRouter(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public RouteInfo getSelectedRoute() {
        return defaultRoute;
    }

    public void setMediaSession(Object mediaSession) {
        this.mediaSession = mediaSession;
    }

    public void setMediaSessionCompat(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public static class RouteInfo {
        private final AudioManager audioManager;

        RouteInfo(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        public int getVolume() {
            return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
        }

        public int getVolumeMax() {
            return audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
        }

        public void requestSetVolume(int volume) {
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        Math.max(0, Math.min(volume, getVolumeMax())), 0);
            }
        }
    }
}
