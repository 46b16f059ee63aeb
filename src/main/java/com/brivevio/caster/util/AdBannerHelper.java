package com.brivevio.caster.util;

import android.content.Context;
import android.widget.LinearLayout;

import com.brivevio.caster.base.ExtendedApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * creates ad banners to be displayed on desired activities
 */
public class AdBannerHelper {


    public static String empty() {
        return "";
    }

    /**
     * adds a banner to the given layout unless the app is licensed.
     *
     * @param context context used to create the banner
     * @param ad_view layout that receives the banner
     * @return the created banner, null if none was created
     */
    public static AdView createBanner(Context context, LinearLayout ad_view) {
        AdView adView;
        if (ad_view != null && context != null && !"release".equals("debug")) {
            if (!((ExtendedApp)context.getApplicationContext()).isLicensed()) {
                adView = new AdView(context);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);
                ad_view.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                return adView;
            }

        }
        return null;
    }
}
