/*
 * Runs the full-screen video screen: an artwork header, media controls, a list of upcoming
 * playlist items and a SurfaceView that shows local playback through a VideoPlayer. onCreate sets
 * up the window and its shared-element transitions, reads the video source, the intent extras and
 * the saved state, and builds playlistItems. Every lookup indexes that array with
 * app.getVideoIndex(). onResume or onDataReady then calls resumePlaybackIfNeeded, which reaches
 * loadCurrentItem; its first run calls showSearchKeyboard, which animates the views in and starts
 * playback through resumeAt, startPlayback, the background OrientationDetector, attachSurface and
 * VideoPlayer.loadMedia. Player callbacks in playerListener, cast mode changes and the onMedia*
 * control events then update the shared flags (playing, playbackSwitching, controlsOverlayed) and
 * the controls. Leaving the screen goes from onBackPressed through initAds to showAdView, which
 * chooses between a shared-element return and a plain finish.
 */
package com.brivevio.caster.videos.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.playback.VideoCommands;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.viewholders.BaseViewHolder;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.services.audio.AudioPlayerService;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.animation.GroupAnimation;
import com.brivevio.caster.ui.cast.CastButton;
import com.brivevio.caster.ui.media.MediaControlView;
import com.brivevio.caster.ui.slideinviews.SlideInRecyclerView;
import com.brivevio.caster.ui.views.ContinuePlaybackView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.SwitchableImageView;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.notification.PlaybackState2;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.adapters.MediaListAdapter;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.videos.VideoQuery.Resolution;
import com.brivevio.caster.videos.VideoQuery.VideoEntry;
import com.brivevio.caster.videos.player.engine.VideoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Implements MediaControlViewEventListener; resetIfQueue registers this activity on the controls
 * view, which is how the onMedia* callbacks near the end of the class are reached.
 */
public class VideoPlayerActivity extends BaseActivity implements MediaControlView.MediaControlViewEventListener {

    /**
     * Request codes that onActivityResult1 compares alongside the literal codes 1001 to 1004; the
     * queue manager, add media and general settings codes all lead to the same
     * onRestoreQueueRequested call.
     */
    private static final int QUEUE_MANAGER_REQUEST_CODE = 1011;
    private static final int ADD_MEDIA_REQUEST_CODE = 1012;
    private static final int GENERAL_SETTINGS_REQUEST_CODE = 1013;
    private static final int IGNORE_SERVICE_CALL = 1040;
    private static final int REQUEST_GENERAL_SETTINGS = 1054;

    /**
     * Set on the surface parent in attachSurface, so tapping the video area brings the hidden
     * controls back through showPurchaseError.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPurchaseError();
        }
    };

    // listens for offset changes to animate the collapsing media head
    private final AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int value) {
            // Registered only in portrait by showSearchKeyboard; offset events are ignored until
            // controlsAnimated is true, that is, until the entrance animation has been set up.
            if (controlsAnimated) {
                // AppBarLayout reports 0 when fully expanded and negative offsets while
                // collapsing, so the absolute value is the distance scrolled.
                int input = Math.abs(value);

                // reference any unassigned views
                if (collapsedBackground == null || backButton == null || continuePlaybackView == null) {
                    collapsedBackground = findViewById(R.id.video_player_collapsed_container_background);
                    backButton = (IconView) findViewById(R.id.activity_back_button);
                    continuePlaybackView = (ContinuePlaybackView) findViewById(R.id.video_player_continue_playback);
                }

                if (collapsedBackground == null || backButton == null) {
                    return;
                }

                if (input > 0) {
                    // update the alpha of the toolbar background
                    float alpha = (float) (input) / (float)(appBarLayout.getTotalScrollRange());
                    scrollFraction = alpha;

                    // only change the visibility when the view is currently hidden
                    if (collapsedBackground.getVisibility() == ImageView.GONE) {
                        collapsedBackground.setVisibility(ImageView.VISIBLE);
                    }

                    collapsedBackground.setAlpha(alpha);

                    // Scrolling the header while playing locally brings the top buttons back and
                    // restarts the auto-hide timer.
                    if (!CastSession.getInstance().isCasting()) {
                        showPurchaseError();
                    }

                    // The continue-playback prompt moves at under half the scroll speed, e.g. 220
                    // px scrolled moves it by 100 px.
                    continuePlaybackView.setTranslationY((float)input / 2.2f);
                } else {
                    // Fully expanded again: the prompt returns to its place, the collapsed
                    // background is removed and the back button is restored to full opacity with
                    // its icon.
                    continuePlaybackView.setTranslationY(0f);
                    collapsedBackground.setVisibility(ImageView.GONE);
                    backButton.setAlpha(1f);
                    backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, true);
                }
            }
        }
    };

    /**
     * Set true by enableTranslucentStatus once the player reports a duration, and false by
     * unregisterReceivers when playback ends or stops.
     */
    private boolean playing = false;
    /**
     * Set by registerReceivers and cleared by updateOrientation; onCreate and applyStatusBarColor
     * read it for the background and status bar colour.
     */
    private boolean inFullscreen;
    /**
     * Set by openSection while a new item is being started; while it is set, verifyPurchase
     * ignores resolution results and counts them in switchRetryCount.
     */
    private boolean playbackSwitching = false;
    private int switchRetryCount = 0;

    /**
     * Filled by onPause when local playback was running, and consumed by resumePlaybackIfNeeded to
     * offer the continue-playback prompt.
     */
    private boolean seekOnResume;
    private long resumePosition;

    /**
     * Restored from saved state and overridden by the intent extra of the same name; written back
     * in onSaveInstanceState.
     */
    private String usbVideoFolder = "";
    private String proxyType = "";
    /**
     * Makes resumePlaybackIfNeeded run only once per resume, whichever of onResume or onDataReady
     * comes first; onPause clears it.
     */
    private boolean resumed = false;

    /**
     * Set by the "operation" extra equal to 1, or by startPlayback and onMediaPlay. It is passed
     * to app.prepareMedia, and it makes showSearchKeyboard start from position 0 instead of the
     * stored position.
     */
    private boolean startedFromOperation = false;
    /**
     * Source value from app.getVideoSource(); 1 and 2 select dedicated playlist builders and queue
     * lookups, while 0, 3 and 4 use the generic media list.
     */
    private byte sourceType3;
    /**
     * True once resetIfQueue has run, so onDataReady does not initialise the controls a second
     * time.
     */
    private boolean transitionDone = false;
    private boolean launchedFromShare = false;
    /**
     * Set by notifyCastConnected(true) to "not casting"; registerReceivers uses it to size the
     * portrait toolbar and choose immersive flags.
     */
    private boolean fullscreenPreferred = false;
    /**
     * True when the portrait video plays in the overlaid fullscreen container; attachSurface,
     * detachSurface and the show/hide animations pick their views from it.
     */
    private boolean controlsOverlayed;
    /**
     * These two describe the current item for showAdView: either a numeric id held as text, or a
     * path-like key compared as a string.
     */
    private boolean usesNumericId;
    private String sourceKey;
    /**
     * Set at the end of showSearchKeyboard, so the entrance animation and the automatic start of
     * playback happen only once per activity instance.
     */
    private boolean controlsAnimated = false;
    /**
     * The playlist shown on this screen, indexed by app.getVideoIndex(); rebuilt by
     * bindSearchListeners.
     */
    private MediaItem[] playlistItems;

    private ImageLoader artworkLoader;
    /**
     * -1 until the first artwork bitmap arrives, then alternates between 0 and 1 in showBitmap.
     */
    private byte artworkFlip = -1;
    private float scrollFraction;

    private View collapsedBackground;
    private IconView backButton;

    // pending auto-hide of the player controls
    private boolean hideControlsPending;
    /**
     * Set to the current time when showUpdateView is called again while a hide is already
     * scheduled; the runnable then reschedules instead of hiding.
     */
    private long hideControlsStartTime;

    // the playlist items without the current one
    private MediaItem[] upcomingItems;
    /**
     * 0 or 1, saved across recreation. computeLayoutBounds gives the landscape playlist card full
     * height for 0 and a 52dp strip for 1.
     */
    private byte playlistDisplayState;
    private ContinuePlaybackView continuePlaybackView;
    private Runnable hideControlsRunnable;

    private MediaListAdapter playlistAdapter;
    /**
     * Last header state given to setPlaylistState; clearSearchTerm passes it to each new adapter
     * so a rebuilt list starts in the same state.
     */
    private boolean playlistPaused;

    /**
     * Created by attachSurface and set to null by detachSurface, so each attach after a detach
     * builds a fresh surface.
     */
    private SurfaceView surfaceView;

    private VideoPlayer playbackController = new VideoPlayer();

    @Override
    public void onActivityResult1(int requestCode, Intent data) {
        // Dispatches on the request code alone; data is read only for code 1002, where its "data"
        // extra must hold a Resolution. Codes not listed are ignored.
        if (requestCode == 1001) {
            enableTranslucentStatus();
        } else if (requestCode == 1003) {
            onConnectivityChanged();
        } else if (requestCode == 1002) {
            Resolution requestedResolution = (Resolution) data.getSerializableExtra("data");
            verifyPurchase(requestedResolution);
        } else if (requestCode == 1004) {
            applyElevation();
            unregisterReceivers();
        } else if (requestCode == QUEUE_MANAGER_REQUEST_CODE) {
            onRestoreQueueRequested();
        } else if (requestCode == ADD_MEDIA_REQUEST_CODE) {
            onRestoreQueueRequested();
        } else if (requestCode == GENERAL_SETTINGS_REQUEST_CODE) {
            onRestoreQueueRequested();
        } else if (requestCode == IGNORE_SERVICE_CALL) {
            setPlaylistState(true, true);
        } else if (requestCode == REQUEST_GENERAL_SETTINGS) {
            finish();
        }
    }

    private void bindSearchListeners() {
        // Chooses the playlist builder from sourceType3: 2 and 1 have their own builders, 0, 3 and
        // 4 use app.getMediaList(), and any other value leaves playlistItems as it was.
        if (sourceType3 != 0 && sourceType3 != 3 && sourceType3 != 4) {
            if (sourceType3 == 2) {
                playlistItems = app.buildVideoPlaylist();
            } else if (sourceType3 == 1) {
                playlistItems = app.buildLibraryVideoPlaylist(this);
            }
        } else {
            playlistItems = app.getMediaList();
        }
    }

    private void notifyCastConnected(boolean b) {
        // Only a true argument updates fullscreenPreferred; both paths then re-apply the window
        // mode through registerReceivers.
        if (b) {
            fullscreenPreferred = !CastSession.getInstance().isCasting();
        }

        registerReceivers();
    }

    private void updateOrientation() {
        // Leaves fullscreen: it clears the window flag and removes only the fullscreen and
        // hide-navigation bits from the current UI visibility, keeping any other bits that are
        // set.
        inFullscreen = false;
        disableTranslucentStatus();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int uiOptions = window.getDecorView().getSystemUiVisibility()
                & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // the sticky immersive flag exists since KitKat
        int newUiOptions = (Build.VERSION.SDK_INT >= 19 ? uiOptions & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : uiOptions)
                & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION & ~View.SYSTEM_UI_FLAG_FULLSCREEN;

        window.getDecorView().setSystemUiVisibility(newUiOptions);
    }

    private void registerReceivers() {
        // Applies the window mode for the current orientation. It sets inFullscreen true first,
        // and only the landscape casting path clears it again (through updateOrientation).
        final Window window = getWindow();

        inFullscreen = true;

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        boolean showLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (showLandscape) {
            if (CastSession.getInstance().isCasting()) {
                // While casting there is no local video to fill the screen, so the system bars
                // stay visible.
                updateOrientation();
            } else {
                disableTranslucentStatus();
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // hide the status and navigation bars
                if (Build.VERSION.SDK_INT >= 19) {
                    // The sticky immersive flag makes bars that the user swipes in hide again by
                    // themselves, instead of ending immersive mode.
                    int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    window.getDecorView().setSystemUiVisibility(uiFlags);
                } else {
                    // Before KitKat there is no sticky immersive mode, so the navigation bar is
                    // hidden only until the next touch.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= 19) {
                CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.video_player_collapsing_toolbar);

                if (collapsingToolbarLayout != null) {
                    // Portrait sizing follows fullscreenPreferred: a 80dp minimum toolbar height
                    // and 16dp top pad when preferred, 60dp and 2dp otherwise.
                    int height = dipToPx(fullscreenPreferred ? 80 : 60);
                    collapsingToolbarLayout.setMinimumHeight(height);
                }

                View pad = findViewById(R.id.video_player_top_pad);

                if (pad != null) {
                    int dipValue = dipToPx(fullscreenPreferred ? 16 : 2);
                    pad.getLayoutParams().height = dipValue;
                }

                // Without the preference the status bar is shown again; with it, the window is
                // fullscreen but still laid out stably under sticky immersive flags.
                if (!fullscreenPreferred) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    window.getDecorView().setSystemUiVisibility(uiFlags);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        // The window feature has to be requested before setContentView, and the window and
        // transition setup in the next two calls also runs before the layout is set, so the layout
        // is already in place when super.onCreate runs.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        hideRestoreQueue();
        pauseBottomFragment();

        setContentView(R.layout.activity_video_player);
        super.onCreate(state);

        notifyCastConnected(true);

        playbackController.setListener(playerListener);

        sourceType3 = app.getVideoSource();

        // Any source other than 2 has shuffle mode 1 turned back to 0 before the playlist is
        // built.
        if (sourceType3 != 2) {
            if (app.getShuffleMode() == 1) {
                app.setShuffleMode((byte) 0);
            }
        }

        bindSearchListeners();

        Intent startingIntent = getIntent();

        if (startingIntent.hasExtra("launchedViaShare")) {
            launchedFromShare = true;
        }

        // The extra defaults to 0, and only the value 1 changes behaviour: it marks the start as
        // an explicit operation and, on recreation, resets the notification playback state instead
        // of restoring folder and proxy.
        byte operation = 0;

        if (startingIntent.hasExtra("operation")) {
            operation = startingIntent.getByteExtra("operation", (byte) 0);
        }

        if (operation == 1) {
            startedFromOperation = true;
        }

        if (state != null) {
            playlistDisplayState = state.getByte("current_playlist_display_state");

            if (operation != 1) {
                usbVideoFolder = state.getString("usb_video_folder");
                proxyType = state.getString("proxy_type");

                // When recreated while the app is still playing, the header is shown unpaused and
                // the controls are switched to the playing layout immediately, without waiting for
                // a player callback.
                if (app.isPlaybackActive()) {
                    setPlaylistState(false, false);
                    enableTranslucentStatus();
                }
            } else {
                PlaybackState2.getInstance().reset();
            }
        } else {
            // A fresh start always opens with the full-height playlist layout.
            playlistDisplayState = 0;
        }

        // handle any incoming provider type
        if (startingIntent.hasExtra("usb_video_folder")) {
            usbVideoFolder = startingIntent.getStringExtra("usb_video_folder");
        }

        if (startingIntent.hasExtra("proxy_type")) {
            proxyType = startingIntent.getStringExtra("proxy_type");
        }

        // consume the intent
        setIntent(new Intent());

        // Without storage permission the controls are initialised later by onDataReady, which
        // checks transitionDone.
        if (GeneralUtils.hasStoragePermission(this)) {
            resetIfQueue();
        }

        applyStatusBarColor();

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.video_player_coordinator_layout);

        if (coordinatorLayout != null) {
            // White behind the normal layout, transparent once registerReceivers has marked the
            // window as fullscreen.
            coordinatorLayout.setBackgroundColor(!inFullscreen ? Color.WHITE : Color.TRANSPARENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the current folder, proxy and display state; onCreate restores them, and intent
        // extras then take precedence.
        savedInstanceState.putString("usb_video_folder", usbVideoFolder);
        savedInstanceState.putString("proxy_type", proxyType);
        savedInstanceState.putByte("current_playlist_display_state", playlistDisplayState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The resumed check stops a second run when onDataReady has already started playback for
        // this resume.
        if (GeneralUtils.hasStoragePermission(this) && !resumed) {
            resumePlaybackIfNeeded();
        }
    }

    @Override
    protected void onDataReady() {
        // Covers the case where onCreate skipped resetIfQueue because storage permission was
        // missing.
        if (!transitionDone) {
            resetIfQueue();
        }

        if (!resumed) {
            resumePlaybackIfNeeded();
        }
    }

    private void resumePlaybackIfNeeded() {
        // Set before any work, so a re-entrant onResume or onDataReady call does nothing.
        resumed = true;

        bindSearchListeners();

        // tryStartPlayback is always evaluated first, so a running playback state is restarted
        // even for share or operation launches; the rest of this method is skipped only when it
        // returned true and neither flag is set.
        boolean shareChecked = tryStartPlayback() && !launchedFromShare && !startedFromOperation;

        if (!shareChecked) {
            // useReset is true below API 21 or when setting 104 is off. In that case the current
            // item is loaded here, because the enter-transition callback in pauseBottomFragment,
            // which would otherwise load it, does not run.
            boolean useReset = !(Build.VERSION.SDK_INT >= 21 && app.isSettingEnabled(104));
            VideoEntry entry = app.getVideoEntry();

            loadSourceArtwork(entry);

            if (entry == null || useReset) {
                loadCurrentItem(false, true, true, true);
            }

            // Offers the position recorded by onPause, then clears it so later resumes without new
            // playback show no prompt.
            if (seekOnResume) {
                showContinuePlayback(resumePosition);
                resumePosition = 0;
                seekOnResume = false;
            }
        }
    }

    private void showContinuePlayback(final long position) {
        // Shows nothing when the prompt view or the current item is missing; the position is
        // captured by the click listener.
        final ContinuePlaybackView continueView = (ContinuePlaybackView) findViewById(R.id.video_player_continue_playback);
        final MediaItem item = getCurrentItem();

        if (continueView != null && item != null) {

            continueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While casting the tap only dismisses the prompt; local playback resumes at
                    // the captured position only when not casting.
                    if (!CastSession.getInstance().isCasting()) {
                        resumeAt(position);
                    }

                    continueView.hide();
                }
            });

            continueView.setMediaTitle(item.displayName);
            continueView.show();
        }
    }

    private void applyStatusBarColor() {
        // Only the fullscreen layout gets a transparent status bar, and only on API 21 and later,
        // where setStatusBarColor exists.
        if (inFullscreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    getWindow().setStatusBarColor(Color.TRANSPARENT);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    private boolean tryStartPlayback() {
        // Reads the playback2 PlaybackState2, a different class from the imported notification
        // PlaybackState2 used elsewhere in this activity.
        byte currentState = com.brivevio.caster.playback2.PlaybackState2.getInstance().getState();

        // Any state other than 0 and 2 restarts playback through the no-argument startPlayback and
        // reports true to resumePlaybackIfNeeded.
        if (currentState != 2 && currentState != 0) {
            startPlayback();
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        // Cleared so the next onResume runs resumePlaybackIfNeeded again.
        resumed = false;

        super.onPause();

        // Local playback state is kept only when not casting; a casting session keeps its own
        // playback and surface.
        if (!CastSession.getInstance().isCasting()) {
            if (playing) {
                seekOnResume = true;

                PlaybackState2 state = PlaybackState2.getInstance();
                // The value read from the state object is stored as the position that the
                // continue-playback prompt will offer after the next resume.
                int millis = (int) state.getDurationMillis();
                resumePosition = millis;
            }

            // The player and surface are released on every pause, so playback after a resume
            // always goes through startPlayback again.
            detachSurface();
        }

        releaseResources();
    }

    @Override
    public void onBackPressed() {
        // On API 21 and later, when app.isSettingEnabled(104) is true, the exit is animated by
        // initAds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && app.isSettingEnabled(104)) {
            initAds();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCastModeChanged(int newMode, int oldMode) {
        // Repeated notifications of the same mode are ignored, and mode 3 only drops the local
        // surface when something was playing; every other change rebuilds the screen for the new
        // mode.
        if (newMode != oldMode && newMode != 3) {
            CardView playlistContainer = (CardView)findViewById(R.id.video_player_playlist_container);
            final SwitchableImageView video = (SwitchableImageView) findViewById(R.id.video_player_current_image);
            // Null when there is no playlist or the stored index is past its end; the image and
            // playback hand-off below then do nothing.
            final MediaItem item = playlistItems != null && app.getVideoIndex() < playlistItems.length ? playlistItems[app.getVideoIndex()] : null;

            video.setVisibility(RelativeLayout.VISIBLE);
            showItemImage(item, video);

            if (playlistContainer != null) {
                // The floating playlist card is shown only in mode 4.
                playlistContainer.setVisibility(newMode == 4 ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
            }

            if (newMode == 4) {
                // show the playlist container card view
                onUpdateDownload();

                if (playlistContainer != null) {
                    Resources resources = getResources();
                    // Bounds come back as width, height, x and y; the card is lifted 4dp above the
                    // computed y.
                    int[] dimensions = computeLayoutBounds(playlistDisplayState, resources, ScreenUtils.getScreenSize(this));
                    int landscapeSpacing = ScreenUtils.dpToPx(resources, 2);

                    ViewUtils.styleCard(playlistContainer, landscapeSpacing, Color.WHITE, 4f);

                    playlistContainer.getLayoutParams().width = dimensions[0];
                    playlistContainer.getLayoutParams().height = dimensions[1];

                    playlistContainer.setX(dimensions[2]);
                    playlistContainer.setY(dimensions[3] - dipToPx(4));
                }

                final ContinuePlaybackView continueView = (ContinuePlaybackView) findViewById(R.id.video_player_continue_playback);

                if (continueView != null) {
                    continueView.setVisibility(View.GONE);
                }

                // Captured before the local surface is detached; when true, the app is told to
                // play the same index starting at the state's seconds value.
                boolean playWhenReady = playing;

                detachSurface();

                if (item != null) {
                    if (playWhenReady) {
                        app.playWithStartOffset(app.getVideoIndex(), (long) PlaybackState2.getInstance().getDurationSeconds());
                    }

                    // Clears the stored milliseconds after the hand-off, so a later resume offers
                    // no stale position.
                    PlaybackState2.getInstance().setDurationMillis(0L);
                }

                notifyCastConnected(true);

                // The artwork fades in and then the top controls are shown again through
                // showPurchaseError.
                Animations.alpha(video, 0, 1, new Animations.AnimationEventListener() {
                    @Override
                    public void onAnimationFinished() {
                        showPurchaseError();
                    }
                }, animationTimings.mediumDuration, animationTimings);
            } else {
                // Read once here so the continue prompt set up below resumes at this value even if
                // the state changes before the tap.
                final long durationMillis = PlaybackState2.getInstance().getDurationMillis();
                // Outside mode 4 the artwork stays visible only when nothing is playing.
                video.setVisibility(!playing ? RelativeLayout.VISIBLE : RelativeLayout.GONE);

                // cancel the media notification if on screen
                MediaNotificationManager.getInstance().cancelNotification(this);

                if (playing) {
                    final ContinuePlaybackView continueView = (ContinuePlaybackView) findViewById(R.id.video_player_continue_playback);
                    final MediaItem currentItem = getCurrentItem();

                    if (continueView != null && currentItem != null) {
                        continueView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!CastSession.getInstance().isCasting()) {
                                    resumeAt(durationMillis);
                                }

                                continueView.hide();
                            }
                        });

                        continueView.setMediaTitle(currentItem.displayName);
                        continueView.show();
                    }
                }

                // False keeps the current fullscreenPreferred and only re-applies the window mode.
                notifyCastConnected(false);
            }

            // Both branches reload the current item's image without rebuilding the list, then
            // re-apply the window flags for the new mode.
            loadCurrentItem(false, false, true, false);

            registerReceivers();
        } else if (newMode == 3) {
            if (playing) {
                detachSurface();
            }
        }
    }

    private void releaseResources() {
        // Called at the end of every onPause: the adapter, the artwork image and the background
        // loader release their resources.
        if (playlistAdapter != null) {
            playlistAdapter.release();
        }

        SwitchableImageView imageView = (SwitchableImageView)findViewById(R.id.video_player_current_image);

        if (imageView != null) {
            imageView.flush();
        }

        if (artworkLoader != null) {
            artworkLoader.release();
        }
    }

    private void initAds() {
        // Exit animation used on API 21+ when setting 104 is enabled; the fullscreen flag is
        // cleared first so the status bar is back before the return transition.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.video_player_bottom_container);
        final SwitchableImageView switchableImageView = (SwitchableImageView) findViewById(R.id.video_player_current_image);
        final ImageView backButton = (ImageView) findViewById(R.id.activity_back_button);
        final MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.activity_media_route_button);

        // While casting the remote playback continues, so only local playback is torn down.
        if (!CastSession.getInstance().isCasting()) {
            detachSurface();
        }

        // slide the views out before finishing
        if (bottomLayout != null && switchableImageView != null && backButton != null && mediaRouteButton != null) {
            switchableImageView.setAlpha(1);
            switchableImageView.setVisibility(SwitchableImageView.VISIBLE);

            // find the height
            int screenSize[] = ScreenUtils.getScreenSize(this, getWindowManager());
            int orientation = getResources().getConfiguration().orientation;
            boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            float target = (float) screenSize[1];
            // Half the medium duration, e.g. 400 ms becomes 200 ms, keeping the exit quick.
            int duration = Math.round(animationTimings.mediumDuration / 2f);

            GroupAnimation groupAnimation = new GroupAnimation(duration, new Animations.AnimationEventListener() {

                @Override
                public void onAnimationFinished() {
                    showAdView();
                }
            }, animationTimings);

            groupAnimation.setCurrentView(backButton);
            groupAnimation.alpha(1f, 0f);

            groupAnimation.setCurrentView(mediaRouteButton);
            groupAnimation.alpha(1f, 0f);

            groupAnimation.setCurrentView(bottomLayout);
            // Slides to a y equal to the screen height, i.e. fully off the bottom edge.
            groupAnimation.y(bottomLayout.getY(), target);

            if (!landscape) {
                final SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.video_player_recyclerview);
                final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.video_player_coordinator_layout);

                if (recyclerView != null) {
                    groupAnimation.setCurrentView(recyclerView);
                    groupAnimation.y(recyclerView.getY(), target);
                }

                if (coordinatorLayout != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)coordinatorLayout.getLayoutParams();
                    // RelativeLayout treats an anchor of 0 as no anchor, so this clears the
                    // coordinator layout's ABOVE rule while the views below it slide away.
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                    coordinatorLayout.setLayoutParams(layoutParams);
                }
            }

            // The floating playlist card only exists as a visible element in landscape while
            // casting, so only then does it slide out too.
            if (CastSession.getInstance().isCasting() && landscape) {
                CardView playlistContainer = (CardView)findViewById(R.id.video_player_playlist_container);

                if (playlistContainer != null) {
                    groupAnimation.setCurrentView(playlistContainer);
                    groupAnimation.y(playlistContainer.getY(), target);
                }
            }

            groupAnimation.play();
        } else {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showAdView() {
        // Chooses between the shared-element return transition and a plain finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean changed = false;
            VideoEntry currentVideo = app.getVideoEntry();

            // A return transition is attempted only when an entry with a video exists, the header
            // is not scrolled, and the entry's index equals the current screen orientation;
            // otherwise the screen counts as changed.
            if (currentVideo != null && currentVideo.video != null && scrollFraction <= 0 && currentVideo.index == getScreenOrientation()) {
                // sourceKey was set by loadCurrentItem, either as a numeric id in text form or as
                // a string key.
                if (usesNumericId) {
                    boolean invalid = false;
                    long id;

                    try {
                        id = Long.parseLong(sourceKey);
                    } catch (Exception e) {
                        invalid = true;
                        id = -1;
                    }

                    // A sourceKey that does not parse as a long always counts as changed. A parsed
                    // id is compared with video.videoId.
                    changed = invalid || currentVideo.video.videoId != id;
                } else {
                    // With a string key, a missing path or key leaves changed false, so the return
                    // transition is still used.
                    if (currentVideo.video.path != null && sourceKey != null) {
                        changed = !currentVideo.video.path.equals(sourceKey);
                    }
                }
            } else {
                changed = true;
            }

            if (changed) {
                // the shared element no longer matches, finish without a transition
                app.setVideoEntry(null);
                finish();
            } else {
                finishAfterTransition();
            }
        } else {
            finish();
        }
    }

    private void applyElevation() {
        // Controls are disabled until enableTranslucentStatus re-enables them once the new item
        // reports its duration.
        stepVolume(true);

        // For source 2 while casting, the playlist and the upcoming list are rebuilt from current
        // data before the item is reloaded.
        if (sourceType3 == 2 && CastSession.getInstance().isCasting()) {
            bindSearchListeners();
            clearSearchTerm();
        }

        // Reloads the item with the header in the paused state, a rebuilt list and a refreshed
        // image.
        loadCurrentItem(true, true, true, true);
    }

    private void enableTranslucentStatus() {
        // Runs when the player reports a duration (and for code 1001 or recreation during
        // playback): marks playback as running and ends the switching phase that openSection
        // started.
        playing = true;
        playbackSwitching = false;

        setPlaylistState(false, true);

        stepVolume(false);
        onRestoreQueueRequested();

        MediaControlView controls = (MediaControlView) findViewById(R.id.video_player_controls);
        controls.setPlaying(true);
        controls.setPaused(false);
        // Progress restarts at 0 and the duration comes from the state's getPositionSeconds(), the
        // value onDurationChanged filled through setPositionMillis.
        controls.setMediaProgress(0, false);

        // setup progress
        PlaybackState2 state = PlaybackState2.getInstance();
        controls.setMediaDuration(state.getPositionSeconds());

        // setup surface
        if (surfaceView != null) {
            // The surface was created black in attachSurface; making it transparent lets the video
            // frames show through.
            surfaceView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void verifyPurchase(Resolution requestedResolution3) {
        // Results arriving while an item is being switched are ignored and counted. Example: five
        // ignored calls leave the count at 5, the sixth sets it back to 0 and clears
        // playbackSwitching, so the seventh is handled.
        if (!playbackSwitching && requestedResolution3 != null) {
            setPlaylistState(false, false);
            // The header is marked unpaused and the resolution's height is passed to
            // applyCastState as the control's progress value.
            applyCastState(requestedResolution3.height);
        } else {
            switchRetryCount++;

            if (switchRetryCount > 5) {
                switchRetryCount = 0;
                playbackSwitching = false;
            }
        }
    }

    private void applyCastState(int oldHeight) {
        // Sets progress without animation; also called by the player's onProgress callback with
        // the current position.
        MediaControlView controls = (MediaControlView) findViewById(R.id.video_player_controls);
        controls.setMediaProgress(oldHeight, false);
    }

    private void unregisterReceivers() {
        // Marks playback stopped and clears the shared notification state, then re-syncs the
        // control buttons and the header from the player state.
        playing = false;

        PlaybackState2.getInstance().reset();

        onRestoreQueueRequested();
        setPlaylistState(false, true);
    }

    private void onConnectivityChanged() {
        // Checks the playback2 state: if it is not 0, the controls are re-enabled
        // (stepVolume(false)) and an error toast is shown. The header is then unpaused and app
        // playback is stopped in every case.
        if (com.brivevio.caster.playback2.PlaybackState2.getInstance().getState() != 0) {
            stepVolume(false);

            ViewUtils.showToastRes(this, R.string.video_error);
        }

        setPlaylistState(false, true);
        app.stopPlayback();
    }

    private void resetIfQueue() {
        // Marked first so onDataReady knows this setup has run.
        transitionDone = true;

        RelativeLayout backgroundRelativeLayout = (RelativeLayout) findViewById(R.id.video_player_transition_background);

        if (backgroundRelativeLayout != null) {
            try {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)backgroundRelativeLayout.getLayoutParams();
                // Pushes the transition background below the status bar; a layout whose params are
                // not RelativeLayout params throws and is left as it was.
                layoutParams.topMargin = getStatusBarHeight();
                backgroundRelativeLayout.setLayoutParams(layoutParams);
            } catch (Exception e) {
                // do nothing
            }
        }

        MediaControlView controls = (MediaControlView) findViewById(R.id.video_player_controls);

        if (controls != null) {
            controls.setMediaProgress(0, false);
            controls.setMediaDuration(0);
            controls.setEventListener(this);                    // always set the callbacks on the media control view
            int dividend = getCurrentVolume();
            int divisor = getMaxVolume();
            // Converts the system volume to a percentage, e.g. 7 of 15 gives 46.67, rounded to 47,
            // shown on a 0 to 100 scale.
            int percent = (int) Math.round(((double) dividend / (double) divisor) * 100d);
            controls.setVolume(percent, 100, false);

            PlaybackState2 state = PlaybackState2.getInstance();
            // Overwrites the zeroed duration and progress with whatever the shared playback state
            // currently holds.
            controls.setMediaDuration(state.getPositionSeconds());
            controls.setMediaProgress(state.getDurationSeconds(), false);
        }

        // Gives the back and cast buttons their elevation once the controls are set up.
        startPurchaseFlow();
    }

    private void loadSourceArtwork(VideoEntry entry) {
        // A null entry loads nothing; an entry without a usable path shows the fallback image
        // instead of loading artwork.
        if (entry != null) {
            if (entry.video != null && entry.video.path != null && entry.video.path.length() > 0) {
                onSearchTextChanged(entry.video.path);
            } else {
                // no artwork path, show the fallback image
                submitSearch();
            }
        }
    }

    private void hasApp() {
        // Copies every item except the one at the current index, e.g. five items with index 2 give
        // items 0, 1, 3 and 4; an index outside the array copies all of them.
        int total = playlistItems.length;
        int currIndex = app.getVideoIndex();
        final ArrayList<MediaItem> outputList = new ArrayList<>();

        // if it matches current item, dont add it to the array
        for (int i=0; i<total; i++) {
            if (i != currIndex) {
                outputList.add(playlistItems[i]);
            }
        }

        // populate items
        int size = outputList.size();
        upcomingItems = new MediaItem[size];

        for (int i=0; i<size; i++) {
            upcomingItems[i] = outputList.get(i);
        }
    }

    // rebuilds the upcoming list and its adapter
    private void clearSearchTerm() {
        SlideInRecyclerView recyclerView = (SlideInRecyclerView) findViewById(R.id.video_player_recyclerview);
        int hPad = dipToPx(8);

        // 8dp of padding at the top and bottom of the list.
        recyclerView.setTopPadding(hPad);
        recyclerView.setBottomPadding(hPad);

        hasApp();

        int index = app.getVideoIndex();

        // A new adapter is created only for a valid current index; otherwise the previous adapter,
        // if any, stays attached. The list is made visible either way.
        if (upcomingItems != null && playlistItems != null && index >= 0 && index < playlistItems.length) {
            MediaItem currItem = playlistItems[index];
            playlistAdapter = new MediaListAdapter(this, upcomingItems, itemClickListener, true, currItem, playlistPaused);
            recyclerView.setAdapter(playlistAdapter, new LinearLayoutManager(this), null, 0);
        }

        recyclerView.setVisibility(View.VISIBLE);
    }

    // returns width, height, x and y of the playlist container
    private int[] computeLayoutBounds(byte displayState, Resources res, int[] screenSize) {
        // verify non-null parameters and proceed
        if (res != null && screenSize != null && screenSize.length == 2) {
            // Worked cases: portrait with display state 0 gives full screen width at x 0, y at the
            // head image height, and a height of the screen minus the head image,
            // getNavBarOffset() and the navigation bar. Landscape with state 0 gives the screen
            // width minus 224dp and the nav bar width, at x 112dp, y 16dp, and loses a further
            // 40dp of height. State 1 gives a 52dp strip near the bottom. Missing resources or a
            // screen size not of length 2 return null.
            boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            // obtain playlist state
            boolean playlistDisplay = displayState == 1;

            // obtain display size / dimensions
            int screenHeight = screenSize[1];
            int screenWidth = screenSize[0];

            final int margin1 = ScreenUtils.dpToPx(res, 56);
            final int margin2 = ScreenUtils.dpToPx(res, 112);
            final int margin3 = ScreenUtils.dpToPx(res, 16);

            int targetWidth = screenWidth - ScreenUtils.dpToPx(res, 224) - getNavigationBarWidth();

            int hiddenHeightAdjustment = (int) res.getDimension(R.dimen.media_head_image_height);

            int bufferWidth = !playlistDisplay && landscape ? targetWidth : screenWidth;
            float bufferX = !playlistDisplay && landscape ? margin2 : 0;

            float bufferY = playlistDisplay ? ((float) screenHeight - getNavBarOffset() - margin1 - getNavigationBarHeight()) : landscape ? (float) margin3 : hiddenHeightAdjustment;

            int bufferHeight;

            if (displayState == 0) {
                // subtract the head image (portrait only), offsets and the navigation bar height
                bufferHeight = screenHeight - (landscape ? 0 : hiddenHeightAdjustment) - getNavBarOffset() - getNavigationBarHeight();

                if (landscape) {
                    bufferHeight -= dipToPx(40);
                }
            } else {
                bufferHeight = dipToPx(52);
            }

            return new int[] {bufferWidth, bufferHeight, (int)bufferX, (int)bufferY};
        }

        return null;
    }

    private void hideRestoreQueue() {
        Window window = getWindow();

        // When not casting, the whole UI visibility is replaced with the layout-fullscreen flag,
        // so content lays out behind the status bar from the start.
        if (!CastSession.getInstance().isCasting()) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    // shared element transitions for entering and returning
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void pauseBottomFragment() {
        // Shared-element transitions exist only from API 21; the activity's own enter, exit and
        // reenter transitions are set to null so only the shared element animates, over 300 ms
        // each way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            ChangeBounds enterTransition = new ChangeBounds();
            enterTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {}

                @Override
                public void onTransitionEnd(Transition transition) {
                    app.setTransitionPending(false);
                    // After the enter transition the item is loaded with the list rebuilt but
                    // without reloading the image, which the shared element already shows.
                    loadCurrentItem(false, true, false, true);
                }

                @Override
                public void onTransitionCancel(Transition transition) {}

                @Override
                public void onTransitionPause(Transition transition) {}

                @Override
                public void onTransitionResume(Transition transition) {}
            });
            enterTransition.setDuration(300L);
            window.setSharedElementEnterTransition(enterTransition);

            ChangeBounds exitTransition = new ChangeBounds();

            exitTransition.setDuration(300L);
            window.setSharedElementReturnTransition(exitTransition);
            window.setEnterTransition(null);
            window.setExitTransition(null);
            window.setReenterTransition(null);
        }
    }

    private void showPurchaseError() {
        final ImageView backButton = (ImageView) findViewById(R.id.activity_back_button);
        final RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.video_player_bottom_container);
        final MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.activity_media_route_button);
        final RelativeLayout topButtonsRow = (RelativeLayout) findViewById(R.id.video_player_top_buttons);

        int orientation = getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Shows the top buttons again, and the bottom controls when they lie over the video
        // (landscape or overlaid portrait).
        boolean notCasting = !CastSession.getInstance().isCasting();

        if (backButton != null && mediaRouteButton != null) {
            // A back button below full opacity means the controls were hidden or part-way through
            // hiding, so they fade in together; the auto-hide is scheduled when the fade ends, and
            // only if not casting and the player state is 2.
            if (backButton.getAlpha() < 1f) {
                GroupAnimation animation = new GroupAnimation(animationTimings.mediumDuration, (notCasting && playbackController.getState() == 2) ? new Animations.AnimationEventListener() {
                    @Override
                    public void onAnimationFinished() {
                        showUpdateView();
                    }
                } : null, animationTimings);

                topButtonsRow.setAlpha(0f);
                topButtonsRow.setVisibility(RelativeLayout.VISIBLE);
                backButton.setAlpha(0f);
                backButton.setVisibility(ImageView.VISIBLE);
                mediaRouteButton.setVisibility(MediaRouteButton.VISIBLE);

                animation.setCurrentView(topButtonsRow);
                animation.alpha(0f, 1f);

                animation.setCurrentView(backButton);

                animation.alpha(0f, 1f);

                animation.setCurrentView(mediaRouteButton);
                animation.alpha(0f, 1f);

                // In portrait without the overlay the bottom controls sit below the video and are
                // never hidden, so they are not faded here.
                if (landscape || controlsOverlayed) {
                    // the controls overlap the video
                    bottomLayout.setVisibility(RelativeLayout.VISIBLE);
                    animation.setCurrentView(bottomLayout);
                    animation.alpha(0f, 1f);
                }


                animation.play();
            } else {
                // Controls already visible are set fully opaque at once, and the auto-hide timer
                // is restarted whenever not casting.
                if (landscape || controlsOverlayed) {
                    // the controls overlap the video
                    bottomLayout.setAlpha(1f);
                    bottomLayout.setVisibility(RelativeLayout.VISIBLE);
                }

                backButton.setVisibility(ImageView.VISIBLE);
                backButton.setAlpha(1f);
                mediaRouteButton.setVisibility(MediaRouteButton.VISIBLE);
                mediaRouteButton.setAlpha(1f);
                topButtonsRow.setVisibility(RelativeLayout.VISIBLE);
                topButtonsRow.setAlpha(1f);

                if (notCasting) {
                    showUpdateView();
                }
            }
        }
    }

    private final MediaListAdapter.ItemClickListener itemClickListener = new MediaListAdapter.ItemClickListener() {

        @Override
        public void onItemClick2(int index) {
            // The tapped index refers to upcomingItems, which lacks the current item, so it is
            // mapped back to playlistItems by matching the item's path, else its uri, else its
            // label together with its kind; only the first non-null key is tried.
            if (upcomingItems != null) {
                if (index >= 0 && index < upcomingItems.length) {
                    // find the tapped item in the full playlist by path, uri or label
                    if (upcomingItems[index].path != null) {
                        int idx = setWindowTitle(upcomingItems[index].path);

                        if (playlistItems != null && idx >= 0 && idx < playlistItems.length) {
                            launchSection(idx);
                        }
                    } else if (upcomingItems[index].uri != null) {
                        int idx = indexOfUri(upcomingItems[index].uri);

                        if (playlistItems != null && idx >= 0 && idx < playlistItems.length) {
                            launchSection(idx);
                        }
                    } else if (upcomingItems[index].label != null) {
                        int idx = indexOfFile(upcomingItems[index].label, upcomingItems[index].kind);

                        if (playlistItems != null && idx >= 0 && idx < playlistItems.length) {
                            launchSection(idx);
                        }
                    }
                }
            }
        }
    };

    // hides the controls after a delay, postponed while the user interacts
    private void showUpdateView() {
        // First call posts a check 2000 ms later. A call while one is pending records the time, so
        // when the check runs it reschedules instead of hiding: e.g. calls at 0 ms and 1500 ms
        // lead to a reschedule at 2000 ms and a hide near 4000 ms if nothing else happens.
        hideControlsPending = true;

        if (hideControlsRunnable == null) {
            hideControlsStartTime = 0;
            hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    if (hideControlsPending) {
                        hideControlsRunnable = null;

                        // The controls are hidden only while the player state is 2; in any other
                        // state the runnable is dropped and nothing is rescheduled.
                        if (playbackController.getState() == 2) {
                            if (hideControlsStartTime > 0) {
                                showUpdateView();
                            } else {
                                hideUpdateView();
                            }
                        }
                    }
                }
            };

            // The Handler is tied to the calling thread's Looper, so these calls are expected on
            // the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(hideControlsRunnable, 2000L);
        } else {
            hideControlsStartTime = System.currentTimeMillis();
        }
    }

    private void onUpdateDownload() {
        // Clearing the flag makes the next scheduled check do nothing, so the controls stay
        // visible.
        hideControlsPending = false;
    }

    private void hideUpdateView() {
        final ImageView backButton = (ImageView) findViewById(R.id.activity_back_button);
        final RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.video_player_bottom_container);
        final MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.activity_media_route_button);
        final RelativeLayout topRow = (RelativeLayout) findViewById(R.id.video_player_top_buttons);

        // Fades the buttons out together; they are set to GONE only when the animation ends, and
        // the bottom controls are removed only in landscape.
        GroupAnimation groupAnimation = new GroupAnimation(animationTimings.mediumDuration, new Animations.AnimationEventListener() {
            @Override
            public void onAnimationFinished() {
                if (backButton != null) {
                    backButton.setVisibility(ImageView.GONE);
                }

                if (mediaRouteButton != null) {
                    mediaRouteButton.setVisibility(MediaRouteButton.GONE);
                }

                if (topRow != null) {
                    topRow.setVisibility(RelativeLayout.GONE);
                }

                if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    if (bottomLayout != null) {
                        bottomLayout.setVisibility(RelativeLayout.GONE);
                    }
                }
            }
        }, animationTimings);

        if (backButton != null) {
            groupAnimation.setCurrentView(backButton);
            groupAnimation.alpha(1f, 0f);
        }

        if (mediaRouteButton != null) {
            groupAnimation.setCurrentView(mediaRouteButton);
            groupAnimation.alpha(1f, 0f);
        }

        if (topRow != null) {
            groupAnimation.setCurrentView(topRow);
            groupAnimation.alpha(1f, 0f);
        }

        int orientation = getScreenOrientation();

        // The bottom controls fade along with the buttons when they overlay the video.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || controlsOverlayed) {
            groupAnimation.setCurrentView(bottomLayout);
            groupAnimation.alpha(1f, 0f);
        }

        // play the animations
        groupAnimation.play();
    }

    private void attachSurface() {
        // Audio focus is requested before the surface and player are set up.
        playbackController.requestAudioFocus(this);

        // The surface is created once per attach cycle inside the container chosen by
        // controlsOverlayed, after any old children are removed; it starts black until
        // enableTranslucentStatus makes it transparent.
        if (surfaceView == null) {
            RelativeLayout surfaceParent = (RelativeLayout) findViewById(controlsOverlayed ? R.id.video_player_portrait_fullscreen : R.id.video_player_surface_view);

            if (surfaceParent != null) {
                surfaceParent.setVisibility(RelativeLayout.VISIBLE);

                if (surfaceParent.getChildCount() > 0) {
                    surfaceParent.removeAllViews();
                }

                surfaceParent.setOnClickListener(clickListener);
                surfaceView = new SurfaceView(this);
                surfaceView.setBackgroundColor(Color.BLACK);
                surfaceParent.addView(surfaceView);
            }
        }

        bindSurface(surfaceView);
    }

    private void bindSurface(@NonNull SurfaceView surfaceView) {
        if (app != null) {
            // black window background behind the video
            ColorDrawable blackDrawable = new ColorDrawable(Color.BLACK);
            getWindow().setBackgroundDrawable(blackDrawable);

            int currentVolume = getCurrentVolume();
            int maxVolume = getMaxVolume();
            float volumeRatio = Math.round((float) currentVolume / (float) maxVolume);

            app.setVideoVolume(volumeRatio);

            // The player is opened on the surface here; the media itself is loaded afterwards by
            // the orientation callback in startPlayback.
            playbackController.openPlayer(this, surfaceView);
        }
    }

    private void detachSurface() {
        // Releases the player and removes the surface from the container picked by the current
        // controlsOverlayed, so that flag should still match the container used in attachSurface.
        if (playbackController != null) {
            playbackController.release(this);
        }

        RelativeLayout surfaceParent = (RelativeLayout) findViewById(controlsOverlayed ? R.id.video_player_portrait_fullscreen : R.id.video_player_surface_view);

        if (surfaceView != null && surfaceParent != null) {
            try {
                surfaceParent.removeView(surfaceView);
            } catch (Exception e) {
                // do nothing
            }

            surfaceParent.setVisibility(RelativeLayout.GONE);
        }

        // App-level playback is stopped too, and surfaceView is cleared so the next attachSurface
        // builds a new view.
        app.stopPlayback();

        surfaceView = null;
    }

    private MediaItem getCurrentItem() {
        // Returns null for a missing playlist or an index outside it, and callers treat null as
        // nothing to play.
        if (playlistItems != null) {
            int currentIndex = app.getVideoIndex();

            if (currentIndex >= 0 && currentIndex < playlistItems.length) {
                return playlistItems[currentIndex];
            }
        }

        return null;
    }

    // resume the current item at the desired location
    private void resumeAt(final long position) {
        // reset the times in the state object
        PlaybackState2 state = PlaybackState2.getInstance();
        state.reset();

        // Does nothing when there is no current item; otherwise playback starts at the given
        // position after the state has been reset.
        MediaItem item = getCurrentItem();

        if (item != null) {
            startPlayback(item, position);
        }
    }

    private void startPlayback(final MediaItem item, final long position) {
        // make sure the screen does not lock
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Also marks the session as started, which app.prepareMedia receives on later item loads.
        startedFromOperation = true;

        // clear any possible notification
        MediaNotificationManager.getInstance().cancelNotification(this);

        // Switches to the preferred fullscreen window mode, then drops the portrait overlay until
        // the video's orientation is known.
        notifyCastConnected(true);
        controlsOverlayed = false;

        setRestoreQueueVisible(false);

        // hide the continue playback button if needed
        ContinuePlaybackView continueView = (ContinuePlaybackView) findViewById(R.id.video_player_continue_playback);

        if (continueView != null && continueView.isVisible()) {
            continueView.hide();
        }

        if (app != null && item != null) {
            OrientationCallback orientationCallback = new OrientationCallback() {
                @Override
                public void onOrientationDetected(byte orientation) {
                    // Orientation 0 from BaseViewHolder.imageLayoutType switches portrait to the
                    // overlaid fullscreen surface. It must be set before attachSurface, which
                    // picks the surface parent from controlsOverlayed.
                    if (orientation == 0) {
                        setRestoreQueueVisible(true);
                    }

                    attachSurface();
                    app.setVideoEnabled(false);
                    playbackController.loadMedia(VideoPlayerActivity.this, item, position);
                }
            };

            // For source type 0 the video file is read in the background to find its shape; any
            // other source type is treated as orientation 1 and starts at once on this thread.
            if (item.sourceType == 0) {
                // read the video dimensions in the background first
                Executors.newSingleThreadExecutor().execute(new OrientationDetector(item, new Handler(), orientationCallback));
            } else {
                orientationCallback.onOrientationDetected((byte) 1);
            }
        }
    }

    private void setRestoreQueueVisible(boolean b) {
        // In landscape the layout is left alone and controlsOverlayed keeps its previous value.
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        controlsOverlayed = b;

        // switch between the regular layout and the portrait fullscreen surface
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.video_player_coordinator_layout);
        RelativeLayout landscapeRelativeLayout = (RelativeLayout)findViewById(R.id.video_player_surface_view);
        RelativeLayout portraitRelativeLayout = (RelativeLayout)findViewById(R.id.video_player_portrait_fullscreen);

        // true hides the coordinator and regular surface container and shows the portrait
        // fullscreen container; false does the reverse.
        coordinatorLayout.setVisibility(b ? CoordinatorLayout.GONE : CoordinatorLayout.VISIBLE);
        landscapeRelativeLayout.setVisibility(b ? RelativeLayout.GONE : RelativeLayout.VISIBLE);
        portraitRelativeLayout.setVisibility(b ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
    }

    private String getCurrentSource() {
        // Path of the current item, or null when there is no playlist, the index is out of range
        // or the item is null; onPlayerEnded passes it to app.advanceToNextKey.
        if (playlistItems != null) {
            int index = app.getVideoIndex();
            return (index >= 0 && index < playlistItems.length && playlistItems[index] != null) ? playlistItems[index].path : null;
        }

        return null;
    }


    private void showControls() {
        // reset all views and opacity
        SwitchableImageView switchableImageView = (SwitchableImageView) findViewById(R.id.video_player_current_image);

        if (switchableImageView != null) {
            switchableImageView.setVisibility(ImageView.VISIBLE);

            if (switchableImageView.getAlpha() < 1f) {
                switchableImageView.animate().alpha(1f).setDuration(300L).setInterpolator(new AccelerateInterpolator()).start();
            }
        }

        RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.video_player_bottom_container);

        if (bottomLayout != null && bottomLayout.getAlpha() < 1f) {
            bottomLayout.animate().alpha(1f).setDuration(300L).setInterpolator(new AccelerateInterpolator()).start();
        }

        app.stopPlayback();

        if (surfaceView != null) {
            surfaceView.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    protected void onVolumeChanged(int currentVolume, int maxVolume) {
        // Passes the raw volume and maximum to the controls, animated, without converting them to
        // a percentage.
        MediaControlView controlView = (MediaControlView) findViewById(R.id.video_player_controls);

        if (controlView != null) {
            controlView.setVolume(currentVolume, maxVolume, true);
        }
    }

    @Override
    protected boolean isVolumeKeyEnabled() {
        return true;
    }

    @Override
    public boolean isMediaAvailable() {
        return true;
    }

    @Override
    public boolean isModeSupported(byte type) {
        return false;
    }

    @Override
    public boolean hasPlayableQueue() {
        return false;
    }

    @Override
    public boolean canShowQueue() {
        return true;
    }

    @Override
    protected boolean isRotationLocked() {
        return true;
    }

    @Override
    protected boolean isCastEnabled() {
        return false;
    }

    @Override
    protected byte getCastMode() {
        return 0;
    }

    @Override
    protected int getCastIconRes() {
        return R.drawable.cast_button;
    }

    @Override
    protected int getCastConnectedIconRes() {
        return R.drawable.cast_connected_light;
    }

    @Override
    protected boolean supportsTranslucentBars() {
        return true;
    }

    @Override
    public boolean hasTopBar() {
        return false;
    }

    // reads the video dimensions and reports its aspect type
    private static class OrientationDetector implements Runnable {
        /**
         * Holds what the background read needs: the item whose path is read, the Handler of the
         * starting thread and the callback to report to.
         */
        private final MediaItem item;
        private final Handler handler;
        private final OrientationCallback callback;

        OrientationDetector(MediaItem item, Handler handler, OrientationCallback callback) {
            this.item = item;
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Width and height are filled only when rotation metadata is present; rotations of 90
            // or 270 swap them, e.g. 1920x1080 stored with rotation 90 becomes width 1080 and
            // height 1920.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int width = 0;
            int height = 0;
            boolean readFailed = false;

            try {
                retriever.setDataSource(item.path);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                if (rotation != null) {
                    int rotationDegrees = Integer.parseInt(rotation);
                    int x = Integer.parseInt(w);
                    int y = Integer.parseInt(h);
                    // swap the dimensions of rotated videos
                    boolean rotated = rotationDegrees == 90 || rotationDegrees == 270;
                    width = rotated ? y : x;
                    height = rotated ? x : y;
                }
            } catch (Exception e) {
                // Any failure, including unparsable metadata, leaves both dimensions at 0.
                readFailed = true;
            }

            if (!readFailed) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // do nothing
                }
            }

            // Without valid dimensions the result is 1, the same value startPlayback uses for
            // non-file sources.
            final byte orientation = width > 0 && height > 0 ? BaseViewHolder.imageLayoutType(width, height) : (byte) 1;

            // The callback runs on the Handler's thread, not on the executor thread.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onOrientationDetected(orientation);
                        }
                    }
                });
            }
        }
    }

    private interface OrientationCallback {
        /**
         * Called once with the orientation byte, on the thread that created the Handler.
         */
        void onOrientationDetected(byte orientation);
    }

    private final VideoPlayer.PlayerListener playerListener = new VideoPlayer.PlayerListener() {
        @Override
        public void onDurationChanged(long newDuration) {
            // A reported duration means the video has started: the auto-hide timer is scheduled,
            // the current item's thumb, displayName and secondary fields go into the shared state,
            // and newDuration is stored with setPositionMillis before enableTranslucentStatus
            // updates the controls.
            showUpdateView();

            if (app != null) {
                int index = app.getVideoIndex();

                if (playlistItems != null && index >= 0 && index < playlistItems.length) {
                    MediaItem item = playlistItems[index];

                    if (item != null) {
                        PlaybackState2.getInstance().setTitle(item.thumb);
                        PlaybackState2.getInstance().setUrl(item.displayName);
                        PlaybackState2.getInstance().setArtwork(item.secondary);
                        PlaybackState2.getInstance().setPositionMillis(newDuration);
                    }
                }
            }

            enableTranslucentStatus();
        }

        @Override
        public void onResumed() {
            // Buffering marks the header paused and resuming marks it unpaused, both animated.
            setPlaylistState(false, true);
        }

        @Override
        public void onBuffering() {
           setPlaylistState(true, true);
        }

        @Override
        public void onPlayerEnded(SimpleExoPlayer player) {
            MediaControlView controls = (MediaControlView) findViewById(R.id.video_player_controls);
            // needsQuit stays true unless a next item exists; unlike onMediaNext, the end of the
            // list does not wrap around to the first item.
            boolean needsQuit = true;

            controls.setPlaying(false);

            // For source 2 the playlist is rebuilt before the app advances, so the next index
            // refers to current data.
            if (sourceType3 == 2) {
                bindSearchListeners();
                clearSearchTerm();
            }

            app.advanceToNextKey(getCurrentSource(), true);

            // play the next item if possible
            if (app != null && playlistItems != null) {
                int index = app.getVideoIndex();
                int size = playlistItems.length;

                if (index >= 0 && index < size) {
                    int nextTrack = index + 1;

                    if (nextTrack < size) {
                        launchSection(nextTrack);
                        needsQuit = false;
                    }

                    // At the last item the artwork and controls come back instead of starting
                    // another video.
                    if (needsQuit) {
                        showControls();
                    }
                }
            }

            // Runs in every case, so the stopped state is applied even when a next item has just
            // been launched.
            unregisterReceivers();
        }

        @Override
        public void onStateChanged(byte state) {
            // Any state change reported by the player goes through the error and stop handling in
            // onConnectivityChanged.
            onConnectivityChanged();
        }

        @Override
        public void onProgress(int currPosition) {
            applyCastState(currPosition);
        }
    };

    private void showItemImage(MediaItem item, SwitchableImageView switchableImageView) {
        // A non-empty thumb is stored in the shared state and loaded as artwork in the background;
        // anything else, including an empty string, shows the fallback image.
        if (item != null && switchableImageView != null) {
            boolean showFallback = true;

            if (item.thumb != null && item.thumb.length() > 0) {
                PlaybackState2.getInstance().setTitle(item.thumb);

                switchableImageView.setPadding(0, 0, 0, 0);
                switchableImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                onSearchTextChanged(item.thumb);

                showFallback = false;
            }

            if (showFallback) {
                submitSearch();
            }
        }
    }

    // playback button events for the controls
    @Override
    public void onMediaPlay() {
        // Play first confirms a visible continue prompt (resuming at its position), then resumes a
        // paused local video, and otherwise starts the current index from scratch through
        // openSection.
        ContinuePlaybackView continueView = (ContinuePlaybackView) findViewById(R.id.video_player_continue_playback);

        if (continueView != null && continueView.isVisible()) {
            continueView.callOnClick();
        } else if (playing) {
            MediaControlView controlView = (MediaControlView) findViewById(R.id.video_player_controls);

            if (controlView != null) {
                controlView.setPaused(false);
            }

            VideoCommands.resume(app, playbackController);
        } else {
            startedFromOperation = true;
            openSection(app.getVideoIndex());
        }
    }

    @Override
    public void onMediaPause() {
        // The button shows paused at once, before the pause command is sent.
        MediaControlView controlView = (MediaControlView) findViewById(R.id.video_player_controls);

        if (controlView != null) {
            controlView.setPaused(true);
        }

        VideoCommands.pause(app, playbackController);
    }

    @Override
    public void onMediaPrevious() {
        // Both buttons go through resetBottomMode, which wraps around at either end of the
        // playlist.
        resetBottomMode(true);
    }

    @Override
    public void onMediaNext() {
        resetBottomMode(false);
    }

    @Override
    public void onMediaFavourite() {
        // Toggles the current item in favourites category 0 by its id; nothing changes when the
        // index is invalid, the item is null or the controls view is missing.
        int currentIndex = app.getVideoIndex();

        if (playlistItems != null && currentIndex >= 0 && currentIndex < playlistItems.length) {
            MediaItem item = playlistItems[currentIndex];

            if (item == null) {
                return;
            }

            MediaControlView controlView = (MediaControlView) findViewById(R.id.video_player_controls);

            if (controlView != null) {
                if (FavoritesStore.findById(FavoritesStore.loadEntries(this, (byte) 0, false), item.id) != null) {
                    FavoritesStore.removeById(this, (byte) 0, item.id);
                } else {
                    FavoritesStore.addEntry(this, item);
                }
            }
        }
    }

    @Override
    public void onMediaSeekTo(int progressSeconds) {
        // The seek target is in seconds, as reported by the controls.
        VideoCommands.seekTo(playbackController, progressSeconds);
    }

    @Override
    public void onMediaVolumeChanged(int newVolume) {
        setVolumeLevel(newVolume);
    }

    @Override
    public void onMediaMute() {
        setVolumeLevel(0);
    }

    @Override
    public void onMediaFullVolume() {
        setVolumeLevel(Integer.MAX_VALUE);
    }

    // loads the artwork for the given path in the background
    private void onSearchTextChanged(String filePath) {
        // Null or empty paths load nothing. The loader is created once and shared across requests;
        // each request runs on its own single-thread executor at the screen width.
        if (filePath != null && filePath.length() > 0) {
            if (artworkLoader == null) {
                artworkLoader = new ImageLoader(this);
            }

            int[] screenSize = ScreenUtils.getScreenSize(this, getWindowManager());
            ArtworkLoader runnable = new ArtworkLoader(artworkLoader, this, filePath, screenSize[0]);
            Executors.newSingleThreadExecutor().execute(runnable);
        }
    }

    // shows the fallback video image
    private void submitSearch() {
        final SwitchableImageView switchableImageView = (SwitchableImageView)findViewById(R.id.video_player_current_image);
        // Fallback image padding is 64dp in landscape and 32dp in portrait, centred on black.
        int dipPadding = dipToPx(getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE ? 64 : 32);

        switchableImageView.setPadding(dipPadding, dipPadding, dipPadding, dipPadding);
        switchableImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        switchableImageView.setBackgroundColor(Color.BLACK);
        switchableImageView.setImageResource(R.drawable.video_large);

        // find the height
        int screenSize[] = ScreenUtils.getScreenSize(this, getWindowManager());
        IconView backButton = (IconView)findViewById(R.id.activity_back_button);
        boolean landscape = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;

        backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, true);

        Resources resources = getResources();

        // Portrait uses the header image height; landscape passes -1 instead.
        int height = landscape ? -1 : (int)resources.getDimension(R.dimen.media_head_image_height);

        switchableImageView.groupSetLayoutParams(screenSize[0], height);
    }

    private void showBitmap(Bitmap bitmap) {
        // Null bitmaps from a failed fetch are ignored. The first bitmap swaps in with slideUp
        // true and every later one with false, while artworkFlip alternates between 0 and 1.
        if (bitmap != null) {
            boolean slideUp;

            if (artworkFlip == -1) {
                artworkFlip = 0;
                slideUp = true;
            } else {
                if (artworkFlip == 0) {
                    artworkFlip = 1;
                } else {
                    artworkFlip = 0;
                }

                slideUp = false;
            }

            SwitchableImageView switchableImageView = (SwitchableImageView)findViewById(R.id.video_player_current_image);

            // set the padding to zero and the scale type to center-crop
            switchableImageView.setPadding(0, 0, 0, 0);
            switchableImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Sizes the view from the bitmap's layout type: type 2 becomes a square of the
            // screen's height (landscape) or width (portrait); type 0 in landscape takes 40% of
            // the width left by the nav bar minus 16dp, e.g. 1920 px and 48 px give 768 - 48 =
            // 720; other types in portrait use the header image height.
            byte aspect = BaseViewHolder.imageLayoutType(bitmap.getWidth(), bitmap.getHeight());
            Resources resources = getResources();
            int[] screenSize = ScreenUtils.getScreenSize(this, getWindowManager());
            int width = screenSize[0];
            int height = screenSize[1];
            boolean landscape = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;

            if (aspect == 2) {
                if (landscape) {
                    width = height;
                } else {
                    height = width;
                }
            } else if (aspect == 0) {
                if (landscape) {
                    width = Math.round((width - getNavigationBarWidth()) * .4f) - dipToPx(16);
                }
            } else if (!landscape) {
                height = (int)resources.getDimension(R.dimen.media_head_image_height);
            }

            switchableImageView.groupSetLayoutParams(width, height);
            switchableImageView.swapImage(bitmap, !slideUp, animationTimings.mediumDuration);
        }
    }

    private void setPlaylistState(boolean playlistPaused, boolean animate) {
        // Stored so that adapters created later start in the same header state.
        this.playlistPaused = playlistPaused;

        if (playlistAdapter != null) {
            playlistAdapter.updateHeader(playlistPaused, animate);
        }
    }

    private void onRestoreQueueRequested() {
        MediaControlView controls = (MediaControlView) findViewById(R.id.video_player_controls);

        if (controls == null) {
            return;
        }

        // Locally, states 2 and 3 show as started and state 3 also as paused; while casting, the
        // app's video-enabled and playback-active flags are used instead.
        if (!CastSession.getInstance().isCasting()) {
            byte state = playbackController.getState();
            boolean started = state == 2 || state == 3;
            controls.setPlaying(started);
            controls.setPaused(state == 3);
        } else {
            controls.setPaused(app.isVideoEnabled());
            controls.setPlaying(app.isPlaybackActive());
        }
    }

    private void stepVolume(boolean transparent) {
        MediaControlView controls = (MediaControlView) findViewById(R.id.video_player_controls);

        if (controls == null) {
            return;
        }

        // true disables the controls and false enables them.
        controls.setControlsEnabled(!transparent);
    }

    // moves to the previous or next item, wrapping around the playlist
    private void resetBottomMode(boolean skippedBack) {
        // Example with four items: going back from index 0 gives 3, going forward from 3 gives 0;
        // the result goes to launchSection.
        int index = app.getVideoIndex();
        int size = playlistItems.length;
        index = skippedBack ? index - 1 : index + 1;

        if (skippedBack && index < 0) {
            // wrap to end
            index = size - 1;
        } else if (!skippedBack) {
            if (index >= size) {
                // wrap to beginning
                index = 0;
            }
        }

        launchSection(index);
    }

    private void openSection(int sectionIndex) {
        // A playback2 state of 3 means the audio service's player is released before a video is
        // started.
        if (com.brivevio.caster.playback2.PlaybackState2.getInstance().getState() == 3) {
            AudioPlayerService service = app.getAudioService();

            if (service != null) {
                service.releasePlayer();
            }
        }

        // ignore calls to service until playback has started
        playbackSwitching = true;
        switchRetryCount = 0;
        PlaybackState2.getInstance().reset();

        updateBottomLayout();

        if (!CastSession.getInstance().isCasting()) {
            int index = app.playLibraryIndex(sectionIndex);

            // When app.playLibraryIndex returns -1, the current item is played locally from the
            // start.
            if (index == -1) {
                int currentIndex = app.getVideoIndex();

                if (playlistItems != null && currentIndex >= 0 && currentIndex < playlistItems.length) {
                    startPlayback(playlistItems[currentIndex], 0L);
                }
            }
        } else {
            app.playIndex(sectionIndex);
        }

        // Controls stay disabled and the item is reloaded until the player reports a duration.
        applyElevation();
    }

    private void launchSection(int sectionIndex) {
        // Sources 0, 3 and 4 go straight to openSection. Sources 2 and 1 look up items that have a
        // label in the app's queue or library by kind and label and hand them to launchPlayer;
        // items without a label go through openSection. Other source values and out-of-range
        // indexes do nothing.
        if (sourceType3 != 0 && sourceType3 != 3 && sourceType3 != 4) {
            if (sourceType3 == 2) {
                if (playlistItems != null && playlistItems.length > 0 && sectionIndex >= 0 && sectionIndex < playlistItems.length) {
                    if (playlistItems[sectionIndex].label != null) {
                        int currIndex = app.findQueueIndex(playlistItems[sectionIndex].kind, playlistItems[sectionIndex].label);

                        if (currIndex >= 0) {
                            // A label that is not found in the queue gives a negative index, and
                            // nothing is launched.
                            launchPlayer(app.playQueueItem(currIndex, true), app.getQueueItem(currIndex), currIndex, true);
                        }
                    } else {
                        app.playQueueItem(sectionIndex, false);
                        openSection(sectionIndex);
                    }
                }
            } else if (sourceType3 == 1 && playlistItems != null && playlistItems.length > 0 && sectionIndex >= 0 && sectionIndex < playlistItems.length) {
                if (playlistItems[sectionIndex].label != null) {
                    int currIndex = app.findLibraryIndex(playlistItems[sectionIndex].kind, playlistItems[sectionIndex].label);

                    if (currIndex >= 0) {
                        launchPlayer(app.playLibraryItem(this, currIndex, false, true), app.getLibraryItem(currIndex), app.getVideoIndex(), true);
                    }
                } else {
                    openSection(sectionIndex);
                }
            }
        } else {
            openSection(sectionIndex);
        }
    }

    // resets the media control display
    private void updateBottomLayout() {
        MediaControlView controlView = (MediaControlView) findViewById(R.id.video_player_controls);

        if (controlView != null) {
            controlView.resetDisplay();
        }
    }

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void refreshLayout() {
        // On API 21 and later the button elevation is re-applied each time the layout is
        // refreshed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startPurchaseFlow();
        }
    }

    @Override
    public String getWindowTitle() {
        return getResources().getString(R.string.video_ucf);
    }

    @Override
    protected void setVideoVolume(int currentVolume) {
        // Volume changes from the base activity are routed to the app and the local player
        // together.
        VideoCommands.setVolume(app, playbackController, currentVolume);
    }

    // raises the top buttons above the other views
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startPurchaseFlow() {
        // Elevation exists only from API 21; the back button is required here, the cast button is
        // optional.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ImageView backButton = (ImageView) findViewById(R.id.activity_back_button);
            MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.activity_media_route_button);

            backButton.setElevation(10f);

            if (mediaRouteButton != null) {
                mediaRouteButton.setElevation(10f);
            }
        }
    }

    private int setWindowTitle(String path) {
        // Returns the first index whose path equals the given path, or -1 when there is no match
        // or either input is null; the next two methods search the same way by uri and by label
        // plus kind.
        if (playlistItems != null && path != null) {
            int length = playlistItems.length;

            for (int i=0; i<length; i++) {
                if (playlistItems[i] != null && playlistItems[i].path != null && playlistItems[i].path.equals(path)) {
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }

    private int indexOfUri(Uri data) {
        if (playlistItems != null && data != null) {
            int length = playlistItems.length;

            for (int i=0; i<length; i++) {
                if (playlistItems[i] != null && playlistItems[i].uri != null && playlistItems[i].uri.equals(data)) {
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }

    private int indexOfFile(String track, byte sourceType) {
        if (track != null && playlistItems != null) {
            int length = playlistItems.length;

            for (int i=0; i<length; i++) {
                // Both the label and the kind must match, so equal labels from different kinds are
                // told apart.
                if (playlistItems[i] != null && playlistItems[i].label != null && playlistItems[i].label.equals(track) && playlistItems[i].kind == sourceType) {
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }

    // load the correct state of the current item
    private void loadCurrentItem(boolean setAsBackground, boolean rebuildPlaylist, boolean updateImage, boolean animate) {
        // setAsBackground sets the header's paused state, rebuildPlaylist rebuilds the upcoming
        // list and updateImage reloads the artwork.
        int currentIndex = app.getVideoIndex();

        // finish() does not end this method: the playlist is still rebuilt if missing, and the
        // item is still loaded if the index has become valid.
        if (playlistItems == null || currentIndex < 0 || currentIndex >= playlistItems.length) {
            finish();
        }

        // rebuild the playlist if it is missing
        if (playlistItems == null) {
            bindSearchListeners();
        }

        if (playlistItems != null && currentIndex >= 0 && currentIndex < playlistItems.length) {
            MediaItem item = playlistItems[currentIndex];
            boolean showIcon;

            if (playlistAdapter != null) {
                playlistAdapter.setSelectedItem(item);
            }

            // Items with a uri show the fallback icon in portrait when the window is not
            // fullscreen. Other items record a key for showAdView: the thumb as a string, or else
            // the id as text, e.g. id 42 gives "42".
            if (item.uri != null) {
                showIcon = getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT && !inFullscreen;
                sourceKey = null;
            } else {
                if (item.thumb != null) {
                    usesNumericId = false;
                    sourceKey = item.thumb;
                } else {
                    usesNumericId = true;
                    sourceKey = Long.toString(item.id);
                }

                showIcon = false;
            }

            // startedFromOperation is passed on, so the app knows whether this load follows an
            // explicit start.
            app.prepareMedia(item, startedFromOperation);

            MediaControlView controlView = (MediaControlView) findViewById(R.id.video_player_controls);

            if (controlView != null) {
                controlView.setIsFavourite(FavoritesStore.findById(FavoritesStore.loadEntries(this, (byte) 0, false), item.id) != null);
                controlView.setReady();
            }

            if (updateImage || showIcon) {
                // switch between the fallback icon and the item image
                IconView castLogo = (IconView)findViewById(R.id.video_player_fallback_icon);
                SwitchableImageView source = (SwitchableImageView)findViewById(R.id.video_player_current_image);

                if (castLogo != null) {
                    castLogo.setVisibility(showIcon ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
                }

                if (source != null) {
                    source.setVisibility(showIcon ? RelativeLayout.GONE : RelativeLayout.VISIBLE);
                }

                if (!showIcon) {
                    showItemImage(item, source);
                } else {
                    CastButton castButton = (CastButton)findViewById(R.id.activity_media_route_button);
                    IconView backButton = (IconView)findViewById(R.id.activity_back_button);

                    applyCastIconView(castButton);

                    backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, true);
                }
            }

            onRestoreQueueRequested();
            setPlaylistState(setAsBackground, false);
            refreshLayout();

            if (rebuildPlaylist) {
                clearSearchTerm();
            }

            // The first successful load triggers the one-time entrance animation, which also
            // starts playback.
            if (!controlsAnimated) {
                showSearchKeyboard();
            }
        }
    }

    // animates the player views in on first display
    private void showSearchKeyboard() {
        // Fewer than two items force the compact display state 1 and turn off the skip controls.
        if (!controlsAnimated) {
            boolean skip;

            if (playlistItems != null && playlistItems.length >= 2) {
                skip = false;
            } else {
                // reset the display state to 1
                playlistDisplayState = 1;
                skip = true;
            }

            boolean notCasting = !CastSession.getInstance().isCasting();
            RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.video_player_bottom_container);
            ImageView backButton = (ImageView) findViewById(R.id.activity_back_button);
            MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.activity_media_route_button);
            boolean landscape;

            // show the back button and cast button for the overlay animation
            if (backButton != null) {
                backButton.setAlpha(0f);
                backButton.setVisibility(ImageView.VISIBLE);
            }

            if (mediaRouteButton != null) {
                mediaRouteButton.setAlpha(0f);
                mediaRouteButton.setVisibility(MediaRouteButton.VISIBLE);
            }

            Resources resources = getResources();
            landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            // find the animation bounds
            int screenSize[] = ScreenUtils.getScreenSize(this, getWindowManager());
            int[] bounds = computeLayoutBounds(playlistDisplayState, resources, screenSize);

            float target = (float) screenSize[1];

            GroupAnimation groupAnimation = new GroupAnimation(animationTimings.mediumDuration, null, animationTimings);

            // In landscape while casting, the playlist card is styled, sized and slid up from the
            // screen bottom to its computed y; when not casting it is hidden. Portrait instead
            // listens to the header's collapse offset.
            if (landscape) {
                // animate the playlist from the bottom of the screen to its location
                CardView playlistContainer = (CardView)findViewById(R.id.video_player_playlist_container);

                if (!notCasting) {
                    // style the playlist
                    int landscapeSpacing = ScreenUtils.dpToPx(resources, 2);
                    ViewUtils.styleCard(playlistContainer, landscapeSpacing, Color.WHITE, 4f);

                    // set the dimensions
                    playlistContainer.getLayoutParams().width = bounds[0];
                    playlistContainer.getLayoutParams().height = bounds[1];

                    playlistContainer.setX(bounds[2]);

                    groupAnimation.setCurrentView(playlistContainer);
                    groupAnimation.y(target, (float)bounds[3]);
                } else {
                    playlistContainer.setVisibility(CardView.GONE);
                }
            } else {
                AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.video_player_app_bar);
                appBarLayout.addOnOffsetChangedListener(offsetListener);
            }

            MediaControlView controlView = (MediaControlView)findViewById(R.id.video_player_controls);
            int controlsHeight = controlView != null ? controlView.getHeight() : ScreenUtils.dpToPx(this, 80);
            // Unlicensed builds slide from 32dp (landscape) or 50dp (portrait) further down, e.g.
            // 240 px of controls plus 150 px at 3x density starts 390 px below its place.
            int amount = app.isLicensed() ? 0 : dipToPx(landscape ? 32 : 50);

            // slide the bottom layout up from below its height
            groupAnimation.setCurrentView(bottomLayout);
            bottomLayout.setVisibility(RelativeLayout.VISIBLE);
            groupAnimation.translateY(controlsHeight + amount, 0f);

            groupAnimation.setCurrentView(backButton);
            groupAnimation.alpha(0f, 1f);

            if (mediaRouteButton != null) {
                groupAnimation.setCurrentView(mediaRouteButton);
                groupAnimation.alpha(0f, 1f);
            }

            if (skip && controlView != null) {
                controlView.setSkipControls(false);
            }

            // Starts local playback only when not casting: from 0 after an explicit start,
            // otherwise from the stored milliseconds value.
            if (notCasting) {
                if (startedFromOperation) {
                     resumeAt(0);
                } else {
                    PlaybackState2 state = PlaybackState2.getInstance();
                    long millis = state.getDurationMillis();
                    resumeAt(millis);
                }
            }

            groupAnimation.play();

            // Set last, so the offset listener registered above ignores events until the whole
            // setup is done.
            controlsAnimated = true;
        }
    }

    private int getNavBarOffset() {
        // Space reserved below the playlist: 72dp in landscape, or 120dp plus the navigation bar
        // height in portrait. E.g. portrait at 2x density with a 96 px nav bar gives 240 + 96 =
        // 336 px, or 436 px when unlicensed.
        Resources resources = getResources();
        boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int sqrDiff = ScreenUtils.dpToPx(resources, landscape ? 72 : 120);
        sqrDiff += landscape ? 0 : getNavigationBarHeight();

        if (app.isLicensed()) {
            return sqrDiff;
        } else {
            // add the banner ad height
            int minOffset = dipToPx(landscape ? 32 : 50);
            sqrDiff += minOffset;
            return sqrDiff;
        }
    }

    private class ArtworkLoader implements Runnable {
        /**
         * Weak references to the loader and activity let run() skip the work when either has
         * already been collected.
         */
        private final WeakReference<ImageLoader> loaderReference;
        private final WeakReference<Activity> activityReference;
        private final String path;
        private final int width;

        ArtworkLoader(ImageLoader loader, Activity activity, String path, int width) {
            loaderReference = loader != null ? new WeakReference<>(loader) : null;
            activityReference = activity != null ? new WeakReference<>(activity) : null;
            this.path = path;
            this.width = width;
        }

        @Override
        public void run() {
            // Runs on an executor thread and returns silently when the path is null or a referent
            // is gone. Otherwise it fetches a bitmap scaled to the width using the application's
            // HTTP client and posts it to showBitmap on the UI thread, which ignores a null
            // result.
            if (path != null && activityReference != null && activityReference.get() != null && loaderReference != null && loaderReference.get() != null) {
                ExtendedApp application = (ExtendedApp) activityReference.get().getApplicationContext();
                final Bitmap bitmap = loaderReference.get().fetchScaled(VideoPlayerActivity.this, application.getHttpClient(), path, width);

                activityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBitmap(bitmap);
                    }
                });
            }
        }
    }
}
