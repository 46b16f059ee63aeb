package com.brivevio.caster.cast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Cast session callbacks (start, resume, suspend, end) for any session type. BaseActivity
 * registers one with the SessionManager to follow the connection to the receiver.
 */
public interface CastEventListener extends SessionManagerListener<Session> {
}
