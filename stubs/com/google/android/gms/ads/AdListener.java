// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads 17.x, not served here): only the
// members the app calls; nothing is ever loaded or shown.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
