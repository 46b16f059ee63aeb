/*
 * Abstract base activity for the app's screens. It follows the Cast framework state and moves
 * playback between the device and the cast receiver, drives a three-state search bar, and runs a
 * bottom panel that holds the now-playing controls, the queue or the playlist overlay as
 * fragments. onCreate restores the search state and gets the app and cast context. onResume asks
 * for storage access and, once it is granted, registers the receivers, cast and playback listeners
 * and ads, then calls onDataReady; onPause undoes those registrations and detaches the panel.
 * Media-service broadcasts reach ServiceReceiver, which routes them by an int event code to cast,
 * volume, orientation, route-launch and fragment handlers, while subclasses supply layout facts
 * through abstract hooks and no-op callbacks.
 */
package com.brivevio.caster.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.brivevio.caster.R;
import com.brivevio.caster.addtoplaylist.NowPlayingFragment;
import com.brivevio.caster.addtoplaylist.PlaylistFragment;
import com.brivevio.caster.addtoplaylist.QueueFragment;
import com.brivevio.caster.cast.CastEventListener;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.animconfig.DeviceProfile;
import com.brivevio.caster.animconfig.VolumeController;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.navdrawer.NavDrawerHelper;
import com.brivevio.caster.playback.AudioCommands;
import com.brivevio.caster.playback.VimeoControl;
import com.brivevio.caster.playback.YoutubeControl;
import com.brivevio.caster.session.CastStatus;
import com.brivevio.caster.playback.volume.MediaVolume;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.cast.CastButton;
import com.brivevio.caster.ui.cast.CustomMediaRouteControllerDialogFragment;
import com.brivevio.caster.ui.update.UpdateView;
import com.brivevio.caster.ui.util.BackHandleEditText;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.util.AdBannerHelper;
import com.brivevio.caster.util.DeviceUtils;
import com.brivevio.caster.util.MediaPicker;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.videos.player.VideoPlayerActivity;
import com.brivevio.caster.vimeo.player.VimeoPlayerActivity;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.brivevio.caster.animconfig.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must call through onCreate, onResume and onPause. The fields below carry state
 * between those lifecycle calls and the broadcast, cast, fragment and billing callbacks.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Application object cast to ExtendedApp in onCreate, or null when the application is not one.
     * Many methods dereference it without a check, so they need onCreate to have run with an
     * ExtendedApp.
     */
    protected ExtendedApp app;

    // 1 on tablets, 0 otherwise
    protected byte layoutMode = 0;

    /**
     * True once the receiver has been sent the language and the audio handover in applyMediaItem
     * has run for this connection. switchMode clears it, so the next connection repeats that
     * setup.
     */
    private boolean languageSet;
    /**
     * Set only by setupSearchBar once the search views are wired. The toggle, cancel and keyboard
     * methods return early until then.
     */
    private boolean searchReady = false;

    // purchasing
    private IInAppBillingService billingService;

    /**
     * Connection created by bindBillingService. onDestroy unbinds it only when billingService is
     * non-null, which means onServiceConnected has run.
     */
    private ServiceConnection billingConnection;
    /**
     * Both receivers are created in registerReceivers and set back to null after a successful
     * unregister, so a second unregister call (onPause, then onDestroy) skips them.
     */
    private ServiceReceiver serviceReceiver;
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Makes requestStoragePermission ask only once. onPermissionDeclined resets it, so a later
     * resume asks again.
     */
    private boolean permissionRequested = false;
    /**
     * Same guard for the accounts request, but it is never reset in this class, so
     * requestAccountPermission asks only once per activity instance.
     */
    private boolean accountPermissionRequested = false;

    /**
     * Banner created by loadAd only for unlicensed users; it is resumed in registerReceivers,
     * paused in onPause and destroyed in onDestroy.
     */
    private AdView adView;
    /**
     * Non-null only while the update prompt is attached to activity_root. onBackPressed uses this
     * to dismiss the prompt before anything else.
     */
    private UpdateView updateView;

    /**
     * casting management
     */

    protected CastContext castContext;
    /**
     * Changed only through setCastActive, which refreshes the cast button whenever the value
     * actually changes.
     */
    private boolean castActive;

    /**
     * Taken from castContext in onCreate. The session listener is added in registerReceivers and
     * removed in onPause.
     */
    private SessionManager sessionManager;

    /**
     * Last cast state this activity acted on, in Cast framework CastState values: 1 no devices, 2
     * not connected, 3 connecting, 4 connected. -1 means onCreate had no cast context, so the
     * first report of state 1 or 2 still runs the reset path in onCastStateChanged.
     */
    private int castState = -1;

    /**
     * A failed start, an end, a failed resume and a suspension all report casting off, which also
     * clears the stored device info; only a resumed session reports it on. A newly started session
     * is left to the cast-state path, which registers this client once the state reaches
     * connected.
     */
    private final CastEventListener sessionListener = new CastEventListener() {
        @Override
        public void onSessionStartFailed(Session session, int error) {
            notifyCastConnected(false);
        }

        @Override
        public void onSessionEnded(Session session, int error) {
            notifyCastConnected(false);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            notifyCastConnected(true);
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            notifyCastConnected(false);
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            notifyCastConnected(false);
        }

        @Override
        public void onSessionStarting(Session session) { }

        @Override
        public void onSessionStarted(Session session, String sessionId) { }

        @Override
        public void onSessionEnding(Session session) { }

        @Override
        public void onSessionResuming(Session session, String sessionId) { }
    };

    /**
     * Connecting (3) goes only to the subclass hook, with the previous state. Every other state
     * runs the full handling in onCastStateChanged with resume true, so any switchMode it triggers
     * also notifies the subclass.
     */
    protected final CastStateListener castStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int i) {

            // 3 = connecting
            if (i != 3) {

                BaseActivity.this.onCastStateChanged(i, true);

            }
            else {

                onCastModeChanged(i, castState);

            }

        }
    };

    /**
     * Shows the route button and syncs it with the current cast state when a cast context exists,
     * otherwise hides it. onCastStateChanged runs here with resume false, so a disconnect found at
     * this point switches mode without notifying the subclass. setUpMediaRouteButton ties the
     * button to the framework's route selector after the icon is set.
     */
    private void updateCastButton(MediaRouteButton button) {

        if (button != null && castContext != null) {

            button.setVisibility(View.VISIBLE);
            onCastStateChanged(castContext.getCastState(), false);
            applyCastIconForState(castContext.getCastState(), button);
            CastButtonFactory.setUpMediaRouteButton(this.getApplicationContext(), button);
            // Skips the drawable state transition, so the freshly set icon shows without
            // animating.
            button.jumpDrawablesToCurrentState();

        }
        else if (button != null) {

            button.setVisibility(View.GONE);

        }

    }

    /**
     * Reacts to a receiver status. Null means playback goes back to the device. A version above 2
     * ends the session and shows the update prompt. Any other status makes this the connected
     * state, and on the first status of a connection the language is sent and playing audio is
     * handed to the receiver. Called from onCastStateChanged and from the media-service broadcast
     * with event 1049.
     */
    private void applyMediaItem(CastStatus item) {

        if (item != null) {
            // check version
            if (item.getVersion() > 2) {

                // receiver needs a newer app version
                clearMediaItem(item);

            }
            else {

                // applyCastState(4) switches the route button to the connected icon.
                notifyCastConnected(true);
                applyCastState(4);

                // cast updates
                CastSession.getInstance().setDeviceInfo(item);

                // language setup
                if (!languageSet) {

                    // Only the language code is sent, for example "en" for an English locale,
                    // without a country.
                    String language = Locale.getDefault().getLanguage();
                    JSONObject params = new JSONObject();

                    try {

                        params.put("language", language);

                    }
                    catch (JSONException ignored) {}

                    // Sent at most once per connection because languageSet guards this block.
                    CastSession.getInstance().sendControlWithParams("SYSTEM", "SET_LANGUAGE", params);

                    // switch mode on cast
                    onCastModeChanged(4, castState);

                    // resume playback on cast
                    final boolean SERVICE_RUNNING = app.getAudioService() != null &&
                            app.getAudioService().isPlaying();

                    // Hands audio to the receiver when the shared playback state is 3 or the audio
                    // service reports playing, except inside MusicPlayerActivity. Local audio is
                    // released first, then playback starts with the duration read from the
                    // notification package's PlaybackState2 singleton.
                    if ((PlaybackState2.getInstance().getState() == 3 ||
                            SERVICE_RUNNING) && !(this instanceof MusicPlayerActivity)) {

                        // Called with this activity just before the handover; nothing is read back
                        // from it here.
                        MusicLibrary.getInstance().getAllAlbums(this);
                        AudioCommands.release(app);
                        AudioCommands.startPlayback(app, false, com.brivevio.caster.notification.PlaybackState2.getInstance().getDurationSeconds());

                    }

                }

                // Set only after the block so the onCastModeChanged call above still receives the
                // old state as previousMode.
                castState = 4;
                languageSet = true;

                // stop playback on media service
                MediaServiceController.getInstance().stopMedia(this);

            }

        }
        else {

            // make playback transition back to app
            switchMode(2, true);

        }

    }

    /**
     * Leaves cast mode and stores the new cast state.
     *
     * @param mode new cast state
     * @param notify true to report the mode change to the activity
     */
    private void switchMode(int mode, boolean notify) {

        // refresh media service
        MediaServiceController.getInstance().resumeMedia();

        // Clearing the flag makes the next connection resend the language and retry the audio
        // handover.
        languageSet = false;
        // Reports casting off, which also drops the stored device info.
        notifyCastConnected(false);

        if (notify) {

            // The subclass gets the old state as previousMode before the field is overwritten
            // below.
            onCastModeChanged(mode, this.castState);

        }

        this.castState = mode;

    }

    /**
     * Ends the current session. stopCasting is true when this is the only client (clients missing
     * or at most one), which also stops the receiver app; with 2 or more clients only this sender
     * leaves. The device info is then forgotten and the update prompt shown.
     */
    private void clearMediaItem(CastStatus item) {

        if (castContext != null && castContext.getSessionManager() != null) {
            boolean stopCasting = item == null || item.getClients() == null ||
                    item.getClients().length <= 1;
            castContext.getSessionManager().endCurrentSession(stopCasting);
        }

        // The cast picks the CastStatus overload of setDeviceInfo.
        CastSession.getInstance().setDeviceInfo((CastStatus) null);

        // showUpdateView does nothing when the prompt is already attached.
        showUpdateView();

    }

    /**
     * Reapplies the dialog factory, visibility and icon of the route button for a given state.
     * State 1 hides the button and every other value shows it. Nothing happens when the layout has
     * no route button.
     */
    private void applyCastState(int state) {

        final MediaRouteButton CAST_BTN = (MediaRouteButton) findViewById(R.id.activity_media_route_button);
        if (CAST_BTN != null) {
            // The custom factory supplies the app's controller dialog when the button is tapped
            // while a route is connected.
            CAST_BTN.setDialogFactory(new CustomMediaRouteDialogFactory());
            // 1 = no devices available
            CAST_BTN.setVisibility(state != 1 ? View.VISIBLE :
                    View.GONE);
            CAST_BTN.jumpDrawablesToCurrentState();

            applyCastIconForState(state, CAST_BTN);

        }

    }

    /**
     * Central cast-state handler. Connecting is ignored. States 2 and 4 may show the one-time
     * introductory overlay. Connected either starts client registration (no device info yet) or
     * replays the stored status. Leaving connected, or seeing state 1 or 2 with castState still
     * -1, stops playback and switches back to local mode. resume decides whether switchMode
     * notifies the subclass, and the button is refreshed at the end.
     */
    private void onCastStateChanged(int state, boolean resume) {

        // connecting
        if (state == 3) {
            return;
        }

        // devices are available
        if (state != 1) {

            CastButton castView = (CastButton) findViewById(R.id.activity_media_route_button);
            if (castView != null) {

                final SettingsStore SHARED_PREFS = new SettingsStore(BaseActivity.this);
                final String PREFS_KEY = "CAST_INTRO";
                // The flag is written right after the first show, so the overlay appears only
                // while CAST_INTRO is unset in the settings store.
                final boolean DONT_SHOW = SHARED_PREFS.getBoolean(PREFS_KEY, false);

                if (!DONT_SHOW) {

                    // Kept in introOverlay so onBackPressed can remove it.
                    introOverlay = new IntroductoryOverlay.Builder(this, castView)
                            .setTitleText(R.string.ready_to_cast)
                            .setButtonText(R.string.cast_intro_overlay_button_text)
                            .build();
                    introOverlay.show();
                    SHARED_PREFS.putBoolean(PREFS_KEY, true);

                }

            }

        }

        // connected
        if (state == 4) {
            // No device info yet: store the framework's current session, stop local playback, then
            // ensure a token and register this client. applyMediaItem is driven later by the
            // media-service broadcast with event 1049.
            if (CastSession.getInstance().getDeviceInfo() == null) {

                if (castContext != null && castContext.getSessionManager() != null) {
                    CastSession.getInstance().setCastSession(castContext.getSessionManager().getCurrentCastSession());
                }

                app.stopPlayback();

                CastSession.getInstance().ensureToken();
                CastSession.getInstance().registerClient();

            }
            else {

                // Setting languageSet first makes the replay skip the language message and the
                // audio handover.
                languageSet = true;

                applyMediaItem(CastSession.getInstance().getDeviceInfo());

            }

        }
        else if (castState == 4 ||
                (castState == -1 && (state == 2 || state == 1))) {

            // stop playback (reset)
            app.stopPlayback();

            // Clears the framework session kept in CastSession; the explicit cast picks the
            // framework-session overload rather than the CastStatus one.
            CastSession.getInstance().setCastSession((com.google.android.gms.cast.framework.CastSession) null);

            // transition app playback
            switchMode(state, resume);

        }

        // Runs for every state except connecting, so the button reflects the state just handled.
        applyCastState(state);

        // reset bottom mode
        if ((state == 2 || state == 1) &&
                castState == 4 && bottomMode == BOTTOM_MEDIA) {

            resetBottomMode(false);

        }

    }

    /**
     * Overridable icons used by applyCastIconResource and so by applyCastIcon and
     * applyCastIconForState; applyCastIconView uses its own fixed pair.
     */
    protected int getCastIconRes() {
        return R.drawable.dark_cast_button;
    }

    protected int getCastConnectedIconRes() {
        return R.drawable.cast_connected;
    }

    /**
     * Applies the icon for the live cast state; skipped when there is no cast context or button.
     */
    protected void applyCastIcon(MediaRouteButton button) {

        if (castContext != null && button != null) {

            applyCastIconResource(getResources(), button, castContext.getCastState());

        }

    }

    /**
     * Uses the fixed dark and connected drawables rather than the overridable getCastIconRes pair.
     */
    protected void applyCastIconView(CastButton button) {

        if (castContext != null && button != null) {

            applyCastIcons(getResources(), button, castContext.getCastState(), R.drawable.dark_cast_button,
                    R.drawable.cast_connected);

        }

    }

    /**
     * Lets a caller pass the state it is handling instead of querying the cast context again.
     */
    protected void applyCastIconForState(int castState, MediaRouteButton button) {

        if (button == null) { return; }

        applyCastIconResource(getResources(), button, castState);

    }

    protected void applyCastIconResource(Resources resources, MediaRouteButton button, int castState) {

        applyCastIcons(resources, button, castState, getCastIconRes(), getCastConnectedIconRes());

    }

    /**
     * Static, so it needs only Resources and a button. Only state 4 gets the connected drawable;
     * every other value, including -1, gets the normal icon. Only the connected case skips the
     * drawable transition.
     */
    public static void applyCastIcons(Resources resources, MediaRouteButton button, int castState, int iconRes,
                                      int connectedRes) {

        if (button == null || resources == null) { return; }

        // connected
        if (castState == 4) {

            button.setRemoteIndicatorDrawable(ViewUtils.getDrawableCompat(resources, connectedRes));
            button.jumpDrawablesToCurrentState();

        }
        else {

            button.setRemoteIndicatorDrawable(ViewUtils.getDrawableCompat(resources, iconRes));

        }

    }

    protected boolean isCastActive() {
        return this.castActive;
    }

    /**
     * Changes only when the value differs and a cast context exists; before the context is ready
     * the call has no effect and the flag keeps its old value.
     */
    protected void setCastActive(boolean castActive) {

        if (this.castActive != castActive && castContext != null) {

            this.castActive = castActive;
            applyCastState(castContext.getCastState());

        }

    }

    /**
     * Acts only when an ExtendedApp is available. On disconnect it clears the stored device info,
     * so the next connected state in onCastStateChanged starts client registration again.
     */
    private void notifyCastConnected(boolean connected) {

        if (getExtendedApp() != null) {

            CastSession.getInstance().setCasting(this, connected);

            if (!connected) {

                // clear info
                CastSession.getInstance().clearDeviceInfo();

            }

        }

    }

    /**
     * Public entry for code that needs the cast context outside onCreate and onResume. Any
     * exception from getSharedInstance leaves castContext null. The state listener is added on
     * every call that has a context.
     */
    public void initCastContext() {

        // get cast context
        if (castContext == null) {

            try {

                castContext = CastContext.getSharedInstance(this);

            }
            catch (Exception ignored) {}

        }

        if (castContext != null) {

            // add listener
            castContext.addCastStateListener(castStateListener);

        }

    }

    /**
     * Checks the Application first, then the application context; returns null when neither is an
     * ExtendedApp.
     */
    public ExtendedApp getExtendedApp() {

        if (getApplication() instanceof ExtendedApp) {
            return (ExtendedApp) getApplication();
        }

        if (getApplicationContext() instanceof ExtendedApp) {
            return (ExtendedApp) getApplicationContext();
        }

        return null;

    }

    /**
     * Listener given to each new UpdateView: cancel only hides the prompt, download hides it and
     * opens the store listing.
     */
    private UpdateView.UpdateViewEventListener updateViewListener = new UpdateView.UpdateViewEventListener() {
        @Override
        public void onCancel() {

            // hide update view
            hideUpdateView();

        }

        @Override
        public void onDownload() {

            onUpdateDownload();

        }
    };

    /**
     * Mirrors the restore-queue button's visibility. setRestoreQueueVisible keeps it false when
     * the layout has no such button.
     */
    private boolean restoreQueueVisible = false;

    /**
     * search management
     */

    private static final byte SEARCH_MODE_OFF        =           0;
    /**
     * OFF shows the toggle icon, WAITING shows the editable term with the keyboard, and SEARCHING
     * shows the submitted term as result text.
     */
    private static final byte SEARCH_MODE_WAITING    =           1;
    private static final byte SEARCH_MODE_SEARCHING  =           2;

    /**
     * bottom panel modes
     */

    private static final byte BOTTOM_IDLE            =           0;
    /**
     * Named panel modes. setBottomMode callers also pass the unnamed values 4 and 5, which attach
     * no fragment.
     */
    private static final byte BOTTOM_MEDIA           =           1;
    private static final byte BOTTOM_QUEUE           =           2;
    private static final byte BOTTOM_OVERLAY         =           3;

    /**
     * Last typed or submitted term: null when search is off, empty after clearSearchTerm. Saved
     * and restored with searchState across recreation.
     */
    private String searchTerm;

    /**
     * Current panel mode. setBottomFragmentVisible(false) sets it to IDLE whenever it removes a
     * fragment.
     */
    private byte bottomMode;
    private byte searchState;

    /**
     * These flags show whether each fragment has been added, so enabling twice adds only one
     * instance and disabling removes only what was added.
     */
    private boolean mediaControlAttached = false;
    private boolean queueAttached = false;
    private boolean overlayAttached = false;

    /**
     * A new fragment instance is created on every attach; the field keeps the last one after
     * removal.
     */
    private NowPlayingFragment mediaControlFragment;
    private QueueFragment queueFragment;
    private PlaylistFragment overlayFragment;

    /**
     * system components
     */

    private byte connectionType;

    private IntroductoryOverlay introOverlay;

    /**
     * Forwards playback-state changes to onModeChanged. Added in registerReceivers and removed in
     * onPause.
     */
    private final PlaybackState2.StateListener volumeListener = new PlaybackState2.StateListener() {
        @Override
        public void onStateChanged(byte mode) {

            onModeChanged(mode);

        }
    };

    /**
     * Loaded from AnimationConfig in onCreate and reloaded on the style broadcast (event 2002);
     * used by the search bar animation.
     */
    protected AnimationConfig.Timings animationTimings;

    /**
     * Wires the search field and brings the search views in line with searchState, which may have
     * been restored from a saved instance. A hintId of 0 keeps the layout's hint. The container,
     * icon and result views must exist whenever the term field does, since they are used without
     * checks. Setting searchReady at the end enables the toggle, cancel and keyboard methods.
     */
    protected void setupSearchBar(int hintId) {

        BackHandleEditText term = (BackHandleEditText) findViewById(R.id.activity_search_term);
        if (term != null) {

            Resources resources = getResources();
            if (hintId != 0) {

                // Fills the search_name template with the given hint text.
                term.setHint(resources.getString(R.string.search_name, resources.getString(hintId)));

            }

            // Submits when an Enter key event arrives, or when the IME reports done, go or next;
            // for example IME_ACTION_GO with a null event submits. Returning false lets TextView
            // still apply its default action handling.
            TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                    // the enter key is pressed or the edit text is complete
                    boolean keyboardSearch = event != null || actionId >= 0;
                    int keyPressed = event != null ? event.getKeyCode() : -1;
                    boolean keyboardExit = keyPressed == KeyEvent.KEYCODE_ENTER;
                    boolean editComplete = actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_GO ||
                            actionId == EditorInfo.IME_ACTION_NEXT;

                    if (keyboardSearch && (keyboardExit || editComplete)) {

                        submitSearch();

                    }

                    return false;

                }
            };

            TextWatcher textChangedListener = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {

                    // Each edit goes through onSearchTextChanged, which ignores empty text.
                    onSearchTextChanged(editable.toString());

                }
            };

            // Back in the field triggers nothing extra here.
            term.setOnEditTextBackListener(new BackHandleEditText.OnEditTextBackListener() {
                @Override
                public void onBack() {}
            });
            term.addTextChangedListener(textChangedListener);
            term.setOnEditorActionListener(editorListener);

            // setup current state
            final RelativeLayout CONTAINER = (RelativeLayout) findViewById(R.id.activity_search_container);
            final ImageView SEARCH_ICON = (ImageView) findViewById(R.id.activity_search_toggle);
            final TextView RESULT_TEXT = (TextView) findViewById(R.id.activity_search_result_text);
            final TextView HEAD_TEXT = (TextView) findViewById(R.id.activity_head_text);

            // Exactly one of the icon, the term field and the result text is visible for each of
            // the three states.
            SEARCH_ICON.setVisibility(searchState == SEARCH_MODE_OFF ? View.VISIBLE : View.GONE);
            term.setVisibility(searchState == SEARCH_MODE_WAITING ? View.VISIBLE : View.GONE);
            RESULT_TEXT.setVisibility(searchState == SEARCH_MODE_SEARCHING ? View.VISIBLE : View.GONE);

            // sync with actual search state
            CONTAINER.setVisibility(searchState != SEARCH_MODE_OFF ? View.VISIBLE : View.GONE);
            if (HEAD_TEXT != null) {

                // The header text and the search container are never visible together.
                HEAD_TEXT.setVisibility(searchState != SEARCH_MODE_OFF ? View.GONE : View.VISIBLE);

            }

            // resume search session
            if (this.searchTerm != null) {

                // Shows a restored term in the result text.
                RESULT_TEXT.setText(this.searchTerm);

            }

            // show keyboard for searching
            if (searchState == SEARCH_MODE_WAITING) {
                showSearchKeyboard();
            }

            // From here on the toggle, cancel and keyboard methods respond.
            this.searchReady = true;

        }

    }

    /**
     * Empties the field and sets searchTerm to "" rather than null, so onActivityCancelSearch sees
     * no term on its next press. Subclasses are told through onSearchCleared.
     */
    private void clearSearchTerm() {

        final BackHandleEditText TERM = (BackHandleEditText) findViewById(R.id.activity_search_term);
        if (TERM != null) {
            // The text-change callback this triggers is ignored because the text is empty.
            TERM.setText("");
        }
        this.searchTerm = "";

        onSearchCleared();

    }

    /**
     * Focus is requested first so the IME targets this field; SHOW_IMPLICIT makes it a soft
     * request rather than a forced one.
     */
    private void showSearchKeyboard() {

        if (!this.searchReady) { return; }

        // show keyboard
        final BackHandleEditText TERM = (BackHandleEditText) findViewById(R.id.activity_search_term);
        if (TERM != null) {

            TERM.requestFocus();
            InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.showSoftInput(TERM, InputMethodManager.SHOW_IMPLICIT);
            }

        }

    }

    /**
     * Hides the keyboard through the field's window token; does nothing before setupSearchBar has
     * run.
     */
    private void hideSearchKeyboard() {

        if (!this.searchReady) { return; }

        // collapse
        final BackHandleEditText TERM = (BackHandleEditText) findViewById(R.id.activity_search_term);
        if (TERM != null) {

            InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (keyboard != null) {

                keyboard.hideSoftInputFromWindow(TERM.getWindowToken(), 0);

            }

        }

    }

    /**
     * A non-empty term moves to SEARCHING and is shown as result text; an empty term turns search
     * off. Either way searchTerm is stored and onSearchSubmitted is called, so subclasses also see
     * empty submits. Turning search off sets searchTerm to null, but the assignment below then
     * replaces it with the empty string.
     */
    private void submitSearch() {

        final BackHandleEditText TERM = (BackHandleEditText) findViewById(R.id.activity_search_term);
        if (TERM != null) {

            String term = TERM.getText() != null ? TERM.getText().toString() : "";
            boolean foundSearchTerm = term.length() > 0;

            if (foundSearchTerm) {

                // Clearing the field before the state change means the text watcher sees empty
                // text and leaves searchTerm alone.
                TERM.setText("");

                // update view and set as searching
                TextView resultTextView = (TextView) findViewById(R.id.activity_search_result_text);
                if (resultTextView != null) {

                    resultTextView.setText(term);

                }

                setSearchState(SEARCH_MODE_SEARCHING);

            }
            else {

                // reset search state
                setSearchState(SEARCH_MODE_OFF);

            }

            this.searchTerm = term;
            onSearchSubmitted(term);

        }

    }

    /**
     * Null or empty text leaves searchTerm as it was, so deleting the whole term does not reach
     * onSearchTermChanged.
     */
    private void onSearchTextChanged(String term) {

        if (term == null || term.length() <= 0) { return; }

        this.searchTerm = term;
        onSearchTermChanged(term);

    }

    /**
     * Moves the search UI to a new state; asking for the current state does nothing. When
     * isSearchSupported is false this class lays out the views itself, animating when
     * isModeSupported allows and placing them directly otherwise; when it is true only
     * onSearchModeChanged is called. Afterwards WAITING shows the keyboard, other states empty the
     * field and hide it, and OFF drops the term. The search views must be present in the layout.
     */
    protected void setSearchState(byte state) {

        if (state == this.searchState) { return; }

        final BackHandleEditText TERM = (BackHandleEditText) findViewById(R.id.activity_search_term);

        if (!isSearchSupported()) {

            final RelativeLayout CONTAINER = (RelativeLayout) findViewById(R.id.activity_search_container);
            final ImageView SEARCH_ICON = (ImageView) findViewById(R.id.activity_search_toggle);
            final TextView RESULT_TEXT = (TextView) findViewById(R.id.activity_search_result_text);

            // WAITING and SEARCHING both count as searching; they differ only in which child is
            // visible.
            boolean searching = state == SEARCH_MODE_WAITING || state == SEARCH_MODE_SEARCHING;
            boolean animated = isModeSupported(state);

            int containerVis = searching ? View.VISIBLE : View.GONE;
            int iconVis = searching ? View.GONE : View.VISIBLE;

            // search is starting
            if (searching) {

                // set search bar visible
                TERM.setVisibility(state == SEARCH_MODE_WAITING ? View.VISIBLE : View.GONE);

                // set result text
                RESULT_TEXT.setVisibility(state == SEARCH_MODE_SEARCHING ? View.VISIBLE : View.GONE);

            }

            // Only WAITING and OFF are animated; SEARCHING always uses the direct placement below.
            if (animated && state != SEARCH_MODE_SEARCHING) {

                // Measuring with unspecified specs gives the container's natural height even while
                // it is gone.
                CONTAINER.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // At density 1 these are 16 and 32 px. With a measured height of 48 the container
                // moves between 80 and 16 and the icon between 0 and -48.
                final float MEDIUM = dipToPx(16);
                final float LARGE = dipToPx(32);
                final float HEIGHT = CONTAINER.getMeasuredHeight();

                // move the container and the search icon
                Animations.y(CONTAINER, (searching ? HEIGHT + LARGE : MEDIUM),
                        (!searching ? LARGE + HEIGHT : MEDIUM), null, animationTimings.mediumDuration,
                        animationTimings);
                Animations.y(SEARCH_ICON, (searching ? 0f : -HEIGHT),
                        (searching ? -HEIGHT : 0f), null, animationTimings.mediumDuration, animationTimings);

            }
            else {

                // Uses the same end positions as the animation and applies the visibilities at
                // once.
                final float LARGE = dipToPx(32);
                final float HEIGHT = CONTAINER.getMeasuredHeight();

                SEARCH_ICON.setY(searching ? -HEIGHT : 0f);
                CONTAINER.setY(searching ? dipToPx(16) : LARGE + HEIGHT);

                SEARCH_ICON.setVisibility(iconVis);
                CONTAINER.setVisibility(containerVis);

            }

        }
        else {

            // inform activity of change
            onSearchModeChanged(state);

        }

        this.searchState = state;

        // show or hide keyboard
        if (state == SEARCH_MODE_WAITING) {
            showSearchKeyboard();
        }
        else {

            // Every state except WAITING empties the field, so old text is not shown the next time
            // it opens.
            TERM.setText("");
            hideSearchKeyboard();

        }

        // clear search term when search is turned off
        if (state == SEARCH_MODE_OFF) {
            // Only OFF forgets the term; SEARCHING keeps it for display and for instance saving.
            this.searchTerm = null;
        }

    }

    protected byte getSearchState() {
        return this.searchState;
    }

    /**
     * False before setupSearchBar, even when a restored state says searching.
     */
    protected boolean isSearchActive() {

        return searchReady && (
                this.searchState == SEARCH_MODE_SEARCHING ||
                this.searchState == SEARCH_MODE_WAITING
        );
    }

    /**
     * Public so layouts can bind it as an onClick. A null button always turns search off; a real
     * click switches between OFF and WAITING, and from SEARCHING it also turns search off.
     */
    public void onActivitySearchToggle(View button) {

        if (!this.searchReady) { return; }

        if (
                searchState == SEARCH_MODE_WAITING ||
                searchState == SEARCH_MODE_SEARCHING ||
                button == null
                ) {

            setSearchState(SEARCH_MODE_OFF);

        }
        else {

            setSearchState(SEARCH_MODE_WAITING);

        }

    }

    /**
     * Steps back one level. From SEARCHING it clears the term and returns to WAITING. While a term
     * is typed it only clears the term. With no term it falls through to the toggle, which turns
     * search off from WAITING.
     */
    public void onActivityCancelSearch(View button) {

        if (!this.searchReady) { return; }

        if (searchState == SEARCH_MODE_SEARCHING) {

            clearSearchTerm();
            setSearchState(SEARCH_MODE_WAITING);

        }
        else if (searchTerm != null && searchTerm.length() > 0) {

            clearSearchTerm();

        }
        else {

            onActivitySearchToggle(button);

        }

    }

    /**
     * Setting repeat mode 2 first means setBottomMode no longer treats the queue as a single
     * selection and so can pick the queue panel.
     */
    public void onActivityRestoreQueue(View button) {

        app.setRepeatMode((byte) 2);
        onRestoreQueueRequested();

    }

    /**
     * If the queue is already the panel mode it is refreshed in place. Otherwise the panel
     * switches to the queue with refreshed set, and the restore button is hidden.
     */
    private void onRestoreQueueRequested() {

        if (BOTTOM_QUEUE == bottomMode) {

            // return to queue mode
            resumeBottomFragment();

        }
        else {

            // initialize queue mode
            setBottomMode(BOTTOM_QUEUE, true);
            hideRestoreQueue();

        }

    }

    /**
     * Acts only on a real change. When the button is missing from the layout the flag stays false,
     * so a later call to show it tries again.
     */
    private void setRestoreQueueVisible(boolean visible) {

        if (this.restoreQueueVisible != visible) {

            ImageView restoreQueue = (ImageView) findViewById(R.id.activity_restore_queue);
            if (restoreQueue != null) {

                restoreQueue.setVisibility(visible ? View.VISIBLE : View.GONE);
                this.restoreQueueVisible = visible;

            }
            else {

                this.restoreQueueVisible = false;

            }

        }

    }

    private void hideRestoreQueue() {

        setRestoreQueueVisible(false);

    }

    /**
     * Overridable bottom offset in pixels, used for toasts and as the bottom panel's margin; 0
     * means none.
     */
    protected int getToastOffset() {
        return 0;
    }

    /**
     * Null or empty messages are dropped.
     */
    protected void showToast(String message, int icon) {

        if (message != null && message.length() > 0) {

            Toaster.iconToast(this, message, icon);

        }

    }

    /**
     * Selecting an item removes the overlay, shows its message and drops the panel to mode 4.
     * Closing and dismissal only forward to updateBottomPadding, with immediate set only on
     * closing.
     */
    private PlaylistFragment.PlaylistListener overlayListener = new PlaylistFragment.PlaylistListener() {
        @Override
        public void onItemSelected(String message, int icon) {

            setBottomFragmentVisible(false);
            showToast(message, icon);
            setBottomMode((byte) 4, false);

        }

        @Override
        public void onClosing() {

            updateBottomPadding(true, true);

        }

        @Override
        public void onDismissed() {

            updateBottomPadding(false, false);

        }
    };

    /**
     * Chooses and attaches the bottom panel. The current panel is detached first. A queue request
     * where canShowQueue is false becomes mode 4. With a playable queue and no overlay, the mode
     * is replaced: a non-empty queue wins unless repeat mode is 1 without refreshed; otherwise
     * setting 106 may bring in media controls, and without 106 the panel goes idle. Mode 5 is
     * never turned into the queue. For example mode 4, repeat mode 2 and three queued items end in
     * BOTTOM_QUEUE. Without activity_bottom_fragment only the detach step runs.
     */
    protected void setBottomMode(byte mode, boolean refreshed) {

        final RelativeLayout CONTAINER = (RelativeLayout) findViewById(R.id.activity_bottom_fragment);

        if (this.bottomMode != BOTTOM_IDLE) {

            // leaving the queue offers to restore it
            if (this.bottomMode == BOTTOM_QUEUE && mode != BOTTOM_QUEUE) {

                // Leaving the queue for any other mode offers the restore button.
                setRestoreQueueVisible(true);

            }

            setBottomFragmentVisible(false);

        }

        // queue isn't available in this activity
        if (mode == BOTTOM_QUEUE && !canShowQueue()) {
            // Mode 4 then goes through the same checks as any other non-overlay mode below.
            mode = 4;
        }

        if (CONTAINER != null) {

            boolean noCollapseMode = app.isSettingEnabled(106);

            this.bottomMode = mode;
            boolean overlaysEnabled = bottomMode == BOTTOM_OVERLAY;

            if (hasPlayableQueue() && !overlaysEnabled) {

                // get queue
                ArrayList<MediaItem> queue = app.copyQueue();
                // Repeat mode 1 is set by playSectionItem when a queue item is played; then the
                // queue reopens only when refreshed is set, and the restore button is offered
                // instead.
                boolean singleSelection = app.getRepeatMode() == 1;

                setRestoreQueueVisible(queue != null && queue.size() > 0 && singleSelection &&
                        !refreshed && bottomMode != 5);

                if (queue != null && queue.size() > 0 && (!singleSelection || refreshed) &&
                        bottomMode != 5 && canShowQueue()) {

                    // change repeat mode
                    app.setRepeatMode((byte) 2);

                    // change mode
                    bottomMode = BOTTOM_QUEUE;

                }
                // show media controls if current item is in any state of playback
                else if (noCollapseMode) {

                    byte state = PlaybackState2.getInstance().getState();
                    // While casting, any of states 1 to 5 shows the media controls; locally only
                    // state 3 does. If neither holds, the requested mode is kept.
                    final boolean CAN_BOTTOM = CastSession.getInstance().isCasting() ?
                            state == 3 || state == 2 || state == 5 || state == 4 || state == 1

                            :

                            state == 3;

                    if (CAN_BOTTOM) {

                        bottomMode = BOTTOM_MEDIA;

                    }

                }
                else {

                    bottomMode = BOTTOM_IDLE;

                }

            }

            // attach the fragment of the bottom mode
            if (this.bottomMode != BOTTOM_IDLE && this.bottomMode != 4 && this.bottomMode != 5) {

                // Only IDLE, 4 and 5 leave the panel without a fragment.
                setBottomFragmentVisible(true);

            }

            // Padding is recomputed even when no fragment was attached.
            updateBottomLayout();

        }

    }

    /**
     * Tells the subclass whether the panel takes space: the queue counts only when repeat mode is
     * neither 0 nor 1, media controls only with setting 106 on, the overlay always, and idle, 4
     * and 5 never. The result goes to updateBottomPadding without the immediate flag.
     */
    private void updateBottomLayout() {

        boolean CAN_BOTTOM = true;

        if (bottomMode != BOTTOM_IDLE) {

            boolean noCollapseMode = app.isSettingEnabled(106);

            if (bottomMode == BOTTOM_QUEUE) {

                byte repeatMode = app.getRepeatMode();
                if (repeatMode == 0 || repeatMode == 1) {
                    CAN_BOTTOM = false;
                }

            }
            else if ((bottomMode != BOTTOM_MEDIA || !noCollapseMode) && bottomMode != BOTTOM_OVERLAY) {

                CAN_BOTTOM = false;

            }

        }
        else {

            CAN_BOTTOM = false;

        }

        updateBottomPadding(CAN_BOTTOM, false);

    }

    protected byte getBottomMode() {
        return bottomMode;
    }

    protected boolean isBottomMediaMode() {
        return bottomMode == BOTTOM_MEDIA;
    }

    protected boolean hasOpenOverlay() {
        return bottomMode == BOTTOM_OVERLAY;
    }

    /**
     * Lets the active fragment close itself first, then drops to mode 4, which detaches the
     * current fragment.
     */
    protected void closeOverlay() {
        pauseBottomFragment();
        setBottomMode((byte) 4, false);
    }

    /**
     * Asks the attached queue or overlay fragment to hide or close itself without removing it;
     * media controls are left alone.
     */
    private void pauseBottomFragment() {

        if (bottomMode == BOTTOM_QUEUE) {

            if (queueAttached && queueFragment != null) {

                queueFragment.hideQueue();

            }

        }
        else if (bottomMode == BOTTOM_OVERLAY && overlayAttached && overlayFragment != null) {

            overlayFragment.close(false);

        }

    }

    /**
     * Refreshes the attached queue or overlay in place; only the queue path also recomputes the
     * padding.
     */
    protected void resumeBottomFragment() {

        if (bottomMode == BOTTOM_QUEUE) {

            if (queueAttached && queueFragment != null) {

                queueFragment.notifyQueueChanged();

            }

            // update layout
            updateBottomLayout();

        }
        else if (bottomMode == BOTTOM_OVERLAY && overlayAttached && overlayFragment != null) {

            overlayFragment.reload();

        }

    }

    /**
     * Shows the media controls if media is loaded in any player, otherwise refreshes the
     * bottom layout.
     *
     * @param reset true to also reset the bottom mode and show the restore queue button
     */
    private void resetBottomMode(boolean reset) {

        // Any of states 1 to 5 brings back the media controls; otherwise only the padding is
        // recomputed.
        byte QUEUE_STATE = PlaybackState2.getInstance().getState();
        boolean CAN_BOTTOM = QUEUE_STATE == 3 || QUEUE_STATE == 2 ||
                QUEUE_STATE == 5 || QUEUE_STATE == 4 || QUEUE_STATE == 1;

        if (CAN_BOTTOM) {

            setBottomMode(BOTTOM_MEDIA, false);

        }
        else {

            updateBottomLayout();

        }

        // This is the queue fragment's hide path: the panel then drops to mode 4 and the restore
        // button is shown.
        if (reset) {

            setBottomMode((byte) 4, false);
            setRestoreQueueVisible(true);

        }

    }

    /**
     * Attaches or removes the fragment for the current bottomMode, then sizes the panel container.
     * Enabling adds a fragment only when its attached flag is clear; disabling removes it, clears
     * the flag and sets bottomMode to IDLE. In landscape the queue and overlay become a side panel
     * below the top or action container; otherwise the panel spans the width at the parent's
     * bottom.
     */
    private void setBottomFragmentVisible(boolean enabled) {

        final Resources RES = getResources();
        FragmentTransaction xaction;
        boolean LANDSCAPE;
        boolean applyBounds;
        boolean mediaControl;

        if (bottomMode == BOTTOM_OVERLAY) {

            LANDSCAPE = RES.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            if (enabled) {

                if (!overlayAttached) {

                    // create the overlay
                    overlayFragment = new PlaylistFragment();
                    overlayFragment.setListener(overlayListener);

                    xaction = getSupportFragmentManager().beginTransaction()
                            .add(R.id.activity_bottom_fragment, overlayFragment);
                    xaction.commit();

                    overlayAttached = true;

                }

            }
            else if (overlayAttached && overlayFragment != null) {

                // completely remove fragment
                try {

                    // If this commit throws, for example once instance state is saved, the catch
                    // leaves overlayAttached and bottomMode unchanged.
                    getSupportFragmentManager().beginTransaction().remove(overlayFragment).commit();
                    overlayAttached = false;
                    bottomMode = BOTTOM_IDLE;

                }
                catch (Exception ignored) {}

            }

            applyBounds = true;
            mediaControl = false;

        }

        else if (bottomMode == BOTTOM_MEDIA) {

            if (enabled) {

                if (!mediaControlAttached) {

                    mediaControlFragment = new NowPlayingFragment();
                    xaction = getSupportFragmentManager().beginTransaction()
                            .add(R.id.activity_bottom_fragment, mediaControlFragment);
                    xaction.commit();

                    mediaControlAttached = true;

                }

            }

            // remove from view
            else if (mediaControlAttached) {

                // Allows the removal to commit even after instance state is saved, unlike the
                // overlay and queue removals.
                getSupportFragmentManager().beginTransaction()
                        .remove(mediaControlFragment)
                        .commitAllowingStateLoss();
                mediaControlAttached = false;
                bottomMode = BOTTOM_IDLE;

            }

            applyBounds = true;
            // Media controls always use the full-width layout, even in landscape.
            LANDSCAPE = false;
            mediaControl = true;

        }

        else if (bottomMode == BOTTOM_QUEUE) {

            // The queue reads orientation through the overridable getScreenOrientation, while the
            // overlay reads the configuration directly.
            LANDSCAPE = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;

            if (enabled) {

                // attach the queue
                if (!queueAttached) {

                    // Hiding resets the panel and offers restore. Clearing hides the restore
                    // button, detaches the queue and drops to mode 4. Selecting an item plays that
                    // queue position.
                    QueueFragment.QueueListener listener = new QueueFragment.QueueListener() {

                        @Override
                        public void onQueueHidden() {

                            resetBottomMode(true);

                        }

                        @Override
                        public void onQueueUpdated() {

                            hideRestoreQueue();

                        }

                        @Override
                        public void onQueueCleared() {

                            setRestoreQueueVisible(false);
                            setBottomFragmentVisible(false);
                            setBottomMode((byte) 4, false);

                        }

                        @Override
                        public void onItemSelected(int position) {

                            playSectionItem(position);

                        }

                    };

                    queueFragment = new QueueFragment();
                    queueFragment.setListener(listener);

                    xaction = getSupportFragmentManager().beginTransaction()
                            .add(R.id.activity_bottom_fragment, queueFragment);
                    xaction.commit();

                    queueAttached = true;

                }

            }

            // remove from view
            else if (queueAttached) {

                getSupportFragmentManager().beginTransaction().remove(queueFragment).commit();
                queueAttached = false;
                bottomMode = BOTTOM_IDLE;

            }

            applyBounds = true;
            mediaControl = false;

        }

        else {

            // IDLE, 4 and 5 leave the container's bounds as they are.
            applyBounds = false;
            LANDSCAPE = false;
            mediaControl = false;

        }

        // set bounds of the bottom panel
        if (applyBounds) {

            // The side panel takes 60% of the screen width for the queue or overlay on phones and
            // 40% otherwise; on a 1920 px wide screen that is 1152 px for a phone queue and 768 px
            // on a tablet.
            boolean isTablet = RES.getBoolean(R.bool.isTablet);
            boolean wide = bottomMode == BOTTOM_QUEUE || bottomMode == BOTTOM_OVERLAY;
            int[] size = ScreenUtils.getScreenSize(this, getWindowManager());
            float portion = (float) size[0] * (!isTablet && wide ? 0.6f : 0.4f);
            // That width applies only in landscape; portrait is full width and wraps its height.
            int width = LANDSCAPE ? Math.round(portion) : ViewGroup.LayoutParams.MATCH_PARENT;
            int height = LANDSCAPE ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            RelativeLayout panelLayout = (RelativeLayout) findViewById(R.id.activity_bottom_fragment);

            if (LANDSCAPE) {

                if (findViewById(R.id.activity_top_container) != null) {

                    params.addRule(RelativeLayout.BELOW, R.id.activity_top_container);

                }

                else if (findViewById(R.id.activity_action_container) != null) {

                    params.addRule(RelativeLayout.BELOW, R.id.activity_action_container);

                }

            }

            else {

                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            }

            // keeps the panel above the bottom offset of the activity
            final int BOTTOM = getToastOffset();
            // A positive offset also raises the panel by that many pixels.
            if (BOTTOM > 0) {

                params.bottomMargin = BOTTOM;

            }

            if (panelLayout != null) {

                panelLayout.setLayoutParams(params);
                // In landscape the panel is pushed to the right edge, left of any side navigation
                // bar: 1920 wide, a 768 px panel and a 126 px bar give x = 1026. Portrait keeps x
                // at 0.
                panelLayout.setX(LANDSCAPE ? (float) size[0] - width -
                        (LANDSCAPE || mediaControl ? getNavigationBarWidth() : 0) : 0f);

            }

        }

        // Runs after the mode may have dropped to IDLE on removal.
        updateBottomLayout();

    }

    /**
     * Reopens the player of the media that is currently loaded. Vimeo and YouTube players are
     * started directly and this activity finishes.
     */
    protected void startPlayback() {

        if (app == null) { return; }

        try {

            // Each state reads its own source and index from the app. Only sources 1 and 2 are
            // reopened, and an index outside the list leaves item null, so nothing starts.
            byte MEDIA_MODE = PlaybackState2.getInstance().getState();

            boolean launchPlayer = false;
            MediaItem item = null;
            Class<?> targetPlayer = null;

            // music
            if (MEDIA_MODE == 3) {

                byte musicMode = app.getMusicSource();
                if (musicMode == 1 || musicMode == 2) {

                    MediaQueries.MediaGroup group = app.getCurrentGroup();
                    boolean hasItem = group != null && group.items != null && group.index >= 0 &&
                            group.index < group.items.length;

                    if (hasItem) {

                        item = MediaItem.fromMusicItem(group.items[group.index]);
                        targetPlayer = MusicPlayerActivity.class;

                    }

                }

            }

            // video
            else if (MEDIA_MODE == 2) {

                byte videoMode = app.getVideoSource();
                if (videoMode == 1 || videoMode == 2) {

                    MediaItem[] outgoingItems = app.getMediaList();
                    int index = app.getVideoIndex();
                    boolean hasItem = outgoingItems != null && index >= 0 && index < outgoingItems.length;

                    if (hasItem) {

                        item = outgoingItems[index];
                        targetPlayer = VideoPlayerActivity.class;

                    }

                }

            }

            // vimeo
            else if (MEDIA_MODE == 5) {

                byte vimeoMode = app.getVimeoSource();
                if (vimeoMode == 1 || vimeoMode == 2) {

                    FeedJson.MediaItem[] outgoingItems = app.getVimeoItems();
                    int index = app.getVimeoIndex();
                    boolean hasItem = outgoingItems != null && index >= 0 && index < outgoingItems.length;

                    if (hasItem && outgoingItems[index] != null) {

                        item = MediaItem.fromHqcpEntry(getResources(), outgoingItems[index], (byte) 1);
                        targetPlayer = VimeoPlayerActivity.class;
                        launchPlayer = true;

                    }

                }

            }

            // youtube
            else if (MEDIA_MODE == 4) {

                byte youTubeMode = app.getYouTubeSource();
                if (youTubeMode == 1 || youTubeMode == 2) {

                    FeedJson.MediaItem[] outgoingItems = app.getYouTubeItems();
                    int index = app.getYouTubeIndex();
                    boolean hasItem = outgoingItems != null && index >= 0 &&
                            index < outgoingItems.length && outgoingItems[index] != null;

                    if (hasItem) {

                        item = MediaItem.fromHqcpEntry(getResources(), outgoingItems[index], (byte) 0);
                        targetPlayer = YouTubePlayerActivity.class;
                        launchPlayer = true;

                    }

                }

            }

            if (item != null) {

                // For music and local video, playMedia starts the player from its load callback;
                // for the other groups it only stores player state, so those players are started
                // here and this activity finishes.
                playMedia(item.group, targetPlayer, item, false);

                if (launchPlayer) {

                    startActivity(new Intent(this, targetPlayer));
                    finish();

                }

            }

        }
        catch (Exception ignored) {}

    }

    /**
     * Handles a queue route from the media-service broadcast. The app resolves queue item index,
     * then on the UI thread the route's activity is started with its operation and this activity
     * finishes. The start happens only when launchRoute returns true, which means playMedia stored
     * a player packet (groups 7, 8 and 12). An index of -1 from a bad parameter still reaches
     * playQueueItem but launches nothing.
     */
    private void launchSection(final int index) {

        final AppSectionsState.TypeBinding route = app.playQueueItem(index, false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (index >= 0 && isMediaAvailable() && route != null && route.activityClass != null &&
                        route.item != null && launchRoute(route)) {

                    Intent intent = new Intent(BaseActivity.this, route.activityClass);
                    intent.putExtra("operation", route.operation);
                    BaseActivity.this.startActivity(intent);

                    finish();

                }

            }
        });

    }

    /**
     * Same flow as launchSection, except the route comes from the library through playLibraryItem.
     */
    private void openSection2(final int index) {

        final AppSectionsState.TypeBinding route = app.playLibraryItem(this, index, false, true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (index >= 0 && isMediaAvailable() && route != null && route.activityClass != null &&
                        route.item != null && launchRoute(route)) {

                    Intent intent = new Intent(BaseActivity.this, route.activityClass);
                    intent.putExtra("operation", route.operation);
                    BaseActivity.this.startActivity(intent);

                    finish();

                }

            }
        });

    }

    /**
     * Prepares playback by media group. Groups 2 to 6 load a music item with its album art and
     * start MusicPlayerActivity from the callback. Groups 0 and 1 load a video and start
     * VideoPlayerActivity. Groups 7, 8 and 12 store a player packet and return true so the caller
     * starts the player. Any other group, or a null player or item, returns false. resume is
     * passed to the players as passOperation.
     */
    private boolean playMedia(byte group, Class<?> player, MediaItem item, final boolean resume) {

        if (player != null && item != null) {

            // Groups other than 2 to 6 land here; those five take the music branch below.
            if (group != 3 && group != 4 && group != 6 && group != 5 && group != 2) {

                if (group == 0 || group == 1) {

                    MediaPicker.VideoCallback callback = new MediaPicker.VideoCallback() {
                        @Override
                        public void onVideoLoaded(VideoQuery.Video video, VideoQuery.VideoEntry videoItem) {

                            if (video != null && videoItem != null) {

                                playVideo(video, videoItem, true, resume);

                            }

                        }
                    };

                    MediaPicker.loadVideoItem(MediaItem.toVideoItem(item), callback);
                    // Returns false because the callback starts the player, not the caller.
                    return false;

                }

                if (group == 12 || group == 7 || group == 8) {

                    BaseHQCPPlayerActivity.PlaybackState2 packet = new BaseHQCPPlayerActivity.PlaybackState2();

                    // save configuration
                    packet.mediaConfig = null;
                    packet.viewType = getResources().getConfiguration().orientation;
                    // The HD thumbnail is preferred as the media id, falling back to the normal
                    // one.
                    packet.mediaId = item.thumbHD != null ? item.thumbHD : item.thumb;

                    // pass packet
                    app.setPlaybackState(packet, player == YouTubePlayerActivity.class);
                    // Pending display is cleared every time a player packet is stored, here and in
                    // launchPlayer.
                    app.setPendingDisplay(false);
                    return true;

                }

            }

            else {

                String albumArt = MusicLibrary.getInstance().getAlbumArt(this, item.albumId);

                MediaPicker.MusicCallback callback = new MediaPicker.MusicCallback() {
                    @Override
                    public void onMusicLoaded(AudioViewBuilder.LayoutState audioItem) {

                        playMusic(audioItem, true, resume);

                    }
                };

                MediaPicker.loadMusicItem(this, albumArt, MediaItem.toMusicItem(item), 0, callback);

            }

        }

        return false;

    }

    /**
     * True only when playMedia stored a player packet, the case in which the caller must start the
     * activity.
     */
    private boolean launchRoute(AppSectionsState.TypeBinding route) {

        return route != null && route.item != null &&
                playMedia(route.item.group, route.activityClass, route.item, true);

    }

    /**
     * Plays a video in the player activity
     *
     * @param video video to play
     * @param videoItem item to set as selection
     * @param finishActivity true to finish this activity after starting the player
     * @param passOperation true to pass the operation extra to the player
     */
    protected void playVideo(VideoQuery.Video video, VideoQuery.VideoEntry videoItem,
                             boolean finishActivity, boolean passOperation) {

        if (video == null || videoItem == null) { return; }

        // The selection is handed over through the app rather than in the intent.
        app.setVideoEntry(videoItem);
        app.setVideoEnabled(false);

        Intent intent = new Intent(this, VideoPlayerActivity.class);
        if (passOperation) { intent.putExtra("operation", (byte) 1); }
        // Marks the shared playback state as video (2) before the player starts.
        PlaybackState2.getInstance().setState((byte) 2, this);

        startActivity(intent);

        if (finishActivity) {

            finish();

        }

    }

    /**
     * Plays music in the player activity
     *
     * @param audioItem music to play
     * @param finishActivity true to finish this activity after starting the player
     * @param passOperation true to pass the operation extra to the player
     */
    protected void playMusic(AudioViewBuilder.LayoutState audioItem, boolean finishActivity,
                             boolean passOperation) {

        if (audioItem == null) { return; }

        app.setLayoutState(audioItem);

        Intent intent = new Intent(this, MusicPlayerActivity.class);
        if (passOperation) { intent.putExtra("operation", (byte) 1); }
        // The force-refresh flag is always sent, while the operation extra depends on
        // passOperation.
        intent.putExtra("audio:forcerefresh", true);

        startActivity(intent);

        if (finishActivity) {

            finish();

        }

    }

    /**
     * Plays one queue entry: sets repeat and shuffle to 1, resolves the route and item for the
     * index, and opens the player without finishing this activity. The repeat mode of 1 later
     * makes setBottomMode offer the restore button instead of reopening the queue.
     */
    protected void playSectionItem(int index) {

        app.setRepeatMode((byte) 1);
        app.setShuffleMode((byte) 1);

        // return section route + media item
        AppSectionsState.TypeBinding route = app.playQueueItem(index, true);
        MediaItem item = app.getQueueItem(index);

        if (route != null && item != null) {

            launchPlayer(route, item, index, false);

        }

    }

    /**
     * Opens the player of a section route
     *
     * @param route route to open
     * @param item media item to play
     * @param index index in queue
     * @param finishActivity true to finish this activity after starting the player
     */
    protected void launchPlayer(AppSectionsState.TypeBinding route, MediaItem item, int index,
                               final boolean finishActivity) {

        if (route == null || route.activityClass == null) { return; }

        // Local video and music go through MediaPicker and start from the callback. Other routes
        // start directly, and the YouTube and Vimeo player classes first get a stored packet.
        if (route.activityClass == VideoPlayerActivity.class) {

            MediaPicker.VideoCallback callback = new MediaPicker.VideoCallback() {
                @Override
                public void onVideoLoaded(VideoQuery.Video mediaItem, VideoQuery.VideoEntry videoItem) {

                    if (mediaItem == null || videoItem == null) { return; }

                    playVideo(mediaItem, videoItem, finishActivity, true);

                }
            };

            MediaPicker.loadVideoItem(MediaItem.toVideoItem(item), callback);

        }

        else if (route.activityClass == MusicPlayerActivity.class) {

            String albumArt = MusicLibrary.getInstance().getAlbumArt(this, item.albumId);

            MediaPicker.MusicCallback callback = new MediaPicker.MusicCallback() {
                @Override
                public void onMusicLoaded(AudioViewBuilder.LayoutState mediaItem) {

                    playMusic(mediaItem, finishActivity, true);

                }
            };

            MediaPicker.loadMusicItem(this, albumArt, MediaItem.toMusicItem(item), index, callback);

        }

        else {

            if (route.activityClass == YouTubePlayerActivity.class ||
                    route.activityClass == VimeoPlayerActivity.class) {

                BaseHQCPPlayerActivity.PlaybackState2 packet = new BaseHQCPPlayerActivity.PlaybackState2();

                // save configuration
                packet.mediaConfig = null;
                packet.viewType = getResources().getConfiguration().orientation;
                packet.mediaId = item.thumbHD != null ? item.thumbHD : item.thumb;

                app.setPlaybackState(packet, route.activityClass == YouTubePlayerActivity.class);
                app.setPendingDisplay(false);

            }

            Intent media = new Intent(this, route.activityClass);

            // The operation extra is added only when positive.
            if (route.operation > 0) {
                media.putExtra("operation", route.operation);
            }

            startActivity(media);

            if (finishActivity) {

                finish();

            }

        }

    }

    protected abstract boolean isMediaAvailable();

    /**
     * No-op by default. visible says whether the panel takes space; immediate is true only from
     * the overlay's closing callback.
     */
    protected void updateBottomPadding(boolean visible, boolean immediate) { }

    /**
     * Decides whether setSearchState animates the move into the given search state.
     */
    protected abstract boolean isModeSupported(byte mode);

    /**
     * When true, setBottomMode may replace the requested mode with the queue, the media controls
     * or idle.
     */
    protected abstract boolean hasPlayableQueue();

    /**
     * user interface management
     */

    protected int getScreenOrientation() {

        return getResources().getConfiguration().orientation;
    }

    /**
     * The result is truncated toward zero: 3 dp at density 1.5 gives 4 px.
     */
    protected int dipToPx(int dip) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, getResources().getDisplayMetrics());
    }

    /**
     * Used for the status bar when the header-colour broadcast (event 2001) arrives.
     */
    protected int getHeaderColor() {
        return ViewUtils.resolveColor(getResources(), R.color.header_background);
    }

    /**
     * Drives both the status bar colour and its icon style in configureSystemBars.
     */
    protected boolean isLightStatusBar() {
        return true;
    }

    /**
     * Reads the receiver volume through MediaVolume while casting and the device volume otherwise;
     * getMaxVolume makes the same split.
     */
    protected int getCurrentVolume() {

        return !CastSession.getInstance().isCasting() ? VolumeController.getInstance().getVolume() :
                MediaVolume.getVolume2(app);
    }

    protected int getMaxVolume() {
        return !CastSession.getInstance().isCasting() ? VolumeController.getInstance().getMaxVolume() :
                MediaVolume.getMaxVolume(app);
    }

    /**
     * Key event handling
     */

    private boolean hasApp() {

        return app != null;
    }

    /**
     * When false, volume keys still change the volume here but are reported as not consumed.
     */
    protected boolean isVolumeKeyEnabled() {
        return false;
    }

    /**
     * A long press steps the volume once per call but is reported as consumed only while playback
     * is active and volume keys are enabled.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        if (!hasApp()) { return super.onKeyLongPress(keyCode, event); }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            stepVolume(false);
            return app.isPlaybackActive() && isVolumeKeyEnabled();

        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            stepVolume(true);
            return app.isPlaybackActive() && isVolumeKeyEnabled();

        }

        return super.onKeyLongPress(keyCode, event);

    }

    /**
     * Each volume key press steps one unit through stepVolume before deciding whether to consume
     * it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (hasApp()) {

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                stepVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
                return isVolumeKeyEnabled();

            }

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Sends value to the control for the current playback state: 2 to setVideoVolume, 3 to
     * AudioCommands, 5 to VimeoControl and 4 to YoutubeControl. It then reports value with the
     * matching maximum, which is 100 for local video. Other states change nothing but still call
     * onVolumeChanged.
     */
    protected void setVolumeLevel(int value) {

        byte MEDIA_MODE = PlaybackState2.getInstance().getState();
        int maxVol = !CastSession.getInstance().isCasting() ?
                VolumeController.getInstance().getMaxVolume() : MediaVolume.getMaxVolume(app);

        if (MEDIA_MODE == 2) {

            setVideoVolume(value);
            if (!CastSession.getInstance().isCasting()) {
                maxVol = 100;
            }

        }
        else if (MEDIA_MODE == 3) {

            AudioCommands.setVolume(app, value);

        }
        else if (MEDIA_MODE == 5) {

            VimeoControl.setVolume(app, value);

        }
        else if (MEDIA_MODE == 4) {

            YoutubeControl.setVolume(app, value);

        }

        onVolumeChanged(value, maxVol);

    }

    /**
     * Reads the current level from CastSession while casting, from the video volume for state 2
     * scaled from 0–1 to 0–100, and from the device controller otherwise. It then moves the level
     * by one and clamps it to 0..max. A video volume of 0.5 gives 50, which becomes 51 on the way
     * up.
     */
    private void stepVolume(boolean increase) {

        if (app != null) {

            byte state = PlaybackState2.getInstance().getState();
            int volume;
            int maxVol;

            if (CastSession.getInstance().isCasting()) {

                volume = CastSession.getInstance().getVolume();
                maxVol = CastSession.getInstance().getVolumeMax();

            }
            else if (state == 2) {

                volume = Math.round(app.getVideoVolume() / 1.0f * 100f);
                maxVol = 100;

            }
            else {

                volume = VolumeController.getInstance().getVolume();
                maxVol = VolumeController.getInstance().getMaxVolume();

            }

            // step volume
            if (increase) {
                volume++;
            }
            else {
                volume--;
            }

            // confine to range
            if (volume < 0) {
                volume = 0;
            }
            else if (volume > maxVol) {
                volume = maxVol;
            }

            setVolumeLevel(volume);

        }

    }

    /**
     * Overridable receiver of state 2 volume changes; no-op here.
     */
    protected void setVideoVolume(int volume) { }

    protected void onVolumeChanged(int volume, int maxVolume) { }

    /**
     * Each playback-state change rebuilds the navigation drawer with the current cast mode when
     * isCastEnabled is true.
     */
    protected void onModeChanged(byte mode) {

        if (isCastEnabled()) {

            NavDrawerHelper.setupNavDrawer(this, isDrawerOpenNeeded(), getCastMode());

        }

    }

    protected void onSearchModeChanged(byte state) {}

    protected void onSearchCleared() { }

    protected void onSearchTermChanged(String searchTerm) { }

    protected void onSearchSubmitted(String searchTerm) { }

    /**
     * Returning true hands every search state change to onSearchModeChanged instead of the
     * built-in layout.
     */
    protected boolean isSearchSupported() {

        return false;
    }

    /**
     * When false, a queue request becomes mode 4 and the queue is never chosen automatically.
     */
    protected boolean canShowQueue() {

        return true;
    }

    /**
     * With setting 109 on, a phone layout and rotation not locked by the subclass, the activity is
     * held in portrait; every other case uses the user's rotation setting. Exceptions are ignored.
     */
    private void updateOrientation() {

        try {

            final boolean ROTATION_MODE = app.isSettingEnabled(109);

            if (ROTATION_MODE && layoutMode == 0 && !isRotationLocked()) {

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }

            else {

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            }

        }
        catch (Exception ignored) {}

    }

    /**
     * Returning true keeps user rotation even when setting 109 asks for portrait.
     */
    protected boolean isRotationLocked() {
        return false;
    }

    /**
     * System bars are configured first. Receivers and onDataReady run only with storage access;
     * otherwise they wait for onRequestPermissionsResult. Below Android M the access counts as
     * granted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateOrientation();

        configureSystemBars();

        // check permission
        boolean EXTERNAL_STORAGE_PERMISSION = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {

            requestStoragePermission();
            EXTERNAL_STORAGE_PERMISSION = false;

        }

        if (EXTERNAL_STORAGE_PERMISSION) {

            // register for events
            registerReceivers();

            // provide callback to fragments
            onDataReady();

        }

    }

    /**
     * Called each time the receivers are registered: after every resume with storage access, and
     * after the storage grant arrives.
     */
    protected abstract void onDataReady();

    /**
     * On M and later the status bar gets the value 0xFFFFFF when isLightStatusBar is true and
     * black otherwise, with dark icons for the light case. Earlier versions get primary_grey.
     * setStatusBarColor2 turns it black anyway while setting 105 is off.
     */
    protected void configureSystemBars() {

        final Resources RES = getResources();
        int color = ViewUtils.resolveColor(RES, R.color.primary_grey);

        enableTranslucentStatus();

        setWindowTitle(getWindowTitle());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            setStatusBarColor2(isLightStatusBar() ? 0xFFFFFF : Color.BLACK);

            // apply dark text if necessary for the header background color
            setLightStatusBar(isLightStatusBar());

        }
        else {

            setStatusBarColor2(color);

        }

    }

    /**
     * Bound to the back button, so it follows the same order as system back, closing overlays
     * first.
     */
    public void onSoftBack(View view) {

        onBackPressed();

    }

    /**
     * Registers everything onPause removes: the cast state and session listeners, the
     * playback-state listener and both broadcast receivers. It also syncs the casting status and
     * route button, records the connection type (type 2 sets the app's stop request), sets up
     * elevation and the drawer, and resumes or creates the ad banner for unlicensed users.
     */
    private void registerReceivers() {

        // get cast context
        if (castContext == null) {

            try {

                castContext = CastContext.getSharedInstance(this.getApplicationContext());

            }
            catch (Exception ignored) {}

        }

        if (castContext != null) {

            // add listener
            castContext.addCastStateListener(castStateListener);

            // set status
            boolean active = castContext.getCastState() == 4;
            CastSession.getInstance().setCasting(this, active);

        }

        // add cast listener
        if (sessionManager != null) {

            sessionManager.addSessionManagerListener(sessionListener);

        }

        // attach cast button
        updateCastButton((MediaRouteButton) findViewById(R.id.activity_media_route_button));

        PlaybackState2.getInstance().addListener(this.volumeListener);

        this.connectionType = DeviceUtils.getConnectionType(this);
        if (app != null) {
            // 2 = wifi
            app.setStopRequested(connectionType == 2);
        }

        // register for media service events
        IntentFilter intentFilter = new IntentFilter("com.brivevio.caster.media_server.HANDLE_EVENT");
        serviceReceiver = new ServiceReceiver();
        // Media-service events arrive on the app's own action string and are handled by
        // ServiceReceiver.
        registerReceiver(serviceReceiver, intentFilter);

        // register for changes to network
        connectivityReceiver = new ConnectivityReceiver(new ConnectivityListener() {
            @Override
            public void onConnectivityChanged() {

                BaseActivity.this.onConnectivityChanged();

            }
        });
        // The platform connectivity broadcast; onConnectivityChanged compares each one against the
        // stored connectionType.
        IntentFilter connectivityIntent = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, connectivityIntent);

        setupElevation();

        if (isCastEnabled()) {

            NavDrawerHelper.setupNavDrawer(this, isDrawerOpenNeeded(),
                    getCastMode());

        }

        // show ad
        if (!app.isLicensed()) {

            // An existing banner is resumed; otherwise one is created if the layout has an ad
            // container.
            if (adView != null) {

                try {

                    adView.resume();

                }
                catch (Exception ignored) {}

            }
            else {

                initAds();

            }

        }

    }

    /**
     * Each receiver is set to null only after a successful unregister, so a later call skips
     * receivers already removed.
     */
    private void unregisterReceivers() {

        if (serviceReceiver != null) {

            try {

                unregisterReceiver(serviceReceiver);
                serviceReceiver = null;

            }
            catch (Exception ignored) {}

        }

        if (connectivityReceiver != null) {

            try {

                unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;

            }
            catch (Exception ignored) {}

        }

    }

    /**
     * Called when a broadcast is received from the connectivity manager after a change in network
     * state
     */

    private void onConnectivityChanged() {

        // Only a change of type counts, and a repeated broadcast for the same type is ignored. On
        // a change the stop request follows whether the new type is 2, then onNetworkChanged runs.
        byte CONN = DeviceUtils.getConnectionType(this);

        if (CONN != this.connectionType) {

            this.app.setStopRequested(CONN == 2);
            this.connectionType = CONN;
            onNetworkChanged();

        }

    }

    protected void onNetworkChanged() { }

    /**
     * Only the media-controls mode is dropped to mode 4; other modes are left as they are.
     */
    private void resetIfQueue() {

        if (bottomMode == BOTTOM_MEDIA) {

            setBottomMode((byte) 4, false);

        }

    }

    /**
     * Mirrors registerReceivers. The bottom fragment is detached here and chosen again in
     * onResumeFragments.
     */
    @Override
    protected void onPause() {

        super.onPause();

        unregisterReceivers();

        // stop updates for cast
        if (castContext != null) {
            castContext.removeCastStateListener(this.castStateListener);
        }

        // remove listener
        if (sessionManager != null) {

            sessionManager.removeSessionManagerListener(sessionListener);

        }

        PlaybackState2.getInstance().removeListener(this.volumeListener);

        if (adView != null) {
            try {
                adView.pause();
            }
            catch (Exception ignored) {}
        }

        // hide bottom panel if attached
        if (bottomMode != BOTTOM_IDLE) {
            setBottomFragmentVisible(false);
        }

    }

    /**
     * Only the search state and term are saved; the bottom panel is rebuilt on resume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // search state
        outState.putByte("search_state", searchState);
        outState.putString("current_search_term", searchTerm);

        super.onSaveInstanceState(outState);

    }

    /**
     * Billing is unbound only after a connection was made. unregisterReceivers skips receivers
     * already removed in onPause.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (billingService != null) {
            try {
                unbindService(billingConnection);
            }
            catch (Exception ignored) {}
        }

        unregisterReceivers();

        if (adView != null) {
            try {
                adView.destroy();
            }
            catch (Exception ignored) {}
        }

    }

    /**
     * After fragments resume, passing mode 4 lets setBottomMode pick the panel from the current
     * playback and queue state.
     */
    @Override
    public void onResumeFragments() {

        super.onResumeFragments();

        setBottomMode((byte) 4, false);

    }

    /**
     * permission handling
     */

    /**
     * Requests file permission from the user.
     */
    protected void requestStoragePermission() {

        if (!permissionRequested) {
            permissionRequested = true;

            // On P and later FOREGROUND_SERVICE is requested with storage in the same call; the
            // result handler checks only the first grant, which is storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.FOREGROUND_SERVICE},
                        2064);
            }

            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        2064);

            }

        }

    }

    /**
     * Requests the accounts permission
     *
     * @param messageId message to show if the permission isn't accepted
     */
    protected void requestAccountPermission(int messageId) {

        if (!accountPermissionRequested) {

            // Kept for the denial dialog shown from onRequestPermissionsResult.
            accountPermissionMessage = messageId;
            accountPermissionRequested = true;

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.GET_ACCOUNTS } ,
                    2065);

        }

    }

    protected void onAccountPermissionGranted() {}

    /**
     * Message used when requestAccountPermission has not set one.
     */
    private int accountPermissionMessage = R.string.account_permission_explanation;

    /**
     * Explains the storage denial. Re-grant asks for storage again, without FOREGROUND_SERVICE,
     * and decline goes to onPermissionDeclined.
     */
    private void showStoragePermissionDenied() {

        final Resources RES = getResources();

        new AlertDialog.Builder(this)
                .setTitle(RES.getString(R.string.permission_denied))
                .setMessage(RES.getString(R.string.file_permission_explanation))
                .setIcon(R.drawable.vector_error)
                .setPositiveButton(R.string.re_grant,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // restart permission set
                        ActivityCompat.requestPermissions(BaseActivity.this,
                                new String[] {
                                        Manifest.permission.READ_EXTERNAL_STORAGE },
                                2064);

                    }
                }
        )
                .setNegativeButton(R.string.do_not_grant,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                onPermissionDeclined();

                            }
                        }
                )
                .show();

    }

    /**
     * Same dialog for accounts; declining only closes it.
     */
    private void showAccountPermissionDenied() {

        final Resources RES = getResources();

        new AlertDialog.Builder(this)
                .setTitle(RES.getString(R.string.permission_denied))
                .setMessage(RES.getString(accountPermissionMessage))
                .setIcon(R.drawable.vector_error)
                .setPositiveButton(R.string.re_grant,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // restart permission set
                                ActivityCompat.requestPermissions(BaseActivity.this,
                                        new String[] {
                                                Manifest.permission.GET_ACCOUNTS },
                                        2065);

                            }
                        }
                )
                .setNegativeButton(R.string.do_not_grant, null)
                .show();

    }

    /**
     * Called instead of finishing when storage access is declined in HomeActivity.
     */
    protected void onReturnToHome() { }

    /**
     * Clears the request guard so a later resume asks again; HomeActivity stays open, any other
     * activity finishes.
     */
    private void onPermissionDeclined() {

        permissionRequested = false;

        if (this instanceof HomeActivity) {

            onReturnToHome();

        }

        else {

            finish();

        }

    }

    /**
     * Request code for the billing buy intent, matched in onActivityResult.
     */
    private static final int PURCHASE_RESULT_CODE           =           3673;

    /**
     * Below M the results are ignored. A storage denial shows the explanation only while
     * shouldShowRequestPermissionRationale allows it; otherwise, as after do-not-ask-again, the
     * activity declines at once. An account denial without a rationale is silent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return; }

        switch (requestCode) {

            case 2065:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    onAccountPermissionGranted();

                } else {

                    boolean exists = shouldShowRequestPermissionRationale(
                            Manifest.permission.GET_ACCOUNTS);

                    if (exists) {
                        showAccountPermissionDenied();
                    }

                }

                break;

            case 2064:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The grant completes what onResume skipped: receivers and onDataReady.
                    registerReceivers();

                    // provide callback to fragments
                    onDataReady();

                } else {

                    boolean exists = shouldShowRequestPermissionRationale(
                            Manifest.permission.READ_EXTERNAL_STORAGE);

                    if (exists) {
                        showStoragePermissionDenied();
                    }
                    else {

                        permissionRequested = false;
                        onPermissionDeclined();

                    }

                }

                break;

            default:
                break;
        }

    }

    /**
     * Receives every media-service event except 1041 and 1042, including those already handled in
     * the first chain, together with the full intent.
     */
    protected void onActivityResult1(int result, Intent intent) { }

    /**
     * Dispatches media-service broadcasts by the int extra "event", which is 0 when absent. The
     * first chain handles cast status, style, header colour, orientation, panel, volume and drawer
     * events. Separately, 1041 and 1042 launch a route from the string extra "param", and every
     * other event goes to onActivityResult1 and the media-controls fragment.
     */
    public final class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {

            int event = i.getIntExtra("event", 0);
            if (event == 1049) {

                applyMediaItem(CastSession.getInstance().getDeviceInfo());

            }

            else if (event == 2002) {

                // style updates
                animationTimings = AnimationConfig.getInstance().getTimings();

            }

            else if (event == 2001) {

                setStatusBarColor2(getHeaderColor());
                setLightStatusBar(true);

            }

            else if (event == 2003) {

                updateOrientation();

            }

            else if (event == 1045) {

                resetIfQueue();

            }

            else if (event == 1014) {

                // update volume info
                int VOLUME;
                int VOLUME_MAX;

                // The controller is refreshed first so the values read below are current.
                VolumeController.getInstance().refreshVolume(BaseActivity.this);

                VOLUME_MAX = !CastSession.getInstance().isCasting() ?
                        VolumeController.getInstance().getMaxVolume() : MediaVolume.getMaxVolume(app);
                VOLUME = !CastSession.getInstance().isCasting() ?
                        VolumeController.getInstance().getVolume() : MediaVolume.getVolume2(app);

                onVolumeChanged(VOLUME, VOLUME_MAX);

            }

            else if (event == 1055) {

                if (isCastEnabled()) {

                    NavDrawerHelper.updateMediaControl(BaseActivity.this);

                }

            }

            else if (event == 1045 && isCastEnabled()) {

                NavDrawerHelper.updateMediaControl(BaseActivity.this);

            }

            // handle a section route
            if (event == 1041) {

                int index = -1;

                try {

                    // A missing or non-numeric param throws and leaves index at -1.
                    index = Integer.parseInt(i.getStringExtra("param"));

                }
                catch (Exception ignored) {}

                launchSection(index);

            }

            // handle a section route
            else if (event == 1042) {

                int index = -1;

                try {

                    index = Integer.parseInt(i.getStringExtra("param"));

                }
                catch (Exception ignored) {}

                openSection2(index);

            }

            else {

                onActivityResult1(event, i);

                if (mediaControlFragment != null) {

                    mediaControlFragment.onServiceEvent(event);

                }

            }

        }

    }

    private interface ConnectivityListener {
        void onConnectivityChanged();
    }

    /**
     * The no-argument form has no listener, so broadcasts delivered to it are ignored.
     */
    public static final class ConnectivityReceiver extends BroadcastReceiver {

        private final ConnectivityListener listener;

        public ConnectivityReceiver() {

            listener = null;

        }

        public ConnectivityReceiver(ConnectivityListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (listener != null) {
                listener.onConnectivityChanged();
            }

        }

    }

    /**
     * MediaRouteDialogFactory supplies the chooser while no route is selected and the controller
     * once one is. Here the controller is the app's custom fragment and the chooser is the
     * standard one.
     */
    private static class CustomMediaRouteDialogFactory extends MediaRouteDialogFactory {

        @NonNull
        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {

            return createControllerFragment();

        }

        @NonNull
        @Override
        public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {

            return new MediaRouteChooserDialogFragment();

        }

        @NonNull
        public CustomMediaRouteControllerDialogFragment createControllerFragment() {

            return new CustomMediaRouteControllerDialogFragment();

        }

    }

    //
    // navigation drawer
    //

    protected abstract byte getCastMode();

    /**
     * When false, the navigation drawer is never set up, queried or closed from this class.
     */
    protected abstract boolean isCastEnabled();

    /**
     * Passed to the drawer setup each time it is rebuilt.
     */
    protected boolean isDrawerOpenNeeded() {

        return false;
    }

    protected boolean isNavDrawerOpen() {

        if (isCastEnabled()) {
            return NavDrawerHelper.isDrawerOpen(this);
        }

        return false;

    }

    protected void closeNavDrawer() {

        if (isCastEnabled()) {
            NavDrawerHelper.closeDrawer(this);
        }

    }

    /**
     * Attaches click handlers for whichever of the four header buttons the layout has; missing
     * views are skipped.
     */
    private void bindSearchListeners() {

        View searchToggle = findViewById(R.id.activity_search_toggle);
        View backButton = findViewById(R.id.activity_back_button);
        View restoreQueue = findViewById(R.id.activity_restore_queue);
        View cancelSearch = findViewById(R.id.activity_cancel_search);

        // search toggles search bar
        if (searchToggle != null) {

            searchToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onActivitySearchToggle(v);

                }
            });

        }

        if (backButton != null) {

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onSoftBack(v);

                }
            });

        }

        // restore queue button
        if (restoreQueue != null) {

            restoreQueue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onActivityRestoreQueue(view);

                }
            });

        }

        if (cancelSearch != null) {

            cancelSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onActivityCancelSearch(v);

                }
            });

        }

    }

    /**
     * The search state is restored first so setupSearchBar can reflect it. A failed cast context
     * lookup leaves castContext and sessionManager null and castState at -1. The route button is
     * set up here and again on every registerReceivers call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // search
        if (savedInstanceState != null) {

            this.searchState = savedInstanceState.getByte("search_state");
            this.searchTerm = savedInstanceState.getString("current_search_term");

        }

        // get state information
        this.app = getExtendedApp();
        // layoutMode 1 marks a tablet profile; it picks the navigation bar resources and blocks
        // the portrait lock in updateOrientation.
        this.layoutMode = DeviceProfile.getInstance().isTablet() ? (byte) 1 : (byte) 0;

        this.animationTimings = AnimationConfig.getInstance().getTimings();

        this.connectionType = DeviceUtils.getConnectionType(this);

        // get cast context
        try {

            castContext = CastContext.getSharedInstance(this.app);

        }
        catch (Exception ignored) {}

        if (castContext != null) {

            sessionManager = castContext.getSessionManager();
            castState = castContext.getCastState();

        }

        // attach cast button
        updateCastButton((MediaRouteButton) findViewById(R.id.activity_media_route_button));

        bindSearchListeners();

    }

    /**
     * Each press closes one layer, in order: the cast intro overlay, the update prompt, then the
     * playlist overlay. The default back runs only when none of them is open.
     */
    @Override
    public void onBackPressed() {

        // dismiss intro overlay
        if (introOverlay != null) {

            introOverlay.remove();
            introOverlay = null;

        }

        // dismiss update panel
        else if (updateView != null) {

            hideUpdateView();

        }

        // close the overlay
        else if (this.bottomMode == BOTTOM_OVERLAY) {

            pauseBottomFragment();
            setBottomMode((byte) 4, false);

        }

        else {

            super.onBackPressed();

        }

    }

    protected abstract void refreshLayout();

    protected abstract boolean hasTopBar();

    /**
     * From Lollipop on, activities without a top bar get a flat root, a hidden drawn shadow,
     * elevation 8 on the top container (or the action container) and 18 on the bottom panel;
     * setElevation takes these as pixels. refreshLayout then runs whether or not there is a top
     * bar.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupElevation() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (!hasTopBar()) {

            View root = findViewById(R.id.activity_root);
            View mockShadow = findViewById(R.id.activity_mock_top_shadow);
            RelativeLayout topContainer = (RelativeLayout) findViewById(R.id.activity_top_container);
            RelativeLayout actionContainer = (RelativeLayout) findViewById(R.id.activity_action_container);
            RelativeLayout bottomFragment = (RelativeLayout) findViewById(R.id.activity_bottom_fragment);

            if (mockShadow != null) {
                mockShadow.setVisibility(View.GONE);
            }

            if (root != null) {
                root.setElevation(0f);
            }

            if (topContainer != null) {
                topContainer.setElevation(8f);
            }
            else if (actionContainer != null) {
                actionContainer.setElevation(8f);
            }

            if (bottomFragment != null) {
                bottomFragment.setElevation(18f);
            }

        }

        refreshLayout();

    }

    /**
     * Asks the window to draw its system bar backgrounds, which setStatusBarColor needs in order
     * to take effect.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableTranslucentStatus() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Window window = getWindow();

        supportsTranslucentBars();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

    }

    protected abstract boolean supportsTranslucentBars();

    /**
     * Clears the flag set by enableTranslucentStatus.
     */
    protected void disableTranslucentStatus() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

    }

    /**
     * A null or empty title leaves the window title as it was.
     */
    private void setWindowTitle(String title) {

        if (title != null && title.length() > 0) {

            android.view.Window window = getWindow();
            window.setTitle(title);

        }

    }

    protected abstract String getWindowTitle();

    /**
     * dark true sets the light-status-bar flag, which gives dark status icons; setting 105 off
     * forces the flag off. Only that bit is changed, and the other system UI flags are kept.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.M)
    public void setLightStatusBar(boolean dark) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return; }

        boolean setting = app.isSettingEnabled(105);
        if (!setting) {
            dark = false;
        }

        Window window = getWindow();
        int flags = window.getDecorView().getSystemUiVisibility();
        if (dark) {

            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        }

        else {

            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        }

        window.getDecorView().setSystemUiVisibility(flags);

    }

    /**
     * -1 and 0 count as unset and become black, as does any colour while setting 105 is off.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStatusBarColor2(int color) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (color == -1 || color == 0 || !app.isSettingEnabled(105)) {
            color = Color.BLACK;
        }

        Window window = getWindow();
        window.setStatusBarColor(color);

    }

    //
    // ads
    //

    private void initAds() {

        // Checks the license again, so a direct call does nothing for licensed users.
        if (!app.isLicensed()) {

            loadAd();

        }

    }

    /**
     * Only layouts with an activity_ad container get a banner.
     */
    private void loadAd() {

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.activity_ad);
        if (adLayout != null) {

            adView = AdBannerHelper.createBanner(this, adLayout);

        }

    }

    // purchasing
    private static final String PACKAGE_NAME_MARKET =           "com.android.vending";
    /**
     * Binding action and package of the store's in-app billing service.
     */
    private static final String INTENT_BILLING =                "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Runs on a worker thread so the blocking billing call stays off the caller. On response 0 it
     * posts the buy intent back through handler, which was created on the starting thread. Any
     * other response, or an exception, produces nothing.
     */
    private class PurchaseRunnable implements Runnable {

        private final IInAppBillingService service;

        private final Handler handler;
        private final BaseActivity.PurchaseCallback callback;
        private final String licenseId;

        PurchaseRunnable(IInAppBillingService service, Handler handler, BaseActivity.PurchaseCallback
                callback, String licenseId) {

            this.service = service;
            this.handler = handler;
            this.callback = callback;
            this.licenseId = licenseId;

        }

        @Override
        public void run() {

            if (service != null) {

                SecureRandom random = new SecureRandom();
                // A random 130-bit number turned into a string and sent as the developer payload.
                String nonce = new BigInteger(130, random).toString(64);

                try {

                    // Billing API version 3, product type "inapp", product id from
                    // ExtendedApp.getFullLicenseId.
                    Bundle bundle = service.getBuyIntent(3, getPackageName(),
                            licenseId, "inapp", nonce);
                    int response = bundle.getInt("RESPONSE_CODE");

                    if (response == 0) {

                        final PendingIntent BUY_INTENT = bundle.getParcelable("BUY_INTENT");

                        if (BUY_INTENT != null && handler != null) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onPurchaseIntent(BUY_INTENT);
                                    }
                                }
                            });

                        }

                    }

                } catch (Exception ignored) {}

            }

        }

    }

    private interface PurchaseCallback {
        void onPurchaseIntent(PendingIntent buyIntent);
    }

    /**
     * Binds to the billing service; the purchase flow starts as soon as the connection is made, so
     * each successful bind leads to a buy request.
     */
    public void bindBillingService() {

        try {

            billingConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    billingService = IInAppBillingService.Stub.asInterface(service);

                    startPurchaseFlow();

                }
            };

            Intent serviceIntent = new Intent(INTENT_BILLING);
            serviceIntent.setPackage(PACKAGE_NAME_MARKET);
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        }
        catch (Exception ignored) {}

    }

    /**
     * Uses a new single-thread executor per purchase. The Handler is created here, on the thread
     * that runs onServiceConnected, so the buy intent is launched back on that thread.
     */
    private void startPurchaseFlow() {

        if (billingService != null) {

            PurchaseRunnable runnable = new PurchaseRunnable(billingService, new Handler(),
                    new PurchaseCallback() {
                        @Override
                        public void onPurchaseIntent(PendingIntent buyIntent) {

                            launchPurchaseIntent(buyIntent);

                        }
                    }, ExtendedApp.getFullLicenseId());

            Executors.newSingleThreadExecutor().execute(runnable);

        }

    }

    /**
     * Opens the store's purchase screen; the result comes back to onActivityResult with
     * PURCHASE_RESULT_CODE.
     */
    private void launchPurchaseIntent(PendingIntent buyIntent) {

        if (buyIntent != null) {

            try {

                startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_RESULT_CODE,
                        new Intent(), 0, 0, 0);

            }
            catch (Exception ignored) {}

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PURCHASE_RESULT_CODE) {
            handlePurchaseResult(resultCode, data);
        }

    }

    /**
     * Only RESULT_OK with response code 0 counts (0 is also the default when the extra is absent).
     * Then both purchase data and signature must be non-empty, or an error toast is shown.
     * Cancelled or failed results show nothing.
     */
    private void handlePurchaseResult(int resultCode, Intent data) {

        if (data != null) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (resultCode == RESULT_OK && responseCode == 0) {

                ExtendedApp.LicenseData license = new ExtendedApp.LicenseData();
                boolean storeError = true;

                try {

                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    if (
                            purchaseData != null && purchaseData.length() > 0 &&
                            signature != null && signature.length() > 0
                            ) {

                        license.purchaseData = purchaseData;
                        license.purchaseSignature = signature;
                        storeError = false;

                    }

                }
                catch (Exception ignored) {}

                if (!storeError) {

                    verifyPurchase(license);

                }
                else {

                    showPurchaseError();

                }

            }

        }

    }

    /**
     * Uses the offset form of the toast only when getToastOffset is positive.
     */
    private void showPurchaseError() {

        final int OFFSET = getToastOffset();

        if (OFFSET > 0) {
            Toaster.iconToast(this, getResources().getString(R.string.purchase_error),
                    OFFSET, R.drawable.vector_notice);
        }
        else {
            Toaster.iconToast(this, getResources().getString(R.string.purchase_error),
                    R.drawable.vector_notice);
        }

    }

    /**
     * Stores the license when the purchase data is non-empty and a signature is present.
     */
    private void verifyPurchase(ExtendedApp.LicenseData license) {

        if (license != null && license.purchaseData != null &&
                license.purchaseData.length() > 0 && license.purchaseSignature != null) {

            storePurchase(license);

        }

    }

    /**
     * Writes the licensed flag to settings before saving the license data and confirming with a
     * toast.
     */
    private void storePurchase(ExtendedApp.LicenseData license) {

        new SettingsStore(this).putBoolean("indicate_is_licensed", true);

        if (license != null) {

            app.saveLicense(license);

            final int OFFSET = getToastOffset();

            if (OFFSET > 0) {
                Toaster.iconToast(this, getResources().getString(R.string.purchase_verified),
                        OFFSET, R.drawable.vector_thumb_up);
            }
            else {
                Toaster.iconToast(this, getResources().getString(R.string.purchase_verified),
                        R.drawable.vector_thumb_up);
            }

        }

    }

    /**
     * update prompt code
     */

    private void showUpdateView() {

        // Created once and added to activity_root; calls made while it exists do nothing.
        if (updateView == null) {

            updateView = new UpdateView(this);
            updateView.setUpdateViewEventListener(updateViewListener);

            // attach
            RelativeLayout LAYOUT = (RelativeLayout) findViewById(R.id.activity_root);
            if (LAYOUT != null) {

                LAYOUT.addView(updateView);

            }

        }

    }

    /**
     * Hides the prompt, then opens the store listing; if no app can open it, the exception is
     * ignored.
     */
    private void onUpdateDownload() {

        // hide view
        hideUpdateView();

        try {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=com.example.caster")
            ));

        }
        catch (Exception ignored) {}

    }

    /**
     * The reference is cleared even if removal failed, so the prompt can be created again.
     */
    private void hideUpdateView() {

        if (updateView != null) {
            try {
                RelativeLayout LAYOUT = (RelativeLayout) findViewById(R.id.activity_root);
                if (LAYOUT != null) {
                    LAYOUT.removeView(updateView);
                }
            }
            catch (Exception ignored) {}
            updateView = null;
        }

    }

    //
    // system bar sizes
    //

    public int getStatusBarHeight() {

        // Reads the platform dimension; returns 0 when it is missing or the lookup fails.
        try {

            Resources resources = getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }

        }
        catch (Exception ignored) {}

        return 0;

    }

    /**
     * A phone here means smallest width under 600 dp: a 411 dp device in landscape returns true, a
     * 600 dp tablet false.
     */
    private boolean isPhoneLandscape(Resources resources, int orientation) {

        return resources.getConfiguration().smallestScreenWidthDp < 600 &&
                orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Keeps the bar width only when it is under a quarter of the screen width; on a 1920 px screen
     * a 126 px bar is kept, and 480 or more gives 0.
     */
    private static int getNavBarWidthIfSmall(int btnWidth, int screenWidth) {

        return (btnWidth < Math.round((float) screenWidth * 0.25f)) ? btnWidth : 0;
    }

    /**
     * Returns 0 when hardware menu or back keys exist, or for a phone in landscape. Otherwise it
     * reads the platform size for the orientation: the landscape height with layoutMode 1, the
     * side bar width with layoutMode 0.
     */
    public int getNavigationBarHeight() {

        int result = 0;

        try {

            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            // no software navigation bar
            if (hasMenuKey || hasBackKey) { return 0; }

            Resources resources = getResources();
            int orientation = resources.getConfiguration().orientation;
            if (isPhoneLandscape(resources, orientation)) { return 0; }

            boolean bottomEnabled = layoutMode == 1;
            int resourceId;

            // get height
            if (bottomEnabled) {

                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ?
                        "navigation_bar_height" : "navigation_bar_height_landscape",
                        "dimen", "android");

            }

            else {

                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ?
                        "navigation_bar_height" : "navigation_bar_width",
                        "dimen", "android");

            }

            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }

        }

        catch (Exception ignored) {}

        return result;

    }

    /**
     * Non-zero only in landscape without hardware menu or back keys. The width resource depends on
     * layoutMode, and a bar of a quarter of the screen width or more counts as 0.
     */
    protected int getNavigationBarWidth() {

        final Resources RES = getResources();

        if (RES.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) { return 0; }

        int result = 0;

        try {

            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            // no software navigation bar
            if (hasMenuKey || hasBackKey) { return 0; }

            int[] size = ScreenUtils.getScreenSize(this, getWindowManager());

            boolean bottomEnabled = layoutMode == 1;
            int resourceId;

            if (bottomEnabled) {

                resourceId = RES.getIdentifier("navigation_bar_width_landscape",
                        "dimen", "android");

            }

            else {

                resourceId = RES.getIdentifier("navigation_bar_width",
                        "dimen", "android");

            }

            if (resourceId > 0) {
                result = getNavBarWidthIfSmall(RES.getDimensionPixelSize(resourceId), size[0]);
            }

        }

        catch (Exception ignored) {}

        return result;

    }

    /**
     * hooks
     */

    protected void onCastModeChanged(int mode, int previousMode) { }

}
