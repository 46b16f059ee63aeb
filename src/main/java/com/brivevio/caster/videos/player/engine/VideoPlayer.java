/*
 * Wraps an ExoPlayer instance that plays a MediaItem onto a SurfaceView, while managing audio
 * focus, a Wi-Fi lock and a periodic progress callback. Callers run openPlayer first and then
 * loadMedia. The player's own state events drive onPlaybackReady and onPlaybackEnded, which start
 * playback, apply a pending seek, and start or stop progress polling. A byte state shared by every
 * path (0 idle or failed, 1 loading, 2 playing, 3 paused) gates pause, resume, focus handling and
 * the progress task. Reported failures reach the PlayerListener through onStateChanged with a
 * code, and release tears down focus, lock, polling and the player together.
 */
package com.brivevio.caster.videos.player.engine;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceView;

import com.brivevio.caster.cloud.files.CloudResolver;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.notification.PlaybackState2;
import com.brivevio.caster.services.media.MediaServices;
import com.brivevio.caster.services.media.control.MediaServiceController;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;

import java.io.File;

/**
 * Handles video playback
 */

public class VideoPlayer implements Player.EventListener {
    private SimpleExoPlayer player;
    private PlayerListener listener;
    private byte state;
    /**
     * Volume captured before ducking or a transient pause, reapplied when focus is gained.
     */
    private float savedVolume;
    /**
     * Set by loadMedia per source type; acquireWifiLock does nothing while it is false, but
     * releaseWifiLock runs regardless of it.
     */
    private boolean needsWifiLock;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private WifiManager.WifiLock wifiLock;
    /**
     * The single pending progress Runnable; null also means a new one may be posted.
     */
    private Runnable progressTask;

    /**
     * Bound to the main looper, so progress callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private final TrackSelection.Factory dataSourceFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(this.bandwidthMeter);
    private final DefaultTrackSelector trackSelector;

    private boolean hasAudioFocus;
    /**
     * Start offset in milliseconds, applied once when playback first becomes ready and then
     * cleared to 0.
     */
    private long seekPosition;
    /**
     * Separates the first ready event of a load, which starts playback, from later ready events
     * after buffering, which only report onResumed.
     */
    private boolean started;
    private boolean progressRunning;

    public VideoPlayer() {
        trackSelector = new DefaultTrackSelector(dataSourceFactory);
        hasAudioFocus = false;
        seekPosition = 0;
        started = false;
        progressRunning = false;
    }

    /**
     * Interfaces
     */

    public interface PlayerListener {
        void onPlayerEnded(SimpleExoPlayer player);
        void onProgress(int seconds);
        void onDurationChanged(long millis);
        void onBuffering();
        void onResumed();
        void onStateChanged(byte code);
    }

    /**
     * Setters / external support
     */

    private void setState(byte value) {
        this.state = value;
    }

    public void setListener(@NonNull PlayerListener listener) {
        this.listener = listener;
    }

    public byte getState() {
        return this.state;
    }

    /**
     * Create a new player instance and attach it to the supplied surface view
     *
     * @param context of the caller
     * @param surfaceView that will render the video
     */

    public void openPlayer(@NonNull Context context, @NonNull SurfaceView surfaceView) {
        // A new player is built only on the first call, and only then is state reset to 0; later
        // calls keep the same player, surface and listener and just stop it.
        this.started = false;
        if(this.player == null) {
            setState((byte) 0);
            this.player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
            this.player.setVideoSurfaceView(surfaceView);
            this.player.addListener(this);
        }
        else{
            // stop(true) also resets the player, so the previous media is dropped before the next
            // prepare.
            this.player.stop(true);
        }
    }

    public void loadMedia(@NonNull final Context context, @NonNull final MediaItem item, final long startAtMillis) {
        // cloud items are resolved to a playable path first
        if(item.sourceType == 4) {
            // Cloud items are resolved asynchronously. The item is then rewritten to sourceType 1
            // with the resolved path, so the recursive call takes the normal branch and acquires
            // the Wi-Fi lock.
            CloudResolver.resolveUrl(item.path, new CloudResolver.CloudUrlCallback() {
                @Override
                public void onUrlResolved(String path) {
                    item.sourceType = 1;
                    item.path = path;
                    loadMedia(context, item, startAtMillis);
                }
            });
        }
        else{
            // The offset is stored here and applied in onPlaybackReady once the player reports
            // ready.
            this.seekPosition = startAtMillis;
            // Polling from a previous item is stopped before state drops to 1; postProgressUpdate
            // posts nothing while state is 1 or lower.
            stopProgressUpdates();
            setState((byte) 1);
            // get audio focus
            requestAudioFocus(context);
            // create a data source and attach it to the player
            this.started = false;
            // Without focus nothing is prepared and error code 3 is reported.
            if(this.hasAudioFocus) {
                try {
                    boolean success = false;
                    // setup network support if needed
                    if (item.sourceType == 3 || item.sourceType == 1) {
                        // Types 3 and 1 take the Wi-Fi lock; any other type releases a lock left
                        // over from a previous item.
                        this.needsWifiLock = true;
                        acquireWifiLock(context);
                    } else {
                        releaseWifiLock(context);
                        this.needsWifiLock = false;
                    }
                    // final step in setting up the media data source
                    final DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "Caster"));
                    MediaNotificationManager.getInstance().showMedia(context, item, true, null);
                    // Type 3 plays through a local HTTP proxy started by the media service. The
                    // URL is built from the controller token, the getStatusCode value as port, and
                    // the URI-encoded item path. Preparation happens in onReady, so loadMedia
                    // returns before the outcome is known; a failure there reports code 2.
                    if (item.sourceType == 3) {
                        final MediaServiceController controller = MediaServiceController.getInstance();
                        controller.connectService(context, new MediaServiceController.ServiceCallback() {
                            @Override
                            public void onReady(MediaServices service) {
                                boolean success2 = false;
                                String token = controller.getToken();
                                service.startProxy(token);
                                String proxy = "http://127.0.0.1:" + controller.getStatusCode() + "/";
                                String url = proxy + "smb?path=" + Uri.encode(item.path) + "&token=" + token;
                                try {
                                    player.prepare(new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url)));
                                    success2 = true;
                                } catch (Exception ignored) {}
                                if (success2) {
                                    setState((byte) 1);
                                } else {
                                    reportError((byte) 2);
                                }
                            }
                        }, 3);
                    } else {
                        // validate the uri and play the video
                        Uri uri = resolveUri(item);
                        // resolveUri returns null for unsupported types or missing fields; that
                        // reports code 2 and leaves the player unprepared.
                        if (uri != null) {
                            this.player.prepare(new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri));
                            success = true;
                        }
                        if (success) {
                            setState((byte) 1);
                        } else {
                            reportError((byte) 2);
                        }
                    }
                }
                catch(Exception ignored) {}
            }
            else{
                reportError((byte) 3);
            }
        }
    }

    private void reportError(byte code) {
        // State drops to 0 before notifying so the listener sees an idle player. Codes used: 2
        // unplayable source, 3 no audio focus, 4 player error.
        setState((byte) 0);
        if(this.listener != null) {
            this.listener.onStateChanged(code);
        }
    }

    private void onPlaybackReady() {
        // This local is ExoPlayer's playback state, not the field, and 3 means ready.
        int state = this.player.getPlaybackState();
        // check current state
        if(state == 3) {
            // set appropriate player state
            if(!this.started) {
                this.started = true;
                // check for a set seek position
                if(this.seekPosition > 0) {
                    // Example: loadMedia with startAtMillis 90000 seeks to 1:30 on the first ready
                    // event. The offset is then cleared so ready events after buffering do not
                    // seek back.
                    seekToMillis(this.seekPosition);
                    this.seekPosition = 0;
                }
                this.player.setPlayWhenReady(true);
                setState((byte) 2);
                startProgressUpdates();
                if(this.listener != null && this.player != null) {
                    this.listener.onDurationChanged(this.player.getDuration());
                }
            }
            else{
                this.listener.onResumed();
            }
        }
    }

    private void onPlaybackEnded() {
        // started and the seek offset are cleared so the next ready event is handled as a fresh
        // start.
        this.started = false;
        setState((byte) 0);
        this.seekPosition = 0;
        stopProgressUpdates();
        if(this.listener != null && this.player != null) {
            this.listener.onPlayerEnded(this.player);
        }
    }

    public void release(@NonNull Context context) {
        // Focus and the lock are released, then polling stops, then the player is released;
        // nulling it makes the next openPlayer build a new one.
        abandonAudioFocus(context);
        releaseWifiLock(context);
        stopProgressUpdates();
        if(this.player != null) {
            this.player.release();
        }
        this.player = null;
        setState((byte) 0);
    }

    public void pause(@NonNull Context context) {
        // Acts only while playing. The Wi-Fi lock is released and polling stops until resume.
        if(this.player != null && this.state == 2) {
            releaseWifiLock(context);
            stopProgressUpdates();
            this.player.setPlayWhenReady(false);
            setState((byte) 3);
        }
    }

    public void resume(@NonNull Context context) {
        // Acts from any state once a player exists; acquireWifiLock reacquires the lock only if
        // the last load needed it.
        if(this.player != null) {
            acquireWifiLock(context);
            startProgressUpdates();
            this.player.setPlayWhenReady(true);
            setState((byte) 2);
        }
    }

    public void seekTo(int seconds) {
        // Example: seekTo(75) seeks to 75000 ms.
        seekToMillis((long) (seconds * 1000));
    }

    private void seekToMillis(long millis) {
        if(this.player != null) {
            this.player.seekTo(millis);
        }
    }

    public void setVolume(float amount) {
        if(this.player != null) {
            this.player.setVolume(amount);
        }
    }

    private void startProgressUpdates() {
        // The guard stops a second call from starting a parallel chain of tasks.
        if (!this.progressRunning) {
            this.progressTask = null;
            this.progressRunning = true;
            postProgressUpdate();
        }
    }

    private void stopProgressUpdates() {
        // Removing the pending task ends the chain. Clearing progressRunning also stops a task
        // that is already running from re-posting.
        if(this.progressTask != null) {
            try {
                this.handler.removeCallbacks(this.progressTask);
            }
            catch (Throwable ignored) {}
            this.progressTask = null;
        }
        this.progressRunning = false;
    }

    private void postProgressUpdate() {
        // Posts only while running, with no task pending and state 2 or 3. Each run reports
        // progress and then re-posts itself 100 ms later; a run that finds state other than 2 ends
        // the chain.
        if (this.progressRunning && this.progressTask == null && this.state > 1) {
            this.progressTask = new Runnable() {
                @Override
                public void run() {
                    if (state == 2 && player != null) {
                        try {
                            // Example: a position of 2750 ms divides as longs to 2 before
                            // rounding, so 2 is reported. The same position is stored in
                            // PlaybackState2 both as seconds and as milliseconds.
                            int currentSeconds = Math.round(player.getCurrentPosition() / 1000L);
                            PlaybackState2.getInstance().setDurationSeconds(currentSeconds);
                            PlaybackState2.getInstance().setDurationMillis(player.getCurrentPosition());
                            if (listener != null) {
                                listener.onProgress(currentSeconds);
                            }
                            progressTask = null;
                            postProgressUpdate();
                        }
                        catch (Exception ignored) {}
                    }
                }
            };
            this.handler.postDelayed(progressTask, 100);
        }
    }

    /**
     * Wifi and Network Support
     */

    private void acquireWifiLock(@NonNull Context context) {
        // Only loads that set needsWifiLock take the lock; an already held lock is not acquired
        // again.
        if(this.needsWifiLock) {
            final WifiManager.WifiLock lock = getWifiLock(context);
            if(lock != null && !lock.isHeld()) {
                try {
                    lock.acquire();
                } catch (Exception ignored) {}
            }
        }
    }

    private void releaseWifiLock(@NonNull Context context) {
        // getWifiLock may create the lock here only to find it is not held, in which case nothing
        // happens.
        final WifiManager.WifiLock lock = getWifiLock(context);
        if(lock != null && lock.isHeld()) {
            try {
                lock.release();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Audio Support
     */


    public void requestAudioFocus(@NonNull final Context context) {
        // Skipped when focus is already held. Only a granted result sets hasAudioFocus, so any
        // other result makes loadMedia report code 3.
        if(!this.hasAudioFocus) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null) {
                this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focus) {
                        handleAudioFocusChange(context, focus);
                    }
                };
                int result = audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    this.hasAudioFocus = true;
                }
            }
        }
    }

    private void handleAudioFocusChange(@NonNull Context context, int focus) {
        switch(focus) {
            // Ducking saves the current volume and drops it to 0.1, but only while playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: { // lower the volume
                if(this.player != null && this.state == 2) {
                    this.savedVolume = player.getVolume();
                    this.player.setVolume(0.1f);
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: { // lost media focus
                if(this.player != null && this.state == 2) {
                    this.savedVolume = this.player.getVolume();
                    pause(context);
                }
                break;
            }
            // A permanent loss while playing releases the player entirely. A later gain cannot
            // resume it, because state is then 0 rather than 3.
            case AudioManager.AUDIOFOCUS_LOSS: {
                if(this.state == 2) {
                    release(context);
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_GAIN: { // gained focus
                // Gain resumes only a paused player; the saved volume is reapplied in every case.
                if(this.state == 3) {
                    resume(context);
                }
                setVolume(this.savedVolume);
                break;
            }
        }
    }

    private void abandonAudioFocus(@NonNull Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null && this.focusListener != null) {
                audioManager.abandonAudioFocus(this.focusListener);
            }
        }
        catch(Exception ignored) {}
        // These are cleared even if abandoning throws, so the next requestAudioFocus asks the
        // system again.
        this.focusListener = null;
        this.hasAudioFocus = false;
    }

    /**
     *
     *  Events
     *
     */

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // ExoPlayer states: 3 is ready, 4 is ended, 2 is buffering; idle (1) is ignored.
        if(playbackState == 3) {
            onPlaybackReady();
        }
        else if(playbackState == 4) {
            onPlaybackEnded();
        }
        else if(playbackState == 2 && this.listener != null) {
            this.listener.onBuffering();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {}

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {}

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Any player error reports code 4 and sets state 0. Polling is not stopped here, but the
        // task ends on its next run because state is no longer 2.
        reportError((byte) 4);
    }

    @Override
    public void onSeekProcessed() {
        // do nothing for now
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters error) {
        // do nothing for now
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // do nothing for now
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // do nothing for now
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // do nothing for now
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // do nothing for now
    }

    /**
     *    Helpers
     */

    private WifiManager.WifiLock getWifiLock(@NonNull Context context) {
        // The lock is created lazily once per VideoPlayer and reused for every acquire and
        // release.
        if(this.wifiLock == null) {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(manager != null) {
                this.wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ap_lock");
            }
        }
        return this.wifiLock;
    }

    private static Uri resolveUri(MediaItem item) {
        // Type 2 uses the stored Uri. Types 0 and 1 become a file Uri when the path exists on
        // disk, and otherwise the path string is parsed as is. Any other type, or a missing field,
        // yields null.
        Uri returnUri = null;
        if(item != null) {
            if(item.sourceType == 2 && item.uri != null) {
                returnUri = item.uri;
            }
            else if((item.sourceType == 0 || item.sourceType == 1) && item.path != null) {
                try {
                    File source = new File(item.path);
                    if (source.exists()) {
                        returnUri = Uri.fromFile(source);
                    } else {
                        returnUri = Uri.parse(item.path);
                    }
                } catch (Exception ignored) {}
            }
        }
        return returnUri;
    }
}
