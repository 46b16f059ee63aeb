// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2.x, not on any registry): only the
// members the app calls. The player initializes, reports its states to the listeners and plays nothing.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A black view; initialize() hands the listener a player that plays nothing. */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SilentPlayer player;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /**
     * Ignores the developer key and always reports success, posted to the main looper; the YouTube
     * API checks the key and the YouTube service and can call onInitializationFailure instead.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final boolean restored = player != null;
        if (player == null) player = new SilentPlayer(handler);
        final SilentPlayer p = player;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, p, restored);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }

    /** Reports loading, start, pause and seek like a player would; its position never moves. */
    private static final class SilentPlayer implements YouTubePlayer {
        private final Handler handler;
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private String videoId;
        private int positionMillis;
        private boolean released;

        SilentPlayer(Handler handler) {
            this.handler = handler;
        }

        private void checkNotReleased() {
            if (released) throw new IllegalStateException("This YouTubePlayer has been released");
        }

        @Override
        public void release() {
            released = true;
            stateListener = null;
            playbackListener = null;
        }

        @Override
        public void cueVideo(final String videoId) {
            checkNotReleased();
            this.videoId = videoId;
            this.positionMillis = 0;
            if (stateListener != null) stateListener.onLoading();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null && videoId.equals(SilentPlayer.this.videoId)) stateListener.onLoaded(videoId);
                }
            });
        }

        @Override
        public void play() {
            checkNotReleased();
            if (videoId == null) return;
            if (stateListener != null) stateListener.onVideoStarted();
            if (playbackListener != null) playbackListener.onPlaying();
        }

        @Override
        public void pause() {
            checkNotReleased();
            if (playbackListener != null) playbackListener.onPaused();
        }

        @Override
        public int getCurrentTimeMillis() {
            checkNotReleased();
            return positionMillis;
        }

        @Override
        public int getDurationMillis() {
            checkNotReleased();
            // Always 0 in this stub; the YouTube player returns the length of the loaded video.
            return 0;
        }

        @Override
        public void seekToMillis(int milliSeconds) {
            checkNotReleased();
            positionMillis = Math.max(0, milliSeconds);
            if (playbackListener != null) playbackListener.onSeekTo(positionMillis);
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            // The flag is ignored here, whereas the YouTube player shows or hides its fullscreen
            // button.
            checkNotReleased();
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // The style is ignored here; the YouTube player changes its controls to match it.
            checkNotReleased();
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            checkNotReleased();
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            checkNotReleased();
            playbackListener = listener;
        }
    }
}
