// Stand-in for Google Cast (com.google.android.gms:play-services-cast / play-services-cast-framework; the
// support-library 16.x line is not served, 18.x needs AndroidX): only the members the app calls. There is no
// cast device: the cast state is always NO_DEVICES_AVAILABLE (1) and there is never a session.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.support.v7.app.MediaRouteButton;

/** The overlay introducing the cast button; this stand-in shows nothing. */
public interface IntroductoryOverlay {

    void show();

    void remove();

    class Builder {
        private final Activity activity;
        private final MediaRouteButton button;
        private int titleText;
        private int buttonText;

        public Builder(Activity activity, MediaRouteButton button) {
            this.activity = activity;
            this.button = button;
        }

        public Builder setTitleText(int stringRes) {
            titleText = stringRes;
            return this;
        }

        public Builder setButtonText(int stringRes) {
            buttonText = stringRes;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay() {
                @Override
                public void show() {
                }

                @Override
                public void remove() {
                }
            };
        }
    }
}
