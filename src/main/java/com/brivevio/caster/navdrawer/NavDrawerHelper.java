/*
 * Builds and drives the navigation drawer: setupNavDrawer fills the header image from the shared
 * playback state, sizes it, refreshes the mini media control and attaches a NavMenuAdapter whose
 * item taps come back to onNavItemSelected. A tap closes the drawer, then either starts billing
 * for the purchase item or, for any other item that differs from the current screen, posts a
 * delayed launch through DelayedNavigator and NavigationCallback into launchActivity. The header
 * image and launchPlayer both choose a player screen from the PlaybackState2 singleton's state
 * byte. The drawer methods look up views by id in the activity and do nothing when those views are
 * absent.
 */
package com.brivevio.caster.navdrawer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.cloud.CloudBrowserActivity;
import com.brivevio.caster.files.FileBrowserActivity;
import com.brivevio.caster.gallery.GalleryBrowserActivity;
import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.images.LocalImageViewerActivity;
import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.localnetwork.NetworkBrowserActivity;
import com.brivevio.caster.music.MusicBrowserActivity;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.settings.SettingsActivity;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.ui.media.MiniMediaControlView;
import com.brivevio.caster.ui.util.SupportRecyclerView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.videos.VideoBrowserActivity;
import com.brivevio.caster.videos.player.VideoPlayerActivity;
import com.brivevio.caster.vimeo.VimeoActivity;
import com.brivevio.caster.vimeo.player.VimeoPlayerActivity;
import com.brivevio.caster.youtube.YouTubeActivity;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;

/*
---------------
Navigation Drawer Helper

A collection of primary helper methods for interacting with the views below.
 */
public final class NavDrawerHelper {

    /**
     * Maps a menu type byte to its title string and vector icon, and keeps the type on the item so
     * taps and the selected-row check can compare it with the screen's navigation type. Only 0 to
     * 9 and 11 have a case, so 10 or any other value returns null; NavMenuViewHolder.bind skips a
     * null item.
     */
    static MenuItem createMenuItem(final Resources resources,
                                   final byte type) {
        switch (type) {
            case 0:
                return new MenuItem(type, resources.getString(R.string.home),
                        R.drawable.vector_home);

            case 1:
                return new MenuItem(type, resources.getString(R.string.home_item_music),
                        R.drawable.vector_audio);

            case 2:
                return new MenuItem(type, resources.getString(R.string.videos),
                        R.drawable.vector_video);

            case 3:
                return new MenuItem(type, resources.getString(R.string.home_item_youtube),
                        R.drawable.vector_youtube);

            case 4:
                return new MenuItem(type, resources.getString(R.string.home_item_vimeo),
                        R.drawable.vector_vimeo);

            case 5:
                return new MenuItem(type, resources.getString(R.string.home_item_gallery),
                        R.drawable.vector_image);

            case 6:
                return new MenuItem(type, resources.getString(R.string.home_item_dlna),
                        R.drawable.vector_network);

            case 7:
                return new MenuItem(type, resources.getString(R.string.home_item_cloud),
                        R.drawable.vector_cloud);

            case 8:
                return new MenuItem(type, resources.getString(R.string.purchase_license),
                        R.drawable.vector_purchase);

            case 9:
                return new MenuItem(type, resources.getString(R.string.settings),
                        R.drawable.vector_settings);

            case 11:
                return new MenuItem(type, resources.getString(R.string.file_browser),
                        R.drawable.vector_folder);

            default:
                return null;
        }
    }

    /**
     * Reports false rather than failing when the activity has no drawer root or drawer panel.
     */
    public static boolean isDrawerOpen(@NonNull final Activity activity) {
        final DrawerLayout drawerRoot = (DrawerLayout) activity.findViewById(R.id.activity_with_drawer_root);
        final RelativeLayout navDrawer = (RelativeLayout) activity.findViewById(R.id.activity_nav_drawer);

        return (drawerRoot != null) && (navDrawer != null) && drawerRoot.isDrawerOpen(navDrawer);
    }

    /**
     * Closes the drawer only if it is open; with either view missing it does nothing.
     */
    public static void closeDrawer(@NonNull final Activity activity) {
        final DrawerLayout drawerRoot = (DrawerLayout) activity.findViewById(R.id.activity_with_drawer_root);
        final RelativeLayout navDrawer = (RelativeLayout) activity.findViewById(R.id.activity_nav_drawer);

        if ((drawerRoot != null) && (navDrawer != null) && drawerRoot.isDrawerOpen(navDrawer)) {
            drawerRoot.closeDrawer(navDrawer);
        }

    }

    /**
     * Must run after the activity's content view holds the drawer views. navigationType is the
     * current screen's menu type, used both to highlight that row and, on a tap, to skip
     * relaunching the current screen. Calling it again builds a new adapter and re-reads playback
     * state, while the header image tag keeps an unchanged cover from being loaded twice.
     */
    public static void setupNavDrawer(@NonNull final Activity activity,
                                      final boolean statusBarCompat,
                                      final byte navigationType) {
        final RelativeLayout navDrawer = (RelativeLayout) activity.findViewById(R.id.activity_nav_drawer);

        if (navDrawer != null) {
            final ImageView headerImage = (ImageView) navDrawer.findViewById(R.id.nav_header_image);
            final SupportRecyclerView recyclerMenu = (SupportRecyclerView) navDrawer.findViewById(R.id.nav_recyclerview);
            final Resources resources = activity.getResources();

            // apply padding so our primary nav content will always be inset properly
            if (statusBarCompat) {
                // statusBarCompat requires the activity to be a BaseActivity; any other activity
                // fails this cast.
                final BaseActivity baseActivity = (BaseActivity) activity;

                // Top padding equals the status bar height and bottom padding the navigation bar
                // height, so drawer content sits between the system bars.
                navDrawer.setPadding(0, baseActivity.getStatusBarHeight(), 0,
                        baseActivity.getNavigationBarHeight());

            }

            // ensure we have everything setup
            if ((headerImage != null) && (recyclerMenu != null)) {
                // The title and URL are read from the notification package's PlaybackState2, while
                // the state byte and active flag are read from the playback2 one.
                String coverImage = com.brivevio.caster.notification.PlaybackState2.getInstance().getTitle();
                final String coverUrl;
                final boolean stateActive;
                final boolean isAudioState;
                final RelativeLayout.LayoutParams headerImageParams;

                // if we have a music album we will want to load and show the album art
                if (PlaybackState2.getInstance().getState() == 3) {
                    int albumId;

                    try {
                        // In state 3 the title is expected to hold a numeric album id, e.g. "42"
                        // parses to 42 and is swapped for that album's art string; a non-numeric
                        // title throws NumberFormatException, and the catch, like any failure of
                        // the lookup, leaves the title as the cover.
                        albumId = Integer.parseInt(coverImage);
                        coverImage = MusicLibrary.getInstance().getAlbumArtById(activity, albumId);
                    } catch (final Exception ex) {
                        // keep the original cover should the lookup fail
                    }

                } // end if statement

                coverUrl = com.brivevio.caster.notification.PlaybackState2.getInstance().getUrl();
                stateActive = PlaybackState2.getInstance().isActive();

                // determine if we should square or widen our header image
                isAudioState = PlaybackState2.getInstance().getState() == 3;

                // during active playback show the image if there is a cover
                if (stateActive) {
                    // Tapping the header opens the player that getPlayerClass picks for the
                    // current state.
                    headerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            NavDrawerHelper.launchPlayer(activity);
                        }
                    });

                    // The image only shows when both the cover and the URL are present; if either
                    // is null it is hidden, though the click listener stays attached.
                    if ((coverImage != null) && (coverUrl != null)) {
                        headerImage.setVisibility(View.VISIBLE);

                        // The tag remembers the last loaded cover, so re-running setup with the
                        // same cover skips the animated reload; a new cover replaces the tag
                        // before loading. Hiding the image does not clear the tag.
                        if ((headerImage.getTag() == null) || (!headerImage.getTag().equals(coverImage))) {
                            headerImage.setTag(coverImage);
                            new ImageLoader(activity)
                                    .loadAnimated(coverImage, headerImage, false);

                        } // end if

                    } else {
                        headerImage.setVisibility(View.GONE);
                    } // end if

                } else {
                    headerImage.setVisibility(View.GONE);
                } // end if

                // now take care of the header image size
                headerImageParams = (RelativeLayout.LayoutParams) headerImage.getLayoutParams();

                // Audio gets a centred 92 dp square with a 16 dp top margin; every other state
                // gets a full-width 190 dp banner with no margin. The centre rule is removed
                // because the same params object is reused, so an earlier audio layout would
                // otherwise keep it.
                if (isAudioState) {
                    headerImageParams.height = headerImageParams.width = ScreenUtils.dpToPx(resources, 92);
                    headerImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    headerImageParams.topMargin = ScreenUtils.dpToPx(resources, 16);
                } else {
                    headerImageParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    headerImageParams.height = ScreenUtils.dpToPx(resources, 190);
                    headerImageParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    headerImageParams.topMargin = 0;
                } // end if / else

                // assign our layout params
                headerImage.setLayoutParams(headerImageParams);

                // now update our momentary media control
                updateMediaControl(activity);

                // our adapter that supplies content for our menu list
                final NavMenuAdapter navMenuAdapter = new NavMenuAdapter(activity, new NavMenuAdapter.ItemSelectListener() {
                    @Override
                    public void onItemSelected(final byte selectedType) {
                        NavDrawerHelper.onNavItemSelected(activity, selectedType, navigationType);
                    }

                }, navigationType);

                recyclerMenu.setLayoutManager(new LinearLayoutManager(activity));
                // A new adapter is built on each setup, so the purchase row reflects the licence
                // state at that moment.
                recyclerMenu.setAdapter(navMenuAdapter);
            } // end if

        } // end if

    } // end method setupNavDrawer()

    /**
     * Asks the mini media control, if the activity has one, to redraw from the current media
     * state.
     */
    public static void updateMediaControl(@NonNull final Activity activity) {
        final MiniMediaControlView mediaControl = (MiniMediaControlView) activity.findViewById(R.id.nav_media_control);

        if (mediaControl != null) {
            mediaControl.setCurrentMediaState();
        }

    }

    /**
     * Starts the target screen, then finishes the current one when finishAfter is nonzero; a null
     * target does nothing.
     */
    private static void launchActivity(@NonNull final Activity activity,
                                       final Class<?> target,
                                       final byte finishAfter) {
        if (target != null) {
            final Intent intent = new Intent(activity, target);
            activity.startActivity(intent);

            // determine if the current activity needs to finish
            if (finishAfter != 0) {
                activity.finish();
            }

        } // end target != null

    } // end method launchActivity()

    /**
     * Opens the player for the current playback state; when getPlayerClass returns null, e.g. for
     * state 0, nothing starts.
     */
    public static void launchPlayer(@NonNull final Activity activity) {
        final Class<?> playerClass = getPlayerClass();

        if (playerClass != null) {
            final Intent intent = new Intent(activity, playerClass);

            // start the player
            activity.startActivity(intent);
        }

    }

    /**
     * Maps the playback state byte to a player screen: 4, 5, 2 and 3 select the YouTube, Vimeo,
     * video and music players, 1 selects an image viewer, and any other value returns null.
     */
    private static Class<?> getPlayerClass() {
        final byte state = PlaybackState2.getInstance().getState();

        if (state == 4) {
            return YouTubePlayerActivity.class;
        } else if (state == 5) {
            return VimeoPlayerActivity.class;
        } else if (state == 2) {
            return VideoPlayerActivity.class;
        } else if (state == 3) {
            return MusicPlayerActivity.class;
        } else if (state == 1) {
            // For state 1 the gallery loading flag decides between the remote and the local image
            // viewer.
            if (GalleryState.getInstance().isLoading()) {
                return RemoteImageViewerActivity.class;
            } else {
                return LocalImageViewerActivity.class;
            }

        }

        return null;
    }

    /**
     * setupNavDrawer's listener passes the tapped item's type as navigationType and the drawer's
     * current screen type as itemSelectedType. The switch therefore picks the tapped screen, and
     * the current type becomes the finish flag. Example: on the music browser (1), tapping Videos
     * (2) builds VideoBrowserActivity; 100 ms later it starts and the music browser finishes
     * because 1 is nonzero. From Home (0) the same tap leaves Home on the back stack.
     */
    private static void onNavItemSelected(@NonNull final Activity activity,
                                          final byte navigationType,
                                          final byte itemSelectedType) {
        // close the drawer if opened
        final DrawerLayout drawerRoot = (DrawerLayout) activity.findViewById(R.id.activity_with_drawer_root);
        final RelativeLayout navDrawer = (RelativeLayout) activity.findViewById(R.id.activity_nav_drawer);

        // The drawer starts closing before any launch is posted, so the new screen starts after
        // the close has begun.
        if ((drawerRoot != null) && (navDrawer != null) && drawerRoot.isDrawerOpen(navDrawer)) {
            drawerRoot.closeDrawer(navDrawer);
        }

        // the purchase item starts billing, any other item opens its screen unless it is the current one
        if (navigationType == 8) {
            ((BaseActivity) activity).bindBillingService();
        } else if (navigationType != itemSelectedType) {
            // A type without a case, such as 10, leaves target null and nothing is posted.
            Class<?> target = null;

            switch (navigationType) {
                case 0:
                    target = HomeActivity.class;
                    break;

                case 1:
                    target = MusicBrowserActivity.class;
                    break;

                case 2:
                    target = VideoBrowserActivity.class;
                    break;

                case 3:
                    target = YouTubeActivity.class;
                    break;

                case 4:
                    target = VimeoActivity.class;
                    break;

                case 5:
                    target = GalleryBrowserActivity.class;
                    break;

                case 6:
                    target = NetworkBrowserActivity.class;
                    break;

                case 7:
                    target = CloudBrowserActivity.class;
                    break;

                case 11:
                    target = FileBrowserActivity.class;
                    break;

                case 9:
                    target = SettingsActivity.class;
                    break;
            }

            if (target != null) {
                // The Handler binds to the calling thread's looper, the UI thread for a tap, so
                // the launch runs there too.
                final DelayedNavigator navigator = new DelayedNavigator(new Handler(), activity,
                        itemSelectedType, target, new NavigationCallback() {
                    @Override
                    public void onNavigate(@NonNull Activity activity, Class<?> targetClass,
                                           byte slideAway) {
                        launchActivity(activity, targetClass, slideAway);

                    }
                });

                navigator.dispatch();

            } // end target != null

        } // end if / else

    } // end method onNavItemSelected()

    /**
     * Holds one pending navigation and posts it to the handler with a fixed 100 ms delay; the
     * activity reference is kept until the post runs.
     */
    private static final class DelayedNavigator {

        private final Handler handler;
        private final Activity activity;
        private final byte finishAfter;
        private final Class<?> targetClass;
        private final NavigationCallback callback;
        private final int delayMillis;

        DelayedNavigator(final Handler handler,
                         final Activity activity,
                         final byte finishActivity,
                         final Class<?> targetActivity,
                         final NavigationCallback navCallback) {
            this.handler = handler;
            this.activity = activity;
            finishAfter = finishActivity;
            targetClass = targetActivity;
            callback = navCallback;
            delayMillis = 100;
        }

        public void dispatch() {
            // Without a target or handler nothing is posted; a null callback still posts, but the
            // run then does nothing.
            if ((targetClass != null) && (handler != null)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onNavigate(activity, targetClass, finishAfter);
                        } // end if

                    }

                }, delayMillis);

            } // end if

        } // end method dispatch()

    } // end class DelayedNavigator

    /**
     * Receives the delayed launch; flyAway carries the finish flag that launchActivity checks for
     * nonzero.
     */
    private interface NavigationCallback {

        void onNavigate(final Activity activity,
                        final Class<?> targetActivity,
                        final byte flyAway);

    }

    /**
     * Row data for the drawer list, set once in the constructor. iconRes is package-private and
     * read by NavMenuViewHolder, while type and title are public.
     */
    public static final class MenuItem {

        final int iconRes;
        public final byte type;
        public final String title;

        MenuItem(final byte itemType,
                 final String itemTitle,
                 final int itemIconRes) {
            type = itemType;
            title = itemTitle;
            iconRes = itemIconRes;
        }
    }

}
