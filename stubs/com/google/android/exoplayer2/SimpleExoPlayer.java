// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2:exoplayer-core 2.8/2.9, not served here): only the
// members the app calls, as a small player over the platform android.media.MediaPlayer (prepare, play/pause,
// seek, position, duration, volume and Player.EventListener state events).
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one media source at a time on a MediaPlayer. Events reach the listeners on the thread that
 * created the player, as ExoPlayer's do.
 */
public class SimpleExoPlayer implements Player {

    /** Duration while unknown (C.TIME_UNSET). */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler eventHandler;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private boolean prepared;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private float volume = 1f;
    private long pendingSeekMs = -1;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setDisplay(holder);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setDisplay(null);
                } catch (Exception ignored) {
                }
            }
        }
    };

    /**
     * The track selector is ignored here, while ExoPlayer uses it to choose tracks; track choice
     * is left entirely to MediaPlayer.
     */
    SimpleExoPlayer(Context context, TrackSelector trackSelector) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.eventHandler = new Handler(looper);
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceHolder != null) surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder = surfaceView != null ? surfaceView.getHolder() : null;
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(surfaceCallback);
            if (mediaPlayer != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
        }
    }

    @Override
    public void addListener(Player.EventListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        releasePlayer();
        prepared = false;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mediaPlayer) return;
                prepared = true;
                mp.setVolume(volume, volume);
                if (pendingSeekMs >= 0) {
                    mp.seekTo((int) pendingSeekMs);
                    pendingSeekMs = -1;
                }
                if (playWhenReady) mp.start();
                setPlaybackState(STATE_READY);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) setPlaybackState(STATE_ENDED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    reportError(new IOException("MediaPlayer error " + what + "/" + extra));
                }
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer && prepared) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) setPlaybackState(STATE_BUFFERING);
                    else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) setPlaybackState(STATE_READY);
                }
                return false;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp != mediaPlayer) return;
                for (Player.EventListener l : listeners) l.onSeekProcessed();
            }
        });
        try {
            // Only an ExtractorMediaSource plays here, where ExoPlayer would prepare any media
            // source; any other source ends in onPlayerError with an IOException. Only its URI,
            // plus the user agent of a DefaultDataSourceFactory, reaches MediaPlayer.
            if (!(mediaSource instanceof ExtractorMediaSource)) throw new IOException("Unsupported media source");
            final ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
            final Uri uri = source.getUri();
            final Map<String, String> headers = new HashMap<>();
            if (source.getDataSourceFactory() instanceof DefaultDataSourceFactory) {
                final String userAgent = ((DefaultDataSourceFactory) source.getDataSourceFactory()).getUserAgent();
                if (userAgent != null) headers.put("User-Agent", userAgent);
            }
            player.setDataSource(context, uri, headers);
            if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
                player.setDisplay(surfaceHolder);
            }
            setPlaybackState(STATE_BUFFERING);
            player.prepareAsync();
        } catch (final Exception e) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(e instanceof IOException ? (IOException) e : new IOException(e));
                }
            });
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && prepared && playbackState == STATE_READY) {
            try {
                if (playWhenReady) mediaPlayer.start();
                else mediaPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
        }
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(long positionMs) {
        if (mediaPlayer != null && prepared) {
            try {
                mediaPlayer.seekTo((int) positionMs);
                if (playbackState == STATE_ENDED) {
                    setPlaybackState(STATE_READY);
                    if (playWhenReady) mediaPlayer.start();
                }
            } catch (IllegalStateException ignored) {
            }
        } else {
            pendingSeekMs = positionMs;
        }
    }

    @Override
    public void stop(boolean reset) {
        // In ExoPlayer, stop(false) keeps the playback position. Here the MediaPlayer is dropped
        // either way, so getCurrentPosition then falls back to a pending seek or 0.
        releasePlayer();
        if (reset) pendingSeekMs = -1;
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        releasePlayer();
        if (surfaceHolder != null) surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder = null;
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    @Override
    public long getDuration() {
        if (mediaPlayer != null && prepared) {
            try {
                final int duration = mediaPlayer.getDuration();
                return duration < 0 ? TIME_UNSET : duration;
            } catch (IllegalStateException ignored) {
            }
        }
        return TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException ignored) {
            }
        }
        return pendingSeekMs > 0 ? pendingSeekMs : 0;
    }

    public void setVolume(float audioVolume) {
        volume = audioVolume;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(audioVolume, audioVolume);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public float getVolume() {
        return volume;
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) return;
        playbackState = state;
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    private void reportError(IOException cause) {
        releasePlayer();
        playbackState = STATE_IDLE;
        final ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
        for (Player.EventListener l : listeners) l.onPlayerError(error);
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, STATE_IDLE);
    }

    private void releasePlayer() {
        final MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        if (player != null) {
            try {
                player.reset();
                player.release();
            } catch (Exception ignored) {
            }
        }
    }
}
