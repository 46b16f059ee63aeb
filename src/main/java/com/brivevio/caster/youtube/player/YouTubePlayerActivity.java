/*
 * Runs YouTube playback for the HQCP player screen, either in a local YouTube player or on a cast
 * device, and supplies the hooks the base player activity calls. A chosen item becomes an
 * HQCPPlayerParams held in currentSession. playMedia then swaps in the YouTube layout and
 * initializes a retained YouTubePlayerSupportFragment, whose listener hands the player to
 * attachPlayer; attachPlayer cues the session's video and starts a 500 ms poll that copies the
 * position into PlaybackState2. Transport, seek and volume calls check CastSession and go to
 * YoutubeControl while casting, otherwise to the local player or VolumeController. Like, subscribe
 * and comment actions run as background tasks when the user is logged in; otherwise they are
 * recorded with setMedia and replayed by retryPendingAction once the account picker and token
 * fetch succeed.
 */
package com.brivevio.caster.youtube.player;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.AppSectionsState;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson.Comment;
import com.brivevio.caster.hqcp.json.FeedJson.MediaItem;
import com.brivevio.caster.hqcp.json.FeedJson.ViewState;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.hqcp.player.adapters.PlayerPagerAdapter;
import com.brivevio.caster.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.animconfig.VolumeController;
import com.brivevio.caster.notification.PlaybackState2;
import com.brivevio.caster.playback.YoutubeControl;
import com.brivevio.caster.playback.volume.MediaVolume;
import com.brivevio.caster.ui.cast.CastButton;
import com.brivevio.caster.ui.media.MediaControlView;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.util.WorkingToaster;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.ImageUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.youtube.feed.FeedLoader;
import com.brivevio.caster.youtube.feed.YouTubeLoader;
import com.brivevio.caster.youtube.api.YouTubeParser;
import com.brivevio.caster.youtube.player.host.YouTubePlayerFactory;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is used to control youtube video playback.
 */
public class YouTubePlayerActivity extends BaseHQCPPlayerActivity {

    /**
     * Shared worker pool, also handed to the pager adapter and tab loaders through enableTranslucentStatus().
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity.
     * ChannelLoadTask delivers its results through it, and it is handed to the pager adapter and
     * the tab loader.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set by attachPlayer and cleared by showSearchKeyboard, so it can be null at any time; each
     * use checks it first.
     */
    private YouTubePlayer youTubePlayer;
    /**
     * Becomes true in onVideoStarted and false in onVideoEnded and exitWithAnimation2.
     * resumePlayback reads it to choose between play() and cueVideo.
     */
    private boolean playing = false;
    /**
     * The last item passed to verifyPurchase. requestComment, requestResourceAction and
     * openSection(int) need it and do nothing, or start without an item, while it is null.
     */
    private MediaItem selectedItem;
    /**
     * Holds the one scheduled position poll. A null value means no poll is queued, and
     * trackPosition only schedules a new one while it is null.
     */
    private Runnable positionSaver;
    /**
     * Seek target in seconds, written by playMedia and read once in the player's onLoaded, which
     * then resets it to 0. A value of 0 means no pending seek.
     */
    private int pendingSeekSeconds = 0;
    /**
     * The account picked in the account chooser. setWindowTitle stores it before the token fetch,
     * and onSearchTextChanged saves it to settings and to the app.
     */
    private String accountName;

    /**
     * Receives the result of FeedLoader.postComment from applyMediaItem. A result applies its
     * details to the playback view, and a failure goes to onUpdateDownload.
     */
    private final FeedLoader.RequestListener youTubeListener = new FeedLoader.RequestListener() {
        @Override
        public void onSuccess(FeedLoader.FeedRequest request) {
            // A request without details is dropped without any UI change.
            if(request != null && request.details != null) {
                applyPlaybackInfo(request.details);
            }
        }

        @Override
        public void onFailure() {
            onUpdateDownload();
        }
    };

    /**
     * Parameters of the video now shown. playMedia, itemListener and verifyPurchase set it, and
     * onPause clears it. onConnectivityChanged uses it only when the app holds no primary media.
     */
    private BaseHQCPPlayerActivity.HQCPPlayerParams currentSession;

    /**
     * Each control callback acts on the current session and does nothing when the fields it needs
     * are null. Play sends an add action and pause a remove action for the video. Skip next
     * toggles the channel subscription.
     */
    private final PlayerControls playerListener = new PlayerControls() {
        @Override
        public void onPlayClicked() {
            if(currentSession != null && currentSession.channel != null && currentSession.title != null) {
                notifyResourceAdded(currentSession.channel, currentSession.title);
            }
        }

        @Override
        public void onPauseClicked() {
            if(currentSession != null && currentSession.channel != null && currentSession.title != null) {
                notifyResourceRemoved(currentSession.channel, currentSession.title);
            }
        }

        @Override
        public void onSkipNext() {
            if(currentSession != null && currentSession.thumbnailUrl != null && currentSession.viewCount != null) {
                notifySubscriptionChanged(currentSession.thumbnailUrl, currentSession.viewCount);
            }
        }

        @Override
        public void onStopClicked() {
            // The stop control opens the comment view for selectedItem rather than stopping
            // playback.
            requestComment();
        }

        @Override
        public void onVolumeSet(int volume) {
            // The reported value is used as a queue index by playUserItem.
            playUserItem(volume);
        }

        @Override
        public void onProgressSet(int progress) {
            // The reported value is used as a queue index by playRecommendedItem, which acts only
            // in playback mode 2.
            playRecommendedItem(progress);
        }

        @Override
        public void onQualityPicked(MediaItem[] items, int selected) {
            // Picking and changing both replace the active queue with the one chosen item. See
            // playSingleItem.
            playSingleItem(items, selected);
        }

        @Override
        public void onQualityChanged(MediaItem[] items, int selected) {
            playSingleItem(items, selected);
        }

        @Override
        public void onFullscreenToggled() {
            animateLoading(false, true);
        }
    };

    /**
     * Runs on mainHandler after ChannelLoadTask finishes. The params are stored app-wide and
     * locally before they are applied, so onConnectivityChanged sees them.
     */
    private final ItemSelectionListener itemListener = new ItemSelectionListener() {
        @Override
        public void onItemSelected(HQCPPlayerParams params) {
            app.setPrimaryMedia(params);
            currentSession = params;
            startPlayback(params);
        }
    };

    /**
     * Switches the screen to the YouTube layout and makes sure a player fragment exists and is
     * initialized. The position is kept as pendingSeekSeconds, which the player's onLoaded applies
     * once the video loads.
     */
    @Override
    protected void playMedia(HQCPPlayerParams params, int position) {

        final int pos = position;
        this.pendingSeekSeconds = pos;

        // create session from params
        this.currentSession = params;

        // Only the alternate coordinator is null-checked. The main coordinator is used directly,
        // so the layout must contain it.
        final CoordinatorLayout originalLayout = (CoordinatorLayout) findViewById(R.id.hqcp_player_coordinator);
        final CoordinatorLayout altLayout = (CoordinatorLayout) findViewById(R.id.hqcp_player_alt_coordinator);
        final View youTubeContainer = findViewById(R.id.hqcp_player_youtube_fragment_container);

        // toggle views
        originalLayout.setVisibility(View.GONE);

        if(altLayout != null) {
            altLayout.setVisibility(View.VISIBLE);
        }

        if(youTubeContainer != null) {

            // show youTube player container
            youTubeContainer.setVisibility(View.VISIBLE);

            if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {

                final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.hqcp_player_app_bar);

                if(appBarLayout != null && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {

                    // An UNSPECIFIED spec lets the app bar report its natural height, which
                    // becomes the container's top margin so the player sits below the bar.
                    appBarLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    final int height = appBarLayout.getMeasuredHeight();

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) youTubeContainer.getLayoutParams();
                    layoutParams.topMargin = height;

                    youTubeContainer.setLayoutParams(layoutParams);
                }
            }
        }

        // black status bar
        setStatusBarColor2(0xFF000000);
        // Light status bar icons are turned off so they show against the black bar set just above.
        setLightStatusBar(false);

        // hide back button
        hideBackAndCast();

        // load youTube player
        final FragmentManager manager = getSupportFragmentManager();
        YouTubePlayerSupportFragment fragment;
        FragmentTransaction transaction;

        try {

            // The fragment is looked up by tag first. Because it retains its instance, a recreated
            // activity reuses it rather than adding a second player.
            if(manager.findFragmentByTag("yt_player") != null) {
                fragment = (YouTubePlayerSupportFragment) manager.findFragmentByTag("yt_player");
            } else {
                fragment = YouTubePlayerSupportFragment.newInstance();
                fragment.setRetainInstance(true);

                try {
                    // An exception from the commit, such as one thrown after the activity state is
                    // saved, is ignored, and initialize still runs on the new fragment.
                    transaction = manager.beginTransaction();
                    transaction.replace(R.id.hqcp_player_youtube_fragment_container, fragment, "yt_player").commit();
                } catch (Exception wasCommitted) {
                    // ignore
                }
            }

            // initialize player
            if(fragment != null) {
                // Initialization is requested even for a reused fragment. Its result arrives in
                // youTubeInitListener, which passes the player to attachPlayer.
                fragment.initialize(AppSectionsState.getApiKey(), youTubeInitListener);
            }

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Tears down the local player: it releases it, stops the position poll, drops the reference
     * and hides the container. It does nothing when no player is attached. onPause and a cast
     * connection call it.
     */
    @Override
    protected void showSearchKeyboard() {

        if(youTubePlayer != null) {

            // properly release player
            try {
                // An exception from release is ignored so that the poll is still stopped and the
                // reference still cleared.
                youTubePlayer.release();
            } catch (Exception released) {
                // ignore
            }

            // stop position tracking
            fadeInControls();

            // clear player
            youTubePlayer = null;

            // hide fragment
            RelativeLayout youTubeFragment = (RelativeLayout) findViewById(R.id.hqcp_player_youtube_fragment_container);
            // The container is used without a null check, so this path needs it in the layout.
            youTubeFragment.setVisibility(View.GONE);
        }
    }

    /**
     * Each status code triggers a fixed set of UI calls. A code not listed here does nothing.
     */
    @Override
    public void onActivityResult1(int status, Intent result) {

        if(status == 1025) {

            setControlsEnabled(true);

            // Shows the player with the duration the app stored in onLoaded.
            showPlayer(app.getYouTubeDuration());

            app.setYouTubeStarted(true);

        } else if(status == 1029) {

            setControlsEnabled(true);

            updateBottomFragment(false);

            // show player
            if(CastSession.getInstance().isCasting()) {
                app.setYouTubeStarted(true);
                showPlayer(app.getYouTubeDuration());
            }

            // The result Intent is dereferenced here, so this status must come with a non-null
            // Intent.
            if(result.hasExtra("param")) {

                int i = 0;
                boolean success = true;
                String indexString = result.getStringExtra("param");

                try {
                    // The extra must be a decimal integer. For example, "12" leads to
                    // updateProgress(12), while "abc" or a missing string leaves success false and
                    // skips the update.
                    i = Integer.parseInt(indexString);
                } catch(Exception notAnInt) {
                    success = false;
                }

                if(success) {
                    updateProgress(i);
                }
            }

        } else if(status == 1026) {

            updateBottomFragment(true);

        } else if(status == 1028) {

            setControlsEnabled(false);

            setPausedState(true, false);

        } else if(status == 1023) {

            setPausedState(true, false);

        } else if(status == 1030) {

            updateBottomFragment(false);

            showUpdateView();

        } else if(status == 1027) {

            setControlsEnabled(true);

            updateBottomFragment(false);

        } else if(status == 1024) {

            setPausedState(true, true);

        } else if(status == 1044) {

            showPurchaseError();

            // App-wide primary media is cleared before the refresh, so onConnectivityChanged falls
            // back to currentSession.
            app.setPrimaryMedia(null);

            refreshPlaybackState();
        }
    }

    /**
     * The window feature must be requested before any content is set, which is why it comes first.
     * The layout is set before super.onCreate so it is already in place when the base onCreate
     * runs.
     */
    @Override
    public void onCreate(Bundle state) {

        // remove default title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // initialize
        setContentView(R.layout.hqcp_player);

        super.onCreate(state);

        // hide the oauth container
        final View selectedView = findViewById(R.id.hqcp_oauth_container);

        // The OAuth container starts hidden on this screen. Its absence from the layout is
        // tolerated.
        if(selectedView != null) {
            selectedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Media UI is set up from the stored queue index before the base onResume runs, with no
        // item passed.
        startMedia(true, null, app.getYouTubeIndex());

        super.onResume();
    }

    /**
     * Clears the session locally and app-wide, so onConnectivityChanged returns null until an item is
     * selected again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The local player is released so it does not keep running while the activity is paused.
        showSearchKeyboard();
        this.currentSession = null;
        app.setPrimaryMedia(null);
    }

    /**
     * Reacts only to a real change of state and skips the connecting state, so the UI is updated
     * once the connection is either made or lost.
     */
    @Override
    protected void onCastModeChanged(int state, int previousState) {
        super.onCastModeChanged(state, previousState);

        // 3: connecting, 4: connected
        if(state != previousState && state != 3) {

            final CastButton castButton = (CastButton) findViewById(R.id.hqcp_player_video_header_cast_button);

            if(castButton != null) {
                applyCastIconForState(state, castButton);
            }

            // The index and queue are read before either branch changes anything.
            final int index = app.getYouTubeIndex();
            final MediaItem[] items = currentQueue();

            if(state == 4) {

                // On connect the local player is released and the app is asked to play the same
                // index from the last polled position, so the cast device picks up where local
                // playback stopped.
                showSearchKeyboard();
                showBackButton();
                app.playYouTubeAt(index, com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds());

                // The bounds check keeps startMedia from getting an index outside the current
                // queue.
                if(items != null && index >= 0 && index < items.length) {
                    startMedia(false, items[index], index);
                }

                // Brings back the normal layout and hides the YouTube one, which reverses what
                // playMedia did.
                final View originalLayout = findViewById(R.id.hqcp_player_coordinator);
                final View altLayout = findViewById(R.id.hqcp_player_alt_coordinator);

                if(originalLayout != null) {
                    originalLayout.setVisibility(View.VISIBLE);
                }

                if(altLayout != null) {
                    altLayout.setVisibility(View.GONE);
                }
            } else {
                updateBottomFragment(false);
                // When the state is not connected, continuing is offered from the last polled
                // position.
                showContinuePlayback(com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds());
            }

            setHeadImageVisible(true);
        }
    }

    @Override
    protected boolean isPlaying() {
        return app.isPlaybackActive();
    }

    /**
     * Reports the same app flag that stepVolume writes.
     */
    @Override
    public boolean isPaused() {
        return app.isYouTubeEnabled();
    }

    /**
     * Writes the same started flag that onVideoStarted and onVideoEnded set.
     */
    @Override
    public void notifyCastConnected(boolean playing) {
        app.setYouTubeStarted(playing);
    }

    @Override
    public void stepVolume(boolean buffering) {
        app.setYouTubeEnabled(buffering);
    }

    /**
     * Gets an OAuth token for accountName off the main thread, since GoogleAuthUtil.getToken
     * blocks. It then loads the profile and posts success or error handling to uiHandler.
     */
    private final class TokenFetchTask implements Runnable {

        private final Context context;
        private final String accountName;
        private final String scope;

        TokenFetchTask(Context context, String accountName) {

            this.context = context;
            this.accountName = accountName;
            // The scope is given in the form GoogleAuthUtil expects: the oauth2: prefix followed
            // by space-separated scopes.
            this.scope = "oauth2:https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/plus.login";
        }

        /**
         * Requests the signed-in profile with the token, parses it as ChannelInfo and stores it in
         * the app under the stored account name. A null app or token, or a failed request or
         * parse, leaves the app unchanged.
         */
        private void fetchProfile(ExtendedApp app, String authToken) {

            if(app != null && authToken != null) {

                final YouTubeParser.ApiRequest profileReq = new YouTubeParser.ApiRequest();
                final YouTubeParser.ApiRequest res = YouTubeParser.fetchAuthorizedRequest(app.getHttpClient(),
                        "https://www.googleapis.com/plus/v1/people/me",
                        profileReq,
                        authToken,
                        true);

                if(res != null && res.resultSet != null) {

                    final YouTubeParser.ChannelInfo info = YouTubeParser.parseChannelInfo(res.resultSet);

                    if(info != null) {
                        info.title = app.getYoutubeAccountName();
                        app.setChannelInfo(info);
                    }
                }
            }
        }

        @Override
        public void run() {

            boolean success = true;
            boolean authError = false;
            boolean servicesOutdated = false;
            UserRecoverableAuthException recoverable = null;

            try {

                // This is a blocking network call, and it is the reason this task runs on its own
                // executor.
                final String token = GoogleAuthUtil.getToken(context, accountName, scope);

                // An empty token skips the profile fetch but is still posted. A null token is
                // posted too, and onSearchTextChanged ignores it.
                if(token != null && token.length() > 0) {
                    fetchProfile(app, token);
                }

                // The result is posted so that settings and app updates happen on the handler's
                // thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSearchTextChanged(token);
                    }
                });

            } catch (GooglePlayServicesAvailabilityException e) {

                success = false;
                authError = true;
                servicesOutdated = true;

            } catch (UserRecoverableAuthException e) {

                success = false;
                authError = true;
                recoverable = e;

            } catch (Exception e) {
                // Any other failure, such as a network error, ends in openSection(true), which
                // does nothing.
                success = false;
            }

            if(!success) {

                // Copied into finals so the posted Runnable can capture them.
                final boolean finalAuthError = authError;
                final boolean finalServicesOutdated = servicesOutdated;
                final UserRecoverableAuthException finalRecoverable = recoverable;

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(finalAuthError) {
                            if(finalServicesOutdated) {
                                showPlayServicesError();
                            } else {
                                // The recovery Intent is started with request code 123, the same
                                // as the account picker, so its result comes back through the same
                                // onActivityResult branch.
                                handleAuthIntent(finalRecoverable);
                            }
                        } else {
                            openSection(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the chosen account and starts a token fetch on a new single-thread executor. A null
     * or empty name does nothing.
     */
    private void setWindowTitle(String text) {

        if(text != null && text.length() > 0) {

            // save name
            accountName = text;

            // this needs to be async
            final TokenFetchTask task = new TokenFetchTask(this, accountName);
            final ExecutorService singleService = Executors.newSingleThreadExecutor();
            singleService.execute(task);
        }
    }

    private void showPlayServicesError() {
        Toaster.iconToast(this, "Google Play services out of date", R.drawable.vector_notice);
    }

    /**
     * Callback ChannelLoadTask uses to hand its params back on the handler.
     */
    private interface ItemSelectionListener {
        void onItemSelected(HQCPPlayerParams params);
    }

    /**
     * Runs one account action through FeedLoader while a WorkingToaster is shown. It reports
     * through handleFinished(message, isError). The status is 1 for a missing context or id, 2 for
     * no response and 3 for a non-2xx code; any non-zero status reports the failure message.
     */
    private static final class ResourceActionTask implements WorkingToaster.WorkingRunnable {

        private final Context context;
        private final byte actionType;
        private final String resourceId;
        private final String successMessage;
        private final String failureMessage;
        private final String accountId;
        /**
         * Set by onAttachEventListener. While it is null, outcomes are not reported.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        ResourceActionTask(Context context,
                           byte actionType,
                           String resourceId,
                           String successMessage,
                           String failureMessage,
                           String accountId) {

            this.context = context;
            this.actionType = actionType;
            this.resourceId = resourceId;
            this.successMessage = successMessage;
            this.failureMessage = failureMessage;
            this.accountId = accountId;
        }

        @Override
        public void run() {

            int status = 0;

            if(context != null && resourceId != null) {

                final FeedLoader loader = new FeedLoader(context, accountId);

                // get body, 5: subscribe
                String body = null;

                // Only the subscribe action sends a request body. Other actions send null.
                if(actionType == 5) {
                    body = FeedLoader.buildChannelSubscriptionBody(resourceId);
                }

                final FeedLoader.FeedRequest request = loader.createRequest(actionType,
                        body,
                        null,
                        resourceId,
                        false);

                final YouTubeParser.ApiRequest response = FeedLoader.executeRequest(context, request);

                if(response != null) {

                    // Accepts only 2xx codes. For example, 204 counts as success and 404 sets
                    // status 3.
                    if(response.statusCode > 199 && response.statusCode < 300) {

                        // 6: unsubscribe
                        try {
                            // After a subscribe, the request's pageToken is stored as the mapping
                            // for the channel id. notifySubscriptionChanged reads that mapping to
                            // tell whether the user is subscribed, and for an unsubscribe it
                            // passes the mapped value as resourceId, so removeMappingByValue finds
                            // the same entry.
                            if(actionType == 5
                                    && request.pageToken != null) {
                                ((ExtendedApp) context.getApplicationContext()).addMapping(resourceId, request.pageToken);
                            } else if(actionType == 6) {
                                ((ExtendedApp) context.getApplicationContext()).removeMappingByValue(resourceId);
                            }
                        } catch(Exception s) {
                            // ignore
                        }

                        // A failure while updating the mapping does not stop success from being
                        // reported.
                        if(this.listener != null) {
                            this.listener.handleFinished(successMessage, false);
                        }

                    } else {
                        status = 3;
                    }

                } else {
                    status = 2;
                }

            } else {
                status = 1;
            }

            if(status > 0 && listener != null) {

                final String str = failureMessage;

                // Every failure status reports the same failure message, with the error flag set.
                listener.handleFinished(str, true);
            }
        }

        @Override
        public void onAttachEventListener(WorkingToaster.WorkingRunnableEventListener l) {
            this.listener = l;
        }
    }

    /**
     * Starts the Intent from a recoverable auth error with the account request code. A null
     * exception does nothing.
     */
    private void handleAuthIntent(UserRecoverableAuthException e) {

        if(e != null) {
            startActivityForResult(e.getIntent(), 123);
        }
    }

    /**
     * Fills in a params object that lacks fields by looking up its video id, held in item.channel,
     * as a single YouTube result. The params are then posted to the listener. On failure the
     * unchanged params are posted too, so whenever a handler is given the listener is called once.
     */
    private static final class ChannelLoadTask implements Runnable {

        private final Context context;
        private final Handler handler;
        private final HQCPPlayerParams item;
        private final com.brivevio.caster.settings.SettingsStore settings;
        private final YouTubeParser.IdFilters accountHolder;
        private final ItemSelectionListener listener;

        ChannelLoadTask(Context context,
                        Handler handler,
                        HQCPPlayerParams item,
                        com.brivevio.caster.settings.SettingsStore settings,
                        YouTubeParser.IdFilters accountHolder,
                        ItemSelectionListener listener) {

            this.context = context;
            this.handler = handler;
            this.item = item;
            this.settings = settings;
            this.accountHolder = accountHolder;
            this.listener = listener;
        }

        @Override
        public void run() {

            int status = 0;

            if(context != null && item != null && item.channel != null) {

                final YouTubeLoader loader = new YouTubeLoader(context, null);
                // No executor or handler is passed here. The request is read back with getRequest
                // and fetched directly in this worker task.
                loader.load(settings, (byte) 26, item.channel, 31, null, null, true, accountHolder, true, null, null);

                final YouTubeParser.CachedResponse response = loader.getRequest();
                final YouTubeParser.ResultPage page = YouTubeLoader.fetchResult(context, settings, response, null, "1", accountHolder);

                if(page != null && page.results != null && page.results.length > 0) {

                    final MediaItem pageItem = page.results[0];

                    // The mapping matches verifyPurchase: thumbnailUrl receives the channel id and
                    // viewCount the channel name, which the skip-next subscription action relies
                    // on.
                    item.duration = pageItem.duration;
                    item.thumbnailUrl = pageItem.channelId;
                    item.viewCount = pageItem.channelName;
                    item.title = pageItem.title;
                    // Prefers the large thumbnail, then the medium one, then the default one. The
                    // url stays null if all three are null.
                    item.url = pageItem.largeThumb != null ? pageItem.largeThumb : pageItem.mediumThumb != null ? pageItem.mediumThumb : pageItem.defaultThumb;

                    if(handler != null) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null) {
                                    listener.onItemSelected(item);
                                }
                            }
                        });
                    }

                } else {
                    // No results counts as a failure, but the item is still delivered below so
                    // playback can start with the data it has.
                    status = 2;
                }
            } else {
                status = 1;
            }

            if(status > 0 && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onItemSelected(item);
                        }
                    }
                });
            }
        }
    }

    /**
     * The change is reposted to uiHandler, so showFavouriteResult and its store writes run on the
     * handler's thread, whichever thread reports the change.
     */
    private final ImageUtils.FavouriteListener favouriteListener = new ImageUtils.FavouriteListener() {
        @Override
        public void onFavouriteChanged(final ImageUtils.FavouriteChange change) {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showFavouriteResult(change);
                }
            });
        }
    };

    /**
     * A second Handler bound to the constructing thread. It carries auth results, favourite
     * results and the 500 ms position poll. The listeners above use it only when they run, so its
     * declaration order does not matter.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Completes login after a token arrives: it saves the login flag and account email, updates
     * the app's account state and token, then replays any deferred action. A null token does
     * nothing.
     */
    private void onSearchTextChanged(String oAuthToken) {

        // called when oauth is complete
        if(oAuthToken != null) {
            final SettingsStore settings = new SettingsStore(this);
            // chooseAccount checks whether this email is stored to decide whether the picker must
            // always prompt.
            settings.putBoolean("youtube_indicate_has_logged_in", true);
            settings.putString("google_account_email", accountName);

            // update
            app.setYoutubeAccountName(accountName);
            app.onYoutubeLogin();
            app.setYoutubeAccessToken(oAuthToken);

            openSection(false);
        }
    }

    /**
     * A true argument means the login failed, and nothing is done. Only success replays the
     * deferred action.
     */
    private void openSection(boolean failed) {
        if(!failed) {
            retryPendingAction();
        }
    }

    /**
     * Replays the deferred action using the type codes the action methods pass to setMedia: 1 add,
     * 2 remove, 3 subscription, 4 comment and 5 resource action with pendingTarget. A type of 0
     * means nothing is pending, and nothing runs unless the user is logged in.
     */
    private void retryPendingAction() {
        if(mediaType != 0 && app.isYoutubeLoggedIn()) {
            if(mediaType == 1) {
                notifyResourceAdded(mediaId, mediaSource);
            } else if(mediaType == 2) {
                notifyResourceRemoved(mediaId, mediaSource);
            } else if(mediaType == 3) {
                notifySubscriptionChanged(mediaId, mediaSource);
            } else if(mediaType == 4) {
                requestComment();
            } else if(mediaType == 5) {
                requestResourceAction(pendingTarget);
            }
        }
    }

    @Override
    public byte updateOrientation() {
        return app.getPlaybackMode();
    }

    /**
     * Picks the queue for the playback mode: modes 0 and 3 give the active items, 1 the library
     * items and 2 the YouTube items. Any other non-zero mode, such as 4, gives an empty array
     * rather than the null that currentQueue returns.
     */
    @Override
    protected MediaItem[] bindSearchListeners() {

        final byte playbackType = app.getPlaybackMode();

        if(playbackType != 0 && playbackType != 3) {
            if(playbackType == 2) {
                return app.getYouTubeItems();
            }
            if(playbackType == 1) {
                return app.getLibraryYouTubeItems();
            }
            return new MediaItem[0];
        }

        return app.getActiveYouTubeItems();
    }

    @Override
    protected int registerReceivers() {
        return ViewUtils.resolveColor(getResources(), R.color.primary_red);
    }

    @Override
    protected String getWindowTitle() {
        return getResources().getString(R.string.home_item_youtube);
    }

    @Override
    protected PlayerPagerAdapter createPagerAdapter(BaseHQCPPlayerActivity.TabInfo[] info) {
        // The factory receives the currentSession value at the time the adapter is created, along
        // with the shared executor and mainHandler.
        return new YouTubePlayerFactory(executor, mainHandler, this, getSupportFragmentManager(), info, currentSession, playerListener, castContext, castStateListener);
    }

    @Override
    protected BaseHQCPPlayerActivity.PlayerControls applyElevation() {
        return playerListener;
    }

    @Override
    protected ExecutorService enableTranslucentStatus() {
        return executor;
    }

    @Override
    protected Handler unregisterReceivers() {
        return mainHandler;
    }

    /**
     * App-wide primary media wins over the local session. After onPause both are null, so null is
     * returned until an item is selected again.
     */
    @Override
    protected BaseHQCPPlayerActivity.HQCPPlayerParams onConnectivityChanged() {
        final HQCPPlayerParams params = app.getPrimaryMedia();
        return params == null ? currentSession : params;
    }

    /**
     * Starts playback for an item and returns true only when an asynchronous ChannelLoadTask was
     * started. It returns false when playback began at once or the item was null.
     */
    @Override
    protected boolean verifyPurchase(MediaItem item) {

        if(item != null) {

            this.selectedItem = item;

            // first check if current session holds the selected item
            final HQCPPlayerParams params = app.getPrimaryMedia();

            // When the app's primary media already has this video id, those params are reused and
            // no new object is built.
            if(params != null && params.channel != null && params.channel.equals(item.videoId)) {

                this.currentSession = params;
                startPlayback(params);

                return false;
            }

            final HQCPPlayerParams tempParams = new HQCPPlayerParams();
            tempParams.type = 0;
            tempParams.title = item.title;
            tempParams.channel = item.videoId;
            tempParams.viewCount = item.channelName;
            tempParams.description = item.description;
            tempParams.thumbnailUrl = item.channelId;
            // True when a subscription mapping exists for the channel id; ResourceActionTask adds
            // that mapping after a subscribe.
            tempParams.isVideo = app.getMapping(item.channelId) != null;
            tempParams.duration = item.duration;
            tempParams.publishedDate = item.date;
            // Reads the string cached under the channel id. handleLoadedItem caches a channel's
            // default thumbnail URL under that key.
            tempParams.videoId = app.getCachedString(tempParams.thumbnailUrl);
            tempParams.url = item.largeThumb != null ? item.largeThumb : item.mediumThumb != null ? item.mediumThumb : item.defaultThumb;

            // if the received item has missing data used to launch the player
            // use the various tasks to populate the values
            if(tempParams.title == null || tempParams.viewCount == null || tempParams.thumbnailUrl == null || tempParams.duration == null) {
                final ChannelLoadTask loadTask = new ChannelLoadTask(this, mainHandler, tempParams, app.getYoutubeStore(), app.getIdFilters(), this.itemListener);

                if(executor != null) {
                    executor.submit(loadTask);
                } else {
                    final ExecutorService temp = Executors.newSingleThreadExecutor();
                    temp.submit(loadTask);
                }

                return true;
            } else {

                this.currentSession = tempParams;
                startPlayback(tempParams);

                return false;
            }

        } else {
            return false;
        }
    }

    @Override
    protected void resetIfQueue() {
        // Account selection opens the Google account picker. Its result is handled in
        // onActivityResult.
        chooseAccount();
    }

    /**
     * Shows the Google account picker with request code 123. It always prompts when no account
     * email has been saved yet.
     */
    private void chooseAccount() {
        startActivityForResult(AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"},
                new SettingsStore(this).getString("google_account_email", (String) null) == null, null, null, null, null), 123);
    }

    /**
     * Selects the item at index according to the playback mode. In modes 0 and 3, a queue of two
     * or more items is selected directly; otherwise the app's media items are played, from their
     * last entry when moving backward and their first when moving forward. isSelected becomes true
     * in that fallback and in the library and recommended branches.
     */
    private boolean selectItemAt(int index, boolean backward) {

        boolean isSelected = false;

        final byte playbackType = app.getPlaybackMode();
        final MediaItem[] items = currentQueue();

        if(items != null) {

            if(playbackType == 0 || playbackType == 3) {

                if(items.length > 1) {
                    selectItem(index, true, true);
                } else {
                    final MediaItem[] backup = app.getMediaItems();

                    if(backup != null) {
                        playSingleItem(backup, backward ? backup.length - 1 : 0);
                        isSelected = true;
                    }
                }

            } else if(playbackType == 1) {
                playUserItem(index);
                isSelected = true;
            } else if(playbackType == 2) {
                playRecommendedItem(index);
                isSelected = true;
            }
        }

        return isSelected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles both the account picker and the recoverable auth Intent, since both use request
        // code 123.
        if(requestCode == 123) {
            // activity finished
            if(resultCode == RESULT_OK) {
                // chosen account
                setWindowTitle(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            } else {
                openSection(true);
            }
        }
    }

    @Override
    protected boolean skipToNext() {
        // Moves forward one item in the current queue.
        return switchMode(false);
    }

    @Override
    protected void initAds() {
        // Moves back one item in the current queue.
        switchMode(true);
    }

    /**
     * When casting, the call is forwarded to the cast device. Locally, a player that is not
     * playing and has a session is given (cued) the session's video id. Otherwise play() is called when a
     * player exists.
     */
    @Override
    public void resumePlayback() {
        if(!CastSession.getInstance().isCasting()) {
            if(playing || youTubePlayer == null || currentSession == null) {
                if(youTubePlayer != null) {
                    youTubePlayer.play();
                }
            } else {
                // The session's channel field holds the video id that is cued.
                youTubePlayer.cueVideo(currentSession.channel);
            }
        } else {
            YoutubeControl.resume(app);
        }
    }

    @Override
    public void pausePlayback() {
        if(!CastSession.getInstance().isCasting()) {
            if(youTubePlayer != null) {
                youTubePlayer.pause();
            }
        } else {
            YoutubeControl.pause(app);
        }
    }

    @Override
    protected void refreshPlaybackState() {
        // Selects the current index again without changing it, refreshing the UI and cueing the
        // video locally.
        selectItem(app.getYouTubeIndex(), true, false);
    }

    /**
     * Steps one item forward or back, wrapping at the ends. With five items, index 4 forward gives
     * 0 and index 0 backward gives 4.
     */
    private boolean switchMode(boolean backward) {

        final int currentIndex = app.getYouTubeIndex();

        int index = backward ? currentIndex - 1 : currentIndex + 1;

        final MediaItem[] items = currentQueue();

        if(items == null) {
            return false;
        }

        if(index < 0) {
            index = items.length - 1;
        } else if(index >= items.length) {
            index = 0;
        }

        return selectItemAt(index, backward);
    }

    /**
     * Returns the same lists as bindSearchListeners, except that unknown modes give null here.
     */
    private MediaItem[] currentQueue() {
        final byte playbackType = app.getPlaybackMode();
        return playbackType != 0 && playbackType != 3 ? playbackType == 1 ? app.getLibraryYouTubeItems() : playbackType == 2 ? app.getYouTubeItems() : null : app.getActiveYouTubeItems();
    }

    /**
     * Likes a resource. Callers pass the session's channel field, which holds the video id, and
     * its title. When logged in, the action runs under a WorkingToaster; otherwise it is deferred
     * as type 1. A null id does nothing.
     */
    private void notifyResourceAdded(String emailAddress, String groupName) {

        if(emailAddress != null) {

            if(app.isYoutubeLoggedIn()) {

                final Resources resources = getResources();

                final String accountId = app.getYoutubeAccessToken();
                final String successMessage = resources.getString(R.string.resource_added_to_name, groupName, resources.getString(R.string.likes));
                final String errorMessage = resources.getString(R.string.generic_processing_error);
                final ResourceActionTask task = new ResourceActionTask(this, (byte) 17, emailAddress, successMessage, errorMessage, accountId);

                WorkingToaster.makeToast(this, successMessage, task);
            } else {
                setMedia((byte) 1, emailAddress, groupName);
            }
        }
    }

    /**
     * Counterpart of notifyResourceAdded: it sends the removal action, or defers it as type 2 when
     * the user is not logged in.
     */
    private void notifyResourceRemoved(String emailAddress, String groupName) {

        if(emailAddress != null) {

            if(app.isYoutubeLoggedIn()) {

                final Resources resources = getResources();

                final String accountId = app.getYoutubeAccessToken();
                final String successMessage = resources.getString(R.string.resource_removed_from_name, groupName, resources.getString(R.string.likes));
                final String errorMessage = resources.getString(R.string.generic_processing_error);
                final ResourceActionTask task = new ResourceActionTask(this, (byte) 18, emailAddress, successMessage, errorMessage, accountId);

                WorkingToaster.makeToast(this, successMessage, task);
            } else {
                setMedia((byte) 2, emailAddress, groupName);
            }
        }
    }

    /**
     * Subscribes to or unsubscribes from a channel, choosing by whether a mapping exists. When
     * subscribed, the resource id sent is the mapped value, which lets ResourceActionTask remove
     * the mapping by value. When not subscribed, the channel id is sent. Callers pass the
     * session's thumbnailUrl and viewCount, which hold the channel id and name.
     */
    private void notifySubscriptionChanged(String channel, String channelName) {

        if(channel != null) {

            if(app.isYoutubeLoggedIn()) {

                // 6: unsubscribe, 5: subscribe
                final boolean isSubscribed = app.getMapping(channel) != null;
                final int action = isSubscribed ? 6 : 5;
                final Resources r = getResources();

                final String accountId = app.getYoutubeAccessToken();
                final String message = isSubscribed ? r.getString(R.string.unsubscribed_from_resource, channelName) : r.getString(R.string.subscribed_to_resource, channelName);
                final String errorMessage = r.getString(R.string.generic_processing_error);
                final ResourceActionTask task = new ResourceActionTask(this, (byte) action, isSubscribed ? app.getMapping(channel) : channel, message, errorMessage, accountId);

                WorkingToaster.makeToast(this, message, task);
            } else {
                // When logged out, the subscription toggle is deferred as type 3 until login.
                setMedia((byte) 3, channel, channelName);
            }
        }
    }

    /**
     * For an index in range, shows loading, optionally stores the index and restarts the cast
     * device from 0 seconds, optionally refreshes the UI, and cues the video on a local player. It
     * returns the selected item, or null when the index is out of range.
     */
    private MediaItem selectItem(int index, boolean updateUI, boolean changeIndex) {

        final MediaItem[] items = currentQueue();

        if(items != null && index >= 0 && index < items.length) {

            // show loading
            updateBottomFragment(true);

            if(changeIndex) {
                app.setYouTubeIndex(index);

                // forward to the cast device
                if(CastSession.getInstance().isCasting()) {
                    app.playYouTubeAt(index, 0);
                }
            }

            if(updateUI) {
                startMedia(false, items[index], index);
            }

            if(!CastSession.getInstance().isCasting() && youTubePlayer != null) {
                youTubePlayer.cueVideo(items[index].videoId);
            }

            // return item for caller to use
            return items[index];

        } else {

            submitSearch();

            return null;
        }
    }

    /**
     * In modes 0 and 3 the index goes straight to selectItem. In mode 1, a library item with extra
     * data is resolved to its library index and launched, and one without it is selected in place.
     * Any other mode, or an index out of range, does nothing.
     */
    private void playUserItem(int index) {

        final byte playbackType = app.getPlaybackMode();

        if(playbackType == 0 || playbackType == 3) {
            selectItem(index, true, true);
        } else if(playbackType == 1) {
            final MediaItem[] items = app.getLibraryYouTubeItems();

            if(items != null && items.length > 0
                    && index >= 0 && index < items.length) {

                if(items[index].extra != null) {

                    final int id = app.findLibraryIndex(items[index].mode, items[index].extra);

                    if(id >= 0) {
                        // A library index below 0 means no match, and nothing is launched.
                        launchPlayer(app.playLibraryItem(this, id, false, true), app.getLibraryItem(id), app.getYouTubeIndex(), true);
                    }
                } else {
                    selectItem(index, true, true);
                }
            }
        }
    }

    /**
     * Acts only in mode 2, following the same rules as playUserItem but with the queue lookup and
     * launch.
     */
    private void playRecommendedItem(int index) {

        final byte playbackType = app.getPlaybackMode();

        if(playbackType == 2) {

            final MediaItem[] items = app.getYouTubeItems();

            if(items != null && items.length > 0
                    && index >= 0 && index < items.length) {

                if(items[index].extra != null) {

                    final int id = app.findQueueIndex(items[index].mode, items[index].extra);

                    if(id >= 0) {
                        launchPlayer(app.playQueueItem(id, true), app.getQueueItem(id), app.getYouTubeIndex(), true);
                    }
                } else {
                    selectItem(index, true, true);
                }
            }
        }
    }

    /**
     * Replaces the active queue with a one-item array, so selectItem(0) picks that item. For
     * example, with three items and index 2, the active queue becomes [items[2]] at index 0.
     */
    private void playSingleItem(MediaItem[] items, int index) {
        if(items != null && index >= 0 && index < items.length) {
            app.setYouTubeSource((byte) 0);
            app.setActiveYouTubeItems(new MediaItem[] {items[index]});
            showPurchaseError();
            setupMediaTabs();
            selectItem(0, true, true);
        }
    }

    @Override
    protected int hideSearchKeyboard() {
        // Falls back to index 0 while the app reference is null.
        return app != null ? app.getYouTubeIndex() : 0;
    }

    /**
     * Reports whether the current item's video id is in the app's allowed-id list, compared
     * without regard to case. Unlike currentQueue, mode 4 uses the active items here.
     */
    @Override
    protected boolean submitSearch() {

        final byte playbackType = app.getPlaybackMode();
        final int index = app.getYouTubeIndex();
        MediaItem[] items = null;

        if(playbackType == 0
                || playbackType == 3
                || playbackType == 4) {
            items = app.getActiveYouTubeItems();
        } else if(playbackType == 1) {
            items = app.getLibraryYouTubeItems();
        } else if(playbackType == 2) {
            items = app.getYouTubeItems();
        }

        boolean contains = false;

        if(items != null && index >= 0 && index < items.length
                && items[index] != null && items[index].videoId != null) {

            final String videoId = items[index].videoId;

            final ExtendedApp app = (ExtendedApp) getApplicationContext();
            final YouTubeParser.IdFilters globalFilters = app.getIdFilters();

            if(globalFilters != null && globalFilters.allowedIds != null) {

                final String[] localIds = globalFilters.allowedIds;

                for(String localId : localIds) {

                    if(localId != null && localId.equalsIgnoreCase(videoId)) {
                        contains = true;
                        break;
                    }
                }
            }
        }

        return contains;
    }

    /**
     * Toggles the current item as a favourite. Membership in the allowed-id list is taken to mean
     * it is already a favourite, so a true result from submitSearch means remove.
     */
    @Override
    protected void onRestoreQueueRequested() {

        final byte playbackType = app.getPlaybackMode();
        final int index = app.getYouTubeIndex();
        MediaItem[] items = null;

        if(playbackType == 0
                || playbackType == 3
                || playbackType == 4) {
            items = app.getActiveYouTubeItems();
        } else if(playbackType == 1) {
            items = app.getLibraryYouTubeItems();
        } else if(playbackType == 2) {
            items = app.getYouTubeItems();
        }

        if(items != null && index >= 0 && index < items.length
                && items[index] != null) {

            // 1: remove, 0: add
            final byte currentState = submitSearch() ? (byte) 1 : (byte) 0;
            toggleFavourite(items[index], currentState);
        }
    }

    /**
     * Builds a favourite entry stamped with the current time. An add is checked by a background
     * FavouriteTask whose result comes back through favouriteListener. A remove is applied at once
     * on the caller's thread.
     */
    private void toggleFavourite(MediaItem item, byte action) {

        final com.brivevio.caster.media.MediaItem favouriteItem = com.brivevio.caster.media.MediaItem.fromHqcpEntry(getResources(), item, (byte) 0);
        favouriteItem.created = System.currentTimeMillis();

        final ImageUtils.FavouriteChange change = new ImageUtils.FavouriteChange();
        change.action = action;
        change.entry = favouriteItem;

        if(action != 1) {

            final ImageUtils.FavouriteTask task = new ImageUtils.FavouriteTask(this, change, favouriteListener);

            final ExecutorService singleService = Executors.newSingleThreadExecutor();
            singleService.execute(task);
        } else {
            // generate confirmation
            showFavouriteResult(change);
        }
    }

    /**
     * Writes the change to FavoritesStore and shows a toast. Any action other than 0 or 1 changes
     * nothing and shows no toast.
     */
    private void showFavouriteResult(ImageUtils.FavouriteChange change) {

        if(change != null) {

            String message = null;
            int iconId = 0;

            if(change.action == 0) {

                message = getResources().getString(R.string.resource_added_to_favourites, change.entry.displayName);
                iconId = R.drawable.vector_favourite_marked;

                FavoritesStore.addEntry(this, change.entry);

                FavoritesStore.registerYoutube(this);
            } else if(change.action == 1) {

                message = getResources().getString(R.string.resource_removed_from_favourites, change.entry.displayName);
                iconId = R.drawable.vector_favourite_outline;

                FavoritesStore.removeByPath(this, change.entry.group, change.entry.path);

                FavoritesStore.registerYoutube(this);
            }

            if(message != null) {
                Toaster.iconToast(this, message, iconId);
            }
        }
    }

    @Override
    protected void applyMediaItem(ViewState state) {

        // Posting a comment requires a login. The outcome arrives through youTubeListener.
        if(state != null && app.isYoutubeLoggedIn()) {
            FeedLoader.postComment(this, app, state, youTubeListener);
        }
    }

    private Comment pendingTarget;

    /**
     * pendingTarget is kept so a deferred action 5 can reuse it after login. Needs selectedItem,
     * which is set by verifyPurchase.
     */
    private void requestResourceAction(Comment target) {

        if(target != null && target.commentId != null && selectedItem != null) {

            pendingTarget = target;

            if(app.isYoutubeLoggedIn()) {

                // setup view state
                final ViewState viewState = new ViewState();
                viewState.state = 0;
                viewState.isError = false;
                // Unlike requestComment, the state starts as not loaded and carries the target
                // comment.
                viewState.isLoaded = false;
                viewState.primaryItem = selectedItem;
                viewState.comment = target;
                viewState.secondaryItem = new MediaItem();
                viewState.secondaryItem.channelId = selectedItem.channelId;

                showComments(viewState);

            } else {
                // Deferred as type 5 with the comment id. The replay uses pendingTarget, which was
                // stored above.
                setMedia((byte) 5, target.commentId, null);
            }
        }
    }

    /**
     * Opens the comment view for selectedItem, or defers it as type 4 when the user is not logged
     * in. Without a selected item it does nothing.
     */
    private void requestComment() {

        if(selectedItem != null) {

            if(app.isYoutubeLoggedIn()) {

                // setup view state
                final ViewState viewState = new ViewState();
                viewState.state = 0;
                viewState.isError = false;
                viewState.isLoaded = true;
                viewState.primaryItem = selectedItem;
                viewState.secondaryItem = new MediaItem();
                viewState.secondaryItem.channelId = selectedItem.channelId;

                showComments(viewState);
            } else {
                setMedia((byte) 4, null, null);
            }
        }
    }

    /**
     * Sets the volume on the cast device while casting, otherwise on the local device.
     */
    @Override
    protected void launchSection(int volume) {

        if(CastSession.getInstance().isCasting()) {
            YoutubeControl.setVolume(app, volume);
        } else {
            VolumeController.getInstance().setVolume(this, volume);
        }
    }

    /**
     * Sets the volume to 0 on whichever target is active.
     */
    @Override
    protected void updateBottomLayout() {

        if(CastSession.getInstance().isCasting()) {
            YoutubeControl.setVolume(app, 0);
        } else {
            VolumeController.getInstance().setVolume(this, 0);
        }
    }

    /**
     * Sets the volume to the maximum. For the cast device this is 100; locally it is
     * VolumeController's maximum.
     */
    @Override
    protected void pauseBottomFragment() {
        if(CastSession.getInstance().isCasting()) {
            YoutubeControl.setVolume(app, 100);
        } else {
            VolumeController.getInstance().setVolume(this, VolumeController.getInstance().getMaxVolume());
        }
    }

    @Override
    protected int getCurrentVolume() {
        if(CastSession.getInstance().isCasting()) {
            return MediaVolume.getVolume2(app);
        } else {
            return VolumeController.getInstance().getVolume();
        }
    }

    /**
     * Looks up one result for the video id on the shared executor and hands its thumbnail to the
     * callback. A null id or callback does nothing, and an empty result leaves the callback
     * uncalled.
     */
    @Override
    protected void onTabAction(String videoId, PlayerHeaderViewHolder.ImageLoadCallback callback) {

        if(videoId != null && callback != null) {
            final YouTubeLoader loader = new YouTubeLoader(this, new YouTubeLoader.Callback() {
                @Override
                public void onLoaded(YouTubeParser.ResultPage page) {
                    handleLoadedItem(page, callback);
                }

                @Override
                public void onEmpty() {
                }
            });

            loader.load(app.getYoutubeStore(), (byte) 6, videoId, 7,
                    null, null, false, app.getIdFilters(), true, executor, mainHandler);
        }
    }

    /**
     * Caches the default thumbnail under the channel id, which verifyPurchase reads later, then
     * passes it to the callback with a new ImageLoader. A cache failure is ignored, and an item
     * without a default thumbnail is skipped.
     */
    private void handleLoadedItem(YouTubeParser.ResultPage page, PlayerHeaderViewHolder.ImageLoadCallback callback) {
        if(page != null && page.results != null && page.results.length > 0 && callback != null) {
            final MediaItem item = page.results[0];

            if(item != null && item.defaultThumb != null) {
                try {
                    app.cacheString(item.channelId, item.defaultThumb);
                } catch(Exception e) {
                    // ignore
                }

                callback.onImageLoaded(item.defaultThumb, new ImageLoader(this));
            }
        }
    }

    @Override
    protected void hideRestoreQueue() {

        // Neither flag is set, so the stored index and UI stay as they are. An out-of-range index
        // returns null, and nothing is cued.
        final MediaItem selectedItem = selectItem(app.getYouTubeIndex(), false, false);

        if(youTubePlayer != null && selectedItem != null) {
            youTubePlayer.cueVideo(selectedItem.videoId);
        }
    }

    /**
     * Seeks to the given second. The local player takes milliseconds, so 90 becomes 90000.
     */
    @Override
    public void applyCastState(int seconds) {

        if(!CastSession.getInstance().isCasting()) {
            // seek on youtube player
            if(youTubePlayer != null) {
                youTubePlayer.seekToMillis(seconds * 1000);
            }
        } else {
            YoutubeControl.seekTo(app, seconds);
        }
    }

    /**
     * Restarts local playback at a position. It shows the container, starts the poll, refreshes
     * the media UI and hands the position to playMedia as the pending seek. It does nothing while
     * casting.
     */
    @Override
    protected void openSection(int position) {

        if(!CastSession.getInstance().isCasting()) {
            final View youTubeContainer = findViewById(R.id.hqcp_player_youtube_fragment_container);
            youTubeContainer.setVisibility(View.VISIBLE);

            // setup player
            fadeOutControls();
            startMedia(true, this.selectedItem, app.getYouTubeIndex());

            // restore playback
            setHeadImageVisible(false);
            playMedia(currentSession, position);
        }
    }

    /**
     * Moves the back button off-screen by its Y position rather than changing its visibility.
     * showBackButton moves it back.
     */
    private void hideBackAndCast() {
        final IconView backButton = (IconView) findViewById(R.id.activity_back_button);

        if(backButton != null) {
            backButton.setY(-500.0F);
        }
    }

    private void showBackButton() {
        final IconView backButton = (IconView) findViewById(R.id.activity_back_button);
        // Places the button 14 dp from the top, converted to pixels for this screen.
        final int offset = ScreenUtils.dpToPx(this, 14);

        if(backButton != null) {
            backButton.setY(offset);
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Success passes the player to attachPlayer. A failure the user can fix shows the library's
     * error dialog; any other failure shows a toast.
     */
    private final YouTubePlayer.OnInitializedListener youTubeInitListener = new YouTubePlayer.OnInitializedListener() {

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
            attachPlayer(wasRestored, player);
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            if (result.isUserRecoverableError()) {
                result.getErrorDialog(YouTubePlayerActivity.this, 3612).show();
            } else {
                ViewUtils.showToast(YouTubePlayerActivity.this, getString(R.string.youtube_error));
            }
        }
    };

    /**
     * Runs when a video ends: it skips to the next item while one remains, and stops playback
     * otherwise. With 3 items, index 1 moves on because 2 < 3, while index 2 stops because 3 is
     * not below 3. If skipToNext returns false, playback also stops.
     */
    private void exitWithAnimation2() {
        playing = false;

        final MediaItem[] items = currentQueue();
        int currentIndex = app.getYouTubeIndex();

        // continue with the next item if there is one
        if(items != null) {
            currentIndex++;

            if(currentIndex < items.length) {
                if(!skipToNext()) {
                    app.stopPlayback();
                }
                return;
            }
        }

        app.stopPlayback();
    }

    /**
     * Along with positionSaver, keeps only one poll chain running at a time.
     */
    private boolean trackingPosition = false;

    /**
     * Starts the poll chain unless one is already running. Repeated onPlaying calls therefore do
     * not stack polls.
     */
    private void fadeOutControls() {
        if(!trackingPosition) {
            positionSaver = null;
            trackingPosition = true;
            trackPosition();
        }
    }

    /**
     * Called by showSearchKeyboard. Removes the scheduled poll and clears both fields so
     * fadeOutControls can start a new chain.
     */
    private void fadeInControls() {
        if(positionSaver != null) {
            try {
                uiHandler.removeCallbacks(positionSaver);
            } catch(Throwable e) {
                // ignore
            }

            positionSaver = null;
        }

        trackingPosition = false;
    }

    /**
     * Schedules one poll 500 ms ahead. Each run stores the position, updates the display, clears
     * positionSaver and schedules the next poll. The chain ends when fadeInControls removes it,
     * when the player is null at run time, or when reading the position throws; in the last two
     * cases positionSaver stays set until fadeInControls clears it.
     */
    private void trackPosition() {
        // poll the player position every 500ms
        if(trackingPosition && positionSaver == null) {

            positionSaver = new Runnable() {

                @Override
                public void run() {
                    if(youTubePlayer != null) {

                        try {

                            // The milliseconds are divided as integers, so the value is truncated
                            // before Math.round. For example, 1999 ms gives 1.
                            final int position = Math.round(youTubePlayer.getCurrentTimeMillis() / 1000);
                            com.brivevio.caster.notification.PlaybackState2.getInstance().setPositionSeconds(position);
                            setProgressDisplay(position);
                            positionSaver = null;

                            trackPosition();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            };

            uiHandler.postDelayed(positionSaver, 500);
        }
    }

    /**
     * Stores the player. Only a fresh player with a session gets configured: hidden fullscreen
     * button, listeners and a cued video. A restored player keeps its previous setup.
     */
    private void attachPlayer(boolean wasRestored, YouTubePlayer youTubePlayer) {

        this.youTubePlayer = youTubePlayer;

        if(!wasRestored && this.youTubePlayer != null && currentSession != null) {

            this.youTubePlayer.setShowFullscreenButton(false);

            // Uses the minimal style in landscape and the chromeless style otherwise.
            if(getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                this.youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
            } else {
                this.youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            }

            this.youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

                @Override
                public void onLoaded(String s) {
                    if(YouTubePlayerActivity.this.youTubePlayer != null) {

                        // get seconds
                        final int seconds = Math.round(YouTubePlayerActivity.this.youTubePlayer.getDurationMillis() / 1000);
                        app.setYouTubeDuration(seconds);
                        showPlayer(seconds);

                        // Seeks when a pending seek exists, or when PlaybackState2 reports state 4
                        // and no resume was requested. The displayed position prefers
                        // pendingSeekSeconds, while the seek itself uses the stored position.
                        if((!resumeRequested && com.brivevio.caster.playback2.PlaybackState2.getInstance().getState() == 4)
                                || pendingSeekSeconds != 0) {
                            final int position = pendingSeekSeconds > 0 ? pendingSeekSeconds : com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds();
                            setProgressDisplay(position);
                            YouTubePlayerActivity.this.youTubePlayer.seekToMillis(com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds() * 1000);
                        } else {
                            setProgressDisplay(0);

                            resumeRequested = false;
                        }

                        // The pending seek is used only once, and play starts whichever branch
                        // ran.
                        pendingSeekSeconds = 0;
                        YouTubePlayerActivity.this.youTubePlayer.play();
                    }
                }

                @Override
                public void onVideoStarted() {

                    YouTubePlayerActivity.this.playing = true;
                    app.setYouTubeStarted(true);

                    final MediaControlView controlView = (MediaControlView) findViewById(R.id.hqcp_player_controls);
                    // The control view is used without a null check, so the layout must contain
                    // it.
                    controlView.setPlaying(true);

                    setControlsEnabled(true);
                }

                @Override
                public void onVideoEnded() {

                    app.setYouTubeStarted(false);

                    final MediaControlView controlView = (MediaControlView) findViewById(R.id.hqcp_player_controls);
                    controlView.setPlaying(false);

                    YouTubePlayerActivity.this.playing = false;

                    setControlsEnabled(false);

                    // Moves to the next queued item, or stops playback at the end of the queue.
                    exitWithAnimation2();
                }

                @Override
                public void onLoading() {
                }

                @Override
                public void onError(YouTubePlayer.ErrorReason reason) {
                }

                @Override
                public void onAdStarted() {
                }
            });

            this.youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                @Override
                public void onPlaying() {
                    // Every onPlaying call tries to start the poll, and fadeOutControls ignores
                    // the call when a chain is already running.
                    fadeOutControls();
                }

                @Override
                public void onBuffering(boolean b) {
                    // Shows the loading indicator while buffering and hides it when buffering
                    // ends.
                    updateBottomFragment(b);
                }

                @Override
                public void onSeekTo(int i) {
                }

                @Override
                public void onPaused() {
                }

                @Override
                public void onStopped() {
                }
            });

            // Cues the session's video id, held in channel, without playing. Play starts in
            // onLoaded.
            this.youTubePlayer.cueVideo(this.currentSession.channel);
        }
    }

    @Override
    protected boolean isCastEnabled() {
        return false;
    }

    @Override
    protected boolean clearSearchTerm() {
        return false;
    }

    /**
     * True only while casting, which is the opposite of hasApp.
     */
    @Override
    public boolean isMediaAvailable() {
        return CastSession.getInstance().isCasting();
    }

    @Override
    protected byte getCastMode() {
        return 0;
    }

    @Override
    protected boolean hasApp() {
        return !CastSession.getInstance().isCasting();
    }
}
