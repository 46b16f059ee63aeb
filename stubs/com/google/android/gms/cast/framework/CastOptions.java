// Stand-in for Google Cast (com.google.android.gms:play-services-cast / play-services-cast-framework; the
// support-library 16.x line is not served, 18.x needs AndroidX): only the members the app calls. There is no
// cast device: the cast state is always NO_DEVICES_AVAILABLE (1) and there is never a session.
package com.google.android.gms.cast.framework;

public class CastOptions {
    private final String receiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public static final class Builder {
        private String receiverApplicationId;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId);
        }
    }
}
