/*
 * Fetches the signed-in user's profile and builds a BrandedUser whose branding repeats the user's
 * name, bio and portrait. The branding colour is then taken from the downloaded portrait. run does
 * the request and the download on whatever thread executes it, then posts the result to handler,
 * so callback.onLoaded runs on that handler's thread. Nothing is posted when the request yields no
 * profile.
 */
package com.brivevio.caster.vimeo.thumbs;

import android.content.Context;
import android.os.Handler;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson.ChannelInfo;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ThumbnailHelper.IconInfo;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.vimeo.api.VimeoRequestLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.BrandedUser;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.ResultPage;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser.UserProfile;

import java.io.File;

/**
 * Loads the signed-in user (/me) and the banner colour of the profile picture, then hands the
 * branded user to the callback on the handler's thread. Nothing is reported when no user loads.
 */
public class ThumbLoader implements Runnable {

    public interface ThumbCallback {
        void onLoaded(SettingsStore store, BrandedUser user);
    }

    private final SettingsStore store;
    private final Context context;
    private final Handler handler;
    private final ThumbCallback callback;

    public ThumbLoader(SettingsStore store, Context context, Handler handler, ThumbCallback callback) {
        this.store = store;
        // Only the application context is kept, which is what the ExtendedApp cast in run relies
        // on.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        final VimeoRequestLoader loader = new VimeoRequestLoader(context);
        // operation 0 is the signed-in user's details
        loader.prepareRequest(store, (byte) 0, null, null, null, true);
        final ResultPage results = VimeoRequestLoader.fetch(context, store, loader.getRequest(), null, "20", null);

        // Returning here means the callback gets no call at all when no user profile comes back.
        if (results == null || results.userProfiles == null || results.userProfiles.length <= 0
                || results.userProfiles[0] == null) {
            return;
        }

        final UserProfile user = results.userProfiles[0];
        final BrandedUser set = new BrandedUser();
        set.user = user;
        set.branding = new ChannelInfo();
        set.branding.id = user.id;
        set.branding.title = user.name;
        set.branding.description = user.bio;
        // portraitLarge is preferred; both banners get the same URL, so tablet and phone show the
        // same picture.
        set.branding.tabletBanner = user.portraitLarge != null ? user.portraitLarge : user.portrait;
        set.branding.mobileBanner = set.branding.tabletBanner;

        // The defaults of negative_grey and a dark scheme stay unless both the download and the
        // colour analysis below succeed.
        set.branding.profileColor = ViewUtils.resolveColor(context.getResources(), R.color.negative_grey);
        set.branding.profileSchemeIsDark = true;
        if (set.branding.tabletBanner != null && set.branding.tabletBanner.length() > 0) {
            try {
                final File dir = new File(context.getExternalCacheDir(), "img");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The cache file is named by the URL's hashCode, so the same portrait URL maps to
                // the same file on every run.
                final File target = new File(dir, String.valueOf(set.branding.tabletBanner.hashCode()));
                final File download = ImageLoader.downloadToFile(((ExtendedApp) context).getHttpClient(),
                        set.branding.tabletBanner, target);
                if (download != null) {
                    final IconInfo icon = ThumbnailHelper.getIconInfo(context, "vimeo", download.getAbsolutePath(), (byte) 0);
                    if (icon != null) {
                        set.branding.profileColor = icon.average;
                        // The scheme counts as dark only when the icon's iconBase is 0; any other
                        // value makes it light.
                        set.branding.profileSchemeIsDark = icon.iconBase == 0;
                    }
                }
            } catch (Exception e) {
                // the default colour stays
            }
        }

        // The result is posted, not delivered directly, so that the callback runs on the handler's
        // looper thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onLoaded(store, set);
                }
            }
        });
    }
}
