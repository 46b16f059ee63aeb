/*
 * Shared base for the page fragments: it holds the page listener, the bottom padding and the
 * animation timings that subclasses use for their fades. onAttach takes the timings from
 * AnimationConfig and falls back to the platform's short, medium and long animation times when
 * none are available. setListener stores the listener and padding, notifyListener reports the
 * start of a load, and two helpers choose and recognise the list layout, which is a grid on
 * landscape tablets and a single column otherwise. The nested interfaces define how pages report
 * state and user actions to their host.
 */
package com.brivevio.caster.hqcp.addtoplaylist;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;

/**
 * Base Fragment
 */

public abstract class PageFragment extends Fragment {

    /**
     * Receives all page events; it stays null until setListener runs, so callers check it first.
     */
    protected Listener listener;
    protected int bottomPadding;
    /**
     * Stays null if onAttach returned early on a null context; subclasses read shortDuration from
     * it for their fades.
     */
    protected AnimationConfig.Timings animDurations;

    public interface Callback {

        void onDone();
    }

    /**
     * Carries a state byte: LoadablePageFragment passes its pageType, and ViewPagerFragment treats
     * 0 as ready.
     */
    public interface ByteCallback {

        void onStateChanged(byte state);
    }

    public boolean isReady() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context == null) {
            // if the context is null there's not much we can do
            return;
        }

        Context appContext = context.getApplicationContext();
        // Timings are taken from AnimationConfig only when the application object is an
        // ExtendedApp; otherwise any timings from an earlier attach are kept.
        if (appContext instanceof ExtendedApp) {
            ExtendedApp base = (ExtendedApp)appContext;
            animDurations = AnimationConfig.getInstance().getTimings();
        }

        // Reached when the lookup above was skipped or returned null and no earlier value exists;
        // the platform values are in milliseconds.
        if (animDurations == null) {
            // fall back to the system animation durations
            Resources res = context.getResources();
            animDurations = new AnimationConfig.Timings();
            animDurations.shortDuration = res.getInteger(android.R.integer.config_shortAnimTime);
            animDurations.mediumDuration = res.getInteger(android.R.integer.config_mediumAnimTime);
            animDurations.longDuration = res.getInteger(android.R.integer.config_longAnimTime);
        }
    }

    /**
     * Only stores both values; LoadablePageFragment overrides it to also start loading.
     */
    public void setListener(Listener listener, int bottomPadding) {

        this.bottomPadding = bottomPadding;
        this.listener = listener;
    }

    /**
     * Reports a load start, and is silently skipped when no listener is set.
     */
    protected void notifyListener() {

        if (listener != null) {
            listener.onLoadStarted();
        }
    }

    /**
     * True only when the manager and resources are non-null, the manager is a GridLayoutManager,
     * the screen is in landscape and the isTablet flag is set.
     */
    protected boolean isGridLayoutActive(LinearLayoutManager layoutManager, Resources resources) {

        return layoutManager != null && resources != null &&
                layoutManager instanceof android.support.v7.widget.GridLayoutManager &&
                resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                resources.getBoolean(R.bool.isTablet);
    }

    /**
     * Returns a grid on landscape tablets and a vertical list otherwise; a null context yields
     * null, so callers must check. Example: a landscape tablet without isExtraLarge gets a
     * two-column grid, while the same device in portrait gets a LinearLayoutManager.
     */
    protected LinearLayoutManager createLayoutManager(Context context) {

        if (context != null) {
            Resources res = context.getResources();
            boolean isTablet = res.getBoolean(R.bool.isTablet);
            boolean isExtraLarge = res.getBoolean(R.bool.isExtraLarge);
            boolean isLandscape = res.getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape && isTablet) {
                // 3 columns on extra large screens, otherwise 2
                return new android.support.v7.widget.GridLayoutManager(
                        context, isExtraLarge ? 3 : 2);
            } else {
                return new LinearLayoutManager(context);
            }
        }

        return null;
    }

    /**
     * Implemented by the host. Pages call these methods to report loading, selection, edits and
     * item actions, and use the three boolean methods to ask the host before they act.
     */
    public interface Listener {

        void onLoadStarted();
        void onSectionSelected(FeedJson.ViewState newState);
        void onGroupSelected(FeedJson.Section section);
        void onItemSelected(FeedJson.MediaItem item);
        void onItemAction(FeedJson.MediaItem item, final ScreenUtils.ViewBounds itemBounds);
        void onItemMoved(FeedJson.MediaItem from, FeedJson.MediaItem to);
        void onItemUpdated(FeedJson.MediaItem item, String title, String description, byte mode);
        void onVimeoAlbumSelected(VimeoJsonParser.AlbumEntry entry);
        void onVimeoItemAction(VimeoJsonParser.AlbumEntry album, FeedJson.MediaItem item);
        void onVimeoItemUpdated(VimeoJsonParser.AlbumEntry album, String title, String description);
        void onVimeoGroupSelected(VimeoJsonParser.GroupDetails details);
        void onVimeoListSelected(VimeoJsonParser.UserProfile profile);
        void onQueryChanged(String query);
        void onItemsAction(FeedJson.MediaItem[] items, FeedJson.MediaItem target,
                           final ScreenUtils.ViewBounds itemBounds);
        void onRefreshed();
        void onItemRemoved(FeedJson.MediaItem item);
        void onItemAlternateAction(FeedJson.MediaItem item, final ScreenUtils.ViewBounds itemBounds);
        void onMessage(String message);
        void onItemsAlternateAction(FeedJson.MediaItem[] items, FeedJson.MediaItem target,
                                    final ScreenUtils.ViewBounds itemBounds);
        boolean canHandleGroup(VimeoJsonParser.GroupDetails details);
        boolean canHandleList(VimeoJsonParser.UserProfile profile);
        void onClear();
        void onItemAdded(FeedJson.MediaItem item);
        void onVimeoGroupChanged(VimeoJsonParser.GroupDetails details);
        void onVimeoListChanged(VimeoJsonParser.UserProfile profile);
        void onTitleChanged(String title);
        void onItemShown(FeedJson.MediaItem item);
        void onItemHidden(FeedJson.MediaItem item);
        void onItemFocused(FeedJson.MediaItem mediaItem);
        boolean isItemEnabled(FeedJson.MediaItem item);
        void onItemPinned(FeedJson.MediaItem mediaItem);
        void onItemUnpinned(FeedJson.MediaItem mediaItem);
        void onItemLiked(FeedJson.MediaItem mediaItem);
        void onItemShared(FeedJson.MediaItem mediaItem);
        void onItemReported(FeedJson.MediaItem mediaItem);
    }
}
