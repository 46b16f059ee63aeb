/*
 * Tracks the app's Google Cast state: the current framework session, whether the app counts itself
 * as casting, a session token, cached route volume and device info. Incoming messages on the app's
 * custom namespace arrive through a listener registered in setCastSession. They are parsed as JSON
 * commands and passed to MediaEventDispatcher, whose callbacks are forwarded to the app. Outgoing
 * control messages are JSON objects with control, command, params and port fields on the same
 * namespace, and are normally sent only while casting. init must run first, because app stays null
 * until then.
 */
package com.brivevio.caster.animconfig;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaRouter;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.session.CastStatus;
import com.brivevio.caster.session.CastUser;
import com.brivevio.caster.services.media.MediaServices;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.brivevio.caster.services.media.helpers.MediaEventDispatcher;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.util.GeneralUtils;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * contains all things Cast related
 */
public class CastSession {

    private static final CastSession instance = new CastSession();

    private CastUser castControls;
    private CastStatus deviceInfo;
    /**
     * One listener object is reused, so the same instance is registered on every new session and
     * removed from the old one.
     */
    private final CastMessageListener messageListener = new CastMessageListener();

    /**
     * Fully qualified because this class shares its simple name with the framework's session type.
     */
    private com.google.android.gms.cast.framework.CastSession castSession;
    private ExtendedApp app;
    /**
     * Created lazily by ensureToken and never reset in this class, so it lasts as long as the
     * process.
     */
    private String token;
    private int volume;
    private int volumeMax;
    /**
     * Changed only by setCasting, which acts on transitions and ignores repeated values.
     */
    private boolean casting = false;
    private RemoteMediaClient remoteMediaClient;

    /**
     * forwards events produced by commands received from the cast device to the app
     */
    private final MediaEventDispatcher.EventListener commandListener = new MediaEventDispatcher.EventListener() {
        @Override
        public void onEvent(int event) {
            app.dispatchEvent(event, null);
        }

        @Override
        public void onEventWithData(int event, Object data) {
            app.dispatchEvent(event, data);
        }

        @Override
        public void onEventWithText(int event, String data) {
            // Text events go through handleEventWithData, while the other event kinds use
            // dispatchEvent.
            app.handleEventWithData(event, data);
        }

        @Override
        public void onIntentEvent(Intent intent) {
            app.forwardIntent(intent);
        }
    };

    private CastSession() {
    }

    public static synchronized CastSession getInstance() {
        return instance;
    }

    public void init(final @NonNull ExtendedApp app) {
        this.app = app;
        // If getting the shared CastContext fails, castSession is left unchanged. A session picked
        // up here does not get the message listener; only setCastSession registers it.
        CastContext manager = null;

        try {
            manager = CastContext.getSharedInstance(app);
        } catch (Exception e) {
            manager = null;
        }

        if (manager != null) {
            SessionManager sessionController = manager.getSessionManager();

            if (sessionController != null) {
                castSession = sessionController.getCurrentCastSession();
            }
        }
    }

    /**
     * a cast state of at least 2 means cast devices are available
     */
    public boolean isCastAvailable() {
        return getCastState() >= 2;
    }

    private int getCastState() {
        int result;

        try {
            result = CastContext.getSharedInstance(app).getCastState();
        } catch (Exception e) {
            // If the Cast context cannot be obtained, the state is taken as 1, so isCastAvailable
            // reports false.
            result = 1;
        }

        return result;
    }

    public boolean isCasting() {
        return casting;
    }

    public CastUser getCastControls() {
        if (castControls == null) {
            // Loaded on first use. The current token is set on the user at every call, so a token
            // created after loading still reaches it.
            castControls = CastUser.loadUser(app);
        }

        castControls.setAccessToken(token);
        return castControls;
    }

    public void setDeviceInfo(CastStatus deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setCastSession(final com.google.android.gms.cast.framework.CastSession session) {
        // The listener is removed from the previous session before switching, so that session
        // stops delivering messages here. IO errors on removal or registration are ignored, which
        // can leave the new session without the listener.
        if (castSession != null) {
            try {
                castSession.removeMessageReceivedCallbacks("urn:x-cast:com.brivevio.caster");
            } catch (IOException e) {
                // ignore
            }
        }

        castSession = session;

        if (session != null) {
            try {
                session.setMessageReceivedCallbacks("urn:x-cast:com.brivevio.caster", messageListener);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public void setCasting(final @NonNull Context context, final boolean casting) {
        // A call with the current value does nothing, so notifications and events happen once per
        // transition.
        if (this.casting != casting) {
            this.casting = casting;
            final MediaServices services = MediaServiceController.getInstance().getServices();

            if (casting) {
                // Starting clears the app's stop request, builds notification 1 and, when media
                // services exist, moves them to the foreground.
                app.setStopRequested(false);
                MediaNotificationManager.getInstance().getNotification(1, context);

                if (services != null) {
                    services.startForegroundNotification();
                }
            }

            if (!casting) {
                // Stopping drops the remote client, dismisses the media notification and
                // disconnects the media service controller when services exist.
                remoteMediaClient = null;
                MediaNotificationManager.getInstance().dismiss(context);

                if (services != null) {
                    MediaServiceController.getInstance().disconnect(context);
                }
            }

            // Both transitions refresh the cached volume and maximum from the currently selected
            // media route.
            final MediaRouter router = MediaRouter.getInstance(app);

            if (router != null) {
                MediaRouter.RouteInfo info = router.getSelectedRoute();

                setVolume(info.getVolume());
                setVolumeMax(info.getVolumeMax());
            }

            // One event code is used for starting and another for stopping, and both are
            // dispatched after the volume has been cached.
            app.dispatchEvent((casting ? 1046 : 1047), null);
        }
    }

    public void endSession() {
        try {
            final CastContext castManager = CastContext.getSharedInstance(app);

            if (castManager != null) {
                // Passing true also asks the receiver application to stop, not only this sender's
                // session. Any exception, including a missing Cast context, is ignored.
                castManager.getSessionManager().endCurrentSession(true);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void handleCommand(String payload) {
        if (payload != null) {
            try {
                final JSONObject root = new JSONObject(payload);

                // Messages without a command field are dropped. A missing params object becomes an
                // empty one, so the dispatcher always gets a non-null object. Malformed JSON is
                // ignored.
                if (root.has("command")) {
                    final String command = root.getString("command");
                    final JSONObject params = (root.has("params") ? root.getJSONObject("params") : new JSONObject());

                    MediaEventDispatcher.dispatch(app, command, params, commandListener);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private final class CastMessageListener implements Cast.MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            // Device and namespace are not checked here; the listener is only registered for the
            // app's own namespace.
            handleCommand(message);
        }
    }

    /**
     * send control event to mirror app
     */
    public void sendControl(String control, String command) {
        if (control != null && command != null) {
            final JSONObject temp = new JSONObject();

            try {
                temp.put("control", control);
                temp.put("command", command);
                // Here params is an empty string, while the other senders put a JSON object in
                // this field.
                temp.put("params", "");
                temp.put("port", MediaServiceController.getInstance().getServerVersion());
            } catch (JSONException e) {
                // ignore
            }

            sendRaw(temp.toString(), false);
        }
    }

    /**
     * used to send a control message with one param
     */
    public void sendControlParam(final String control, final String key, final String value) {
        if (control != null && key != null && value != null) {
            final JSONObject temp = new JSONObject();

            try {
                final JSONObject params = new JSONObject();
                params.put("param", value);

                temp.put("control", control);
                temp.put("command", key);
                temp.put("params", params);
                temp.put("port", MediaServiceController.getInstance().getServerVersion());
            } catch (JSONException e) {
                // ignore
            }

            sendRaw(temp.toString(), false);
        }
    }

    public void sendControlWithParams(final String control, final String key, final JSONObject params) {
        // Sent without the required flag, so it is dropped whenever casting is off.
        sendMessage(control, key, params, false);
    }

    private void sendMessage(final String control, final String key, final JSONObject params, final boolean required) {
        // A null control, key or params skips sending entirely. With required set, the message
        // goes out even while casting is off, as long as a session exists.
        if (control != null && key != null && params != null) {
            final JSONObject temp = new JSONObject();

            try {
                temp.put("control", control);
                temp.put("command", key);
                temp.put("params", params);
                temp.put("port", MediaServiceController.getInstance().getServerVersion());
            } catch (JSONException e) {
                // ignore
            }

            sendRaw(temp.toString(), required);
        }
    }

    /**
     * sends raw message through cast connection
     */
    private void sendRaw(String message, boolean required) {
        // Sends only when a session exists and either casting is on or the message is required;
        // otherwise the message is silently dropped. The result callback is empty, so delivery is
        // not checked.
        if (castSession != null && (isCasting() || required)) {
            try {
                castSession.sendMessage("urn:x-cast:com.brivevio.caster", message).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                    }
                });
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * creates the session token if it does not exist yet
     */
    public void ensureToken() {
        if (token == null) {
            token = GeneralUtils.randomString(16);
            // The random string is stored URI-encoded, so getToken returns it already encoded.
            token = Uri.encode(token);
        }
    }

    /**
     * returns the session token, creating it if needed
     */
    public String getToken() {
        // An empty string is returned if ensureToken still leaves the token null.
        String result = "";

        if (token == null) {
            ensureToken();
        }

        if (token != null) {
            result = token;
        }

        return result;
    }

    /**
     * send client info to cast device
     */
    public void registerClient() {
        try {
            final JSONObject params = new JSONObject();
            // getCastControls also sets the current token on the user before it is turned into
            // JSON.
            final CastUser user = getCastControls();

            params.put("client", user.toJson());
            // Sent with required set, so it goes out whenever a session exists, even before
            // setCasting has turned casting on.
            sendMessage("SYSTEM", "REGISTER", params, true);
        } catch (JSONException e) {
            // ignore
        }
    }

    public void clearDeviceInfo() {
        setDeviceInfo(null);
    }

    /**
     * returns current cast device name
     */
    public String getDeviceName() {
        // This default is returned unless the app is casting and the session has a known device.
        String result = "Cast Device";

        if (isCasting() && castSession != null && castSession.getCastDevice() != null) {
            result = castSession.getCastDevice().getFriendlyName();
        }

        return result;
    }

    /**
     * returns the "casting to" label for the current device
     */
    public String getCastingLabel(final @NonNull Context context) {
        // The device name is filled into the resource's format string.
        return context.getResources().getString(R.string.cast_casting_to_device, getDeviceName());
    }

    /**
     * returns cast receiver application id
     */
    public static String getAppId() {
        return "YOUR_CAST_APP_ID";
    }

    public void setVolume(int vol) {
        volume = vol;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * The maximum is set only from the media route in setCasting, while the volume can also be set
     * from outside through setVolume.
     */
    private void setVolumeMax(int max) {
        volumeMax = max;
    }

    public int getVolumeMax() {
        return volumeMax;
    }

    public CastStatus getDeviceInfo() {
        return deviceInfo;
    }
}
