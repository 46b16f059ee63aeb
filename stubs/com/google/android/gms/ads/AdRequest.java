// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads 17.x, not served here): only the
// members the app calls; nothing is ever loaded or shown.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
