package com.brivevio.caster.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivevio.caster.animconfig.AnimationConfig;

import java.util.ArrayList;

/**
 * <p>group animations together to be played at the same time</p>
 */
public class GroupAnimation {

    private final AnimationConfig.Timings timings;
    private final Animations.AnimationEventListener listener;
    private final int delay;
    /**
     * Holds one AnimatorSet per view, each playing that view's animators together. All of them
     * start together in play().
     */
    private final ArrayList<Animator> animatorsSet = new ArrayList<>();
    /**
     * Set once something has played and never reset, so later play() calls on this instance do
     * nothing.
     */
    private boolean alreadyRunning = false;
    /**
     * These views are made VISIBLE right before the group starts. Nulls and duplicates are not
     * added.
     */
    private final ArrayList<View> usedViews = new ArrayList<>();
    private final Animator.AnimatorListener internalListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // AnimatorSet also calls onAnimationEnd after a cancel, so the listener hears about
            // cancelled groups too.
            if (GroupAnimation.this.listener != null) {
                GroupAnimation.this.listener.onAnimationFinished();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private View currentView;
    private ArrayList<Animator> currentViewAnimations;

    /**
     * constructor
     */
    public GroupAnimation(final int delay,
                          final Animations.AnimationEventListener listener,
                          final AnimationConfig.Timings timings) {
        this.delay = delay;
        this.listener = listener;
        this.timings = timings;
    }

    /**
     * set the current view to be animated
     *
     * @param currentView the current view
     */
    public void setCurrentView(final View currentView) {

        // reset a currently set view with it's animations
        if (this.currentView != null) {
            // Flush the previous view first, or its queued animators are lost when the list is
            // replaced below.
            this.moveCurrentViewToSet();
        }

        // check that the view is unique to avoid duplicates
        if (!this.usedViews.contains(currentView) && currentView != null) {
            this.usedViews.add(currentView);
        }

        this.currentView = currentView;
        // A null view still gets a list, so addCustomAnim can queue into it. moveCurrentViewToSet
        // then discards that list because currentView is null.
        this.currentViewAnimations = new ArrayList<>();
    }

    /**
     * move all the animations together for the current view to the full animation set
     * and reset the current view
     */
    private void moveCurrentViewToSet() {

        // A view with no queued animators adds no set.
        if (this.currentView != null &&
                this.currentViewAnimations != null &&
                this.currentViewAnimations.size() > 0) {

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(this.currentViewAnimations);
            this.animatorsSet.add(animatorSet);
        }

        // reset
        this.currentView = null;
        this.currentViewAnimations = null;
    }

    /**
     * play ye olde animation...
     */
    public void play() {

        // Without timings or with hasDrawer false, nothing plays and no view is made visible.
        // height, y, translationY and alpha have already applied their end values directly. Queued
        // width, x, elevation and custom animators are not applied.
        if (this.alreadyRunning || this.timings == null || !this.timings.hasDrawer) {
            return;
        }

        // check for a lonely view
        if (this.currentView != null) {
            // Flush the last view, or its animators never join the final set.
            this.moveCurrentViewToSet();
        }

        if (this.animatorsSet.size() > 0) {

            AnimatorSet finalSet = new AnimatorSet();
            finalSet.playTogether(this.animatorsSet);
            // AnimatorSet.setDuration applies to every child animator, so delay is the length of
            // each animation, not a start delay.
            finalSet.setDuration(this.delay);

            // add
            if (this.listener != null) {
                finalSet.addListener(this.internalListener);
            }

            // start
            this.alreadyRunning = true;

            // make all our used views visible
            for (View view : this.usedViews) {
                // Views are made visible before start so the first animated frame is seen.
                view.setVisibility(View.VISIBLE);
            }

            finalSet.start();
        }
    }

    /**
     * animate the height a view group
     *
     * @param start the starting height
     * @param end   the ending height
     */
    public void height(final int start, final int end) {

        if (this.currentView != null) {
            if (this.timings != null && this.timings.hasDrawer) {
                if (this.currentViewAnimations != null) {
                    final View targetView = this.currentView;
                    final ValueAnimator mValueAnimatorHeight = ValueAnimator.ofInt(start, end);
                    mValueAnimatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // This cast requires RelativeLayout.LayoutParams, so the parent must
                            // be a RelativeLayout or each frame throws.
                            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)
                                    targetView.getLayoutParams();
                            lparams.height = (Integer) animation.getAnimatedValue();
                            // Setting the params again makes the view lay out at the new height on
                            // every frame.
                            targetView.setLayoutParams(lparams);
                        }
                    });
                    this.currentViewAnimations.add(mValueAnimatorHeight);
                }
            } else {
                // When not animating, the end height is written into the params at once.
                this.currentView.getLayoutParams().height = end;
            }
        }
    }

    /**
     * animate the width a view group
     *
     * @param start the starting width
     * @param end   the ending width
     */
    public void width(final int start, final int end) {

        // Unlike height, this queues even when the drawer timing flag is off.
        if (this.currentView != null && this.currentViewAnimations != null) {
            final View targetView = this.currentView;
            final ValueAnimator mValueAnimatorWidth = ValueAnimator.ofInt(start, end);
            mValueAnimatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)
                            targetView.getLayoutParams();
                    lparams.width = (Integer) animation.getAnimatedValue();
                    targetView.setLayoutParams(lparams);
                }
            });
            this.currentViewAnimations.add(mValueAnimatorWidth);
        }
    }

    /**
     * sets x position
     *
     * @param start the starting position
     * @param end   the ending position
     */
    public void x(final float start, final float end) {

        if (this.currentView != null && this.currentViewAnimations != null) {
            ObjectAnimator objectAnimator =
                    ObjectAnimator.ofObject(this.currentView,
                            "x",
                            new FloatEvaluator(),
                            start,
                            end);
            this.currentViewAnimations.add(objectAnimator);
        }
    }

    /**
     * position y animation
     *
     * @param start start position
     * @param end   ending position
     */
    public void y(final float start, final float end) {

        if (this.currentView != null) {
            if (this.timings != null && this.timings.hasDrawer && this.currentViewAnimations != null) {
                ObjectAnimator objectAnimator =
                        ObjectAnimator.ofObject(this.currentView,
                                "y",
                                new FloatEvaluator(),
                                start,
                                end);
                this.currentViewAnimations.add(objectAnimator);
            } else {
                // When not animating, the view jumps straight to the end position.
                this.currentView.setY(end);
            }
        }
    }

    /**
     * animate the y translation of a view
     *
     * @param start start position
     * @param end   end position
     */
    public void translateY(final float start, final float end) {

        if (this.currentView != null) {
            if (this.timings != null && this.timings.hasDrawer && this.currentViewAnimations != null) {
                ObjectAnimator objectAnimator =
                        ObjectAnimator.ofObject(this.currentView,
                                "translationY",
                                new FloatEvaluator(),
                                start,
                                end);
                this.currentViewAnimations.add(objectAnimator);
            } else {
                this.currentView.setTranslationY(end);
            }
        }
    }

    /**
     * add a custom animation if needed
     *
     * @param animation the animation
     */
    public void addCustomAnim(final Animator animation) {
        if (this.currentViewAnimations != null) {
            this.currentViewAnimations.add(animation);
        }
    }

    /**
     * change the elevation of the view
     *
     * @param start start floating point
     * @param end   end floating point
     */
    public void elevation(final float start, final float end) {
        // Elevation exists only from API 21. Below that the call does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            ObjectAnimator objectAnimator =
                    ObjectAnimator.ofObject(this.currentView,
                            "elevation",
                            new FloatEvaluator(),
                            start,
                            end);
            this.currentViewAnimations.add(objectAnimator);
        }
    }

    /**
     * changes the alpha on a view
     *
     * @param start start animation floating point
     * @param end   end animation floating point
     */
    public void alpha(final float start, final float end) {

        if (this.currentView != null) {
            if (this.timings != null && this.timings.hasDrawer && this.currentViewAnimations != null) {
                ObjectAnimator objectAnimator =
                        ObjectAnimator.ofObject(this.currentView,
                                "alpha",
                                new FloatEvaluator(),
                                start,
                                end);
                this.currentViewAnimations.add(objectAnimator);
            } else {
                this.currentView.setAlpha(end);
            }
        }
    }

}
