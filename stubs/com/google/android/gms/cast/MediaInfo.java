// Stand-in for Google Cast (com.google.android.gms:play-services-cast / play-services-cast-framework; the
// support-library 16.x line is not served, 18.x needs AndroidX): only the members the app calls. There is no
// cast device: the cast state is always NO_DEVICES_AVAILABLE (1) and there is never a session.
package com.google.android.gms.cast;

public final class MediaInfo {
    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            mediaInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mediaInfo.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
