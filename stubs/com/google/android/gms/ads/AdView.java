// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads 17.x, not served here): only the
// members the app calls; nothing is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

/** An empty banner view: it loads no ad and takes no space. */
public final class AdView extends ViewGroup {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        // no ad is loaded
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
