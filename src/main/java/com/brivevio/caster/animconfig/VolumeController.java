/*
 * Caches the music stream's current and maximum volume, read from the system audio service, and
 * applies volume changes. Both values stay 0 until refreshVolume runs. setVolume always updates
 * the cached value but changes the system stream only when CastSession reports no active cast, so
 * while casting the value is just recorded.
 */
package com.brivevio.caster.animconfig;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;

/**
 * provides fast access to current local volume information
 */
public class VolumeController {

    private static final VolumeController instance = new VolumeController();

    private int volume;
    private int maxVolume;

    private VolumeController() {
        volume = 0;
        maxVolume = 0;
    }

    public static synchronized VolumeController getInstance() {
        return instance;
    }

    /**
     * stores current system volume in instance variables
     */
    public void refreshVolume(final @NonNull Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // A missing audio service leaves both cached values as they were.
        if (audioManager != null) {
            this.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * sets local volume
     */
    public void setVolume(final @NonNull Context context, int vol) {
        this.volume = vol;

        if (!CastSession.getInstance().isCasting()) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                // Flag 0 sets the volume without showing the system volume panel or playing a
                // sound.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            }
        }
    }

    /**
     * returns volume
     */
    public int getVolume() {
        return volume;
    }

    /**
     * returns max volume value
     */
    public int getMaxVolume() {
        return maxVolume;
    }
}
