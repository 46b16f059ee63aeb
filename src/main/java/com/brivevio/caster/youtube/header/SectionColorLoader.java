package com.brivevio.caster.youtube.header;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.brivevio.caster.R;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.animconfig.ThumbnailCache;
import com.brivevio.caster.animconfig.ThumbnailCache.ThumbnailEntry;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ThumbnailHelper.IconInfo;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.youtube.api.YouTubeParser.ChannelBundle;
import com.brivevio.caster.youtube.api.YouTubeParser.IdFilters;
import com.brivevio.caster.youtube.api.YouTubeParser.ResultPage;
import com.brivevio.caster.youtube.feed.YouTubeLoader;

/**
 * Loads color and branding info for a channel section theme.
 */
public class SectionColorLoader implements Runnable {
    // context
    private final Context context;

    // channel id
    private final String sectionId;

    // account settings
    private final SettingsStore account;

    // handler ref
    private final Handler handler;

    // callback
    private final LoadCallback callback;

    // request config
    private final IdFilters requestConfig;

    /**
     *
     * @param context Current context.
     * @param channelId Selected channel id.
     * @param callback Load callback.
     */
    public SectionColorLoader(@NonNull final Context context, @NonNull final String channelId,
            final SettingsStore account, @NonNull final LoadCallback callback) {
        this.context = context;
        sectionId = channelId;
        this.account = account;
        this.callback = callback;
        // Bound to the main looper, so the callback runs on the main thread whichever thread calls
        // run().
        handler = new Handler(Looper.getMainLooper());

        // request config
        requestConfig = ((ExtendedApp) context.getApplicationContext()).getIdFilters();
    }

    /**
     * Runs the requests one after another and waits for each. First it fetches one channel item
     * for branding and color, then up to 50 sections or activities. When the branding says
     * sections exist but none come back, it switches to activities and fetches again. The callback
     * is posted only when the branding and the second fetch are both non-null; otherwise nothing
     * is reported.
     */
    @Override
    public void run() {
        // loader
        final YouTubeLoader loader = new YouTubeLoader(context, null);

        // setup
        loader.load(account, (byte) 6, sectionId,
                8, null, null, true,
                requestConfig, false, null, null);

        // channel request
        ResultPage result = YouTubeLoader.fetchResult(context, account,
                loader.getRequest(), null, "1", requestConfig);

        // branding bundle
        final ChannelBundle bundle = new ChannelBundle();

        // set branding if present
        if(result != null && result.results != null && result.results.length > 0) {
            // set branding
            bundle.branding = result.results[0].channelInfo;

            // update url
            if(bundle.branding != null) {
                // selected thumb url
                String thumbUrl;

                // cleared once a usable color is parsed
                boolean needsColorCheck = true;

                // have color?
                if(bundle.branding.profileColorRaw != null && bundle.branding.profileColorRaw.length() > 0 &&
                        !bundle.branding.profileColorRaw.equals("#000000")) {
                    // get icon info and set
                    try {
                        // "#000000" and empty values count as no color. A parse failure keeps
                        // needsColorCheck set, so the color falls back to the one cached from the
                        // thumbnail. The thumbnail is the tablet image only on tablets where that
                        // URL is non-empty. hasAlpha is true exactly when the matched iconBase is
                        // 0.
                        bundle.branding.profileColor = Color.parseColor(bundle.branding.profileColorRaw);

                        // calc icon for section
                        IconInfo iconInfo = ThumbnailHelper
                                .matchIconForColor(bundle.branding.profileColor);

                        // store
                        bundle.branding.profileSchemeIsDark = iconInfo.iconBase == 0;

                        // set needs check
                        needsColorCheck = false;
                    } catch (IllegalArgumentException ignored) {}
                }

                // determine whether to use portrait or land
                thumbUrl = context.getResources()
                        .getBoolean(R.bool.isTablet)
                        && bundle.branding.tabletBanner != null && bundle.branding.tabletBanner.length() > 0 ?
                        bundle.branding.tabletBanner : bundle.branding.mobileBanner;

                // load color info without any sort of bitmask
                if(needsColorCheck) {
                    // store cached
                    final ThumbnailEntry entry = ThumbnailCache.getInstance()
                            .loadThumbnail(context, (byte) 4, sectionId, thumbUrl,
                                    ViewUtils.getColorCompat(context, R.color.primary_red), false);

                    // store cached color info
                    bundle.branding.profileColor = entry.color;

                    // update has alpha
                    bundle.branding.profileSchemeIsDark = entry.hasAlpha;
                }

                // set branding fetch type
                if(bundle.branding.showBrowseView) {
                    // set section loader
                    loader.load(account, (byte) 6, sectionId,
                            20, null, null, true, requestConfig,
                            false, null, null);
                } else {
                    // set activities loader
                    loader.load(account, (byte) 6, sectionId,
                            23, null, null, true, requestConfig,
                            false, null, null);
                }

                // fetch bundle, request 50 more
                ResultPage aux = YouTubeLoader.fetchResult(context, account,
                        loader.getRequest(), null, "50", requestConfig);

                // update bundle
                if(aux != null) {
                    // store section result
                    bundle.results = aux;

                    // retry fetch if list empty
                    if(bundle.branding.showBrowseView && (aux.sections == null ||
                            aux.sections.length == 0)) {
                        // update section state
                        bundle.branding.showBrowseView = false;

                        // retry grab of activities
                        // load
                        loader.load(account, (byte) 6, sectionId,
                                23, null, null, true, requestConfig,
                                false, null, null);

                        // exec
                        aux = YouTubeLoader.fetchResult(context, account,
                                loader.getRequest(), null, "50", requestConfig);

                        // update
                        bundle.activities = aux.activities;
                    } else {
                        // update section or activity dep. on branding flag state
                        if(bundle.branding.showBrowseView) {
                            // Only one of sectionResults or activityResults is filled, chosen by
                            // hasSections.
                            bundle.sections = aux.sections;
                        } else {
                            bundle.activities = aux.activities;
                        }
                    }

                    // fire load results
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // hasMore is always passed as true.
                            callback.onLoaded(account, sectionId, bundle, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Invoked on the main thread through the handler.
     */
    public interface LoadCallback {
        /**
         * Called when the load is complete.
         * @param bundle Loaded data. Branding info is guaranteed to exist.
         */
        void onLoaded(SettingsStore preference, String channelId, ChannelBundle bundle, boolean hasMore);
    }
}
