// Stand-in for Google Cast (com.google.android.gms:play-services-cast / play-services-cast-framework; the
// support-library 16.x line is not served, 18.x needs AndroidX): only the members the app calls. There is no
// cast device: the cast state is always NO_DEVICES_AVAILABLE (1) and there is never a session.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

/** Never created here, as there is never a session. */
public class RemoteMediaClient {
    private RemoteMediaClient() {
    }

    public void load(MediaInfo mediaInfo, boolean autoplay) {
    }

    public void stop() {
    }
}
