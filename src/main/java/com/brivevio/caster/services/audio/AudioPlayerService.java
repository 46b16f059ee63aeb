/*
 * Plays the tracks of the app's current media group through one MediaPlayer, moving to the next or
 * previous track when a track ends, fails or the user skips. A client binds through LocalBinder,
 * calls setApp and setListener, then starts playback with playTrackAt, playCurrentAt or play.
 * startTrack takes audio focus, picks a data source from the item's flags (file or URI, an
 * asynchronously resolved cloud URL, or a loopback proxy URL) and prepares asynchronously;
 * onPrepared starts playback, reports the duration and begins a 250 ms progress loop. Every method
 * reads and writes the shared playState, and releasePlayer returns everything to state 0.
 */
package com.brivevio.caster.services.audio;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.cloud.files.CloudResolver;
import com.brivevio.caster.animconfig.VolumeController;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.notification.PlaybackState2;
import com.brivevio.caster.music.browse.MediaQueries.MediaGroup;
import com.brivevio.caster.music.browse.MediaQueries.MediaItem;
import com.brivevio.caster.services.BaseService;
import com.brivevio.caster.services.media.MediaServices;
import com.brivevio.caster.services.media.control.MediaServiceController;

import java.io.IOException;

public class AudioPlayerService extends BaseService {

    private MediaPlayer mediaPlayer;
    private String currentPath;
    private final Handler handler = new Handler();
    private Runnable progressRunnable;
    private boolean progressScheduled = false;
    /**
     * Playback phase shared by every method: 0 idle or released, 1 preparing (startPreparing), 2
     * playing (onPrepared, play), 3 paused (pause).
     */
    private byte playState = 0;
    private final IBinder binder = new LocalBinder();
    private android.net.wifi.WifiManager.WifiLock wifiLock;
    /**
     * Set by startTrack for sources of flags 1, 3 and 4; while false, getWifiLock returns null, so
     * pause, play and releasePlayer leave the lock alone.
     */
    private boolean wifiLockRequired = false;
    /**
     * Set only by pauseManually, so an AUDIOFOCUS_GAIN does not resume or restore volume after the
     * user paused; cleared whenever a track starts or the player is released.
     */
    private boolean stoppedByUser;
    private ExtendedApp app;
    private PlaybackListener listener;
    /**
     * True only after a granted focus request; startTrack plays nothing while it stays false, and
     * releasePlayer clears it so the next track asks again.
     */
    private boolean audioFocused = false;
    private android.media.AudioManager audioManager;

    /**
     * Last STREAM_MUSIC volume seen, so volumeObserver dispatches only when the music volume
     * really changed, not on every system settings change.
     */
    private int lastVolume;

    /**
     * Start offset in milliseconds, handed unchanged to MediaPlayer.seekTo 500 ms after
     * preparation and then reset to 0.
     */
    private int pendingSeek = 0;

    /**
     * Callbacks for a bound client; progress is reported only while a listener is set, because
     * scheduleProgressUpdate stops when it is null.
     */
    public interface PlaybackListener {
        void onPreparing();
        void onDurationChanged(int durationSeconds);
        void onPaused();
        void onProgress(int positionSeconds);
    }

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {}
            };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onTrackCompleted();
                }
            };

    /**
     * Registered on the whole Settings.System tree, so it fires for many unrelated settings; the
     * volume comparison below filters those out.
     */
    private final ContentObserver volumeObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);

            android.media.AudioManager audioManager = getAudioManager();

            if (audioManager != null) {
                int currentVolume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);

                if (lastVolume != currentVolume) {
                    lastVolume = currentVolume;
                    app.dispatchEvent(1014, null);
                }
            }

        }

    };

    /**
     * Moves to the neighbouring track of the current group and returns whether a track switch was
     * made. With 3 tracks at index 0, going back wraps to index 2; going forward from index 2 sets
     * reachedEnd, which releases the player and stops app playback. When there is no app, group or
     * valid index it returns true without doing anything.
     */
    private boolean skip(boolean back) {
        boolean handled = false;
        // Resetting state and stopping the progress loop first keeps stale updates from the old
        // track from reaching the listener during the switch.
        playState = 0;
        stopProgressUpdates();
        if (app != null) {
            MediaGroup group = app.getCurrentGroup();
            if (group != null && group.items != null) {
                int currentPos = group.index;
                int numTracks = group.items.length;
                if (currentPos >= 0 && currentPos < numTracks) {
                    boolean reachedEnd = false;
                    // After more than 5000 ms of the current track, back restarts it at 0 instead
                    // of moving; handled stays false on this branch.
                    if (mediaPlayer != null
                            && mediaPlayer.getCurrentPosition() > 5000
                            && back) {
                        // More than 5 seconds in, going back restarts the current track
                        startTrack(currentPos, group.items[currentPos], 0);
                    } else {
                        // Remembered so that startTrack can pass it to MusicLibrary.playPlaylist
                        // when the next item carries a sortKey.
                        currentPath = group.items[currentPos].path;
                        if (back) {
                            int newPos = currentPos - 1;
                            if (newPos >= 0) {
                                startTrack(newPos, group.items[newPos], 0);
                            } else {
                                newPos = group.items.length - 1;
                                startTrack(newPos, group.items[newPos], 0);
                            }
                        } else {
                            int newPos = currentPos + 1;
                            if (newPos < numTracks) {
                                startTrack(newPos, group.items[newPos], 0);
                            } else {
                                reachedEnd = true;
                            }
                        }
                        handled = true;
                    }
                    if (reachedEnd) {
                        releasePlayer();
                        app.stopPlayback();
                        return handled;
                    }
                    app.notifyPlaybackUpdate();
                    return handled;
                }
            }
        }
        return true;
    }

    /**
     * Restarts the group's current track; position becomes pendingSeek and is therefore treated as
     * milliseconds.
     */
    public void playCurrentAt(int position) {
        if (app != null) {
            MediaGroup group = app.getCurrentGroup();
            if (group != null && group.items != null
                    && group.index >= 0 && group.index < group.items.length) {
                startTrack(group.index, group.items[group.index], position);
            }
        }
    }

    /**
     * Records the music volume before asking for focus so the first volume change can be compared
     * against it; the observer is registered even when focus is refused.
     */
    private void requestAudioFocus() {

        if (app != null && !audioFocused) {

            android.media.AudioManager audioManager = getAudioManager();

            if (audioManager != null) {

                lastVolume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);

                int result = audioManager.requestAudioFocus(audioFocusListener,
                        android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN);

                if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    audioFocused = true;

            }

            getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);

        }

    }

    private @Nullable android.media.AudioManager getAudioManager() {

        if (audioManager == null)
            audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);

        return audioManager;
    }

    /**
     * Focus gain resumes a paused track and restores full volume unless the user paused; permanent
     * loss releases the player, transient loss pauses, and ducking drops the volume to 0.1.
     */
    private void handleFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null && !stoppedByUser && isPlaying()) {
                    if (playState == 3) {
                        play(0);
                    }
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    releasePlayer();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    handleFocusChange(focusChange);
                }
            };

    /**
     * A new player takes its volume from VolumeController, a partial wake lock and this service's
     * listeners; an existing one is reset to the idle state so setDataSource can be called again.
     */
    private void initPlayer() {
        if (app != null) {
            stoppedByUser = false;
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                float volume = VolumeController.getInstance().getVolume();
                mediaPlayer.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnErrorListener(errorListener);
            } else {
                try {
                    mediaPlayer.reset();
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Creates the lock lazily and only while wifiLockRequired is set; otherwise it returns null
     * even if a lock object already exists.
     */
    private android.net.wifi.WifiManager.WifiLock getWifiLock() {

        if (wifiLockRequired && app != null) {

            if (wifiLock == null) {

                android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);

                if (wifiManager != null)
                    wifiLock = wifiManager.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL,
                            "ap_lock");

            }

            return wifiLock;
        }

        return null;
    }

    /**
     * Items with a sortKey are not played here: the player is released, app playback stops and the
     * playlist at currentPath is handed to MusicLibrary. Otherwise the group index is written
     * back, the notification is updated and focus is requested. Without focus no source is set.
     * Exceptions while setting a source are swallowed, leaving the track unprepared.
     */
    private void startTrack(int position, final MediaItem item, final int startPosition) {

        com.brivevio.caster.playback2.PlaybackState2.getInstance().setState((byte) 3, this.getApplicationContext());
        stopProgressUpdates();
        if (app != null && item != null && item.sortKey == null) {

            stoppedByUser = false;
            boolean prepareNow = false;

            com.brivevio.caster.media.MediaItem mediaItem = com.brivevio.caster.media.MediaItem.fromMusicItem(item);

            MediaGroup group = app.getCurrentGroup();
            // Storing the index before preparation lets skip, onPrepared and playCurrentAt find
            // this item as current.
            group.index = position;
            app.setCurrentGroup(group);

            MediaNotificationManager.getInstance().showMedia(getApplicationContext(), mediaItem, true, null);
            app.updateNotificationInfo(item);

            requestAudioFocus();

            if (audioFocused) {

                initPlayer();

                try {

                    mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);

                    // Sources of type 1, 3 and 4 keep a WifiLock while playing.
                    boolean needsWifiLock = item.flags == 1 ||
                            item.flags == 4 ||
                            item.flags == 3;

                    if (needsWifiLock) {

                        wifiLockRequired = true;
                        android.net.wifi.WifiManager.WifiLock wifiLock = getWifiLock();

                        if (wifiLock != null && !wifiLock.isHeld())
                            wifiLock.acquire();

                    } else {

                        // Non-network sources drop any lock still held from the previous track;
                        // the field is cleared so a later network track creates a fresh one.
                        try {
                            if (wifiLock != null && wifiLock.isHeld()) {
                                wifiLock.release();
                                wifiLock = null;
                            }
                        } catch (Exception ignore) {
                            wifiLock = null;
                        }

                        wifiLockRequired = false;
                    }

                    // For flags 4 and 3 the source is set inside a callback, so prepareNow stays
                    // false and each callback sets pendingSeek and calls startPreparing itself.
                    if (item.flags == 4) {
                        // Type 4 paths are resolved to a stream URL asynchronously.
                        CloudResolver.resolveUrl(
                                item.path, new CloudResolver.CloudUrlCallback() {
                                    @Override
                                    public void onUrlResolved(String streamUrl) {
                                        try {
                                            mediaPlayer.setDataSource(streamUrl);
                                            pendingSeek = startPosition;
                                            startPreparing();
                                        } catch (IOException ex) {
                                            // no-op
                                        }
                                    }
                                });

                    } else if (item.flags == 3) {
                        // Type 3 is streamed through the local /smb proxy of MediaServices.
                        final MediaServiceController ctrl = MediaServiceController.getInstance();
                        ctrl.connectService(getApplicationContext(),
                                new MediaServiceController.ServiceCallback() {
                                    @Override
                                    public void onReady(MediaServices services) {
                                        try {
                                            services.startProxy(
                                                    MediaServiceController.getInstance().getToken());

                                            int port = services.getProxyPort();
                                            // Builds a loopback URL with the port the proxy
                                            // reports, the Uri-encoded item path and the
                                            // controller token as query parameters.
                                            String proxyUrl = "http://127.0.0.1:" + Integer.toString(port)
                                                    + "/smb?path=" + Uri.encode(item.path)
                                                    + "&token=" + ctrl.getToken();
                                            mediaPlayer.setDataSource(proxyUrl);
                                            pendingSeek = startPosition;
                                            startPreparing();
                                        } catch (IOException ex) {
                                            // no-op
                                        }
                                    }
                                },
                                2);
                    } else {
                        // Flags 0, 1 and 2 resolve synchronously; when resolveUri returns null
                        // nothing is prepared.
                        Uri uri = resolveUri(item);
                        if (uri != null) {
                            mediaPlayer.setDataSource(getApplicationContext(), uri);
                            prepareNow = true;
                        }
                    }

                    if (prepareNow) {
                        pendingSeek = startPosition;
                        startPreparing();
                    }
                } catch (Exception ignore) {}

            }
        } else if (app != null) {
            releasePlayer();
            app.stopPlayback();
            if (item != null && item.sortKey != null) {
                MusicLibrary.getInstance().playPlaylist(
                        getApplicationContext(), currentPath);
            }
        }
    }

    /**
     * Flags 2 use the item's own Uri; flags 0 and 1 become a file Uri when the path exists on
     * disk, otherwise the path is parsed as a Uri string. Any other flags, or a missing path or
     * uri, give null.
     */
    private static Uri resolveUri(MediaItem item) {
        if (item != null) {
            if (item.flags == 2 && item.uri != null)
                return item.uri;

            if ((item.flags == 0 || item.flags == 1) && item.path != null) {
                try {
                    java.io.File file = new java.io.File(item.path);
                    if (file.exists()) {
                        return Uri.fromFile(file);
                    }
                    return Uri.parse(item.path);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * prepareAsync completes through preparedListener, or errorListener on failure.
     */
    private void startPreparing() {
        playState = 1;
        mediaPlayer.prepareAsync();
        if (listener != null) {
            listener.onPreparing();
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            // Playback starts as soon as preparation finishes; the seek to pendingSeek follows on
            // a 500 ms delay.
            playState = 2;
            mediaPlayer.start();
            int durationSeconds = mediaPlayer.getDuration();
            if (durationSeconds > 0) {
                // Integer division truncates milliseconds to whole seconds: 215900 ms gives 215. A
                // zero or negative duration is passed on unchanged.
                durationSeconds = Math.round(durationSeconds / 1000);
            }
            if (app != null) {
                MediaGroup group = app.getCurrentGroup();
                if (group != null && group.items != null &&
                        group.index >= 0 && group.index < group.items.length) {
                    PlaybackState2.getInstance().setDurationSeconds(durationSeconds);
                    app.setMediaDuration(durationSeconds);
                    app.setMusicEnabled(false);
                }
            }
            // The delayed Runnable reads pendingSeek when it runs, not when it is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pendingSeek > 0) {
                        mediaPlayer.seekTo(pendingSeek);
                        pendingSeek = 0;
                    }
                }
            }, 500L);
            // The progress loop starts here only with a listener present; setListener starts it
            // later otherwise.
            if (listener != null) {
                listener.onDurationChanged(durationSeconds);
                startProgressUpdates();
            }
        }
    };

    /**
     * Returning true tells MediaPlayer the error was handled, so the completion listener is not
     * also called; the player is reset and playback moves on to the next track.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playState = 0;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.reset();
                } catch (Exception ignore) {}
                AudioPlayerService.this.skip(false);
            }
            return true;
        }
    };

    /**
     * Works only once prepared (playing or paused); seconds become milliseconds, so 90 seeks to
     * 90000.
     */
    public void seekTo(int positionSeconds) {
        if (mediaPlayer != null && playState > 1) {
            mediaPlayer.seekTo(positionSeconds * 1000);
        }
    }

    /**
     * Releases the WifiLock while paused so the radio may sleep; play acquires it again on resume.
     */
    public void pause() {
        if (mediaPlayer != null && playState == 2) {
            android.net.wifi.WifiManager.WifiLock lock = getWifiLock();
            if (lock != null && lock.isHeld()) {
                try { lock.release(); } catch (Exception ignore) {}
            }
            mediaPlayer.pause();
            playState = 3;
            stopProgressUpdates();
        }
    }

    /**
     * Resumes a paused track; in state 0 it replays the group's current index from startPosition,
     * which playTrackAt ignores once the player has been released.
     */
    public void play(int startPosition) {
        if (mediaPlayer != null && playState == 3) {
            android.net.wifi.WifiManager.WifiLock lock = getWifiLock();
            if (lock != null && !lock.isHeld()) {
                try { lock.acquire(); } catch (Exception ignore) {}
            }
            mediaPlayer.start();
            playState = 2;
            startProgressUpdates();
        } else if (playState == 0) {
            ExtendedApp app = (ExtendedApp) getApplicationContext();
            MediaGroup group = app.getCurrentGroup();
            if (group != null) {
                playTrackAt(group.index, startPosition);
            }
        }
    }

    /**
     * Guarded by progressScheduled so repeated calls do not stack several loops on the handler.
     */
    private void startProgressUpdates() {
        if (!progressScheduled) {
            progressRunnable = null;
            progressScheduled = true;
            scheduleProgressUpdate();
        }
    }

    private void stopProgressUpdates() {
        if (progressRunnable != null) {
            try { handler.removeCallbacks(progressRunnable); } catch (Throwable ignore) {}
            progressRunnable = null;
        }
        progressScheduled = false;
    }

    /**
     * Posts one Runnable at a time; after each 250 ms tick the Runnable clears itself and
     * reschedules, so the loop ends once state leaves 1 or 2, the listener is cleared or
     * stopProgressUpdates runs.
     */
    private void scheduleProgressUpdate() {
        if (!progressScheduled || progressRunnable != null || listener == null || playState <= 1)
            return;
        progressRunnable = new Runnable() {
            @Override public void run() {
                if (playState != 1 && playState != 2 || mediaPlayer == null || listener == null) {
                    return;
                }
                try {
                    if (listener != null) {
                        if (playState == 2) {
                            // Whole seconds go to PlaybackState2, the app and the listener, so all
                            // three show the same position.
                            int posSeconds = Math.round(mediaPlayer.getCurrentPosition() / 1000);
                            PlaybackState2.getInstance().setPositionSeconds(posSeconds);
                            app.setPlaybackPosition(posSeconds);
                            listener.onProgress(posSeconds);
                        }
                        progressRunnable = null;
                        scheduleProgressUpdate();
                    }
                } catch (Exception ignore) {}
            }
        };
        handler.postDelayed(progressRunnable, 250);
    }

    public void playTrack(int position) {
        playTrackAt(position, 0);
    }

    /**
     * Needs an existing player and a valid index into the current group; startPosition is in
     * milliseconds.
     */
    public void playTrackAt(int position, int startPosition) {
        if (mediaPlayer != null && position >= 0) {
            MediaGroup group = app.getCurrentGroup();
            if (group != null && group.items != null
                    && position < group.items.length) {
                startTrack(position, group.items[position], startPosition);
            }
        }
    }

    /**
     * Called from completionListener and always advances forward, releasing the player at the end
     * of the group.
     */
    public void onTrackCompleted() {
        if (mediaPlayer != null) {
            skip(false);
        }
    }

    public boolean previous() {
        if (mediaPlayer != null) {
            return skip(true);
        }
        return false;
    }

    public boolean isPaused() {
        return playState == 3;
    }

    /**
     * True while preparing or paused as well as playing, as long as a player exists.
     */
    public boolean isPlaying() {
        return playState > 0 && mediaPlayer != null;
    }

    /**
     * Marks the pause as user-made before pausing so a later focus gain does not resume it, then
     * tells the listener.
     */
    public void pauseManually() {
        stoppedByUser = true;
        pause();
        if (listener != null) listener.onPaused();
    }

    /**
     * Binder for same-process clients, which call getService to reach this instance directly.
     */
    public final class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Dismisses the media notification when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MediaNotificationManager.getInstance().dismiss(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        releasePlayer();
    }

    /**
     * Unregisters the volume observer, disconnects the media service controller, abandons focus,
     * stops progress updates, releases and nulls the player, and releases the WifiLock if held.
     * Because the player is nulled, the next initPlayer creates a new one. Failures in
     * unregistering or abandoning focus are ignored so the remaining steps still run.
     */
    public void releasePlayer() {

        try {
            getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        } catch (Exception e) {}

        playState = 0;
        stoppedByUser = false;

        final MediaServiceController ctrl = MediaServiceController.getInstance();
        ctrl.disconnect(getApplicationContext());

        try {

            android.media.AudioManager audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null)
                audioManager.abandonAudioFocus(audioFocusListener);

        } catch (Exception e) {}

        audioFocused = false;
        stopProgressUpdates();
        if (mediaPlayer != null) {
            if (playState == 2 || playState == 3) {
                try {
                    mediaPlayer.stop();
                } catch (Exception ignore) {}
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // getWifiLock returns null unless the last track required the lock, so only a network
        // track's lock is released here.
        android.net.wifi.WifiManager.WifiLock lock = getWifiLock();
        if (lock != null && lock.isHeld()) {
            try { lock.release(); } catch (Exception ignore) {}
        }
    }

    /**
     * Stops the loop as well, since a Runnable without a listener would stop rescheduling anyway.
     */
    public void clearListener() {
        listener = null;
        stopProgressUpdates();
    }

    /**
     * Restarts progress reporting for a track already playing, so a client that binds mid-track
     * gets updates.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
        if (playState == 2 && mediaPlayer != null) {
            startProgressUpdates();
        }
    }

    /**
     * Most methods do nothing while app is null, so this must be called before playback starts.
     */
    public void setApp(ExtendedApp app) {
        this.app = app;
    }

}
