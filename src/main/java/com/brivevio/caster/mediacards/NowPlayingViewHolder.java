package com.brivevio.caster.mediacards;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.ui.animation.Animations;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.PercentLoadingView;
import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * view holder used to render the playback buffering state and now playing details.
 */
public class NowPlayingViewHolder extends BaseViewHolder
{

    /**
     * listener used to signal that an event has occurred on the attached view.
     */
    public interface PlaybackListener
    {
        /**
         * invoked when the buffering state changes or when a duration event has occurred
         * and should be handled.
         *
         * @param res           application resource reference.
         * @param timings       animation timing configurations.
         * @param buffering     true if the state is in buffering, false otherwise.
         * @param includeTiming if true transitions will include animation and false otherwise.
         */
        void onStateChanged(Resources res, AnimationConfig.Timings timings, boolean buffering, boolean
                includeTiming);

    }

    /* ui references */
    private final View root;
    private final IconView icon;
    private final TextView nowPlayingText;
    private final TextView label;
    private final PercentLoadingView bufferingView;

    /**
     * handler used to schedule a ui update after a 500ms time
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * most recently scheduled buffering state.
     */
    private boolean lastBufferingState;

    /**
     * most recently scheduled update or null if none was scheduled yet.
     */
    private Runnable pendingUpdate;

    /**
     * base constructor.  initializes all of the ui elements.
     *
     * @param v view bound in this view holder.
     */
    public NowPlayingViewHolder(View v)
    {
        super(v);
        this.root = v;
        this.icon = (IconView)this.root.findViewById(R.id.media_header_now_playing_icon);
        this.nowPlayingText = (TextView)this.root.findViewById(R.id.media_header_now_playing_text);
        this.label = (TextView)this.root.findViewById(R.id.media_header_now_playing_label);
        this.bufferingView = (PercentLoadingView)this.root.findViewById(R.id.media_header_buffering);
    }

    /**
     * nothing to release.
     */
    @Override
    public void destroy()
    {
    }

    /**
     * does nothing by default.
     *
     * @param itemCount total count of items in the set meant for entry into this view type.
     */
    @Override
    public void setInitialDisplay(int itemCount)
    {
    }

    /**
     * all ripples associated to this view are discarded.  there is currently no need for
     * a ripple, due to no interaction.
     *
     * @return false, all the time.
     */
    @Override
    public boolean useRipple()
    {
        return false;
    }

    /**
     * dispose of this view as the tracked data is invalid.
     */
    @Override
    public void bindInvalidDataSet()
    {
        if (this.root != null)
        {
            // nothing in bind sets the root visible again.
            this.root.setVisibility(View.GONE);
        }
    }

    /**
     * schedules a new ui update after a delay, so that rapid state changes
     * collapse into a single transition.
     *
     * @param timings     timing values used to configure the animation.
     * @param isBuffering true if the device is buffering, false otherwise.
     * @param configHor   true to animate the transition, false to apply it directly.
     */
    private void scheduleUpdate(final AnimationConfig.Timings timings, final boolean isBuffering, final boolean
            configHor)
    {
        // ignore if nothing has changed -- simple optimization
        if (this.pendingUpdate != null)
        {
            // the same state already pending keeps the existing timer, so repeated calls do not
            // push the update later. pendingUpdate is never cleared after it runs, so a repeat of
            // the last applied state is also ignored.
            if (this.lastBufferingState == isBuffering)
            {
                // the earlier timings and animation flag stay with the pending update.
                return;
            }

            // remove callback if this is not the case.
            this.handler.removeCallbacks(this.pendingUpdate);
        }

        // schedule an update
        this.pendingUpdate = new Runnable()
        {
            @Override
            public void run()
            {
                // runs on the main thread 500ms after scheduling, because the handler uses the
                // main looper.
                NowPlayingViewHolder.this.applyState(timings, isBuffering, configHor);
            }

        };
        // recorded when scheduled, not when applied. it is compared against the next call.
        this.lastBufferingState = isBuffering;
        // e.g. buffering true, then false within 500ms: the first runnable is removed and only
        // false is applied.
        this.handler.postDelayed(this.pendingUpdate, 500);
    }

    /**
     * applies the current state based on the boolean defined below.
     *
     * @param timings     timing values used to configure the animation.
     * @param isBuffering true if the device is buffering, false otherwise.
     * @param configHor   true to animate the transition, false to apply it directly.
     */
    private void applyState(AnimationConfig.Timings timings, boolean isBuffering, boolean configHor)
    {
        // adjust buffering and video display
        if (this.icon != null && this.bufferingView != null)
        {
            // only the alpha is animated here. the direct branch below also switches visibility.
            if (configHor)
            {
                // animate the transition
                Animations.alpha(this.icon, (isBuffering) ? 1f : 0f, (isBuffering) ? 0f : 1f,
                        null, timings.shortDuration, true,
                        timings, false);
                Animations.alpha(this.bufferingView, (isBuffering) ? 0f : 1f, (isBuffering) ? 1f : 0f, null, timings
                        .shortDuration, true, timings, false);
            }
            else
            {
                // apply the state without animation
                this.icon.setAlpha((isBuffering) ? 0f : 1f);
                // GONE takes the hidden view out of layout, not just out of sight.
                this.icon.setVisibility((isBuffering) ? View.GONE : View.VISIBLE);

                this.bufferingView.setAlpha((isBuffering) ? 1f : 0f);
                this.bufferingView.setVisibility((isBuffering) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * binds the input content summary to the ui managed in this view holder.
     *
     * @param con         application context used to resolve resources.
     * @param timings     timing values used to configure the animation.
     * @param data        media item to bind in this view holder.
     * @param isBuffering true if the current state is buffering, false otherwise.
     * @param percentage  percentage buffered.
     * @return the playback listener which controls the behavior of this view holder.
     */
    public PlaybackListener bind(Context con, final AnimationConfig.Timings timings, MediaItem data, boolean
            isBuffering, int percentage)
    {
        // null data binds nothing and schedules no update. the listener is still returned.
        if (data != null)
        {
            if (this.nowPlayingText != null)
            {
                // while casting, the label comes from the cast session instead of the fixed
                // string.
                if (CastSession.getInstance().isCasting())
                {
                    this.nowPlayingText.setText(CastSession.getInstance().getCastingLabel(con));
                }
                else
                {
                    this.nowPlayingText.setText(R.string.now_playing);
                }
            }

            // invoke the pending update
            this.scheduleUpdate(timings, isBuffering, false);
            // the percentage is pushed only while buffering. otherwise the view keeps its last
            // value. bind always schedules without animation.
            if (isBuffering)
            {
                this.bufferingView.setPercentage(percentage);
            }

            // set icon color
            if (this.icon != null)
            {
                this.icon.setBlackOrWhiteVectorIcon(R.drawable.vector_video, false);
            }

            if (this.label != null)
            {
                // a null name shows an empty label.
                this.label.setText((data.displayName != null) ? data.displayName : "");
            }
        }

        // the same listener instance is returned on every bind. its events go through the same
        // 500ms scheduling.
        return this.playbackListener;
    }

    /**
     * listener used to handle buffering and duration events to update the status
     * of this view.
     */
    private final PlaybackListener playbackListener = new PlaybackListener()
    {
        @Override
        public void onStateChanged(Resources res, AnimationConfig.Timings timings, boolean isBuffering,
                                   boolean configHor)
        {
            scheduleUpdate(timings, isBuffering, configHor);
        }

    };

}
