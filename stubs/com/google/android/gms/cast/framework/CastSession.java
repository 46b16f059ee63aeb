// Stand-in for Google Cast (com.google.android.gms:play-services-cast / play-services-cast-framework; the
// support-library 16.x line is not served, 18.x needs AndroidX): only the members the app calls. There is no
// cast device: the cast state is always NO_DEVICES_AVAILABLE (1) and there is never a session.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/** Never created here, as no device is ever connected. */
public class CastSession extends Session {

    private CastSession() {
    }

    public CastDevice getCastDevice() {
        return null;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return null;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) throws IOException {
        throw new IOException("No cast device is connected");
    }

    public void removeMessageReceivedCallbacks(String namespace) throws IOException {
    }

    public PendingResult<Status> sendMessage(String namespace, String message) {
        return PendingResults.canceledPendingResult();
    }
}
