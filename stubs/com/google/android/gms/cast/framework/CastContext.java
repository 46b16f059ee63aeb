// Stand-in for Google Cast (com.google.android.gms:play-services-cast / play-services-cast-framework; the
// support-library 16.x line is not served, 18.x needs AndroidX): only the members the app calls. There is no
// cast device: the cast state is always NO_DEVICES_AVAILABLE (1) and there is never a session.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public class CastContext {

    /** CastState.NO_DEVICES_AVAILABLE */
    private static final int NO_DEVICES_AVAILABLE = 1;

    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();
    private final CopyOnWriteArrayList<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new CastContext();
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return NO_DEVICES_AVAILABLE;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !castStateListeners.contains(listener)) castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }
}
