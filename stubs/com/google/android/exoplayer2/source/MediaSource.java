// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2:exoplayer-core 2.8/2.9, not served here): only the
// members the app calls, as a small player over the platform android.media.MediaPlayer (prepare, play/pause,
// seek, position, duration, volume and Player.EventListener state events).
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
