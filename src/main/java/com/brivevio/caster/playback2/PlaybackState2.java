/*
 * Stores a single playback state byte and notifies registered listeners each time setState is
 * called, even when the value has not changed. Leaving state 3 for any other state makes the app
 * unbind its audio service before the new state is stored and listeners run. isActive treats
 * states 2 through 5 as active.
 */
package com.brivevio.caster.playback2;

import android.content.Context;
import android.support.annotation.NonNull;

import com.brivevio.caster.base.ExtendedApp;

import java.util.ArrayList;
import java.util.List;

/**
 * contains current playback state
 */
public class PlaybackState2 {
    private static final PlaybackState2 INSTANCE = new PlaybackState2();

    /**
     * Kept in the order they were added, so a listener added twice is notified twice. remove takes
     * out only the first occurrence.
     */
    private final List<StateListener> listeners = new ArrayList<>();

    /**
     * Starts at 0, which isActive treats as inactive.
     */
    private byte playbackState;

    private PlaybackState2() {
    }

    public static synchronized PlaybackState2 getInstance() {
        return INSTANCE;
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * sets current app state
     */
    public void setState(final byte state, final @NonNull Context context) {
        if (playbackState == 3 && state != 3) {
            final ExtendedApp app = (ExtendedApp) context.getApplicationContext();
            app.unbindAudioService();
        }

        playbackState = state;

        if (listeners.size() > 0) {
            // Walks the live list, so listeners must not add or remove listeners from inside
            // onStateChanged. Null entries are skipped.
            for (StateListener listener : listeners) {
                if (listener != null) {
                    listener.onStateChanged(state);
                }
            }
        }
    }

    public byte getState() {
        return playbackState;
    }

    /**
     * returns true if app is considered to be in an active state
     */
    public boolean isActive() {
        boolean result;

        switch (playbackState) {
            case 2:
            case 3:
            case 4:
            case 5:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    public interface StateListener {
        void onStateChanged(final byte state);
    }
}
