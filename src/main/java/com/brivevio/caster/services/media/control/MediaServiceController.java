package com.brivevio.caster.services.media.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.localnetwork.model.MediaShare;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.services.media.MediaServices;
import com.brivevio.caster.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * controls the connection to our media sharing service.
 */
public class MediaServiceController {

    /**
     * Callback run when the bound service is available. The argument is marked nullable, so
     * implementations must handle null.
     */
    public interface ServiceCallback {
        void onReady(@Nullable MediaServices s);
    }

    private ServiceConnection connection;
    private MediaServices services;
    private String  token, statusCode;
    private int     serverVersion = -1;
    /**
     * Callbacks queued while a bind is in progress. When the binder arrives they all run once,
     * then the list is cleared.
     */
    private final ArrayList<ServiceCallback> pendingCallbacks = new ArrayList<>();

    // we only ever want 1 instance of our MediaServiceController.
    private final static MediaServiceController INSTANCE = new MediaServiceController();

    private MediaServiceController() {
        super();
    }

    /**
     * gets the singleton instance of this object.
     * @return singleton instance.
     */
    public synchronized static MediaServiceController getInstance() {
        return MediaServiceController.INSTANCE;
    }

    /**
     * gets Media Server service.
     * @return service or null if service isn't ready.
     */
    public @Nullable MediaServices getServices() {
        return this.services;
    }

    /**
     * disconnects and completely destroys the mediaService.
     * @param context context used to perform this operation.
     */
    public void disconnect(final @NonNull Context context) {
        // Unbinding happens only when both a bound service and its connection exist. stopService
        // below always runs, so a started but unbound service is stopped too.
        if (this.services != null && this.connection != null) {
            this.services.stopServing();
            try {
                // unbindService throws if the connection is not registered. That is swallowed so
                // the stop and the field reset below still run.
                context.getApplicationContext().unbindService(this.connection);
            } catch (Exception im) {/* ignore issues */}
        }
        context.getApplicationContext().stopService(new Intent(context, MediaServices.class));
        this.services = null;
        this.connection = null;
    }

    /**
     * used for querying the media server port during local playback.
     * @return port of local Media Server.
     */
    public int getServerVersion() {
        // The queried value is the bound service's port, or 12077 when nothing is bound.
        int remote  = this.queryServerVersion(),
            cache   = this.serverVersion;
        // -1 means nothing cached yet, so the first call stores whatever was queried. Later calls
        // replace the cache only with a positive, different value. For example, with 5000 cached,
        // a query of 0 keeps 5000 and a query of 6000 stores 6000.
        if (cache == -1)
            this.serverVersion = remote;
        else if (cache != remote && remote > 0)
            this.serverVersion = remote;
        return this.serverVersion;
    }

    /**
     * starts and connects to the media proxy server.
     * @param context context to get application environmental settings.
     * @param callback optional callback leveraged to load this service.
     * @param notificationType starting notification type.
     */
    public void connectService(final @NonNull Context context,
                               final ServiceCallback callback,
                               final int notificationType) {
        final Context appContext = context.getApplicationContext();
        // The notification is requested on every call, including when the service is already
        // bound.
        MediaNotificationManager.getInstance().getNotification(notificationType, appContext);
        // While no service is bound, each call starts the service, binds again and replaces the
        // stored connection.
        if (this.services == null) {
            // Compared with equals, so the same callback instance is queued only once.
            if (!this.pendingCallbacks.contains(callback))
                this.pendingCallbacks.add(callback);
            // From API 26, startForegroundService is needed to start a service from the
            // background. The service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26)
                appContext.startForegroundService(new Intent(appContext, MediaServices.class));
            else
                appContext.startService(new Intent(appContext, MediaServices.class));

            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    onServiceBound(appContext, binder);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // not currently used.
                }
            };
            // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected is
            // delivered on the main thread.
            appContext.bindService(new Intent(appContext, MediaServices.class), connection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound, so the callback runs synchronously on the caller's thread.
            if (callback != null)
                callback.onReady(this.services);
        }
    }

    /**
     * fired when the Service is bound.
     * @param context app context.
     * @param binder service connection.
     */
    private void onServiceBound(final @NonNull Context context,
                                final IBinder binder) {
        // A null binder changes nothing and leaves the callbacks queued.
        if (binder != null) {
            this.services = ((MediaServices.LocalBinder)binder).getService();
            // Serving starts and the audio tracks are loaded before the queued callbacks run, so
            // the callbacks see that state.
            services.serveMedia(CastSession.getInstance().getToken());
            MediaState.getInstance().setAudioTracks(MusicLibrary.getInstance().getAllAlbums(context));
            if (pendingCallbacks.size() > 0) {
                for(ServiceCallback callback : pendingCallbacks) {
                    callback.onReady(this.services);
                }
                // Cleared only after every callback has run, so a later bind does not replay them.
                this.pendingCallbacks.clear();
            }
        }
    }

    /**
     * gets the current Media Server token, generating one on first use.
     * @return URI-encoded token.
     */
    public String getToken() {
        // Generated once and then reused for this singleton's lifetime. disconnect does not reset
        // it.
        if (this.token == null) {
            // we need to generate a new token.
            this.token = GeneralUtils.randomString(16);
            // Encoded so the token can be placed in a URI as is.
            this.token = Uri.encode(this.token);
        }
        return this.token;
    }

    /**
     * gets the stored status code.
     * @return status code or null if none was saved.
     */
    public String getStatusCode() {
        return this.statusCode;
    }

    /**
     * called to save the current status code.
     * @param code code.
     */
    public void setStatusCode(final int code) {
        // Stored as decimal text, so 404 becomes "404". It stays null until first set.
        statusCode = Integer.toString(code);
    }

    /**
     * helper method to query the Media Server's port.
     * @return port of the bound service or the default port when not bound.
     */
    private int queryServerVersion() {
        if (this.services != null)
            return this.services.getMediaPort();
        else
            return 12077;
    }

    /**
     * attempts to stop the current media.
     * @param context application context.
     */
    public void stopMedia(final @NonNull Context context) {
        // Goes through connectService, so the service is started and bound first if needed, with
        // notification type 1.
        this.connectService(context, new ServiceCallback() {
            @Override
            public void onReady(final MediaServices s) {
                if (s != null) {
                    s.startHeartbeat();
                }
            }
        }, 1);
    }

    /**
     * resumes media servers.
     */
    public void resumeMedia() {
        if (this.services != null) {
            this.services.stopHeartbeat();
        }
    }

    /**
     * sets the URI to be casted.
     * @param context application/activity context.
     * @param uri file to be served.
     */
    public void playUri(final @NonNull Context context,
                        final Uri uri,
                        final int notificationType) {
        // The URI is stored only once the service is ready. If the service is not yet bound, that
        // happens after binding completes.
        this.connectService(context, new ServiceCallback() {
            @Override
            public void onReady(MediaServices s) {
                MediaState.getInstance().setMediaUri(uri);
            }
        }, notificationType);
    }

    /**
     * used to set the Media Name when using a localized filename.
     * @param context application/activity context.
     * @param title of the content being shown.
     * @param notificationType notification that will show.
     */
    public void playWithTitle(final @NonNull Context context,
                              final String title,
                              final int notificationType) {
        this.connectService(context, new ServiceCallback() {
            @Override
            public void onReady(MediaServices s) {
                MediaState.getInstance().setMediaTitle(title);
            }
        }, notificationType);
    }

    /**
     * used to set the Media Name when using a localized filename.
     * @param context application/activity context.
     * @param subtitle of the content being shown.
     * @param notificationType notification that will show.
     */
    public void playWithSubtitle(final @NonNull Context context,
                                 final String subtitle,
                                 final int notificationType) {
        this.connectService(context, new ServiceCallback() {
            @Override
            public void onReady(MediaServices s) {
                MediaState.getInstance().setMediaSubtitle(subtitle);
            }
        }, notificationType);
    }

    /**
     * plays items from network storage.
     * @param context app or activity context.
     * @param items network media share records.
     * @param notificationType notification that will show.
     */
    public void playLocalItems(final @NonNull Context context,
                               final @NonNull List<MediaShare> items,
                               final @Nullable ServiceCallback callback,
                               final int notificationType) {
        // Network items are cached and the proxy is started only when a non-null service is
        // delivered. Otherwise the caller's callback is not called.
        this.connectService(context, new ServiceCallback() {
            @Override
            public void onReady(MediaServices s) {
                if (s != null) {
                    MediaRecordCache.getInstance().setNetworkItems(items);
                    // Uses the same lazily created token that getToken returns.
                    s.startProxy(MediaServiceController.getInstance().getToken());
                    if (callback != null)
                        callback.onReady(s);
                }
            }
        }, notificationType);
    }

    /**
     * sets the name to be cast.
     * @param context application/activity context.
     * @param name name of file (html, text file, whatever).
     */
    public void playWithName(final @NonNull Context context,
                             final String name,
                             final int notificationType) {
        this.connectService(context, new ServiceCallback() {
            @Override
            public void onReady(MediaServices s) {
                MediaState.getInstance().setTitle(name);
            }
        }, notificationType);
    }
}
