/*
 * Bound Android service that runs two embedded LocalServer instances: a "media" server on the
 * first free port scanned upward from 12077, and a "proxy" server on a random port. It also runs
 * an optional heartbeat that pings the current Cast session. Clients bind through LocalBinder,
 * call serveMedia or startProxy to start a server and read back its port, and call stopServing,
 * stopMediaServer or stopProxy to tear it down. The heartbeat builds its URL from mediaPort, so
 * the media server should be running before startHeartbeat is called.
 */
package com.brivevio.caster.services.media;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.services.BaseService;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.brivevio.caster.services.media.server.LocalServer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Services container class
 */

public class MediaServices extends BaseService {

    /**
     * Returned from onBind. It hands in-process clients this service instance so they can call its
     * methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private LocalServer mediaServer = null;
    private LocalServer proxyServer = null;

    /**
     * Each flag is true only after its LocalServer constructed without throwing. The stop methods
     * check the flag before touching the server.
     */
    private boolean mediaServerActive = false;
    private boolean proxyActive = false;
    /**
     * -1 means no media server is running, and it is reset to -1 whenever the media server stops.
     */
    private int mediaPort = -1;
    /**
     * No reset value: after stopProxy it still holds the last port chosen.
     */
    private int proxyPort;

    /**
     * Built without a Looper argument, so it uses the Looper of the thread that created the
     * service. The heartbeat runnable and the delayed remote stop both run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Guards against a second startHeartbeat, and tells an already-posted sendHeartbeat not to
     * post itself again.
     */
    private boolean heartbeatActive;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on every start command. The notification from MediaNotificationManager keeps the
        // service in the foreground while it serves. START_NOT_STICKY means the system does not
        // recreate it after killing the process.
        this.startForegroundNotification();
        return START_NOT_STICKY;
    }

    public void startForegroundNotification() {
        this.startForeground(3376, MediaNotificationManager.getInstance().getNotification(5, this.getApplicationContext()));
    }

    /**
     * The heartbeat is not stopped here, so callers stop it separately. stopForeground(true) also
     * removes the notification.
     */
    public void stopServing() {
        this.stopMediaServer();
        this.stopProxy();
        this.stopForeground(true);
    }

    @Override
    public void onDestroy() {

        // Releases both servers when the system destroys the service, and clears their references
        // and active flags.
        if (this.proxyServer != null) {
            this.proxyServer.stop();
        }
        this.proxyServer = null;
        this.proxyActive = false;

        if (this.mediaServer != null) {
            this.mediaServer.stop();
        }
        this.mediaServer = null;
        this.mediaServerActive = false;

    }

    /**
     * Tries ports 12077 through 12176 in order and keeps the first one on which LocalServer
     * constructs without throwing. Example: with 12077 and 12078 taken, the loop succeeds at a=2,
     * on port 12079. If a server is already active, the call does nothing and key is ignored, so
     * the old token stays. If all 100 attempts fail, mediaPort becomes -1.
     */
    public void serveMedia(@NonNull String key) {

        int port = -1;

        if (!this.mediaServerActive) {

            for (int a = 0; a < 100; a++) {
                port = a + 12077;
                try {
                    this.mediaServer = new LocalServer(port, "media", this.getContentResolver());
                    this.mediaServerActive = true;
                } catch (Exception ex) {
                    // On a failed attempt, mediaServer still refers to whatever server it held
                    // before, and that server is stopped.
                    if (this.mediaServer != null) {
                        this.mediaServer.stop();
                    }
                    this.mediaServerActive = false;
                }
                if (this.mediaServerActive) {
                    break;
                }
            }

            if (this.mediaServerActive) {
                this.mediaPort = port;
                // The key becomes the media handler's token only when a server was newly started.
                this.mediaServer.mediaHandler.setToken(key);
            } else {
                this.mediaPort = -1;
            }
        }

    }

    public int getMediaPort() {
        return this.mediaPort;
    }

    public void stopMediaServer() {
        if (this.mediaServerActive) {
            if (this.mediaServer != null) {
                try {
                    this.mediaServer.stop();
                } catch (Exception ex) {
                    // handled
                }
                this.mediaServer = null;
            }
            this.mediaPort = -1;
            this.mediaServerActive = false;
        }
    }

    /**
     * removeCallbacks before posting leaves at most one heartbeat pending. The first beat comes 60
     * s after start, not immediately.
     */
    public void startHeartbeat() {
        if (!this.heartbeatActive) {
            this.handler.removeCallbacks(this.heartbeatRunnable);
            this.heartbeatActive = true;
            this.handler.postDelayed(this.heartbeatRunnable, 60000L);
        }
    }

    public void stopHeartbeat() {
        if (this.heartbeatActive) {
            // The flag is cleared first so a running sendHeartbeat will not post itself again. A
            // delayed remote stop that is already queued still runs.
            this.heartbeatActive = false;
            this.handler.removeCallbacks(this.heartbeatRunnable);
        }
    }

    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            MediaServices.this.sendHeartbeat();
        }
    };

    /**
     * Runs every 60 s while heartbeatActive is set. When the playback state is nonzero and a Cast
     * session exists, it loads the media server's /heartbeat.png on the receiver with autoplay,
     * then stops remote playback one second later. It posts itself again even when the state is 0
     * or there is no session.
     */
    private void sendHeartbeat() {

        String connection;
        String url;
        CastContext castContext;
        CastSession client;
        MediaInfo.Builder builder;

        if (this.heartbeatActive) {
            final ExtendedApp context = (ExtendedApp) this.getApplicationContext();

            if (PlaybackState2.getInstance().getState() != 0) {

                // compose new request
                connection = "";
                // Only the first local address is used to build the URL.
                final String[] info = ((ExtendedApp) this.getApplicationContext()).getLocalAddresses();
                if (info != null && info.length > 0) {
                    connection = info[0];
                }
                if (connection != null) {
                    url = "http://" + connection + ":" + Integer.toString(this.mediaPort) + "/heartbeat.png";
                    castContext = CastContext.getSharedInstance(context);
                    // The chained checks step through the session lookup before use. client is
                    // assigned inside the last condition and is used below and by the delayed
                    // runnable.
                    if (castContext != null &&
                            castContext.getSessionManager() != null &&
                            castContext.getSessionManager().getCurrentCastSession() != null &&
                            (client = castContext.getSessionManager().getCurrentCastSession()) != null) {

                        builder = new MediaInfo.Builder(url).setStreamType(1)
                                .setContentType("image/png")
                                .setMetadata(new MediaMetadata(4));

                        // send request
                        try {
                            // The second argument of RemoteMediaClient.load is autoplay. Any
                            // failure, including a null media client, is swallowed so the
                            // heartbeat keeps running.
                            client.getRemoteMediaClient().load(builder.build(), true);
                        } catch (Exception ex) {
                            // handled
                        }

                        // delayed follow-up call on the media client
                        this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checked again because the session's media client can be null
                                    // by the time this runs.
                                    if (client.getRemoteMediaClient() != null) {
                                        client.getRemoteMediaClient().stop();
                                    }
                                } catch (Exception ex) {
                                    // handled
                                }
                            }
                        }, 1000L);

                    }
                }
            }

            // Posting again inside the heartbeatActive check is what lets stopHeartbeat end the
            // chain.
            this.handler.postDelayed(this.heartbeatRunnable, 60000L);

        }

    }

    /**
     * Makes up to 10 attempts on random ports from 0 to 60000; for example, Math.random() of 0.5
     * gives port 30000. On the first success it passes the port to
     * MediaServiceController.setStatusCode, marks the proxy active and sets contentId as the proxy
     * handler's token. The return value is the new port on success, the current port when a proxy
     * is already active, and the last port tried when all 10 attempts fail.
     */
    public int startProxy(final String contentId) {

        // we will try to start the server 10 times and then give up
        if (!this.proxyActive) {
            for (int a = 0; a < 10; a++) {
                this.proxyPort = (int) Math.round((Math.random() * 60000d));
                try {
                    this.proxyServer = new LocalServer(this.proxyPort, "proxy", null);
                    MediaServiceController.getInstance().setStatusCode(this.proxyPort);
                    this.proxyActive = true;
                    this.proxyServer.proxyHandler.setToken(contentId);
                    break;
                } catch (Exception ex) {
                    this.proxyActive = false;
                }
            }
        }
        return this.proxyPort;
    }

    public void stopProxy() {

        // Only acts when a proxy was started. A throwing stop() is swallowed, so the reference and
        // flag are still cleared.
        if (this.proxyActive) {
            if (this.proxyServer != null) {
                try {
                    this.proxyServer.stop();
                } catch (Exception ex) {
                    // handled
                }
                this.proxyServer = null;
            }
            this.proxyActive = false;
        }

    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    /**
     * Local binder: getService returns the running instance so clients in the same process call it
     * without IPC.
     */
    public final class LocalBinder extends Binder {
        public MediaServices getService() {
            return MediaServices.this;
        }
    }

}
