package com.brivevio.caster.ui.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.brivevio.caster.R;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.util.TimeUtils;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;

import java.util.Locale;

/**
 * Playback control bar. controlsEnabled gates play/pause, next, previous and seek input;
 * favourite, volume, mute and full volume always respond.
 */
public class MediaControlView extends RelativeLayout {

    /**
     * Milliseconds the volume overlay stays open after the last volume interaction.
     */
    private static final int VOLUME_TIMEOUT = 2500;

    // local members
    private boolean isReady;
    private boolean volumeVisible = false;
    private boolean isPlaying = false;
    private boolean isFavourite = false;
    private boolean isPaused = false;
    private boolean controlsEnabled = true;
    /**
     * True while the user drags the media seek bar; outside progress updates are skipped
     * meanwhile.
     */
    private boolean isTouching;
    /**
     * Wall-clock time before which all progress updates are dropped, set after a seek is sent.
     */
    private long ignoreProgressUpdatesUntil;
    /**
     * Deadline for auto-closing the volume overlay; volume actions push it forward and the posted
     * runnable rechecks it.
     */
    private long closeVolumeAt;
    @NonNull private final IconView favouriteButton;
    @NonNull private final IconView nextButton;
    @NonNull private final IconView previousButton;
    @NonNull private final RobotoText castingTo;
    @NonNull private final RobotoText mediaProgress;
    @NonNull private final RobotoText mediaDuration;
    @NonNull private final AppCompatSeekBar mediaSeekBar;
    @NonNull private final IconView playPauseButton;
    @NonNull private final AppCompatSeekBar volumeSeekBar;
    @Nullable private final RelativeLayout progressDurationContainer;
    @Nullable private final RelativeLayout volumeContainer;
    private AnimatorSet switchContainerAnimation;
    private Runnable closeVolumeRunnable;
    @Nullable private MediaControlViewEventListener eventListener;




    /**
     * Receives the user's interactions with the media controls.
     */
    public interface MediaControlViewEventListener {

        /**
         * Should be called when the user has touched
         * the play or pause button.
         */
        void onMediaPlay();
        void onMediaPause();
        void onMediaNext();
        void onMediaPrevious();
        void onMediaFavourite();
        /**
         * pos is a seek bar value, in the same units as the duration given to setMediaDuration.
         */
        void onMediaSeekTo(int pos);
        void onMediaMute();
        void onMediaFullVolume();
        /**
         * progress is on the scale set by the max passed to setVolume.
         */
        void onMediaVolumeChanged(int progress);
    }

    /**
     * Constructor
     * @param context the associated context.
     */
    public MediaControlView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     * @param context the associated context.
     * @param attrs the associated attributes.
     */
    public MediaControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     * @param context the associated context.
     * @param attrs the associated attributes.
     * @param defStyle the current style.
     */
    public MediaControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final Resources resources = context.getResources();
        // Phones in landscape get the slim layout; tablets always get the full one. The progress
        // and volume containers are nullable, and if either is missing the volume overlay never
        // switches.
        final boolean isLandscape = (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // inflate the correct layout depending on the orientation and device type.
        final RelativeLayout v = (RelativeLayout) inflater.inflate((isLandscape && !resources.getBoolean(R.bool.isTablet) ?
                R.layout.media_control_view_slim : R.layout.media_control_view), this, false);
        castingTo = v.findViewById(R.id.media_control_casting_to);
        mediaProgress = v.findViewById(R.id.media_control_progress);
        mediaDuration = v.findViewById(R.id.media_control_duration);
        mediaSeekBar = v.findViewById(R.id.media_control_seekbar);
        playPauseButton = v.findViewById(R.id.media_control_play_pause);
        favouriteButton = v.findViewById(R.id.media_control_favourite);
        volumeSeekBar = v.findViewById(R.id.media_control_volume_seekbar);
        progressDurationContainer = v.findViewById(R.id.media_control_progress_container);
        volumeContainer = v.findViewById(R.id.media_control_volume_container);
        nextButton = v.findViewById(R.id.media_control_next);
        previousButton = v.findViewById(R.id.media_control_previous);

        // setup stying of the base seekbar properly and attach change listeners
        ViewUtils.tintSeekBar(mediaSeekBar, ViewUtils.resolveColor(resources, R.color.dark_progress_background),
                ViewUtils.resolveColor(resources, R.color.dark_progress_thumb));
        ViewUtils.tintSeekBar(volumeSeekBar, ViewUtils.resolveColor(resources, R.color.dark_progress_background),
                ViewUtils.resolveColor(resources, R.color.dark_progress_thumb));

        // attach change listeners
        mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(controlsEnabled) {
                    // During a drag fromUser is true but isTouching is also true, so only the time
                    // text changes and no seek is sent.
                    setMediaProgress(progress, fromUser, isTouching);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { isTouching = true; }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTouching = false;
                // isTouching is cleared first so this call reaches the notify branch, sending one
                // onMediaSeekTo for the release position.
                onProgressChanged(seekBar, seekBar.getProgress(), true);
            }
        });
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from setVolume, mute and full volume arrive with
                // fromUser false and send no volume change.
                if(fromUser) {
                    if (eventListener != null) {
                        eventListener.onMediaVolumeChanged(progress);
                    }
                    // Each drag step keeps the overlay open another VOLUME_TIMEOUT.
                    closeVolumeAt = System.currentTimeMillis() + VOLUME_TIMEOUT;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /* Ignore */ }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /* Ignore */ }
        });

        // attach click listeners to the control buttons
        v.findViewById(R.id.media_control_favourite).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Favourite is not gated by controlsEnabled.
                onFavourite();
            }
        });
        v.findViewById(R.id.media_control_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(controlsEnabled) {
                    onNext();
                }
            }
        });
        v.findViewById(R.id.media_control_previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(controlsEnabled) {
                    onPrevious();
                }
            }
        });
        v.findViewById(R.id.media_control_volume).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchVolumeDisplay();
            }
        });
        v.findViewById(R.id.media_control_play_pause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(controlsEnabled) {
                    onPlayPause();
                }
            }
        });

        // setup mute full volume click events for volume overlay
        v.findViewById(R.id.media_control_mute).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onMute();
            }
        });
        v.findViewById(R.id.media_control_full).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onFullVolume();
            }
        });

        // empty click handler so clicks don't pass through
        // the control view to the views behind it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing!
            }
        });

        // attach
        addView(v);
    }

    /**
     * Attempts to assign an event listener to our control.
     * @param eventListener the listener to assign.
     */
    public void setEventListener(MediaControlViewEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Marks the view as ready for user interaction.
     */
    public void setReady() {
        // Required before the volume overlay can switch; resetDisplay clears it again.
        isReady = true;
    }

    /**
     * Called when the user has touched the favourite button.
     */
    private void onFavourite() {
        // The toggle happens locally; onMediaFavourite carries no value, so the new state lives
        // only in this view.
        isFavourite = !isFavourite;
        setFavouriteButton();

        // notify the listener
        if(eventListener != null) {
            eventListener.onMediaFavourite();
        }
    }

    /**
     * Called when the user has touched the next button.
     */
    private void onNext() {
        if(eventListener != null) {
            eventListener.onMediaNext();
        }
    }

    /**
     * Called when the user has touched the play or pause button.
     */
    private void onPlayPause() {
        if(eventListener != null) {
            // Play is sent when paused or not playing; pause only when playing and not paused,
            // matching the icon in setPlayPauseButton.
            if(isPaused || !isPlaying) {
                eventListener.onMediaPlay();

            // in this case the media is playing and not paused so pause it!
            } else {
                eventListener.onMediaPause();
            }
        }
    }

    /**
     * Called when the user has touched the previous button.
     */
    private void onPrevious() {
        if(eventListener != null) {
            eventListener.onMediaPrevious();
        }
    }

    /**
     * Called when the user has touched the mute button.
     */
    private void onMute() {
        if(volumeSeekBar == null) {
            return;
        }

        // set progress to 0
        volumeSeekBar.setProgress(0);

        // update the volume display
        if(!volumeVisible) {
            // Showing the overlay sets its own close deadline; if already shown only the deadline
            // is extended.
            switchVolumeDisplay();
        } else {
            closeVolumeAt = System.currentTimeMillis() + VOLUME_TIMEOUT;
        }

        // notify listener, if there is one
        if(eventListener != null) {
            // The zero progress above is programmatic, so onMediaMute is the only notification
            // sent.
            eventListener.onMediaMute();
        }
    }

    /**
     * Called when the user has touched the full volume button.
     */
    private void onFullVolume() {
        if(volumeSeekBar == null) {
            return;
        }

        // update the containers shown.
        if(!volumeVisible) {
            switchVolumeDisplay();
        } else {
            closeVolumeAt = System.currentTimeMillis() + VOLUME_TIMEOUT;
        }

        // assign full volume
        volumeSeekBar.setProgress(volumeSeekBar.getMax());

        // notify listener, if there is one
        if(eventListener != null) {
            // Likewise only onMediaFullVolume is sent; the progress change above sends no volume
            // change.
            eventListener.onMediaFullVolume();
        }
    }

    /**
     * Resets the view.
     */
    public void resetDisplay() {
        // isReady is cleared too, so the volume overlay stays fixed until setReady is called
        // again.
        isPlaying = false;
        isPaused = false;
        isReady = false;
        setIsFavourite(false);
        setMediaDuration(0);
        // Dropped if the user is dragging or a seek sync window is still open.
        setMediaProgress(0, false);
    }

    /**
     * Attempts to enable the use of the play; pause, forward; backward, and seekbar.
     * @param enabled true to enable, false to disable.
     */
    public void setControlsEnabled(boolean enabled) {
        // Only gates user input; public setters still update the display.
        controlsEnabled = enabled;
    }

    /**
     * Attempts to enable skip controls.
     * @param enabled true to enable skip controls, otherwise false.
     */
    public void setSkipControls(boolean enabled) {
        if(nextButton == null || previousButton == null) {
            return;
        }

        // set visibility
        nextButton.setVisibility(enabled ? VISIBLE : GONE);
        previousButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Attempts to assign the casting to text string.
     * @param castingTo the device being cast to currently.
     */
    public void setCastingState(final String castingTo) {
        if(this.castingTo == null || getResources() == null) {
            return;
        }

        // notify user what device we are casting to.
        if(castingTo != null && castingTo.length() > 0) {
            // The resource string supplies the placeholder; a null or empty name clears the text.
            this.castingTo.setText(String.format(Locale.getDefault(),
                    getResources().getString(R.string.cast_casting_to_device), castingTo));
        } else {
            this.castingTo.setText("");
        }
    }

    /**
     * Attempts to set the progress of the seekbar and the progress text view.
     * @param progress the progress value to set.
     * @param notify true to notify the event listener of the progress change.
     */
    public void setMediaProgress(final int progress, final boolean notify) {
        // While the user drags, incoming positions are dropped so they don't move the thumb under
        // the finger.
        if(!isTouching) {
            setMediaProgress(progress, notify, false);
        }
    }

    /**
     * Internal, attempts to set the progress of the seekbar and the progress text view.
     * @param progress the progress value to set.
     * @param notify true to notify the event listener of the progress change.
     * @param isTouching true if the seekbar is currently being touched.
     */
    private void setMediaProgress(final int progress, final boolean notify, final boolean isTouching) {
        // After a seek is sent, every update is dropped for 1500 ms, e.g. a seek at 10000 blocks
        // updates until 11500, so stale positions don't snap the bar back.
        if(System.currentTimeMillis() < ignoreProgressUpdatesUntil ||
                mediaProgress == null || mediaSeekBar == null) {
            return;
        }

        // set text
        mediaProgress.setText(TimeUtils.formatDuration(progress));

        // determine if the seekbar is currently being touched.
        if(isTouching) {
            return;
        }

        // check to see if we need to update the seekbar progress.
        if(mediaSeekBar.getProgress() != progress) {
            mediaSeekBar.setProgress(progress);
        }

        // attempt to notify the current progress now.
        if(notify) {
            // allow to sync up
            ignoreProgressUpdatesUntil = System.currentTimeMillis() + 1500;

            // notify
            if (eventListener != null) {
                eventListener.onMediaSeekTo(progress);
            }
        }
    }

    /**
     * Attempts to set duration of the seekbar and the duration text view.
     * @param duration the duration value to set.
     */
    public void setMediaDuration(final int duration) {
        if(mediaDuration == null || mediaSeekBar == null) {
            return;
        }

        // set text
        mediaDuration.setText(TimeUtils.formatDuration(duration));
        // Max equals the duration so progress values share its units; 0 gives an empty bar.
        mediaSeekBar.setMax(duration);
    }

    /**
     * Attempts to assign the favourite status of the media item.
     * @param isFavourite true or false.
     */
    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
        setFavouriteButton();
    }

    /**
     * Set the current playback volume.
     * @param progress the current volume.
     * @param max the maximum volume for the media cast.
     * @param animate true to show the controls if not shown, false to do nothing.
     */
    public void setVolume(int progress, int max, boolean animate) {
        if(volumeSeekBar == null) {
            return;
        }

        // assign values
        volumeSeekBar.setProgress(progress);
        volumeSeekBar.setMax(max);

        // show, if necessary
        if(animate) {
            // Without animate the values change but the overlay is neither shown nor kept open.
            if(!volumeVisible) {
                switchVolumeDisplay();
            } else {
                closeVolumeAt = System.currentTimeMillis() + VOLUME_TIMEOUT;
            }
        }
    }

    /**
     * Attempts to set the media item as paused.
     * @param isPaused true to show the the play button, false to show the pause button.
     */
    public void setPaused(boolean isPaused) {
        this.isPaused = isPaused;
        setPlayPauseButton();
    }

    /**
     * Attempts to set the media item as playing.
     * @param isPlaying true if the media item is playing, otherwise false.
     */
    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        setPlayPauseButton();
    }

    /**
     * Attempts to set the play pause button state.
     */
    private void setPlayPauseButton() {
        // The pause icon shows only when playing and not paused, the same rule onPlayPause uses.
        if(playPauseButton == null) {
            return;
        }

        // assign the play pause button state.
        playPauseButton.setBlackOrWhiteVectorIcon(isPlaying && !isPaused ? R.drawable.vector_media_pause_circle :
                R.drawable.vector_media_play_circle, false);
    }

    /**
     * Attempts to assign the appropriate favourite button state.
     */
    private void setFavouriteButton() {
        if(favouriteButton == null) {
            return;
        }

        // assign the favourite button state.
        favouriteButton.setBlackOrWhiteVectorIcon(isFavourite ? R.drawable.vector_favourite_marked :
                R.drawable.vector_favourite_outline, false);
    }

    /**
     * Attempts to switch the control containers playback mode.
     */
    private void switchVolumeDisplay() {
        if(volumeContainer == null || progressDurationContainer == null || !isReady) {
            return;
        }

        // destroy any currently running animations.
        if(switchContainerAnimation != null) {
            // cancel fires onAnimationEnd on the old set, whose listener nulls the field; the new
            // set must be assigned after this or that listener would clear it.
            switchContainerAnimation.cancel();
            switchContainerAnimation = null;
        }

        // measure view
        volumeContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // assign height difference
        final int volumeContainerHeight = volumeContainer.getMeasuredHeight();
        // The volume container is measured with no constraints since it may not be laid out yet;
        // the progress container uses its current laid-out height.
        final int progressContainerHeight = progressDurationContainer.getHeight();

        // create animation
        switchContainerAnimation = new AnimatorSet();
        // Both directions always start from fixed values, so a switch cancelled midway jumps to
        // the new start.
        switchContainerAnimation.setDuration(300);
        switchContainerAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        switchContainerAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}
            @Override
            public void onAnimationEnd(Animator animator) {
                switchContainerAnimation = null;
            }
            @Override
            public void onAnimationCancel(Animator animator) {}
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

        // Showing slides the volume container down from above while the progress container slides
        // down by its own height and fades; hiding plays the reverse.
        if(volumeVisible) {
            // hide the volume container, show the progress/duration container.
            switchContainerAnimation.playTogether(ObjectAnimator.ofFloat(volumeContainer, View.TRANSLATION_Y, 0, -volumeContainerHeight));
            switchContainerAnimation.playTogether(ObjectAnimator.ofFloat(volumeContainer, View.ALPHA, 1, 0));
            switchContainerAnimation.playTogether(ObjectAnimator.ofFloat(progressDurationContainer, View.TRANSLATION_Y, progressContainerHeight, 0));
            switchContainerAnimation.playTogether(ObjectAnimator.ofFloat(progressDurationContainer, View.ALPHA, 0, 1));
        } else {
            // show the volume container, hide the progress/duration container.
            switchContainerAnimation.playTogether(ObjectAnimator.ofFloat(volumeContainer, View.TRANSLATION_Y, -volumeContainerHeight, 0));
            switchContainerAnimation.playTogether(ObjectAnimator.ofFloat(volumeContainer, View.ALPHA, 0, 1));
            switchContainerAnimation.playTogether(ObjectAnimator.ofFloat(progressDurationContainer, View.TRANSLATION_Y, 0, progressContainerHeight));
            switchContainerAnimation.playTogether(ObjectAnimator.ofFloat(progressDurationContainer, View.ALPHA, 1, 0));
        }

        // reveal both views, then animate
        volumeContainer.setVisibility(VISIBLE);
        // Neither container is set back to GONE; the hidden one is left at alpha 0.
        progressDurationContainer.setVisibility(VISIBLE);
        // volumeVisible flips right after start, so it holds the target state while the animation
        // runs.
        switchContainerAnimation.start();

        // mark changes
        volumeVisible = !volumeVisible;

        // attempt to run the close translation
        runCloseVolumeTimeout();
    }

    /**
     * Runs the close volume display timeout!  Call when the
     * volume view is shown to auto close after {@link MediaControlView#VOLUME_TIMEOUT}
     * if currently visible.
     */
    private void runCloseVolumeTimeout() {
        // At most one runnable is pending; it clears the field before rechecking so a new one can
        // be posted.
        if(volumeVisible && closeVolumeRunnable == null) {
            closeVolumeRunnable = new Runnable() {
                @Override
                public void run() {
                    closeVolumeRunnable = null;
                    checkCloseVolume();
                }
            };

            // update our close time and post to run
            closeVolumeAt = System.currentTimeMillis() + VOLUME_TIMEOUT;
            // The Handler binds to the calling thread's looper, so this must run on a looper
            // thread such as the UI thread.
            new Handler().postDelayed(closeVolumeRunnable, VOLUME_TIMEOUT);
        }
    }

    /**
     * Checks if the volume container is visible and we want to close
     * the display, then close the display!
     */
    private void checkCloseVolume() {
        // A deadline pushed forward means a fresh full timeout, e.g. opened at 0 and adjusted at
        // 1000 (deadline 3500), the check at 2500 reschedules with a new deadline of 5000.
        if(System.currentTimeMillis() >= closeVolumeAt) {
            if(volumeVisible) {
                // After hiding, volumeVisible is false, so no further close check is posted.
                switchVolumeDisplay();
            }
        } else {
            runCloseVolumeTimeout();
        }
    }
}
