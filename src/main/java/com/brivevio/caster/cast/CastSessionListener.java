/*
 * Receives all nine Cast session lifecycle callbacks, from starting through ending, and every
 * handler body is empty, so no session event changes app state.
 */
package com.brivevio.caster.cast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

public class CastSessionListener implements SessionManagerListener<CastSession> {

    /**
     * The int passed to the failure and end callbacks is the framework's error or reason code;
     * nothing here reads it.
     */
    @Override
    public void onSessionStartFailed(CastSession castSession, int i) {

    }

    @Override
    public void onSessionEnded(CastSession castSession, int i) {

    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int i) {

    }

    @Override
    public void onSessionEnding(CastSession castSession) {

    }

    /**
     * The String is the new session id, which is not kept anywhere.
     */
    @Override
    public void onSessionStarted(CastSession castSession, String s) {

    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean b) {

    }

    @Override
    public void onSessionSuspended(CastSession castSession, int i) {

    }

    @Override
    public void onSessionStarting(CastSession castSession) {

    }

    @Override
    public void onSessionResuming(CastSession castSession, String s) {

    }
}
