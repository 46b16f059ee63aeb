package com.brivevio.caster.services;

import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Abstract base for all Caster services.
 *
 * <p>Cancels the service notification and stops itself via {@link #onTaskRemoved} when the
 * app's task is removed.</p>
 */
public abstract class BaseService extends Service {

    /**
     * Called by the system when the user removes this service's host task. Cancels the
     * notification and stops the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The cancel is wrapped so that a failure there never prevents stopSelf from running.
        try {
            // Only the notification with id 3376 is cancelled; other notifications stay.
            NotificationManagerCompat.from(this).cancel(3376);
        } catch (Exception ex) {
            // no-op
        }
        stopSelf();
    }

}
