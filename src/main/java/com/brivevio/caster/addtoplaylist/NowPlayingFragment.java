package com.brivevio.caster.addtoplaylist;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.albumart.MusicLibrary;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.gallerystate.GalleryState;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.playback.AudioCommands;
import com.brivevio.caster.playback.PlaybackRouter;
import com.brivevio.caster.playback2.PlaybackState2;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.images.LocalImageViewerActivity;
import com.brivevio.caster.images.RemoteImageViewerActivity;
import com.brivevio.caster.music.MusicPlayerActivity;
import com.brivevio.caster.services.audio.AudioPlayerService;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.CircleIconView;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.videos.player.VideoPlayerActivity;
import com.brivevio.caster.vimeo.player.VimeoPlayerActivity;
import com.brivevio.caster.youtube.player.YouTubePlayerActivity;

/**
 * Class: NowPlayingFragment displays the current media playback item using custom styling across
 * various media types.
 */
public final class NowPlayingFragment extends Fragment
{

    // General details of the current item loaded into this fragment.
    private boolean playbackBound = false;
    /**
     * True only while the bar shows a usable value. It gates the progress ids in onServiceEvent.
     */
    private boolean hasDuration;
    /**
     * Drives the control icon: false shows pause, true shows play.
     */
    private boolean isPaused;
    private ImageLoader imageLoader;
    private Context context;
    private ExtendedApp app;
    private RelativeLayout rootView;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        this.context = context;

        // configure image loading utility.
        this.imageLoader = new ImageLoader(context);

        //get application.
        this.app = (ExtendedApp) context.getApplicationContext();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // cancel image loading.
        if (imageLoader !=null) imageLoader.release();

        // backward compat close.
        this.context= null;
        this.app = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // music playing \ not casting reattach listener.
        if (!playbackBound && !CastSession.getInstance().isCasting() && PlaybackState2.getInstance().getState()==3)
        {
            // Re-registers only when not casting and the playback state is 3.
            AudioCommands.setListener(app, playbackCallback);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // remove callback.
        if (playbackBound && app!=null)
        {
            playbackBound = false;
            // A bound listener is cleared before stopping, so this runs once per binding.
            AudioCommands.stop(app);
        }
    }

    /**
     * Method onServiceEvent handles events being sent by AudioPlayerService specifically for updating
     * the user interface elements on screen.
     *
     * @param pid the play id command type.
     */
    public void onServiceEvent(final int pid)
    {
        // Each of these five ids rebinds the whole view without animation. Other ids go on to the
        // progress check.
        if (pid==1001)
        {
            updateNowPlaying(false);
        }
        else if (pid==1028)
        {
            updateNowPlaying(false);
        }
        else if (pid==1006)
        {
            updateNowPlaying(false);
        }
        else if (pid==1017)
        {
            updateNowPlaying(false);
        }
        else if (pid==1055)
        {
            updateNowPlaying(false);
        }

        // progress change callback.
        if (hasDuration && (pid==1007 || pid==1002 || pid==1029 || pid==1038))
        {
            // Progress ids are ignored unless the last rebind kept hasDuration.
            updateProgress();
        }
    }

    /**
     * Method updateNowPlaying binds the current playback item to the various user interface elements
     * displaying the information on screen.
     *
     * @param animIn pass true to animate in existing view, false to bind to visible.
     */
    private void updateNowPlaying(final boolean animIn)
    {
        // resolve self contexts.
        if (getActivity()==null) return;
        // Falls back to the activity when onDestroy has cleared the context.
        if (context==null)context  = getActivity();

        // fields
        if (rootView ==null) return;

        // views
        final CircleIconView artworkView = (CircleIconView) rootView.findViewById(R.id.now_playing_image);
        final IconView controlView = (IconView) rootView.findViewById(R.id.now_playing_control);
        final TextView titleView = (TextView)rootView.findViewById(R.id.now_playing_title);
        final TextView castingView = (TextView) rootView.findViewById(R.id.now_playing_casting_to);
        final AppCompatSeekBar progressBar = (AppCompatSeekBar) rootView.findViewById(R.id.now_playing_progress_bar);

        // reset pause flag.
        isPaused = false;

        // get main details.
        final byte playbackType = PlaybackState2.getInstance().getState();
        String thumb = null;
        String title;

        // resolve details based on item.
        if (playbackType==3)
        {
            // apply thumbnail.
            if (com.brivevio.caster.notification.PlaybackState2.getInstance().getArtwork()!=null && com.brivevio.caster.notification.PlaybackState2.getInstance().getArtwork().length() >0)
            {
                try
                {
                    // In state 3 the artwork string is parsed as an album id. A non-numeric value
                    // leaves thumb null and the type icon is shown.
                    int albumIdNum = Integer.parseInt(com.brivevio.caster.notification.PlaybackState2.getInstance().getArtwork());
                    thumb = MusicLibrary.getInstance().getAlbumArtById(getActivity(), albumIdNum);
                }
                catch (Exception e){}
            }
        }
        else
        {
            // if showing video\image there is no need for additional album art resolving so apply
            // the local thumbnail provided, which may or may not be filled default to null.
            thumb = com.brivevio.caster.notification.PlaybackState2.getInstance().getArtwork();
        }

        // set display title.
        title = com.brivevio.caster.notification.PlaybackState2.getInstance().getTitle();

        // show \ hide cast icon.
        if (castingView !=null)
        {
            // Shows the casting label only while a cast session is active.
            if (CastSession.getInstance().isCasting())
            {
                castingView.setText(CastSession.getInstance().getCastingLabel(getActivity()));
                castingView.setVisibility(View.VISIBLE);
            }
            else
            {
                castingView.setVisibility(View.GONE);
            }
        }

        // resolve playback mode for progress bar use.
        final int currentSeconds;
        hasDuration = false;
        // State 1 never shows progress. Other states need a positive getDurationSeconds value.
        if (playbackType!=1)
        {
            currentSeconds = com.brivevio.caster.notification.PlaybackState2.getInstance().getDurationSeconds();
            if (currentSeconds >0) hasDuration = true;
        }
        else
        {
            // default to 0 on images.
            currentSeconds = 0;
        }

        // prepare and show progress bar.
        if (progressBar !=null)
        {
            final Resources resources = getResources();

            // apply styling.
            progressBar.setEnabled(false);
            // Disabled so the bar cannot be dragged to seek. Padding is removed so it spans the
            // full width.
            progressBar.setPadding(0, 0, 0, 0);
            ViewUtils.tintSeekBar(progressBar, ViewUtils.resolveColor(resources, R.color.primary_white), ViewUtils.resolveColor(resources, R.color.dark_icon));

            if (hasDuration)
            {
                // check for current position.
                int progressSeconds = com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds();

                //check if progress can be shown.
                if (progressSeconds>=0 && progressSeconds <currentSeconds)
                {
                    // Shown only when the position lies in [0, duration), with the duration
                    // as max. For example, position 50 and duration 200 gives 50/200. Otherwise
                    // hasDuration is cleared, hiding the bar and muting progress ids.
                    progressBar.setMax(currentSeconds);
                    progressBar.setProgress(progressSeconds);
                }
                else
                {
                    hasDuration = false;
                }
            }
            else
            {
                // Placeholder range while the bar is hidden.
                progressBar.setMax(10);
                progressBar.setProgress(0);
            }

            //update progress view visibility.
            progressBar.setVisibility((hasDuration) ? View.VISIBLE : View.GONE);
        }

        // determine the source of icon fallback resource for use.
        int fallbackIcon = -1;
        // Maps state to fallback icon and pause flag. States outside 1 to 5 keep -1 and the
        // previous isPaused of false.
        if (playbackType ==3)
        {
            fallbackIcon = R.drawable.vector_audio;
            isPaused = app.isMusicEnabled();
        }
        else if (playbackType ==2)
        {
            fallbackIcon = R.drawable.vector_video;
            isPaused = app.isVideoEnabled();
        }
        else if (playbackType ==5)
        {
            fallbackIcon = R.drawable.vector_vimeo;
            isPaused = app.isVimeoEnabled();
        }
        else if (playbackType ==4)
        {
            fallbackIcon = R.drawable.vector_youtube;
            isPaused = app.isYouTubeEnabled();
        }
        else if (playbackType ==1)
        {
            fallbackIcon = R.drawable.vector_image;
            isPaused = false;
        }

        // apply thumbnail to view.
        if (thumb !=null && thumb.length()>0)
        {
            artworkView.setPadding(0,0,0,0);
            // A new ImageLoader is made per bind, separate from the field released in onDestroy.
            new ImageLoader(context).loadAnimated(thumb, artworkView, false);
        }
        else
        {
            // use the playback type icon as fallback.
            final int sqPad = ScreenUtils.dpToPx(context, 8);
            // 8 dp inset around the fallback icon inside the circle.
            artworkView.setPadding(sqPad, sqPad, sqPad, sqPad);
            artworkView.setCircleBackgroundColor(ViewUtils.getColorCompat(context, R.color.primary_text));
            artworkView.setBlackOrWhiteVectorIcon(fallbackIcon, true);
        }

        // prep for display.
        showContent(animIn);

        // apply title
        if (title !=null && title.length()>0) titleView.setText(title);

        // update controller
        updateControlIcon();
        controlView.setOnClickListener(controlClickListener);
        // State 1 gets no play or pause control.
        if (playbackType== 1) controlView.setVisibility(View.GONE);

        // setup container listener.
        rootView.setOnClickListener(openClickListener);
    }

    /**
     * Method updateControlIcon resolve the current icon based on playback status.
     */
    private void updateControlIcon()
    {
        // get views.
        final IconView controlView = (IconView) rootView.findViewById(R.id.now_playing_control);
        // Same icon rule as showContent: pause while playing, play while paused.
        int fallbackIcon = (!isPaused) ? R.drawable.vector_media_pause : R.drawable.vector_media_play;
        controlView.setBlackOrWhiteVectorIcon(fallbackIcon, false);
    }

    /**
     * Method showContent prepares the current views attached to rootView and coats before showing
     * the view via animation or immediate display.
     *
     * @param animate set to true to animate the view, false to immediately display.
     */
    private void showContent(final boolean animate)
    {
        // With no context the view is never made visible and stays as inflated.
        if (context==null) return;
        final Resources resources = context.getResources();

        // views.
        final IconView controlView = (IconView) rootView.findViewById(R.id.now_playing_control);
        final TextView titleView  = (TextView) rootView.findViewById(R.id.now_playing_title);

        // update styling \ defaults.
        if (controlView!=null && titleView !=null)
        {
            int normalIcon = (!isPaused) ? R.drawable.vector_media_pause : R.drawable.vector_media_play;
            controlView.setBlackOrWhiteVectorIcon(normalIcon, false);
            titleView.setTextColor(ViewUtils.resolveColor(resources, R.color.secondary_black));
        }

        // show view.
        if (animate)
        {
            animateIn();
        }
        else
        {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method animateIn entry animation method easing the presentation loading them from bottom to top.
     */
    private void animateIn()
    {
        // verify layout view is valid.
        if (rootView ==null || context==null) return;

        // animate view into place.
        final AnimationConfig.Timings timings = AnimationConfig.getInstance().getTimings();
        // Without timings the view appears at once. Otherwise it slides on y from 72 dp down to 0.
        if (timings!=null)
        {
            final Animations.AnimationEventListener eventListener = null;
            final float fromPos = ScreenUtils.dpToPx(context.getResources(), 72);

            // animate the view into place.
            Animations.y(rootView,  fromPos, 0, eventListener, timings.shortDuration, timings);
        }
        else
        {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method updateProgress updates a locally active progress bar while music playback is active.
     */
    private void updateProgress()
    {
        // verify the fragment is still attached.
        if (app ==null || rootView ==null) return;

        // get the current progress.
        final int currentSeconds = com.brivevio.caster.notification.PlaybackState2.getInstance().getDurationSeconds();
        final int progressSeconds = com.brivevio.caster.notification.PlaybackState2.getInstance().getPositionSeconds();

        // update progress bar if progress value is returned.
        if (progressSeconds>0 && progressSeconds <=currentSeconds)
        {
            // Updates only when the position is positive and not above the duration. The max
            // set in updateNowPlaying is left unchanged.
            final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.now_playing_progress_bar);
            if (progressBar !=null) progressBar.setProgress(progressSeconds);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Assigned before updateNowPlaying, which returns early while rootView is null. The layout
        // root must be a RelativeLayout.
        rootView = (RelativeLayout) inflater.inflate(R.layout.now_playing, container, false);

        // update with initial animate in.
        updateNowPlaying(true);

        return  rootView;
    }

    /**
     * Listeners
     */

    /**
     * Service callbacks bound to AudioPlayerService.
     */
    private final AudioPlayerService.PlaybackListener playbackCallback = new AudioPlayerService.PlaybackListener()
    {
        @Override
        public void onPreparing()
        {

        }

        @Override
        public void onDurationChanged(int newIndex)
        {
            // A duration change rebinds everything, including the progress bounds.
            updateNowPlaying(false);
        }

        @Override
        public void onProgress(int progress)
        {
            updateProgress();
        }

        @Override
        public void onPaused()
        {
            // re-bind the controller only.
            isPaused = true;
            // Only the icon changes. The next full rebind resets isPaused to false first.
            updateControlIcon();
        }
    };

    /**
     * Method openClickListener opens the player activity matching the current playback type.
     */
    private final View.OnClickListener openClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // States 1 to 5 each open a player. Any other state does nothing.
            final byte playbackType = PlaybackState2.getInstance().getState();
            if (playbackType == 4)
            {
                openActivity(YouTubePlayerActivity.class);
            }
            else if (playbackType == 5)
            {
                openActivity(VimeoPlayerActivity.class);
            }
            else if (playbackType == 2)
            {
                openActivity(VideoPlayerActivity.class);
            }
            else if (playbackType == 3)
            {
                openActivity(MusicPlayerActivity.class);
            }
            else if (playbackType == 1)
            {
                // bind to cloud viewer if gallery loading is active.
                if (GalleryState.getInstance().isLoading())
                {
                    // While the gallery is loading, the remote viewer opens instead of the local
                    // one.
                    openActivity(RemoteImageViewerActivity.class);
                }
                else
                {
                    openActivity(LocalImageViewerActivity.class);
                }

            }
        }
    };

    /**
     * User selects play \ pause button for current item via ui interface.
     */
    private final View.OnClickListener controlClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            // if item type is image open the viewer otherwise route based on current playback
            // state.
            if (PlaybackState2.getInstance().getState()== 1)
            {
                // images only get access to to the view only - no show pause \ resume.
                if (GalleryState.getInstance().isLoading())
                {
                    openActivity(RemoteImageViewerActivity.class);
                }
                else
                {
                    openActivity(LocalImageViewerActivity.class);
                }
            }
            else
            {
                // toggle playback
                PlaybackRouter.togglePlayback(app);
            }

            // update play button icon
            boolean isPlaying = PlaybackRouter.isPlaying(app);
            // Icon after the toggle: playing shows play, not playing shows pause.
            int icon = (isPlaying) ? R.drawable.vector_media_play : R.drawable.vector_media_pause;
            final IconView controlIcon = (IconView) rootView.findViewById(R.id.now_playing_control);
            controlIcon.setBlackOrWhiteVectorIcon(icon, false);
        }
    };

    /**
     * Method openActivity opens the given activity.
     *
     * @param activity the activity to open.
     */
    private void openActivity(final Class<?> activity)
    {
        // Uses the stored context, which is null after onDestroy.
        Intent currentIntent = new Intent(context, activity);
        startActivity(currentIntent);
    }
}
