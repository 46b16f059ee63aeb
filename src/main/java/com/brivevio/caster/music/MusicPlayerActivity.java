/*
 * Runs the full-screen music player: it reads the current media group from the shared app object,
 * builds a playlist adapter inside a collapsing artwork view, and routes control-view events
 * (play, pause, skip, seek, volume, favourite) to AudioCommands or to the local
 * AudioPlayerService. Playback goes either to a cast session or to the local service; when the
 * service is not ready yet, a pending flag and position are stored and used once the service-ready
 * callback fires. Artwork thumbnails load on background executors, and their callback builds
 * CellMetrics that drive icon tints, status bar flags and progress bar color. The order is:
 * onCreate sets the layout and window transitions, then onResume or onDataReady runs
 * updateOrientation once to set up views and attach the service listener. playlistSent,
 * ignoreUntilReady, albumId and imagePath are carried across recreation through the saved bundle.
 */
package com.brivevio.caster.music;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.notification.MediaNotificationManager;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.music.adapter.MusicAdapter;
import com.brivevio.caster.music.browse.AudioViewBuilder;
import com.brivevio.caster.music.browse.CellMetrics;
import com.brivevio.caster.music.browse.MediaQueries;
import com.brivevio.caster.music.browse.MusicDetails;
import com.brivevio.caster.playback.AudioCommands;
import com.brivevio.caster.services.audio.AudioPlayerService;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.cast.CastButton;
import com.brivevio.caster.ui.media.MediaCollapseView;
import com.brivevio.caster.ui.media.MediaControlView;
import android.animation.AnimatorListenerAdapter;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.viewholders.BaseViewHolder;

import java.util.concurrent.Executors;

/**
 * Registered as the event listener of the top MediaControlView in setupViews, so every control tap
 * arrives in one of the onMedia* methods near the end of this class.
 */
public class MusicPlayerActivity extends BaseActivity implements MediaControlView.MediaControlViewEventListener {

    //general
    private int launchMode;
    /**
     * Set true by startPlayback and cleared by openSection; while it is true, launchSection and
     * result code 1007 drop progress updates, so an old position cannot overwrite the display
     * before the new track reports its duration.
     */
    private boolean ignoreUntilReady = false;
    /**
     * Passed to AudioCommands.startPlayback while casting and set true in the notification
     * callback afterwards; it is reset to false whenever playback is restarted from the intent or
     * after leaving cast state 4.
     */
    private boolean playlistSent = false;
    /**
     * Lets onDataReady run updateOrientation only when onResume has not already done so.
     */
    private boolean initialized = false;
    /**
     * Consumed in the audio-service-ready callback: when true, that callback plays the current
     * item at pendingPosition and then clears both fields.
     */
    private boolean pendingPlay = false;
    /**
     * Held in milliseconds, because every writer multiplies a seconds value by 1000L before
     * storing it.
     */
    private int pendingPosition = 0;
    /**
     * Keeps registerReceivers from issuing a second runWithAudioService request while one is
     * outstanding; only the service-ready callback clears it.
     */
    private boolean serviceConnecting = false;
    private RelativeLayout topContainer, fadeContainer, secondaryInfoContainer;
    private ImageLoader imageLoader;
    private long albumId;
    /**
     * The artwork path last applied to the views; comparing it with the current item's path lets
     * several methods skip a reload when the album has not changed.
     */
    private String imagePath;
    /**
     * Set by setStatusBarColor, which receives true once the app bar offset reaches the fully
     * collapsed end; it flips both the back icon tint and the status bar bit.
     */
    private boolean controlsHidden;
    /**
     * Derived in applyMediaInfo from cellMetrics.selected, and forced true in orientation 2, so
     * landscape always uses the dark-theme branch.
     */
    private boolean darkTheme;
    /**
     * accentColor feeds getHeaderColor; progressColor is only written, in setBufferingColor.
     */
    private int accentColor, progressColor;
    /**
     * Queue mode captured by bindSearchListeners; selectItem uses it to decide whether a tapped
     * entry plays directly or goes through the app's queue or library lookup.
     */
    private byte playbackType;
    /**
     * Comes from the audio:forcerefresh intent extra and makes setupViews ignore the cell metrics
     * stored in the app; setupViews clears it after one use.
     */
    private boolean forceRefresh;
    private MusicAdapter playlistAdapter;
    /**
     * While true, animateControls includes the progress bar in its show and hide, and setBuffering
     * animates the bar in or out.
     */
    private boolean buffering;

    //favourite
    private boolean isFavourite;
    /**
     * favouriteType and favouriteId record which favourites list and id a later removal in hasApp
     * targets; resetIfQueue and hasApp are the only writers.
     */
    private byte favouriteType;
    private long favouriteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework requires window features to be requested before any content view is set,
        // so this call must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_music_player);
        super.onCreate(savedInstanceState);
        // The layout-fullscreen flag is set first, then the Lollipop-and-later shared element
        // transitions are configured, both before the saved state is read.
        showSearchKeyboard();
        hideSearchKeyboard();
        // checkPlaybackValid later lets the screen be set up only while this state is 3, so
        // marking it here keeps a fresh launch from being rejected.
        PlaybackState2.getInstance().setState((byte) 3, this);
        //restore on orientation change
        if(savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState; a missing key yields false, 0
            // or null from Bundle.
            playlistSent = savedInstanceState.getBoolean("playlist_sent");
            ignoreUntilReady = savedInstanceState.getBoolean("ignore_until_ready");
            albumId = savedInstanceState.getLong("current_album_id");
            imagePath = savedInstanceState.getString("current_image_path");
        }
        bindSearchListeners();
        //check for intent options
        final Intent intent = getIntent();
        if(intent != null) {
            // Operation 1 starts playback of the current item from position 0, with buffering
            // shown and playlistSent cleared so AudioCommands.startPlayback is told the list has
            // not been sent.
            if(intent.hasExtra("operation") && intent.getByteExtra("operation", (byte)0) == 1) {
                buffering = true;
                playlistSent = false;
                startPlayback(0);
            }
            //check if we have to force the view to refresh
            if(intent.hasExtra("audio:forcerefresh")) {
                forceRefresh = true;
            }
            // Replacing the intent clears these extras, so later getIntent calls on this instance
            // do not see the operation or refresh request again.
            setIntent(new Intent());
        }
        // Routing the on-screen back arrow through onBackPressed gives it the same animated exit
        // as the system back key.
        final View backButton = findViewById(R.id.music_player_back_button);
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onActivityResult1(int itemId, Intent data) {
        // Result codes are matched one by one; 1006 and 1007 parse string extras as ints, and a
        // missing extra or unparsable value lands in the empty catch, after which neither 1044 nor
        // 1054 can match, so the result is ignored.
        if(itemId == 1005) {
            onConnectivityChanged();
        } else if(itemId == 1010) {
            setBuffering(true, true);
        } else {
            try {
                if(itemId == 1006) {
                    // totalTime is the new track's duration, handed to openSection, which clears
                    // buffering and ignoreUntilReady.
                    final int totalTime = Integer.parseInt(data.getStringExtra("totalTime"));
                    int index = -1;
                    if(data.hasExtra("index")) {
                        index = Integer.parseInt(data.getStringExtra("index"));
                    }
                    openSection(totalTime);
                    // The optional index only moves the playlist selection while casting;
                    // selectItem with preload false also writes it into the group.
                    if(index != -1 && CastSession.getInstance().isCasting()) {
                        //scroll to the item
                        selectItem(index, false);
                    }
                    return;
                } else if(itemId == 1007) {
                    final int param = Integer.parseInt(data.getStringExtra("param"));
                    // param is a playback position, forwarded only once startPlayback's ignore
                    // window has closed.
                    if(!ignoreUntilReady) launchSection(param);
                    return;
                }
            } catch (Exception ignored) {
            }
            if (itemId == 1044) {
                // Code 1044 resets the position and duration display, then refreshes the track
                // details and artwork; code 1054 simply closes the screen.
                switchMode(0, true);
                showAdView();
                enableTranslucentStatus();
            } else if (itemId == 1054) {
                finish();
            }
        }
    }

    /**
     * Read the queue mode from the app and reset it where needed
     */
    private void bindSearchListeners() {
        // The app's queue mode is read once here and also re-read from checkPlaybackValid.
        playbackType = app.getQueueMode();
        // Modes 0, 1 and 3 are written back to the app as 0 while playbackType keeps the value
        // that was read; other modes such as 2 and 4 stay in the app unchanged.
        if(playbackType == 0 || playbackType == 3) {
            app.setQueueMode((byte) 0);
        } else if(playbackType == 1) {
            app.setQueueMode((byte) 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys mirror the restore block in onCreate; favourite state and cell metrics are not
        // saved here.
        bundle.putBoolean("playlist_sent", playlistSent);
        bundle.putBoolean("ignore_until_ready", ignoreUntilReady);
        bundle.putLong("current_album_id", albumId);
        bundle.putString("current_image_path", imagePath);
    }

    @Override
    public void onBackPressed() {
        // On Lollipop and later the controls animate out and the shared element return transition
        // may run; earlier versions use the default back behaviour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animateOutAndExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter is told playback is not active on pause, and local playback is stopped
        // unless a cast session owns it.
        if(playlistAdapter != null) playlistAdapter.setPlaybackState(false, app.isMusicEnabled());
        if(!CastSession.getInstance().isCasting()) AudioCommands.stop(app);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(playlistAdapter != null) playlistAdapter.setPlaybackState(true, app.isMusicEnabled());
        // Without storage permission the view setup is skipped here; onDataReady can still run it
        // later if it has not run yet.
        if(!GeneralUtils.hasStoragePermission(this)) return;
        updateOrientation();
    }

    @Override
    protected void onDataReady() {
        // Prevents a second full setup when onResume already ran updateOrientation.
        if(!initialized) updateOrientation();
    }

    /**
     * Set up the player views if playback is still valid and connect to the audio service
     */
    private void updateOrientation() {
        // Set before any early exit, so a later onDataReady never repeats this setup even when
        // playback turns out to be invalid.
        initialized = true;
        // checkPlaybackValid returns true when the screen cannot continue, which is why the result
        // is stored as "not valid" and negated.
        final boolean playbackNotValid = checkPlaybackValid();
        if(!playbackNotValid) {
            // The layout extends under the status bar because of the flag set in
            // showSearchKeyboard, so the top container is pushed down by the bar height to stay
            // clear of it.
            final int barHeight = ScreenUtils.getStatusBarHeight(getResources());
            topContainer = (RelativeLayout)findViewById(R.id.music_player_top_container);
            if(barHeight > 0 && topContainer != null) topContainer.setY(barHeight);
            // A shared element transition is pending only on Lollipop and later with the app flag
            // set and a layout state present; in that case the controls animate in when the enter
            // transition ends, not here.
            final boolean transition = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    app.isTransitionPending() && app.getLayoutState() != null;
            setupViews();
            //without a shared element transition the controls are shown right away
            if(!transition) {
                // Despite the name, this only animates the player controls in.
                unregisterReceivers();
                // The saved artwork path is checked against the current item's album art; if the
                // track changed while the screen was away, for example a saved path for album 12
                // while album 15 now plays, the details and artwork are rebuilt.
                if(imagePath != null) {
                    final MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
                    if(mediaGroup != null && mediaGroup.items != null && mediaGroup.index >= 0 &&
                            mediaGroup.index < mediaGroup.items.length) {
                        final MediaQueries.MediaItem mediaItem = mediaGroup.items[mediaGroup.index];
                        String albumArtPath = null;
                        if(mediaItem != null) {
                            albumArtPath = MusicLibrary.getInstance().getAlbumArt(this, mediaItem.albumId);
                        }
                        // A null album-art lookup also counts as a mismatch, so items without
                        // local art always get refreshed text and fallback artwork.
                        if(albumArtPath == null || !imagePath.contentEquals(albumArtPath)) {
                            showAdView();
                            enableTranslucentStatus();
                        }
                    }
                }
            }
        }
        //always re-register
        registerReceivers();
    }

    /**
     * Attach the playback listener to the audio service when playing locally
     */
    private void registerReceivers() {
        // While casting, no listener is attached to the local service; progress then comes through
        // onActivityResult1 codes.
        if(CastSession.getInstance().isCasting()) return;
        if(!serviceConnecting) {
            serviceConnecting = true;
            // The callback wires serviceListener, syncs the paused state, starts any deferred play
            // request, and only then allows another connection attempt.
            app.runWithAudioService(new ExtendedApp.AudioServiceListener() {
                @Override
                public void onAudioServiceReady(AudioPlayerService audioPlayerService) {
                    audioPlayerService.setListener(serviceListener);
                    // Syncs both the app's stored paused flag and the control view with the
                    // service's actual state.
                    setPausedState(audioPlayerService.isPaused(), false);
                    // Deferred requests come from startPlayback or onMediaPlay when the service
                    // was null at the time of the call.
                    if (pendingPlay) {
                        pendingPlay = false;
                        audioPlayerService.playCurrentAt(pendingPosition);
                        pendingPosition = 0;
                    }
                    serviceConnecting = false;
                }
            });
        }
    }

    /**
     * Detect state change and assign the next move if necessary
     *
     * @param oldState previous state
     * @param newState new state
     */
    @Override
    protected void onCastModeChanged(int newState, int oldState) {
        // Parameters arrive as newState then oldState; leaving state 3 returns early without even
        // refreshing the casting label.
        if(oldState != newState) {
            if (oldState == 3) return;
            // Leaving state 4 releases the library and local audio, then restarts playback at the
            // position held in the notification package's state, with the playlist marked unsent.
            if (oldState == 4) {
                MusicLibrary.getInstance().release(this);
                AudioCommands.release(app);
                playlistSent = false;
                // Two classes share the name PlaybackState2: the imported one holds the byte
                // state, and this fully qualified one holds the position in seconds and is reset
                // in startPlayback.
                startPlayback(com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds());
            } else if(newState == 4) {
                setPausedState(true, true);
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaybackState(false, app.isMusicEnabled());
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            // Refreshes the control view's casting label for the new state.
            initAds();
        }
    }

    /**
     * Determine if we can continue with this activity or not
     * @return true if we cannot, false if we can
     */
    private boolean checkPlaybackValid() {
        // When app is null the method reports the screen as usable.
        if(app != null) {
            // Any state other than 3 blocks setup but does not finish the activity; only the
            // casting label is refreshed.
            if(PlaybackState2.getInstance().getState() != 3) {
                initAds();
                return true;
            } else {
                bindSearchListeners();
                final MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
                // An empty or missing group means nothing to play, so the state is reset to 0 and
                // the activity closes.
                if(mediaGroup == null || mediaGroup.items == null || mediaGroup.items.length == 0) {
                    //we should not continue
                    PlaybackState2.getInstance().setState((byte) 0, this);
                    finish();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Animate this activity to the album artwork
     */
    private void animateOutAndExit() {
        //update to show small view album art
        final ImageView imageView = (ImageView)findViewById(R.id.music_player_transition_artwork);
        // In orientation 1 the transition artwork is made visible so the return transition has a
        // view to animate back to the album tile.
        if(imageView != null && getScreenOrientation() == 1) {
            imageView.setVisibility(View.VISIBLE);
        }
        // Controls fade out over 100 ms; finishWithTransition is reached only through this
        // listener's onAnimationEnd.
        animateControls(false, 100, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finishWithTransition();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //do nothing
            }
        });
    }

    /**
     * Finish the activity with/without the transition, based on conditions
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void finishWithTransition() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioViewBuilder.LayoutState layoutState = app.getLayoutState();
            boolean skipTransition = true;
            //only transition back when the layout still shows the current album
            if(layoutState != null && layoutState.orientation == getScreenOrientation()) {
                // The return transition is used when the stored layout has the same orientation
                // and either describes the current album or the group cannot be checked; for
                // example layout album 12 with current album 12 animates back, current album 15
                // finishes plainly.
                final MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
                if(mediaGroup == null || mediaGroup.items == null || mediaGroup.index >= mediaGroup.items.length ||
                        layoutState.item == null ||
                        layoutState.item.albumId == mediaGroup.items[mediaGroup.index].albumId) {
                    skipTransition = false;
                }
            }
            // finish skips the shared element return; finishAfterTransition plays it.
            if(skipTransition) {
                finish();
            } else {
                finishAfterTransition();
            }
        } else {
            finish();
        }
    }

    /**
     * Set up all the views in this activity
     */
    private void setupViews() {
        //set up top
        final AudioViewBuilder.LayoutState layoutState = app.getLayoutState();
        final ImageView imageView = (ImageView)findViewById(R.id.music_player_transition_artwork);
        final int[] size = ScreenUtils.getScreenSize(this);
        // The artwork view's height is set from the first value returned by getScreenSize before
        // anything is drawn into it.
        imageView.getLayoutParams().height = size[0];
        CellMetrics cellMetrics = null;
        // The app's saved metrics are trusted only when no transition is pending and no refresh
        // was requested; otherwise the layout state's album metrics are used, if present.
        if(!app.isTransitionPending() && !forceRefresh) cellMetrics = app.getCellMetrics();
        if(cellMetrics == null && layoutState != null) cellMetrics = layoutState.album;
        // Order matters: resetIfQueue computes isFavourite before the control view reads it, and
        // applyElevation creates the adapter that showAdView and enableTranslucentStatus need
        // later.
        resetIfQueue();
        applyElevation();
        topContainer = (RelativeLayout)findViewById(R.id.music_player_top_container);
        fadeContainer = (RelativeLayout)findViewById(R.id.music_player_fade_container);
        secondaryInfoContainer = (RelativeLayout)findViewById(R.id.music_player_secondary_info_container);
        switchMode(0, true);
        initAds();
        //set up bottom
        final MediaControlView controlView = (MediaControlView) findViewById(R.id.music_player_controls_top);
        // setPaused receives app.isMusicEnabled because setPausedState stores the paused flag
        // through setMusicEnabled.
        controlView.setIsFavourite(isFavourite);
        controlView.setEventListener(this);
        controlView.setVolume(getCurrentVolume(), getMaxVolume(), false);
        controlView.setMediaDuration(app.getMediaDuration());
        controlView.setMediaProgress(com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds(), false);
        controlView.setPlaying(PlaybackState2.getInstance().getState() == 3);
        controlView.setPaused(app.isMusicEnabled());
        // With cellMetrics non-null, applyMediaInfo runs next so icon tints, the status bar and
        // the progress color match the artwork before the artwork itself is loaded.
        final int playbackPosition = app.getPlaybackPosition();
        //apply media now that the views are ready
        if(cellMetrics != null) applyMediaInfo(cellMetrics, false, true);
        // Loads the current item's artwork or fallback into the collapse view and transition
        // image.
        applyCastState(layoutState == null || playbackPosition <= 0 ? 0 : playbackPosition);
        // forceRefresh affects only one setup pass.
        forceRefresh = false;
    }

    /**
     * Show the casting state on the controls
     */
    private void initAds() {
        final MediaControlView controlView = (MediaControlView) findViewById(R.id.music_player_controls_top);
        if(controlView == null) return;
        // A null name clears the casting label on the controls.
        controlView.setCastingState(CastSession.getInstance().isCasting() ? CastSession.getInstance().getDeviceName() : null);
    }

    /**
     * Show the artwork of the current item, or the fallback if there is none
     * @param primaryPlaybackDuration the current playback position
     */
    private void applyCastState(final int primaryPlaybackDuration) {
        final MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
        if(mediaGroup != null) {
            final int position = mediaGroup.index;
            String imagePath = null;
            String title;
            if(mediaGroup.items != null && position >= 0 && position < mediaGroup.items.length) {
                // Flag 0 items take art from the music library, reusing the cached path when the
                // album id is unchanged; other items use their own thumb field.
                if(mediaGroup.items[position].flags == 0) {
                    if (albumId == mediaGroup.items[position].albumId && this.imagePath != null) {
                        imagePath = this.imagePath;
                    } else {
                        imagePath = MusicLibrary.getInstance().getAlbumArt(this, mediaGroup.items[position].albumId);
                    }
                } else {
                    imagePath = mediaGroup.items[position].thumb;
                }
                title = mediaGroup.items[position].title;
                // albumId is updated here so later calls can detect an album change and reuse
                // imagePath.
                albumId = mediaGroup.items[position].albumId;
            } else {
                title = null;
            }
            // A null path, including an out-of-range index, shows the fallback with the title,
            // which may also be null.
            if(imagePath != null) {
                setWindowTitle(imagePath, title);
            } else {
                showFallback(title);
            }
        }
    }

    /**
     * Show the fallback artwork in the collapse view
     * @param title the title to show with the fallback
     */
    private void showFallback(@Nullable final String title) {
        final MediaCollapseView collapseView = (MediaCollapseView)findViewById(R.id.music_player_collapse_view);
        // No null check here, unlike setWindowTitle, so the collapse view must exist in the
        // layout.
        collapseView.assignFallback(title);
    }

    /**
     * Set the artwork (or the fallback if the path is empty)
     * @param imagePath the path for the album art
     * @param title the title for the fallback
     */
    private void setWindowTitle(final String imagePath, final String title) {
        final MediaCollapseView collapseView = (MediaCollapseView)findViewById(R.id.music_player_collapse_view);
        final ImageView transition = (ImageView)findViewById(R.id.music_player_transition_artwork);
        // A missing collapse view stops before imagePath is recorded, so the cached path stays as
        // it was.
        if(collapseView == null) return;
        // Padding is cleared so the full-size image fills the transition view.
        transition.setPadding(0, 0, 0, 0);
        this.imagePath = imagePath;
        // An empty or null path shows the fallback, yet the same path is still passed to setImage
        // and loadFull below.
        if(imagePath == null || imagePath.length() == 0) showFallback(title);
        if(imageLoader == null) imageLoader = new ImageLoader(this);
        collapseView.setImageLoader(imageLoader);
        collapseView.setImage(imagePath, false);
        final int[] size = ScreenUtils.getScreenSize(this);
        // The full image is loaded at the first screen-size value, matching the height set in
        // setupViews.
        imageLoader.loadFull(imagePath, transition, size[0], null, false);
    }

    /**
     * Toggle the light status bar flag
     * @param imageFound true to force the light status bar
     */
    private void notifyCastConnected(final boolean imageFound) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Window window = getWindow();
            // Below M the status bar bit is left untouched; otherwise it is set when the art is
            // light or the controls are hidden.
            if(imageFound || controlsHidden) {
                //force light status bar
                final int flags = window.getDecorView().getSystemUiVisibility() | 8192;
                window.getDecorView().setSystemUiVisibility(flags);
            } else {
                //force dark status bar
                final int flags = window.getDecorView().getSystemUiVisibility() & (~8192);
                window.getDecorView().setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Assign the desired art for the menu top items and play button dependent on if the wallpaper is light or not
     * @param cellMetrics the metrics for this wallpaper
     * @param animate true to animate the progress bar if enabled
     * @param applyFade true to apply fade when assigning color
     */
    private void applyMediaInfo(final CellMetrics cellMetrics, final boolean animate, final boolean applyFade) {
        if(cellMetrics != null) {
            // Computed before darkTheme is overwritten, so it is true only when animation is
            // requested and the light or dark choice flips; for example old darkTheme false with
            // selected true gives an animated tint.
            boolean progressChanged = animate && darkTheme != cellMetrics.selected;
            // Orientation 2 forces the dark branch regardless of the artwork.
            darkTheme = cellMetrics.selected || getScreenOrientation() == 2;
            accentColor = cellMetrics.backgroundColor;
            final AppCompatImageView backButton = (AppCompatImageView)findViewById(R.id.music_player_back_button);
            final CastButton castButton = (CastButton)findViewById(R.id.activity_media_route_button);
            final Resources res = getResources();
            final int defaultDark = ViewUtils.resolveColor(res, R.color.dark_icon);
            final int defaultLight = ViewUtils.resolveColor(res, R.color.light_icon);
            final VectorDrawableCompat icon = VectorDrawableCompat.create(res, R.drawable.vector_back, null);
            stepVolume(cellMetrics.selected);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The status bar bit follows the theme: set for dark theme, cleared otherwise.
                if(darkTheme) {
                    notifyCastConnected(true);
                } else {
                    notifyCastConnected(false);
                }
            }
            // When the theme flipped, the back arrow tint animates from the previous color to the
            // new one; otherwise it is set directly, light only when the theme is light and the
            // controls are visible.
            if(progressChanged) {
                Animations.vectorTint(backButton, icon,
                        darkTheme && !controlsHidden ? defaultLight : defaultDark,
                        !darkTheme && !controlsHidden ? defaultLight : defaultDark, animationTimings);
            } else {
                icon.setTint(ViewUtils.resolveColor(getResources(),
                        !darkTheme && !controlsHidden ? R.color.light_icon : R.color.dark_icon));
                backButton.setImageDrawable(icon);
            }
            if(castButton != null) applyCastIcon(castButton);
            // Every metrics change also clears the paused state in the app and the controls.
            setPausedState(false, animate);
            // The color scheme chosen by cellMetrics.state drives the progress bar tint, animated
            // only when the theme flipped.
            setBufferingColor(progressChanged,
                    ThumbnailHelper.loadColorScheme(getResources(), cellMetrics.state), applyFade);
            // Text details are refreshed, and the metrics are then saved so setupViews can reuse
            // them after recreation without reloading the thumbnail.
            showAdView();
            //save the metrics
            app.setCellMetrics(cellMetrics);
        }
    }

    /**
     * Tint the status bar below Android M when the artwork is light
     * @param animate true if the artwork is light
     */
    private void stepVolume(boolean animate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final boolean doMcNugget = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            try {
                // The parameter carries whether the artwork is light; from M onward the color is
                // always 0, and any exception from the window call is ignored.
                getWindow().setStatusBarColor(animate && !doMcNugget ? 0x22000000 : 0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Add the album and artist details of the current item
     */
    private void showAdView() {
        final MediaQueries.MediaGroup mediaGroup = this.app.getCurrentGroup();
        // Requires the adapter from applyElevation; without it neither the text views nor the
        // track info are updated.
        if(mediaGroup == null || playlistAdapter == null) return;
        final int pos = mediaGroup.index;
        if(mediaGroup.items == null || pos < 0 || pos >= mediaGroup.items.length) return;
        final MediaQueries.MediaItem mediaItem = mediaGroup.items[pos];
        if(mediaItem == null) return;
        final Resources resources = getResources();
        // The fields of the shared item in the app's group are changed in place, so later readers
        // of the group see the filled or replaced album text.
        if(mediaItem.flags == (byte) 4) {
            //dropbox
            mediaItem.album = resources.getString(R.string.dropbox_media);
        } else if(mediaItem.flags == (byte) 0) {
            // Local items missing artist or album, with a non-negative album id, are completed
            // from the first result of a type-6 media query.
            if((mediaItem.artist == null || mediaItem.artist.length() == 0 ||
                    mediaItem.album == null || mediaItem.album.length() == 0) && mediaItem.albumId >= 0) {
                //we need to grab the details from the local media
                final MediaQueries.MediaItem[] mediaItems = MediaQueries.getMediaItems(this,
                        (byte) 6, mediaItem.albumId, true);
                // An empty query result leaves the missing fields as they were, which the branches
                // below handle.
                if(mediaItems != null && mediaItems.length > 0) {
                    mediaItem.artist = mediaItems[0].artist;
                    mediaItem.album = mediaItems[0].album;
                }
            }
        } else {
            //network item
            mediaItem.album = resources.getString(R.string.network_media);
        }
        String detail;
        String albumName;
        String authorName;
        // Builds the subtitle: "artist - album" when both are present, one of them alone, or the
        // unknown-artist string when neither is.
        if(mediaItem.artist == null && mediaItem.album == null) {
            albumName = null;
            authorName = null;
            detail = getResources().getString(R.string.unknown_artist);
        } else if(mediaItem.artist != null && mediaItem.album != null) {
            authorName = mediaItem.artist;
            albumName = mediaItem.album;
            detail = mediaItem.artist + " - " + mediaItem.album;
        } else if(mediaItem.artist != null) {
            authorName = mediaItem.artist;
            albumName = null;
            detail = mediaItem.artist;
        } else {
            authorName = null;
            albumName = mediaItem.album;
            detail = mediaItem.album;
        }
        //determine title text
        final String title = mediaItem.title;
        //apply text to each section
        TextView topText = (TextView)findViewById(R.id.music_player_secondary_info_album);
        final TextView bottomText = (TextView) findViewById(R.id.music_player_secondary_info_artist);
        // With both fields the album goes on top and the artist below; with one field it goes on
        // top and the bottom line is cleared; with neither the text views keep their old text.
        if(authorName != null && albumName != null) {
            bottomText.setText(authorName);
            topText.setText(albumName);
        } else if(authorName != null) {
            topText.setText(authorName);
            bottomText.setText("");
        } else if(albumName != null) {
            topText.setText(albumName);
            bottomText.setText("");
        }
        // Only local items look up a release year; other items get an empty year straight away.
        if(mediaItem.flags == (byte) 0) {
            final String finalSubtitle = detail;
            final MusicDetails.YearCallback callback = new MusicDetails.YearCallback() {
                @Override
                public void onYearLoaded(String year) {
                    if(playlistAdapter != null) {
                        playlistAdapter.setTrackInfo(title, finalSubtitle, year);
                    }
                }
            };
            // The loader gets a Handler bound to the calling thread's looper together with the
            // item path and the year callback.
            final MusicDetails.YearLoader musicDetails = new MusicDetails.YearLoader(new Handler(),
                    mediaItem.path, callback);
            // Each call creates a new single-thread executor to run the year lookup off the
            // calling thread.
            Executors.newSingleThreadExecutor().execute(musicDetails);
        } else {
            // Non-local items pass the subtitle built above with an empty year.
            playlistAdapter.setTrackInfo(mediaItem.title, detail, "");
        }
    }

    /**
     * Set the progress bar color based on the wallpaper
     * @param animate true to animate the progress bar if enabled
     * @param colorScheme the color scheme to apply
     * @param applyFade true to apply fade when assigning color
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setBufferingColor(boolean animate, ThumbnailHelper.ColorScheme colorScheme,
                                   final boolean applyFade) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.music_player_buffering);
            final Resources res = getResources();
            // progressColor is seeded from the scheme on first use and replaced by the scheme
            // color at the end; the tint below ignores it.
            if(progressColor == 0) progressColor = colorScheme.primaryColor;
            // The animated change runs only when the theme flipped and no fade is requested; it
            // goes from the old theme's color to the new one.
            if(animate && !applyFade) {
                Animations.progressBarColor(progressBar,
                        ViewUtils.resolveColor(res, darkTheme ? R.color.primary_white : R.color.secondary_black),
                        ViewUtils.resolveColor(res, !darkTheme ? R.color.primary_white : R.color.secondary_black),
                        animationTimings.mediumDuration, animationTimings);
            } else {
                // The bar is white for a light theme and black for a dark theme.
                ViewUtils.tintProgressBar(progressBar, ViewUtils.resolveColor(res, !darkTheme ? R.color.primary_white : R.color.secondary_black));
            }
            progressColor = colorScheme.primaryColor;
        }
    }

    /**
     * Set up the playlist adapter and the collapse view listeners
     */
    private void applyElevation() {
        final MediaCollapseView collapseView = (MediaCollapseView) findViewById(R.id.music_player_collapse_view);
        final MediaQueries.MediaGroup mediaGroup = this.app.getCurrentGroup();
        // Without items, collapse view or layout state item no adapter is built, and every method
        // that needs playlistAdapter returns early.
        if(mediaGroup.items != null && mediaGroup.items.length > 0) {
            if(collapseView != null) {
                final AudioViewBuilder.LayoutState layoutState = app.getLayoutState();
                // Returns before the adapter is created, so the view setup depends on a layout
                // state with an item.
                if(layoutState == null || layoutState.item == null) return;
                // The adapter starts with the group's current index as the playing row and
                // playback shown as active.
                playlistAdapter = new MusicAdapter(this, mediaGroup.items, itemClickListener);
                playlistAdapter.updatePlayingPosition(mediaGroup.index, false, app.isMusicEnabled());
                playlistAdapter.setPlaybackState(true, app.isMusicEnabled());
                final Resources res = getResources();
                final AppCompatImageView backButton = (AppCompatImageView)findViewById(R.id.music_player_back_button);
                final VectorDrawableCompat icon = VectorDrawableCompat.create(res, R.drawable.vector_back, null);
                final CastButton castButton = (CastButton)findViewById(R.id.activity_media_route_button);
                final int defaultDark = ViewUtils.resolveColor(res, R.color.dark_icon);
                final int defaultLight = ViewUtils.resolveColor(res, R.color.light_icon);
                // Rows 0 to 2 count as near the top: visible-item changes beyond row 2 mark
                // playback inactive, unless a scroll is in progress.
                collapseView.addFirstVisibleItemListener(new MediaCollapseView.OnFirstVisibleItemChanged() {
                    @Override
                    public void currentItem(int currentItem) {
                        if(playlistAdapter != null && app != null && !collapseView.isScrolling()) {
                            if(currentItem > 2)
                                playlistAdapter.setPlaybackState(false, app.isMusicEnabled());
                            else
                                playlistAdapter.setPlaybackState(true, app.isMusicEnabled());
                        }
                    }
                });
                // When scrolling stops, the same threshold is applied, with rows below 3 marking
                // playback active.
                collapseView.addScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        if(newState == RecyclerView.SCROLL_STATE_IDLE && playlistAdapter != null) {
                            playlistAdapter.setPlaybackState((collapseView.getFirstVisibleItem() < 3), app.isMusicEnabled());
                        }
                    }
                });
                // Maps the app bar offset to a value from 1 (expanded) down to 0 (collapsed) that
                // drives the status bar, header and icon tints.
                collapseView.addOffsetChangeListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // Stays 0 when there is no scroll range or in orientation 2, which puts
                        // those cases in the collapsed branch.
                        float blackness = 0f;
                        if(appBarLayout.getTotalScrollRange() > 0) {
                            // The offset runs from 0 when expanded down to minus the range when
                            // collapsed; with range 400, offset -100 gives 0.75 and offset -400
                            // gives 0.
                            if(getScreenOrientation() != 2)
                                blackness = 1 + (float)verticalOffset/appBarLayout.getTotalScrollRange();
                        }
                        //set appropriate status bar color
                        if(blackness <= 0) {
                            // Fully collapsed hides the controls and shows the secondary info; any
                            // other offset reverses that.
                            setStatusBarColor(true);
                        } else {
                            setStatusBarColor(false);
                        }
                        // Tints change only when the back button, icon and cast button all exist.
                        if(icon != null && backButton != null && castButton != null) {
                            if(blackness <= 0) {
                                // mutate gives this drawable its own state, so tinting it does not
                                // change other drawables loaded from the same resource.
                                icon.mutate();
                                icon.setTint(defaultDark);
                                backButton.setImageDrawable(icon);
                                applyCastIconView(castButton);
                                setLightStatusBar(true);
                            } else if(blackness >= 1) {
                                icon.mutate();
                                icon.setTint(darkTheme ? defaultDark : defaultLight);
                                backButton.setImageDrawable(icon);
                                notifyCastConnected(darkTheme);
                                applyCastIcon(castButton);
                                setLightStatusBar(darkTheme);
                            } else {
                                icon.mutate();
                                // In between, the tint blends the theme color toward the dark icon
                                // color by the blackness value, keeping the dark color's alpha.
                                final int color = GeneralUtils.blendColors(darkTheme ? defaultDark : defaultLight, defaultDark, blackness);
                                icon.setTint(Color.argb(Color.alpha(defaultDark), Color.red(color), Color.green(color), Color.blue(color)));
                                backButton.setImageDrawable(icon);
                            }
                        }
                    }
                }, false);
                // With no item animator, adapter updates apply without RecyclerView's change
                // animations.
                collapseView.setItemAnimator(null);
                collapseView.setAdapter(playlistAdapter);
            }
        }
    }

    /**
     * Show or hide the secondary information bar
     * @param visible true if currently hidden
     */
    private void setStatusBarColor(boolean visible) {
        // Acts only when the requested state differs from controlsHidden, so repeated offset
        // callbacks with the same side cause no extra fades.
        if (controlsHidden != visible) {
            if(secondaryInfoContainer != null) {
                // The container is set visible in both directions; hiding leaves it visible at
                // alpha 0.
                secondaryInfoContainer.setVisibility(View.VISIBLE);
                secondaryInfoContainer.setAlpha(visible ? 0f : 1f);
                secondaryInfoContainer.animate().alpha(!visible ? 0f : 1f);
            }
            // The status bar bit is set when collapsed or when the theme is dark.
            notifyCastConnected(visible || darkTheme);
            controlsHidden = visible;
        }
    }

    /**
     * Refresh the playlist, artwork and notification for the current item
     */
    private void enableTranslucentStatus() {
        final MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
        String imagePath;
        MediaCollapseView collapseView = (MediaCollapseView)findViewById(R.id.music_player_collapse_view);
        // Stops when the view, adapter, group or current item is missing, or the index is past the
        // end.
        if(collapseView == null || playlistAdapter == null || mediaGroup == null ||
                mediaGroup.items == null || mediaGroup.index >= mediaGroup.items.length ||
                mediaGroup.items[mediaGroup.index] == null) return;
        final int pos = mediaGroup.index;
        final MediaQueries.MediaItem mediaItem = mediaGroup.items[mediaGroup.index];
        // Same path rule as applyCastState: local items reuse the cached path for an unchanged
        // album, and other items use their thumb.
        if(mediaGroup.items[pos].flags == 0) {
            if(albumId != mediaItem.albumId || this.imagePath == null) {
                imagePath = MusicLibrary.getInstance().getAlbumArt(this, mediaItem.albumId);
            } else {
                imagePath = this.imagePath;
            }
        } else {
            imagePath = mediaItem.thumb;
        }
        // Track info is shown right away with a null year while artwork and details load.
        albumId = mediaItem.albumId;
        //set pending text and info
        playlistAdapter.setTrackInfo(mediaItem.title, mediaItem.artist + " - " + mediaItem.album, null);
        //try to load album art if needed
        boolean correctThumb = false;
        // setImage's return value decides whether the slower thumbnail and color extraction runs
        // after the notification is shown.
        if(imagePath != null && imagePath.length() > 0) {
            correctThumb = collapseView.setImage(imagePath, true);
        } else {
            showFallback(mediaGroup.items[pos].title);
            showDefaultArtwork(albumId, mediaGroup.items[pos].title);
        }
        // Marks the new playing row and then sets playback state from the local service.
        playlistAdapter.updatePlayingPosition(mediaGroup.index, true, app.isMusicEnabled());
        //init playback state based on the local player if we are playing locally
        boolean paused = CastSession.getInstance().isCasting() || app.getAudioService() == null || app.getAudioService().isPlaying();
        // A media notification is shown for the current item, then the thumbnail is loaded only
        // when setImage returned true.
        playlistAdapter.setPlaybackState(paused, app.isMusicEnabled());
        //show media notifications
        MediaNotificationManager.getInstance().showMedia(this,
                MediaItem.fromMusicItem(mediaGroup.items[mediaGroup.index]), true, null);
        //start loading high res thumb
        if(correctThumb) loadArtwork(imagePath, albumId, mediaGroup.items[pos].title);
    }

    /**
     * Animate the controls in
     */
    private void unregisterReceivers() {
        // Falls back to 300 ms when no animation timings are available.
        final int animateOut = animationTimings == null ? 300 : animationTimings.mediumDuration;
        animateControls(true, animateOut, null);
    }

    /**
     * Animate the player controls in or out
     * @param show true to show
     * @param duration the duration in ms
     */
    private void animateControls(boolean show, int duration, Animator.AnimatorListener l) {
        final RelativeLayout controlsHolder = (RelativeLayout)findViewById(R.id.music_player_controls_container);
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.music_player_buffering);
        final MediaCollapseView collapseView = (MediaCollapseView)findViewById(R.id.music_player_collapse_view);
        final MediaControlView controlView = (MediaControlView)findViewById(R.id.music_player_controls_top);
        // Cached containers are looked up again if setup never filled them, such as when exiting
        // before updateOrientation ran.
        if(topContainer == null || fadeContainer == null) {
            topContainer = (RelativeLayout)findViewById(R.id.music_player_top_container);
            fadeContainer = (RelativeLayout)findViewById(R.id.music_player_fade_container);
        }
        // Any missing view aborts without animating, and the listener passed in is never called.
        if(fadeContainer == null || topContainer == null || controlsHolder == null || progressBar == null ||
                collapseView == null || controlView == null) return;
        // Measuring with unspecified specs gives the holder's natural height before layout; that
        // height is the slide distance, for example 180 so showing moves translationY from 180 to
        // 0.
        controlsHolder.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int elementHeight = controlsHolder.getMeasuredHeight();
        // In orientation 2 the fade container is neither animated nor shown.
        final boolean artShowing = getScreenOrientation() == 2;
        boolean doAnimate = animationTimings != null && animationTimings.isEnabled();
        if(doAnimate) {
            // Showing fades from 0 to 1 and hiding from 1 to 0; the views are made visible either
            // way, so hidden controls end at alpha 0 rather than gone.
            final float begin = show ? 0f : 1f;
            final float end = !show ? 0f : 1f;
            final AnimatorSet animatorSet = new AnimatorSet();
            if(l != null) animatorSet.addListener(l);
            // setReady on the controls runs only after a show animation ends.
            if(show) {
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //set progress now that we are ready
                        controlView.setReady();
                    }
                });
            }
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.setDuration(duration);
            animatorSet.playTogether(ObjectAnimator.ofFloat(topContainer, "alpha", begin, end));
            // Each playTogether call adds its animator to the same set, so all of them share one
            // duration and interpolator.
            if(!artShowing) {
                animatorSet.playTogether(ObjectAnimator.ofFloat(fadeContainer, "alpha",
                        begin, end));
            }
            animatorSet.playTogether(ObjectAnimator.ofFloat(controlsHolder, "translationY",
                    show ? elementHeight : 0, show ? 0 : elementHeight));
            animatorSet.playTogether(ObjectAnimator.ofFloat(collapseView, "alpha", begin, end));
            //only animate the progress bar while buffering
            if(buffering) {
                // The progress bar joins the animation only while buffering, so a bar that is not
                // buffering never reappears here.
                progressBar.setVisibility(View.VISIBLE);
                animatorSet.playTogether(ObjectAnimator.ofFloat(progressBar, "alpha", begin, end));
            }
            // Visibility is set before start so the fade-in begins from visible views.
            topContainer.setVisibility(View.VISIBLE);
            fadeContainer.setVisibility(artShowing ? View.GONE : View.VISIBLE);
            collapseView.setVisibility(View.VISIBLE);
            controlsHolder.setVisibility(View.VISIBLE);
            animatorSet.start();
        } else {
            // Without animation, visibility switches instantly and setReady is called right away
            // when showing.
            if(show) controlView.setReady();
            topContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            controlsHolder.setVisibility(show ? View.VISIBLE : View.GONE);
            if(buffering) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            fadeContainer.setVisibility(show && !artShowing ? View.VISIBLE : View.GONE);
            collapseView.setVisibility(!show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Assign the playback state visually
     * @param paused true to show paused state
     * @param saveState true to save the playback state
     */
    private void setPausedState(boolean paused, boolean saveState) {
        // The paused flag is stored in the app through setMusicEnabled even when the control view
        // is missing; other code reads it back with isMusicEnabled.
        app.setMusicEnabled(paused);
        final MediaControlView controlView = (MediaControlView) findViewById(R.id.music_player_controls_top);
        if(controlView == null) return;
        controlView.setPaused(paused);
    }

    /**
     * Set the buffering state of the bottom bar
     * @param buffering true to show buffering state
     * @param animate true if to animate
     */
    private void setBuffering(boolean buffering, boolean animate) {
        // Leaving the buffering state refreshes the current item's details and artwork first.
        if(!buffering) enableTranslucentStatus();
        this.buffering = buffering;
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.music_player_buffering);
        // The animated path fades the bar between 0 and 1 using animationTimings, which must not
        // be null here.
        if(animate) {
            Animations.alpha(progressBar, buffering ? 0f : 1f, buffering ? 1f : 0f, null, animationTimings.mediumDuration, animationTimings);
        } else {
            progressBar.setVisibility(buffering ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Get the chromecast icon resource id as needed
     */
    @Override
    protected int getCastIconRes() {
        // Cast icon resources switch with darkTheme so the button contrasts with the artwork.
        return darkTheme ? R.drawable.dark_cast_button : R.drawable.cast_button;
    }

    @Override
    protected int getCastConnectedIconRes() {
        return darkTheme ? R.drawable.cast_connected : R.drawable.cast_connected_light;
    }

    /**
     * Update the playback position and duration on the controls
     *
     * @param elapsed     the time elapsed
     * @param assignColor true to reset the duration
     */
    @SuppressLint("SetTextI18n")
    private void switchMode(final int elapsed, boolean assignColor) {
        // When playback started at a non-zero position, calls with elapsed 0 are ignored; for
        // example after startPlayback(95), switchMode(0, true) leaves the display alone.
        if (elapsed == 0 && launchMode > 0) return;
        final MediaControlView controlView = (MediaControlView) findViewById(R.id.music_player_controls_top);
        if(controlView == null) return;
        // assignColor true shows duration 0, false shows the app's stored media duration.
        final int totalTime = !assignColor ? app.getMediaDuration() : 0;
        controlView.setMediaDuration(totalTime);
        controlView.setMediaProgress(elapsed, false);
    }

    /**
     * Reset the bottom information bar when the track changes
     * @param forward true if we are moving backwards in the list
     */
    private void resetBottomMode(boolean forward) {
        // The forward flag is accepted but not read; only the item at the group's index matters.
        final MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
        if(mediaGroup == null) return;
        final int pos = mediaGroup.index;
        String imagePath;
        final MediaQueries.MediaItem mediaItem = mediaGroup.items[pos];
        // Same art-path rule as elsewhere: reuse for an unchanged local album, else look it up, or
        // use the thumb for other items.
        if(mediaItem.flags == 0) {
            if(albumId != mediaItem.albumId || this.imagePath == null) {
                imagePath = MusicLibrary.getInstance().getAlbumArt(this, mediaItem.albumId);
            } else {
                //if it's already the same, show we are showing it already!
                imagePath = this.imagePath;
            }
        } else {
            imagePath = mediaItem.thumb;
        }
        // Unchanged artwork, including both paths being null, needs only a text refresh, so the
        // thumbnail and color work is skipped.
        if((imagePath != null && imagePath.equals(this.imagePath)) ||
                (imagePath == null && this.imagePath == null)) {
            showAdView();
            return;
        }
        // A new album updates the cache, re-checks favourites and loads the thumbnail to recolor
        // the screen.
        albumId = mediaGroup.items[pos].albumId;
        this.imagePath = imagePath;
        resetIfQueue();
        loadArtwork(imagePath, albumId, mediaItem.title);
    }

    /**
     * Load the artwork thumbnail and apply its colors
     * @param artPath the path to the album art
     * @param mediaId the album id
     * @param trackTitle the track title
     */
    private void loadArtwork(final String artPath, final long mediaId, final String trackTitle) {
        // An empty or null path goes straight to the default black artwork colors.
        if(artPath != null && artPath.length() > 0) {
            final ThumbnailHelper.ThumbCallback thumbCallback = new ThumbnailHelper.ThumbCallback() {
                @Override
                public void onLoaded(final Bitmap thumbnail, final int color, final boolean isLight) {
                    showMediaInfo(color, isLight, artPath, mediaId, trackTitle);
                }

                @Override
                public void onError() {
                    showDefaultArtwork(mediaId, trackTitle);
                }
            };
            // The thumbnail task runs at size 200 on its own executor, and its result comes back
            // through a Handler bound to the calling thread's looper.
            final ThumbnailHelper.VideoThumbTask videoThumbTask =
                    new ThumbnailHelper.VideoThumbTask(this, new Handler(), thumbCallback, artPath, 200, 0, (byte) 0);
            Executors.newSingleThreadExecutor().execute(videoThumbTask);
        } else {
            //no thumbnail, so make it null
            showDefaultArtwork(mediaId, trackTitle);
        }
    }

    /**
     * Show default artwork
     * @param mediaId the media id
     * @param trackTitle the track title
     */
    private void showDefaultArtwork(long mediaId, String trackTitle) {
        showMediaInfo(ViewUtils.resolveColor(getResources(), R.color.primary_black), false, null, mediaId, trackTitle);
    }

    /**
     * Show the media info
     * @param defBackgroundColor the default background color
     * @param isLight True if the background color is light (including alpha), false if not
     * @param imagePath the media image path
     * @param mediaId the album id
     * @param trackTitle the track title
     */
    private void showMediaInfo(int defBackgroundColor, boolean isLight, String imagePath,
                               long mediaId, String trackTitle) {
        // Converts a background color into metrics: the matched icon info supplies average and
        // primary colors and the scheme index used later by setBufferingColor.
        final CellMetrics cellMetrics = new CellMetrics();
        final Resources res = getResources();
        final ThumbnailHelper.IconInfo iconInfo = ThumbnailHelper.matchIconForColor(defBackgroundColor);
        cellMetrics.trackId = mediaId;
        // selected carries whether the color is light, which applyMediaInfo turns into darkTheme.
        cellMetrics.selected = isLight;
        cellMetrics.backgroundColor = iconInfo.average;
        cellMetrics.overlayColor = iconInfo.primary;
        cellMetrics.state = ThumbnailHelper.loadColorScheme(res, iconInfo.group).accentIndex;
        // animate true with applyFade false, so tints and the progress color animate whenever the
        // theme flips.
        applyMediaInfo(cellMetrics, true, false);
        // The artwork image is set only in orientation 1 and after setup has found the top
        // container.
        if(getScreenOrientation() == 1 && topContainer != null) {
            setWindowTitle(imagePath, trackTitle);
        }
    }

    /**
     * Update the playback position on the controls
     *
     * @param totalTime the playback position
     */
    private void launchSection(final int totalTime) {
        if(!ignoreUntilReady) {
            // The first accepted progress update ends the buffering state.
            if(buffering) setBuffering(false, true);
            switchMode(totalTime, false);
        }
    }

    /**
     * Show the audio error and reset the audio playback
     */
    private void onConnectivityChanged() {
        Toaster.iconToast(this,
                getResources().getString(R.string.audio_error), R.drawable.vector_notice);
        // The error toast is shown before the app stops playback.
        app.stopPlayback();
    }

    /**
     * Open the section
     * @param totalTime the total duration found in the file
     */
    private void openSection(final int totalTime) {
        // In queue mode 2 with a playable queue the adapter is rebuilt, so the list reflects the
        // queue once the track is ready.
        if (playbackType == 2 && app.hasPlayableQueue()) {
            applyElevation();
        }
        // Cleared here so later progress updates are accepted again.
        ignoreUntilReady = false;
        setBuffering(false, true);
        // Only a start from position 0 resets the position display; a resumed start keeps its
        // position.
        if (launchMode == 0) {
            switchMode(0, false);
        }
        setPausedState(false, true);
        final MediaControlView controls = (MediaControlView) findViewById(R.id.music_player_controls_top);
        controls.setPlaying(true);
        controls.setPaused(false);
        // Duration is set last, replacing any value switchMode wrote above.
        controls.setMediaDuration(totalTime);
    }

    /**
     * Called when an item is clicked
     * @param newPos the new position clicked
     * @return true if item at selected position is playable, false if it's not
     */
    private boolean selectItem(int newPos, boolean preload) {
        MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
        if(mediaGroup != null && playlistAdapter != null) {
            // changed is false when the same row is chosen, which skips the bottom info reset.
            boolean changed = newPos != mediaGroup.index;
            // forward is true when the new index is lower than the current one.
            boolean forward = newPos < mediaGroup.index;
            // A preload only checks playability; the group's index is left unchanged.
            if(!preload) mediaGroup.index = newPos;
            boolean itemPlayable = false;
            // Modes 0, 3 and 4 always play directly; modes 1 and 2 play directly only for entries
            // without a sortKey.
            if(playbackType == 0 || playbackType == 3 || playbackType == 4 ||
                    (playbackType == 2 && mediaGroup.items[newPos].sortKey == null) ||
                    (playbackType == 1 && mediaGroup.items[newPos].sortKey == null)) itemPlayable = true;
            if(itemPlayable) {
                //item should be playable, so set it
                playlistAdapter.updatePlayingPosition(newPos, true, app.isMusicEnabled());
                //set the saved state since we did not call it from app
                if(!preload) app.setCurrentGroup(mediaGroup);
                //if needed, update bottom media info
                if(changed && !preload) {
                    // Only a real change of row reloads the artwork, colors and favourites.
                    resetBottomMode(forward);
                }
            } else if(playbackType == 2) {
                // Mode 2 entries with a sortKey go through the app's queue; an index of -1 does
                // nothing, and the group index set above stays changed.
                final int index = app.findQueueIndex(mediaGroup.items[newPos].type, mediaGroup.items[newPos].sortKey);
                if(index >= 0) {
                    launchPlayer(app.playQueueItem(index, true), app.getQueueItem(index),
                            app.getCurrentGroup() != null ? app.getCurrentGroup().index : 0, true);
                }
            } else if(playbackType == 1) {
                final int index = app.findLibraryIndex(mediaGroup.items[newPos].type, mediaGroup.items[newPos].sortKey);
                if(index >= 0) {
                    launchPlayer(app.playLibraryItem(this, index, true, true), app.getLibraryItem(index),
                            app.getLibraryIndex(), true);
                }
            }
            // false tells callers such as the item click listener not to start playback
            // themselves.
            return itemPlayable;
        }
        return false;
    }

    /**
     * Start playback if necessary, or if the service is null set the pending boolean as true and
     * reregister the listeners to take care of it.
     *
     * @param totalTime the start position
     */
    private void startPlayback(final int totalTime) {
        final MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
        // An invalid group or index returns before any state changes.
        if(mediaGroup == null || mediaGroup.items == null ||
                mediaGroup.index < 0 || mediaGroup.index >= mediaGroup.items.length ||
                mediaGroup.items[mediaGroup.index] == null) return;
        // The notification package's position state is reset and the byte state set to 3, so
        // checkPlaybackValid keeps accepting this screen.
        com.brivevio.caster.notification.PlaybackState2.getInstance().reset();
        PlaybackState2.getInstance().setState((byte) 3, this);
        // While casting, the notification is shown first and the start command is sent from its
        // done callback.
        if(CastSession.getInstance().isCasting()) {
            MediaNotificationManager.getInstance().showMedia(this,
                    MediaItem.fromMusicItem(mediaGroup.items[mediaGroup.index]), true, new MediaNotificationManager.DoneCallback() {
                        @Override
                        public void onDone() {
                            //start media
                            AudioCommands.startPlayback(app, playlistSent, totalTime);
                            // Set after the first send, so later starts tell AudioCommands the
                            // playlist already went out.
                            playlistSent = true;
                        }
                    });
        } else if(app.getAudioService() != null) {
            // A ready local service plays the current item at the requested position.
            AudioCommands.playAt(app, totalTime);
        } else {
            // With no service yet, the request is deferred and registerReceivers connects; the
            // position comes from the notification state, not from totalTime.
            pendingPlay = true;
            pendingPosition = (int)(com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds() * 1000L);
            registerReceivers();
        }
        // Stores not-paused in the app before asking it to play the current item.
        app.setMusicEnabled(false);
        app.playMusicCurrent(true);
        // Recording the start position makes switchMode ignore zero-progress updates for a
        // mid-track start.
        launchMode = totalTime;
        if(launchMode == 0) switchMode(0, true);
        // Progress is ignored from here until openSection reports the new duration.
        ignoreUntilReady = true;
        enableTranslucentStatus();
    }

    /**
     * Move to the previous or next item in the playlist
     * @param rewind true if we are moving backwards
     */
    private void updateBottomFragment(boolean rewind) {
        MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
        if(mediaGroup != null) {
            int currentPosition = mediaGroup.index;
            // Rewinding stops at index 0, while going forward wraps past the end; with 5 items,
            // next from index 4 goes to 0.
            if(rewind) currentPosition = currentPosition > 0 ? currentPosition - 1 : 0;
            else currentPosition = currentPosition + 1 < mediaGroup.items.length ? currentPosition + 1 : 0;
            // preload true checks playability without changing the group index.
            if(selectItem(currentPosition, true)) {
                //item is playable
                if(rewind)
                    AudioCommands.playPrevious(app);
                else
                    AudioCommands.playNext(app);
                // While casting, the new index is written into the group here, because the preload
                // above left it unchanged.
                if(CastSession.getInstance().isCasting()) {
                    mediaGroup.index = currentPosition;
                    app.setCurrentGroup(mediaGroup);
                }
                enableTranslucentStatus();
            }
        }
    }

    /**
     * Seek to the specified timestamp time
     *
     * @param timeStamp the timestamp
     */
    private void seekTo(final int timeStamp) {
        // A cast seek shows buffering until the next progress update ends it.
        if(CastSession.getInstance().isCasting()) {
            setBuffering(true, true);
        }
        AudioCommands.seekTo(app, timeStamp);
    }

    /**
     * Bridges local service events onto this screen; it is attached only in registerReceivers.
     */
    private final AudioPlayerService.PlaybackListener serviceListener = new AudioPlayerService.PlaybackListener() {
        @Override
        public void onDurationChanged(int duration) {
            // The buffering bar is hidden, animated only while casting, then the details are
            // refreshed and the section opened with the new duration.
            setBuffering(false, CastSession.getInstance().isCasting());
            showAdView();
            openSection(duration);
        }

        @Override
        public void onPreparing() {
            setBuffering(true, true);
        }

        @Override
        public void onProgress(int position) {
            launchSection(position);
        }

        @Override
        public void onPaused() {
            setPausedState(true, true);
        }
    };

    /**
     * Adapter positions are offset by one from group indexes; position 0 does nothing.
     */
    private final BaseViewHolder.SimpleItemClickListener itemClickListener = new BaseViewHolder.SimpleItemClickListener() {
        @Override
        public void onClick(int pos) {
            // A tap on a playable row restarts playback of that item from 0.
            if(pos > 0) {
                if(selectItem(pos - 1, false)) {
                    startPlayback(0);
                }
            }
        }
    };

    @Override
    public void onMediaPlay() {
        // A local service that is not playing restarts through startPlayback at the saved position
        // in seconds.
        if(!CastSession.getInstance().isCasting() && app.getAudioService() != null && !app.getAudioService().isPlaying()) {
            startPlayback(com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds());
            return;
        }
        //apply state
        MediaControlView controlView = ((MediaControlView) findViewById(R.id.music_player_controls_top));
        if(controlView != null) controlView.setPaused(false);
        // Otherwise the service resumes at the same position converted to milliseconds, or the
        // resume is deferred until the service connects.
        if(app.getAudioService() != null) {
            AudioCommands.resume(app, (int) (com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds() * 1000L));
        } else {
            pendingPosition = (int)(com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds() * 1000L);
            pendingPlay = true;
            registerReceivers();
        }
        // Adapter state after play is (true, false), against (true, true) after pause.
        if(playlistAdapter != null) playlistAdapter.setPlaybackState(true, false);
    }

    @Override
    public void onMediaPause() {
        // The pause command goes out first, then the controls and the adapter show the paused
        // state.
        AudioCommands.pause(app);
        //apply state to local media
        MediaControlView controlView = ((MediaControlView) findViewById(R.id.music_player_controls_top));
        if(controlView != null) controlView.setPaused(true);
        if(playlistAdapter != null) playlistAdapter.setPlaybackState(true, true);
    }

    @Override
    public void onMediaPrevious() {
        updateBottomFragment(true);
    }

    @Override
    public void onMediaNext() {
        updateBottomFragment(false);
    }

    @Override
    public void onMediaFavourite() {
        // The flag is flipped first; hasApp then reads it to decide between adding and removing.
        isFavourite = !isFavourite;
        hasApp();
    }

    @Override
    public void onMediaSeekTo(int seekTo) {
        seekTo(seekTo);
    }

    @Override
    public void onMediaVolumeChanged(int level) {
        setVolumeLevel(level);
    }

    @Override
    public void onMediaMute() {
        setVolumeLevel(0);
    }

    @Override
    public void onMediaFullVolume() {
        // Integer.MAX_VALUE is passed as the full-volume level.
        setVolumeLevel(Integer.MAX_VALUE);
    }

    @Override
    public void onVolumeChanged(int level, int max) {
        final MediaControlView mediaControlView = ((MediaControlView) findViewById(R.id.music_player_controls_top));
        if(mediaControlView != null) {
            mediaControlView.setVolume(level, max, true);
        }
    }

    /**
     * Check if the album, artist or genre of the current item is a favourite
     */
    private void resetIfQueue() {
        final MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
        if(mediaGroup != null && mediaGroup.items != null) {
            // This is reset only when the group has items. The album (3) is checked before the
            // artist (4) and then the genre (6), and the first match decides the type and id.
            isFavourite = false;
            // An out-of-range index leaves isFavourite false; each check loads a whole favourites
            // list from FavoritesStore.
            final int pos = mediaGroup.index;
            if(mediaGroup.index >= 0 && mediaGroup.index < mediaGroup.items.length) {
                final MediaQueries.MediaItem mediaItem = mediaGroup.items[pos];
                if(FavoritesStore.findById(FavoritesStore.loadEntries(this,
                        (byte) 3, false), mediaItem.albumId) != null) {
                    //check for album
                    isFavourite = true;
                    favouriteType = 3;
                    favouriteId = mediaItem.albumId;
                } else if(FavoritesStore.findById(FavoritesStore.loadEntries(this,
                        (byte) 4, false), mediaItem.parentId) != null) {
                    //check for artist
                    isFavourite = true;
                    favouriteType = 4;
                    favouriteId = mediaItem.parentId;
                } else if(FavoritesStore.findById(FavoritesStore.loadEntries(this,
                        (byte) 6, false), mediaItem.genreId) != null) {
                    //check for genre
                    isFavourite = true;
                    favouriteType = 6;
                    favouriteId = mediaItem.genreId;
                }
            }
        }
    }

    /**
     * Add or remove the current item as a favourite
     */
    private void hasApp() {
        final MediaQueries.MediaGroup mediaGroup = app.getCurrentGroup();
        // A null group, missing items or past-end index leaves the store untouched, even though
        // isFavourite was already flipped.
        if(mediaGroup == null || mediaGroup.items == null || mediaGroup.index >= mediaGroup.items.length) return;
        if(isFavourite) {
            //convert the MusicItem object to MediaItem
            int pos = mediaGroup.index;
            MediaItem mediaItem = new MediaItem();
            // A new favourite is stored as an artist (type 4) keyed by artist id, so a later
            // removal targets that type and id.
            mediaItem.group = 4;
            mediaItem.created = System.currentTimeMillis();
            mediaItem.duration = mediaGroup.items[pos].duration;
            mediaItem.albumId = mediaGroup.items[pos].albumId;
            mediaItem.displayName = mediaGroup.items[pos].title;
            mediaItem.id = mediaGroup.items[pos].parentId;
            mediaItem.path = mediaGroup.items[pos].path;
            mediaItem.thumb = mediaGroup.items[pos].thumb;
            mediaItem = MusicDetails.fillSubtitle(this, mediaItem, mediaGroup.items[pos]);
            FavoritesStore.addEntry(this, mediaItem);
            favouriteType = 4;
            favouriteId = mediaItem.id;
        } else {
            if(mediaGroup.items[mediaGroup.index].flags == 0) {
                // Removal uses the type and id recorded earlier: local items are matched by id,
                // others by path.
                FavoritesStore.removeById(this, favouriteType, favouriteId);
            } else {
                FavoritesStore.removeByPath(this, favouriteType, mediaGroup.items[mediaGroup.index].path);
            }
        }
        // The toast appears only when the item has a title.
        final String temp = mediaGroup.items[mediaGroup.index].title;
        if(temp != null) Toaster.iconToast(this,
                getResources().getString(isFavourite ? R.string.resource_added_to_favourites : R.string.resource_removed_from_favourites, temp),
                isFavourite ? R.drawable.vector_favourite_marked : R.drawable.vector_favourite_outline);
        // Syncs the control view's favourite icon with isFavourite.
        clearSearchTerm();
    }

    private void clearSearchTerm() {
        final MediaControlView mediaControlView = (MediaControlView) findViewById(R.id.music_player_controls_top);
        if(mediaControlView == null) return;
        mediaControlView.setIsFavourite(isFavourite);
    }

    /**
     * Refresh the elevation if it's supported
     */
    @Override
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    protected void refreshLayout() {
        // The elevation of 8 is applied only where the platform supports it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((RelativeLayout)findViewById(R.id.music_player_controls_container)).setElevation(8f);
        }
    }

    @Override
    protected int getHeaderColor() {
        // The header uses a darker accent color, or black while no accent has been set.
        return accentColor != 0 ? GeneralUtils.darkenColor(accentColor) : Color.BLACK;
    }

    /**
     * Use the player view as the top title
     *
     * @return the new visual title
     */
    @Override
    protected String getWindowTitle() {
        return getResources().getString(R.string.home_item_music);
    }

    @Override
    protected boolean isMediaAvailable() {
        return true;
    }

    @Override
    protected boolean supportsTranslucentBars() {
        return true;
    }

    @Override
    protected boolean isModeSupported(byte queueMode) {
        return false;
    }

    @Override
    protected boolean hasPlayableQueue() {
        return false;
    }

    @Override
    protected boolean hasTopBar() {
        return false;
    }

    @Override
    protected boolean isVolumeKeyEnabled() {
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

    /**
     * Let the layout extend below the status bar
     */
    private void showSearchKeyboard() {
        final Window window = getWindow();
        // Replaces every existing visibility flag with only the layout-fullscreen one.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Set up the shared element transitions and the status bar color
     */
    @SuppressLint("NewApi")
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void hideSearchKeyboard() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            // The layout state, if any, sets the status bar tint for a light album before the
            // transition plays.
            final AudioViewBuilder.LayoutState layoutState = app.getLayoutState();
            final ChangeBounds transition = new ChangeBounds();
            if(layoutState != null) {
                stepVolume(layoutState.album != null && layoutState.album.selected);
            }
            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    //do nothing
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // When the enter transition ends, the pending flag is cleared and the controls
                    // animate in, which updateOrientation skipped while the transition was
                    // pending.
                    app.setTransitionPending(false);
                    unregisterReceivers();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    //do nothing
                }

                @Override
                public void onTransitionPause(Transition transition) {
                    //do nothing
                }

                @Override
                public void onTransitionResume(Transition transition) {
                    //do nothing
                }
            });
            // Enter and return shared element transitions are separate ChangeBounds objects with
            // the same medium duration.
            transition.setDuration(animationTimings.mediumDuration);
            window.setSharedElementEnterTransition(transition);
            ChangeBounds changeBounds = new ChangeBounds();
            changeBounds.setDuration(animationTimings.mediumDuration);
            window.setSharedElementReturnTransition(changeBounds);
            // Nulling the other window transitions leaves the shared element as the only animated
            // part of entering and leaving.
            window.setEnterTransition(null);
            window.setExitTransition(null);
            window.setReenterTransition(null);
        }
    }
}
