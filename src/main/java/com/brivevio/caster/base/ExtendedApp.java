package com.brivevio.caster.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;

import okhttp3.OkHttpClient;

import com.android.vending.billing.IInAppBillingService;
import com.brivevio.caster.R;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.animconfig.DeviceProfile;
import com.brivevio.caster.animconfig.VolumeController;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.playback.VideoCommands;
import com.brivevio.caster.services.audio.AudioPlayerService;
import com.brivevio.caster.services.media.MediaServices;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.brivevio.caster.userdata.storage.PlaylistStore;
import com.brivevio.caster.util.DeviceUtils;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.videos.VideoItemConverter;
import com.brivevio.caster.videos.VideoQuery;
import com.brivevio.caster.videos.player.VideoPlayerActivity;
import com.brivevio.caster.videos.thumbs.ThumbnailTask;
import com.brivevio.caster.vimeo.player.VimeoPlayerActivity;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link com.brivevio.caster.base.ExtendedApp} for Caster. Holds the shared playback, queue,
 * library and licensing state of the application.
 */
@SuppressLint("deprecation")
public class ExtendedApp extends AppSectionsState
{
    private boolean licensed = false;
    private boolean activityResumed = false;
    private boolean playerOpen = false;
    private IInAppBillingService billingService;
    private String randomId;
    private AudioPlayerService audioService;
    private int networkType;
    private boolean stopRequested;
    private OkHttpClient httpClient;
    private AudioServiceListener pendingAudioListener;

    /**
     * In-app billing license info.
     */
    private LicenseData license;

    /**
     * {@link android.app.Application.ActivityLifecycleCallbacks} for activity Resume/Pause.
     */
    private final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            if (activity instanceof YouTubePlayerActivity || activity instanceof VimeoPlayerActivity) playerOpen = true;
        }
        @Override
        public void onActivityDestroyed(Activity activity)
        {
            if (activity instanceof YouTubePlayerActivity || activity instanceof VimeoPlayerActivity) playerOpen = false;
        }
        @Override
        public void onActivityResumed(Activity activity)
        {
            activityResumed = true;
        }
        @Override
        public void onActivityPaused(Activity activity)
        {
            activityResumed = false;
        }
        @Override
        public void onActivityStarted(Activity activity) { }
        @Override
        public void onActivityStopped(Activity activity) { }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    };

    /**
     * Interface for getting a callback once {@link com.brivevio.caster.services.audio.AudioPlayerService}
     * is bound.
     */
    public interface AudioServiceListener
    {
        /**
         * Called once {@link com.brivevio.caster.services.audio.AudioPlayerService} is bound.
         *
         * @param service the running {@link com.brivevio.caster.services.audio.AudioPlayerService}.
         */
        void onAudioServiceReady(AudioPlayerService service);
    }

    /**
     * Service Connection instance for binding to {@link com.brivevio.caster.services.audio.AudioPlayerService}.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name) { }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            onAudioServiceBound(service);
        }
    };

    /*
        Indicates music playback is enabled.
     */
    private boolean musicEnabled = false;

    /*
        Indicates video playback is enabled.
     */
    private boolean videoEnabled = false;

    /*
        Indicates YouTube playback is enabled.
     */
    private boolean youTubeEnabled = false;

    /*
        Indicates Vimeo playback is enabled.
     */
    private boolean vimeoEnabled = false;

    /**
     * Casts the result of a finished {@link ThumbnailTask}.
     */
    private final ThumbnailTask.ThumbnailListener convertCallback = new ThumbnailTask.ThumbnailListener()
    {
        @Override
        public void onThumbnailReady(MediaItem mediaItem, String thumbFilePath, String filePath, int startOffset)
        {
            convertAndCast(mediaItem, thumbFilePath, filePath, startOffset);
        }
    };

    /**
     * Gets the shared HTTP client instance.
     *
     * @return The newly instantiated or shared HTTP client.
     */
    public OkHttpClient getHttpClient()
    {
        if (this.httpClient == null)
        {
            this.httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).writeTimeout(20L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).build();
        }

        return this.httpClient;
    }

    /**
     * Gets the {@link com.brivevio.caster.base.ExtendedApp} instance.
     *
     * @param context the current context.
     * @return The singleton {@link com.brivevio.caster.base.ExtendedApp} instance.
     */
    public static ExtendedApp getApp(@NonNull final Context context)
    {
        return (ExtendedApp)context.getApplicationContext();
    }

    /*
        Installs MultiDex.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Fills member variables, registers receivers and checks the license state.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        SettingsStore settings = new SettingsStore(this);
        final char[] alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        this.randomId = "";
        Random random = new Random();
        int max = alpha.length;

        for (int i = 0; i < 8; i++)
        {
            this.randomId += alpha[random.nextInt(max)];
        }

        // animation config
        AnimationConfig.getInstance().load(this);

        // device config
        DeviceProfile.getInstance().init(this);

        // register network listener
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // get ips
        this.getLocalAddresses();

        // prepare dns
        jcifs.Config.setProperty("jcifs.resolveOrder", "DNS");
        jcifs.Config.setProperty("jcifs.smb.client.ssnLimit", "1");

        // refresh volume
        VolumeController.getInstance().refreshVolume(this);

        initState();

        // billing
        boolean queryBilling = false;

        if (settings.hasKey("indicate_is_licensed"))
        {
            if (settings.getBoolean("indicate_is_licensed", false))
            {
                if (settings.hasKey("app_is_licensed") && settings.getBoolean("app_is_licensed", false) && settings.hasKey("app_purchase_data") && settings.hasKey("app_purchase_signature"))
                {
                    String appPurchase = settings.getString("app_purchase_data", "");
                    String appPurchaseSig = settings.getString("app_purchase_signature", "");

                    if (appPurchase != null && appPurchase.length() > 0 && appPurchaseSig != null && appPurchaseSig.length() > 0)
                    {
                        this.license = new LicenseData();
                        this.license.purchaseData = appPurchase;
                        this.license.purchaseSignature = appPurchaseSig;
                    }
                }

                queryBilling = true;
            }
        }
        else
        {
            queryBilling = true;
        }

        if (queryBilling)
        {
            this.startBilling();
        }
        else
        {
            this.startUnlicensedMode();
        }

        registerActivityLifecycleCallbacks(this.activityCallbacks);
    }

    /**
     * Marks the section state as initialized and starts its timestamp.
     */
    private void initState()
    {
        this.setInitialized(true);
        this.resetTimestamp();
    }

    /**
     * Gets whether the current activity is resumed.
     *
     * @return Returns true if the current activity is resumed, otherwise false.
     */
    public boolean isActivityResumed()
    {
        return this.activityResumed;
    }

    /**
     * Gets whether a YouTube or Vimeo player activity exists.
     *
     * @return Returns true between the player's creation and destruction, otherwise false.
     */
    public boolean isPlayerOpen()
    {
        return this.playerOpen;
    }

    /**
     * Initializes the cast session and refreshes the local addresses.
     */
    private void startUnlicensedMode()
    {
        CastSession.getInstance().init(this);
        this.getLocalAddresses();
    }

    /**
     * Immediately stops playback and updates the notification.
     */
    public void stopPlayback()
    {
        if (this.audioService != null)
        {
            this.audioService.releasePlayer();
        }

        PlaybackState2.getInstance().setState((byte) 0, this);
        CastSession.getInstance().sendControl("SYSTEM", "SET_IDLE");
        dispatchEvent(1045, null);

        // remove notification
        MediaNotificationManager.getInstance().cancelNotification(this);
        MediaServiceController.getInstance().disconnect(this);
    }

    /**
     * Sets whether user requested a playback stop.
     *
     * @param stopRequested Boolean indicating whether user requested a playback stop.
     */
    public void setStopRequested(boolean stopRequested)
    {
        this.stopRequested = stopRequested;
    }

    /**
     * Returns whether user requested a playback stop.
     *
     * @return Boolean indicating whether user requested a playback stop.
     */
    public boolean isStopRequested()
    {
        return stopRequested;
    }

    /**
     * Gets the running {@link AudioPlayerService} instance.
     *
     * @return {@link AudioPlayerService} instance, may be null if not bound.
     */
    public AudioPlayerService getAudioService()
    {
        return audioService;
    }

    /**
     * Gets a bound instance of {@link AudioPlayerService}, runs provided listener once service
     * is bound or was already bound.
     *
     * @param audioServiceListener {@link AudioServiceListener} instance.
     */
    public void runWithAudioService(final AudioServiceListener audioServiceListener)
    {
        if (this.audioService == null)
        {
            this.pendingAudioListener = audioServiceListener;
            Intent audioIntent = new Intent(this, AudioPlayerService.class);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            if (audioServiceListener != null)
            {
                audioServiceListener.onAudioServiceReady(this.audioService);
            }
        }
    }

    /**
     * Handles the newly bound {@link IBinder}.
     *
     * @param iBinder newly bound {@link IBinder} object.
     */
    private void onAudioServiceBound(final IBinder iBinder)
    {
        if (iBinder != null)
        {
            this.audioService = ((AudioPlayerService.LocalBinder)iBinder).getService();
            this.audioService.setApp(this);

            if (this.pendingAudioListener != null)
            {
                this.pendingAudioListener.onAudioServiceReady(this.audioService);
                this.pendingAudioListener = null;
            }
        }
    }

    /**
     * Unbinds {@link com.brivevio.caster.services.audio.AudioPlayerService} to release player.
     */
    public void unbindAudioService()
    {
        if (this.audioService != null)
        {
            try
            {
                this.audioService.releasePlayer();
                unbindService(audioServiceConnection);
            }
            catch(Exception ex)
            {
                // discard
            }

            this.audioService = null;
        }
    }

    /**
     * Indicates whether there is a current video / audio / YouTube / Vimeo playback.
     *
     * @return true if playback is active, otherwise false.
     */
    public boolean isPlaybackActive()
    {
        if (CastSession.getInstance().isCasting())
        {
            byte state = PlaybackState2.getInstance().getState();

            return
                    (state == 3
                            || state == 2
                            || state == 5
                            || state == 4);
        }

        return false;
    }

    /**
     * Gets the local IP address, MAC address and SSID of the device.
     *
     * @return A string array containing the local IP address, MAC and SSID, or an empty array on failure.
     */
    @SuppressLint("HardwareIds")
    public String[] getLocalAddresses()
    {
        try
        {
            WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifi.getConnectionInfo();
            int ip = wInfo.getIpAddress();

            String ipStr = Integer.toString(ip & 0xff)
                    + "."
                    + Integer.toString((ip >> 8) & 0xff)
                    + "."
                    + Integer.toString((ip >> 16) & 0xff)
                    + "."
                    + Integer.toString((ip >> 24) & 0xff);

            String macStr = wInfo.getMacAddress();

            String nameStr = wInfo.getSSID();

            return new String[]{ipStr, macStr, nameStr};
        }
        catch (Exception ex)
        {
            // discard
        }

        return new String[0];
    }

    /**
     * Returns whether the app is licensed.
     *
     * @return Returns true if {@code licensed} is set to true.
     */
    public boolean isLicensed()
    {
        return this.licensed;
    }

    /**
     * Gets the time the app was first installed.
     *
     * @return install time in milliseconds, the current time if it cannot be read.
     */
    public long getInstallTime()
    {
        try
        {
            return getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
        }
        catch (Exception ex)
        {
            return System.currentTimeMillis();
        }
    }

    private boolean adShown = false;

    /**
     * Returns whether an interstitial may still be shown in this session (one per session).
     */
    public boolean shouldShowAds()
    {
        return !this.adShown;
    }

    /**
     * Records that this session's interstitial was shown.
     */
    public void markAdShown()
    {
        this.adShown = true;
    }

    /**
     * Gets the random Id generated when the application is created.
     *
     * @return Returns the {@code randomId}.
     */
    public String getRandomId()
    {
        return this.randomId;
    }

    /**
     * Returns whether playback of the current media type is enabled.
     *
     * @return Returns true if the current media type is enabled.
     */
    public boolean isCurrentMediaEnabled()
    {
        switch (PlaybackState2.getInstance().getState())
        {
            case 2:
                return this.isVideoEnabled();
            case 3:
                return this.isMusicEnabled();
            case 4:
                return this.isYouTubeEnabled();
            case 5:
                return this.isVimeoEnabled();
            default:
                return false;
        }
    }

    /**
     * Returns where the list of the current media type came from (1 library, 2 queue).
     *
     * @return source of the current media type, 0 when nothing plays.
     */
    public byte getPlaybackMode()
    {
        switch (PlaybackState2.getInstance().getState())
        {
            case 2:
                return this.getVideoSource();
            case 3:
                return this.getMusicSource();
            case 4:
                return this.getYouTubeSource();
            case 5:
                return this.getVimeoSource();
            default:
                return 0;
        }
    }

    /**
     * Applies a changed general setting (1 animation, 2 status colour, 3 forced portrait).
     *
     * @param context the current context.
     * @param action the kind of setting change.
     */
    public void applySettingChange(final Context context, final int action)
    {
        switch (action)
        {
            case 1:
                AnimationConfig.getInstance().load(context);
                this.dispatchEvent(2002, null);
                break;
            case 2:
                this.dispatchEvent(2001, null);
                break;
            case 3:
                this.dispatchEvent(2003, null);
                break;
            default:
                break;
        }
    }

    /**
     * Updates the notification for the playback state.
     *
     * @param musicActive Parameter indicates media playback state.
     */
    private void updateServerSetting(boolean musicActive)
    {
        MediaNotificationManager notificationInstance = MediaNotificationManager.getInstance();

        if (musicActive)
        {
            notificationInstance.pause(this);
        }
        else
        {
            notificationInstance.resume(this);
        }

        notificationInstance.refreshNotification(this);
    }

    /**
     * Sets whether music playback is enabled.
     *
     * @param musicEnabled Boolean indicates whether music playback is enabled.
     */
    public void setMusicEnabled(boolean musicEnabled)
    {
        this.musicEnabled = musicEnabled;
        this.updateServerSetting(musicEnabled);
        dispatchEvent(1048, null);
    }

    /**
     * Returns whether music playback is enabled.
     *
     * @return Boolean indicating whether music playback is enabled.
     */
    public boolean isMusicEnabled()
    {
        return this.musicEnabled;
    }

    /**
     * Sets whether video playback is enabled.
     *
     * @param videoEnabled Boolean indicates whether video playback is enabled.
     */
    public void setVideoEnabled(boolean videoEnabled)
    {
        this.videoEnabled = videoEnabled;
        this.updateServerSetting(videoEnabled);
    }

    /**
     * Returns whether video playback is enabled.
     *
     * @return Boolean indicating whether video playback is enabled.
     */
    public boolean isVideoEnabled()
    {
        return this.videoEnabled;
    }

    /**
     * Sets whether YouTube playback is enabled.
     *
     * @param youTubeEnabled Boolean indicates whether YouTube playback is enabled.
     */
    public void setYouTubeEnabled(boolean youTubeEnabled)
    {
        this.youTubeEnabled = youTubeEnabled;
        this.updateServerSetting(youTubeEnabled);
    }

    /**
     * Returns whether YouTube playback is enabled.
     *
     * @return Boolean indicating whether YouTube playback is enabled.
     */
    public boolean isYouTubeEnabled()
    {
        return this.youTubeEnabled;
    }

    /**
     * Sets whether Vimeo playback is enabled.
     *
     * @param vimeoEnabled Boolean indicates whether Vimeo playback is enabled.
     */
    public void setVimeoEnabled(boolean vimeoEnabled)
    {
        this.vimeoEnabled = vimeoEnabled;
        this.updateServerSetting(vimeoEnabled);
    }

    /**
     * Returns whether Vimeo playback is enabled.
     *
     * @return Boolean indicating whether Vimeo playback is enabled.
     */
    public boolean isVimeoEnabled()
    {
        return this.vimeoEnabled;
    }

    /*
        Playback state of each media type: position in the active list and where that list came
        from (1 library, 2 queue, 4 shared, 0 or 3 the list of the screen that started playback).
        The active video list is AppSectionsState.getMediaList, the music group getCurrentGroup.
     */
    private int videoIndex;
    private byte videoSource;
    private byte musicSource;
    private FeedJson.MediaItem[] activeYouTubeItems;
    private int youTubeIndex;
    private byte youTubeSource;
    private FeedJson.MediaItem[] activeVimeoItems;
    private int vimeoIndex;
    private byte vimeoSource;

    /*
        Progress flags reported by the receiver and the players.
     */
    private boolean videoLoaded;
    private boolean youTubeStarted;
    private boolean youTubeCompleted;
    private int youTubeDuration;
    private boolean vimeoStarted;
    private int vimeoDuration;

    /*
        Volume of the local video player, 0.0 to 1.0.
     */
    private float videoVolume = 1f;

    public int getVideoIndex()
    {
        return this.videoIndex;
    }

    public void setVideoIndex(int index)
    {
        this.videoIndex = index;
    }

    public byte getVideoSource()
    {
        return this.videoSource;
    }

    public void setVideoSource(byte source)
    {
        this.videoSource = source;
    }

    public byte getMusicSource()
    {
        return this.musicSource;
    }

    public void setMusicSource(byte source)
    {
        this.musicSource = source;
    }

    public FeedJson.MediaItem[] getActiveYouTubeItems()
    {
        return this.activeYouTubeItems;
    }

    public void setActiveYouTubeItems(FeedJson.MediaItem[] items)
    {
        this.activeYouTubeItems = items;
    }

    public int getYouTubeIndex()
    {
        return this.youTubeIndex;
    }

    public void setYouTubeIndex(int index)
    {
        this.youTubeIndex = index;
    }

    public byte getYouTubeSource()
    {
        return this.youTubeSource;
    }

    public void setYouTubeSource(byte source)
    {
        this.youTubeSource = source;
    }

    public FeedJson.MediaItem[] getActiveVimeoItems()
    {
        return this.activeVimeoItems;
    }

    public void setActiveVimeoItems(FeedJson.MediaItem[] items)
    {
        this.activeVimeoItems = items;
    }

    public int getVimeoIndex()
    {
        return this.vimeoIndex;
    }

    public void setVimeoIndex(int index)
    {
        this.vimeoIndex = index;
    }

    public byte getVimeoSource()
    {
        return this.vimeoSource;
    }

    public void setVimeoSource(byte source)
    {
        this.vimeoSource = source;
    }

    public void setVideoLoaded(boolean loaded)
    {
        this.videoLoaded = loaded;
    }

    public void setYouTubeStarted(boolean started)
    {
        this.youTubeStarted = started;
    }

    public void setYouTubeCompleted(boolean completed)
    {
        this.youTubeCompleted = completed;
    }

    public void setYouTubeDuration(int seconds)
    {
        this.youTubeDuration = seconds;
    }

    public int getYouTubeDuration()
    {
        return this.youTubeDuration;
    }

    public void setVimeoStarted(boolean started)
    {
        this.vimeoStarted = started;
    }

    public void setVimeoDuration(int seconds)
    {
        this.vimeoDuration = seconds;
    }

    public int getVimeoDuration()
    {
        return this.vimeoDuration;
    }

    /**
     * Resets the progress flags of the YouTube player before a new YouTube list starts.
     */
    public void prepareYouTubePlayer()
    {
        this.youTubeStarted = false;
        this.youTubeCompleted = false;
    }

    public float getVideoVolume()
    {
        return this.videoVolume;
    }

    public void setVideoVolume(float volume)
    {
        this.videoVolume = volume;
    }

    /*
        Address of the music playlist last pushed to the local server, sent to the receiver with
        PROCESS_PLAYLIST.
     */
    private String playlistUrl;

    public String getPlaylistUrl()
    {
        return this.playlistUrl;
    }

    public void setPlaylistUrl(String url)
    {
        this.playlistUrl = url;
    }

    /*
        Local music playback as AudioPlayerService reports it: duration and position of the
        current track in seconds, read back by the music player. transitionPending is set while a
        player is opened with a shared-element transition and cleared when that transition ends;
        rootOffsetY is the music browser's vertical screen offset at that moment.
     */
    private int mediaDuration;
    private int playbackPosition;
    private boolean transitionPending;
    private int rootOffsetY;

    public int getMediaDuration()
    {
        return this.mediaDuration;
    }

    public void setMediaDuration(int seconds)
    {
        this.mediaDuration = seconds;
    }

    public int getPlaybackPosition()
    {
        return this.playbackPosition;
    }

    public void setPlaybackPosition(int seconds)
    {
        this.playbackPosition = seconds;
    }

    public boolean isTransitionPending()
    {
        return this.transitionPending;
    }

    public void setTransitionPending(boolean pending)
    {
        this.transitionPending = pending;
    }

    public void setRootOffsetY(int offsetY)
    {
        this.rootOffsetY = offsetY;
    }

    // Vimeo sign-in: the token of the signed-in account (kept by the OAuth credential store
    // "vimeo_oauth", handed over on each sign-in and read back from it after a restart), the
    // persisted signed-in flag and the flag of a sign-in in progress.
    private String vimeoToken;
    private boolean vimeoLoginStarted;

    public String getVimeoToken()
    {
        if (this.vimeoToken == null && isVimeoLoggedIn()) {
            try {
                final com.google.api.client.auth.oauth2.Credential credential = com.brivevio.caster.vimeo.auth2.VimeoJsonParser.createAuthorizationFlow(this).loadCredential("userID");
                this.vimeoToken = credential != null ? credential.getAccessToken() : null;
            } catch (java.io.IOException e) {
                // no stored credential: stays signed out of the API
            }
        }
        return this.vimeoToken;
    }

    public void setVimeoToken(String token)
    {
        this.vimeoToken = token;
    }

    public boolean isVimeoLoggedIn()
    {
        return new SettingsStore(this).getBoolean("vimeo_indicate_has_logged_in", false);
    }

    public boolean isVimeoLoginStarted()
    {
        return this.vimeoLoginStarted;
    }

    public void setVimeoLoginStarted()
    {
        this.vimeoLoginStarted = true;
    }

    /**
     * Starts a new signed-in session: ends the pending sign-in and drops the cached account
     * responses of any previous account.
     */
    public void onVimeoLoggedIn()
    {
        this.vimeoLoginStarted = false;
        this.vimeoChannels.clear();
        this.vimeoGroups.clear();
        this.vimeoFollowing.clear();
        setAlbums(null);
        refreshVimeoAccount();
        getVimeoStore().remove("account_user");
    }

    /**
     * Drops the cached account responses, so the account lists load fresh after a change made on
     * the account.
     */
    public void refreshVimeoAccount()
    {
        final com.brivevio.caster.settings.SettingsStore store = getVimeoStore();
        final String[] keys = store.getKeys();
        if (keys != null) {
            for (String key : keys) {
                if (key.startsWith("auth_user_") || key.startsWith("sum_auth_user_")) {
                    store.remove(key);
                }
            }
        }
    }

    // Vimeo account relations known in this run (uris): subscribed channels, joined groups, and
    // the follow state of users (true following, false not following; absent unknown).
    private final java.util.Set<String> vimeoChannels = new java.util.HashSet<>();
    private final java.util.Set<String> vimeoGroups = new java.util.HashSet<>();
    private final java.util.Map<String, Boolean> vimeoFollowing = new java.util.HashMap<>();

    public boolean isSubscribedToVimeoChannel(String uri)
    {
        return this.vimeoChannels.contains(uri);
    }

    public void setSubscribedToVimeoChannel(String uri, boolean subscribed)
    {
        if (subscribed) this.vimeoChannels.add(uri); else this.vimeoChannels.remove(uri);
    }

    public boolean isSubscribedToVimeoGroup(String uri)
    {
        return this.vimeoGroups.contains(uri);
    }

    public void setSubscribedToVimeoGroup(String uri, boolean subscribed)
    {
        if (subscribed) this.vimeoGroups.add(uri); else this.vimeoGroups.remove(uri);
    }

    public boolean isFollowingVimeoUser(String uri)
    {
        return Boolean.TRUE.equals(this.vimeoFollowing.get(uri));
    }

    public boolean isVimeoFollowStateKnown(String uri)
    {
        return this.vimeoFollowing.containsKey(uri);
    }

    public void setFollowingVimeoUser(String uri, boolean following)
    {
        this.vimeoFollowing.put(uri, following);
    }

    // Portrait links of Vimeo users (by uri) loaded in this run, for the player header.
    private final java.util.Map<String, String> vimeoPortraits = new java.util.HashMap<>();

    public void cacheUserPortrait(String uri, String portrait)
    {
        if (uri != null && portrait != null) {
            this.vimeoPortraits.put(uri, portrait);
        }
    }

    public String getUserPicture(String uri)
    {
        return uri != null ? this.vimeoPortraits.get(uri) : null;
    }

    // YouTube sign-in: the Google account picked for YouTube and its OAuth token. The channel of
    // the account is AppSectionsState.getChannelInfo.
    private String youtubeAccountName;
    private String youtubeAccessToken;

    public String getYoutubeAccountName()
    {
        return this.youtubeAccountName;
    }

    public void setYoutubeAccountName(String accountName)
    {
        this.youtubeAccountName = accountName;
    }

    public String getYoutubeAccessToken()
    {
        return this.youtubeAccessToken;
    }

    public void setYoutubeAccessToken(String token)
    {
        this.youtubeAccessToken = token;
    }

    // true while a YouTube OAuth token is held: account requests can be sent.
    public boolean isYoutubeLoggedIn()
    {
        return this.youtubeAccessToken != null;
    }

    // the account chooser was started for YouTube; cleared by onYoutubeLogin.
    private boolean youtubeLoginStarted;

    public void setYoutubeLoginStarted()
    {
        this.youtubeLoginStarted = true;
    }

    /**
     * Starts a new signed-in YouTube session: the account item of a previous account is dropped.
     */
    public void onYoutubeLogin()
    {
        this.youtubeLoginStarted = false;
        this.setItemBase(null);
    }

    // Google Drive sign-in: the Google account whose Drive is browsed (AppSectionsState keeps the
    // Drive service). OneDrive: the signed-in flag; the client is AppSectionsState.getRequestState.
    private String googleAccount;
    private boolean oneDriveSignedIn;

    public String getGoogleAccount()
    {
        return this.googleAccount;
    }

    public void setGoogleAccount(String accountName)
    {
        this.googleAccount = accountName;
    }

    public boolean isOneDriveSignedIn()
    {
        return this.oneDriveSignedIn;
    }

    public void setOneDriveSignedIn(boolean signedIn)
    {
        this.oneDriveSignedIn = signedIn;
    }

    /**
     * Prepares the current video item.
     *
     * @param onBeginning boolean indicating whether to play on the beginning.
     */
    private void playCurrentItem(boolean onBeginning)
    {
        MediaItem[] videoItems = this.getMediaList();
        int index = getVideoIndex();

        if (videoItems != null && videoItems.length > 0 && index >= 0 && index < videoItems.length)
        {
            prepareMedia(videoItems[index], onBeginning);
        }
    }

    /**
     * Prepares media for playback.
     *
     * @param qItem media item to prepare.
     * @param onBeginning whether to start at beginning.
     */
    public void prepareMedia(final MediaItem qItem, boolean onBeginning)
    {
        PlaybackState2.getInstance().setState((byte) 2, this);

        if (qItem.thumb != null && qItem.thumb.length() > 0)
        {
            com.brivevio.caster.notification.PlaybackState2.getInstance().setArtwork(qItem.thumb);
        }
        else
        {
            com.brivevio.caster.notification.PlaybackState2.getInstance().setArtwork(null);
        }

        String title = qItem.displayName != null && qItem.displayName.length() > 0 ? qItem.displayName : "";

        if (onBeginning)
        {
            com.brivevio.caster.notification.PlaybackState2.getInstance().setPositionSeconds(0);
        }

        com.brivevio.caster.notification.PlaybackState2.getInstance().setDurationSeconds(0);
        com.brivevio.caster.notification.PlaybackState2.getInstance().setTitle(title);
        com.brivevio.caster.notification.PlaybackState2.getInstance().setUrl(qItem.secondary);
    }

    /**
     * Notifies UI to update.
     */
    public void notifyPlaybackUpdate()
    {
        dispatchEvent(1044, null);
    }

    /**
     * Advances to the next video item.
     *
     * @param key the entry key.
     * @return index on success, otherwise -1.
     */
    private int advanceToKey(final String key)
    {
        return advanceToNextKey(key, false);
    }

    /**
     * Advances to the next video item and plays it, stops playback if none is left.
     *
     * @param key ignored if null, calls {@link #removeQueueItemByKey(String)} to remove the key.
     * @param shuffleMode if true nothing is advanced.
     * @return index on success, otherwise -1.
     */
    public int advanceToNextKey(final String key, final boolean shuffleMode)
    {
        byte activeList = getVideoSource();

        if (activeList == 2 && key != null)
        {
            removeQueueItemByKey(key);
        }

        if (!shuffleMode)
        {
            MediaItem[] items = getMediaList();

            if (items != null)
            {
                int itemsLength = items.length;
                int index = getVideoIndex() + (activeList == 2 ? 0 : 1);

                // move to next video
                if (index <= itemsLength - 1)
                {
                    return playIndex(index);
                }
            }

            // completely finished, stop
            stopPlayback();
        }

        return -1;
    }

    /**
     * Advances to the next YouTube item and plays it.
     *
     * @param key ignored if null, calls {@link #removeQueueItemByKey(String)} to remove the key.
     * @return index of the next queue / library entry to open, otherwise -1.
     */
    private int advanceYouTubeQueue(final String key)
    {
        byte activeList = getYouTubeSource();
        boolean stop = true;
        boolean queueEmpty;

        if (activeList == 2 && key != null)
        {
            removeQueueItemByKey(key);

            if (this.queue != null)
            {
                synchronized (this.queue)
                {
                    queueEmpty = this.queue.size() == 0;
                }
            }
            else
            {
                queueEmpty = true;
            }
        }
        else
        {
            queueEmpty = false;
        }

        if (!queueEmpty)
        {
            FeedJson.MediaItem[] items = getActiveYouTubeItems();

            if (items != null && items.length > 0)
            {
                int index = getYouTubeIndex() + (activeList == 2 ? 0 : 1);

                // move to next video
                if (index >= 0 && index < items.length)
                {
                    // entry belongs to another media type
                    if (items[index].extra != null)
                    {
                        int qIndex;

                        if (activeList == 2)
                        {
                            qIndex = findQueueIndex(items[index].mode, items[index].extra);
                        }
                        else if (activeList == 1)
                        {
                            qIndex = findLibraryIndex(items[index].mode, items[index].extra);
                        }
                        else
                        {
                            qIndex = -1;
                        }

                        if (qIndex >= 0)
                        {
                            handleEventWithData(activeList == 2 ? 1041 : 1042, Integer.toString(qIndex));
                            return qIndex;
                        }
                    }
                    else
                    {
                        setYouTubeIndex(index);
                        playYouTubeItem(items[index], 0);
                        dispatchEvent(1044, null);
                    }

                    stop = false;
                }
            }
            else
            {
                stop = false;
            }
        }
        else
        {
            this.refreshCurrentItem();
            this.notifyQueueListeners();
        }

        if (stop)
        {
            // completely finished, stop
            stopPlayback();
        }

        return -1;
    }

    /**
     * Advances to the next Vimeo item and plays it.
     *
     * @param key ignored if null, calls {@link #removeQueueItemByKey(String)} to remove the key.
     * @return index of the next queue / library entry to open, otherwise -1.
     */
    private int advanceVimeoQueue(final String key)
    {
        byte activeList = getVimeoSource();
        boolean stop = true;
        boolean queueEmpty;

        if (activeList == 2 && key != null)
        {
            removeQueueItemByKey(key);

            if (this.queue != null)
            {
                synchronized (this.queue)
                {
                    queueEmpty = this.queue.size() == 0;
                }
            }
            else
            {
                queueEmpty = true;
            }
        }
        else
        {
            queueEmpty = false;
        }

        if (!queueEmpty)
        {
            FeedJson.MediaItem[] items = getActiveVimeoItems();

            if (items != null && items.length > 0)
            {
                int index = getVimeoIndex() + (activeList == 2 ? 0 : 1);

                // move to next video
                if (index >= 0 && index < items.length)
                {
                    // entry belongs to another media type
                    if (items[index].extra != null)
                    {
                        int qIndex;

                        if (activeList == 2)
                        {
                            qIndex = findQueueIndex(items[index].mode, items[index].extra);
                        }
                        else if (activeList == 1)
                        {
                            qIndex = findLibraryIndex(items[index].mode, items[index].extra);
                        }
                        else
                        {
                            qIndex = -1;
                        }

                        if (qIndex >= 0)
                        {
                            handleEventWithData(activeList == 2 ? 1041 : 1042, Integer.toString(qIndex));
                            return qIndex;
                        }
                    }
                    else
                    {
                        setVimeoIndex(index);
                        playVimeoItem(items[index], 0);
                        dispatchEvent(1044, null);
                    }

                    stop = false;
                }
            }
            else
            {
                stop = false;
            }
        }
        else
        {
            this.refreshCurrentItem();
            this.notifyQueueListeners();
        }

        if (stop)
        {
            // completely finished, stop
            stopPlayback();
        }

        return -1;
    }

    /**
     * Plays a music track based on provided index / start time.
     *
     * @param index the song index.
     * @param totalTime the start time.
     */
    private void startMusicTrack(final int index, final String totalTime)
    {
        int startTime = 0;

        try
        {
            startTime = Integer.parseInt(totalTime);
        }
        catch (Exception ex)
        {
            // discard
        }

        this.getCurrentGroup().index = index;
        this.setSelectedIndex(index);
        this.setRestoredPosition(startTime);
        this.playMusicCurrent(true);
    }

    /**
     * Plays the current music track.
     *
     * @param onBeginning boolean indicating whether to play on the beginning.
     */
    public void playMusicCurrent(boolean onBeginning)
    {
        MediaQueries.MediaGroup mediaGroup = getCurrentGroup();

        if (mediaGroup != null && mediaGroup.items != null && mediaGroup.index >= 0 && mediaGroup.index < mediaGroup.items.length)
        {
            MediaNotificationManager.getInstance().showMedia(this, MediaItem.fromMusicItem(mediaGroup.items[mediaGroup.index]), onBeginning, null);
            updateNotificationInfo(mediaGroup.items[mediaGroup.index]);
        }
    }

    /**
     * Updates the notification with the specified music media item.
     *
     * @param mediaItem music media item instance with notification information.
     */
    public void updateNotificationInfo(final MediaQueries.MediaItem mediaItem)
    {
        if (mediaItem != null)
        {
            PlaybackState2.getInstance().setState((byte) 3, this);
            com.brivevio.caster.notification.PlaybackState2 playbackState = com.brivevio.caster.notification.PlaybackState2.getInstance();
            playbackState.reset();
            playbackState.setArtwork(Long.toString(mediaItem.albumId));
            playbackState.setTitle(mediaItem.title);
            playbackState.setUrl(mediaItem.subtitle);
            playbackState.setArtwork(getCurrentItemThumb());
        }
    }

    /**
     * Plays YouTube item with the specified entry.
     *
     * @param entry the video entry.
     * @param seek time to start at in seconds.
     */
    private void playYouTubeItem(final FeedJson.MediaItem entry, int seek)
    {
        if (entry != null)
        {
            this.setYouTubeEnabled(false);
            this.setYouTubeCompleted(false);
            com.brivevio.caster.notification.PlaybackState2 playbackState = com.brivevio.caster.notification.PlaybackState2.getInstance();
            playbackState.setPositionSeconds(0);
            playbackState.setDurationSeconds(0);
            this.setYouTubeStarted(true);
            PlaybackState2.getInstance().setState((byte) 4, this);
            String thumb = entry.defaultThumb;

            playbackState.setArtwork(thumb);
            playbackState.setTitle(entry.title);
            playbackState.setUrl((entry.channelName != null ?
                    entry.channelName : entry.userName));

            // send data to ChromeCast and initialize
            JSONObject videoData = new JSONObject();

            try
            {
                videoData.put("id", entry.videoId);
                videoData.put("title", entry.title);
                videoData.put("startTime", seek);
                videoData.put("media", MediaItem.toJson(MediaItem.fromHqcpEntry(this.getResources(), entry, (byte) 0)));
            }
            catch (JSONException ex)
            {
                // discard
            }

            CastSession.getInstance().sendControlWithParams("YOUTUBE", "PROCESS_VIDEO", videoData);

            // update notification
            MediaNotificationManager.getInstance().showMedia(this, MediaItem.fromHqcpEntry(this.getResources(), entry, (byte) 0), true, null);
        }
    }

    /**
     * Plays a YouTube item at the specified index and time.
     *
     * @param index the item index.
     * @param seconds the time in seconds to play.
     */
    public void playYouTubeAt(int index, int seconds)
    {
        FeedJson.MediaItem[] items = getActiveYouTubeItems();

        if (items != null && index >= 0 && index < items.length)
        {
            playYouTubeItem(items[index], seconds);
        }
    }

    /**
     * Plays a Vimeo item at the specified index and time.
     *
     * @param index the item index.
     * @param seconds the time in seconds to play.
     */
    public void playVimeoAt(int index, int seconds)
    {
        FeedJson.MediaItem[] items = getActiveVimeoItems();

        if (items != null && index >= 0 && index < items.length)
        {
            playVimeoItem(items[index], seconds);
        }
    }

    /**
     * Plays Vimeo item with the specified entry.
     *
     * @param entry the video entry.
     * @param time time to start at in seconds.
     */
    private void playVimeoItem(final FeedJson.MediaItem entry, int time)
    {
        if (entry != null)
        {
            String thumb = entry.defaultThumb;
            this.setVimeoEnabled(false);
            this.setVimeoStarted(true);
            com.brivevio.caster.notification.PlaybackState2 playbackState = com.brivevio.caster.notification.PlaybackState2.getInstance();
            playbackState.reset();
            PlaybackState2.getInstance().setState((byte) 5, this);

            playbackState.setArtwork(thumb);
            playbackState.setTitle(entry.title);
            playbackState.setUrl((entry.userName != null ?
                    entry.userName : entry.channelName));

            // send data to ChromeCast and initialize
            JSONObject videoData = new JSONObject();
            String videoId = "";

            // the video id is the last path segment
            if (entry.videoId != null && entry.videoId.length() > 0)
            {
                String[] vIdSegment = entry.videoId.split("/");
                videoId = vIdSegment[vIdSegment.length - 1];
            }

            try
            {
                videoData.put("id", videoId);
                videoData.put("title", entry.title);
                videoData.put("media", MediaItem.toJson(MediaItem.fromHqcpEntry(this.getResources(), entry, (byte) 1)));
                videoData.put("startTime", time);
            }
            catch (JSONException ex)
            {
                // discard
            }

            CastSession.getInstance().sendControlWithParams("VIMEO", "PROCESS_VIDEO", videoData);

            // update notification
            MediaNotificationManager.getInstance().showMedia(this, MediaItem.fromHqcpEntry(this.getResources(), entry, (byte) 1), true, null);
        }
    }

    /**
     * Sets the video index and, if the entry belongs to another media type, opens its queue /
     * library entry.
     *
     * @param index entry index to play.
     * @return the queue / library index of the entry, otherwise -1.
     */
    public int playLibraryIndex(final int index)
    {
        final MediaItem[] items = this.getMediaList();

        if (items != null)
        {
            this.setVideoIndex(index);

            final int qIndex = this.getVideoIndex();

            if (qIndex >= 0 && qIndex < items.length && items[qIndex].label != null)
            {
                int aIndex;

                byte activeList = getVideoSource();

                if (activeList == 2)
                {
                    aIndex = findQueueIndex(items[qIndex].kind, items[qIndex].label);
                }
                else if (activeList == 1)
                {
                    aIndex = findLibraryIndex(items[qIndex].kind, items[qIndex].label);
                }
                else
                {
                    aIndex = -1;
                }

                if (aIndex >= 0)
                {
                    handleEventWithData(activeList == 2 ? 1041 : 1042, Integer.toString(aIndex));

                    return aIndex;
                }
            }
        }

        return -1;
    }

    /**
     * Notifies current ChromeCast volume.
     *
     * @param level volume level. Negative values are ignored.
     */
    public void notifyVolume(int level)
    {
        if (level >= 0)
        {
            handleEventWithData(1007, Integer.toString(level));
        }
    }

    /**
     * Plays a video index if it exists.
     *
     * @param index entry index to play.
     * @return -1 if index not found, otherwise entry index.
     */
    public int playIndex(int index)
    {
        return playWithStartOffset(index, 0L);
    }

    /**
     * Plays a video index if it exists, starting at the given offset.
     *
     * @param index entry index to play.
     * @param startOffset start offset.
     * @return -1 if index not found, otherwise entry index.
     */
    public int playWithStartOffset(final int index, final long startOffset)
    {
        if (CastSession.getInstance().isCasting())
        {
            final int qIndex = getVideoIndex();
            final MediaItem[] items = getMediaList();

            PlaybackState2.getInstance().setState((byte) 2, this);

            int resultIndex = playLibraryIndex(index);

            if (resultIndex == -1 && items != null && qIndex >= 0 && qIndex < items.length && items[qIndex] != null)
            {
                final MediaItem item = items[qIndex];

                if (item.sourceType != 3 && item.sourceType != 0)
                {
                    streamCurrentItem(startOffset);
                }
                else
                {
                    // local and SMB items need the media services
                    MediaServiceController.getInstance().connectService(this, new MediaServiceController.ServiceCallback()
                    {
                        @Override
                        public void onReady(MediaServices boundService)
                        {
                            if (item.sourceType == 3)
                            {
                                boundService.startProxy(MediaServiceController.getInstance().getToken());
                            }

                            streamCurrentItem(startOffset);
                        }
                    }, 2);
                }
            }

            playCurrentItem(startOffset <= 0L);
            return resultIndex;
        }

        return -1;
    }

    /**
     * Handles streaming the current video item.
     *
     * @param startOffset start offset.
     */
    private void streamCurrentItem(final long startOffset)
    {
        final int qIndex = getVideoIndex();
        final MediaItem[] items = getMediaList();

        if (items != null && qIndex >= 0 && qIndex < items.length && items[qIndex] != null && (items[qIndex].path != null || items[qIndex].uri != null))
        {
            try
            {
                final String[] ipAddress = getLocalAddresses();
                final String baseIp = (ipAddress != null && ipAddress.length > 0) ? ipAddress[0] : null;

                if (baseIp != null)
                {
                    final String token = CastSession.getInstance().getToken();
                    final String version = Integer.toString(MediaServiceController.getInstance().getServerVersion());
                    String url;
                    String title;
                    String thumb;
                    String path;
                    boolean ready;

                    if (items[qIndex].sourceType == 3)
                    {
                        MediaServiceController mediaServiceController = MediaServiceController.getInstance();
                        path = items[qIndex].path;
                        url = "http://" + baseIp + ":" + mediaServiceController.getStatusCode() + "/smb?path=" + Uri.encode(items[qIndex].path) + "&token=" + mediaServiceController.getToken();
                        title = items[qIndex].displayName;
                        thumb = null;
                        ready = true;
                    }
                    else if (items[qIndex].sourceType == 2)
                    {
                        MediaServiceController.getInstance().playUri(this, items[qIndex].uri, 1);
                        path = items[qIndex].uri.getPath();
                        url = "http://" + baseIp + ":" + version + "/uri?token=" + (token == null ? "" : token);
                        title = this.getString(R.string.shared_media);
                        thumb = items[qIndex].thumbHD != null ?
                                items[qIndex].thumbHD : items[qIndex].thumb;
                        ready = true;
                    }
                    else if (items[qIndex].sourceType == 4)
                    {
                        title = items[qIndex].displayName;
                        url = items[qIndex].path;
                        path = items[qIndex].path;
                        thumb = items[qIndex].thumbHD != null ?
                                items[qIndex].thumbHD : items[qIndex].thumb;
                        ready = true;
                    }
                    else if (items[qIndex].sourceType != 1)
                    {
                        url = "http://" + baseIp + ":" + version + "/vid?token=" + (token != null ? token : "");
                        title = items[qIndex].displayName;
                        path = items[qIndex].path;

                        MediaServiceController.getInstance().playWithTitle(this, items[qIndex].path, 1);

                        if (GeneralUtils.hasStoragePermission(this))
                        {
                            File cacheDir = ImageLoader.getImageCacheDir(this);

                            if (cacheDir != null)
                            {
                                String thumbFile = ThumbnailTask.thumbnailFileName(items[qIndex].path);
                                File artFile = new File(cacheDir, thumbFile);
                                thumb = "http://" + baseIp + ":" + version + "/cvt?t=" + Long.toString(System.currentTimeMillis()) + "&token=" + (token == null ? "" : token);

                                if (artFile.exists())
                                {
                                    MediaServiceController.getInstance().playWithSubtitle(this, artFile.getAbsolutePath(), 1);
                                    ready = true;
                                }
                                else
                                {
                                    // the task casts the item through convertCallback when done
                                    ThumbnailTask thumbnailTask = new ThumbnailTask(new Handler(), cacheDir, items[qIndex].path, items[qIndex], url, (int)startOffset, convertCallback, true);
                                    ExecutorService executor = Executors.newSingleThreadExecutor();
                                    executor.execute(thumbnailTask);
                                    thumb = null;
                                    ready = false;
                                }
                            }
                            else
                            {
                                thumb = null;
                                ready = true;
                            }
                        }
                        else
                        {
                            thumb = null;
                            ready = true;
                        }
                    }
                    else
                    {
                        path = items[qIndex].path;
                        url = items[qIndex].path;
                        title = items[qIndex].displayName;
                        thumb = items[qIndex].thumbHD != null ?
                                items[qIndex].thumbHD : items[qIndex].thumb;
                        ready = true;
                    }

                    // update notification meta-data
                    MediaNotificationManager mediaNotificationInstance = MediaNotificationManager.getInstance();
                    MediaItem currentItem = items[qIndex];
                    MediaNotificationManager.DoneCallback notificationCallback;

                    if (ready)
                    {
                        final String streamPath = path;
                        final String streamUrl = url;
                        final String streamTitle = title;
                        final String thumbFilePath = thumb;

                        notificationCallback = new MediaNotificationManager.DoneCallback() {
                            @Override
                            public void onDone()
                            {
                                VideoCommands.playVideo(items[qIndex], streamPath, streamUrl, streamTitle, thumbFilePath, startOffset);
                                dispatchEvent(1044, null);
                            }
                        };
                    }
                    else
                    {
                        notificationCallback = null;
                    }

                    mediaNotificationInstance.showMedia(this, currentItem, true, notificationCallback);
                }
            }
            catch (Exception ex)
            {
                // discard
            }
        }
    }

    /**
     * Casts an item once its {@link ThumbnailTask} finished.
     *
     * @param mediaItem media item to cast.
     * @param thumbFilePath file path, falls back to the item's thumb if null.
     * @param filePath stream path.
     * @param startOffset start offset.
     */
    private void convertAndCast(final MediaItem mediaItem, final String thumbFilePath, final String filePath, final int startOffset)
    {
        try
        {
            if (mediaItem != null && filePath != null && CastSession.getInstance().isCasting())
            {
                final String[] ipAddress = this.getLocalAddresses();
                final String baseIp = ipAddress != null && ipAddress.length > 0 ? ipAddress[0] : null;
                final String token = CastSession.getInstance().getToken();
                final String version = Integer.toString(MediaServiceController.getInstance().getServerVersion());
                final String streamUrl = "http://" + baseIp + ":" + version + "/cvt?t=" + Long.toString(System.currentTimeMillis()) + "&token=" + (token == null ? "" : token);

                final String thumbReference = thumbFilePath != null ? thumbFilePath : mediaItem.thumb;

                if (thumbReference != null)
                {
                    MediaServiceController.getInstance().playWithSubtitle(this, thumbReference, 1);
                }

                VideoCommands.playVideo(mediaItem, mediaItem.path, filePath, mediaItem.displayName, streamUrl, startOffset);
                dispatchEvent(1044, null);
            }
        }
        catch (Exception ex)
        {
            // discard
        }
    }

    /**
     * Broadcasts a media server event.
     *
     * @param event the event id.
     * @param data event data.
     */
    public void dispatchEvent(int event, Object data)
    {
        Intent eventIntent = new Intent("com.brivevio.caster.media_server.HANDLE_EVENT");
        eventIntent.putExtra("event", event);
        byte type = PlaybackState2.getInstance().getState();

        if (event == 1001)
        {
            if (data != null)
            {
                this.setVideoLoaded(true);
                this.setVideoEnabled(false);

                VideoQuery.Resolution resolution = (VideoQuery.Resolution)data;
                com.brivevio.caster.notification.PlaybackState2.getInstance().setDurationSeconds(resolution.width);
            }
        }
        else if (event == 1011)
        {
            if (type == 2)
            {
                this.setVideoLoaded(true);
                this.setVideoEnabled(false);
            }
            else if (type == 4)
            {
                this.setYouTubeStarted(true);
                this.setYouTubeEnabled(false);
            }
        }
        else if (event == 1012)
        {
            if (type == 2)
            {
                this.setVideoEnabled(true);
            }
            else if (type == 4)
            {
                this.setYouTubeEnabled(true);
            }
        }
        else if (event == 1013)
        {
            if (type == 2)
            {
                this.setVideoLoaded(false);
                this.setVideoEnabled(false);
            }
            else if (type == 4)
            {
                this.setYouTubeStarted(false);
                this.setYouTubeEnabled(false);
            }
        }
        else if (event == 1002 && data != null)
        {
            com.brivevio.caster.notification.PlaybackState2 playbackState = com.brivevio.caster.notification.PlaybackState2.getInstance();
            VideoQuery.Resolution resolution = (VideoQuery.Resolution)data;
            playbackState.setPositionSeconds(resolution.height);
            eventIntent.putExtra("data", resolution);
        }

        sendBroadcast(eventIntent);
    }

    /**
     * Handles the intent and broadcasts it.
     *
     * @param intent intent with info.
     */
    public void forwardIntent(Intent intent)
    {
        if (intent.getIntExtra("event", 0) == 1006)
        {
            try
            {
                this.startMusicTrack(Integer.parseInt(intent.getStringExtra("index")), intent.getStringExtra("totalTime"));
            }
            catch(Exception ex)
            {
                // discard
            }
        }

        sendBroadcast(intent);
    }

    /**
     * Handles a media server event with associated data and broadcasts it.
     *
     * @param event event id.
     * @param data event data.
     */
    public void handleEventWithData(final int event, final String data)
    {
        Intent eventIntent = new Intent("com.brivevio.caster.media_server.HANDLE_EVENT");

        if (event == 1025)
        {
            this.setYouTubeStarted(true);

            try
            {
                JSONObject durationObject = new JSONObject(data);

                if (durationObject.has("duration"))
                {
                    int seconds = (int)durationObject.getLong("duration");
                    this.setYouTubeDuration(seconds);
                    com.brivevio.caster.notification.PlaybackState2.getInstance().setDurationSeconds(seconds);
                }
            }
            catch(JSONException parseException)
            {
                // discard.
            }
        }
        else if (event == 1034)
        {
            this.setVimeoStarted(true);

            try
            {
                JSONObject durationObject = new JSONObject(data);

                if (durationObject.has("duration"))
                {
                    int seconds = (int)durationObject.getLong("duration");
                    this.setVimeoDuration(seconds);
                    com.brivevio.caster.notification.PlaybackState2.getInstance().setDurationSeconds(seconds);
                }
            }
            catch(JSONException parseException)
            {
                // discard.
            }
        }
        else if (event == 1007
                || event == 1029
                || event == 1038)
        {
            try
            {
                int seconds = Integer.parseInt(data);
                com.brivevio.caster.notification.PlaybackState2.getInstance().setPositionSeconds(seconds);
            }
            catch(Exception ex)
            {
                // discard.
            }
        }
        else if (event == 1028)
        {
            this.setYouTubeStarted(false);

            int nextIndex = advanceYouTubeQueue(data);

            if (nextIndex >= 0)
            {
                byte activeList = getYouTubeSource();

                if (activeList == 2)
                {
                    playQueueItem(nextIndex, true);
                }
                else if (activeList == 1)
                {
                    playLibraryItem(this, nextIndex, true, true);
                }
            }
        }
        else if (event == 1037)
        {
            this.setVideoLoaded(false);

            int nextIndex = advanceVimeoQueue(data);

            if (nextIndex >= 0)
            {
                byte activeList = getVimeoSource();

                if (activeList == 2)
                {
                    playQueueItem(nextIndex, true);
                }
                else if (activeList == 1)
                {
                    playLibraryItem(this, nextIndex, true, true);
                }
            }
        }
        else if (event == 1043)
        {
            final int qIndex = MusicLibrary.getInstance().playPlaylist(this, data);

            if (qIndex >= 0)
            {
                byte activeList = getMusicSource();

                if (activeList == 2)
                {
                    playQueueItem(qIndex, true);
                }
                else if (activeList == 1)
                {
                    playLibraryItem(this, qIndex, true, true);
                }
            }
        }
        else if (event == 1004)
        {
            final int qIndex = advanceToKey(data);

            if (qIndex >= 0)
            {
                byte activeList = getVideoSource();

                if (activeList == 2)
                {
                    playQueueItem(qIndex, true);
                }
                else if (activeList == 1)
                {
                    playLibraryItem(this, qIndex, true, true);
                }
            }
        }

        eventIntent.putExtra("event", event);
        eventIntent.putExtra("param", data);
        sendBroadcast(eventIntent);
    }

    /**
     * Current media item.
     */
    private MediaItem currentMedia;

    /**
     * Current item index in the queue.
     */
    private int currentIndex;

    /**
     * Current repeat mode.
     */
    private byte repeatMode;

    /**
     * Current shuffle mode.
     */
    private byte shuffleMode;

    /**
     * Sets the current media item.
     *
     * @param currentMedia media item.
     */
    public void setCurrentMedia(MediaItem currentMedia)
    {
        this.currentMedia = currentMedia;
    }

    /**
     * Gets the current media item.
     *
     * @return media item.
     */
    public MediaItem getCurrentMedia()
    {
        return this.currentMedia;
    }

    /**
     * Gets the current index in queue.
     *
     * @return the current queue index.
     */
    public int getCurrentIndex()
    {
        return this.currentIndex;
    }

    /**
     * Gets the current repeat mode.
     *
     * @return The repeat mode.
     */
    public byte getRepeatMode()
    {
        return this.repeatMode;
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode the repeat mode.
     */
    public void setRepeatMode(byte mode)
    {
        this.repeatMode = mode;
    }

    /**
     * Sets the shuffle mode.
     *
     * @param mode the shuffle mode.
     */
    public void setShuffleMode(byte mode)
    {
        this.shuffleMode = mode;
    }

    /**
     * Gets the current shuffle mode.
     *
     * @return The shuffle mode.
     */
    public byte getShuffleMode()
    {
        return this.shuffleMode;
    }

    /**
     * The queue media list.
     */
    private final ArrayList<MediaItem> queue = new ArrayList<>();

    /**
     * Indicates the queue changed while shuffle mode was on.
     */
    private boolean queueUpdated = false;

    /**
     * ArrayList of {@link com.brivevio.caster.base.ExtendedApp.QueueListener} instances.
     */
    private ArrayList<QueueListener> queueListeners;

    /**
     * Listener interface for queue changes.
     */
    public interface QueueListener
    {
        /**
         * Called when the queue is updated.
         */
        void onQueueChanged();
    }

    /**
     * True once the queue has been cleared, until an item is added again.
     */
    private boolean cacheStale = false;

    /**
     * Creates a copy of the queue.
     *
     * @return A copy of the queue, sized accordingly.
     */
    public ArrayList<MediaItem> copyQueue()
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                final int size = this.queue.size();
                final ArrayList<MediaItem> copy = new ArrayList<>(size);

                for (int i = 0; i < size; i++)
                {
                    copy.add(this.queue.get(i));
                }

                return copy;
            }
        }

        return null;
    }

    /**
     * Attaches a queue listener to be notified of queue changes.
     *
     * @param queueListener listener instance.
     * @return Returns a copy of the current queue.
     */
    public ArrayList<MediaItem> addQueueListener(final QueueListener queueListener)
    {
        if (queueListener != null)
        {
            if (this.queueListeners == null)
            {
                this.queueListeners = new ArrayList<>();
                this.queueListeners.add(queueListener);
            }
            else
            {
                final ReentrantLock updateLock = new ReentrantLock();
                updateLock.lock();

                try
                {
                    // prevent duplicate instance
                    if (!this.queueListeners.contains(queueListener))
                    {
                        this.queueListeners.add(queueListener);
                    }
                }
                catch(Throwable throwable)
                {
                    // do nothing
                }
                finally
                {
                    updateLock.unlock();
                }
            }
        }

        return this.copyQueue();
    }

    /**
     * Removes a currently registered queue listener.
     *
     * @param queueListener listener instance.
     */
    public void removeQueueListener(final QueueListener queueListener)
    {
        if (queueListener != null && this.queueListeners != null)
        {
            final ReentrantLock updateLock = new ReentrantLock();
            updateLock.lock();

            try
            {
                this.queueListeners.remove(queueListener);
            }
            catch(Throwable throwable)
            {
                // do nothing
            }
            finally
            {
                updateLock.unlock();
            }
        }
    }

    /**
     * Notifies queue listeners that the queue has been changed.
     */
    private void notifyQueueListeners()
    {
        if (this.queueListeners != null)
        {
            final ReentrantLock updateLock = new ReentrantLock();
            updateLock.lock();

            try
            {
                int length = this.queueListeners.size();

                for (int i = 0; i < length; i++)
                {
                    QueueListener activeListener = this.queueListeners.get(i);

                    if (activeListener != null)
                    {
                        activeListener.onQueueChanged();
                    }
                }
            }
            catch(Throwable throwable)
            {
                // do nothing
            }
            finally
            {
                updateLock.unlock();
            }
        }
    }

    /**
     * Indicates whether the queue changed while shuffle mode was on.
     *
     * @return True if updated, otherwise false.
     */
    public boolean isQueueUpdated()
    {
        return this.queueUpdated;
    }

    /**
     * Clears the queue updated boolean to false.
     */
    public void clearQueueUpdated()
    {
        this.queueUpdated = false;
    }

    /**
     * Gets whether {@link #queue} currently has items and a repeat mode is set.
     *
     * @return Returns whether {@link #queue} currently has items and a repeat mode is set.
     */
    public boolean hasPlayableQueue()
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                return this.queue.size() > 0 && this.repeatMode > 0;
            }
        }

        return false;
    }

    /**
     * Keeps the currently playing item so it can go on playing, then clears the queue and resets
     * the repeat / shuffle modes.
     */
    public void refreshCurrentItem()
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                if (this.currentIndex >= 0 && this.currentIndex < this.queue.size())
                {
                    final MediaItem queueEntry = this.queue.get(this.currentIndex);

                    if (queueEntry.group == 3
                            || queueEntry.group == 4
                            || queueEntry.group == 6
                            || queueEntry.group == 5
                            || queueEntry.group == 2)
                    {
                        if (PlaybackState2.getInstance().getState() == 3
                                && CastSession.getInstance().isCasting())
                        {
                            CastSession.getInstance().sendControl("AUDIO", "QUEUE_CLEARED");
                        }

                        MediaQueries.MediaGroup musicGroup = this.getCurrentGroup();

                        if (musicGroup != null && musicGroup.items != null && musicGroup.index >= 0 && musicGroup.index < musicGroup.items.length)
                        {
                            this.musicPlaylist = musicGroup.copy();
                            this.musicPlaylist.items = new MediaQueries.MediaItem[1];
                            this.musicPlaylist.items[0] = musicGroup.items[musicGroup.index];
                        }
                    }
                    else if (queueEntry.group == 0
                            || queueEntry.group == 1)
                    {
                        MediaItem[] qItems = this.getMediaList();
                        int qIndex = this.getVideoIndex();

                        if (qItems != null && qIndex >= 0 && qIndex < qItems.length)
                        {
                            this.currentSingleItem = qItems[qIndex];
                        }
                    }
                    else if (queueEntry.group == 12)
                    {
                        FeedJson.MediaItem[] vimeoItems = this.getActiveVimeoItems();
                        int vimeoIndex = this.getVimeoIndex();

                        if (vimeoItems != null && vimeoIndex >= 0 && vimeoIndex < vimeoItems.length)
                        {
                            this.currentVimeoItem = vimeoItems[vimeoIndex];
                        }
                    }
                    else if (queueEntry.group == 8 || queueEntry.group == 7)
                    {
                        FeedJson.MediaItem[] youTubeItems = this.getActiveYouTubeItems();
                        int youTubeIndex = this.getYouTubeIndex();

                        if (youTubeItems != null && youTubeIndex >= 0 && youTubeIndex < youTubeItems.length)
                        {
                            this.currentYouTubeItem = youTubeItems[youTubeIndex];
                        }
                    }
                }

                this.invalidatePlaylists();

                this.cacheStale = true;
                this.queue.clear();
                this.queueUpdated = false;
                this.shuffleMode = 0;
                this.repeatMode = 0;
            }
        }
    }

    /**
     * Adds a media item to the {@link #queue}.
     *
     * @param mediaItem media item to add.
     */
    public void enqueue(final MediaItem mediaItem)
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                this.queue.add(mediaItem);

                if (this.shuffleMode == 1)
                {
                    this.queueUpdated = true;
                }

                this.cacheStale = false;

                this.invalidatePlaylists();
            }
        }
    }

    /**
     * Removes a media item from the {@link #queue}, clears the queue if the index is invalid.
     *
     * @param mediaIndex media item index.
     * @param showChange boolean indicating whether to notify the queue listeners.
     * @return the current queue.
     */
    public ArrayList<MediaItem> removeFromQueue(final int mediaIndex, final boolean showChange)
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                if (mediaIndex >= 0 && mediaIndex < this.queue.size())
                {
                    this.queue.remove(mediaIndex);
                }
                else
                {
                    this.refreshCurrentItem();
                }

                if (this.shuffleMode == 1)
                {
                    this.queueUpdated = true;
                }

                this.invalidatePlaylists();
            }

            if (showChange)
            {
                this.notifyQueueListeners();
            }
        }
        else
        {
            this.refreshCurrentItem();
        }

        return this.queue;
    }

    /**
     * Performs a swap of two items within the {@link #queue}.
     *
     * @param initialPosition the initial position of the item being moved.
     * @param newPosition the new position of the item being moved.
     * @return the current queue.
     */
    public ArrayList<MediaItem> swapQueueItems(final int initialPosition, final int newPosition)
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                Collections.swap(this.queue, initialPosition, newPosition);
                this.invalidatePlaylists();
            }
        }

        return this.queue;
    }

    /**
     * Plays a queue item.
     *
     * @param index the entry index.
     * @param switchAfter boolean indicating whether to build the playlist and start playback.
     * @return {@link AppSectionsState.TypeBinding} instance containing the related {@link android.app.Activity}
     * and owning {@link MediaItem}, null if the index is invalid.
     */
    public AppSectionsState.TypeBinding playQueueItem(final int index, final boolean switchAfter)
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                this.currentIndex = index;

                if (index >= 0 && index < this.queue.size())
                {
                    final MediaItem item = this.queue.get(index);
                    Class<?> switchClass = null;
                    final byte mode = this.queue.get(index).group;
                    int flags = 1;

                    if (mode == 3
                            || mode == 4
                            || mode == 6
                            || mode == 5
                            || mode == 2)
                    {
                        switchClass = MusicPlayerActivity.class;
                        this.setMusicSource((byte) 2);

                        if (switchAfter)
                        {
                            this.buildMusicPlaylist();
                        }
                    }
                    else if (mode == 0
                            || mode == 1)
                    {
                        switchClass = VideoPlayerActivity.class;
                        this.setVideoSource((byte) 2);

                        if (switchAfter)
                        {
                            this.buildVideoPlaylist();
                            this.playIndex(this.getVideoIndex());
                        }
                    }
                    else if (mode == 12)
                    {
                        switchClass = VimeoPlayerActivity.class;
                        this.setVimeoSource((byte) 2);

                        if (switchAfter)
                        {
                            this.refreshVimeoItems();
                            this.playVimeoAt(this.getVimeoIndex(), 0);
                        }
                    }
                    else if (mode == 7 || mode == 8)
                    {
                        switchClass = YouTubePlayerActivity.class;
                        this.setYouTubeSource((byte) 2);
                        this.prepareYouTubePlayer();

                        if (switchAfter)
                        {
                            this.refreshYouTubeItems();
                            this.playYouTubeAt(this.getYouTubeIndex(), 0);
                        }
                    }
                    else
                    {
                        flags = 0;
                    }

                    AppSectionsState.TypeBinding typeBinding = new AppSectionsState.TypeBinding();
                    typeBinding.activityClass = switchClass;
                    typeBinding.operation = (byte) flags;
                    typeBinding.item = item;

                    return typeBinding;
                }
            }
        }

        return null;
    }

    /**
     * YouTube items built from the queue.
     */
    private FeedJson.MediaItem[] queueYouTubeItems;

    /**
     * Vimeo items built from the queue.
     */
    private FeedJson.MediaItem[] queueVimeoItems;

    /**
     * YouTube items built from the library.
     */
    private FeedJson.MediaItem[] libraryYouTubeItems;

    /**
     * Vimeo items built from the library.
     */
    private FeedJson.MediaItem[] libraryVimeoItems;

    /**
     * Video item kept when the queue was cleared.
     */
    private MediaItem currentSingleItem;

    /**
     * Music playlist kept when the queue was cleared.
     */
    private MediaQueries.MediaGroup musicPlaylist;

    /**
     * Drops the YouTube and Vimeo lists built from the queue, so they are built again from the
     * changed queue.
     */
    private void invalidatePlaylists()
    {
        this.queueYouTubeItems = null;
        this.queueVimeoItems = null;
    }

    /**
     * Builds the video playlist from the queue, expanding folders into their members. Once the
     * queue was cleared, the kept single item is returned instead.
     *
     * @return the video playlist, may be null.
     */
    public MediaItem[] buildVideoPlaylist()
    {
        if (!this.cacheStale && this.queue != null)
        {
            synchronized (this.queue)
            {
                final int size = this.queue.size();
                MediaItem[] mediaItem;
                final ArrayList<MediaItem> qItems = new ArrayList<>();
                boolean qIndexSet = false;
                int eIndex = 0;

                for (int i = 0; i < size; i++)
                {
                    final MediaItem qItem = this.queue.get(i);

                    // ensure index is set
                    if (i == this.currentIndex && !qIndexSet)
                    {
                        this.setVideoIndex(eIndex);
                        qIndexSet = true;
                    }

                    if (qItem.group == 1)
                    {
                        // folder, add its members
                        if (qItem.members != null)
                        {
                            final int memberSize = qItem.members.length;

                            for (int j = 0; j < memberSize; j++)
                            {
                                qItems.add(qItem.members[j]);
                                eIndex++;
                            }
                        }
                    }
                    else if (qItem.group == 0)
                    {
                        qItems.add(qItem);
                        eIndex++;
                    }
                    else
                    {
                        qItem.kind = qItem.group;
                        qItem.label = this.getQueueItemKey(i);
                        qItems.add(qItem);
                        eIndex++;
                    }
                }

                final int length = qItems.size();

                mediaItem = new MediaItem[length];

                for (int x = 0; x < length; x++)
                {
                    mediaItem[x] = qItems.get(x);
                }

                this.setMediaList(mediaItem);
                return mediaItem;
            }
        }

        if (this.currentSingleItem != null)
        {
            return new MediaItem[]{this.currentSingleItem};
        }

        return null;
    }

    /**
     * Builds the music playlist from the queue, expanding album / artist / playlist / genre entries
     * into their members. Once the queue was cleared, the kept playlist is returned instead.
     *
     * @return the music playlist, may be null.
     */
    public MediaQueries.MediaGroup buildMusicPlaylist()
    {
        if (!this.cacheStale && this.queue != null)
        {
            synchronized (this.queue)
            {
                final MediaQueries.MediaGroup mediaGroup = new MediaQueries.MediaGroup();
                final int size = this.queue.size();
                MediaQueries.MediaItem mediaItem;
                final ArrayList<MediaQueries.MediaItem> qItems = new ArrayList<>();
                boolean qIndexSet = false;
                int eIndex = 0;

                for (int i = 0; i < size; i++)
                {
                    final MediaItem qItem = this.queue.get(i);

                    // ensure index is set
                    if (i == this.currentIndex && !qIndexSet)
                    {
                        mediaGroup.index = eIndex;
                        qIndexSet = true;
                    }

                    if (qItem.group == 2)
                    {
                        qItems.add(MediaItem.toMusicItem(qItem));
                        eIndex++;
                    }
                    else if (qItem.group != 4
                            && qItem.group != 3
                            && qItem.group != 6
                            && qItem.group != 5)
                    {
                        mediaItem = new MediaQueries.MediaItem();
                        mediaItem.type = qItem.group;
                        mediaItem.title = qItem.displayName;
                        mediaItem.subtitle = qItem.secondary;
                        mediaItem.duration = qItem.duration;
                        mediaItem.sortKey = this.getQueueItemKey(i);
                        mediaItem.thumb = qItem.thumb;
                        mediaItem.mediaId = qItem.id;
                        qItems.add(mediaItem);
                        eIndex++;
                    }
                    else if (qItem.members != null)
                    {
                        final int memberSize = qItem.members.length;

                        for (int j = 0; j < memberSize; j++)
                        {
                            qItems.add(MediaItem.toMusicItem(qItem.members[j]));
                            eIndex++;
                        }
                    }
                }

                final int length = qItems.size();
                mediaGroup.items = new MediaQueries.MediaItem[length];

                for (int i = 0; i < length; i++)
                {
                    mediaGroup.items[i] = qItems.get(i);
                }

                setCurrentGroup(mediaGroup);
                return mediaGroup;
            }
        }

        if (this.musicPlaylist != null)
        {
            return this.musicPlaylist;
        }

        return null;
    }

    /**
     * Gets the YouTube items built from the queue.
     *
     * @return YouTube item array.
     */
    public FeedJson.MediaItem[] getYouTubeItems()
    {
        return this.queueYouTubeItems;
    }

    /**
     * Rebuilds the queue YouTube items.
     */
    private void refreshYouTubeItems()
    {
        this.queueYouTubeItems = this.buildYouTubeItems();
    }

    /**
     * Builds YouTube items from the queue. Entries of other types keep their type and key. Once
     * the queue was cleared, the kept YouTube item is returned instead.
     *
     * @return YouTube item array.
     */
    private FeedJson.MediaItem[] buildYouTubeItems()
    {
        if (!this.cacheStale && this.queue != null)
        {
            synchronized (this.queue)
            {
                final int size = this.queue.size();
                final ArrayList<FeedJson.MediaItem> qItems = new ArrayList<>();
                boolean qIndexSet = false;
                int eIndex = 0;

                for (int i = 0; i < size; i++)
                {
                    final MediaItem qItem = this.queue.get(i);
                    final FeedJson.MediaItem feedItem = MediaItem.toHqcpEntry(qItem);

                    // ensure index is set
                    if (i == this.currentIndex && !qIndexSet)
                    {
                        this.setYouTubeIndex(eIndex);
                        qIndexSet = true;
                    }

                    if (qItem.group != 7 && qItem.group != 8)
                    {
                        feedItem.mode = qItem.group;
                        feedItem.extra = this.getQueueItemKey(i);
                        qItems.add(feedItem);
                        eIndex++;
                    }
                    else
                    {
                        qItems.add(feedItem);
                        eIndex++;
                    }
                }

                final int length = qItems.size();
                FeedJson.MediaItem[] entryItems = new FeedJson.MediaItem[length];

                for (int i = 0; i < length; i++)
                {
                    entryItems[i] = qItems.get(i);
                }

                setActiveYouTubeItems(entryItems);
                return entryItems;
            }
        }

        return new FeedJson.MediaItem[]{this.currentYouTubeItem};
    }

    /**
     * Gets the Vimeo items built from the queue.
     *
     * @return Vimeo item array.
     */
    public FeedJson.MediaItem[] getVimeoItems()
    {
        return this.queueVimeoItems;
    }

    /**
     * Rebuilds the queue Vimeo items.
     */
    private void refreshVimeoItems()
    {
        this.queueVimeoItems = this.buildVimeoItems();
    }

    /**
     * Builds Vimeo items from the queue. Entries of other types keep their type and key. Once
     * the queue was cleared, the kept Vimeo item is returned instead.
     *
     * @return Vimeo item array.
     */
    private FeedJson.MediaItem[] buildVimeoItems()
    {
        if (!this.cacheStale && this.queue != null)
        {
            synchronized (this.queue)
            {
                final int size = this.queue.size();
                final ArrayList<FeedJson.MediaItem> qItems = new ArrayList<>();
                boolean qIndexSet = false;
                int eIndex = 0;

                for (int i = 0; i < size; i++)
                {
                    final MediaItem qItem = this.queue.get(i);
                    final FeedJson.MediaItem feedItem = MediaItem.toHqcpEntry(qItem);

                    // ensure index is set
                    if (i == this.currentIndex && !qIndexSet)
                    {
                        this.setVimeoIndex(eIndex);
                        qIndexSet = true;
                    }

                    if (qItem.group == 12)
                    {
                        qItems.add(feedItem);
                        eIndex++;
                    }
                    else
                    {
                        feedItem.mode = qItem.group;
                        feedItem.extra = this.getQueueItemKey(i);
                        qItems.add(feedItem);
                        eIndex++;
                    }
                }

                final int length = qItems.size();
                FeedJson.MediaItem[] entryItems = new FeedJson.MediaItem[length];

                for (int i = 0; i < length; i++)
                {
                    entryItems[i] = qItems.get(i);
                }

                setActiveVimeoItems(entryItems);
                return entryItems;
            }
        }

        return new FeedJson.MediaItem[]{this.currentVimeoItem};
    }

    /**
     * Finds the queue index of an item by type and key.
     *
     * @param type item type.
     * @param key item key, an id for music types and a path otherwise.
     * @return queue index, otherwise -1.
     */
    public int findQueueIndex(final byte type, final String key)
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                int size = this.queue.size();
                int i = 0;

                if (type != 4 && type != 6 && type != 3 && type != 5)
                {
                    for (; i < size; i++)
                    {
                        MediaItem item = this.queue.get(i);

                        if (item != null && item.group == type && item.path != null && item.path.equals(key))
                        {
                            return i;
                        }
                    }
                }
                else
                {
                    while (i < size)
                    {
                        try
                        {
                            MediaItem item = this.queue.get(i);

                            if (item != null && item.group == type && item.id == Long.parseLong(key))
                            {
                                return i;
                            }

                            i++;
                        }
                        catch (Exception ex)
                        {
                            break;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Gets the key of a queue item, its id for music types and its path otherwise.
     *
     * @param index queue index.
     * @return key, or null for unknown types or an invalid index.
     */
    private String getQueueItemKey(final int index)
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                if (index >= 0 && index < this.queue.size())
                {
                    final MediaItem item = this.queue.get(index);

                    switch (item.group)
                    {
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            return Long.toString(item.id);
                        case 0:
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case 12:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 23:
                        case 24:
                            return item.path;
                        default:
                            break;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Removes the finished queue item with the given path, or the current item if none matches.
     * Group items are only removed once all of their members are played.
     *
     * @param key item path.
     * @return the removed index, otherwise -1.
     */
    public int removeQueueItemByKey(final String key)
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                int size = this.queue.size();
                boolean queueFinished = false;
                int index = -1;

                for (int i = 0; i < size; i++)
                {
                    MediaItem item = this.queue.get(i);

                    if (item != null && item.path != null && item.path.equals(key))
                    {
                        index = i;
                        break;
                    }
                }

                if (index == -1)
                {
                    index = this.currentIndex;
                }

                if (index >= 0 && index < this.queue.size())
                {
                    final MediaItem item = this.queue.get(index);
                    final byte type = item.group;
                    boolean removeItem = false;

                    if (type == 3 || type == 4 || type == 6 || type == 5)
                    {
                        MediaQueries.MediaGroup musicGroup = getCurrentGroup();

                        if (musicGroup != null && musicGroup.index >= 0 && musicGroup.index < musicGroup.items.length)
                        {
                            String playedPath = musicGroup.items[musicGroup.index].path;
                            int length = item.members.length;

                            for (int j = 0; j < length; j++)
                            {
                                if (item.members[j].path.equals(playedPath))
                                {
                                    item.members[j].played = true;
                                    break;
                                }
                            }

                            boolean allPlayed = true;

                            for (int j = 0; j < length; j++)
                            {
                                if (!item.members[j].played)
                                {
                                    allPlayed = false;
                                    break;
                                }
                            }

                            removeItem = allPlayed;
                        }
                    }
                    else if (type == 2 || type == 0)
                    {
                        removeItem = true;
                    }
                    else if (type == 1)
                    {
                        MediaItem[] videoItems = getMediaList();
                        int videoIndex = getVideoIndex();

                        if (videoItems != null && videoIndex >= 0 && videoIndex < videoItems.length)
                        {
                            String playedPath = videoItems[videoIndex].path;
                            int length = item.members.length;

                            for (int j = 0; j < length; j++)
                            {
                                if (item.members[j].path.equals(playedPath))
                                {
                                    item.members[j].played = true;
                                }
                            }

                            boolean allPlayed = true;

                            for (int j = 0; j < length; j++)
                            {
                                if (!item.members[j].played)
                                {
                                    allPlayed = false;
                                    break;
                                }
                            }

                            removeItem = allPlayed;
                        }
                    }

                    if (type == 12 || type == 8 || type == 7 || removeItem)
                    {
                        invalidatePlaylists();
                        this.queue.remove(index);

                        if (index >= 0 && index < this.queue.size())
                        {
                            this.currentIndex = index;
                        }
                        else if (index >= 0 && this.queue.size() > 0)
                        {
                            this.currentIndex = 0;
                        }
                        else
                        {
                            queueFinished = true;
                        }

                        if (!queueFinished)
                        {
                            if (type == 3 || type == 4 || type == 6 || type == 5 || type == 2)
                            {
                                buildMusicPlaylist();
                            }
                            else if (type == 0 || type == 1)
                            {
                                buildVideoPlaylist();
                            }
                            else if (type == 12)
                            {
                                refreshVimeoItems();
                            }
                            else if (type == 8 || type == 7)
                            {
                                refreshYouTubeItems();
                            }

                            notifyQueueListeners();
                        }

                        return index;
                    }
                }

                return -1;
            }
        }

        return -1;
    }

    /**
     * Gets a queue item.
     *
     * @param index queue index.
     * @return queue item, or null if the index is invalid.
     */
    public MediaItem getQueueItem(final int index)
    {
        if (this.queue != null)
        {
            synchronized (this.queue)
            {
                if (this.queue.size() > 0 && index >= 0 && index < this.queue.size())
                {
                    return this.queue.get(index);
                }
            }
        }

        return null;
    }

    /**
     * Current media library.
     */
    private PlaylistStore.Playlist mediaLibrary;

    /**
     * Current library index.
     */
    private int libraryIndex;

    /**
     * Gets the current library index.
     *
     * @return the index of the library entry played last.
     */
    public int getLibraryIndex()
    {
        return this.libraryIndex;
    }

    /**
     * Sets the current media library.
     *
     * @param library media library.
     */
    public void setMediaLibrary(final PlaylistStore.Playlist library)
    {
        this.mediaLibrary = library;
    }

    /**
     * Plays a library item.
     *
     * @param context the current context.
     * @param index the entry index.
     * @param switchAfter boolean indicating whether to build the playlist and start playback.
     * @param forceRefresh passed on to the music queries.
     * @return {@link AppSectionsState.TypeBinding} instance, null if the index is invalid.
     */
    public AppSectionsState.TypeBinding playLibraryItem(final Context context, final int index, final boolean switchAfter, final boolean forceRefresh)
    {
        if (this.mediaLibrary != null)
        {
            final ReentrantLock libraryLock = new ReentrantLock();
            libraryLock.lock();

            try
            {
                this.libraryIndex = index;

                if (index < 0 || index >= this.mediaLibrary.entries.length)
                {
                    return null;
                }

                final MediaItem item = this.mediaLibrary.entries[index];
                final byte mode = this.mediaLibrary.entries[index].group;
                int flags = 1;
                Class<?> switchClass;

                if (mode == 3
                        || mode == 4
                        || mode == 6
                        || mode == 5
                        || mode == 2)
                {
                    switchClass = MusicPlayerActivity.class;
                    this.setMusicSource((byte) 1);

                    if (switchAfter)
                    {
                        this.buildLibraryMusicPlaylist(context, forceRefresh);
                    }
                }
                else if (mode == 0
                        || mode == 1)
                {
                    switchClass = VideoPlayerActivity.class;
                    this.setVideoSource((byte) 1);

                    if (switchAfter)
                    {
                        this.buildLibraryVideoPlaylist(context);
                        this.playIndex(this.getVideoIndex());
                    }
                }
                else if (mode == 12)
                {
                    switchClass = VimeoPlayerActivity.class;
                    this.setVimeoSource((byte) 1);

                    if (switchAfter)
                    {
                        this.refreshLibraryVimeo();
                        this.playVimeoAt(this.getVimeoIndex(), 0);
                    }
                }
                else if (mode == 7 || mode == 8)
                {
                    switchClass = YouTubePlayerActivity.class;
                    this.setYouTubeSource((byte) 1);
                    this.prepareYouTubePlayer();

                    if (switchAfter)
                    {
                        this.refreshLibraryYouTube();
                        this.playYouTubeAt(this.getYouTubeIndex(), 0);
                    }
                }
                else
                {
                    switchClass = null;
                    flags = 0;
                }

                AppSectionsState.TypeBinding typeBinding = new AppSectionsState.TypeBinding();
                typeBinding.activityClass = switchClass;
                typeBinding.operation = (byte) flags;
                typeBinding.item = item;

                return typeBinding;
            }
            catch(Exception ex)
            {
                return null;
            }
            finally
            {
                libraryLock.unlock();
            }
        }

        return null;
    }

    /**
     * Gets the key of a library item, its id for music types and its path otherwise.
     *
     * @param index library index.
     * @return key, or null for unknown types or an invalid index.
     */
    private String getLibraryItemKey(final int index)
    {
        if (this.mediaLibrary != null)
        {
            final ReentrantLock libraryLock = new ReentrantLock();
            libraryLock.lock();

            try
            {
                if (this.mediaLibrary.entries != null && index >= 0 && index < this.mediaLibrary.entries.length)
                {
                    final MediaItem item = this.mediaLibrary.entries[index];

                    switch (item.group)
                    {
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            return Long.toString(item.id);
                        case 0:
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case 12:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 23:
                        case 24:
                            return item.path;
                        default:
                            break;
                    }
                }
            }
            catch(Exception ex)
            {
                // discard
            }
            finally
            {
                libraryLock.unlock();
            }
        }

        return null;
    }

    /**
     * Builds the video playlist from the library, expanding folders into their videos.
     *
     * @param context the current context.
     * @return the video playlist, null on failure.
     */
    public MediaItem[] buildLibraryVideoPlaylist(final Context context)
    {
        if (this.mediaLibrary != null)
        {
            final ReentrantLock libraryLock = new ReentrantLock();
            libraryLock.lock();

            try
            {
                final int size = this.mediaLibrary.entries.length;
                final ArrayList<MediaItem> qItems = new ArrayList<>();
                boolean qIndexSet = false;
                int eIndex = 0;

                for (int i = 0; i < size; i++)
                {
                    if (this.mediaLibrary.entries[i] != null)
                    {
                        // ensure index is set
                        if (i == this.libraryIndex && !qIndexSet)
                        {
                            this.setVideoIndex(eIndex);
                            qIndexSet = true;
                        }

                        if (this.mediaLibrary.entries[i].group == 1)
                        {
                            VideoQuery.Video[] videoEntries = VideoQuery.loadBucketVideos(context, this.mediaLibrary.entries[i].altId, true);

                            if (videoEntries != null)
                            {
                                MediaItem[] folderItems = VideoItemConverter.toVideoItems(videoEntries);

                                if (folderItems != null)
                                {
                                    for (MediaItem folderItem : folderItems)
                                    {
                                        qItems.add(folderItem);
                                        eIndex++;
                                    }
                                }
                            }
                        }
                        else if (this.mediaLibrary.entries[i].group == 0)
                        {
                            qItems.add(this.mediaLibrary.entries[i]);
                            eIndex++;
                        }
                        else
                        {
                            MediaItem entryCopy = new MediaItem();
                            entryCopy.id = this.mediaLibrary.entries[i].id;
                            entryCopy.group = this.mediaLibrary.entries[i].group;
                            entryCopy.displayName = this.mediaLibrary.entries[i].displayName;
                            entryCopy.secondary = this.mediaLibrary.entries[i].secondary;
                            entryCopy.thumb = this.mediaLibrary.entries[i].thumb;
                            entryCopy.thumbHD = this.mediaLibrary.entries[i].thumbHD;
                            entryCopy.kind = this.mediaLibrary.entries[i].group;
                            entryCopy.label = this.mediaLibrary.entries[i].path;
                            qItems.add(entryCopy);
                            eIndex++;
                        }
                    }
                }

                final int length = qItems.size();
                MediaItem[] mediaItems = new MediaItem[length];

                for (int i = 0; i < length; i++)
                {
                    mediaItems[i] = qItems.get(i);
                }

                this.setMediaList(mediaItems);

                return mediaItems;
            }
            catch(Exception ex)
            {
                return null;
            }
            finally
            {
                libraryLock.unlock();
            }
        }

        return null;
    }

    /**
     * Kept YouTube item when the queue was cleared.
     */
    private FeedJson.MediaItem currentYouTubeItem;

    /**
     * Kept Vimeo item when the queue was cleared.
     */
    private FeedJson.MediaItem currentVimeoItem;

    /**
     * Gets the YouTube items built from the library.
     *
     * @return YouTube item array.
     */
    public FeedJson.MediaItem[] getLibraryYouTubeItems()
    {
        return this.libraryYouTubeItems;
    }

    /**
     * Rebuilds the library YouTube items.
     */
    private void refreshLibraryYouTube()
    {
        this.libraryYouTubeItems = this.buildLibraryYouTube();
    }

    /**
     * Builds library YouTube playlist.
     *
     * @return Built library YouTube playlist, null on failure.
     */
    private FeedJson.MediaItem[] buildLibraryYouTube()
    {
        if (this.mediaLibrary != null)
        {
            final ReentrantLock refreshQueueLock = new ReentrantLock();
            refreshQueueLock.lock();

            try
            {
                final int size = this.mediaLibrary.entries.length;
                MediaItem libraryEntry;
                FeedJson.MediaItem feedItem;
                final ArrayList<FeedJson.MediaItem> qItems = new ArrayList<>();
                boolean qIndexSet = false;
                int eIndex = 0;

                for (int i = 0; i < size; i++)
                {
                    if (this.mediaLibrary.entries[i] != null)
                    {
                        libraryEntry = this.mediaLibrary.entries[i];
                        feedItem = MediaItem.toHqcpEntry(libraryEntry);

                        // ensure index is set
                        if (i == this.libraryIndex && !qIndexSet)
                        {
                            this.setYouTubeIndex(eIndex);
                            qIndexSet = true;
                        }

                        if (libraryEntry.group != 7 && libraryEntry.group != 8)
                        {
                            feedItem.mode = libraryEntry.group;
                            feedItem.extra = this.getLibraryItemKey(i);
                            qItems.add(feedItem);
                            eIndex++;
                        }
                        else
                        {
                            qItems.add(feedItem);
                            eIndex++;
                        }
                    }
                }

                final int length = qItems.size();
                FeedJson.MediaItem[] entryItems = new FeedJson.MediaItem[length];

                for (int i = 0; i < length; i++)
                {
                    entryItems[i] = qItems.get(i);
                }

                setActiveYouTubeItems(entryItems);

                return entryItems;
            }
            catch(Exception ex)
            {
                return null;
            }
            finally
            {
                refreshQueueLock.unlock();
            }
        }

        return null;
    }

    /**
     * Gets the Vimeo items built from the library.
     *
     * @return Vimeo item array.
     */
    public FeedJson.MediaItem[] getLibraryVimeoItems()
    {
        return this.libraryVimeoItems;
    }

    /**
     * Rebuilds the library Vimeo items.
     */
    private void refreshLibraryVimeo()
    {
        this.libraryVimeoItems = this.buildLibraryVimeo();
    }

    /**
     * Builds library Vimeo playlist.
     *
     * @return Built library Vimeo playlist, null on failure.
     */
    private FeedJson.MediaItem[] buildLibraryVimeo()
    {
        if (this.mediaLibrary != null)
        {
            final ReentrantLock refreshQueueLock = new ReentrantLock();
            refreshQueueLock.lock();

            try
            {
                final int size = this.mediaLibrary.entries.length;
                MediaItem libraryEntry;
                FeedJson.MediaItem feedItem;
                final ArrayList<FeedJson.MediaItem> qItems = new ArrayList<>();
                boolean qIndexSet = false;
                int eIndex = 0;

                for (int i = 0; i < size; i++)
                {
                    if (this.mediaLibrary.entries[i] != null)
                    {
                        libraryEntry = this.mediaLibrary.entries[i];
                        feedItem = MediaItem.toHqcpEntry(libraryEntry);

                        // ensure index is set
                        if (i == this.libraryIndex && !qIndexSet)
                        {
                            this.setVimeoIndex(eIndex);
                            qIndexSet = true;
                        }

                        if (libraryEntry.group == 12)
                        {
                            qItems.add(feedItem);
                            eIndex++;
                        }
                        else
                        {
                            feedItem.mode = libraryEntry.group;
                            feedItem.extra = this.getLibraryItemKey(i);
                            qItems.add(feedItem);
                            eIndex++;
                        }
                    }
                }

                final int length = qItems.size();
                FeedJson.MediaItem[] entryItems = new FeedJson.MediaItem[length];

                for (int i = 0; i < length; i++)
                {
                    entryItems[i] = qItems.get(i);
                }

                setActiveVimeoItems(entryItems);

                return entryItems;
            }
            catch(Exception ex)
            {
                return null;
            }
            finally
            {
                refreshQueueLock.unlock();
            }
        }

        return null;
    }

    /**
     * Builds the music playlist from the library, querying the tracks of album / artist /
     * playlist / genre entries.
     *
     * @param context the current context.
     * @param forceRefresh passed on to the music queries.
     * @return the music playlist, null on failure.
     */
    public MediaQueries.MediaGroup buildLibraryMusicPlaylist(final Context context, final boolean forceRefresh)
    {
        if (this.mediaLibrary != null)
        {
            final ReentrantLock libraryLock = new ReentrantLock();
            libraryLock.lock();

            try
            {
                final MediaQueries.MediaGroup mediaGroup = new MediaQueries.MediaGroup();
                final int size = this.mediaLibrary.entries.length;
                final ArrayList<MediaQueries.MediaItem> qItems = new ArrayList<>();
                boolean qIndexSet = false;
                int eIndex = 0;

                for (int i = 0; i < size; i++)
                {
                    // ensure index is set
                    if (i == this.libraryIndex && !qIndexSet)
                    {
                        mediaGroup.index = eIndex;
                        qIndexSet = true;
                    }

                    if (this.mediaLibrary.entries[i].group == 2)
                    {
                        qItems.add(MediaItem.toMusicItem(this.mediaLibrary.entries[i]));
                        eIndex++;
                    }
                    else if (this.mediaLibrary.entries[i].group == 4)
                    {
                        MediaQueries.MediaItem[] albums = MediaQueries.getMediaItems(context, (byte) 5, this.mediaLibrary.entries[i].id, forceRefresh);

                        if (albums != null)
                        {
                            int albumCount = albums.length;

                            for (int j = 0; j < albumCount; j++)
                            {
                                for (MediaQueries.MediaItem track : MediaQueries.getMediaItems(context, (byte) 6, albums[j].mediaId, forceRefresh))
                                {
                                    track.type = 2;
                                    qItems.add(track);
                                    eIndex++;
                                }
                            }
                        }
                    }
                    else if (this.mediaLibrary.entries[i].group != 3 && this.mediaLibrary.entries[i].group != 6 && this.mediaLibrary.entries[i].group != 5)
                    {
                        MediaQueries.MediaItem mediaItem = new MediaQueries.MediaItem();
                        mediaItem.type = this.mediaLibrary.entries[i].group;
                        mediaItem.title = this.mediaLibrary.entries[i].displayName;
                        mediaItem.subtitle = this.mediaLibrary.entries[i].secondary;
                        mediaItem.sortKey = this.getLibraryItemKey(i);
                        qItems.add(mediaItem);
                        eIndex++;
                    }
                    else
                    {
                        byte group = this.mediaLibrary.entries[i].group;
                        int queryType = 6;

                        if (group == 6)
                        {
                            queryType = 7;
                        }
                        else if (this.mediaLibrary.entries[i].group == 5)
                        {
                            queryType = 8;
                        }

                        MediaQueries.MediaItem[] tracks = MediaQueries.getMediaItems(context, (byte) queryType, this.mediaLibrary.entries[i].id, forceRefresh);

                        if (tracks != null)
                        {
                            for (MediaQueries.MediaItem track : tracks)
                            {
                                track.type = 2;
                                qItems.add(track);
                                eIndex++;
                            }
                        }
                    }
                }

                final int length = qItems.size();
                mediaGroup.items = new MediaQueries.MediaItem[length];

                for (int i = 0; i < length; i++)
                {
                    mediaGroup.items[i] = qItems.get(i);
                }

                setCurrentGroup(mediaGroup);

                return mediaGroup;
            }
            catch(Exception ex)
            {
                return null;
            }
            finally
            {
                libraryLock.unlock();
            }
        }

        return null;
    }

    /**
     * Gets a library item.
     *
     * @param index library index.
     * @return library item, or null if the index is invalid.
     */
    public MediaItem getLibraryItem(final int index)
    {
        if (this.mediaLibrary != null)
        {
            final ReentrantLock libraryLock = new ReentrantLock();
            libraryLock.lock();

            try
            {
                if (this.mediaLibrary.entries != null && this.mediaLibrary.entries.length > 0 && index >= 0 && index < this.mediaLibrary.entries.length)
                {
                    return this.mediaLibrary.entries[index];
                }
            }
            finally
            {
                libraryLock.unlock();
            }
        }

        return null;
    }

    /**
     * Finds the library index of an item by type and path.
     *
     * @param type item type.
     * @param key item path.
     * @return library index, otherwise -1.
     */
    public int findLibraryIndex(final byte type, final String key)
    {
        if (this.mediaLibrary != null)
        {
            final ReentrantLock libraryLock = new ReentrantLock();
            libraryLock.lock();

            try
            {
                if (this.mediaLibrary.entries != null)
                {
                    int length = this.mediaLibrary.entries.length;

                    for (int i = 0; i < length; i++)
                    {
                        if (this.mediaLibrary.entries[i].group == type && this.mediaLibrary.entries[i].path != null && this.mediaLibrary.entries[i].path.equals(key))
                        {
                            return i;
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // discard
            }
            finally
            {
                libraryLock.unlock();
            }
        }

        return -1;
    }

    /**
     * Listener for handling in-app billing {@link PurchaseQueryTask} result.
     */
    private interface PurchaseCallback
    {
        /**
         * Called with the purchase query result.
         *
         * @param result purchase result, null if no purchase was found.
         */
        void onResult(final PurchaseResult result);
    }

    /**
     * Objects holding in-app billing query result.
     */
    private static final class PurchaseResult
    {
        /**
         * Indicates whether the user has purchased the full license.
         */
        boolean licensed = false;

        /**
         * In app billing license info.
         */
        LicenseData license = null;
    }

    /**
     * Queries the in-app billing service for the license purchase.
     */
    private static final class PurchaseQueryTask implements Runnable
    {
        /**
         * In-app billing service instance.
         */
        private final IInAppBillingService billingService;

        /**
         * Handles responding to main thread.
         */
        private final Handler handler;

        /**
         * Receives the query result.
         */
        private final PurchaseCallback callback;

        /**
         * Package name passed to in-app service.
         */
        private final String packageName;

        /**
         * Product Id passed to in-app service.
         */
        private final String productId;

        /**
         * Constructor assigns passed data.
         *
         * @param service in app service {@link #billingService}.
         * @param handler main thread handler {@link #handler}.
         * @param callback query callback {@link #callback}.
         * @param packageName package name {@link #packageName}.
         * @param productId product id {@link #productId}.
         */
        PurchaseQueryTask(IInAppBillingService service, Handler handler, PurchaseCallback callback, String packageName, String productId)
        {
            this.billingService = service;
            this.handler = handler;
            this.callback = callback;
            this.packageName = packageName;
            this.productId = productId;
        }

        @Override
        public void run()
        {
            boolean reportError = true;

            try
            {
                Bundle purchaseLog = this.billingService.getPurchases(3, this.packageName, "inapp", null);
                final int response = purchaseLog.getInt("RESPONSE_CODE");

                if (response == 0)
                {
                    ArrayList<String> purchaseItems = purchaseLog.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseData = purchaseLog.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> purchaseSigs = purchaseLog.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    if (purchaseData != null && purchaseItems != null && purchaseSigs != null)
                    {
                        PurchaseResult result = null;

                        for (int i = 0; i < purchaseData.size(); i++)
                        {
                            if (purchaseItems.get(i).equals(this.productId))
                            {
                                String data = purchaseData.get(i);
                                String sig = purchaseSigs.get(i);

                                if (data != null && sig != null)
                                {
                                    result = new PurchaseResult();
                                    result.licensed = true;
                                    result.license = new LicenseData();
                                    result.license.purchaseData = data;
                                    result.license.purchaseSignature = sig;
                                    break;
                                }
                            }
                        }

                        if (result != null)
                        {
                            if (this.handler != null)
                            {
                                final PurchaseResult finalResult = result;

                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                        {
                                            callback.onResult(finalResult);
                                        }
                                    }
                                });
                            }

                            reportError = false;
                        }
                    }
                }
            }
            catch (RemoteException e)
            {
                // discard
            }

            if (reportError && this.handler != null)
            {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                        {
                            callback.onResult(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Service Connection instance for in-app billing service.
     */
    private final ServiceConnection billingServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            billingService = IInAppBillingService.Stub.asInterface(service);
            queryPurchases();
        }
    };

    /**
     * Binds to the in-app billing service.
     */
    private void startBilling()
    {
        try
        {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, this.billingServiceConnection, Context.BIND_AUTO_CREATE);
        }
        catch(Exception ex)
        {
            // discard
        }
    }

    /**
     * Queries the license purchase on a background thread.
     */
    private void queryPurchases()
    {
        PurchaseQueryTask queryTask = new PurchaseQueryTask(this.billingService, new Handler(), new PurchaseCallback()
        {
            @Override
            public void onResult(PurchaseResult result)
            {
                onPurchaseResult(result);
            }
        }, ExtendedApp.this.getPackageName(), getFullLicenseId());

        ExecutorService queryExecutor = Executors.newSingleThreadExecutor();
        queryExecutor.execute(queryTask);
    }

    /**
     * Handles purchase result indicating license status.
     *
     * @param result purchase result.
     */
    private void onPurchaseResult(PurchaseResult result)
    {
        SettingsStore settings = new SettingsStore(this);
        boolean error = true;

        if (result != null)
        {
            this.licensed = result.licensed;

            if (this.licensed)
            {
                settings.putBoolean("indicate_is_licensed", true);

                if (result.license != null)
                {
                    this.license = result.license;
                    error = false;
                    applyPurchase();
                }
            }
            else
            {
                settings.putBoolean("indicate_is_licensed", false);
            }
        }

        try
        {
            if (this.billingService != null && this.billingServiceConnection != null)
            {
                unbindService(this.billingServiceConnection);
            }
        }
        catch(Exception ex)
        {
            // discard
        }

        if (error)
        {
            this.startUnlicensedMode();
        }
    }

    /**
     * Holds in-app billing response data.
     */
    static final class LicenseData
    {
        String purchaseData;
        String purchaseSignature;
    }

    /**
     * Keeps track of the network type when connectivity changes.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final byte status = DeviceUtils.getConnectionType(ExtendedApp.this);

            if (status != ExtendedApp.this.networkType)
            {
                ExtendedApp.this.networkType = status;
            }
        }
    }

    /**
     * Saves license data to the settings.
     *
     * @param licenseData Data to save.
     */
    public void saveLicense(LicenseData licenseData)
    {
        this.licensed = true;
        this.license = licenseData;

        SettingsStore settings = new SettingsStore(this);

        settings.putBoolean("app_is_licensed", true);
        settings.putBoolean("indicate_is_licensed", true);

        if (this.licensed
                && this.license != null
                && this.license.purchaseData != null
                && this.license.purchaseData.length() > 0
                && this.license.purchaseSignature != null
                && this.license.purchaseSignature.length() > 0)
        {
            settings.putString("app_purchase_data", this.license.purchaseData);
            settings.putString("app_purchase_signature", this.license.purchaseSignature);
        }
    }

    /**
     * Stores the found purchase and starts the cast session.
     */
    private void applyPurchase()
    {
        SettingsStore settings = new SettingsStore(this);
        this.licensed = true;
        settings.putBoolean("indicate_is_licensed", true);
        settings.putBoolean("app_is_licensed", true);
        settings.putString("app_purchase_data", this.license.purchaseData);
        settings.putString("app_purchase_signature", this.license.purchaseSignature);

        startUnlicensedMode();
    }

    /**
     * Gets the application license product id.
     *
     * @return License id.
     */
    public static String getFullLicenseId()
    {
        return "caster_full_license";
    }
}
