// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads 17.x, not served here): only the
// members the app calls; nothing is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

/** Never loads, so isLoaded() stays false and show() does nothing. */
public final class InterstitialAd {
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        // no ad is loaded, so onAdLoaded is never called
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
