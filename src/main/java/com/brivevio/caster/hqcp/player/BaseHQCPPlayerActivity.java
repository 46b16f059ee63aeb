/*
 * Base activity for the HQCP player screen. Subclasses supply the media, the player, the pager
 * adapter and several flags through abstract hooks. This class builds the tab list, wires the
 * media control bar, the collapsing app bar and the comments panel, and runs the enter and exit
 * animations. Startup runs onCreate (transitions, tab list) and then onDataReady, which calls
 * startMedia to load the header image and pick the loading state. startPlayback starts the local
 * player unless casting and calls setupPager. The shared-element enter transition, or onResume
 * when playback state is 4 or 5, reveals the controls through showControlsAnimated, which sets
 * ready so the app bar offset listeners begin restyling the header. Most pager and tab steps run
 * only while casting or outside landscape.
 */
package com.brivevio.caster.hqcp.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.MediaRouteButton;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.base.BaseActivity;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.hqcp.player.adapters.PlayerPagerAdapter;
import com.brivevio.caster.hqcp.player.views.AddCommentFragment;
import com.brivevio.caster.hqcp.player.views.PlayerHeaderViewHolder;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.cast.CastButton;
import com.brivevio.caster.ui.media.MediaControlView;
import com.brivevio.caster.ui.tabs.TabIconHelper;
import com.brivevio.caster.ui.util.Toaster;
import com.brivevio.caster.ui.views.ContinuePlaybackView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ThumbnailHelper;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.image.loader.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseHQCPPlayerActivity extends BaseActivity {

	/**
	 * These are compared against playbackType, the value returned by updateOrientation(). VIDEO
	 * and AUDIO give three tabs in setupMediaTabs, while QUEUE and GENERIC give two.
	 */
	private static final byte PLAY_TYPE_QUEUE = 0;
	private static final byte PLAY_TYPE_VIDEO = 1;
	private static final byte PLAY_TYPE_AUDIO = 2;
	private static final byte PLAY_TYPE_GENERIC = 3;

	/**
	 * list of available media qualities associated with this item
	 */
	private FeedJson.MediaItem[] qualities;
    /**
     * Created in setupPager from tabs and reattached in onResume. While it is null, onBackPressed
     * does not consult the pager.
     */
    private PlayerPagerAdapter pagerAdapter;
	/**
	 * Built by setupMediaTabs and read by setupPager, so setupMediaTabs must have run before the
	 * pager is set up.
	 */
	private TabInfo[] tabs;

	/**
	 * views
	 */
	private View landscapeHeaderView;
	/**
	 * headImage, headColorShade, backButton and tabLayout are cached lazily by the offset
	 * listeners, and setupHeadShade also assigns headColorShade. Other methods look the same views
	 * up again with findViewById.
	 */
	private ImageView headImage;
	private View headColorShade;
	private IconView backButton;
	private TabLayout tabLayout;
	/**
	 * Added once by showComments and removed in onSaveInstanceState, which also resets
	 * commentsAdded so the next showComments adds a new one.
	 */
	private AddCommentFragment commentsFragment;

	protected String mediaId;
	protected String mediaSource;

    /**
     * Header color from getHeaderColor(), captured at the end of showControlsAnimated. The
     * portrait listener blends it toward black for the status bar.
     */
    private int accentColor;
	/**
	 * Zero means not yet computed. The portrait listener fills it with 56dp in pixels on first
	 * use.
	 */
	private int tabPaddingPx;
	/**
	 * While true, updateProgress treats the incoming value as a duration and calls showPlayer,
	 * which clears the flag.
	 */
	private boolean loading;
	protected byte mediaType = 0;
	private byte playbackType;
    /**
     * Set in onCreate when the launch intent extra operation equals 1.
     */
    protected boolean resumeRequested = false;
	/**
	 * Set by updateCastIcons from the thumbnail result. While true, both offset listeners keep the
	 * back icon in its false variant and leave its alpha alone.
	 */
	private boolean backIconDark = false;
	/**
	 * commentsAdded means the fragment is attached, and commentsShown means the panel is on
	 * screen. hideComments clears only commentsShown, so a closed panel keeps its fragment.
	 */
	private boolean commentsAdded = false;
    /**
     * Gates both offset listeners. It becomes true at the end of showControlsAnimated, and becomes
     * false in onPause and when startMedia reloads.
     */
    private boolean ready = false;
	/**
	 * Set by startMedia only after storage permission is granted, so onDataReady keeps calling
	 * startMedia until it is.
	 */
	private boolean initialized = false;
	private boolean commentsShown = false;
	/**
	 * Last vertical offset seen by the portrait listener. updateCastIcons and isMediaChanged act
	 * only while it is 0, that is, with the app bar fully expanded.
	 */
	private int appBarOffset = 0;

    /**
     * Last url passed to setWindowTitle. It is handed to the thumbnail task and compared with the
     * stored mediaId in isMediaChanged.
     */
    private String currentImageUrl;
	private ImageLoader imageLoader;

	/**
	 * progress updates are not shown in the UI until this time, set after every seek operation
	 */
	private long progressSuppressUntil = 0L;

	/**
	 * callback for comments fragment
	 */
	private final AddCommentFragment.AddCommentListener commentsListener = new AddCommentFragment.AddCommentListener() {
        @Override
        public void onCommentPosted(FeedJson.ViewState item) {

			// The posted item goes to the subclass first, then the panel slides away. The fragment
			// stays attached.
			applyMediaItem(item);
			hideComments();

        }

        @Override
        public void onBackClicked() {
			hideComments();
        }

    };

	/**
	 * Receives the decoded header bitmap from the load started in setWindowTitle. A null bitmap
	 * skips the thumbnail step, so the cast icons keep their current variant.
	 */
	private final ImageLoader.LoadListener imageLoadCallback = new ImageLoader.LoadListener() {
		@Override
		public void onImageLoaded(ImageView target, Bitmap bitmap) {

			if(bitmap != null) {
				loadArtwork(bitmap);
			}

		}
	};

	/**
	 * Result of the ThumbnailHelper task started in loadArtwork. The dark-accent flag picks the
	 * icon variants, and an error falls back to the non-dark icons.
	 */
	private final ThumbnailHelper.ThumbCallback blurCallback = new ThumbnailHelper.ThumbCallback() {
		@Override
		public void onLoaded(Bitmap bmp, int accentColor, boolean isDarkAccent) {

			updateCastIcons(isDarkAccent);

		}

		@Override
		public void onError() {
			updateCastIcons(false);
		}

	};

	/**
	 * Header buttons map onto the PlayerControls from applyElevation(): like calls onPlayClicked,
	 * dislike calls onPauseClicked and subscribe calls onSkipNext. A null controls object makes
	 * the click a no-op, and applyElevation() is called once for the check and once for the call.
	 */
	private final PlayerHeaderViewHolder.PlayerHeaderListener headerActionListener = new PlayerHeaderViewHolder.PlayerHeaderListener() {
		@Override
		public void onLikeClicked() {

			if(applyElevation() != null) {
				applyElevation().onPlayClicked();
			}

		}

		@Override
		public void onDislikeClicked() {

			if(applyElevation() != null) {
				applyElevation().onPauseClicked();
			}

		}

		@Override
		public void onSubscribeClicked() {

			if(applyElevation() != null) {
				applyElevation().onSkipNext();
			}

		}

		@Override
		public void loadChannelImage(String imageUrl, PlayerHeaderViewHolder.ImageLoadCallback callback) {
			// Channel image loading is delegated to the subclass through onTabAction.
			onTabAction(imageUrl, callback);
		}
	};

	/**
	 * In landscape only the head image fades and the back icon changes with the collapse. There is
	 * no shade, padding or status bar handling here.
	 */
	private final AppBarLayout.OnOffsetChangedListener landscapeOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

            // Offset events arriving before showControlsAnimated has set ready, or after onPause,
            // are ignored.
            if(ready) {

                if(headImage == null) {
                    headImage = (ImageView)findViewById(R.id.hqcp_player_head_image);
                }

                if(backButton == null) {
                    backButton = (IconView)findViewById(R.id.activity_back_button);
                }

                if(headImage != null && backButton != null) {

                    // The collapse fraction runs from 0 (expanded) to 1 (collapsed). For example,
                    // an offset of -150 with a total scroll range of 300 gives 0.5, so the head
                    // image is drawn at half alpha.
                    float collapsePercentage = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();

                    headImage.setAlpha(1.0f - collapsePercentage);

					if(hasApp() && backButton != null) {

						if(!backIconDark) {

							// The back icon fades out over the first half of the collapse using
							// the true variant, then fades back in over the second half using the
							// false variant. At 0.25 the alpha is 1 - 0.25/0.5 = 0.5, at 0.75 it
							// is (0.75 - 0.5)/0.5 = 0.5, and at exactly 0.5 it is 0.
							if(collapsePercentage >= 0.5f) {

								backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, false);
								backButton.setAlpha((((collapsePercentage - 0.5f) / 0.5f) * (1.0f)));

							} else {

								backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, true);
								backButton.setAlpha((1.0f - ((collapsePercentage / 0.5f) * (1.0f))));

							}

						} else {
							// With a dark header image the false variant is kept and the alpha is
							// not touched.
							backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, false);
						}

					}

                }

            }

		}
	};

    /**
     * fades in the head shade, pads the tabs and darkens the status bar as the user collapses the appbar layout
     */
    private final AppBarLayout.OnOffsetChangedListener portraitOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

            // Same ready gate as the landscape listener.
            if(ready) {

				if(headColorShade == null) {
					headColorShade = findViewById(R.id.hqcp_player_head_image_color_shade);
				}

				// dipToPx runs once, with zero as the not-yet-computed marker.
				if(tabPaddingPx == 0) {
					tabPaddingPx = dipToPx(56);
				}

				if(backButton == null) {
					backButton = (IconView)findViewById(R.id.activity_back_button);
				}

				if(tabLayout == null) {
					// clearSearchTerm() chooses between the alt and the regular tab and pager ids.
					// Every lookup of these views in this class makes the same choice.
					tabLayout = (TabLayout)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_tabs : R.id.hqcp_player_tabs);
				}

				if(headColorShade != null && tabLayout != null) {

					// Example: 56dp is 168px at 3x density, so at a collapse of 0.5 each side of
					// the tabs gets round(168 * 0.5) = 84px of padding. The shade is then at half
					// alpha and the status bar color is halfway between accentColor and black.
					float collapsePercentage = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
					headColorShade.setAlpha(collapsePercentage);
					int tabPadding = Math.round(tabPaddingPx * collapsePercentage);
					tabLayout.setPadding(tabPadding, 0, tabPadding, 0);
					int statusBarColor = GeneralUtils.blendColors(accentColor, Color.BLACK, collapsePercentage);

					// Stored so updateCastIcons and isMediaChanged can tell whether the bar is
					// fully expanded.
					appBarOffset = verticalOffset;
					setStatusBarColor2(statusBarColor);

					// Past 70% collapse the status bar switches to setLightStatusBar(true). At
					// exactly 0.7 it stays false.
					if(collapsePercentage > 0.7f) {
						setLightStatusBar(true);
					} else {
						setLightStatusBar(false);
					}

					if(hasApp() && backButton != null) {

						if(!backIconDark) {

							if(collapsePercentage >= 0.5f) {

								backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, false);
								backButton.setAlpha((((collapsePercentage - 0.5f) / 0.5f) * (1.0f)));

							} else {

								backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, true);
								backButton.setAlpha((1.0f - ((collapsePercentage / 0.5f) * (1.0f))));

							}

						} else {
							backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, false);
						}

					}

				}

            }

        }
    };

	/**
	 * media control listener instance that proxies control events to the player
     */
	private final MediaControlView.MediaControlViewEventListener mediaControlListener = new MediaControlView.MediaControlViewEventListener() {
		@Override
		public void onMediaPlay() {
			// Play and pause both go through togglePlayPause, which reads the player state rather
			// than which button was pressed.
			togglePlayPause();
		}

		@Override
		public void onMediaPause() {
			togglePlayPause();
		}

		@Override
		public void onMediaPrevious() {
			// Previous, next, favourite, volume, mute and full-volume events are handed to
			// subclass hooks without any local state change.
			initAds();
		}

		@Override
		public void onMediaNext() {
			skipToNext();
		}

		@Override
		public void onMediaFavourite() {
			onRestoreQueueRequested();
		}

		@Override
		public void onMediaSeekTo(int position) {
			// The bar shows the target first. seekTo then starts the 1.5 s window during which
			// player progress updates are dropped.
			setProgressDisplay(position);
			seekTo(position);
		}

		@Override
		public void onMediaVolumeChanged(int volume) {
            launchSection(volume);
		}

		@Override
		public void onMediaMute() {
			updateBottomLayout();
		}

		@Override
		public void onMediaFullVolume() {
			pauseBottomFragment();
		}
	};

	/**
	 * stores the media type, id and source and notifies the subclass
	 */
	protected void setMedia(byte mediaType, String mediaId, String mediaSource) {

		this.mediaType = mediaType;
		this.mediaId = mediaId;
		this.mediaSource = mediaSource;
		// resetIfQueue runs after all three fields are assigned, so the subclass sees the new
		// values.
		resetIfQueue();

	}

	/**
	 * Window transitions are set up right after super.onCreate. The subclass is then asked for the
	 * playback type and the quality list before the tab list that setupPager needs is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupTransitions();

		imageLoader = new ImageLoader(this);
		playbackType = updateOrientation();
		qualities = bindSearchListeners();

		// Operation byte 1 in the launch intent marks a resume request. A missing extra defaults
		// to -1, which leaves resumeRequested false.
		if(getIntent() != null && getIntent().hasExtra("operation")
				&& getIntent().getByteExtra("operation", (byte)-1) == 1) {
			resumeRequested = true;
		}

		// clear the intent so the operation is not repeated
		setIntent(new Intent());

		// setupMediaTabs fetches playbackType and qualities again before building tabs.
		setupMediaTabs();

	}

	/**
	 * called when the playback state changes
	 */
	@Override
	protected void onCastModeChanged(int previous, int state) {

		// Only real state changes count, and a previous state of 3 is excluded. Leaving state 4
		// also hides the continue playback view if it is showing.
		if(previous != state && previous != 3) {

			// reset the orientation
			updateOrientation2();

			switch(previous) {

				case 4: {

					ContinuePlaybackView cpv = (ContinuePlaybackView)findViewById(R.id.hqcp_player_continue_playback);
					if(cpv != null && cpv.isVisible()) {
						cpv.hide();
					}

					break;
				}

			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();
        // Stops the offset listeners from restyling the header while paused. showControlsAnimated
        // sets the flag again.
        ready = false;
	}

	/**
	 * resets the display orientation. while casting with feature 109 enabled and layout mode 0 the display is locked
	 * to portrait, otherwise the user's orientation is used
	 */
	private void updateOrientation2() {

		// Any exception from the cast session or the setting lookup is swallowed, leaving the
		// requested orientation unchanged.
		try {

			if(CastSession.getInstance().isCasting()) {

				if(app.isSettingEnabled(109) && layoutMode == 0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}

			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}

		} catch(Exception e) {
			// do nothing
		}

	}

	/**
	 * reloads the media items
	 */
	protected void showPurchaseError() {

		// Only qualities is refreshed. tabs and the pager stay as built, so a different number of
		// qualities does not change the tab set until setupMediaTabs runs again.
		qualities = bindSearchListeners();

	}

	@Override
    public void onResume() {
        super.onResume();

		// Reapplies the cast-dependent orientation rule on every resume.
		updateOrientation2();

		if(pagerAdapter != null) {
			// The adapter is reattached with objects obtained from the subclass at this moment:
			// the PlayerControls, the executor, the handler and the player params.
			pagerAdapter.attach(this, applyElevation(), enableTranslucentStatus(), unregisterReceivers(), onConnectivityChanged());
		}

		// shouldKeepPlaying returns false only for playback states 4 and 5. In every other case it
		// calls refreshPlaybackState, so this line has that side effect.
		boolean noMediaAvailable = !shouldKeepPlaying();

		if(!ready && noMediaAvailable) {
			// When the controls have not been revealed yet and playback is in state 4 or 5, they
			// are shown at once without animation.
			showControlsAnimated(false);
		}

    }

	/**
	 * sets the visibility of the head image
	 * @param visible if true the head image is visible otherwise the image is gone
	 */
	protected void setHeadImageVisible(boolean visible) {

		// Looked up on each call instead of using the cached headImage field.
		ImageView headImage = (ImageView)findViewById(R.id.hqcp_player_head_image);
		if(headImage != null) {
			headImage.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

	}

	@Override
	protected void onDataReady() {

		// startMedia runs here until it succeeds once. hideSearchKeyboard() supplies the selected
		// quality index.
		if(!initialized) {

			startMedia(true, null, hideSearchKeyboard());

		}

	}

	private boolean shouldKeepPlaying() {

		// This is the shared playback state singleton from the playback2 package, not the nested
		// PlaybackState2 class declared below.
		byte state = com.brivevio.caster.playback2.PlaybackState2.getInstance().getState();

		if(state != 4 && state != 5) {

			refreshPlaybackState();
			return true;

		}

		return false;

	}

	@Override
	public void onBackPressed() {

		// comments view
		boolean isHandled;
		// Back first closes the comments panel, then asks the pager adapter whether the current
		// page consumes it. Landscape without casting always falls through to exiting.
		if(commentsShown) {

			isHandled = true;
			hideComments();

		} else {

			if(pagerAdapter == null) {

				isHandled = false;

			} else if(!CastSession.getInstance().isCasting() && (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE)) {

				isHandled = false;

			} else {

				ViewPager pager = (ViewPager)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_view_pager : R.id.hqcp_player_view_pager);
				if(pager != null) {
					isHandled = pagerAdapter.canNavigateBack(pager.getCurrentItem());
				} else {
					isHandled = false;
				}

			}

		}

        if(!isHandled) {

            // On Lollipop and later with setting 104 enabled, the exit animation runs and finishes
            // the activity itself.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && app.isSettingEnabled(104)) {
                exitWithAnimation();
            } else {
                super.onBackPressed();
            }

        }

	}

	/**
	 * releases the pager adapter and removes the comments fragment before the state is saved
	 * @param outState bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// The adapter is detached only in the layouts where setupPager attached it.
		ViewPager pager = (ViewPager)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_view_pager : R.id.hqcp_player_view_pager);
		if(pager != null && (CastSession.getInstance().isCasting() || getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE)) {
			pager.setAdapter(null);
		}

		// The fragment is removed before super.onSaveInstanceState, because a FragmentTransaction
		// committed after the state is saved throws IllegalStateException. Any exception here is
		// ignored.
		if(commentsAdded && commentsFragment != null) {

			try {

				getSupportFragmentManager().beginTransaction().remove(commentsFragment).commit();
				// Reset so that showComments adds a new fragment next time.
				commentsAdded = false;
				commentsFragment = null;

			} catch(Exception e) {
				// no-op
			}

		}

		super.onSaveInstanceState(outState);

	}

	/**
	 * shows the continue playback view, clicking it resumes playback
	 * @param timeResumed position passed on when playback is continued
	 */
	protected void showContinuePlayback(final int timeResumed) {

		final ContinuePlaybackView continuePlaybackView = (ContinuePlaybackView)findViewById(R.id.hqcp_player_continue_playback);
		if(continuePlaybackView != null) {

			continuePlaybackView.setVisibility(View.VISIBLE);

			// timeResumed is captured by the click listener and passed to openSection after the
			// view hides.
			continuePlaybackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					continuePlaybackView.hide();
					openSection(timeResumed);

				}}
			);

			continuePlaybackView.show();

		}

	}

	/**
	 * shows a playback error to the user
	 */
	protected void showUpdateView() {

		// The buffering indicator is cleared and the controls marked ready before the error toast
		// is shown.
		updateBottomFragment(false);
		Toaster.iconToast(this, getResources().getString(R.string.youtube_error), R.drawable.vector_notice);

	}

	protected void onUpdateDownload() {

		// Shows a generic processing error toast and changes no control state.
		Toaster.iconToast(this, getResources().getString(R.string.generic_processing_error), R.drawable.vector_notice);

	}

	/**
	 * uses the comments fragment to show the screen the user uses comments with
	 * @param mediaItem the mediaItem comments should be applied to
	 */
	protected void showComments(FeedJson.ViewState mediaItem) {

		// Opening twice is a no-op. The fragment is created and set up with registerReceivers()
		// only on first open and is reused afterwards.
		if(!commentsShown) {

			if(!commentsAdded) {

				RelativeLayout container = (RelativeLayout)findViewById(R.id.hqcp_player_comments_fragment);
				if(container != null) {

					commentsFragment = new AddCommentFragment();
					commentsFragment.setup(mediaItem, commentsListener, registerReceivers());

					getSupportFragmentManager().beginTransaction().add(R.id.hqcp_player_comments_fragment, commentsFragment).commit();
					commentsAdded = true;

				}

			}

			animateComments(true);
			commentsShown = true;

		}
	}

	private void hideComments() {

		if(commentsShown) {

			// The slide-out runs only when a fragment was added.
			if(commentsAdded) {
				animateComments(false);
			}

			commentsShown = false;
		}

	}

	private void animateComments(boolean show) {

		// slide the container horizontally on or off screen
		RelativeLayout commentsContainer = (RelativeLayout)findViewById(R.id.hqcp_player_comments_fragment);
		if (commentsContainer != null) {

			// Example: on a 1080px wide screen, showing slides x from 1080 to 0 and hiding slides
			// it from 0 back to 1080.
			int[] size = ScreenUtils.getScreenSize(this, getWindowManager());
			Animations.x(commentsContainer, show ? size[0] : 0f, show ? 0f : size[0], null, animationTimings.mediumDuration, animationTimings);

		}

	}

	/**
	 * Implemented by the object applyElevation() returns. The header listener calls onPlayClicked,
	 * onPauseClicked and onSkipNext on it, and onResume passes it to the pager adapter.
	 */
	public interface PlayerControls {
		void onPlayClicked();
		void onVolumeSet(int newVolume);
		void onQualityPicked(FeedJson.MediaItem[] qualities, int selectedIndex);
		void onPauseClicked();
		void onProgressSet(int newPos);
		void onQualityChanged(FeedJson.MediaItem[] qualities, int selectedIndex);
		void onSkipNext();
		void onStopClicked();
		void onFullscreenToggled();
	}

	/**
	 * updates the playback info of the current player
	 * @param comment playback information
	 */
	protected void applyPlaybackInfo(FeedJson.Comment comment) {

		// Null comments, and calls made before setupPager has created an adapter, are ignored.
		if(comment != null && pagerAdapter != null) {
			pagerAdapter.updateComment(comment);
		}

	}

	/**
	 * updates the controls of this view to indicate to the user that the media item is loading
	 * @param enabled true if the controls should be enabled otherwise they would be grayed out
	 */
	protected void setControlsEnabled(boolean enabled) {

		MediaControlView mediaControlView = (MediaControlView)findViewById(R.id.hqcp_player_controls);
		// One flag drives enabled, playing and notifyCastConnected together.
		mediaControlView.setControlsEnabled(enabled);
		mediaControlView.setPlaying(enabled);
		notifyCastConnected(enabled);

	}

	/**
	 * formats and displays the media tabs
	 */
	protected void setupMediaTabs() {

		Resources resources = getResources();

		playbackType = updateOrientation();
		qualities = bindSearchListeners();

		// Example: video in portrait gives three tabs, now playing (0), playlist (1) and related
		// (4). Generic playback with three qualities gives two tabs, now playing and playlist.
		int numTabs = playbackType == PLAY_TYPE_VIDEO || playbackType == PLAY_TYPE_AUDIO ? 3 : 2;
		// A quality picker counts only for queue and generic playback with more than one quality.
		// Video always gets the playlist tab, and audio gets the queue tab instead.
		boolean hasQuality = (playbackType == PLAY_TYPE_QUEUE || playbackType == PLAY_TYPE_GENERIC) && qualities != null && qualities.length > 1;
		tabs = new TabInfo[numTabs];

		// Landscape has no now playing tab and puts comments (5) second. For example, audio gives
		// queue (2), comments (5) and related (4).
		if(getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {

			if(playbackType != PLAY_TYPE_VIDEO && !hasQuality) {

				if(playbackType == PLAY_TYPE_AUDIO) {
					tabs[0] = new TabInfo((byte) 2, resources.getString(R.string.queue));
				} else {
					tabs[0] = new TabInfo((byte) 4, resources.getString(R.string.related));
				}

			} else {
				tabs[0] = new TabInfo((byte) 1, resources.getString(R.string.playlist));
			}

			tabs[1] = new TabInfo((byte) 5, resources.getString(R.string.comments));

			if(tabs.length > 2) {
				tabs[2] = new TabInfo((byte) 4, resources.getString(R.string.related));
			}

		} else {

			// Portrait always starts with now playing (0). Queue playback with one quality or none
			// then gets related (4) as its second tab.
			tabs[0] = new TabInfo((byte) 0, resources.getString(R.string.now_playing));

			if(playbackType != PLAY_TYPE_VIDEO && !hasQuality) {

				if(playbackType == PLAY_TYPE_AUDIO) {
					tabs[1] = new TabInfo((byte) 2, resources.getString(R.string.queue));
				} else {
					tabs[1] = new TabInfo((byte) 4, resources.getString(R.string.related));
				}

			} else {
				tabs[1] = new TabInfo((byte) 1, resources.getString(R.string.playlist));
			}

			if(tabs.length > 2) {
				tabs[2] = new TabInfo((byte) 4, resources.getString(R.string.related));
			}

		}

	}

	/**
	 * Type codes used are 0 now playing, 1 playlist, 2 queue, 4 related and 5 comments. setupPager
	 * maps each to a tab icon, and the adapter receives the whole array.
	 */
	public static final class TabInfo {

		public final byte type;
		public final String title;

		TabInfo(byte type, String title) {
			this.type = type;
			this.title = title;
		}

	}

	/**
	 * shows the player in a ready state and sets the duration of the media
	 * @param duration length of the player item
	 */
	protected void showPlayer(int duration) {

		MediaControlView controlsLayout = (MediaControlView)findViewById(R.id.hqcp_player_controls);

		// The controls are enabled and marked playing and buffering is cleared, then progress
		// resets to 0 for the new duration.
		setControlsEnabled(true);
		updateBottomFragment(false);
		notifyCastConnected(true);

		// mark as playing and enable the control interface
		setPausedState(true, true);

		loading = false;
		controlsLayout.setPlaying(true);
		controlsLayout.setMediaDuration(duration);
		controlsLayout.setMediaProgress(0, false);

	}

	protected void updateProgress(int progress) {

		// The first value received while loading is used as the duration for showPlayer. Later
		// values only move the progress display.
		if(loading) {
			showPlayer(progress);
		} else {
			setProgressDisplay(progress);
		}

	}

	private void seekTo(int pos) {

		updateBottomFragment(false);
		setProgressDisplay(pos);
		// Example: a seek at time T hides player progress until T + 1500 ms, so an update still
		// reporting the old position at T + 1000 is dropped.
		progressSuppressUntil = System.currentTimeMillis() + 1500;
		applyCastState(pos);

	}

	/**
	 * sets the media progress based on the given int.
	 * @param progress progress to set
	 */
	@SuppressLint("SetTextI18n")
	protected void setProgressDisplay(int progress) {

		// Updates pass only strictly after the suppression time. The initial 0 lets them through
		// from the start.
		if(System.currentTimeMillis() > progressSuppressUntil) {

			MediaControlView controlsLayout = (MediaControlView)findViewById(R.id.hqcp_player_controls);
			controlsLayout.setMediaProgress(progress, false);

		}

	}

	/**
	 * sets the play/pause state of the controls.
	 * @param pauseState true to use the given state, false to take the state from the player instead
	 * @param cast true if the media is playing
	 */
	protected void setPausedState(boolean pauseState, boolean cast) {

		MediaControlView controlView = (MediaControlView)findViewById(R.id.hqcp_player_controls);

		// With pauseState false the cast argument is ignored and replaced by whether the player is
		// playing and not paused.
		if(!pauseState) {
			cast = isPlaying() && !isPaused();
		}

		controlView.setPaused(!cast);

	}

	/**
	 * marks the controls as ready and shows or hides the buffering indicator
	 * @param buffering buffering state
	 */
	protected void updateBottomFragment(boolean buffering) {

		MediaControlView controlView = (MediaControlView)findViewById(R.id.hqcp_player_controls);
		// setReady is called only when not buffering. The indicator is visible only while casting
		// and buffering.
		if(!buffering && controlView != null) {
			controlView.setReady();
		}

		ProgressBar bufferProgress = (ProgressBar)findViewById(R.id.hqcp_player_buffering);
		if (bufferProgress != null) {

			ViewUtils.tintProgressBar(bufferProgress, Color.WHITE);
			bufferProgress.setVisibility((CastSession.getInstance().isCasting() && buffering ? View.VISIBLE : View.GONE));

		}

	}

	private void togglePlayPause() {

		// When nothing is playing, the toggle calls hideRestoreQueue instead of starting playback.
		// Pausing calls stepVolume(true), while resuming calls stepVolume(false) and
		// notifyCastConnected(true).
		if(isPlaying()) {

			if(!isPaused()) {

				this.pausePlayback();
				stepVolume(true);

				setPausedState(true, false);

			} else {
				this.resumePlayback();

				stepVolume(false);
				notifyCastConnected(true);
				setPausedState(true, true);
			}

		} else {
			hideRestoreQueue();
		}

	}

	private void setWindowTitle(String url) {

		// A null url leaves both the current image and currentImageUrl unchanged.
		if(url != null) {

			// assign current image url for later use
			currentImageUrl = url;

            if(imageLoader == null) {
                imageLoader = new ImageLoader(this);
            }

			imageLoader.disablePlaceholder();

			ImageView headerImage = (ImageView)findViewById(R.id.hqcp_player_head_image);
			if(headerImage != null) {

				int[] screenSize = ScreenUtils.getScreenSize(this, getWindowManager());
				// Landscape loads the image 260dp wide, otherwise at full screen width. The bitmap
				// callback then feeds loadArtwork.
				int width = (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) ? ScreenUtils.dpToPx(this, 260) : screenSize[0];

				if(screenSize == null || screenSize.length != 2) {
					imageLoader.loadWithCallback(url, headerImage, imageLoadCallback);
				} else {
					imageLoader.loadFull(url, headerImage, width, imageLoadCallback, false);
				}

			}

		}

	}

	private void loadArtwork(Bitmap bitmap) {

		// Each call creates a new single-thread executor to run the thumbnail task. The Handler
		// made here and blurCallback are given to the task.
		ThumbnailHelper.ImageThumbTask task = new ThumbnailHelper.ImageThumbTask(BaseHQCPPlayerActivity.this, new Handler(), blurCallback, bitmap, currentImageUrl);
		final ExecutorService exe = Executors.newSingleThreadExecutor();
		exe.execute(task);

	}

	/**
	 * switches the back and cast icons between their dark and light variants to match the header image
	 */
	private void updateCastIcons(boolean darkIcon) {

		// The flag is stored even when the icons are not changed, so the offset listeners can use
		// it later. Icons change only with the bar fully expanded and hasApp() true.
		backIconDark = darkIcon;

		if(appBarOffset == 0 && hasApp()) {

			IconView backButton = ((IconView)findViewById(R.id.activity_back_button));
			MediaRouteButton castButton = ((MediaRouteButton)findViewById(R.id.activity_media_route_button));

			if(backButton != null) {

				backButton.setBlackOrWhiteVectorIcon(R.drawable.vector_back, !darkIcon);

			}

			if(castButton != null) {

				castButton.setRemoteIndicatorDrawable(ViewUtils.getDrawableCompat(getResources(), (darkIcon ? R.drawable.dark_cast_button : R.drawable.cast_button)));

			}

		}

	}

	/**
	 * starts playing media in a layout view.
	 * @param reload true to reload the header image from the player params or the selected quality
	 * @param selectedQuality item whose thumbnail is shown when not reloading
	 */
	protected void startMedia(boolean reload, FeedJson.MediaItem selectedQuality, int selectedQualityIndex) {

		// Without storage permission nothing runs and initialized stays false.
		if(GeneralUtils.hasStoragePermission(this)) {

			initialized = true;
			// Landscape counts as inline playback for the rest of this method.
			boolean inlinePlayback = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;

			// first set
			if(reload) {

				ready = false;
				boolean hasSetTitle = false;

				// The header image comes from the player params url when present, otherwise from
				// the thumbnail of qualities[selectedQualityIndex]. For example, index 2 with
				// three qualities loads the thumbnail picked for the display density, while -1
				// loads nothing.
				HQCPPlayerParams params = onConnectivityChanged();
				if(params != null && params.url != null) {

					setWindowTitle(params.url);
					hasSetTitle = true;

				}

				if(!hasSetTitle && (qualities != null && selectedQualityIndex >= 0 && selectedQualityIndex < qualities.length)) {

					FeedJson.MediaItem quality = qualities[selectedQualityIndex];
					if(quality != null) {

						String thumb = FeedJson.pickThumbnail(getResources().getDisplayMetrics().densityDpi, quality);
						if(thumb != null && thumb.length() > 0) {
							setWindowTitle(thumb);
						}

					}

				}

			} else {

				// Without reload, the stored playback state is cleared and the selected quality's
				// large thumbnail is shown.
				app.setPlaybackState(null, false);

				if(selectedQuality != null) {
					setWindowTitle(selectedQuality.largeThumb);
				}

			}

			// The pause state is read from the player, and the status bar is reset to black in its
			// non-light mode.
			setPausedState(false, false);

			setStatusBarColor2(Color.BLACK);
			setLightStatusBar(false);

			if(!inlinePlayback) {

				// In portrait the loading view shows only when verifyPurchase accepts the quality.
				// An out of range index leaves the loading view as it was.
				if(qualities != null && selectedQualityIndex >= 0 && selectedQualityIndex < qualities.length) {

					if(verifyPurchase(qualities[selectedQualityIndex])) {

						animateLoading(true, false);

					} else {

						animateLoading(false, false);

					}

				}

			} else {

				// In landscape the loading view is hidden at once, and verifyPurchase is called
				// without using its result.
				syncChromeVisibility();
				animateLoading(false, false);

				if(qualities != null && selectedQualityIndex >= 0 && selectedQualityIndex < qualities.length) {
					verifyPurchase(qualities[selectedQualityIndex]);
				}

			}

		}

	}

	/**
	 * in landscape mode hides the chrome when not casting, otherwise shows it
	 */
	private void syncChromeVisibility() {

		// In landscape while casting this hands over to showBackAndCast, which takes its casting
		// branch and shows the chrome, so the two methods call each other only once.
		if(getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {

			if (!CastSession.getInstance().isCasting()) {
				setChromeVisible(false);
			} else {
				showBackAndCast();
			}

		}

	}

	/**
	 * in landscape mode shows the chrome when casting, otherwise syncs it with the cast state
	 */
	private void showBackAndCast() {

        if(getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {

            if (!CastSession.getInstance().isCasting()) {
                syncChromeVisibility();
            } else {
                setChromeVisible(true);
            }

        }

	}

	/**
	 * shows or hides the chrome components based on the visibility argument
	 * @param visible true to show the chrome components otherwise false
     */
	private void setChromeVisible(boolean visible) {

		RelativeLayout mediaControlContainer = (RelativeLayout)findViewById(R.id.hqcp_player_primary_container);
		IconView backButton = (IconView)findViewById(R.id.activity_back_button);
		CastButton castButton = (CastButton)findViewById(R.id.activity_media_route_button);
		RelativeLayout commentsContainer = (RelativeLayout)findViewById(R.id.hqcp_player_comments_fragment);

		// All four views must be present. If any one is missing, none are changed.
		if (mediaControlContainer != null && backButton != null && castButton != null && commentsContainer != null) {

			int visibility = visible ? View.VISIBLE : View.GONE;

			mediaControlContainer.setVisibility(visibility);
			backButton.setVisibility(visibility);
			castButton.setVisibility(visibility);
			commentsContainer.setVisibility(visibility);

		}

	}

	/**
	 * shows or hides the loading view in the player (the media pager is shown while it is hidden)
	 * @param animate true to animate the changes otherwise they are applied immediately
	 */
	protected void animateLoading(boolean visible, boolean animate) {

		ProgressBar progressBar = (ProgressBar)findViewById(R.id.hqcp_player_loading);
		ViewPager viewPager = (ViewPager)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_view_pager : R.id.hqcp_player_view_pager);

		// Skipped in landscape without casting, the same condition under which setupPager attaches
		// the pager.
		if(progressBar != null && viewPager != null && (CastSession.getInstance().isCasting() || getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE)) {

			if(animate) {

				// The animated path only fades alpha and does not change visibility, unlike the
				// immediate path below.
				Animations.alpha(progressBar, visible ? 0f : 1f, visible ? 1f : 0f, null, animationTimings.mediumDuration, animationTimings);
				Animations.alpha(viewPager, visible ? 1f : 0f, visible ? 0f : 1f, null, animationTimings.mediumDuration, animationTimings);

			} else {

				progressBar.setVisibility((visible ? View.VISIBLE : View.GONE));
				progressBar.setAlpha(visible ? 1f : 0f);
				viewPager.setVisibility(!visible ? View.VISIBLE : View.GONE);
				viewPager.setAlpha(visible ? 0f : 1f);

			}

		}

	}

	/**
	 * proxies {@link #playMedia(HQCPPlayerParams, int)}. if casting is active no playback occurs
	 */
	protected void startPlayback(HQCPPlayerParams params) {

		// While casting the local player is not started, but the title and the pager are still set
		// up.
		if(!CastSession.getInstance().isCasting()) {
			playMedia(params, 0);
		}

		ContinuePlaybackView continuePlaybackView = (ContinuePlaybackView)findViewById(R.id.hqcp_player_continue_playback);
		if (continuePlaybackView != null) {
			// A null title is shown as an empty string.
			continuePlaybackView.setMediaTitle(params.title != null ? params.title : "");
		}

		setupPager();

		Resources resources = getResources();
		boolean inlinePlayback = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if(inlinePlayback && params != null) {
			showLandscapeDetails(params);
		}

	}

	private void showLandscapeDetails(HQCPPlayerParams params) {

		if(params != null) {

			RelativeLayout detailsHolder = (RelativeLayout)findViewById(R.id.hqcp_player_landscape_details_container);
			if (detailsHolder != null) {

				// Because attachToRoot is true, inflate returns detailsHolder itself, so
				// landscapeHeaderView refers to the container. Later calls skip inflation and only
				// rebind, each time with a new PlayerHeaderViewHolder and ImageLoader.
				if(landscapeHeaderView == null) {

					if(detailsHolder.getChildCount() > 0) {
						detailsHolder.removeAllViews();
					}

					LayoutInflater inflater = getLayoutInflater();
					landscapeHeaderView = inflater.inflate(R.layout.hqcp_player_video_header_view_holder, detailsHolder, true);

					// assign the correct icon resource to the cast button
					CastButton castButton = (CastButton)landscapeHeaderView.findViewById(R.id.activity_media_route_button);
					if(castButton != null && castContext != null) {
						applyCastIconResource(getResources(), castButton, castContext.getCastState());
					}

				}

				if (landscapeHeaderView != null) {

					PlayerHeaderViewHolder headerViewHelper = new PlayerHeaderViewHolder(landscapeHeaderView);
					headerViewHelper.bind(this, getResources(), new ImageLoader(this), params, headerActionListener);

				}

			}

		}

	}

	/**
	 * binds the view pager adapter to the pager and displays the adapter in a ready state to the user
	 */
	protected void setupPager() {

		if(CastSession.getInstance().isCasting() || getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) {

			AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.hqcp_player_app_bar);
			ViewPager pager = (ViewPager)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_view_pager : R.id.hqcp_player_view_pager);
			TabLayout tabLayout = (TabLayout)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_tabs : R.id.hqcp_player_tabs);
			Resources resources = getResources();

			boolean inlinePlayback = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// Landscape while casting gets the landscape listener; portrait gets the shade,
			// padding and status bar listener.
			if(inlinePlayback) {

				appBarLayout.addOnOffsetChangedListener(landscapeOffsetListener);

			} else {

				// listen for toolbar shade updates
				appBarLayout.addOnOffsetChangedListener(portraitOffsetListener);

			}

			pagerAdapter = createPagerAdapter(tabs);
			// All tabs are kept alive offscreen: three tabs give a limit of 3, and a null tabs
			// array falls back to 2.
			pager.setOffscreenPageLimit(tabs != null ? tabs.length : 2);
			pager.setCurrentItem(0);
			pager.setAdapter(pagerAdapter);

			tabLayout.removeAllTabs();
			tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			// Unselected tabs use tertiary_black, while the selected tab and its indicator use
			// primary_text.
			tabLayout.setTabTextColors(ViewUtils.resolveColor(resources, R.color.tertiary_black), ViewUtils.resolveColor(resources, R.color.primary_text));
			tabLayout.setSelectedTabIndicatorColor(ViewUtils.resolveColor(resources, R.color.primary_text));
			tabLayout.setupWithViewPager(pager);

			// reset scroll
			tabLayout.setScrollPosition(0, 0f, true);
			tabLayout.setVisibility(View.VISIBLE);

			ArrayList<Integer> icons = new ArrayList<>();
			// Every type setupMediaTabs creates has an icon here, so icons lines up one to one
			// with the tabs.
			for (TabInfo tab : tabs) {

				if (tab.type == 1) {
					icons.add(R.drawable.vector_playlist);
				} else if (tab.type == 5) {
					icons.add(R.drawable.vector_search);
				} else if (tab.type == 0) {
					icons.add(R.drawable.vector_media_play);
				} else if (tab.type == 4) {
					icons.add(R.drawable.vector_more);
				} else if (tab.type == 2) {
					icons.add(R.drawable.vector_queue);
				}

			}

			TabIconHelper.assignIcons(LayoutInflater.from(this), tabLayout, icons, ViewUtils.resolveColor(resources, R.color.primary_text));
			// The first page is selected again after setupWithViewPager has linked the tabs.
			pager.setCurrentItem(0);

		}

	}

	 private void showControlsAnimated(boolean animate) {

		 if(CastSession.getInstance().isCasting() || getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) {

			 final ViewPager pager = (ViewPager)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_view_pager : R.id.hqcp_player_view_pager);
			 final TabLayout tabLayout = (TabLayout)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_tabs : R.id.hqcp_player_tabs);
			 final IconView backButton = (IconView)findViewById(R.id.activity_back_button);
			 final MediaRouteButton castButton = (MediaRouteButton)findViewById(R.id.activity_media_route_button);
			 final MediaControlView controlsView = (MediaControlView)findViewById(R.id.hqcp_player_controls);
			 final Resources resources = getResources();

			 final int margin = ScreenUtils.dpToPx(resources, 16);
			 int buttonHeight = ScreenUtils.dpToPx(resources, 72);
			 boolean inlinePlayback = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

			 final int playerHeight;

			 // determine view height
			 controlsView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			 playerHeight = controlsView.getMeasuredHeight();

			 if (animate) {

				 /*
				 show media controls
				  */
				 if(hasApp() && backButton != null) {

					 // Back and cast buttons slide from 72dp above the top down to a 16dp margin.
					 Animations.y(backButton, -buttonHeight, margin, null, animationTimings.mediumDuration, animationTimings);

					 if(castButton != null) {
						 Animations.y(castButton, -buttonHeight, margin, null, animationTimings.mediumDuration, animationTimings);
					 }

				 }

				 Animations.alpha(pager, 0f, 1f, null, animationTimings.mediumDuration, animationTimings);
				 Animations.alpha(tabLayout, 0f, 1f, null, animationTimings.mediumDuration, animationTimings);
				 Animations.height(controlsView, 0, playerHeight, null, animationTimings.mediumDuration, playerHeight, animationTimings);

				 // After the animation time plus 20 ms the end positions and alphas are set
				 // directly, so the final state holds whatever the animations left.
				 new Handler().postDelayed(new Runnable() {
					 @Override
					 public void run() {

						 if (backButton != null && hasApp()) {

							 backButton.setY(margin);

							 if(castButton != null) {
								 castButton.setY(margin);
							 }

						 }

						 if (pager != null && tabLayout != null) {

							 pager.setAlpha(1f);
							 tabLayout.setAlpha(1f);

						 }

					 }
				 }, animationTimings.mediumDuration + 20);

			 } else {

				 if(backButton != null && hasApp()) {
					 backButton.setVisibility(View.VISIBLE);
				 }

				 // The immediate path shows everything and fixes the controls at their measured
				 // height.
				 pager.setVisibility(View.VISIBLE);
				 tabLayout.setVisibility(View.VISIBLE);
				 controlsView.setVisibility(View.VISIBLE);
				 controlsView.getLayoutParams().height = playerHeight;

			 }

			 // Landscape while casting attaches the landscape offset listener, while portrait
			 // prepares the white head shade.
			 if(inlinePlayback) {
				 attachLandscapeOffsetListener();
			 } else {
				 setupHeadShade();
			 }

			 updateFavourite();

			 // ensure volume is matched on the screen for the user
			 controlsView.setVolume(getCurrentVolume(), getMaxVolume(), false);
			 controlsView.setEventListener(mediaControlListener);

			 // ready is set last, so the offset listeners only start once the controls are in
			 // place. accentColor is read now for the status bar blend.
			 ready = true;
			 accentColor = getHeaderColor();

		 }

	 }

	private void attachLandscapeOffsetListener() {

		AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.hqcp_player_app_bar);
		appBarLayout.addOnOffsetChangedListener(landscapeOffsetListener);

	}

	private void setupHeadShade() {

		// The shade starts white and fully transparent, and the portrait listener raises its alpha
		// with the collapse.
		headColorShade = findViewById(R.id.hqcp_player_head_image_color_shade);
		headColorShade.setBackgroundColor(Color.WHITE);
		headColorShade.setAlpha(0f);

	}

	private void exitWithAnimation() {

		if(CastSession.getInstance().isCasting() || getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) {

			ViewPager pager = (ViewPager)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_view_pager : R.id.hqcp_player_view_pager);
			TabLayout tabLayout = (TabLayout)findViewById(clearSearchTerm() ? R.id.hqcp_player_alt_tabs : R.id.hqcp_player_tabs);
			IconView backButton = (IconView)findViewById(R.id.activity_back_button);
			MediaRouteButton castButton = (MediaRouteButton)findViewById(R.id.activity_media_route_button);
			AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.hqcp_player_app_bar);
			MediaControlView controlsView = (MediaControlView)findViewById(R.id.hqcp_player_controls);
			int[] size = ScreenUtils.getScreenSize(this, getWindowManager());

			// The slide-out runs only when isMediaChanged() is false and every needed view and the
			// screen size are available. Otherwise finish() is called straight away.
			if(!isMediaChanged() && size != null && size.length == 2 && pager != null && tabLayout != null && appBarLayout != null && controlsView != null) {

				Resources resources = getResources();
				appBarLayout.setBackgroundColor(ViewUtils.resolveColor(resources, R.color.transparent));

				// Example: a mediumDuration of 300 ms gives 150 ms for each part of the exit.
				int transitionSpeed = Math.round(animationTimings.mediumDuration / 2f);
				int navHeight = ScreenUtils.dpToPx(resources, 72);

				// Pager and tabs slide down by the full screen height.
				Animations.y(pager, 0f, size[1], null, transitionSpeed, animationTimings);
				Animations.y(tabLayout, 0f, size[1], null, transitionSpeed, animationTimings);

				// Only one animation carries finishListener: the back button slide when hasApp()
				// holds and the button exists, otherwise the controls collapse at the full
				// mediumDuration.
				Animations.AnimationEventListener finishListener = new Animations.AnimationEventListener() {
					@Override
					public void onAnimationFinished() {
						finishActivity();
					}
				};

				if (hasApp() && backButton != null) {

					Animations.height(controlsView, controlsView.getHeight(), 0, null, transitionSpeed, 0, animationTimings);
					Animations.y(backButton, 0f, -navHeight, finishListener, transitionSpeed, animationTimings);

					if (castButton != null) {
						Animations.y(castButton, 0f, -navHeight, null, transitionSpeed, animationTimings);
					}

				} else {
					Animations.height(controlsView, controlsView.getHeight(), 0, finishListener, animationTimings.mediumDuration, 0, animationTimings);
				}

			} else {
				finish();
			}

		} else {

			// In landscape without casting there is no slide-out. showSearchKeyboard runs and the
			// activity finishes through finishActivity.
			showSearchKeyboard();
			finishActivity();

		}

	}

	private void fadeOutControls() {

		if (isMediaAvailable()) {

			IconView backButton = (IconView) findViewById(R.id.activity_back_button);
			CastButton castButton = (CastButton) findViewById(R.id.activity_media_route_button);

			if (backButton != null && castButton != null) {

				// Only a fully opaque button is faded, and only when animations are enabled. Any
				// other state snaps straight to transparent.
				if (backButton.getAlpha() == 1f && animationTimings.isEnabled()) {

					backButton.setVisibility(View.VISIBLE);
					castButton.setVisibility(View.VISIBLE);

					backButton.animate().alpha(0f).setDuration(animationTimings.mediumDuration).setInterpolator(new AccelerateInterpolator()).start();
					castButton.animate().alpha(0f).setDuration(animationTimings.mediumDuration).setInterpolator(new AccelerateInterpolator()).start();

				} else {

					backButton.setAlpha(0f);
					castButton.setAlpha(0f);

				}

			}

		}

	}

	private void fadeInControls() {

		if (isMediaAvailable()) {

			IconView backButton = (IconView) findViewById(R.id.activity_back_button);
			CastButton castButton = (CastButton) findViewById(R.id.activity_media_route_button);

			if (backButton != null && castButton != null) {

				// Only a fully transparent button is faded in, and only when animations are
				// enabled. Any other state snaps straight to opaque.
				if (backButton.getAlpha() == 0f && animationTimings.isEnabled()) {

					backButton.setVisibility(View.VISIBLE);
					castButton.setVisibility(View.VISIBLE);

					backButton.animate().alpha(1f).setDuration(animationTimings.mediumDuration).setInterpolator(new AccelerateInterpolator()).start();
					castButton.animate().alpha(1f).setDuration(animationTimings.mediumDuration).setInterpolator(new AccelerateInterpolator()).start();

				} else {

					backButton.setAlpha(1f);
					castButton.setAlpha(1f);

				}

			}

		}

	}

	protected void fadeControls(boolean fadeOut) {

		// isMediaAvailable is checked here and again inside each fade helper.
		if(isMediaAvailable()) {

			if(fadeOut) {
				fadeOutControls();
			} else {
				fadeInControls();
			}

		}

	}

	/**
	 * checks whether the stored playback info still matches the current header image and orientation
	 * @return true if the stored playback info does not match, otherwise false
	 */
	private boolean isMediaChanged() {

		PlaybackState2 playbackInfo = app.getPlaybackState();
		// A change is reported unless stored state with a mediaId exists, the bar is fully
		// expanded and a header url is known. In that case the orientation must match viewType and
		// the url must equal mediaId.
		if(playbackInfo != null && playbackInfo.mediaId != null && appBarOffset == 0 && currentImageUrl != null) {

			if(playbackInfo.viewType != getScreenOrientation()) {
				return true;
			}

			return !currentImageUrl.equals(playbackInfo.mediaId);

		}

		return true;

	}

	/***
	 * finishes the activity, using the shared element return transition when the media has not changed
     */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void finishActivity() {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// A changed media item clears the stored playback state and finishes plainly.
			// Otherwise finishAfterTransition plays the shared-element return transition.
			if(isMediaChanged()) {

				app.setPlaybackState(null, false);
				finish();

			} else {
				finishAfterTransition();
			}

		} else {
			finish();
		}

	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupTransitions() {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Window window = getWindow();

			// set bounds transition
			ChangeBounds enterSharedElementTransition = new ChangeBounds();

			enterSharedElementTransition.addListener(new Transition.TransitionListener() {
				@Override
				public void onTransitionEnd(Transition transition) {
					// When the shared element finishes entering, buffering is cleared and the
					// controls animate in. Cancelling the transition does not trigger this.
					updateBottomFragment(false);
					showControlsAnimated(true);
				}
				@Override
				public void onTransitionCancel(Transition transition) {}
				@Override
				public void onTransitionPause(Transition transition) {}
				@Override
				public void onTransitionResume(Transition transition) {}
				@Override
				public void onTransitionStart(Transition transition) {}
			});

			enterSharedElementTransition.setDuration(animationTimings.mediumDuration);
			window.setSharedElementEnterTransition(enterSharedElementTransition);

			// return previous activity transition
			ChangeBounds returnSharedElementTransition = new ChangeBounds();
			returnSharedElementTransition.setDuration(animationTimings.mediumDuration);
			window.setSharedElementReturnTransition(returnSharedElementTransition);

			// set enter/exit transitions
			window.setEnterTransition(null);
			window.setExitTransition(null);
			window.setReenterTransition(null);

		}

	}

	/**
	 * updates the favourite status of the media controls
	 */
	private void updateFavourite() {

		MediaControlView controlView = (MediaControlView)findViewById(R.id.hqcp_player_controls);

		if(controlView == null) {
			return;
		}

		// The favourite flag comes from submitSearch().
		controlView.setIsFavourite(submitSearch());

	}

	@Override
	protected void refreshLayout() {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The loading bar is tinted white only on Lollipop and later.
			ViewUtils.tintProgressBar((ProgressBar)findViewById(R.id.hqcp_player_loading), Color.WHITE);
		}

	}

	/**
	 * Used with getMaxVolume in showControlsAnimated to set the volume display.
	 */
	@Override
	protected abstract int getCurrentVolume();

	/**
	 * Supplies the quality list. It is called from onCreate, setupMediaTabs and showPurchaseError.
	 */
	protected abstract FeedJson.MediaItem[] bindSearchListeners();

	/**
	 * Returns the playback type that is compared with the PLAY_TYPE constants.
	 */
	protected abstract byte updateOrientation();

	/**
	 * Passed to AddCommentFragment.setup when the comments panel is first created.
	 */
	protected abstract int registerReceivers();

	/**
	 * Together with isPaused, this drives togglePlayPause and setPausedState.
	 */
	protected abstract boolean isPlaying();

	protected abstract void resumePlayback();

	protected abstract void pausePlayback();

	protected abstract boolean skipToNext();

	protected abstract void initAds();

	/**
	 * Receives the tabs built by setupMediaTabs and is called on each setupPager.
	 */
	protected abstract PlayerPagerAdapter createPagerAdapter(TabInfo[] sections);

	/**
	 * Receives the item from a posted comment before the panel hides.
	 */
	protected abstract void applyMediaItem(FeedJson.ViewState info);

	/**
     * plays the given media
     * @param info player item to play
     * @param startTimeInSeconds start position passed to the player
     */
	protected abstract void playMedia(HQCPPlayerParams info, int startTimeInSeconds);

	/**
	 * Receives channel image requests from the landscape header.
	 */
	protected abstract void onTabAction(String url, PlayerHeaderViewHolder.ImageLoadCallback listener);

	@Override
	protected boolean supportsTranslucentBars() {
		return true;
	}

	@Override
	protected boolean isModeSupported(byte mode) {
		return false;
	}

	/**
	 * Its result decides the loading view in portrait startMedia and is not used in landscape.
	 */
	protected abstract boolean verifyPurchase(FeedJson.MediaItem mediaItem);

	protected abstract boolean isPaused();

	/**
	 * Checked for null before each header action and passed to the pager adapter in onResume.
	 */
	protected abstract PlayerControls applyElevation();

	protected abstract ExecutorService enableTranslucentStatus();

	protected abstract Handler unregisterReceivers();

	/**
	 * Source of the header image url in startMedia and of the params given to the pager adapter in
	 * onResume.
	 */
	protected abstract HQCPPlayerParams onConnectivityChanged();

	protected abstract void resetIfQueue();

	protected abstract void refreshPlaybackState();

	protected abstract boolean hasApp();

	/**
	 * True selects the alt pager and tab ids everywhere in this class.
	 */
	protected abstract boolean clearSearchTerm();

	protected abstract void showSearchKeyboard();

	/**
	 * Its int is used by onDataReady as the selected quality index.
	 */
	protected abstract int hideSearchKeyboard();

	protected abstract boolean submitSearch();

	protected abstract void onRestoreQueueRequested();

	protected abstract void updateBottomLayout();

	protected abstract void pauseBottomFragment();

	protected abstract void hideRestoreQueue();

	protected abstract boolean isMediaAvailable();

	@Override
	protected boolean hasTopBar() {
		return false;
	}

	/**
	 * Called with true when playback is shown or resumed, and with the enabled flag from
	 * setControlsEnabled.
	 */
	protected abstract void notifyCastConnected(boolean active);

	@Override
	protected boolean hasPlayableQueue() {
		return false;
	}

	/**
	 * Called with true after pausing and false after resuming in togglePlayPause.
	 */
	protected abstract void stepVolume(boolean mute);

	@Override
	protected boolean isRotationLocked() {
		return true;
	}

	/**
	 * Receives the seek position after the progress suppression window has started.
	 */
	protected abstract void applyCastState(int pos);

    /**
     * Receives the volume value from the media controls.
     */
    protected abstract void launchSection(int section);

    /**
     * Receives the position given to showContinuePlayback when its view is clicked.
     */
    protected abstract void openSection(int section);

	@Override
	protected boolean isVolumeKeyEnabled() {
		return true;
	}

	@Override
	public boolean isLightStatusBar() {
		return false;
	}

	/**
	 * Read by isMediaChanged, which compares mediaId with currentImageUrl and viewType with the
	 * screen orientation.
	 */
	public static final class PlaybackState2 {
		public ScreenUtils.ViewBounds mediaConfig;
		public String mediaId;
		public int viewType;
	}

	/**
	 * In this class only url (for the header image) and title (for the continue playback view) are
	 * read. The whole object goes to playMedia, the header binder and the pager adapter.
	 */
	public static final class HQCPPlayerParams {
		public byte type;
		public boolean isVideo;
		public String url;
		public String title;
		public String channel;
		public String description;
		public String duration;
		public String publishedDate;
		public String viewCount;
		public String thumbnailUrl;
		public String videoId;
	}

}
