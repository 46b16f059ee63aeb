package com.brivevio.caster.ui.animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import com.brivevio.caster.util.GeneralUtils;

/**
 * <p>This class provides a fading transition between the specified colors, passing the
 * blended color out to the listener on every animation update.</p>
 */
public class ColorTransitionAnimation implements Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {

    /**
     * Receives every blended frame from onAnimationUpdate on the animator's thread, together with
     * the raw fraction.
     */
    public interface ColorTransitionAnimationEventListener {

        /**
         * the current color is being passed out
         *
         * @param currentColor the color
         * @param fraction     the animated fraction
         */
        void onCurrentColor(int currentColor, final float fraction);

    }

    private final ValueAnimator valueAnimator;
    private final ColorTransitionAnimationEventListener eventListener;
    /**
     * The array is stored as passed, so later changes to it alter the running animation. An empty
     * array throws on the first update.
     */
    private final int[] colors;
    /**
     * Always within 0 to colors.length - 1 and wraps to 0 after the last color.
     */
    private int index;
    /**
     * Never cleared, so a cancelled instance stops sending colors for good.
     */
    private boolean cancelled = false;

    /**
     * construct the animation
     *
     * @param colors   colors the animation colors
     * @param listener the color update listener
     */
    public ColorTransitionAnimation(final int[] colors,
                                    final ColorTransitionAnimationEventListener listener) {
        this.colors = colors;
        this.eventListener = listener;
        this.valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.valueAnimator.addUpdateListener(this);
        this.valueAnimator.addListener(this);
    }

    /**
     * pass the blended color of the current animation step to the listener
     *
     * @param animation the value animation object
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        if (this.cancelled) {
            return;
        }

        float fraction = animation.getAnimatedFraction();
        // Pairs colors[index] with the color after it and wraps at the end. With 3 colors and
        // index 2, it pairs colors[0] with colors[2]. A single color is paired with itself.
        this.eventListener.onCurrentColor(
                GeneralUtils.blendColors(this.colors[this.index + 1 <
                        this.colors.length ? this.index + 1 : 0], this.colors[this.index], fraction), fraction);
    }

    /**
     * create a color transition between two colors
     *
     * @param color1   the first color
     * @param color2   the second color
     * @param listener the update listener
     */
    public ColorTransitionAnimation(final int color1,
                                    final int color2,
                                    final ColorTransitionAnimationEventListener listener) {
        // The two colors are stored reversed. The first cycle passes color1 as the next color and
        // color2 as the color at index 0.
        this(new int[]{color2, color1}, listener);
    }

    /**
     * animation started
     *
     * @param animation the value animator
     */
    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * animation ended
     *
     * @param animation the animator
     */
    @Override
    public void onAnimationEnd(Animator animation) {

    }

    /**
     * animation was cancelled
     *
     * @param animation the animation
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    /**
     * used to move on to the next color
     *
     * @param animation the value animator
     */
    @Override
    public void onAnimationRepeat(Animator animation) {
        if (this.cancelled) {
            return;
        }

        // loop colors
        this.index = this.index + 1 < this.colors.length ? this.index + 1 : 0;
    }

    /**
     * stop and cancel the animation
     */
    public void cancel() {
        // Set before end(), because end() jumps to the final value and can fire onAnimationUpdate,
        // which would otherwise emit one more color.
        this.cancelled = true;
        this.valueAnimator.end();
        this.valueAnimator.cancel();
    }

    /**
     * set the animation duration
     *
     * @param duration the duration
     * @return this animation
     */
    public ColorTransitionAnimation setDuration(long duration) {
        this.valueAnimator.setDuration(duration);
        return this;
    }

    /**
     * a startup delay
     *
     * @param delay the delay
     * @return this animation
     */
    public ColorTransitionAnimation setDelay(int delay) {
        this.valueAnimator.setStartDelay(delay);
        return this;
    }

    /**
     * an interpolator
     *
     * @param interpolator interpolator
     * @return this animation
     */
    public ColorTransitionAnimation setInterpolator(TimeInterpolator interpolator) {
        this.valueAnimator.setInterpolator(interpolator);
        return this;
    }

    /**
     * make a loop
     */
    public ColorTransitionAnimation loop() {
        // RESTART runs the fraction from 0 to 1 on every cycle, which fits the color pair moving
        // forward on each repeat.
        this.valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        this.valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        return this;
    }

    /**
     * start and play
     */
    public ColorTransitionAnimation start() {
        this.valueAnimator.start();
        return this;
    }
}
