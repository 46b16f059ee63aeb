/*
 * Runs the Vimeo player screen on top of BaseHQCPPlayerActivity, answering its hooks with the
 * Vimeo item lists and playback state kept on the application object app. verifyPurchase turns a
 * feed item into HQCPPlayerParams. When fields are missing, VideoInfoLoader fills them on the
 * executor and hands them back through configListener to startPlayback. Local playback loads the
 * player.html asset into a WebView, drives the page with javascript: URLs and reacts to the events
 * it sends through JsEventBridge; an active cast session routes pause, resume, seek and volume to
 * VimeoControl instead. Like, unlike, follow and comment actions send requests when logged in;
 * otherwise they pass a code to setMedia, and hideComments repeats the matching action once the
 * OAuth login started by hideBackAndCast yields a credential.
 */
package com.brivevio.caster.vimeo.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.json.Listeners;
import com.brivevio.caster.hqcp.player.BaseHQCPPlayerActivity;
import com.brivevio.caster.vimeo.player.sources.VimeoSourceFactory;
import com.brivevio.caster.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.playback.VimeoControl;
import com.brivevio.caster.playback.volume.MediaVolume;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.animconfig.VolumeController;
import com.brivevio.caster.notification.PlaybackState2;
import com.brivevio.caster.ui.cast.CastButton;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.util.WorkingToaster;
import com.brivevio.caster.userdata.storage.FavoritesStore;
import com.brivevio.caster.util.ImageUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.SettingsStore;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.vimeo.api.VimeoRequest;
import com.brivevio.caster.vimeo.auth.OAuthDialogController;
import com.brivevio.caster.vimeo.feed.VimeoFeedLoader;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.hqcp.player.adapters.PlayerPagerAdapter;
import com.brivevio.caster.vimeo.player.views.VideoChromeClient;
import com.brivevio.caster.vimeo.player.views.VideoEnabledWebView;
import com.brivevio.caster.vimeo.player.views.VimeoWebViewClient;
import com.google.api.client.auth.oauth2.Credential;
import com.wuman.android.auth.AuthorizationUIController;
import com.wuman.android.auth.OAuthManager;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VimeoPlayerActivity extends BaseHQCPPlayerActivity {

    /**
     * Non-null only while the OAuth login view opened by hideBackAndCast is in place. While it is
     * set, onBackPressed closes that view instead of leaving the screen; showBackAndCast stops the
     * controller and clears it.
     */
    private AuthorizationUIController authUiController;
    /**
     * Item most recently accepted by verifyPurchase. updateOrientation2 and playVideoItem do
     * nothing while it is null, and they send its videoId and channelId with their requests.
     */
    private FeedJson.MediaItem currentVideo;
    /**
     * Params of the video being shown. onPause clears it, verifyPurchase or configListener sets it
     * again, and onConnectivityChanged returns it only when the application holds no params of its
     * own.
     */
    private BaseHQCPPlayerActivity.HQCPPlayerParams currentConfig;
    /**
     * Created anew by every playMedia call. onBackPressed drops it after closing a full-screen
     * custom view, and showSearchKeyboard asks it to hide that view.
     */
    private VideoChromeClient videoChromeClient;
    /**
     * Four-thread pool shared with the pager adapter built in createPagerAdapter and handed to the
     * base class through enableTranslucentStatus. VideoInfoLoader and the applyMediaItem requests
     * run here.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Bound to the thread that constructs the activity, so VideoInfoLoader, onTabAction and the
     * request tasks deliver their results through it back to that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Seconds to jump to once the page reports NOW_PLAYING; playMedia stores it and the
     * NOW_PLAYING branch resets it to 0 after use.
     */
    private int pendingSeek = 0;
    /**
     * True from the end of onResume until onPause; bridge events, fadeOutControls and
     * fadeInControls are ignored while it is false.
     */
    private boolean resumed = false;

    /**
     * Routes each base-class control callback to an action here. Play likes the current video,
     * pause unlikes it, and skip-next follows or unfollows the uploader. Stop runs the
     * updateOrientation2 request, the volume index selects an item through seekTo, and the
     * progress index picks from the secondary list. Both quality callbacks replace the queue with
     * the chosen item.
     */
    private final BaseHQCPPlayerActivity.PlayerControls playerListener = new BaseHQCPPlayerActivity.PlayerControls() {
        @Override
        public void onPlayClicked() {
            // channel holds the item's videoId (see verifyPurchase), which becomes the resource
            // URI of the like request; title only fills the toast text.
            if (currentConfig != null && currentConfig.channel != null && currentConfig.title != null) {
                likeResource(currentConfig.channel, currentConfig.title);
            }
        }

        @Override
        public void onPauseClicked() {
            if (currentConfig != null && currentConfig.channel != null) {
                unlikeResource(currentConfig.channel, currentConfig.title);
            }
        }

        @Override
        public void onSkipNext() {
            // thumbnailUrl carries the uploader's userId here, since both verifyPurchase and
            // VideoInfoLoader store item.userId in it, so this follows or unfollows that user.
            if (currentConfig != null && currentConfig.thumbnailUrl != null) {
                toggleFollow(currentConfig.thumbnailUrl, currentConfig.title);
            }
        }

        @Override
        public void onStopClicked() {
            updateOrientation2();
        }

        @Override
        public void onVolumeSet(final int index) {
            // The index is a list position, not a volume level: seekTo starts the item at that
            // position in the current source.
            seekTo(index);
        }

        @Override
        public void onProgressSet(final int index) {
            // Only acts when the source is 2; the index selects from app.getVimeoItems().
            playFromSecondaryList(index);
        }

        @Override
        public void onQualityPicked(final FeedJson.MediaItem[] items, final int index) {
            // Replaces the active list with the single chosen item before playing it.
            playFromList(items, index);
        }

        @Override
        public void onQualityChanged(final FeedJson.MediaItem[] items, final int index) {
            playFromList(items, index);
        }

        @Override
        public void onFullscreenToggled() {
            animateLoading(false, true);
        }
    };

    private final ConfigCallback configListener = new ConfigCallback() {
        @Override
        public void onConfigChanged(final BaseHQCPPlayerActivity.HQCPPlayerParams params) {
            // VideoInfoLoader calls this on mainHandler after its lookup, on success and on
            // failure alike, so params may still have null fields. Storing them on app lets
            // verifyPurchase reuse them for the same video.
            currentConfig = params;
            app.setSecondaryMedia(params);
            startPlayback(params);
        }
    };

    /**
     * Back first tears down the local web player if it is in full-screen mode, then closes the
     * login view when one is open. Only without a login view does the base class handle the press.
     */
    @Override
    public void onBackPressed(){

        // if the HTML5 player was running, then remove it before further handling
        if(this.videoChromeClient != null && this.videoChromeClient.isCustomViewShowing()){
            // showSearchKeyboard hides the custom view through the chrome client and stops and
            // hides the WebView, so the reference is dropped only after the full-screen view has
            // been taken down.
            showSearchKeyboard();
            this.videoChromeClient = null;
        }

        // close the login view if it is open, otherwise exit.
        if(authUiController != null) showBackAndCast();
        else super.onBackPressed();
    }

    /**
     * Dispatches on the result code alone, and codes not listed have no effect. data is read only
     * for 1038, which therefore needs a non-null Intent.
     */
    @Override
    public void onActivityResult1(int resultCode, Intent data){
        // 1034 shows the player with the duration that the NOW_PLAYING handler stored through
        // setVimeoDuration.
        if(resultCode == 1034) showPlayer(this.app.getVimeoDuration());
        else if(resultCode==1038){
            updateBottomFragment(false);
            setControlsEnabled(true);
            // read the position passed along with the result
            if(data.hasExtra("param")){
                // The position arrives as a decimal string. "42" updates the progress to 42, while
                // "abc" or a null extra throws inside the try, leaves success false and skips the
                // update.
                final String info=data.getStringExtra("param");
                int num=0; boolean success=true;
                try{
                    num=Integer.parseInt(info);
                }catch(Exception e){ success=false; }
                if(success) updateProgress(num);
            }
        }else if(resultCode==1035){ updateBottomFragment(true); }
        else if(resultCode==1037){
            setControlsEnabled(false);
            setPausedState(true, false);
        }else if(resultCode==1032){ setPausedState(true, false); }
        else if(resultCode==1039){
            setControlsEnabled(false);
            showUpdateView();
        }else if(resultCode==1036){
            setControlsEnabled(true);
            updateBottomFragment(false);
        }else if(resultCode==1033){ setPausedState(true, true); }
        else if(resultCode==1044){
            // Clearing the secondary media makes the next verifyPurchase build fresh params, and
            // refreshPlaybackState then replays the stored index without moving it.
            showPurchaseError();
            this.app.setSecondaryMedia(null);
            refreshPlaybackState();
        }
    }

    /**
     * requestWindowFeature must come before any content is set, and both run before super.onCreate
     * so the layout already exists when the base class starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.hqcp_player);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        // Starts the stored index before super.onResume. resumed becomes true only afterwards, so
        // page events arriving in between are dropped by JsEventBridge.
        this.startMedia(true, null, this.app.getVimeoIndex());
        super.onResume();
        this.resumed = true;
    }

    @Override
    public void onPause(){
        super.onPause();

        // Clearing the stored params forces the next verifyPurchase to rebuild them instead of reusing
        // them.
        this.resumed = false;
        this.currentConfig = null;
        this.app.setSecondaryMedia(null);
        // Stops and hides the local WebView so it does not keep playing while the activity is in
        // the background.
        this.showSearchKeyboard();
    }

    @Override
    public void onDestroy(){

        // The WebView is kept while casting; otherwise it is destroyed. A missing view or a
        // failing destroy is swallowed so super.onDestroy still runs.
        if(!CastSession.getInstance().isCasting())
            try{
                final WebView webView = (WebView) findViewById(R.id.hqcp_player_local_player);
                webView.destroy();
            }catch(Exception ignored){}

        super.onDestroy();
    }

    @Override
    protected boolean isCastEnabled(){
        return true;
    }

    @Override
    protected boolean hasApp(){
        return false;
    }

    @Override
    protected boolean clearSearchTerm(){
        return false;
    }

    @Override
    protected byte getCastMode() {
        return 0;
    }

    @Override
    public void onCastModeChanged(final int newState, final int oldState){
        super.onCastModeChanged(newState, oldState);

        // An unchanged state and state 3 are ignored entirely, including the cast icon update.
        if(newState == oldState || newState == 3) return;

        final CastButton castButton = (CastButton) findViewById(R.id.hqcp_player_video_header_cast_button);
        if(castButton != null) applyCastIconForState(newState, castButton);

        // Nothing beyond the icon happens without current params, which onPause clears.
        if( this.currentConfig != null ) {
            if(newState == 4){
                // The local web player is stopped before the item is handed over so both do not
                // play at once.
                showSearchKeyboard();

                // restart the current item and hand the stored position over.
                FeedJson.MediaItem[] items = togglePlayPause();
                final int index = this.app.getVimeoIndex();
                if(items != null && index >= 0 && index < items.length)
                    startMedia(false, items[index], index);
                // The position is the value the JS bridge stores on each VIMEO_CURRENT_TIME event;
                // after a report of 73, playVimeoAt receives the stored index and 73. startMedia
                // above is skipped for an out-of-range index, but this call is not.
                this.app.playVimeoAt(index, com.brivevio.caster.notification.PlaybackState2.getInstance().getDurationSeconds());
            }else{
                // Every other state except 3 offers the same stored position through
                // showContinuePlayback instead of restarting.
                showContinuePlayback(com.brivevio.caster.notification.PlaybackState2.getInstance().getDurationSeconds());
            }

            setHeadImageVisible(true);
        }
    }

    /**
     * When logged in, the request runs as ToastWorker action 15 with a toast. Otherwise the byte 1
     * passed to setMedia matches the mediaType that hideComments uses to repeat the like after
     * login.
     */
    private void likeResource(final String resourceUri, final String resourceName) {
        // A null URI does nothing. When logged in, resource_added_to_name is filled with the
        // resource name and the likes label. ToastWorker then sends request 15 for the URI with
        // the stored token and reports one of the two messages.
        if (resourceUri != null) {
            if (this.app.isVimeoLoggedIn()) {
                final Resources res = getResources();
                final String successMessage = res.getString(R.string.resource_added_to_name, resourceName, res.getString(R.string.likes));
                final String failMessage = res.getString(R.string.generic_processing_error);
                WorkingToaster.makeToast(this,
                        successMessage,
                        new ToastWorker(this, (byte) 15, resourceUri, successMessage, failMessage));
            } else {
                setMedia((byte) 1, resourceUri, resourceName);
            }
        }
    }

    private void unlikeResource(final String resourceUri, final String resourceName) {
        // Mirror of likeResource using request 16 and resource_removed_from_name; without a login
        // it passes 2 to setMedia instead.
        if (resourceUri != null) {
            if (this.app.isVimeoLoggedIn()) {
                final Resources res = getResources();
                final String successMessage = res.getString(R.string.resource_removed_from_name, resourceName, res.getString(R.string.likes));
                final String failMessage = res.getString(R.string.generic_processing_error);
                WorkingToaster.makeToast(this,
                        successMessage,
                        new ToastWorker(this, (byte) 16, resourceUri, successMessage, failMessage));
            } else {
                setMedia((byte) 2, resourceUri, resourceName);
            }
        }
    }

    private void toggleFollow(final String userUri, final String userName) {
        if (userUri != null) {
            if (this.app.isVimeoLoggedIn()) {
                final boolean isFollowing = this.app.isFollowingVimeoUser(userUri);
                // The request follows the current relation: a followed user gets request 5 and the
                // stopped_following text, anyone else gets request 4 and following. Without a
                // login, setMedia gets 3 with the user id and name.
                final byte mode = isFollowing ? (byte) 5 : (byte) 4;
                final Resources res = getResources();
                final String successMessage = isFollowing ? res.getString(R.string.stopped_following) : res.getString(R.string.following);
                final String failMessage = res.getString(R.string.generic_processing_error);
                WorkingToaster.makeToast(this,
                        successMessage,
                        new ToastWorker(this, mode, userUri, successMessage, failMessage));
            } else {
                setMedia((byte) 3, userUri, userName);
            }
        }
    }
    
    /**
     * Sends a view state with isLoaded true, which selects request 19 with the video URI in
     * applyMediaItem. Without a login, mediaType 4 is used.
     */
    private void updateOrientation2() {
        // Without a verified video nothing happens, even when logged in.
        if (currentVideo != null) {
            if (app.isVimeoLoggedIn()) {
                final FeedJson.ViewState state = new FeedJson.ViewState();
                state.state = 1;
                state.isError = false;
                state.isLoaded = true;
                state.secondaryItem = currentVideo;
                state.primaryItem = new FeedJson.MediaItem();
                state.primaryItem.channelId = currentVideo.channelId;
                // applyMediaItem takes the video id for request 19 from secondaryItem; primaryItem
                // only carries the channelId of the current video.
                applyMediaItem(state);
            } else {
                setMedia((byte) 4, null, null);
            }
        }
    }

    /**
     * Comment passed to the last playVideoItem call, kept so that hideComments can repeat that
     * call with the same comment after login.
     */
    private FeedJson.Comment currentItem;

    /**
     * Same as updateOrientation2 but with isLoaded false and the comment attached, which selects
     * request 20 in applyMediaItem.
     */
    private void playVideoItem(final FeedJson.Comment item) {
        if (item != null && currentVideo != null) {
            // Stored before the login check, so the pending path for type 5 still has the comment
            // once a credential arrives.
            currentItem = item;
            if (app.isVimeoLoggedIn()) {
                final FeedJson.ViewState state = new FeedJson.ViewState();
                state.state = 1;
                state.isError = false;
                state.isLoaded = false;
                state.secondaryItem = currentVideo;
                state.comment = item;
                state.primaryItem = new FeedJson.MediaItem();
                state.primaryItem.channelId = currentVideo.channelId;
                applyMediaItem(state);
            } else {
                setMedia((byte) 5, item.commentId, null);
            }
        }
    }

    /**
     * Turns a view state into at most one request. isError selects 21 with the comment id,
     * isLoaded selects 19 with the video id, and a plain state with a comment selects 20. A state
     * missing the ids it needs configures nothing and sends nothing, and a null or empty token or
     * no login skips everything. Example: the state from updateOrientation2 (isError false,
     * isLoaded true) with a token yields request 19.
     */
    @Override
    protected void applyMediaItem(final FeedJson.ViewState state) {
        if (state != null && state.token != null && state.token.length() > 0 && app.isVimeoLoggedIn()) {
            final VimeoRequest builder = new VimeoRequest(this);
            VimeoRequest configured = null;
            // isError is checked first, so a state with both flags set becomes request 21.
            if (state.isError) {
                if (state.comment != null && state.comment.commentId != null && state.secondaryItem != null && state.secondaryItem.videoId != null) {
                    builder.configure((byte) 21, state.token, state.comment.commentId, state.secondaryItem);
                    configured = builder;
                }
            } else if (state.isLoaded) {
                if (state.secondaryItem != null && state.secondaryItem.videoId != null) {
                    builder.configure((byte) 19, state.token, state.secondaryItem.videoId, null);
                    configured = builder;
                }
            } else if (state.comment != null && state.comment.commentId != null && state.secondaryItem != null && state.secondaryItem.videoId != null) {
                builder.configure((byte) 20, state.token, state.comment.commentId, state.secondaryItem);
                configured = builder;
            }
            if (configured != null) {
                // The task is built with mainHandler and likeListener; likeListener parses the
                // response into a comment and passes it to applyPlaybackInfo.
                final Runnable runnable = configured.createTask(app.getHttpClient(), mainHandler, likeListener);
                if (executor != null) executor.submit(runnable);
                else Executors.newSingleThreadExecutor().execute(runnable);
            }
        }
    }

    @Override
    protected void refreshPlaybackState() {
        // Replays the stored index without writing it back or restarting the application's
        // playback, since styleBottom is false.
        playIndex(this.app.getVimeoIndex(), true, false);
    }

    private final VimeoRequest.ResultCallback likeListener = new VimeoRequest.ResultCallback() {
        @Override
        public void onSuccess(final VimeoRequest.VimeoResult result) {
            // A response without data, or one for which the parser returns null, is dropped.
            if (result != null && result.data != null) {
                final FeedJson.Comment item = VimeoJsonParser.parseComment(result.data);
                if (item != null) applyPlaybackInfo(item);
            }
        }

        @Override
        public void onFailure(final VimeoRequest.VimeoResult result) {
            // A failed request only triggers onUpdateDownload; nothing is retried here.
            onUpdateDownload();
        }
    };

    /**
     * Repeats the action recorded before the login started. mediaType 0 means nothing is pending,
     * and each value from 1 to 5 matches one setMedia call above.
     */
    private void hideComments() {
        // repeat the action that was pending when the login started
        if (mediaType != 0 && app.isVimeoLoggedIn()) {
            // mediaId and mediaSource are passed back as the URI and name. Type 5 uses currentItem
            // instead, which playVideoItem stored before it passed 5 to setMedia.
            if (mediaType == 1) likeResource(mediaId, mediaSource);
            else if (mediaType == 2) unlikeResource(mediaId, mediaSource);
            else if (mediaType == 3) toggleFollow(mediaId, mediaSource);
            else if (mediaType == 4) updateOrientation2();
            else if (mediaType == 5) playVideoItem(currentItem);
        }
    }

    @Override
    protected PlayerPagerAdapter createPagerAdapter(final BaseHQCPPlayerActivity.TabInfo[] array) {
        // The adapter shares this activity's executor, mainHandler and playerListener.
        // currentConfig is passed as it is at that moment and may still be null.
        return new VimeoSourceFactory(this.executor, this.mainHandler, this, getSupportFragmentManager(), array, this.currentConfig, this.playerListener, this.castContext, this.castStateListener);
    }

    @Override
    protected BaseHQCPPlayerActivity.PlayerControls applyElevation() {
        return this.playerListener;
    }

    @Override
    protected ExecutorService enableTranslucentStatus() {
        return executor;
    }

    @Override
    protected Handler unregisterReceivers() {
        return mainHandler;
    }

    @Override
    protected BaseHQCPPlayerActivity.HQCPPlayerParams onConnectivityChanged() {
        final BaseHQCPPlayerActivity.HQCPPlayerParams params = this.app.getSecondaryMedia();
        // Params stored on the application take priority; the local copy is only a fallback, and
        // with neither set the result is null.
        return params == null ? this.currentConfig : params;
    }

    /**
     * Returns true only when VideoInfoLoader was submitted and startPlayback will run later
     * through configListener. false covers both immediate playback and a null item or one without
     * a videoId, which does nothing. The params map item fields to slots whose names differ:
     * channel holds the videoId, thumbnailUrl the uploader's userId, videoId the uploader's
     * picture and url the best thumbnail.
     */
    @Override
    protected boolean verifyPurchase(final FeedJson.MediaItem item) {

        // build the player configuration from the item. If the item lacks some of the
        // required values, they are loaded on a background thread and true is returned.
        if( item != null && item.videoId != null ) {

            // Recorded before any early return, so the like and comment actions refer to the item
            // last accepted here.
            this.currentVideo = item;

            // reuse the current params if they belong to the same video.
            final HQCPPlayerParams existing = this.app.getSecondaryMedia();
            // Matching is by video id only. If the application already holds params whose channel
            // equals item.videoId, those are reused unchanged and playback starts at once.
            if (existing != null && existing.channel != null && existing.channel.equals(item.videoId)) {
                this.currentConfig = existing;
                this.startPlayback(existing);
                return false;
            }

            // build the params.
            final HQCPPlayerParams params = new HQCPPlayerParams();
            params.type = 1;
            params.title = item.title;
            params.channel = item.videoId;
            params.viewCount = item.viewCount;
            params.publishedDate = item.date;
            params.thumbnailUrl = item.userId;
            params.duration = item.duration;
            params.description = item.description;
            // isVideo holds whether the uploader is currently followed.
            params.isVideo = this.app.isFollowingVimeoUser(item.userId);
            params.videoId = item.userPicture;
            // Largest thumbnail first. With large null and medium set, medium is used; with all
            // three null, url stays null and the network path below is taken.
            params.url = item.largeThumb != null ? item.largeThumb : item.mediumThumb != null ? item.mediumThumb : item.defaultThumb;
            // Without a picture on the item, the application's stored picture for that user id is
            // used.
            if(params.videoId == null) params.videoId = this.app.getUserPicture(item.userId);

            // if any of the required values is missing, load them from the network.
            if (params.title == null || params.viewCount == null || params.thumbnailUrl == null || params.duration == null || params.url == null) {

                // submit the runnable and return.
                final VideoInfoLoader loader = new VideoInfoLoader(this, this.mainHandler, params, this.app.getVimeoStore(), this.app.getSubCategory(), this.configListener);
                // A missing title, view count, uploader id, duration or thumbnail sends the params
                // to VideoInfoLoader. It posts them to configListener on mainHandler whether or
                // not it filled them, so playback starts in both cases.
                if(executor != null)executor.submit(loader);
                else{Executors.newSingleThreadExecutor().execute(loader);}
                // true tells the caller that playback has not started yet.
                return true;

            } else {
                // playback can start with the params as they are.
                this.currentConfig = params;
                this.app.setSecondaryMedia(this.currentConfig);
                this.startPlayback(params);
                return false;
            }
        }else return false;
    }

    @Override
    protected void resetIfQueue() {
        // Opens the OAuth login view and starts the authorization request.
        hideBackAndCast();
    }

    /**
     * Looks up the given value with request 14 on a new single thread and hands the first returned
     * user profile's portrait to callback. A null value does nothing, and a result without
     * profiles never calls the callback.
     */
    @Override
    protected void onTabAction(final String data, final PlayerHeaderViewHolder.ImageLoadCallback callback) {
        if (data != null) {
            final com.brivevio.caster.settings.SettingsStore store = this.app.getVimeoStore();
            final VimeoJsonParser.SubCategory category = this.app.getSubCategory();
            final VimeoFeedLoader loader = new VimeoFeedLoader(this);
            loader.buildRequest(store, (byte) 14, data, null, null, true);
            final Runnable runnable = loader.createTask(store, new Listeners.VimeoListener() {
                @Override
                public void onVimeoVideo(final VimeoJsonParser.ResultPage page) {
                    // onVimeoVideo is re-posted to mainHandler so loadStream and the callback run
                    // on the activity's thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) loadStream(page, callback);
                        }
                    });
                }

                @Override
                public void onComplete() {
                    // not used
                }
            }, category);
            Executors.newSingleThreadExecutor().execute(runnable);
        }
    }

    private void loadStream(final VimeoJsonParser.ResultPage page, final PlayerHeaderViewHolder.ImageLoadCallback callback) {
        // Only the first profile is used; a page without profiles leaves the callback uncalled.
        if (page != null && callback != null && page.userProfiles != null && page.userProfiles.length > 0) {
            final VimeoJsonParser.UserProfile item = page.userProfiles[0];
            if (item != null) {
                try {
                    // A failure while caching the portrait is ignored so the callback still
                    // receives the image.
                    this.app.cacheUserPortrait(item.id, item.portrait);
                } catch (Exception ignored) {
                }

                // load the profile picture.
                callback.onImageLoaded(item.portrait, new ImageLoader(this));
            }
        }
    }

    /**
     * Maps the stored source to its item list: 0 and 3 use the active list, 1 the library list, 2
     * the secondary list, and any other value an empty array. togglePlayPause uses the same
     * mapping but returns null for other values, and submitSearch also treats 4 as the active
     * list. With source 4, for example, this returns an empty array, togglePlayPause null and
     * submitSearch the active list.
     */
    @Override
    protected FeedJson.MediaItem[] bindSearchListeners() {

        // determine the source stream
        final byte source = this.app.getVimeoSource();
        if (source != 0 && source != 3) {
            if (source == 2) return this.app.getVimeoItems();
            if (source == 1) return this.app.getLibraryVimeoItems();
            return new FeedJson.MediaItem[0];
        }
        return this.app.getActiveVimeoItems();
    }

    /**
     * Same mapping as bindSearchListeners, but unknown sources give null instead of an empty
     * array; callers check for null and for the index range.
     */
    private FeedJson.MediaItem[] togglePlayPause(){
        // determine the source stream
        final byte source = this.app.getVimeoSource();
        if (source == 0 || source == 3) return this.app.getActiveVimeoItems();
        if (source == 1) return this.app.getLibraryVimeoItems();
        if (source == 2) return this.app.getVimeoItems();
        return null;
    }

    /**
     * Validates the index against the list for the current source; an out-of-range index or a null
     * list does nothing. styleBottom stores the index and restarts the application's playback at
     * position 0, and shouldPlay starts the item locally. refreshPlaybackState passes true, false
     * to replay without storing, hideRestoreQueue passes false, true to store without starting,
     * and the list pickers pass true, true.
     */
    private void playIndex(final int index, final boolean shouldPlay, final boolean styleBottom) {

        final FeedJson.MediaItem[] items = togglePlayPause();
        if (items != null && index >= 0 && index < items.length) {

            // The bottom fragment update runs for every valid index, even when neither flag is
            // set.
            updateBottomFragment(true);

            // set the index if needed
            if (styleBottom) {
                this.app.setVimeoIndex(index);
                this.app.playVimeoAt(index, 0);
            }

            // determine whether we actually want to play the video.
            if (shouldPlay) startMedia(false, items[index], index);
        }
    }

    /**
     * Jumps to a list position. Sources 0 and 3 play the index directly. Source 1 plays library
     * entries that carry an extra through the library lookup and all others by index. Source 2 and
     * any other value do nothing here.
     */
    private void seekTo(final int index){

        final byte source = this.app.getVimeoSource();
        if (source != 0 && source != 3) {
            if (source == 1) {
                final FeedJson.MediaItem[] primary = this.app.getLibraryVimeoItems();
                if (primary != null && primary.length > 0 && index >= 0 && index < primary.length) {
                    if (primary[index].extra != null) {
                        // Entries with an extra refer to a library item found by mode and extra; a
                        // negative offset means no match, and nothing is launched.
                        final int offset = this.app.findLibraryIndex(primary[index].mode, primary[index].extra);
                        if (offset >= 0)
                            launchPlayer(this.app.playLibraryItem(this, offset, false, true), this.app.getLibraryItem(offset), this.app.getVimeoIndex(), true);
                    } else {
                        playIndex(index, true, true);
                    }
                }
            }
        } else {
            playIndex(index, true, true);
        }
    }


    /**
     * Counterpart of seekTo for the secondary list: it only acts when the source is 2. Entries
     * with an extra are resolved through the queue lookup, and the rest are played by index.
     */
    private void playFromSecondaryList(final int index) {

        final byte source = this.app.getVimeoSource();
        if (source != 2) return;

        // verify the index.
        final FeedJson.MediaItem[] items = this.app.getVimeoItems();
        if (items != null && items.length > 0 && index >= 0 && index < items.length) {

            if (items[index].extra != null) {
                // A negative offset means the queue has no matching item, so nothing plays.
                final int offset = this.app.findQueueIndex(items[index].mode, items[index].extra);
                if (offset >= 0)
                    launchPlayer(this.app.playQueueItem(offset, true), this.app.getQueueItem(offset), this.app.getVimeoIndex(), true);
            } else playIndex(index, true, true);
        }
    }

    /**
     * Makes the chosen item the whole active list and plays it as index 0; indexes outside array
     * are ignored. Because the active list then has one entry, the next switchMode call for source
     * 0 or 3 falls back to app.getMediaItems() instead of stepping within it.
     */
    private void playFromList(final FeedJson.MediaItem[] array, final int index) {

        // replace the queue with the selected item
        if (array != null && index >= 0 && index < array.length) {
            this.app.setQueueMode((byte) 0);
            this.app.setActiveVimeoItems(new FeedJson.MediaItem[]{array[index]});
            showPurchaseError();
            setupMediaTabs();
            // playIndex reads the one-item list through togglePlayPause when the source is 0 or 3,
            // and stores index 0 on the application.
            playIndex(0, true, true);
        }
    }

    /**
     * Handler on which the OAuth manager delivers authCallback.
     */
    private final Handler authHandler = new Handler();

    private final OAuthManager.OAuthCallback<Credential> authCallback = new OAuthManager.OAuthCallback<Credential>() {

        @Override
        public void run(final OAuthManager.OAuthFuture<Credential> future) {
            // Any failure from getResult, including a cancelled login, is swallowed;
            // authUiController is not cleared and hideComments is not run in that case.
            try {
                final Credential credential = future.getResult();
                onCredentialReceived(credential);
            } catch (final Exception ignored) {
            }
        }
    };

    private void hideBackAndCast() {

        // show the login view and request the access token.
        this.authUiController = new OAuthDialogController(getSupportFragmentManager(), R.id.hqcp_oauth_container);
        // The authorization flow from VimeoJsonParser is paired with the new dialog controller,
        // and the token is requested under the "userID" key. The result arrives in authCallback on
        // authHandler.
        final OAuthManager manager = new OAuthManager(VimeoJsonParser.createAuthorizationFlow(this), authUiController);
        manager.authorizeExplicitly("userID", authCallback, authHandler);
    }

    /**
     * A null credential changes nothing. The login flag, logged-in state and token are saved
     * before the login view is closed and hideComments runs, because the replayed actions check
     * isVimeoLoggedIn and ToastWorker reads the token.
     */
    private void onCredentialReceived(final Credential credential) {
        if (credential != null) {
            final SettingsStore store = new SettingsStore(this);
            store.putBoolean("vimeo_indicate_has_logged_in", true);
            this.app.onVimeoLoggedIn();
            this.app.setVimeoToken(credential.getAccessToken());
            showBackAndCast();
            hideComments();
        }
    }

    private void showBackAndCast() {
        if (this.authUiController != null) {
            try {
                // Errors while stopping are ignored so the field is still cleared; onBackPressed
                // then leaves the screen on the next press.
                this.authUiController.stop();
            } catch (final Exception ignored) {
            }
            this.authUiController = null;
        }
    }

    @Override
    protected byte updateOrientation() {
        return this.app.getVimeoSource();
    }

    @Override
    public boolean isPlaying() {
        return this.app.isPlaybackActive();
    }

    @Override
    public boolean isPaused() {
        // Reads the flag that stepVolume writes through setVimeoEnabled.
        return this.app.isVimeoEnabled();
    }

    @Override
    public void notifyCastConnected(final boolean connected) {
        this.app.setVimeoStarted(connected);
    }

    @Override
    public void stepVolume(final boolean isSuccess) {
        this.app.setVimeoEnabled(isSuccess);
    }

    @Override
    protected int registerReceivers() {
        return ViewUtils.resolveColor(getResources(), R.color.primary_vimeo);
    }

    @Override
    protected String getWindowTitle() {
        return getResources().getString(R.string.home_item_vimeo);
    }

    /**
     * While casting, the pause goes to the receiver through VimeoControl. Locally a script call is
     * sent to the page, which only happens after READY has set playerLoaded.
     */
    @Override
    public void pausePlayback() {

        // if casting, send the event to the receiver, otherwise to the local web player.
        if (CastSession.getInstance().isCasting()) VimeoControl.pause(this.app);
        else setupHeadShade();
    }

    @Override
    public void resumePlayback() {

        // if casting, send the event to the receiver, otherwise to the local web player.
        if (CastSession.getInstance().isCasting()) VimeoControl.resume(this.app);
        else attachLandscapeOffsetListener();
    }

    /**
     * progress is taken as seconds: the local path builds the __seekTo call from it.
     */
    @Override
    public void applyCastState(final int progress) {

        // if casting, send the seek to the receiver, otherwise to the local web player.
        if (CastSession.getInstance().isCasting()) VimeoControl.seekTo(this.app, progress);
        else seekWebPlayer(progress);
    }

    @Override
    protected boolean skipToNext() {
        // Steps forward one item, wrapping to the start; the result is whatever switchMode
        // returns.
        return animateComments(false);
    }

    @Override
    protected void initAds() {
        // Steps back one item with wraparound; the return value is ignored.
        this.animateComments(true);
    }

    /**
     * Plays the item at nextItem for the current source. Source 1 goes through seekTo and source 2
     * through playFromSecondaryList, both returning true. For sources 0 and 3, a list with more
     * than one entry plays the index. A one-entry list switches to app.getMediaItems(), taking its
     * last entry when going back and its first when going forward. Example: with five fallback
     * items and isPrevious true, playFromList gets index 4.
     */
    private boolean switchMode(final int nextItem, final boolean isPrevious) {

        final byte source = this.app.getVimeoSource();
        final FeedJson.MediaItem[] list = bindSearchListeners();
        if (list != null) {

            if (source != 0 && source != 3) {
                if (source == 1) {
                    seekTo(nextItem);
                    return true;
                }
                if (source == 2) {
                    playFromSecondaryList(nextItem);
                    return true;
                }
            } else if (list.length > 1) {

                // there's a list to skip into
                playIndex(nextItem, true, true);
            } else {

                // only one item, so fall back to the fallback list.
                final FeedJson.MediaItem[] fallback = this.app.getMediaItems();
                if (fallback != null) {
                    playFromList(fallback, isPrevious ? (fallback.length - 1) : 0);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves the stored index by one and wraps at both ends. Example: with six items, going back
     * from 0 gives 5 and going forward from 5 gives 0.
     */
    private boolean animateComments(final boolean isPrevious) {

        // move the current index by one, wrapping around at both ends.
        int index = this.app.getVimeoIndex();
        if (isPrevious) index--;
        else index++;

        final FeedJson.MediaItem[] items = bindSearchListeners();

        if (index < 0) index = items.length - 1;
        else if (index >= items.length) index = 0;

        return switchMode(index, isPrevious);
    }

    /**
     * Sets up and loads the local web player for params. A null params, as openSection passes
     * after onPause clears currentConfig, does nothing. pendingSeek is stored and playerLoaded
     * cleared first, so pause, resume and seek scripts are dropped until the page reports READY.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void playMedia(final BaseHQCPPlayerActivity.HQCPPlayerParams params, final int progress) {
        if (params != null) {

            // notify that the player isn't loaded.
            this.pendingSeek = progress;
            this.playerLoaded = false;

            final VideoEnabledWebView player = (VideoEnabledWebView) findViewById(R.id.hqcp_player_local_player);
            final RelativeLayout fullScreenLayout = (RelativeLayout) findViewById(R.id.hqcp_player_webview_container);
            final RelativeLayout container = (RelativeLayout) findViewById(R.id.hqcp_player_local_player_video_container);

            // All three views must exist; otherwise nothing is loaded.
            if (player != null && fullScreenLayout != null && container != null) {

                // get the display dimensions
                final Resources resources = getResources();
                final boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                final int[] screenSize = ScreenUtils.getScreenSize(this);
                final int width = screenSize[0];
                // Width is screenSize[0] in both orientations. Height is screenSize[1] in
                // landscape and the media_head_image_height dimension in portrait. Example: if
                // getScreenSize returns 1920 and 1080 in landscape, the page is built for 1920 by
                // 1080.
                final int height = isLandscape ? screenSize[1] : resources.getDimensionPixelSize(R.dimen.media_head_image_height);

                // The landscape container is shown only in landscape; showSearchKeyboard hides it
                // again.
                if (isLandscape)
                    ((RelativeLayout) findViewById(R.id.hqcp_player_vimeo_landscape_container)).setVisibility(View.VISIBLE);

                // load display properties and the necessary web view polices
                player.getSettings().setJavaScriptEnabled(true);
                player.getSettings().setPluginState(WebSettings.PluginState.OFF);
                player.getSettings().setUseWideViewPort(true);
                player.setInitialScale(100);
                // The page reports events by calling handleEvent on the object registered under
                // vimeoEvents; only methods annotated with JavascriptInterface are reachable from
                // the page.
                player.addJavascriptInterface(new JsEventBridge(), "vimeoEvents");

                final String userAgent = "Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
                // The fixed user agent replaces the WebView's default for the requests the player
                // page makes.
                player.getSettings().setUserAgentString(userAgent);

                // A new chrome client per load is given the full-screen and video containers and
                // handles the page's full-screen requests; setVideoHeight passes the computed
                // height.
                this.videoChromeClient = new VideoChromeClient(fullScreenLayout, container, null, player);
                this.videoChromeClient.setVideoHeight(height);
                player.setWebViewClient(new VimeoWebViewClient());
                player.setWebChromeClient(videoChromeClient);
                // The header image is hidden while the web player takes its place;
                // onCastModeChanged shows it again.
                setHeadImageVisible(false);

                // params.channel holds the video id. buildPlayerHtml returns null if the asset
                // cannot be read, and then nothing is loaded.
                final String html = buildPlayerHtml(params.channel, width, height);
                if (html != null) {
                    // The inline page is loaded with the player's own site as its base URL, so
                    // relative references in player.html resolve against that site; no history URL
                    // is set.
                    player.loadDataWithBaseURL("https://player.vimeo.com",
                            html,
                            "text/html",
                            "utf-8",
                            null);
                }
            }
        }
    }

    /**
     * Set only by exitWithAnimation after READY, and cleared by playMedia and showSearchKeyboard;
     * pause, resume and seek scripts are sent only while it is true.
     */
    private boolean playerLoaded = false;
    /**
     * Delivers favourite results from the FavouriteTask side to the activity's thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Stops the local web player without destroying it. The full-screen view is closed, loading
     * stops, playerLoaded is cleared and the view is hidden. onPause, onBackPressed and
     * onCastModeChanged rely on this.
     */
    @Override
    protected void showSearchKeyboard() {

        // close the HTML5 full screen layout
        if (this.videoChromeClient != null) this.videoChromeClient.onHideCustomView();

        final WebView webView = (WebView) findViewById(R.id.hqcp_player_local_player);

        if (webView != null) {
            webView.stopLoading();
            this.playerLoaded = false;
            webView.setVisibility(View.GONE);
        }

        // playMedia shows the landscape container only in landscape, so it is hidden here only in
        // that orientation.
        if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            final RelativeLayout header = (RelativeLayout) findViewById(R.id.hqcp_player_vimeo_landscape_container);
            if (header != null) header.setVisibility(View.GONE);
        }
    }

    @Override
    protected int hideSearchKeyboard() {
        // Falls back to 0 when the application object is not available.
        return this.app != null ? this.app.getVimeoIndex() : 0;
    }

    /**
     * Returns true when the current item's videoId equals, ignoring case, any entry in the
     * application's subcategory title array. Example: a videoId of "abc" with "ABC" in that array
     * returns true; a missing item, an out-of-range index or a missing array returns false.
     */
    @Override
    protected boolean submitSearch() {

        // check whether the current item's URI is listed in the Vimeo sub category
        final byte source = this.app.getVimeoSource();
        final int index = this.app.getVimeoIndex();
        final FeedJson.MediaItem[] items;
        if (source == 0 || source == 3 || source == 4)
            items = this.app.getActiveVimeoItems();
        else if (source == 1) items = this.app.getLibraryVimeoItems();
        else if (source == 2) items = this.app.getVimeoItems();
        else items = null;

        if (items != null && index >= 0 && index < items.length && items[index] != null && items[index].videoId != null) {
            final String channelArray = items[index].videoId;

            final ExtendedApp application = (ExtendedApp) getApplicationContext();
            final VimeoJsonParser.SubCategory subCategory = application.getSubCategory();
            if (subCategory != null && subCategory.title != null) {
                for (final String aSubCategory : subCategory.title) {
                    if (aSubCategory != null && aSubCategory.equalsIgnoreCase(channelArray)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Toggles the current item in favourites. submitSearch decides whether it is treated as
     * present (action 1, remove) or absent (action 0, add); sources are mapped the same way as in
     * submitSearch.
     */
    @Override
    protected void onRestoreQueueRequested() {

        // get the current item.
        final byte source = this.app.getVimeoSource();
        final int index = this.app.getVimeoIndex();
        final FeedJson.MediaItem[] items;
        if (source == 0 || source == 3 || source == 4)
            items = this.app.getActiveVimeoItems();
        else if (source == 1) items = this.app.getLibraryVimeoItems();
        else if (source == 2) items = this.app.getVimeoItems();
        else items = null;

        if (items != null && index >= 0 && index < items.length && items[index] != null) {
            toggleFavourite(items[index], submitSearch() ? (byte) 1 : (byte) 0);
        }
    }

    private void toggleFavourite(final FeedJson.MediaItem item, final byte channelType) {

        // The item is converted with type 1 and stamped with the current time. Adding runs
        // ImageUtils.FavouriteTask on a new thread and applies the result on uiHandler through
        // favouriteListener; removing applies the change at once on the calling thread.
        final MediaItem converted = MediaItem.fromHqcpEntry(getResources(), item, (byte) 1);
        converted.created = System.currentTimeMillis();

        final ImageUtils.FavouriteChange change = new ImageUtils.FavouriteChange();
        change.entry = converted;
        change.action = channelType;

        if (channelType != 1) {

            // going to write to the database on another thread.
            final ImageUtils.FavouriteTask task = new ImageUtils.FavouriteTask(this, change, favouriteListener);
            Executors.newSingleThreadExecutor().execute(task);
        } else applyFavouriteResult(change);
    }

    private final ImageUtils.FavouriteListener favouriteListener = new ImageUtils.FavouriteListener() {

        @Override
        public void onFavouriteChanged(final ImageUtils.FavouriteChange change) {

            // The listener may be called from the task's thread, so the result is posted to
            // uiHandler before any store update or toast.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyFavouriteResult(change);
                }
            });
        }
    };

    /**
     * Action 0 adds the entry and action 1 removes it by group and path; both then call
     * registerVimeo and show a toast with the matching icon. Any other action changes nothing and
     * shows no toast.
     */
    private void applyFavouriteResult(final ImageUtils.FavouriteChange change) {
        if (change != null) {
            String message = null;
            int icon = 0;
            if (change.action == 0) {
                message = getResources().getString(R.string.resource_added_to_favourites, change.entry.displayName);
                icon = R.drawable.vector_favourite_marked;
                FavoritesStore.addEntry(this, change.entry);
                FavoritesStore.registerVimeo(this);
            } else if (change.action == 1) {
                message = getResources().getString(R.string.resource_removed_from_favourites, change.entry.displayName);
                icon = R.drawable.vector_favourite_outline;
                FavoritesStore.removeByPath(this, change.entry.group, change.entry.path);
                FavoritesStore.registerVimeo(this);
            }
            if (message != null) Toaster.iconToast(this, message, icon);
        }
    }

    @Override
    protected void launchSection(final int progress) {
        // While casting, the value goes to VimeoControl, which pauseBottomFragment treats as a 0
        // to 100 scale. Locally VolumeController takes it directly and has its own maximum from
        // getMaxVolume.
        if (CastSession.getInstance().isCasting()) VimeoControl.setVolume(this.app, progress);
        else VolumeController.getInstance().setVolume(this, progress);
    }

    @Override
    protected void updateBottomLayout() {
        // Mutes whichever output is active by setting it to 0.
        if (CastSession.getInstance().isCasting()) VimeoControl.setVolume(this.app, 0);
        else VolumeController.getInstance().setVolume(this, 0);
    }

    @Override
    protected void pauseBottomFragment() {
        // Full volume is 100 when casting and VolumeController's maximum locally, so the two
        // scales can differ.
        if (CastSession.getInstance().isCasting()) VimeoControl.setVolume(this.app, 100);
        else VolumeController.getInstance().setVolume(this, VolumeController.getInstance().getMaxVolume());
    }

    @Override
    protected int getCurrentVolume() {

        // Reads from the same output that launchSection writes, so the value is on the cast scale
        // while casting and on the local scale otherwise.
        int progress = 0;
        if (CastSession.getInstance().isCasting()) {

            // if casting only
            progress = MediaVolume.getVolume2(this.app);
        } else {

            // the local volume when playing locally.
            progress = VolumeController.getInstance().getVolume();
        }

        return progress;
    }

    @Override
    protected void hideRestoreQueue() {
        // Stores the current index and restarts the application at position 0 without starting the
        // local player.
        playIndex(this.app.getVimeoIndex(), false, true);
    }

    @Override
    protected boolean isMediaAvailable() {
        // Local media is available only while no cast session is active.
        return !CastSession.getInstance().isCasting();
    }

    /**
     * Starts the local web player at progress seconds unless casting. If onPause has cleared
     * currentConfig, playMedia receives null and does nothing.
     */
    @Override
    protected void openSection(final int progress) {

        // only play locally when not casting.
        if (CastSession.getInstance().isCasting()) return;
        else playMedia(currentConfig, progress);
    }

    /**
     * Receives events from the player page. Android calls JavascriptInterface methods on a WebView
     * thread rather than the main thread, so each event is moved to the UI thread with
     * runOnUiThread, and events arriving while resumed is false are dropped. READY, NOW_PLAYING,
     * VIMEO_CURRENT_TIME, VIDEO_LOADED and VIMEO_FINISHED are handled; other names are ignored.
     */
    private class JsEventBridge {
        @JavascriptInterface
        public void handleEvent(final String name, final String value) {
            if (resumed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null name is skipped because a switch on a null String throws
                        // NullPointerException.
                        if (name != null)
                            switch (name) {
                                case "READY":
                                    // READY marks the player as loaded, shows it and sends the
                                    // init script.
                                    exitWithAnimation();
                                    break;
                                case "NOW_PLAYING":
                                    int num = 0;
                                    try {
                                        num = Integer.parseInt(value);
                                    } catch (final Exception ignored) {}
                                    // The value is the duration in seconds; a non-numeric value falls back to 0.
                                    app.setVimeoDuration(num);
                                    fadeControls(true);
                                    showPlayer(num);

                                    // seek to the stored position if needed
                                    if ((!resumeRequested && com.brivevio.caster.playback2.PlaybackState2.getInstance().getState() == 5) || pendingSeek != 0) {
                                        // The seek runs when pendingSeek is non-zero, or when no
                                        // resume was requested and the PlaybackState2 from the
                                        // playback2 package is in state 5. The position comes from
                                        // pendingSeek when it is positive, otherwise from the
                                        // current time kept in the notification package's
                                        // PlaybackState2. Example: pendingSeek 30 seeks to 30;
                                        // pendingSeek -5 still seeks, but to the stored time.
                                        final int duration = pendingSeek > 0 ? pendingSeek : com.brivevio.caster.notification.PlaybackState2.getInstance().getDurationSeconds();
                                        setProgressDisplay(duration);
                                        seekWebPlayer(duration);
                                    } else {
                                        // Without a seek, the progress shows 0 and any pending
                                        // resume request is consumed.
                                        setProgressDisplay(0);
                                        resumeRequested = false;
                                    }
                                    // Cleared so a second NOW_PLAYING on the same load does not
                                    // seek again.
                                    pendingSeek = 0;
                                    break;
                                case "VIMEO_CURRENT_TIME":

                                    // update the playback state and the progress.
                                    int seconds = 0;
                                    try {
                                        // A value that does not parse leaves seconds at 0, which
                                        // is then stored as the position.
                                        seconds = Integer.parseInt(value);
                                    } catch (final Exception ignored) {}

                                    // The value kept through setDurationSeconds is the current
                                    // time reported by the page. onCastModeChanged and
                                    // NOW_PLAYING read it back as the position to continue from.
                                    com.brivevio.caster.notification.PlaybackState2.getInstance().setDurationSeconds(seconds);
                                    updateProgress(seconds);
                                    break;
                                case "VIDEO_LOADED":
                                    // VIDEO_LOADED schedules the play script one second later
                                    // through fadeOutControls.
                                    fadeOutControls();
                                    break;
                                case "VIMEO_FINISHED":
                                    // VIMEO_FINISHED disables the controls and then moves to the
                                    // next item or stops.
                                    fadeInControls();
                                    break;
                                default:
                                    break;
                            }
                    }
                });
            }
        }
    }

    private void exitWithAnimation(){
        // Set first so that later pause, resume and seek calls reach the page.
        playerLoaded = true;

        final WebView vimeoWebView = (WebView) findViewById(R.id.hqcp_player_local_player);

        // show the player
        vimeoWebView.setVisibility(View.VISIBLE);
        // setWindowTitle loads the string as a URL, so the page's vimeo.__init function runs.
        setWindowTitle("javascript:vimeo.__init();");
        // Play is then requested after a one-second delay.
        fadeOutControls();
    }

    private void attachLandscapeOffsetListener() {
        // Before READY the pause is dropped rather than queued.
        if (playerLoaded) {

            // pause the web player
            final WebView webView = (WebView) findViewById(R.id.hqcp_player_local_player);
            // The lookup is only a presence check; setWindowTitle finds the view again.
            if (webView != null) setWindowTitle("javascript:vimeo.__pause();");
        }
    }

    private void setupHeadShade() {
        if (playerLoaded) {

            // resume the web player
            final WebView webView = (WebView) findViewById(R.id.hqcp_player_local_player);
            // Same gate as attachLandscapeOffsetListener, but this sends the resume call.
            if (webView != null) setWindowTitle("javascript:vimeo.__resume();");
        }
    }

    private void seekWebPlayer(final int seconds) {
        if (playerLoaded) {

            // seek the web player
            final WebView webView = (WebView) findViewById(R.id.hqcp_player_local_player);
            // Example: 95 seconds becomes javascript:vimeo.__seekTo(95);. Requests before READY
            // are dropped; NOW_PLAYING applies pendingSeek instead.
            if (webView != null)
                setWindowTitle("javascript:vimeo.__seekTo(" + Integer.toString(seconds) + ");");
        }
    }

    private void fadeOutControls(){
        // only if the activity is active.
        if (resumed) {
            // The Handler is created on the calling thread, which is the UI thread when this is
            // reached from the bridge runnable or from exitWithAnimation.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setWindowTitle("javascript:vimeo.__play();");
                }
            }, 1000L);
        }
    }

    private void fadeInControls(){

        // only if the activity is active.
        if(resumed){

            // Controls are disabled before deciding what comes next.
            setControlsEnabled(false);
            fadeControls(false);

            // skip to the next item if there is one, otherwise stop.
            final FeedJson.MediaItem[] items = bindSearchListeners();
            if( items != null ){
                final int newIndex = this.app.getVimeoIndex() + 1;
                // Only a following item in the list triggers a skip, so the last item stops
                // playback instead of wrapping. Example: at index 2 of three items, newIndex is 3,
                // which is not below 3, so stopPlayback runs.
                if( newIndex < items.length ) {
                    // When skipToNext returns false, playback is stopped as well.
                    if (!skipToNext()) this.app.stopPlayback();
                    return;
                }
            }

            this.app.stopPlayback();
        }
    }

    private String buildPlayerHtml(final String videoUrl, final int width, final int height) {

        // read the file from the assets and replace the placeholders.
        try {
            // Reads the player.html asset and fills its placeholders. VIDEO_ID becomes "video/"
            // followed by VimeoJsonParser.lastPathSegment of videoUrl, and DISPLAY_WIDTH and
            // DISPLAY_HEIGHT become the pixel sizes. Example: width 1080 and height 608 put "1080"
            // and "608" into the page. Any exception, including a missing asset, returns null.
            final InputStream stream = this.getResources().getAssets().open("player.html");
            final StringBuilder builder = new StringBuilder();
            int position;
            byte[] buffer = new byte[1024];

            while ((position = stream.read(buffer)) != -1) {
                // Each chunk is decoded with the platform default charset.
                String data = new String(buffer);
                // A short read, such as 300 on the last chunk, is cut to the count returned by
                // read, so leftover buffer contents from the previous chunk are not appended.
                if (position < 1024) data = data.substring(0, position);
                builder.append(data);
            }

            stream.close();

            return builder.toString().replace("VIDEO_ID", "video/" + VimeoJsonParser.lastPathSegment(videoUrl)).replace("DISPLAY_WIDTH", Integer.toString(width)).replace("DISPLAY_HEIGHT", Integer.toString(height));
        } catch (final Exception ignored) {}

        return null;
    }

    /**
     * Every page command goes through here: loading a javascript: URL runs the script in the
     * loaded page. A missing view drops the command.
     */
    private void setWindowTitle(final String title) {
        final WebView editText = (WebView) findViewById(R.id.hqcp_player_local_player);
        if (editText != null) editText.loadUrl(title);
    }

    /**
     * Runnable submitted by verifyPurchase to fill missing params from the network. It builds
     * request 32 for params.channel and fetches page "1". Duration, uploader id, view count, title
     * and best thumbnail are copied from the first returned entry into the same params object,
     * which is posted to the listener on handler. On failure the same object is posted unchanged,
     * so the receiver cannot tell the cases apart.
     */
    private static final class VideoInfoLoader implements Runnable {

        private final Context context;
        private final Handler handler;
        private final BaseHQCPPlayerActivity.HQCPPlayerParams params;
        private final com.brivevio.caster.settings.SettingsStore settings;
        private final VimeoJsonParser.SubCategory subCategory;
        private final ConfigCallback listener;

        VideoInfoLoader(final Context context, final Handler handler, final BaseHQCPPlayerActivity.HQCPPlayerParams params, final com.brivevio.caster.settings.SettingsStore settings, final VimeoJsonParser.SubCategory subCategory, final ConfigCallback listener) {
            this.context = context;
            this.handler = handler;
            this.params = params;
            this.settings = settings;
            this.subCategory = subCategory;
            this.listener = listener;
        }

        @Override
        public void run() {
            // 0 means success, 1 missing context, params or video id, 2 no request state from
            // buildRequest, 3 no entries returned; only whether the value is above zero is read.
            final int error;
            if (this.context != null && this.params != null && this.params.channel != null) {
                final VimeoFeedLoader loader = new VimeoFeedLoader(this.context);
                loader.buildRequest(this.settings, (byte) 32, this.params.channel, null, null, true);
                final VimeoJsonParser.RequestState state = loader.getRequest();
                if (state != null) {
                    final VimeoJsonParser.ResultPage result = VimeoFeedLoader.fetchPage(this.context, this.settings, state, null, "1", this.subCategory);
                    if (result != null && result.channels != null && result.channels.length > 0) {
                        error = 0;
                        // Only the first returned entry is used.
                        final FeedJson.MediaItem item = result.channels[0];

                        // load the new values
                        this.params.duration = item.duration;
                        this.params.thumbnailUrl = item.userId;
                        this.params.viewCount = item.viewCount;
                        this.params.title = item.title;
                        // Same thumbnail fallback as in verifyPurchase.
                        this.params.url = item.largeThumb != null ? item.largeThumb : item.mediumThumb != null ? item.mediumThumb : item.defaultThumb;

                        // send to the callback listener.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onConfigChanged(params);
                                    }
                                }
                            });
                        }
                    } else error = 3;
                } else error = 2;
            } else error = 1;

            // Failures also call the listener with the params as they were, so configListener
            // starts playback with the missing fields still null.
            if (error > 0 && this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onConfigChanged(params);
                    }
                });
            }
        }
    }

    /**
     * Implemented by configListener; VideoInfoLoader calls it through mainHandler.
     */
    private interface ConfigCallback {
        void onConfigChanged(final BaseHQCPPlayerActivity.HQCPPlayerParams params);
    }

    /**
     * WorkingRunnable that WorkingToaster runs for like, unlike and follow requests. It configures
     * a VimeoRequest with the action and resource id, dispatches it with the stored token, and
     * reports through the attached listener. A missing context, id, token or result reports the
     * error text.
     */
    private static final class ToastWorker implements WorkingToaster.WorkingRunnable {

        private final Context context;
        private final byte action;
        private final String resourceId;
        private final String successMessage;
        private final String errorMessage;
        /**
         * Not final because WorkingToaster supplies it after construction through
         * onAttachEventListener; while it is null, run reports nothing.
         */
        private WorkingToaster.WorkingRunnableEventListener listener;

        ToastWorker(final Context context, final byte action, final String resourceId, final String successMessage, final String errorMessage) {
            this.context = context;
            this.action = action;
            this.resourceId = resourceId;
            this.successMessage = successMessage;
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            // 0 means a result arrived, 1 missing context or id, 2 no token, 3 no result.
            int error;
            if (this.context != null && resourceId != null) {
                final ExtendedApp app = (ExtendedApp) this.context.getApplicationContext();
                final String token = app.getVimeoToken();
                if (token != null) {
                    final VimeoRequest request = new VimeoRequest(this.context);
                    request.configure(this.action, resourceId, null, null);
                    // dispatch returns the result directly, so this worker waits on the network
                    // call.
                    final VimeoRequest.VimeoResult result = VimeoRequest.dispatch(app.getHttpClient(), request.getTarget(), request.getMethod(), request.getUrl(), request.getBody(), token);
                    error = 0;
                    if (result != null) {
                        if (this.listener != null) {
                            // The cached flag decides the outcome: true reports the success text
                            // without the error flag, false the error text with it.
                            if (result.cached) this.listener.handleFinished(this.successMessage, false);
                            else this.listener.handleFinished(this.errorMessage, true);
                        }
                    } else error = 3;
                } else error = 2;
            } else error = 1;

            // send the error message
            if (error > 0 && this.listener != null) {
                this.listener.handleFinished(this.errorMessage, true);
            }
        }

        @Override
        public void onAttachEventListener(final WorkingToaster.WorkingRunnableEventListener listener) {
            // Stores the listener that run reports to.
            this.listener = listener;
        }
    }
}
