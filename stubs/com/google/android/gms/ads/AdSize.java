// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads 17.x, not served here): only the
// members the app calls; nothing is ever loaded or shown.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
